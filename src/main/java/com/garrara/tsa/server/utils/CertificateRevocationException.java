package com.garrara.tsa.server.utils;

/**
 * CRL 에 해지된 인증서로 등록되어 있을 때
 */
public class CertificateRevocationException extends Exception {

	private static final long serialVersionUID = 1L;

	public CertificateRevocationException(String message) {
		super(message);
	}
}
