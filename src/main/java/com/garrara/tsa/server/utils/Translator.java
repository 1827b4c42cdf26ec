package com.garrara.tsa.server.utils;

/**
 * Each call reads length bytes of in from inOff and writes into out from outOff.
 */
public interface Translator {
	/**
	 * encoding, decoding 모두에 사용되며, 이값은 data block 크기를 반환한다.
	 */

	public int getEncodedBlockSize();

	public int encode(byte[] in, int inOff, int length, byte[] out, int outOff);

	public int getDecodedBlockSize();

	public int decode(byte[] in, int inOff, int length, byte[] out, int outOff);
}
