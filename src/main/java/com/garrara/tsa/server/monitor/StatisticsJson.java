/*
 * Builds the monitoring JSON from the shared Statistics object. Settings go under short keys and
 * certificate dates under their full names. The result is logged at debug level and returned.
 */
package com.garrara.tsa.server.monitor;

import com.garrara.tsa.server.utils.DateTime;

import java.util.Date;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class StatisticsJson {

	/**
	 * 설정값(0xA1 이 읽는 키 그대로)과 인증서 유효기간을 JSON 문자열로 만든다.
	 */
	public static String statistics(Logger log) {
		// Reads whatever object getInstance holds at this moment, so values set on an object
		// replaced by a later getNewInstance are not reported.
		Statistics s = Statistics.getInstance();
		JSONObject json = new JSONObject();

		json.put("ps", s.getPoolSize());
		json.put("mps", s.getMaxPoolSize());
		json.put("kat", s.getKeepAliveTime());
		json.put("bqs", s.getBlockingQueueSize());
		json.put("lpn", s.getListenerPortNo());
		json.put("thn", s.getTsaHostName());
		json.put("tpn", s.getTsaPortNo());
		json.put("llv", s.getLogLevel());
		// server.properties 의 yessign 값 (true/false)
		json.put("ys", s.getYessign() == 1);

		json.put("pdfSignCertSD", toText(s.getPdfSignCertSD()));
		json.put("pdfSignCertED", toText(s.getPdfSignCertED()));
		json.put("signCertSD", toText(s.getSignCertSD()));
		json.put("signCertED", toText(s.getSignCertED()));
		json.put("kmCertSD", toText(s.getKmCertSD()));
		json.put("kmCertED", toText(s.getKmCertED()));

		String st = json.toString();
		log.debug("Statistics : " + st);
		return st;
	}

	private static String toText(Date date) {
		// Dates are rendered as yyyy/MM/dd HH:mm:ss in the JVM's default time zone, and a missing
		// date becomes an empty string rather than a JSON null.
		return date == null ? "" : DateTime.getDate(date, "yyyy/MM/dd HH:mm:ss");
	}
}
