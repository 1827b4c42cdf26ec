package com.garrara.tsa.server.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTrace {

	/**
	 * 예외의 스택 트레이스를 로그에 남길 문자열로 변환한다.
	 */
	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
