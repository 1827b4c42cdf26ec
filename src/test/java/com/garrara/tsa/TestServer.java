package com.garrara.tsa;

import com.garrara.stub.TsaStandIn;
import com.garrara.tsa.client.ServerManagerClient;
import com.garrara.tsa.client.TCPClient;
import com.garrara.tsa.server.sign.DataTransfer;
import com.garrara.tsa.server.sign.IDataTransfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * The program (TsaServerManager) in a process of its own, as a user starts it, on free ports,
 * with a copy of the sample settings and certificates, against a TSA stand-in in this JVM.
 */
class TestServer {

	static int tsaTcpPort;
	static int tsaHttpPort;

	final File dir;
	final File certs;
	final File props;
	final int listenerPort = freePort();
	final int managePort = freePort();
	private Process process;

	TestServer() throws Exception {
		synchronized (TestServer.class) {
			if (tsaTcpPort == 0) {
				TsaStandIn tsa = new TsaStandIn();
				tsaTcpPort = freePort();
				tsaHttpPort = freePort();
				tsa.listenTcp(tsaTcpPort);
				tsa.listenHttp(tsaHttpPort);
			}
		}
		dir = Files.createTempDirectory("tsa").toFile();
		certs = new File(dir, "certs");
		certs.mkdir();
		for (File f : new File("stubs/certs").listFiles()) {
			Files.copy(f.toPath(), new File(certs, f.getName()).toPath());
		}
		// Starts from the project's server.properties and overrides only the ports and the
		// certificate directory.
		Properties p = properties(new File("server.properties"));
		p.setProperty("listenerPortNo", String.valueOf(listenerPort));
		p.setProperty("managePortNo", String.valueOf(managePort));
		p.setProperty("tsaPortNo", String.valueOf(tsaTcpPort));
		p.setProperty("certPath", certs.getPath());
		props = new File(dir, "server.properties");
		p.store(new FileOutputStream(props), null);
	}

	/**
	 * Rewrites the instance's properties file; it must come before startup() to affect the launch.
	 */
	TestServer with(String key, String value) throws Exception {
		Properties p = properties(props);
		p.setProperty(key, value);
		p.store(new FileOutputStream(props), null);
		return this;
	}

	static Properties properties(File file) throws Exception {
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(file);
		p.load(in);
		in.close();
		return p;
	}

	/**
	 * Binds port 0 so the system picks a free port, then releases it for the server to take.
	 */
	static int freePort() {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	Process run(String... args) throws Exception {
		// For run("password", "pdfSignCertPw", "sample1234") the command ends TsaServerManager
		// password log4j.properties <dir>/server.properties pdfSignCertPw sample1234, and its
		// output goes to <dir>/password.log.
		List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), TsaServerManager.class.getName(), args[0], "log4j.properties", props.getPath()));
		cmd.addAll(Arrays.asList(args).subList(1, args.length));
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, args[0] + ".log")).start();
	}

	TestServer startup() throws Exception {
		final Process started = process = run("startup");
		// no server outlives the tests, even where one fails before stop()
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				started.destroy();
			}
		});
		// Waits up to 200 times 100 ms, about 20 seconds, for the manager port, and returns even
		// if it never opens so the test's own checks report it.
		for (int i = 0; i < 200 && !listening(managePort); i++) {
			Thread.sleep(100);
		}
		return this;
	}

	boolean waitFor() throws Exception {
		// True only if the startup process ended within 20 seconds.
		return process.waitFor(20, TimeUnit.SECONDS);
	}

	void stop() {
		if (process != null) process.destroy();
	}

	static boolean listening(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	String manage(int command, String param) throws Exception {
		return new ServerManagerClient("127.0.0.1", managePort, 20000).sendRequest(command, param);
	}

	IDataTransfer sign(byte[] document, boolean useTsa, int contentEstimated, String digestAlgorithm) throws Exception {
		TCPClient client = new TCPClient();
		client.setHostName("127.0.0.1");
		client.setPortNo(listenerPort);
		client.setConnectionTimeout(20000);
		// The request carries the document, whether to stamp, the space reserved for the signature
		// and the digest name that TsaServer.sign uses.
		IDataTransfer request = new DataTransfer();
		request.setData(document);
		request.setUseTsa(useTsa);
		request.setContentEstimated(contentEstimated);
		request.setDigestAlgorithm(digestAlgorithm);
		return client.sendRequest(request);
	}
}
