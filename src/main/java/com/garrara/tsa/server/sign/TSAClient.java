/*
 * Obtains an RFC 3161 time-stamp token for a given message imprint. getTimeStampToken builds a
 * request that has a nonce and asks for the TSA certificate. It sends the DER encoding by HTTP
 * POST when the host string starts with http, otherwise by RFC 3161 TCP framing. It then checks
 * the reply against the request and returns the token.
 */
package com.garrara.tsa.server.sign;

import com.garrara.tsa.server.utils.ByteUtil;
import com.garrara.tsa.server.utils.NonceUtil;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.tsp.TimeStampRequest;
import org.spongycastle.tsp.TimeStampRequestGenerator;
import org.spongycastle.tsp.TimeStampResponse;
import org.spongycastle.tsp.TimeStampToken;

/**
 * RFC 3161 타임스탬프 클라이언트
 * "http" 로 시작하는 호스트는 HTTP POST, 그 외는 RFC 3161 TCP 프로토콜(host:port)로 요청한다.
 */
public class TSAClient {

	/**
	 * These are flag values of the TCP framing: 0x00 marks the outgoing query and 0x05 the only
	 * reply flag accepted.
	 */
	private static final int TCP_TSA_MSG = 0x00;
	private static final int TCP_FINAL_MSG_REP = 0x05;

	private String tsaHostName = null;
	private int tsaPortNo = 0;

	public TSAClient(String tsaHostName, int tsaPortNo) {
		this.tsaHostName = tsaHostName;
		this.tsaPortNo = tsaPortNo;
	}

	public TimeStampToken getTimeStampToken(byte[] imprint, String digestAlgorithmOID) throws Exception {
		TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
		generator.setCertReq(true);
		TimeStampRequest request = generator.generate(new ASN1ObjectIdentifier(digestAlgorithmOID), imprint, NonceUtil.getNonce());

		byte[] reply = tsaHostName.indexOf("http") == 0 ? sendHttp(request.getEncoded()) : sendTcp(request.getEncoded());
		TimeStampResponse response = new TimeStampResponse(reply);
		// validate throws if the reply does not match the request, for example when the nonce or
		// the imprint differs.
		response.validate(request);

		TimeStampToken token = response.getTimeStampToken();
		if (token == null) {
			throw new Exception("TSA 응답 실패 [" + response.getStatus() + "] " + response.getStatusString());
		}
		return token;
	}

	private byte[] sendHttp(byte[] request) throws Exception {
		// On this path the host name is the full URL and tsaPortNo is not used.
		HttpURLConnection con = (HttpURLConnection) new URL(tsaHostName).openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/timestamp-query");
		OutputStream out = con.getOutputStream();
		out.write(request);
		out.close();

		if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new Exception("TSA HTTP 응답 오류 [" + con.getResponseCode() + "] " + con.getResponseMessage());
		}
		return ByteUtil.readAll(con.getInputStream());
	}

	// RFC 3161 TCP: 4 byte 길이(flag + 메시지), 1 byte flag, 메시지
	private byte[] sendTcp(byte[] request) throws Exception {
		Socket socket = new Socket(tsaHostName, tsaPortNo);
		try {
			// Reads block for at most 10 seconds; the connect itself has no explicit timeout.
			socket.setSoTimeout(10000);
			OutputStream out = socket.getOutputStream();
			// The length counts the flag byte plus the body, so a 100-byte request is sent as
			// length 101, then flag 0x00, then the 100 bytes.
			out.write(ByteUtil.intToByteArray(request.length + 1));
			out.write(TCP_TSA_MSG);
			out.write(request);
			out.flush();

			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] header = new byte[5];
			in.readFully(header);
			if (ByteUtil.getResponseCode(header) != TCP_FINAL_MSG_REP) {
				throw new Exception("TSA TCP 응답 flag 오류 [" + ByteUtil.getResponseCode(header) + "]");
			}
			// The length field includes the flag, so a header that announces 1201 means 1200 bytes
			// of response follow; readFully throws if the stream ends early.
			byte[] reply = new byte[ByteUtil.getLength(header) - 1];
			in.readFully(reply);
			return reply;
		} finally {
			socket.close();
		}
	}
}
