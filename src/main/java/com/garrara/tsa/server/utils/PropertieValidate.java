package com.garrara.tsa.server.utils;

import java.util.Properties;
import java.util.regex.Pattern;

public class PropertieValidate {

	private static Properties p;
	
	public static void setProperties(Properties p) {
		PropertieValidate.p = p;
	}
	/**
	 * null or empty check
	 * @param field
	 * @throws Exception
	 */
	public static void isNull(String field) throws Exception{
		String value = p.getProperty(field);
		if(null==value || "".equals(value.trim()))
			throw new Exception(field+" is Null.");
	}
	/**
	 * ip pattern check
	 * @param field
	 * @throws Exception
	 */
	public static void isIp(String field) throws Exception{
		String value = p.getProperty(field);
		isNull(field);
		String regex = "^\\d{1,3}.\\d{1,3}.\\d{1,3}.\\d{1,3}$";
		boolean matches = Pattern.matches(regex, value);
		if(!matches) 
			throw new Exception(field+" is not ip pattern.");
	}
	
	/**
	 * Integer pattern check
	 * @param field
	 * @throws Exception 
	 */
	public static void isInteger(String field) throws Exception{
		String value = p.getProperty(field);
		String RefString = "0123456789"+"-";
		isNull(field);
		String num = value.toLowerCase();
		int maxi = num.length();
		
		for(int i=0;i< maxi;i++){
			String ch = num.substring(i,i+1);
			if(RefString.indexOf(ch,0)==-1) {
				throw new Exception(field+" is not number.");
			}
		}
	}
}
