/*
 * Sends framed command batches to HSM addresses and collects their responses, keeping one
 * SocketsManagerContainer per registered address. executeCommand gets a socket through GetSocket
 * from the first manager that is accessible and not locked, runs exchange on it, then marks the
 * manager accessible and frees the socket. On an I/O failure it closes the socket and reopens it
 * on the same manager; once retryCount attempts are used up, it marks the manager inaccessible and
 * rethrows. Marking a manager inaccessible notifies the IExchangeError listener, and
 * testNetInterfaces sends a probe command to managers and marks the ones that answer accessible
 * again.
 */
package ru.galtatra.common.crypto.payshield9000.net;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.galtatra.common.Util;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Exception;

public class HsmCommandExecutor
{
    private static final Logger LOG = LoggerFactory.getLogger(HsmCommandExecutor.class);

    /**
     * Adds two flags to a SocketsManager. A manager hands out sockets to executeCommand only while
     * accessible is true and locked is false. It starts accessible and unlocked, and both setters
     * log only when the value actually changes.
     */
    static class SocketsManagerContainer extends SocketsManager
    {
	/**
	 * accessible is cleared after a failed connect or when the last retry of an exchange fails,
	 * and it is set again after a successful exchange or probe. locked changes only through
	 * registerAddress and setLockedPort.
	 */
	private volatile AtomicBoolean accessible = new AtomicBoolean(true);
	private volatile AtomicBoolean locked = new AtomicBoolean(false);
		
	public boolean isManagerAvailable() {return accessible.get() && !locked.get();};
	public boolean isManagerAccessible() {return accessible.get(); };
	public synchronized void setManagerAvailable(boolean val) { 
		if (accessible.get() != val )
			LOG.info(String.format("address %s is %s", server, val ? "accessible" : "inaccessible") );
		accessible.set(val); 
		// The listener runs on every call with false, even when the address was already
		// inaccessible, so repeated failures keep notifying it.
		if (!accessible.get() && exchangeError != null) {
			exchangeError.onErrorOccured();
		}
	}

	public synchronized void setManagerLocked(boolean val) { 
		if (locked.get() != val )
			LOG.info(String.format("address %s is %s", server, val ? "locked" : "unlocked") );
		locked.set(val); 
	}

	public void setExchangeError(IExchangeError exchangeError) { this.exchangeError = exchangeError; }

	private IExchangeError exchangeError = null;
    }

    /**
     * Pairs a socket with the manager that issued it, so FreeSocket and ReopenSocket act on that
     * same manager.
     */
    static class SocketsContainer
    {
	public SocketsManagerContainer manager;
	public HsmSocket socket;

        SocketsContainer(SocketsManagerContainer manager, HsmSocket socket)
	{
	    this.manager = manager;
	    this.socket = socket;
        }
    }	
    
    /**
     * Kept in registration order. GetSocket scans the managers in this order, so earlier addresses
     * are preferred whenever they can supply a socket.
     */
    List<SocketsManagerContainer> _socketsManagerList = new ArrayList<SocketsManagerContainer>();
    /**
     * Whole-exchange timeout in milliseconds, used by the instance exchange. retryCount caps the
     * attempts in executeCommand, and retryDelay is the pause in milliseconds before a socket is
     * reopened.
     */
    long exchangeTimeout = 30000;
    int retryCount = 5;
    int retryDelay = 50;
    private IExchangeError exchangeError = null;
	
    /**
     * GetSocket never picks a locked address until setLockedPort unlocks it, but
     * testSocketsManagerContainer can still probe it.
     */
    public void registerAddress(String address, int port, int maxSocketsPerPort, long timeout, boolean locked)
    {
        SocketsManagerContainer sm_port = new SocketsManagerContainer();

        sm_port.Init(address, port, timeout);
	    // Copies the listener that is current at registration; a later setExchangeError also
	    // updates this manager.
	    sm_port.setExchangeError(exchangeError);
        sm_port.setMaxSockets(maxSocketsPerPort);
        sm_port.setManagerLocked(locked);        
        
	_socketsManagerList.add(sm_port);	
    }
	

    public void setRetryCount(int count) { this.retryCount = count; }
	
    public void setExchangeError(IExchangeError exchangeError)
    {
	this.exchangeError = exchangeError;
	    for (SocketsManagerContainer manager : _socketsManagerList) {
			manager.setExchangeError(this.exchangeError);
		}
    }
	
    /**
     * Loops until an available manager returns a non-null socket. A manager whose GetSocket1
     * throws is marked inaccessible and does not count as available. If no manager is available in
     * a pass, an IOException is thrown; otherwise the scan repeats after 25 ms. With no registered
     * addresses it throws at once.
     */
    SocketsContainer GetSocket() throws InterruptedException, IOException
    {
        while (true)
	{
            boolean hasAvailable = false;
            for (SocketsManagerContainer manager : _socketsManagerList) {
				if (manager.isManagerAvailable()) {
					HsmSocket s = null;
					try {
						s = manager.GetSocket1();
						hasAvailable = true;
					} 
				catch (IOException e) {
					LOG.error(String.format("Connecting to %s failed", manager.server), e);
					manager.setManagerAvailable(false);
				}
					
					// A null socket with no exception still leaves this manager counted as
					// available, so the loop waits and scans again instead of failing.
					if (s != null)
						return new SocketsContainer(manager, s);
				}

            }		
            if (!hasAvailable) {
				throw new IOException("No available HSM ports");
			}
			Thread.sleep(25);
        }
    }
    
    static void FreeSocket(SocketsContainer container)
    {
        container.manager.FreeSocket(container.socket);
    }
    
    /**
     * Only the socket is replaced; the container keeps its manager, so retries stay on the same
     * address.
     */
    static SocketsContainer ReopenSocket(SocketsContainer container) throws IOException
    {
    	HsmSocket s = container.manager.ReopenSocket(container.socket);
        return new SocketsContainer(container.manager, s);
    }    

    /**
     * Applies this executor's exchangeTimeout field.
     */
    private HsmResponseCollection exchange(HsmSocket s, HsmRequestData request) throws IOException, InterruptedException
    {
        return exchange(s, request, exchangeTimeout);
    }

    /**
     * Sends all commands of the request in one write, then reads length-prefixed frames until
     * every expected response has arrived. The timeout covers the whole exchange, not each frame.
     * An interrupt closes the socket and ends the exchange with the InterruptedException.
     */
    public static HsmResponseCollection exchange(HsmSocket s, HsmRequestData request, long exchangeTimeout) throws IOException, InterruptedException
    {

        HsmResponseCollection response = null;
        try {

            // All frames of the batch go out in one write. Responses are matched back to commands
            // by their four-byte header, not by arrival order.
            s.getOutputStream().write(request.getRequestData());

            // One entry per command is created before reading, keyed by the hex form of its header
            // and holding its two-byte command code. This is how NeedMoreResponses knows which
            // frames are still due.
            response = new HsmResponseCollection(request.getCount());

            for (int i = 0; i < request.getCount(); i++) {
                response.AddResponse(i, new HsmResponseData(Util.byteArrayToHexString(request.headerList.get(i).header), new String(request.headerList.get(i).commandCode)));
            }

            Calendar cal = Calendar.getInstance();
            long startTime = cal.getTimeInMillis();
            long elapsed = 0;
            while (response.NeedMoreResponses()) {
                byte[] lenBuffer = new byte[2];
                // available() is polled every 25 ms instead of blocking in read. elapsed is
                // measured from startTime, and a non-positive exchangeTimeout turns the check off,
                // so the wait then has no limit.
                while (s.getInputStream().available() < lenBuffer.length) {
                    if ((exchangeTimeout > 0) && (elapsed > exchangeTimeout)) {
                        throw new IOException(String.format("Timeout occured while waiting for host response from %s:%d (no LENGTH bytes)", s.getInetAddress().getHostAddress(), s.getPort()));
                    }
                    Thread.sleep(25);
                    elapsed = Calendar.getInstance().getTimeInMillis() - startTime;
                }
                s.getInputStream().read(lenBuffer, 0, lenBuffer.length);
                // Two-byte big-endian frame length; for example, bytes 0x01 0x2C give 256*1 + 44 =
                // 300.
                int lenExpected = 256 * (lenBuffer[0] & 0xFF) + (lenBuffer[1] & 0xFF);

                while (s.getInputStream().available() < lenExpected) {
                    if ((exchangeTimeout > 0) && (elapsed > exchangeTimeout)) {
                        throw new IOException(String.format("Timeout occured while waiting for host response from %s:%d (no bytes of length %d)", s.getInetAddress().getHostAddress(), s.getPort(), lenExpected));
                    }
                    Thread.sleep(25);
                    elapsed = Calendar.getInstance().getTimeInMillis() - startTime;
                }
                byte[] dataReceived = new byte[lenExpected];
                int numRead = 0, offset = 0;
                // Reads until the buffer is full or the stream reports end of stream; the wait
                // above has already seen at least lenExpected bytes available.
                while ((offset < dataReceived.length) && ((numRead = s.getInputStream().read(dataReceived, offset, dataReceived.length - offset)) >= 0)) {
                    offset += numRead;
                }

                // Parse failures are logged and not rethrown. A frame with a wrong command code
                // also sets its entry's pending count to zero, so that command no longer keeps the
                // loop open.
                try
                {
                    parseAnswer(dataReceived, response);
                }
                catch (Exception e)
                {
                    LOG.error("exchange parseAnswer error", e);
                }
            }
        }
        catch (java.net.UnknownHostException e) {
            s.close();
            LOG.error("exchange unknown host exception", e);
            throw e;
        }
        catch (java.io.IOException e) {
            s.close();
            LOG.error("exchange io exception", e);
            throw e;
        }
        catch (java.lang.InterruptedException e) {
            s.close();
            LOG.error("exchange interrupt exception", e);
            throw e;
        }
        return response;
    }

    /**
     * With retryCount 5, the first failure raises nTries to 2 and each later failure adds 1. The
     * failure that brings nTries to 6 ends the loop, so at most five exchanges are tried. A failed
     * reopen also adds 1, and only the successful path frees the socket.
     */
    public HsmResponseCollection executeCommand(HsmRequestData request) throws InterruptedException, IOException
    {
	HsmResponseCollection response = null;
	SocketsContainer s = null;
	
	boolean repeat = true;
	int nTries = 1;
	while (repeat) {
            try {
                if (s == null) {
                    // The socket is taken only once. Retries reuse the container that ReopenSocket
                    // refreshes, so every attempt stays on the manager chosen first.
                    s = GetSocket();
                }
                response = exchange(s.socket, request);
                // A successful exchange marks the address accessible again, even if it was marked
                // inaccessible in the meantime.
                s.manager.setManagerAvailable(true);
                FreeSocket(s);
                
                repeat = false;                
            }
            catch (java.net.UnknownHostException e) {
                s.manager.setManagerAvailable(false);
                LOG.error("executeCommand unknown host exception", e);
                throw e;
            }
            catch (java.io.IOException e) {
                // With no socket, the failure came from GetSocket, which has already marked the
                // failing managers, so it is rethrown without retrying.
                if (s == null) {
                    throw e;
                }
                LOG.error("executeCommand io exception", e);
                nTries++;
                if (nTries > retryCount) {
                    repeat = false;
                }
				
                if (!repeat) {
                    s.manager.setManagerAvailable(false);
                    throw e;
                }
                
                try {
                    // exchange already closes the socket on its own I/O failures, so this close
                    // only matters when the socket is still open.
                    if (s != null && s.socket != null && !s.socket.isClosed()) {
                        s.socket.close();
                    }                
                    
                    if (repeat) {
                        Thread.sleep(retryDelay);
                
                        s = ReopenSocket(s);
                    }
                }
                catch (java.io.IOException e1) {
                    LOG.error("executeCommand reopen socket io exception", e1);
                    nTries++;
                    if (nTries > retryCount) {
                        repeat = false;
                    }
                    
                    if (!repeat) {
                        s.manager.setManagerAvailable(false);
                        throw e1;
                    }
                }
            }
	}
		
	return response;
    }
	
    /**
     * Sends one command and returns one array per response frame received for it, for example up
     * to two for A2. Each array is a copy of the bytes of the string stored as getR() in the pair;
     * null comes back only when the collection holds no response entries.
     */
    public byte[][] executeCommand(byte[] command) throws InterruptedException, IOException
    {
        HsmRequestData request = new HsmRequestData();
        request.addCommand(command);
        HsmResponseCollection response = executeCommand(request);
		
        if (response != null && response.responses != null && response.responses.length> 0) {
            byte[][] res = new byte[response.responses[0].numberOfResponsesReceived][];
            for (int i = 0; i < response.responses[0].responses.size(); i++) {
                byte[] data = response.responses[0].responses.get(i).getR().getBytes();
                res[i] = new byte[data.length];
                System.arraycopy(data, 0, res[i], 0, data.length);
            }
            return res;
        }
		
        return null;
    }    

    /**
     * Each string is converted with Util.hexStringToByteArray and added as a separate command, so
     * all of them go out in one batch over one socket.
     */
    public HsmResponseCollection executeCommand(String[] command) throws InterruptedException, IOException
    {
        HsmRequestData request = new HsmRequestData();
        for (String item : command) {
            request.addCommand(Util.hexStringToByteArray(item));
        }

        return executeCommand(request);
    }
    
    /**
     * Checks a frame against a single request header. The four header bytes must match, and the
     * second command-code byte must be one above the request's (request A0 expects A1). Returns
     * the bytes after the header.
     */
    @Deprecated
    static byte[] parseAnswer(byte[] answer, HsmRequestData.Header header) throws IOException
    {
        if (answer.length < 6) {
            throw new IOException("Wrong answer: header is too short");
        }
        
        for(int i = 0; i < HsmRequestData.Header.headerLength; i++) {
            if (answer[i] != header.header[i]) {
                throw new IOException("Wrong answer: response's header does not match request's header");
            }
        }

        if (answer[4] != header.commandCode[0] ||
            answer[5] - header.commandCode[1] != 1)
        {
            throw new IOException("Response command code does not match the request command code");
        }
        
        byte[] data = new byte[answer.length - HsmRequestData.Header.headerLength];
        System.arraycopy(answer, HsmRequestData.Header.headerLength, data, 0, answer.length - HsmRequestData.Header.headerLength);
        
        return data;
    }
    
    /**
     * Splits a frame into its four-byte header, which becomes the string key used by
     * HsmResponseCollection, and the remaining bytes, which go to the matching entry. A header
     * that matches no entry is ignored.
     */
    static void parseAnswer(byte[] answerData, HsmResponseCollection response) throws IOException, PayShield9000Exception
    {
        // Eight bytes cover the header, the two-byte command code and the two-byte error code that
        // HsmResponseData.AddResponse reads.
        if (answerData.length < 8) {
            throw new IOException("Wrong answer: header is too short");
        }
        
        byte[] b_header = new byte[HsmRequestData.Header.headerLength];
        System.arraycopy(answerData, 0, b_header, 0, HsmRequestData.Header.headerLength);
        String header = Util.byteArrayToHexString(b_header);

        int data_len = answerData.length - HsmRequestData.Header.headerLength;
        byte[] data = new byte[data_len];
        System.arraycopy(answerData, HsmRequestData.Header.headerLength, data, 0, data.length);
        
        response.AddResponseData(header, data);
    }
    
    /**
     * Works on command and response bytes without headers. For example, request A0 needs a
     * response starting with A1, followed by two characters of error code. Only a code whose first
     * converted byte is zero succeeds, and then the bytes after position 4 are returned; any other
     * code raises PayShield9000Exception carrying the code text.
     */
    public static byte[] validateResponse(byte[] request, byte[] response) throws PayShield9000Exception
    {
        if (response[0] != request[0] ||
            response[1] - request[1] != 1)
        {
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR, "Response command code does not match the request command code");
        }
        
        String error =  new String(new byte[] {response[2], response[3]});

        byte errorCode = Util.hexStringToByteArray(error)[0];
        byte[] buf;
        switch(errorCode) {
            case 0:
                buf = new byte[response.length- 4];
                System.arraycopy(response, 4, buf, 0, response.length - 4);
                break;
            default:
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR, "HSM returns error (code = " + error+")");
        }            
        return buf;
    }    

    /**
     * Probe path: it makes a single attempt, with no retries and no changes to the manager's
     * flags.
     */
    private byte[][] executeCommand(SocketsManagerContainer manager, byte[] command) throws InterruptedException, IOException
    {
        HsmRequestData request = new HsmRequestData();
        request.addCommand(command);

        // Takes a socket directly from this manager, without the accessible and locked checks of
        // the class's GetSocket.
        HsmSocket s = manager.GetSocket();
        HsmResponseCollection response = exchange(s, request);
        FreeSocket(new SocketsContainer(manager, s));

	
        if (response != null && response.responses != null && response.responses.length> 0) {
            byte[][] res = new byte[response.responses[0].numberOfResponsesReceived][];
            for (int i = 0; i < response.responses[0].responses.size(); i++) {
                // Unlike the public single-command variant, this converts the stored string back
                // with Util.hexStringToByteArray before copying.
                byte[] data = Util.hexStringToByteArray(response.responses[0].responses.get(i).getR());
                res[i] = new byte[data.length];
                System.arraycopy(data, 0, res[i], 0, data.length);
            }
            return res;
        }
		
        return null;
    }

    /**
     * True if at least one manager is both accessible and unlocked, that is, one GetSocket could
     * pick.
     */
    public boolean hasAvaliableNetInterfaces()
    {
	for (SocketsManagerContainer manager : _socketsManagerList)
        {
            if (manager.isManagerAvailable())
                return true;
        }

        return false;
    }

    /**
     * The lock state is ignored here and in hasAccessibleNetInterfaces; only the accessible flag
     * counts.
     */
    public boolean hasInaccessibleNetInterfaces()
    {
	for (SocketsManagerContainer manager : _socketsManagerList)
        {
            if (!manager.isManagerAccessible())
                return true;
        }

        return false;
    }

    public boolean hasAccessibleNetInterfaces()
    {
	for (SocketsManagerContainer manager : _socketsManagerList)
        {
            if (manager.isManagerAccessible())
                return true;
        }

        return false;
    }

    /**
     * Matches the server by exact string and the port by number. Only the first match changes, and
     * a pair that matches nothing is ignored.
     */
    public void setLockedPort(String server, int port, boolean locked)
    {
	for (SocketsManagerContainer manager : _socketsManagerList)
        {
            if (manager.server.equals(server) && manager.port == port) {
		    manager.setManagerLocked(locked);
			    break;
                }
        }
    }
   
    /**
     * Any exception, including an empty answer array, counts as failure. The result is true only
     * when the first answer passes validateResponse with error code zero.
     */
    public boolean testSocketsManagerContainer(SocketsManagerContainer manager, byte[] command)
    {
        byte[]response= null;
        try
        {
            byte[][] answer = executeCommand(manager, command);
            response = validateResponse(command, answer[0]);
        }
        catch (Exception ex) { }

        return (response != null); 
    }

    /**
     * A successful probe marks the manager accessible. A failed probe leaves its flags unchanged
     * and does not notify the listener.
     */
    public void testNetInterfaces(byte[] command, boolean onlyInaccessible)
    {
	for (SocketsManagerContainer manager : _socketsManagerList)
        {
            // With onlyInaccessible set, managers that are already accessible are skipped, even if
            // they are locked.
            if (onlyInaccessible && manager.isManagerAccessible())
                continue;
                
            if (testSocketsManagerContainer(manager, command)) {
                manager.setManagerAvailable(true);
            }
        }
    }

}
