/*
 * Pools sockets to a single server and port, holding at most maxSockets of them (5 by default).
 * GetSocket1 takes the lock, drops closed sockets, and hands out the first idle connected one, or
 * opens a new one while under the cap; otherwise it returns null. GetSocket retries it every 50 ms
 * until it gets one. FreeSocket marks a socket idle again, and ReopenSocket closes and removes a
 * socket before opening a replacement. The isInUse flag on each socket is the shared state,
 * changed by these methods under the lock.
 */
package ru.galtatra.common.crypto.payshield9000.net;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class SocketsManager {

	/**
	 * Takes effect only once: after a non-empty server is set, later calls are ignored.
	 */
	public void Init(String server, int port, long timeout) {
		if (!IsInitialized()) {
			this.server = server;
			this.port = port;
			this.socketTimeout = timeout;
		}
	}

	public boolean IsInitialized() {
		return (server != null && !server.isEmpty());
	}

	/**
	 * Returns null at the cap; otherwise the new socket is already marked in use and listed. A
	 * timeout of 0 selects the constructor without a timeout.
	 */
	HsmSocket GetNewSocket() throws IOException, UnknownHostException {
		
		if (socketList.size() < maxSockets) {
			HsmSocket s = null;
			if (socketTimeout != 0) {
				s = new HsmSocket(server, port, (int) socketTimeout);
			} else {
				s  = new HsmSocket(server, port);
			}
			s.isInUse = true;
			socketList.add(s);
			return s;
		}
		else
			return null;		
	}
	
	public HsmSocket GetSocket() throws InterruptedException, IOException {
		for (;;) {
			HsmSocket s = GetSocket1();			
			if (s != null)
				return s;
			else
				Thread.sleep(50);
		}
	}
	
	/**
	 * Null means every listed socket is busy or unconnected and the pool is full.
	 */
	public HsmSocket GetSocket1() throws InterruptedException, IOException {		
		
		// .locks
		lock.lock();
		
		try
		{
			// trying to get opened socket
			RemoveClosedSockets();
			
			for (HsmSocket s : socketList) {
				if (!s.isInUse && s.isConnected()) {
					s.isInUse = true;
					return s;
				}
			}
			
			// generate new socket?
			if (socketList.size() < maxSockets) {
				return GetNewSocket();
			}
			
		} 
		finally 
		{
			lock.unlock();
		}			
				
		return null;	
	}
	
	void FreeSocket(HsmSocket s) {
		
		// .locks
		lock.lock();
		
		try 
		{
			s.isInUse = false;
		} 
		finally 
		{
			lock.unlock();
		}	
	}
	
	void RemoveClosedSockets() {						
		int size = socketList.size();
		// Walks backwards so that removing by index never shifts an entry that has not been
		// visited yet.
		for (int i = size - 1; i >= 0; i--) {
			HsmSocket s = socketList.get(i);
			if (s.isClosed())
				socketList.remove(i);
		}		
	}
	
	/**
	 * Close errors are ignored; the replacement can still be null if the list stays at the cap.
	 */
	HsmSocket ReopenSocket(HsmSocket s) throws IOException {
		
		HsmSocket new_socket = null;
		
		// .locks
		lock.lock();
		
		try
		{
			if (s != null) {
				if (!s.isClosed()) {
					try {					
						s.close();
					} catch (IOException e) {			
						// nothing to do		
					}
				}
				socketList.remove(s);
			}
			
			new_socket = GetNewSocket();
		} 
		finally 
		{
			lock.unlock();
		}
			
		return new_socket;
	}

        /**
         * @param maxSockets the maxSockets to set
         */
        public void setMaxSockets(int maxSockets) {
                this.maxSockets = maxSockets;
        }

        /**
         * @return the maxSockets
         */
        public int getMaxSockets() {
                return maxSockets;
        }

        protected String server = null;
	protected int port = 0;
	protected long socketTimeout = 0;
	protected int maxSockets = 5;

	List<HsmSocket> socketList = new ArrayList<HsmSocket>();
	
	private final ReentrantLock lock = new ReentrantLock();
	
}
