/*
 * Runs a management listener that starts, stops and reconfigures a TsaServer, and also acts as the
 * command-line entry point. main reads the arguments and loads the properties file. For "startup"
 * it checks the settings and certificates, fills the Statistics instance, starts the worker server
 * only if every check passed, and then starts this thread. run accepts one connection at a time,
 * admits loopback or allow-listed addresses, reads a 5-byte header, dispatches on its command code
 * and replies with a UTF string. The static listenPort, allowList, isRun and propPath are set in
 * main and read by the listener, and shutdown() sends the same frame format to a running manager.
 */
package com.garrara.tsa;

import com.garrara.Des;
import org.json.JSONObject;
import com.garrara.tsa.server.IServer;
import com.garrara.tsa.server.LoggerInit;
import com.garrara.tsa.server.monitor.Statistics;
import com.garrara.tsa.server.monitor.StatisticsJson;
import com.garrara.tsa.server.utils.ByteUtil;
import com.garrara.tsa.server.utils.Compress;
import com.garrara.tsa.server.utils.DateTime;
import com.garrara.tsa.server.utils.PropertieValidate;
import com.garrara.tsa.server.utils.RelayProperties;
import com.garrara.tsa.server.utils.SignCertUtil;
import com.garrara.tsa.server.utils.StackTrace;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.AccessControlException;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The class is itself a thread: run() is the management loop, while the worker that does the real
 * serving is the separate IServer kept in server.
 */
public class TsaServerManager extends Thread {

	private Logger log = null;

	/**
	 * Codes compared against the command byte taken from each request header; a code with no
	 * branch in run is only logged as unknown and gets no reply.
	 */
	public static final int COMMAND_STATIC = 0xA0;
	public static final int COMMAND_SETTING = 0xA1;
	public static final int COMMAND_CHANGE_CERT = 0xA2;
	public static final int COMMAND_EXECUTE = 0xD0;
	public static final int COMMAND_RESTART = 0xD1;
	public static final int COMMAND_SHUTDOWN = 0xD2;
	public static final int COMMAND_MANAGE_SHUTDOWN = 0xD3;

	private static final int Default_ListenPort = 1234;
	/**
	 * Static so the shutdown() client and the listener use the same port; main replaces the
	 * default with managePortNo before either runs.
	 */
	private static int listenPort = Default_ListenPort;
	private boolean serverStart = false;
	/**
	 * True until serverStart() runs; the SHUTDOWN branch sets it again only when the worker
	 * replies exactly "Server Shutdown".
	 */
	private boolean isShutdown = true;
	private IServer server = null;
	private String serverName = "";
	// 허용된 IP 리스트 (127.0.0.1 외에는 이 리스트의 주소만 허용, 구분자는 주소에 쓰이지 않는 문자)
	public static String allowList = null;
	// 프로그램 동작 여부
	public static boolean isRun = true;
	
	/**
	 * Source of certPath for certificate changes; rebuilt from the stored properties after each
	 * settings or certificate command.
	 */
	private RelayProperties relayProp = null;
	/**
	 * Path of the properties file that main loads and that SETTING, CHANGE_CERT and the password
	 * command rewrite in place.
	 */
	public static String propPath = "";

	// =========================================================================
	// 생성자
	// =========================================================================
	public TsaServerManager(Logger logger) {
		log = logger;
	}

	/**
	 * Creates a new TsaServer on each call and starts it. isShutdown is cleared before start() so
	 * that a command handled right after sees the worker as running.
	 */
	private void serverStart() {
		if ("socket".equals(serverName)) {
			server = new TsaServer(log);
		} else {
			server = new TsaServer(log);
		}
		
		isShutdown = false;
		server.start();
	}
	// =========================================================================
	// run
	// =========================================================================
	public void run() {
		try {
			log.debug("====================================================================");
			log.debug(" ReportExpress Socket Server Manager Start");
			log.debug("====================================================================");
			log.debug("\tListen Port   : " + DateTime.getDate(new Date(), "yyyy/MM/dd hh:mm:ss.SSS"));
			log.debug("\tListen Port   : " + String.valueOf(listenPort));
			log.debug("====================================================================\n");

			// 리스너를 생성한다.
			serverStart = true;
			// Bound once for the whole loop; if the port is taken, the exception reaches the outer
			// catch, is logged, and the thread ends.
			ServerSocket serverSocket = new ServerSocket(listenPort);
			// 리스너를 계속해서 작동한다. 프로그램이 종료될 때까지 반복한다.
			while (serverStart) {
				Socket clientSocket = null;
				InputStream in = null;
				OutputStream out = null;
				String accessIp = "";
				
				try {
					try {
						// accept()를 호출하면 연결요청이 들어올 때까지 대기한다. 연결 요청이 들어오면
						// 임시 소켓을 만든다.
						clientSocket = serverSocket.accept();
						in = clientSocket.getInputStream();
						out = clientSocket.getOutputStream();
						accessIp = clientSocket.getInetAddress().toString().replace("/", "");
						
						if ((allowList == null || !Arrays.asList(allowList.split("[^0-9A-Fa-f.:]+")).contains(accessIp)) && accessIp.indexOf("127.0.0.1") == -1) {
							clientSocket.close();
							continue;
						}
					
						// 타임아웃 지정 : 10초동안 데이타가 입력되지 않으면
						// 예외가 발생학 종료된다.
						clientSocket.setSoTimeout(10000);
						// Keep-Alive 사용 지정
						clientSocket.setKeepAlive(true);
						// read 버퍼 크기 지정 (bytes)
						clientSocket.setReceiveBufferSize(1024);
						// write 버퍼 크기 지정 (bytes)
						clientSocket.setSendBufferSize(1024);
					} catch (AccessControlException e) {
						log.error(StackTrace.getStackTrace(e));
						continue;
					} catch (IOException e) {
						log.error(StackTrace.getStackTrace(e));
					}

					// cnt and bytesRead are reused by the body readers of SETTING and CHANGE_CERT.
					int cnt = 0;
					int bytesRead = 0;
					byte[] header = new byte[5];

					// 먼저 전문길이와 커맨드포트를 포함한 첫 5 byte를 읽는다.
					bytesRead = in.read(header, 0, header.length);

					// 첫 5byte를 읽지 못하면 연결을 닫는다.
					if (bytesRead == -1 || bytesRead != 5) {
						// A short or empty header gets no reply; the socket is closed and the loop
						// waits for the next client.
						clientSocket.close();
						continue;
					} else {
						// The length field counts the command byte as well as the payload, as
						// shutdown() builds it with payload length plus one. So for
						// "ServerManager", 14 is sent and len becomes 13.
						int len = ByteUtil.getLength(header) - 1;
						int req_code = ByteUtil.getResponseCode(header);

						if (COMMAND_SHUTDOWN == req_code) {
							DataOutputStream dout = new DataOutputStream(out);
							String res = "";

							// 서버가 정상적으로 서비스 중일때...
							if (!isShutdown) {
								// The worker decides the outcome. Only the reply "Server Shutdown"
								// marks this manager as shut down; any other reply is just passed
								// back to the caller.
								res = server.sendCommand(COMMAND_SHUTDOWN);
								if ("Server Shutdown".equals(res)) {
									isShutdown = true;
								}
							} else {
								res = "Already Shutdown";
							}

							// 사용자에게 결과 전달
							dout.writeUTF(res);
							dout.flush();
						} else if (COMMAND_RESTART == req_code) {
							DataOutputStream dout = new DataOutputStream(out);
							String res = "";

							// 서버가 기동되지 않은 상태이면 새로 시작한다.
							if (!isRun) {
								// Taken when startup checks failed and no worker was ever started.
								// A RESTART then creates the worker, and isRun is set so later
								// restarts go through the worker's own command.
								serverStart();
								res = "Shutdown -> Start";
								isShutdown = false;
								isRun = true;
							} else {
								res = server.sendCommand(COMMAND_RESTART);
								isShutdown = false;								
							}

							// 사용자에게 결과 전달
							dout.writeUTF(res);
							dout.flush();
						} else if (COMMAND_STATIC == req_code) {
							DataOutputStream dout = new DataOutputStream(out);
							// Builds the JSON snapshot of the values that main stored in
							// Statistics, such as pool sizes and certificate validity dates.
							String st = StatisticsJson.statistics(log);

							// 사용자에게 결과 전달
							dout.writeUTF(st);
							dout.flush();
							dout.close();
						} else if (COMMAND_MANAGE_SHUTDOWN == req_code) {
							DataOutputStream dout = new DataOutputStream(out);
							// server is null when startup checks failed, so no worker is contacted
							// in that case.
							String res = server != null ? server.sendCommand(COMMAND_SHUTDOWN) : "Already Shutdown";

							// Manager 종료
							dout.writeUTF(res);
							dout.flush();
							
							// Closing the listener and returning ends the manager thread; the
							// finally block below still closes this client's socket and streams.
							serverSocket.close();
							return;
						} else if (COMMAND_SETTING == req_code) {
							// Reads the body until len bytes have arrived or the stream ends. Each
							// chunk is appended to baos, so the JSON is parsed from exactly what
							// was received.
							byte[] req_data = new byte[len];
							bytesRead = 0;
							cnt = 0;
							ByteArrayOutputStream baos = new ByteArrayOutputStream();

							// 전문수신
							while ((bytesRead = in.read(req_data, 0, req_data.length)) >= 0) {
								cnt += bytesRead;
								baos.write(req_data, 0, bytesRead);
								if (cnt == len) {
									break;
								} else if (cnt < len) {
									req_data = new byte[len];
								}
							}

							DataOutputStream dout = new DataOutputStream(out);

							// A malformed body or a missing key makes JSONObject throw. The
							// exception is logged by the catch below, no reply is written, and the
							// file is left unchanged because store comes after all nine keys are
							// read.
							JSONObject json = new JSONObject(new String(baos.toByteArray(), "UTF-8"));

							Properties properties = new java.util.Properties();
							// The existing file is loaded first so that keys not sent in the
							// request, such as certPath and the passwords, keep their values when
							// the file is rewritten.
							properties.load(new FileInputStream(propPath));

							// server.properties 파일에 저장
							properties.setProperty("poolSize", json.get("ps").toString());
							// Short JSON keys map to property names one to one, for example "mps"
							// to maxPoolSize and "lpn" to listenerPortNo.
							properties.setProperty("maxPoolSize", json.get("mps").toString());
							properties.setProperty("keepAliveTime", json.get("kat").toString());
							properties.setProperty("blockingQueueSize", json.get("bqs").toString());
							properties.setProperty("listenerPortNo", json.get("lpn").toString());
							properties.setProperty("tsaHostName", json.get("thn").toString());
							properties.setProperty("tsaPortNo", json.get("tpn").toString());
							properties.setProperty("logLevel", json.get("llv").toString());
							properties.setProperty("yessign", json.get("ys").toString());
							properties.store(new FileOutputStream(propPath), null);
							
							// Only the in-memory settings are refreshed here; the worker already
							// running is not restarted by this branch.
							relayProp = new RelayProperties(properties);
							dout.writeUTF("Success");
							dout.flush();
						} else if (COMMAND_CHANGE_CERT == req_code) {
							// Same body-reading loop as the settings branch: it collects len bytes
							// or stops at end of stream.
							byte[] req_data = new byte[len];
							bytesRead = 0;
							cnt = 0;
							ByteArrayOutputStream baos = new ByteArrayOutputStream();

							// 전문수신
							while ((bytesRead = in.read(req_data, 0, req_data.length)) >= 0) {
								cnt += bytesRead;
								baos.write(req_data, 0, bytesRead);
								if (cnt == len) {
									break;
								} else if (cnt < len) {
									req_data = new byte[len];
								}
							}

							DataOutputStream dout = new DataOutputStream(out);

							JSONObject json = new JSONObject(new String(baos.toByteArray(), "UTF-8"));

							Properties properties = new java.util.Properties();
							properties.load(new FileInputStream(propPath));

							// certPath comes from the settings held in memory, so a certPath
							// changed on disk since then is not used here.
							String path = relayProp.getProperty("certPath") + File.separator;

							if ("signCert".equals(json.get("cmd"))) {
								// server.properties 파일에 저장
								properties.setProperty("pdfSignCertPw", json.getString("signPw"));

								// PdfCert
								FileOutputStream fos = new FileOutputStream(new File(path + properties.getProperty("pdfSignCertFile") + "_temp.der"));
								// New material goes to _temp files first, so the live .der and
								// .key are overwritten only after the pair loads successfully.
								fos.write(Compress.UnzipBase64ToBytes(json.getString("signCertDer")));
								fos.close();

								fos = new FileOutputStream(new File(path + properties.getProperty("pdfSignCertFile") + "_temp.key"));
								fos.write(Compress.UnzipBase64ToBytes(json.getString("signCertKey")));
								fos.close();

								try {
									// Constructing SignCertUtil is the validation step: if it
									// throws, the temp files are not moved, the properties are not
									// stored, and the caller gets the failure message.
									new SignCertUtil(path + File.separator + properties.getProperty("pdfSignCertFile") + "_temp.der", path + File.separator + properties.getProperty("pdfSignCertFile") + "_temp.key", Des.getInstance().decode(properties.getProperty("pdfSignCertPw")));
									replaceFile(path + File.separator + properties.getProperty("pdfSignCertFile") + "_temp.der", path + File.separator + properties.getProperty("pdfSignCertFile") + ".der");
									replaceFile(path + File.separator + properties.getProperty("pdfSignCertFile") + "_temp.key", path + File.separator + properties.getProperty("pdfSignCertFile") + ".key");

									properties.store(new FileOutputStream(propPath), null);
									dout.writeUTF("Success");

								} catch (Exception e) {
									e.printStackTrace();
									dout.writeUTF("인증서 검증 실패.\n" + e.getMessage());
								}
							} else if ("tsaSignCert".equals(json.get("cmd"))) {
								// server.properties 파일에 저장
								properties.setProperty("tsaSignCertPw", json.getString("tsaSignPw"));

								// TsaSignCert
								FileOutputStream fos = new FileOutputStream(new File(path + properties.getProperty("tsaSignCertFile") + "_temp.der"));
								fos.write(Compress.UnzipBase64ToBytes(json.getString("tsaSignCertDer")));
								fos.close();

								fos = new FileOutputStream(new File(path + properties.getProperty("tsaSignCertFile") + "_temp.key"));
								fos.write(Compress.UnzipBase64ToBytes(json.getString("tsaSignCertKey")));
								fos.close();

								// The KM certificate pair is sent and checked only when the client
								// marks the TSA host type as "ip"; other host types replace the
								// TSA pair alone.
								if ("ip".equals(json.getString("tsaHostType"))) {
									// server.properties 파일에 저장
									properties.setProperty("tsaKmSignCertPw", json.getString("tsaKmSignPw"));

									// TsaKmSignCert
									fos = new FileOutputStream(new File(path + properties.getProperty("tsaKmSignCertFile") + "_temp.der"));
									fos.write(Compress.UnzipBase64ToBytes(json.getString("tsaKmSignCertDer")));
									fos.close();

									fos = new FileOutputStream(new File(path + properties.getProperty("tsaKmSignCertFile") + "_temp.key"));
									fos.write(Compress.UnzipBase64ToBytes(json.getString("tsaKmSignCertKey")));
									fos.close();
								}

								try {
									new SignCertUtil(path + File.separator + properties.getProperty("tsaSignCertFile") + "_temp.der", path + File.separator + properties.getProperty("tsaSignCertFile") + "_temp.key", Des.getInstance().decode(properties.getProperty("tsaSignCertPw")));

									if ("ip".equals(json.getString("tsaHostType"))) {
										// KM 인증서 검증 후 교체
										new SignCertUtil(path + File.separator + properties.getProperty("tsaKmSignCertFile") + "_temp.der", path + File.separator + properties.getProperty("tsaKmSignCertFile") + "_temp.key", Des.getInstance().decode(properties.getProperty("tsaKmSignCertPw")));
										replaceFile(path + File.separator + properties.getProperty("tsaKmSignCertFile") + "_temp.der", path + File.separator + properties.getProperty("tsaKmSignCertFile") + ".der");
										replaceFile(path + File.separator + properties.getProperty("tsaKmSignCertFile") + "_temp.key", path + File.separator + properties.getProperty("tsaKmSignCertFile") + ".key");
									}
									// TSA 인증서는 KM 인증서까지 검증된 뒤에 교체한다.
									replaceFile(path + File.separator + properties.getProperty("tsaSignCertFile") + "_temp.der", path + File.separator + properties.getProperty("tsaSignCertFile") + ".der");
									replaceFile(path + File.separator + properties.getProperty("tsaSignCertFile") + "_temp.key", path + File.separator + properties.getProperty("tsaSignCertFile") + ".key");

									// Stored only after every replacement succeeded, so the
									// password in the file matches the certificate files now in
									// place.
									properties.store(new FileOutputStream(propPath), null);
									dout.writeUTF("Success");

								} catch (Exception e) {
									e.printStackTrace();
									dout.writeUTF("인증서 검증 실패.\n" + e.getMessage());
								}
							}
							// Whether validation passed or failed, one reply has been written; an
							// unrecognised cmd value sends nothing before this flush.
							dout.flush();
							
							// Rebuilt from properties in both outcomes, so the in-memory settings
							// may include a password the failed check did not store.
							relayProp = new RelayProperties(properties);
						} else {
							// Unknown codes get no reply; the client only sees its connection
							// closed.
							log.error("[" + String.valueOf(req_code) + "] is unknown command from [" + accessIp + "]");
						}
					}

					// Each connection serves exactly one command and is then closed.
					clientSocket.close();
				} catch (Exception e) {
					log.error(StackTrace.getStackTrace(e));
				} finally {
					// 임시 소켓을 닫는다. 사용자는 장시간 대기하지 않는다.
					if (clientSocket != null) {
						// Runs for every path, including the continue after a short header and the
						// return after MANAGE_SHUTDOWN.
						clientSocket.close();
					}

					if (in != null) in.close();
					if (out != null) out.close();
				}
			}
		} catch (Exception e) {
			log.error(StackTrace.getStackTrace(e));
		}
	}

	/**
	 * Deletes the target and then renames the temp file onto it; neither call's boolean result is
	 * checked, so a failed rename goes unreported to the caller.
	 */
	protected void replaceFile(String fromPath, String toPath) {
		File toFile = new File(toPath);
		toFile.delete();

		File tempFile = new File(fromPath);
		tempFile.renameTo(new File(toPath));
	}

	// =========================================================================
	// shutdown
	// =========================================================================
	private static void shutdown() {
		// Client side of the management protocol, used by the "shutdown" command to stop a manager
		// already listening on listenPort.
		Socket socket = null;
		OutputStream os = null;

		try {
			socket = new Socket("127.0.0.1", listenPort);
			os = socket.getOutputStream();

			byte[] req = "ServerManager".getBytes();

			// The length sent includes the command byte that follows it, matching the len - 1 done
			// in run.
			int len = req.length + 1;
			byte[] lenToByte = ByteUtil.intToByteArray(len);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(lenToByte);
			// COMMAND_MANAGE_SHUTDOWN stops both the worker and the listener; the "ServerManager"
			// payload is not read by the receiver.
			baos.write(COMMAND_MANAGE_SHUTDOWN);
			baos.write(req);
			baos.flush();
			baos.close();

			os.write(baos.toByteArray());
			os.flush();
			socket.close();
		} catch (Throwable t) {
			// 종료. 에러가 났어도 담당하지 않음
			System.exit(1);
		} finally {
			// Each close is wrapped on its own so that a null or already-closed stream does not
			// stop the socket close.
			try {os.close();} catch (Throwable t) {}
			try {socket.close();} catch (Throwable t) {}
		}
	}

	/**
	 * Takes the digits before '@' in the runtime name. A name with no '@' makes substring throw,
	 * and main's outer catch reports that.
	 */
	private static int getPid() {
		String s = ManagementFactory.getRuntimeMXBean().getName();

		return Integer.parseInt(s.substring(0, s.indexOf('@')));
	}
	// =========================================================================
	// 모듈 수행 시작
	// =========================================================================
	public static void main(String[] args) {
		// Any Throwable from argument parsing to the mode dispatch ends up in the final catch,
		// which prints it and returns.
		Logger log = null;
		String fs = "";
		String cmd = "";
		String field = "";
		String value = "";

		try {
			// Five arguments add the property name and plain value used by the password command.
			// Four arguments fall through to the usage message, as does zero.
			if (args.length == 5) {
				cmd = args[0];
				fs = args[1];
				propPath = args[2];
				field = args[3];
				value = args[4];
			} else if (args.length == 3) {
				cmd = args[0];
				fs = args[1];
				propPath = args[2];
			} else if (args.length == 2) {
				cmd = args[0];
				fs = args[1];
				// Missing file arguments default to names relative to the working directory.
				propPath = "server.properties";
			} else if (args.length == 1) {
				cmd = args[0];
				fs = "log4j.properties";
				propPath = "server.properties";
			} else {
				System.out.println("USSAGE: TsaServer [startup] [log4j.properties 파일] [server.properties 파일]");
				System.exit(1);
			}

			propPath = propPath != null ? propPath.trim() : "";
			fs = fs != null ? fs.trim() : "";
			cmd = cmd != null ? cmd.trim() : "";

			// 1.로거 생성
			log = LoggerInit.getInstance("DEBUG", fs).getLogger();
			// 프로그램 동작 여부 (정상기동시에만 true)
			isRun = true;

			Properties properties = null;
			RelayProperties relayProp = null;

			try {
				// Each signal is registered in its own try, so a failure for one is printed and
				// the rest are still registered.
				SigHandler.listenTo("HUP");
			} catch (Exception e) {
				System.out.println(">>>>>>>>>>>>>>>>>>> " + e.getMessage());
			}
			try {
				SigHandler.listenTo("INT");
			} catch (Exception e) {
				System.out.println(">>>>>>>>>>>>>>>>>>> " + e.getMessage());
			}
			try {
				SigHandler.listenTo("TERM");
			} catch (Exception e) {
				System.out.println(">>>>>>>>>>>>>>>>>>> " + e.getMessage());
			}

			System.out.println(">>>>>>>>>>>>>>>>>>> PID = " + getPid());

			try {
				properties = new java.util.Properties();
				// Loaded for every mode, because shutdown needs managePortNo and password needs
				// the existing properties to rewrite.
				properties.load(new FileInputStream(propPath));
				
				// 2.설정파일 로딩
				relayProp = new RelayProperties(properties);
				listenPort = relayProp.getIntegerProperty("managePortNo");
				
				// An empty allowList leaves the static null, so the listener admits only loopback
				// callers.
				if (!"".equals(relayProp.getProperty("allowList"))) {
					allowList = relayProp.getProperty("allowList");
				}
			} catch (FileNotFoundException e) {
				// 설정파일 없음:실패
				isRun = false;
				System.err.println("설정파일이 없습니다.");
				log.error(StackTrace.getStackTrace(e));
			}
			
			// Under shutdown, a missing properties file keeps the default port 1234.
			if ("shutdown".equals(cmd)) {
				shutdown();
			} else if ("startup".equals(cmd)) {
				
				// 여기서 인증서 유효 검증하자.
				
				SignCertUtil pdfSignCert = null;
				SignCertUtil signCert = null;
				SignCertUtil kmCert = null;
				
				try {
					// 설정정보 유효성 체크
					PropertieValidate.setProperties(properties);
					
					// Each check throws on failure. The first failure skips the remaining checks
					// and the Statistics setup and clears isRun, but the manager is still started
					// below.
					PropertieValidate.isInteger("poolSize");
					PropertieValidate.isInteger("maxPoolSize");
					PropertieValidate.isInteger("keepAliveTime");
					PropertieValidate.isInteger("blockingQueueSize");
					PropertieValidate.isInteger("listenerPortNo");
					PropertieValidate.isInteger("managePortNo");
					
					PropertieValidate.isInteger("tsaPortNo");
					PropertieValidate.isNull("tsaHostName");
					
					PropertieValidate.isNull("pdfSignCertFile");
					PropertieValidate.isNull("pdfSignCertPw");

					// The boolean property read with default true decides whether the TSA signing
					// and KM certificate settings are required at all.
					if (relayProp.getBooleanProperty("yessign",true)) {
						PropertieValidate.isNull("tsaSignCertFile");
						PropertieValidate.isNull("tsaSignCertPw");

						PropertieValidate.isNull("tsaKmSignCertFile");
						PropertieValidate.isNull("tsaKmSignCertPw");
					}

					PropertieValidate.isNull("logLevel");
					
					Statistics.getNewInstance(relayProp.getIntegerProperty("poolSize"),relayProp.getIntegerProperty("maxPoolSize"));
					Statistics.getInstance().setYessign(relayProp.getBooleanProperty("yessign",true) ? 1 : 0);
					Statistics.getInstance().setKeepAliveTime(Integer.parseInt(properties.getProperty("keepAliveTime")));
					Statistics.getInstance().setBlockingQueueSize(Integer.parseInt(properties.getProperty("blockingQueueSize")));
					Statistics.getInstance().setListenerPortNo(Integer.parseInt(properties.getProperty("listenerPortNo")));
					Statistics.getInstance().setTsaHostName(properties.getProperty("tsaHostName"));
					Statistics.getInstance().setLogLevel(properties.getProperty("logLevel"));
				} catch (Exception e) {
					// 설정내용 유효성 체크:실패
					isRun = false;
					System.out.println("잘못된 설정내용이 있습니다.\n" + e.getMessage());
					log.error(StackTrace.getStackTrace(e));
				}
				
				try {
					// 3.인증서 유효성 체크
					String certPath = properties.getProperty("certPath");
					File dir = new File(certPath);

					if (!dir.exists()) {
						dir.mkdir();
						log.debug(certPath + " Directory 생성.");
					}

					// Each SignCertUtil loads a .der and .key pair from certPath, using the
					// password after Des.getInstance().decode; its validity dates are copied into
					// Statistics for the statistics command.
					pdfSignCert = new SignCertUtil(certPath + File.separator + properties.getProperty("pdfSignCertFile") + ".der", certPath + File.separator + properties.getProperty("pdfSignCertFile") + ".key", Des.getInstance().decode(properties.getProperty("pdfSignCertPw")));
					Statistics.getInstance().setPdfSignCertSD(pdfSignCert.getX509Certificate().getNotBefore());
					Statistics.getInstance().setPdfSignCertED(pdfSignCert.getX509Certificate().getNotAfter());
					
					if (relayProp.getBooleanProperty("yessign",true)) {
						signCert = new SignCertUtil(certPath + File.separator + properties.getProperty("tsaSignCertFile") + ".der", certPath + File.separator + properties.getProperty("tsaSignCertFile") + ".key", Des.getInstance().decode(properties.getProperty("tsaSignCertPw")));
						Statistics.getInstance().setSignCertSD(signCert.getX509Certificate().getNotBefore());
						Statistics.getInstance().setSignCertED(signCert.getX509Certificate().getNotAfter());

						if (properties.getProperty("tsaHostName").indexOf("http") != 0) {
							kmCert = new SignCertUtil(certPath + File.separator + properties.getProperty("tsaKmSignCertFile") + ".der", certPath + File.separator + properties.getProperty("tsaKmSignCertFile") + ".key", Des.getInstance().decode(properties.getProperty("tsaKmSignCertPw")));
							Statistics.getInstance().setKmCertSD(kmCert.getX509Certificate().getNotBefore());
							Statistics.getInstance().setKmCertED(kmCert.getX509Certificate().getNotAfter());
							Statistics.getInstance().setTsaPortNo(Integer.parseInt(properties.getProperty("tsaPortNo")));
						}
					} else {
						Statistics.getInstance().setYessign(0);
					}
				} catch (Exception e) {
					// 4.인증서 유효성 체크:실패
					isRun = false;
					
					System.err.println("인증서 오류. " + e.getMessage());
					log.error(StackTrace.getStackTrace(e));
				}
				
				// SocketServer 시작
				TsaServerManager server = new TsaServerManager(log);
				server.serverName = "socket";
				server.relayProp = relayProp;
				// The manager thread starts even when checks failed, so its port stays reachable
				// and a RESTART can launch the worker once the setup is corrected.
				if (isRun) server.serverStart();
				server.start();
			} else if ("startup_mq".equals(cmd)) {
				// activeMQ 이름으로 서버 시작
				TsaServerManager server = new TsaServerManager(log);
				server.serverName = "activeMQ";
				server.relayProp = relayProp;
				// This mode skips the validation and certificate checks and starts the worker even
				// if isRun was cleared by a missing properties file.
				server.serverStart();
				server.start();
			} else if ("password".equals(cmd)) {
				log.info(field + " is changed.");
				// server.properties 파일에 암호화된 password 로 저장
				properties.setProperty(field, Des.getInstance().encode(value));
				properties.store(new FileOutputStream(propPath), null);
				relayProp = new RelayProperties(properties);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			System.out.println(t.getMessage());
		}
	}
}
