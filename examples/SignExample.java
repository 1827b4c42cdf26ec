/*
 * Command-line client that sends one file to a locally running signing server and checks the
 * answer. It reads the listener port from server.properties, builds a DataTransfer carrying the
 * file bytes with time-stamping turned on, and sends it through TCPClient. On a Success result it
 * prints the signer certificate subject. It then hashes the signature value of the first signer in
 * the returned CMS data and checks that digest against the returned time-stamp response with
 * TimeStampTokenVerify.
 */
import com.garrara.tsa.client.TCPClient;
import com.garrara.tsa.client.TimeStampTokenVerify;
import com.garrara.tsa.server.sign.DataTransfer;
import com.garrara.tsa.server.sign.IDataTransfer;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Properties;

import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;

/**
 * Signs a file through the running TsaServer (listenerPortNo of ./server.properties):
 *   java -cp target/tsa.jar examples/SignExample.java FILE
 */
public class SignExample {
	public static void main(String[] args) throws Exception {
		Properties properties = new Properties();
		properties.load(new FileInputStream("server.properties"));

		TCPClient client = new TCPClient();
		client.setHostName("127.0.0.1");
		client.setPortNo(Integer.parseInt(properties.getProperty("listenerPortNo").trim()));
		client.setConnectionTimeout(30000);

		IDataTransfer request = new DataTransfer();
		request.setData(Files.readAllBytes(Paths.get(args[0])));
		request.setUseTsa(true);
		IDataTransfer response = client.sendRequest(request);

		System.out.println("result      : " + response.getResult());
		// Any result other than the exact string Success ends the run before the certificate or
		// data are read.
		if (!"Success".equals(response.getResult())) return;
		System.out.println("certificate : " + response.getCertificate().getSubjectX500Principal());

		// the signature value is what the TSA stamped
		SignerInformation signer = new CMSSignedData(response.getData()).getSignerInfos().getSigners().iterator().next();
		// The digest algorithm comes from the request object, so the hash follows whatever
		// algorithm the request declares.
		byte[] digest = MessageDigest.getInstance(request.getDigestAlgorithm()).digest(signer.getSignature());
		System.out.println("time stamp  : " + new TimeStampTokenVerify().verify(response.getTimeStampResponseByte(), digest));
	}
}
