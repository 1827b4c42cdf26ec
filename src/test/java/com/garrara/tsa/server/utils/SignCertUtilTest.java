/*
 * Checks SignCertUtil's CRL verification against CRLs served over HTTP on the loopback, and its
 * loading of a PKCS#12 key store. One generated RSA pair is both the test CA key and every
 * certificate's subject key; certificate() issues certificates with a chosen serial and optional
 * distribution point URL, and crl() builds CRLs signed with the same key. assertFails expects the
 * wrapped message and the CRLVerifier exception as its cause.
 */
package com.garrara.tsa.server.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.CRLDistPoint;
import org.spongycastle.asn1.x509.CRLReason;
import org.spongycastle.asn1.x509.DistributionPoint;
import org.spongycastle.asn1.x509.DistributionPointName;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.cert.X509v2CRLBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

public class SignCertUtilTest {

	private static final Date NOW = new Date();
	/**
	 * One day after NOW; used as the certificates' end and the usable CRLs' next update.
	 */
	private static final Date LATER = new Date(NOW.getTime() + 24L * 3600 * 1000);
	private static final X500Name CA = new X500Name("CN=Test CA");
	private static HttpServer crlServer;
	private static ContentSigner caSigner;
	private static PublicKey key;
	private static PrivateKey privateKey;
	private static String base;

	@BeforeClass
	public static void serveCrls() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair pair = kpg.generateKeyPair();
		caSigner = new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate());
		key = pair.getPublic();
		privateKey = pair.getPrivate();

		crlServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + crlServer.getAddress().getPort() + "/";
		// Four CRLs: one empty, one listing serial 2, one from another issuer and one whose next
		// update lies an hour in the past. No context serves missing.crl, so that URL answers 404.
		crlServer.createContext("/empty.crl", serve(crl(CA, LATER, null)));
		crlServer.createContext("/revoked.crl", serve(crl(CA, LATER, BigInteger.valueOf(2))));
		crlServer.createContext("/other.crl", serve(crl(new X500Name("CN=Other CA"), LATER, null)));
		crlServer.createContext("/stale.crl", serve(crl(CA, new Date(NOW.getTime() - 3600 * 1000), null)));
		crlServer.start();
	}

	@AfterClass
	public static void stop() {
		crlServer.stop(0);
	}

	@Test
	public void aCertificateTheCrlDoesNotListPasses() throws Exception {
		// Serial 1 is on no CRL, and the URL read back is the one written into the extension.
		X509Certificate cert = certificate(1, base + "empty.crl");
		assertEquals(base + "empty.crl", CRLVerifier.getCrlDistributionPoints(cert).get(0));
		assertTrue(new SignCertUtil().getCertificateVerificationResult(cert));
	}

	@Test
	public void aListedCertificateIsRevoked() throws Exception {
		// Serial 2 is the serial revoked.crl lists.
		assertFails(certificate(2, base + "revoked.crl"), "해지된 인증서", CertificateRevocationException.class);

		// signCertVerify asked for the CRL check (nothing checks that the sample key belongs to the certificate)
		File der = File.createTempFile("revoked", ".der");
		Files.write(der.toPath(), certificate(2, base + "revoked.crl").getEncoded());
		try {
			new SignCertUtil().signCertVerify(der.getPath(), "stubs/certs/pdfSignCert.key", "sample1234", true);
			fail("no exception");
		} catch (Exception e) {
			assertEquals("해지된 인증서", e.getMessage());
		}
	}

	@Test
	public void aCrlThatCannotBeFetchedOrTrustedCannotBeChecked() throws Exception {
		// Four ways to be unverifiable: a 404 download, no distribution point extension, a CRL
		// from another issuer, and a CRL past its next update.
		assertFails(certificate(3, base + "missing.crl"), "해지여부 확인 불가", CertificateVerificationException.class);
		assertFails(certificate(4, null), "해지여부 확인 불가", CertificateVerificationException.class);
		assertFails(certificate(5, base + "other.crl"), "해지여부 확인 불가", CertificateVerificationException.class);
		assertFails(certificate(6, base + "stale.crl"), "해지여부 확인 불가", CertificateVerificationException.class);
	}

	@Test
	public void aKeystoreCertificateWithoutKeyUsageIsTakenForSigning() throws Exception {
		// No distribution point and no key usage extension: certificate() adds only the CRL
		// extension, and only when a URL is given.
		X509Certificate cert = certificate(7, null);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// load(null, null) initialises an empty store before the entry is added.
		ks.load(null, null);
		// The private key matches cert because every certificate here carries the shared public
		// key.
		ks.setKeyEntry("sign", privateKey, "sample1234".toCharArray(), new Certificate[] { cert });
		File p12 = File.createTempFile("sign", ".p12");
		ks.store(new FileOutputStream(p12), "sample1234".toCharArray());
		assertEquals(cert, new SignCertUtil(p12.getPath(), "sample1234").getX509Certificate());
	}

	private static void assertFails(X509Certificate cert, String message, Class<?> cause) {
		try {
			new SignCertUtil().getCertificateVerificationResult(cert);
			fail("no exception");
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
			// The cause's class shows which CRLVerifier exception SignCertUtil wrapped.
			assertEquals(cause, e.getCause().getClass());
		}
	}

	private static X509Certificate certificate(long serial, String crlUrl) throws Exception {
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(CA, BigInteger.valueOf(serial), NOW, LATER, new X500Name("CN=User " + serial), key);
		if (crlUrl != null) {
			// A single distribution point with a full name holding one URI, the only form
			// CRLVerifier reads.
			GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
			builder.addExtension(Extension.cRLDistributionPoints, false,
					new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(new DistributionPointName(names), null, null) }));
		}
		return new JcaX509CertificateConverter().getCertificate(builder.build(caSigner));
	}

	private static byte[] crl(X500Name issuer, Date nextUpdate, BigInteger revoked) throws Exception {
		// thisUpdate is NOW; a non-null revoked serial is added as revoked at NOW for key
		// compromise.
		X509v2CRLBuilder builder = new X509v2CRLBuilder(issuer, NOW);
		builder.setNextUpdate(nextUpdate);
		if (revoked != null) builder.addCRLEntry(revoked, NOW, CRLReason.keyCompromise);
		return builder.build(caSigner).getEncoded();
	}

	private static HttpHandler serve(final byte[] body) {
		return new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				// The length given matches the body, so the client gets a fixed-length response.
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		};
	}
}
