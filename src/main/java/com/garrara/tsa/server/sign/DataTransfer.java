package com.garrara.tsa.server.sign;

import java.security.cert.X509Certificate;
import java.util.HashMap;

public class DataTransfer implements IDataTransfer {

	private static final long serialVersionUID = 3389625011588975406L;

	X509Certificate  cert                = null;
	byte[]           timeStampResponseByte;
	private final String result                = "result";
	private String         digestAlgorithm     = "SHA-256";
	private int            contentEstimated    = 8192;
	private boolean        useTsa              = false;
	private HashMap<String, String> paramMap                = null;
	private byte[] data = null;

	public DataTransfer(){
		paramMap     = new HashMap<String, String>();
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) throws Exception{
		this.data = data;
	}

	public HashMap<String, String> getParamMap() {
		return paramMap;
	}

	public void setParamMap(HashMap<String, String> paramMap) {
		this.paramMap = paramMap;
	}

	public void addParam(String name, String value) throws Exception{
		if(paramMap.containsKey(name)){
			throw new Exception("["+name+"]가(이) 이미 존재합니다.");
		}
		paramMap.put(name, value);
	}

	public String getParam(String name){
		if(paramMap.containsKey(name)){
			return paramMap.get(name);
		}
		return "";
	}

	public void setResult(String value){
		if(paramMap.containsKey(result)){
			paramMap.remove(result);
		}
		paramMap.put(result, value);
	}

	public String getResult(){
		return getParam(result);
	}

	public String getDigestAlgorithm() {
		return digestAlgorithm;
	}

	public void setDigestAlgorithm(String digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}

	public int getContentEstimated() {
		return contentEstimated;
	}

	public void setContentEstimated(int contentEstimated) {
		this.contentEstimated = contentEstimated;
	}

	public boolean isUseTsa() {
		return useTsa;
	}

	public void setUseTsa(boolean useTsa) {
		this.useTsa = useTsa;
	}

	public byte[] getTimeStampResponseByte() {
		return timeStampResponseByte;
	}

	public void setTimeStampResponseByte(byte[] timeStampResponseByte) {
		this.timeStampResponseByte = timeStampResponseByte;
	}

	public X509Certificate getCertificate() {
		return cert;
	}

	public void setCertificate(X509Certificate cert) {
		this.cert = cert;
	}
}
