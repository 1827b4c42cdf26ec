package com.garrara.tsa.client;

import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.x509.Certificate;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.tsp.TimeStampToken;
import org.spongycastle.util.CollectionStore;
import org.spongycastle.util.encoders.Hex;

import java.io.ByteArrayInputStream;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TimeStampTokenVerify {
	private static final Log log = LogFactory.getLog(TimeStampTokenVerify.class);
	
	public TimeStampTokenVerify(){};

	public ASN1Primitive toDERObject(byte[] tokenByte) throws Exception{
		ByteArrayInputStream inStream = new ByteArrayInputStream(tokenByte);
		ASN1InputStream asnInputStream = new ASN1InputStream(inStream);
		return asnInputStream.readObject();
	}

	public boolean verify(byte[] tokenByte, byte[] digest){
		try {
			CMSSignedData sd = new CMSSignedData(tokenByte);
			TimeStampToken tstoken = new TimeStampToken(sd);
			// 토큰에 담긴 TSA 인증서로 서명을 검증한다.
			tstoken.validate(new JcaSimpleSignerInfoVerifierBuilder().build((X509CertificateHolder) tstoken.getCertificates().getMatches(tstoken.getSID()).iterator().next()));
			
			String src = new String(Hex.encode(digest)).toUpperCase();
			byte[] imprint = tstoken.getTimeStampInfo().getMessageImprintDigest();
			String target = new String(Hex.encode(imprint)).toUpperCase();
			
			if(target.equals(src)) {
				return true;
			} else {
				log.debug("source: " + src);
				log.debug("target: " + target);
				return false;
			}
		} catch(Exception e) {
			log.error(e);
			return false;
		}	
	}
	
	
	public void certVerify(byte[] tokenByte) throws Exception{
		try {
			CMSSignedData sd = new CMSSignedData(tokenByte);

			TimeStampToken tstoken = new TimeStampToken(sd);
			CollectionStore store = (CollectionStore)tstoken.getCertificates();

			Collection<?> s = store.getMatches(null);
			Object[] list = s.toArray();

			for (Object o : list){
				X509CertificateHolder asn1 = (X509CertificateHolder)o;

				Certificate cert = asn1.toASN1Structure();
				long d1 = System.currentTimeMillis();
				long d2 = cert.getEndDate().getDate().getTime();

				if(d2-d1<0)
					throw new Exception("Certificate expire: date from "+cert.getStartDate().getDate()+" to "+cert.getEndDate().getDate());
			}
		} catch(Exception e) {
			throw e;
		}
	}
}
