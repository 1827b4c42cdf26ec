/*
 * Stand-in for the yessign TSA, which can't be had here: a small RFC 3161 time stamp authority on loopback.
 * At start it makes its own RSA key and self-signed certificate (extendedKeyUsage timeStamping, critical) and
 * answers each TimeStampReq over its own imprint, with a serial number that counts up and the current time,
 * over TCP (RFC 3161 TCP framing: 4-byte length, flag 0x00 tsaMsg / 0x05 finalMsgRep) and over HTTP POST.
 *
 *   java -cp target/tsa.jar com.garrara.stub.TsaStandIn TCP_PORT HTTP_PORT
 */
package com.garrara.stub;

import com.garrara.tsa.server.utils.ByteUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.ExtendedKeyUsage;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.KeyPurposeId;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.asn1.oiw.OIWObjectIdentifiers;
import org.spongycastle.tsp.TSPAlgorithms;
import org.spongycastle.tsp.TimeStampRequest;
import org.spongycastle.tsp.TimeStampResponseGenerator;
import org.spongycastle.tsp.TimeStampTokenGenerator;

/**
 * Builds one token generator at construction and sends both listeners through respond, which is
 * synchronized so the shared serial counter rises by one per request, starting at 1, whether the
 * request came over TCP or HTTP. The TCP listener serves one connection at a time on a single
 * thread, answers one framed request and closes the socket, dropping any frame whose flag is not
 * 0x00 without a reply. The HTTP handler answers every path and method with status 200; failures
 * in either listener are printed and the connection closed.
 */
public class TsaStandIn {

	private final TimeStampResponseGenerator generator;
	private BigInteger serial = BigInteger.ZERO;

	public TsaStandIn() throws Exception {
		this(new Date());
	}

	// a certificate valid for ten years from notBefore
	public TsaStandIn(Date notBefore) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair keyPair = kpg.generateKeyPair();

		X500Name name = new X500Name("CN=TSA stand-in, O=garrara sample, C=KR");
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(notBefore.getTime()), notBefore,
				new Date(notBefore.getTime() + 3650L * 24 * 3600 * 1000), name, keyPair.getPublic());
		builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		X509Certificate cert = new JcaX509CertificateConverter().setProvider("SC")
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("SC").build(keyPair.getPrivate())));

		TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().setProvider("SC").build("SHA256withRSA", keyPair.getPrivate(), cert),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
				new ASN1ObjectIdentifier("1.2.410.200004.99.1"));
		tokenGenerator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		generator = new TimeStampResponseGenerator(tokenGenerator, TSPAlgorithms.ALLOWED);
	}

	public synchronized byte[] respond(byte[] request) throws Exception {
		serial = serial.add(BigInteger.ONE);
		return generator.generate(new TimeStampRequest(request), serial, new Date()).getEncoded();
	}

	public void listenTcp(int port) throws Exception {
		final ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread("tsa-tcp") {
			public void run() {
				while (true) {
					try {
						Socket socket = listener.accept();
						try {
							DataInputStream in = new DataInputStream(socket.getInputStream());
							byte[] request = new byte[in.readInt() - 1];
							if (in.read() != 0x00) continue;
							in.readFully(request);
							byte[] reply = respond(request);
							DataOutputStream out = new DataOutputStream(socket.getOutputStream());
							out.writeInt(reply.length + 1);
							out.write(0x05);
							out.write(reply);
							out.flush();
						} finally {
							socket.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	public void listenHttp(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) {
				try {
					byte[] reply = respond(ByteUtil.readAll(exchange.getRequestBody()));
					exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
					exchange.sendResponseHeaders(200, reply.length);
					exchange.getResponseBody().write(reply);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
	}

	public static void main(String[] args) throws Exception {
		TsaStandIn tsa = new TsaStandIn();
		tsa.listenTcp(Integer.parseInt(args[0]));
		tsa.listenHttp(Integer.parseInt(args[1]));
		System.out.println("TSA stand-in: tcp 127.0.0.1:" + args[0] + ", http://127.0.0.1:" + args[1] + "/");
	}
}
