package com.garrara.tsa.server.sign;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.HashMap;

public interface IDataTransfer extends Serializable
{
	byte[] getData();
	void setData(byte[] data) throws Exception;

	HashMap<String, String> getParamMap();
	void setParamMap(HashMap<String, String> paramMap);
	void addParam(String name, String value) throws Exception;
	String getParam(String name);
	
	void setResult(String value);
	String getResult();

	String getDigestAlgorithm();
	void setDigestAlgorithm(String digestAlgorithm);

	int getContentEstimated();
	void setContentEstimated(int contentEstimated);

	boolean isUseTsa();
	void setUseTsa(boolean useTsa);

	byte[] getTimeStampResponseByte();
	void setTimeStampResponseByte(byte[] timeStampResponseByte);

	X509Certificate getCertificate();
	void setCertificate(X509Certificate cert);
}
