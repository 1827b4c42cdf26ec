package com.garrara.tsa.server.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTime {

	/**
	 * 날짜를 주어진 패턴의 문자열로 변환한다.
	 */
	public static String getDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
