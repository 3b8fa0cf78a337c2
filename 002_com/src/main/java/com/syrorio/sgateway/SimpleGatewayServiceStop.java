package com.syrorio.sgateway;

import com.syrorio.utils.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stops the SimpleGatewayService running from the current directory: sends Shutdown to the
 * control port it wrote in sgport, then waits until it has let go of that port.
 */
public class SimpleGatewayServiceStop
{
	public static void main(String[] args) throws Exception
	{
		File f = new File("sgport");
		if (!f.exists())
		{
			System.out.println("No sgport file here: no SimpleGateway Service to stop");
			return;
		}

		FileInputStream fin = new FileInputStream(f);
		int port = Integer.parseInt(StreamUtils.readAllAsStringUTF8(fin).trim());
		fin.close();

		InetAddress localhost = InetAddress.getByName("localhost");
		Socket sock;
		try
		{
			sock = new Socket(localhost, port);
		}
		catch (ConnectException e)
		{
			System.out.println("The SimpleGateway Service is not running");
			return;
		}

		OutputStream out = sock.getOutputStream();
		StreamUtils.writeStringISO88591(out, "SimpleGatewayService:Shutdown");
		out.flush();
		String reply = StreamUtils.readNStringISO88591(sock.getInputStream(), 10000);
		sock.close();

		if (!reply.equals("SimpleGatewayService:OK"))
		{
			System.out.println("Unexpected reply from the SimpleGateway Service: " + reply);
			System.exit(1);
		}

		// it exits a few seconds after its reply
		for (int i = 0; i < 100; i++)
		{
			try
			{
				new ServerSocket(port, 0, localhost).close();
				System.out.println("SimpleGateway Service stopped");
				return;
			}
			catch (IOException e)
			{
				Thread.sleep(100);
			}
		}
		System.out.println("The SimpleGateway Service did not stop");
		System.exit(1);
	}
}
