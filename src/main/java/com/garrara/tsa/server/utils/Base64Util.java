package com.garrara.tsa.server.utils;

import java.io.IOException;

public class Base64Util {

	/**
	 * PEM 본문 형식의 Base64 인코딩: 64자마다, 그리고 마지막 줄 끝에 줄바꿈을 넣는다.
	 */
	public static byte[] encode(byte[] data) throws IOException {
		String body = java.util.Base64.getMimeEncoder(64, "\n".getBytes("US-ASCII")).encodeToString(data);
		return (body + "\n").getBytes("US-ASCII");
	}
}
