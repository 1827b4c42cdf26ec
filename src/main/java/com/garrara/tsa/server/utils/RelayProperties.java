/*
 * Wraps a Properties object so that every value is trimmed and a missing key reads as an empty
 * string.
 */
package com.garrara.tsa.server.utils;

import java.util.Properties;

public class RelayProperties {

	private Properties properties = null;

	public RelayProperties(Properties properties) {
		this.properties = properties;
	}

	/**
	 * 설정값을 반환한다. 설정되지 않은 값은 "" 이다.
	 */
	public String getProperty(String name) {
		String value = properties.getProperty(name);
		return value != null ? value.trim() : "";
	}

	public int getIntegerProperty(String name) {
		// A missing or blank key gives an empty string, which parseInt rejects with
		// NumberFormatException.
		return Integer.parseInt(getProperty(name));
	}

	public boolean getBooleanProperty(String name, boolean defaultValue) {
		String value = getProperty(name);
		// Only a missing or blank value uses the default; any other value except true, in any
		// case, gives false.
		return "".equals(value) ? defaultValue : Boolean.parseBoolean(value);
	}
}
