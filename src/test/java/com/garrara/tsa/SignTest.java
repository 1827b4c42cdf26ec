/*
 * Signs documents through a fresh server process per test and checks the replies: the signature
 * against the document, the timestamp token over the signature value, padding to contentEstimated,
 * a TSA reached over TCP and over HTTP, and the results reported when signing fails.
 */
package com.garrara.tsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garrara.stub.TsaStandIn;

import com.garrara.tsa.client.TimeStampTokenVerify;
import com.garrara.tsa.server.sign.IDataTransfer;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.tsp.TSPAlgorithms;
import org.spongycastle.tsp.TimeStampRequestGenerator;
import org.spongycastle.tsp.TimeStampResponse;
import org.spongycastle.tsp.TimeStampToken;

public class SignTest {

	private static final byte[] DOCUMENT = "report to sign".getBytes();
	private TestServer server;

	@Before
	public void startup() throws Exception {
		server = new TestServer().startup();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void signsWithATimeStampFromTheTcpTsa() throws Exception {
		assertStampedSignature(server.sign(DOCUMENT, true, 8192, "SHA-256"));

		// a token from a TSA whose certificate expired a day ago
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(DOCUMENT);
		TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
		generator.setCertReq(true);
		byte[] request = generator.generate(TSPAlgorithms.SHA256, digest).getEncoded();
		TsaStandIn expiredTsa = new TsaStandIn(new Date(System.currentTimeMillis() - 3651L * 24 * 3600 * 1000));
		try {
			// certVerify rejects a token whose TSA certificate is no longer valid, with a message
			// starting "Certificate expire".
			new TimeStampTokenVerify().certVerify(new TimeStampResponse(expiredTsa.respond(request)).getTimeStampToken().getEncoded());
			fail("no exception");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Certificate expire"));
		}

		IDataTransfer unstamped = server.sign(DOCUMENT, false, 8192, "SHA-256");
		assertEquals("Success", unstamped.getResult());
		// Without useTsa the server sets no token, so it stays null.
		assertNull(unstamped.getTimeStampResponseByte());
	}

	@Test
	public void signsThroughTheHttpTsaAndReportsErrors() throws Exception {
		JSONObject settings = new JSONObject(server.manage(TsaServerManager.COMMAND_STATIC, "ServerManager"));
		settings.put("thn", "http://127.0.0.1:" + TestServer.tsaHttpPort + "/");
		assertEquals("Success", server.manage(TsaServerManager.COMMAND_SETTING, settings.toString()));
		// Settings are read only in TsaServer.start(), so the new host takes effect after the
		// restart; the server was running, hence "Server Restart".
		assertEquals("Server Restart", server.manage(TsaServerManager.COMMAND_RESTART, "ServerManager"));
		assertStampedSignature(server.sign(DOCUMENT, true, 8192, "SHA-256"));

		IDataTransfer tooSmall = server.sign(DOCUMENT, true, 100, "SHA-256");
		// 100 bytes cannot hold the signature, so the result carries the size message from
		// TsaServer.sign.
		assertTrue(tooSmall.getResult(), tooSmall.getResult().contains("contentEstimated(100)"));

		// an MD5 imprint under CertInfo's default SHA-1 OID: the TSA rejects it and says why
		IDataTransfer rejected = server.sign(DOCUMENT, true, 8192, "MD5");
		// The TSA's failure arrives as the result text rather than as an exception.
		assertTrue(rejected.getResult(), rejected.getResult().startsWith("TSA 응답 실패 [2]"));
	}

	private static void assertStampedSignature(IDataTransfer res) throws Exception {
		assertEquals("Success", res.getResult());
		// The reply is padded with zeros to the full contentEstimated.
		assertEquals(8192, res.getData().length);

		// The document is given alongside, so the signer's message digest is checked against it.
		CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(DOCUMENT), res.getData());
		SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(res.getCertificate())));

		// Same imprint as TsaServer.sign: the SHA-256 digest of the signature value.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(signer.getSignature());
		byte[] token = res.getTimeStampResponseByte();
		assertTrue(new TimeStampTokenVerify().verify(token, digest));
		new TimeStampTokenVerify().certVerify(token);

		// the nonce sent to the TSA is eight random bytes, not four twice
		byte[] nonce = new TimeStampToken(new CMSSignedData(token)).getTimeStampInfo().getNonce().toByteArray();
		assertFalse(Arrays.equals(Arrays.copyOfRange(nonce, 0, 4), Arrays.copyOfRange(nonce, 4, 8)));

		// with a byte of its signature value changed, the token does not verify
		byte[] signature = new CMSSignedData(token).getSignerInfos().getSigners().iterator().next().getSignature();
		byte[] broken = token.clone();
		// ISO-8859-1 maps each byte to one char, so the string index is the byte offset of the
		// signature value inside the token; its first byte gets its lowest bit flipped.
		broken[new String(token, "ISO-8859-1").indexOf(new String(signature, "ISO-8859-1"))] ^= 1;
		assertFalse(new TimeStampTokenVerify().verify(broken, digest));
	}
}
