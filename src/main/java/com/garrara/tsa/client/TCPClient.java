package com.garrara.tsa.client;

import com.garrara.tsa.TsaServerManager;
import com.garrara.tsa.server.sign.IDataTransfer;
import com.garrara.tsa.server.utils.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TCPClient
{

	protected String       callerInfo        = null;
	private String         hostName          = null;
	private int            portNo            = 0;
	private int            connectionTimeout = 0;

	public TCPClient(){}

	public IDataTransfer sendRequest(IDataTransfer request)throws Exception {
		return sendRequest(request, connectionTimeout);
	}

	private String makeCommand(String cmd){
		byte[] b = cmd.getBytes();
		byte[] cmdByte = new byte[64];
		System.arraycopy(b, 0, cmdByte, 0, b.length);

		System.out.println("[" + new String(cmdByte) + "]");
		return new String(cmdByte);
	}

	public IDataTransfer sendRequest(IDataTransfer request, int connectionTimeout)throws Exception {
		IDataTransfer res = null;
		Socket clientSocket = new Socket(hostName, portNo);
		clientSocket.setSoTimeout(connectionTimeout);

		try {
			OutputStream out = clientSocket.getOutputStream();
			InputStream inputStream = clientSocket.getInputStream();
			ObjectInputStream objInputStream = null;
			try {
				// . sign request
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream objOut = new ObjectOutputStream(baos);
				objOut.writeObject(request);
				objOut.flush();
				objOut.close();

				baos.flush();
				baos.close();

				byte[] req = baos.toByteArray();
				int len = req.length + 1;
				byte[] lenToByte = ByteUtil.intToByteArray(len);

				baos = new ByteArrayOutputStream();
				baos.write(lenToByte);
				baos.write(TsaServerManager.COMMAND_EXECUTE);
				baos.write(req);
				baos.flush();
				baos.close();
				out.write(baos.toByteArray());
				// . 소켓에 바이트를 출력
				out.flush();

				//---------------------------------------------------------------------------------------

				// . sign response
				objInputStream = new ObjectInputStream(inputStream);
				res = (IDataTransfer) objInputStream.readObject();

			}finally{
				if(null!=out) out.close();
				if(null!=objInputStream) objInputStream.close();
			}

		}finally{
			clientSocket.close();
			clientSocket = null;
		}

		return res;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public String getCallerInfo() {
		return callerInfo;
	}

	public void setCallerInfo(String callerInfo) {
		this.callerInfo = callerInfo;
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
