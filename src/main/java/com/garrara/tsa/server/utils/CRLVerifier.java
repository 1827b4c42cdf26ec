/*
 * Checks a certificate against the CRLs named in its distribution point extension.
 * verifyCertificateCRLs gets the URLs from getCrlDistributionPoints, fetches each through
 * downloadCRL over LDAP or a URL, and decides from the CRLs that turn out usable.
 */
package com.garrara.tsa.server.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.DERIA5String;
import org.spongycastle.asn1.x509.CRLDistPoint;
import org.spongycastle.asn1.x509.DistributionPoint;
import org.spongycastle.asn1.x509.DistributionPointName;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.cert.jcajce.JcaX509ExtensionUtils;

/**
 * 인증서의 CRL 배포지점에서 CRL 을 받아 해지여부를 확인한다.
 */
public class CRLVerifier {

	/**
	 * Throws the revocation error as soon as a usable CRL lists the certificate, and passes only
	 * if at least one CRL was fetched, came from the certificate's issuer and is current; a CRL
	 * without a next update date counts as current. A certificate without the extension has no
	 * URLs and so fails with a null cause.
	 */
	public static void verifyCertificateCRLs(X509Certificate cert) throws CertificateVerificationException, CertificateRevocationException {
		List<String> crlUrls;
		try {
			crlUrls = getCrlDistributionPoints(cert);
		} catch (IOException e) {
			throw new CertificateVerificationException("CRL 배포지점을 읽을 수 없습니다.", e);
		}

		boolean checked = false;
		Exception error = null;
		for (String crlUrl : crlUrls) {
			X509CRL crl;
			try {
				crl = downloadCRL(crlUrl);
			} catch (Exception e) {
				// A failure only moves on to the next URL; the last one recorded becomes the cause
				// if no CRL is usable.
				error = e;
				continue;
			}
			// 인증서 발급자가 낸 것이 아니거나 다음 갱신일이 지난 CRL 로는 확인하지 않는다.
			if (!crl.getIssuerX500Principal().equals(cert.getIssuerX500Principal()) || (crl.getNextUpdate() != null && crl.getNextUpdate().before(new Date()))) {
				error = new CertificateVerificationException("발급자가 다르거나 지난 CRL 입니다. " + crlUrl, null);
				continue;
			}
			if (crl.isRevoked(cert)) {
				throw new CertificateRevocationException("해지된 인증서입니다. [" + cert.getSubjectX500Principal() + "] CRL: " + crlUrl);
			}
			checked = true;
		}

		if (!checked) {
			throw new CertificateVerificationException("CRL 을 확인할 수 없습니다. " + crlUrls, error);
		}
	}

	/**
	 * CRL 배포지점 확장(2.5.29.31)의 URL 목록
	 */
	public static List<String> getCrlDistributionPoints(X509Certificate cert) throws IOException {
		List<String> crlUrls = new ArrayList<String>();
		// getExtensionValue returns the DER OCTET STRING wrapping the extension, which
		// parseExtensionValue unwraps.
		byte[] extension = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
		if (extension == null) {
			return crlUrls;
		}

		ASN1Primitive value = JcaX509ExtensionUtils.parseExtensionValue(extension);
		for (DistributionPoint point : CRLDistPoint.getInstance(value).getDistributionPoints()) {
			DistributionPointName name = point.getDistributionPoint();
			// Only full names are read; a point with no name or a name relative to the issuer is
			// skipped, as is any general name other than a URI.
			if (name == null || name.getType() != DistributionPointName.FULL_NAME) {
				continue;
			}
			for (GeneralName generalName : GeneralNames.getInstance(name.getName()).getNames()) {
				if (generalName.getTagNo() == GeneralName.uniformResourceIdentifier) {
					crlUrls.add(DERIA5String.getInstance(generalName.getName()).getString());
				}
			}
		}
		return crlUrls;
	}

	// http, https, ftp 는 URL 로, ldap 은 JNDI 로 받는다.
	private static X509CRL downloadCRL(String crlUrl) throws Exception {
		InputStream in = crlUrl.startsWith("ldap://") ? new ByteArrayInputStream(downloadCRLFromLDAP(crlUrl)) : new URL(crlUrl).openStream();
		try {
			// The stream must hold one CRL; a parse error reaches verifyCertificateCRLs as a
			// failed download.
			return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
		} finally {
			in.close();
		}
	}

	private static byte[] downloadCRLFromLDAP(String ldapUrl) throws NamingException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		// The whole URL is the provider URL, so getAttributes("") reads the entry the URL names.
		env.put(Context.PROVIDER_URL, ldapUrl);

		DirContext ctx = new InitialDirContext(env);
		try {
			Attribute attribute = ctx.getAttributes("").get("certificateRevocationList;binary");
			if (attribute == null) {
				throw new NamingException("certificateRevocationList 가 없습니다. " + ldapUrl);
			}
			return (byte[]) attribute.get();
		} finally {
			ctx.close();
		}
	}
}
