/*
 * Runs the signing listener. start() loads the certificates and optional TSA client into one
 * CertInfo, then opens a pool and a server socket and starts a thread that accepts connections.
 * Each connection goes to service() on the pool, which reads a framed, class-filtered serialized
 * request, has sign() fill it in, and writes the same object back. sign() builds a CMS signature,
 * optionally adds a timestamp token over the signature value, and pads the result to the size the
 * client reserved. sendCommand() stops or restarts the listener under the same lock as start().
 */
package com.garrara.tsa;

import com.garrara.Des;
import com.garrara.tsa.server.IServer;
import com.garrara.tsa.server.sign.DataTransfer;
import com.garrara.tsa.server.sign.IDataTransfer;
import com.garrara.tsa.server.sign.TSAClient;
import com.garrara.tsa.server.utils.ByteUtil;
import com.garrara.tsa.server.utils.CertInfo;
import com.garrara.tsa.server.utils.RelayProperties;
import com.garrara.tsa.server.utils.SignCertUtil;
import com.garrara.tsa.server.utils.StackTrace;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationStore;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * 서명 요청(0xD0)을 받아 PKCS#7 서명을 만들고 TSA 타임스탬프를 붙여 돌려주는 서버
 */
public class TsaServer implements IServer {

	private Logger log = null;
	/**
	 * These three and certInfo are assigned by start() only once every setup step has succeeded,
	 * and stop() clears them again; sendCommand reads a null serverSocket as a failed start.
	 */
	private ServerSocket serverSocket = null;
	private ThreadPoolExecutor executor = null;
	private CertInfo certInfo = null;
	private Thread listenerThread = null;

	public TsaServer(Logger logger) {
		log = logger;
	}

	public synchronized void start() {
		try {
			Properties properties = new Properties();
			FileInputStream fis = new FileInputStream(TsaServerManager.propPath);
			properties.load(fis);
			fis.close();
			RelayProperties relayProp = new RelayProperties(properties);
			log.setLevel(Level.toLevel(relayProp.getProperty("logLevel")));

			CertInfo info = new CertInfo();
			info.setPdfSignCertUtil(loadCert(relayProp, "pdfSignCert"));
			// Only this branch sets a TSA client, so with yessign false sign() returns unstamped
			// signatures even when a request asks for a timestamp.
			if (relayProp.getBooleanProperty("yessign", true)) {
				info.setSignCertUtil(loadCert(relayProp, "tsaSignCert"));
				if (relayProp.getProperty("tsaHostName").indexOf("http") != 0) {
					info.setKmCertUtil(loadCert(relayProp, "tsaKmSignCert"));
				}
				info.setTsaSocketServer(relayProp.getProperty("tsaHostName"));
				info.setTsaSocketPort(relayProp.getIntegerProperty("tsaPortNo"));
				info.setTsaClient(new TSAClient(info.getTsaSocketServer(), info.getTsaSocketPort()));
			}

			final ThreadPoolExecutor pool = new ThreadPoolExecutor(relayProp.getIntegerProperty("poolSize"), relayProp.getIntegerProperty("maxPoolSize"),
					relayProp.getIntegerProperty("keepAliveTime"), TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(relayProp.getIntegerProperty("blockingQueueSize")));
			final ServerSocket listener = new ServerSocket(relayProp.getIntegerProperty("listenerPortNo"));
			certInfo = info;
			executor = pool;
			serverSocket = listener;

			listenerThread = new Thread("TsaServer-" + listener.getLocalPort()) {
				public void run() {
					accept(listener, pool);
				}
			};
			listenerThread.start();
			log.info("TsaServer listen port : " + listener.getLocalPort());
		} catch (Exception e) {
			log.error(StackTrace.getStackTrace(e));
			stop();
		}
	}

	public synchronized String sendCommand(int command) {
		if (TsaServerManager.COMMAND_SHUTDOWN == command) {
			stop();
			return "Server Shutdown";
		} else if (TsaServerManager.COMMAND_RESTART == command) {
			// The wording is fixed before stop(): "Server Restart" if it was running, "Server
			// Start" if not, with " Fail" added when start() left serverSocket null.
			String res = serverSocket != null ? "Server Restart" : "Server Start";
			stop();
			start();
			return serverSocket != null ? res : res + " Fail";
		}
		return "[" + command + "] is unknown command";
	}

	/**
	 * Closing the socket makes the blocked accept() throw, so the accept loop ends and join
	 * returns; shutdown() then lets queued and running requests finish but takes no new ones.
	 */
	private void stop() {
		try {
			if (serverSocket != null) serverSocket.close();
		} catch (IOException e) {
			log.error(StackTrace.getStackTrace(e));
		}
		try {
			// 리스너 스레드가 끝나야 포트가 닫힌다.
			if (listenerThread != null) listenerThread.join();
		} catch (InterruptedException e) {
		}
		if (executor != null) executor.shutdown();
		listenerThread = null;
		serverSocket = null;
		executor = null;
	}

	/**
	 * For name "pdfSignCert", certPath "certs" and pdfSignCertFile "pdfSignCert" this opens
	 * certs/pdfSignCert.der and certs/pdfSignCert.key, with the password from pdfSignCertPw
	 * decoded through Des.
	 */
	private SignCertUtil loadCert(RelayProperties relayProp, String name) throws Exception {
		String path = relayProp.getProperty("certPath") + File.separator + relayProp.getProperty(name + "File");
		return new SignCertUtil(path + ".der", path + ".key", Des.getInstance().decode(relayProp.getProperty(name + "Pw")));
	}

	private void accept(ServerSocket listener, ThreadPoolExecutor pool) {
		while (!listener.isClosed()) {
			try {
				final Socket socket = listener.accept();
				try {
					pool.execute(new Runnable() {
						public void run() {
							service(socket);
						}
					});
				} catch (Exception e) {
					// The pool refused the task, as it does when its queue is full and maxPoolSize
					// threads are busy, so the connection is closed without a reply.
					log.error(StackTrace.getStackTrace(e));
					socket.close();
				}
			} catch (IOException e) {
				// After stop() closes the socket, accept() throwing is the normal way out and is
				// not logged.
				if (!listener.isClosed()) log.error(StackTrace.getStackTrace(e));
			}
		}
	}

	private void service(Socket socket) {
		try {
			// A client that stops sending frees its pool thread after 10 seconds.
			socket.setSoTimeout(10000);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] header = new byte[5];
			in.readFully(header);

			// The header length counts one byte more than the payload read next: a length of 101
			// reads 100 bytes.
			int len = ByteUtil.getLength(header) - 1;
			int req_code = ByteUtil.getResponseCode(header);
			if (TsaServerManager.COMMAND_EXECUTE != req_code) {
				log.error("[" + req_code + "] is unknown command from [" + socket.getInetAddress() + "]");
				return;
			}

			byte[] req_data = new byte[len];
			in.readFully(req_data);
			// A rejected class or a malformed stream throws here and the client gets no reply,
			// while failures inside sign() come back in the result field.
			IDataTransfer data = (IDataTransfer) new RequestInputStream(new ByteArrayInputStream(req_data)).readObject();
			sign(data, certInfo);

			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(data);
			out.flush();
		} catch (Exception e) {
			log.error(StackTrace.getStackTrace(e));
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	// 서명 요청(DataTransfer)과 그 필드의 클래스만 읽는다.
	private static class RequestInputStream extends ObjectInputStream {
		/**
		 * Certificate$CertificateRep is the form java.security.cert.Certificate takes when
		 * serialized; any other class name, subclasses included, makes resolveClass throw.
		 */
		private static final List<String> ACCEPTED = Arrays.asList(DataTransfer.class.getName(), HashMap.class.getName(), byte[].class.getName(),
				"java.security.cert.Certificate$CertificateRep");

		RequestInputStream(InputStream in) throws IOException {
			super(in);
		}

		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			if (!ACCEPTED.contains(desc.getName())) {
				throw new InvalidClassException(desc.getName(), "서명 요청이 아닙니다.");
			}
			return super.resolveClass(desc);
		}
	}

	// 분리(detached) PKCS#7 서명, useTsa 면 서명값에 타임스탬프를 비서명 속성으로 붙인다.
	private void sign(IDataTransfer data, CertInfo info) {
		try {
			String digestAlgorithm;
			String digestAlgorithmOID;
			// CertInfo is shared by all pool threads, so the request's algorithm is set and the
			// name and OID are read back under one lock to keep them a matching pair.
			synchronized (info) {
				info.setDigestAlgorithm(data.getDigestAlgorithm());
				digestAlgorithm = info.getDigestAlgorithm();
				digestAlgorithmOID = info.getDigestAlgorithmOID();
			}

			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			// The signature name is the digest name without hyphens plus "withRSA": "SHA-256"
			// gives "SHA256withRSA".
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("SC").build())
					.build(new JcaContentSignerBuilder(digestAlgorithm.replace("-", "") + "withRSA").setProvider("SC").build(info.getPrivatekey()), info.getCertificate()));
			generator.addCertificates(new JcaCertStore(Collections.singletonList(info.getCertificate())));
			CMSSignedData signedData = generator.generate(new CMSProcessableByteArray(data.getData()), !info.isDetached());

			if (data.isUseTsa() && info.getTsaClient() != null) {
				SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
				// The imprint is the digest of the signer's signature value, not of the document,
				// taken with the request's algorithm.
				byte[] imprint = MessageDigest.getInstance(digestAlgorithm).digest(signer.getSignature());
				byte[] token = info.getTsaClient().getTimeStampToken(imprint, digestAlgorithmOID).getEncoded();

				ASN1EncodableVector attributes = new ASN1EncodableVector();
				attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(ASN1Primitive.fromByteArray(token))));
				// Unsigned attributes lie outside what the signature covers, so adding the token
				// keeps the signature valid.
				signer = SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(attributes));
				signedData = CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signer));
				data.setTimeStampResponseByte(token);
			}

			byte[] encoded = signedData.getEncoded();
			// With contentEstimated 8192, a 3000-byte encoding is followed by 5192 zero bytes; a
			// 9000-byte one fails, and its message becomes the result.
			if (encoded.length > data.getContentEstimated()) {
				throw new Exception("서명 크기(" + encoded.length + ")가 contentEstimated(" + data.getContentEstimated() + ")보다 큽니다.");
			}
			byte[] padded = new byte[data.getContentEstimated()];
			System.arraycopy(encoded, 0, padded, 0, encoded.length);

			data.setData(padded);
			data.setCertificate(info.getCertificate());
			data.setResult("Success");
		} catch (Exception e) {
			log.error(StackTrace.getStackTrace(e));
			data.setResult(e.getMessage());
		}
	}
}
