package com.garrara.tsa.server.utils;

/**
 * 인증서 해지여부를 확인할 수 없을 때 (CRL 배포지점 없음, CRL 을 받거나 읽을 수 없음, 발급자가 다르거나 지난 CRL)
 */
public class CertificateVerificationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The cause may be null, as when no distribution point was tried.
	 */
	public CertificateVerificationException(String message, Throwable cause) {
		super(message, cause);
	}
}
