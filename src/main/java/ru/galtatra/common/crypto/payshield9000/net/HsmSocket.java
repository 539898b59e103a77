/*
 * A Socket whose every constructor turns keep-alive on. The no-argument form stays unconnected.
 * The (server, port, timeout) form uses the same number of milliseconds for the read timeout and
 * the connect timeout, and wraps any connect failure in an IOException that keeps the original
 * cause.
 */
package ru.galtatra.common.crypto.payshield9000.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class HsmSocket extends Socket
{
	public HsmSocket() throws UnknownHostException, IOException
    {
    	Init();
    }
	
    public HsmSocket(String server, int port) throws UnknownHostException, IOException
    {
        super(server, port);
        Init();
    }
	
    public HsmSocket(String server, int port, int timeout) throws UnknownHostException, IOException
    {
    	Init();
		
    	SocketAddress sockaddr = new InetSocketAddress(server, port); 
    	this.setSoTimeout(timeout);
    	try{
	        // This method will block no more than timeout ms. 
        	// If the timeout occurs, SocketTimeoutException is thrown. 
        	this.connect(sockaddr, timeout); 
    	}catch(IOException e){
    		throw new IOException("Please check HSM working mode. It must be ONLINE", e);
    	}
    	
    }

    private void Init() throws SocketException
    {
    	this.setKeepAlive(true);
    }

    public boolean isInUse = true;
}
