package com.garrara.tsa.server.utils;

import java.math.BigInteger;
import java.security.SecureRandom;

public class NonceUtil {
	public static BigInteger getNonce(){
		int byteLen = 8;
		byte[] randbyte = new byte[byteLen];
		BigInteger nonce = null;
		
		SecureRandom rand = new SecureRandom();
		// nonce가 8Bytes로 표현될 때까지 반복
		do{
			rand.nextBytes(randbyte);
			nonce = new BigInteger(randbyte);
		}while(nonce.toByteArray().length != byteLen);
		
		return nonce;
	}
}
