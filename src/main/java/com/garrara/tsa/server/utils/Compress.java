package com.garrara.tsa.server.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class Compress {

	/**
	 * Base64 문자열을 디코딩한 뒤 gzip 압축을 풀어 바이트 배열로 반환한다.
	 */
	public static byte[] UnzipBase64ToBytes(String base64) throws IOException {
		return ByteUtil.readAll(new GZIPInputStream(new ByteArrayInputStream(java.util.Base64.getMimeDecoder().decode(base64))));
	}
}
