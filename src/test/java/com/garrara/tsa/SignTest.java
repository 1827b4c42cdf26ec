package com.garrara.tsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garrara.tsa.client.TimeStampTokenVerify;
import com.garrara.tsa.server.sign.IDataTransfer;

import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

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

		IDataTransfer unstamped = server.sign(DOCUMENT, false, 8192, "SHA-256");
		assertEquals("Success", unstamped.getResult());
		assertNull(unstamped.getTimeStampResponseByte());
	}

	@Test
	public void signsThroughTheHttpTsaAndReportsErrors() throws Exception {
		JSONObject settings = new JSONObject(server.manage(TsaServerManager.COMMAND_STATIC, "ServerManager"));
		settings.put("thn", "http://127.0.0.1:" + TestServer.tsaHttpPort + "/");
		assertEquals("Success", server.manage(TsaServerManager.COMMAND_SETTING, settings.toString()));
		assertEquals("Server Restart", server.manage(TsaServerManager.COMMAND_RESTART, "ServerManager"));
		assertStampedSignature(server.sign(DOCUMENT, true, 8192, "SHA-256"));

		IDataTransfer tooSmall = server.sign(DOCUMENT, true, 100, "SHA-256");
		assertTrue(tooSmall.getResult(), tooSmall.getResult().contains("contentEstimated(100)"));

		// an MD5 imprint under CertInfo's default SHA-1 OID: the TSA rejects it and says why
		IDataTransfer rejected = server.sign(DOCUMENT, true, 8192, "MD5");
		assertTrue(rejected.getResult(), rejected.getResult().startsWith("TSA 응답 실패 [2]"));
	}

	private static void assertStampedSignature(IDataTransfer res) throws Exception {
		assertEquals("Success", res.getResult());
		assertEquals(8192, res.getData().length);

		CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(DOCUMENT), res.getData());
		SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(res.getCertificate())));

		byte[] digest = MessageDigest.getInstance("SHA-256").digest(signer.getSignature());
		assertTrue(new TimeStampTokenVerify().verify(res.getTimeStampResponseByte(), digest));
		new TimeStampTokenVerify().certVerify(res.getTimeStampResponseByte());
	}
}
