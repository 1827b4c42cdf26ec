/*
 * Drives the manager port of a separate server process through ServerManagerClient and raw
 * sockets: reading and writing settings, replacing certificates, stopping and restarting the sign
 * listener, ending the process, the allow list and the password command. Most tests share one
 * process started with an allow list; those needing a fresh state or other settings start their
 * own.
 */
package com.garrara.tsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrara.Des;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ManagerTest {

	private static TestServer server;

	@BeforeClass
	public static void startup() throws Exception {
		server = new TestServer().with("allowList", "127.0.0.20, 127.0.0.3").startup();
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void statisticsAreAcceptedBackBySetting() throws Exception {
		JSONObject json = new JSONObject(server.manage(TsaServerManager.COMMAND_STATIC, "ServerManager"));
		assertEquals(server.listenerPort, json.getInt("lpn"));
		assertEquals(TestServer.tsaTcpPort, json.getInt("tpn"));
		assertTrue(json.getString("kmCertED").startsWith("2056/"));

		// Sending the statistics back with only keepAliveTime ("kat") changed rewrites that
		// property and keeps the others as they were.
		json.put("kat", 30);
		assertEquals("Success", server.manage(TsaServerManager.COMMAND_SETTING, json.toString()));
		Properties p = TestServer.properties(server.props);
		assertEquals("30", p.getProperty("keepAliveTime"));
		assertEquals("true", p.getProperty("yessign"));
		assertEquals("127.0.0.1", p.getProperty("tsaHostName"));
	}

	@Test
	public void changeCertReplacesTheFilesOnlyWhenTheyVerify() throws Exception {
		// a server of its own: no 0xA1 may come before
		TestServer own = new TestServer().startup();
		// The "signCert" command writes the pdfSignCert files; a wrong password must leave them
		// byte for byte as before.
		File pdfDer = new File(own.certs, "pdfSignCert.der");
		byte[] before = Files.readAllBytes(pdfDer.toPath());
		JSONObject json = new JSONObject().put("cmd", "signCert")
				.put("signCertDer", gzipBase64("tsaSignCert.der")).put("signCertKey", gzipBase64("tsaSignCert.key"))
				.put("signPw", Des.getInstance().encode("wrong"));

		assertTrue(own.manage(TsaServerManager.COMMAND_CHANGE_CERT, json.toString()).startsWith("인증서 검증 실패.\n"));
		assertArrayEquals(before, Files.readAllBytes(pdfDer.toPath()));

		json.put("signPw", Des.getInstance().encode("sample1234"));
		assertEquals("Success", own.manage(TsaServerManager.COMMAND_CHANGE_CERT, json.toString()));
		// After success the pdfSignCert.der on disk holds the uploaded tsaSignCert.der bytes.
		assertArrayEquals(Files.readAllBytes(new File("stubs/certs/tsaSignCert.der").toPath()), Files.readAllBytes(pdfDer.toPath()));

		// a TSA sign certificate that verifies is not put in place while its KM certificate does not
		File tsaDer = new File(own.certs, "tsaSignCert.der");
		byte[] tsaBefore = Files.readAllBytes(tsaDer.toPath());
		json = new JSONObject().put("cmd", "tsaSignCert").put("tsaHostType", "ip").put("tsaSignPw", Des.getInstance().encode("sample1234"))
				.put("tsaSignCertDer", gzipBase64("pdfSignCert.der")).put("tsaSignCertKey", gzipBase64("pdfSignCert.key"))
				.put("tsaKmSignPw", Des.getInstance().encode("wrong"))
				.put("tsaKmSignCertDer", gzipBase64("pdfSignCert.der")).put("tsaKmSignCertKey", gzipBase64("pdfSignCert.key"));
		assertTrue(own.manage(TsaServerManager.COMMAND_CHANGE_CERT, json.toString()).startsWith("인증서 검증 실패.\n"));
		assertArrayEquals(tsaBefore, Files.readAllBytes(tsaDer.toPath()));

		json.put("tsaKmSignPw", Des.getInstance().encode("sample1234"));
		assertEquals("Success", own.manage(TsaServerManager.COMMAND_CHANGE_CERT, json.toString()));
		// The KM upload was the sample pdfSignCert.der, the same bytes the server's copy held at
		// the start, hence the comparison with before.
		assertArrayEquals(before, Files.readAllBytes(new File(own.certs, "tsaKmSignCert.der").toPath()));
		own.stop();
	}

	@Test
	public void shutdownAndRestartTheSignServer() throws Exception {
		// Shutdown closes the sign listener port while the manager keeps answering; a second
		// shutdown reports it is already down.
		assertEquals("Server Shutdown", server.manage(TsaServerManager.COMMAND_SHUTDOWN, "ServerManager"));
		assertFalse(TestServer.listening(server.listenerPort));
		assertEquals("Already Shutdown", server.manage(TsaServerManager.COMMAND_SHUTDOWN, "ServerManager"));

		// Restart from the shut-down state answers "Server Start", and signing works again.
		assertEquals("Server Start", server.manage(TsaServerManager.COMMAND_RESTART, "ServerManager"));
		assertEquals("Success", server.sign("document".getBytes(), false, 8192, "SHA-256").getResult());
	}

	@Test
	public void shutdownCommandEndsTheProcess() throws Exception {
		TestServer own = new TestServer().startup();
		assertTrue(TestServer.listening(own.listenerPort));
		// The process running the shutdown command exits with 0, and the startup process must then
		// end within 20 seconds.
		assertEquals(0, own.run("shutdown").waitFor());
		assertTrue(own.waitFor());

		// a manager whose startup checks failed has no sign server, and still ends
		TestServer failed = new TestServer().with("pdfSignCertPw", Des.getInstance().encode("wrong")).startup();
		// The wrong pdfSignCertPw keeps the sign listener from opening, yet the manager port still
		// takes the shutdown.
		assertFalse(TestServer.listening(failed.listenerPort));
		assertEquals(0, failed.run("shutdown").waitFor());
		assertTrue(failed.waitFor());
	}

	@Test
	public void managerPortTakesOnly127001AndListedHosts() throws Exception {
		// 127.0.0.2 is a part of the listed 127.0.0.20 but not listed itself
		assertFalse(answersFrom("127.0.0.2", server.managePort));
		assertTrue(answersFrom("127.0.0.3", server.managePort));

		TestServer own = new TestServer().startup();
		// A server started without allowList refuses 127.0.0.3.
		assertFalse(answersFrom("127.0.0.3", own.managePort));
		own.stop();
	}

	// 0xA0 from another local address, in one write as ServerManagerClient sends it
	private static boolean answersFrom(String address, int port) throws Exception {
		// Binding the client to another 127.x address makes the server see that address as the
		// peer; any IOException, whether refused, closed early or unanswered, counts as no answer.
		try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName(address), 0)) {
			ByteArrayOutputStream req = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(req);
			// A four-byte length counting the command byte as well as the parameter, then the
			// command byte: five header bytes, the shape TsaServer.service reads.
			out.writeInt("ServerManager".length() + 1);
			out.write(TsaServerManager.COMMAND_STATIC);
			out.write("ServerManager".getBytes());
			s.getOutputStream().write(req.toByteArray());
			new DataInputStream(s.getInputStream()).readUTF();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	public void passwordCommandStoresADesEncodedValue() throws Exception {
		assertEquals(0, server.run("password", "pdfSignCertPw", "sample1234").waitFor());
		String stored = TestServer.properties(server.props).getProperty("pdfSignCertPw");
		// The stored value differs from the plain text and decodes through Des back to it.
		assertFalse("sample1234".equals(stored));
		assertEquals("sample1234", Des.getInstance().decode(stored));
	}

	/**
	 * Gzip then Base64, the reverse of Compress.UnzipBase64ToBytes, for a file from stubs/certs.
	 */
	private static String gzipBase64(String sample) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(bytes);
		gzip.write(Files.readAllBytes(new File("stubs/certs", sample).toPath()));
		gzip.close();
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}
}
