package com.garrara.tsa.server.utils;

public class Base64 {

	/**
	 * 줄바꿈 없는 Base64 인코딩
	 */
	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}
}
