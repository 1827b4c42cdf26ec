package com.garrara.tsa.client;

import com.garrara.tsa.server.utils.ByteUtil;
import com.garrara.tsa.server.utils.StackTrace;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ServerManagerClient {

	private String hostName = null;
	private int portNo = 0;
	private int connectionTimeout = 0;
	
	public ServerManagerClient(String hostName, int portNo, int connectionTimeout) {
		this.hostName = hostName;
		this.portNo = portNo;
		this.connectionTimeout = connectionTimeout;
	}
	
	public String sendRequest(int command) throws Exception {
		return sendRequest(command, connectionTimeout, "ServerManager");
	}
	
	public String sendRequest(int command, String param) throws Exception {
		return sendRequest(command, connectionTimeout, param);
	}
	
	public String sendRequest(int command, int connectionTimeout, String param) throws Exception {
		return sendRequest(command, connectionTimeout, param.getBytes());
	}
	
	public String sendRequest(int command, int connectionTimeout, byte[] req) throws Exception {
		String response = "";
		Socket client = new Socket(hostName, portNo);
		client.setSoTimeout(connectionTimeout);

		try {
			OutputStream outToServer = client.getOutputStream();
			DataInputStream in = new DataInputStream(client.getInputStream());
			try {
				int len = req.length + 1;
				byte[] lenToByte = ByteUtil.intToByteArray(len);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(lenToByte);
				baos.write(command);
				baos.write(req);
				baos.flush();
				baos.close();
				outToServer.write(baos.toByteArray());
				outToServer.flush();

				response = in.readUTF();
				client.close();
			} catch (Exception e) {
				response = StackTrace.getStackTrace(e);
			}
		} catch (Exception e) {
			response = StackTrace.getStackTrace(e);
		}

		return response;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public int getPortNo() {
		return portNo;
	}

	public void setPortNo(int portNo) {
		this.portNo = portNo;
	}

}
