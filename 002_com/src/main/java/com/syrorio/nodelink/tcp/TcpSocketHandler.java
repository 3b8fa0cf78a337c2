package com.syrorio.nodelink.tcp;

import java.net.Socket;

/**
 * Offered the incoming TCP sockets that do not start with the NodeLink magic.
 */
public interface TcpSocketHandler
{
	/**
	 * @param first4Bytes the first 4 bytes read from the socket, big-endian
	 * @return true if the handler took the socket, false to let TcpTransport try it as SSL
	 */
	public boolean incomingSocket(int first4Bytes, Socket sock) throws Exception;
}
