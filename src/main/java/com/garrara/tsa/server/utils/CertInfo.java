package com.garrara.tsa.server.utils;

import com.garrara.text.pdf.security.ExternalSignature;
import com.garrara.tsa.server.sign.TSAClient;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;

public class CertInfo {

	private TSAClient tsaClient            = null;                     // 타임스탬프 클라이언트 객체
	private String DigestAlgorithm         = "SHA-256";                // Digest 알고리즘 종류
	private String SignatureAlgorithm      = "SHA256withRSA";          // Signature 알고리즘 종류
	private byte[] paddedSig               = null;                     // 패딩된 바이트 어레이
	private boolean detached               = true;                     // 붙임/떼기(내포/분리) 서명 여부
	private X509Certificate certificate;
	private PrivateKey privatekey;
	private SignCertUtil pdfSignCertUtil   = null;
	private SignCertUtil signCertUtil      = null;
	private SignCertUtil kmCertUtil        = null;
	private ExternalSignature externalSignature = null;
	private HashMap<String, String> returnValue = null;
	private String socketServer            = null;
	private int socketPort                 = -1;
	private byte[] timeStampResponseByte;
	
	public CertInfo(){}

	public String getDigestAlgorithm() {
		return DigestAlgorithm;
	}

	public void setDigestAlgorithm(String DigestAlgorithm) {
		if(DigestAlgorithm.equalsIgnoreCase("SHA512")){
			this.DigestAlgorithm = "SHA-512";
		}else if(DigestAlgorithm.equalsIgnoreCase("SHA384")){
			this.DigestAlgorithm = "SHA-384";
		}else if(DigestAlgorithm.equalsIgnoreCase("SHA256")){
			this.DigestAlgorithm = "SHA-256";
		}else{
			this.DigestAlgorithm = DigestAlgorithm;
		}
	}

	public String getDigestAlgorithmOID(){
		if(DigestAlgorithm.equalsIgnoreCase("SHA-512")||DigestAlgorithm.equalsIgnoreCase("SHA512")){
			return "2.16.840.1.101.3.4.2.3";
		}else if(DigestAlgorithm.equalsIgnoreCase("SHA-384")||DigestAlgorithm.equalsIgnoreCase("SHA384")){
			return "2.16.840.1.101.3.4.2.2";
		}else if(DigestAlgorithm.equalsIgnoreCase("SHA-256")||DigestAlgorithm.equalsIgnoreCase("SHA256")){
			return "2.16.840.1.101.3.4.2.1";
		}else{
			// SHA-1 (default)
			return "1.3.14.3.2.26";
		}
	}

	public String getSignatureAlgorithm() {
		return SignatureAlgorithm;
	}

	public void setSignatureAlgorithm(String SignatureAlgorithm) {
		this.SignatureAlgorithm = SignatureAlgorithm;
	}

	public byte[] getPaddedSig() {
		return paddedSig;
	}

	public void setPaddedSig(byte[] paddedSig) {
		this.paddedSig = paddedSig;
	}

	public boolean isDetached() {
		return detached;
	}

	public void setDetached(boolean detached) {
		this.detached = detached;
	}

	public PrivateKey getPrivatekey() {
		return privatekey;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public void setPdfSignCertUtil(SignCertUtil signCert) {

		this.certificate = signCert.getX509Certificate();
		this.privatekey = signCert.getPrivateKey();
		this.pdfSignCertUtil = signCert;
	}

	public SignCertUtil getPdfSignCertUtil() {
		return pdfSignCertUtil;
	}

	public SignCertUtil getSignCertUtil() {
		return signCertUtil;
	}

	public void setSignCertUtil(SignCertUtil signCertUtil) {
		this.signCertUtil = signCertUtil;
	}

	public void setKmCertUtil(SignCertUtil kmCertUtil) {
		this.kmCertUtil = kmCertUtil;
	}

	public SignCertUtil getKmCertUtil() {
		return kmCertUtil;
	}

	public ExternalSignature getExternalSignature() {
		return externalSignature;
	}

	public void setExternalSignature(ExternalSignature externalSignature) {
		this.externalSignature = externalSignature;
	}

	public TSAClient getTsaClient() {
		return tsaClient;
	}

	public void setTsaClient(TSAClient tsaClient) {
		this.tsaClient = tsaClient;
	}

	public HashMap<String, String> getReturnValues() {
		if(returnValue==null) returnValue= new HashMap<String, String>();
		return returnValue;
	}

	public String getReturnValue(String key){
		if(returnValue==null) return null;
		if(!returnValue.containsKey(key)) return null;
		return returnValue.get(key);
	}

	public void setReturnValue(String key, String value){
		if(returnValue==null) returnValue= new HashMap<String, String>();
		if(returnValue.containsKey(key)) returnValue.remove(key);
		returnValue.put(key, value);
	}

	public String getTsaSocketServer() {
		return socketServer;
	}

	public void setTsaSocketServer(String socketServer) {
		this.socketServer = socketServer;
	}

	public int getTsaSocketPort() {
		return socketPort;
	}

	public void setTsaSocketPort(int socketPort) {
		this.socketPort = socketPort;
	}

	public byte[] getTimeStampResponseByte() {
		return timeStampResponseByte;
	}

	public void setTimeStampResponseByte(byte[] timeStampResponseByte) {
		this.timeStampResponseByte = timeStampResponseByte;
	}
}
