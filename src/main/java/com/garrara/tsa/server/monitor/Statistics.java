/*
 * Process-wide holder of server settings and certificate validity dates, read by StatisticsJson to
 * build the monitoring reply. getNewInstance replaces the shared object with a fresh one that
 * holds only the pool sizes, so settings and dates must be set again after it. getInstance returns
 * the current object and creates an all-default one if none exists. Only the two factory methods
 * are synchronized; the getters and setters are not.
 */
package com.garrara.tsa.server.monitor;

import java.util.Date;

/**
 * 서버 설정과 인증서 유효기간 (관리 명령 0xA0 으로 조회)
 */
public class Statistics {

	/**
	 * Replaced by getNewInstance, so references taken earlier keep pointing at the old object and
	 * no longer see new values.
	 */
	private static Statistics instance = null;

	private int poolSize = 0;
	private int maxPoolSize = 0;
	private int keepAliveTime = 0;
	private int blockingQueueSize = 0;
	private int listenerPortNo = 0;
	private String tsaHostName = "";
	private int tsaPortNo = 0;
	private String logLevel = "";
	/**
	 * Kept as an int; StatisticsJson reports true only when it is exactly 1.
	 */
	private int yessign = 0;
	/**
	 * Each date stays null until its setter runs, and StatisticsJson prints a null date as an
	 * empty string.
	 */
	private Date pdfSignCertSD = null;
	private Date pdfSignCertED = null;
	private Date signCertSD = null;
	private Date signCertED = null;
	private Date kmCertSD = null;
	private Date kmCertED = null;

	/**
	 * The pool sizes have no setters, so this is the only place they are set.
	 */
	public static synchronized Statistics getNewInstance(int poolSize, int maxPoolSize) {
		instance = new Statistics();
		instance.poolSize = poolSize;
		instance.maxPoolSize = maxPoolSize;
		return instance;
	}

	public static synchronized Statistics getInstance() {
		if (instance == null) instance = new Statistics();
		return instance;
	}

	public int getPoolSize() {
		return poolSize;
	}

	public int getMaxPoolSize() {
		return maxPoolSize;
	}

	public int getKeepAliveTime() {
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime) {
		this.keepAliveTime = keepAliveTime;
	}

	public int getBlockingQueueSize() {
		return blockingQueueSize;
	}

	public void setBlockingQueueSize(int blockingQueueSize) {
		this.blockingQueueSize = blockingQueueSize;
	}

	public int getListenerPortNo() {
		return listenerPortNo;
	}

	public void setListenerPortNo(int listenerPortNo) {
		this.listenerPortNo = listenerPortNo;
	}

	public String getTsaHostName() {
		return tsaHostName;
	}

	public void setTsaHostName(String tsaHostName) {
		this.tsaHostName = tsaHostName;
	}

	public int getTsaPortNo() {
		return tsaPortNo;
	}

	public void setTsaPortNo(int tsaPortNo) {
		this.tsaPortNo = tsaPortNo;
	}

	public String getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	public int getYessign() {
		return yessign;
	}

	public void setYessign(int yessign) {
		this.yessign = yessign;
	}

	public Date getPdfSignCertSD() {
		return pdfSignCertSD;
	}

	public void setPdfSignCertSD(Date pdfSignCertSD) {
		this.pdfSignCertSD = pdfSignCertSD;
	}

	public Date getPdfSignCertED() {
		return pdfSignCertED;
	}

	public void setPdfSignCertED(Date pdfSignCertED) {
		this.pdfSignCertED = pdfSignCertED;
	}

	public Date getSignCertSD() {
		return signCertSD;
	}

	public void setSignCertSD(Date signCertSD) {
		this.signCertSD = signCertSD;
	}

	public Date getSignCertED() {
		return signCertED;
	}

	public void setSignCertED(Date signCertED) {
		this.signCertED = signCertED;
	}

	public Date getKmCertSD() {
		return kmCertSD;
	}

	public void setKmCertSD(Date kmCertSD) {
		this.kmCertSD = kmCertSD;
	}

	public Date getKmCertED() {
		return kmCertED;
	}

	public void setKmCertED(Date kmCertED) {
		this.kmCertED = kmCertED;
	}
}
