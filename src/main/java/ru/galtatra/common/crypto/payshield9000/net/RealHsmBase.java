/*
 * Fronts one HSM reachable over one or more network ports and limits how many commands run at
 * once. The constructor sums maxSockets over the unlocked ports into a Semaphore and builds an
 * HsmCommandExecutor with every port registered, locked ones included with their flag. execute
 * takes a permit, counts it in usedSockets, hands the request to the executor, and gives both back
 * afterwards. Availability checks and echo tests are passed to the same executor, and the echo
 * command bytes are built here.
 */
package ru.galtatra.common.crypto.payshield9000.net;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.galtatra.common.Util;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Exception;

public class RealHsmBase {
    
    private static final Logger LOG = LoggerFactory.getLogger(RealHsmBase.class);
    
    /**
     * One network endpoint of the HSM; maxSockets is how many connections it adds to the pool, and
     * a locked port adds none to the permit count but is still registered with the executor.
     */
    public static class RealHsmPort {

        public String address;
        public int port;
        public int maxSockets;
        int timeout;

        public RealHsmPort() {
        }

        public RealHsmPort(String address, int port, int maxSockets, int timeout) {
            this(address, port, maxSockets, timeout, false);
        }

        public RealHsmPort(String address, int port, int maxSockets, int timeout, boolean locked) {
            this.address = address;
            this.port = port;
            this.maxSockets = maxSockets;
            this.timeout = timeout;
            this.locked = locked;
        }
        
        public boolean locked = false;
    }
    
    private int externalID = 0;

    private Semaphore available;
    
    /**
     * Capacity used by getCurrentLoadingScore; setLocked lowers it by a port's maxSockets.
     */
    private AtomicInteger maxSockets = new AtomicInteger();    
    /**
     * Commands currently holding a permit: raised after acquire and lowered in execute's finally
     * block.
     */
    private volatile int usedSockets = 0;
    private int power = 1;    
    
    private String serialNumber;
    private long mask;
    private int lmkId = 0;

    HsmCommandExecutor commandExecutor = null;

    /**
     * Example: ports with maxSockets 4 and 2, the second locked, give maxSockets 4 and a semaphore
     * of 4 permits.
     */
    public RealHsmBase(RealHsmPort[] ports, boolean pciHsmCompliance, int lmkId) {
        maxSockets.set(0);
        for (int i = 0; i < ports.length; i++) {            
            if (!ports[i].locked) {
                maxSockets.addAndGet(ports[i].maxSockets);
            }
        }
        // The permit count is fixed here; setLocked later changes maxSockets and the executor, not
        // this semaphore.
        available = new Semaphore(maxSockets.get());

        this.lmkId = lmkId;      
        initCommandExecutor(ports);
    }

    void initCommandExecutor(RealHsmPort[] ports) {
        commandExecutor = new HsmCommandExecutor();
        // The one tester also tests this base.
        commandExecutor.setExchangeError(RealHSMTester.getInstance(new RealHsmBase[]{this}));
        for (RealHsmPort port : ports) {
            commandExecutor.registerAddress(port.address, port.port, port.maxSockets, port.timeout, port.locked);
        }
    }

    public double getCurrentLoadingScore() {
        // The +1 keeps an idle base from dividing by zero: power 1, maxSockets 4, usedSockets 0
        // gives 4.0, and usedSockets 1 gives 2.0.
        return ((double) power * maxSockets.get()) / (usedSockets + 1);
    }

    public int getLmkId() {
        return lmkId;
    } // getLmkId()
    
    public void setExternalID(int id) {
        this.externalID = id;
    }

    public int getExternalID() {
        return externalID;
    } 

    // ==================================================================================
    // HSM Interface Commands

    public byte[][] execute(byte[] cmd) throws IOException {
        // Wraps one raw command in a request and returns the replies of its first response as
        // fresh byte copies, or null when execute returned null or no responses.
        HsmRequestData request = new HsmRequestData();
        request.addCommand(cmd);
        // ...выполняем
        HsmResponseCollection response = execute(request);
        // ...нет данных 
        if (response == null || null == response.responses || response.responses.length <= 0) {
            return null;
        }
        // ...формируем данные 
        byte[][] res = new byte[response.responses[0].numberOfResponsesReceived][];
        for (int i = 0; i < response.responses[0].responses.size(); i++) {
            byte[] data = response.responses[0].responses.get(i).getR().getBytes();
            res[i] = new byte[data.length];
            System.arraycopy(data, 0, res[i], 0, data.length);
        }
        return res;
    }
    
    /**
     * Blocks until a permit is free; an IOException is logged and rethrown, while any other
     * exception, InterruptedException included, is logged and turned into a null result.
     */
    public HsmResponseCollection execute(HsmRequestData request) throws IOException {
        boolean acquired = false;
        try {
            available.acquire();
            acquired = true;
            usedSockets++;
            return executeCore(request);
        } catch (IOException e) {
            LOG.error("Execute failed.", e);
            throw e;
        } catch (Exception e) {
            LOG.error("Execute failed.", e);
            return null;
        } finally {
            // Once the permit is taken, it and the usedSockets count are given back on every exit
            // path; a wait for it that is interrupted gives nothing back.
            if (acquired) {
                available.release();
                usedSockets--;
            }
        }
    }

    private HsmResponseCollection executeCore(HsmRequestData request) throws InterruptedException, IOException {
        return commandExecutor.executeCommand(request);
    }

    /**
     * Subtracts port.maxSockets on every call, whatever the port's locked flag, and passes that
     * flag on to the executor.
     */
    public synchronized void setLocked(RealHsmPort port) {
        maxSockets.addAndGet(-port.maxSockets);
        commandExecutor.setLockedPort(port.address, port.port, port.locked);
    }

    public boolean isAvailable() {
        return commandExecutor.hasAvaliableNetInterfaces();
    }
    
    public boolean isAccessible() {
        return commandExecutor.hasAccessibleNetInterfaces();
    }

    public boolean hasInaccessibleNetInterfaces() {
        return commandExecutor.hasInaccessibleNetInterfaces();
    }
    
    public void testHSM() {
        testHSM(false);
    }
    
    /**
     * Sends the fixed echo command through the executor's network interfaces, passing
     * testInaccessibleOnly through unchanged.
     */
    public void testHSM(boolean testInaccessibleOnly) {
        byte[] cmd = RealHsmBase.getTestEchoCommand();
        commandExecutor.testNetInterfaces(cmd, testInaccessibleOnly);
    }
    
    void startTester() {
        RealHSMTester.getInstance(new RealHsmBase[]{this}).doTest();
    }

    // ==================================================================================
    // Service functions

    static byte[] getTestEchoCommand() {
        // Seven fixed bytes serve as the echo payload, so the test request is 6 + 7 = 13 bytes
        // long.
        byte[] data = {1, 2, 3, 4, 5, 6, 7};
        return getEchoCommand(data);
    }

    protected byte[] ValidateResponse(byte[] request, byte[] response) throws PayShield9000Exception {
        return HsmCommandExecutor.validateResponse(request, response);
    }

    /**
     * Layout is the two ASCII characters "B2", then four characters holding s.length as formatted
     * by Util.intInHexToAsciiString, then s itself at offset 6.
     */
    static byte[] getEchoCommand(byte[] s) {
        byte[] request = new byte[6 + s.length];
        System.arraycopy("B2".getBytes(), 0, request, 0, 2);
        System.arraycopy(Util.intInHexToAsciiString(s.length, 4).getBytes(), 0, request, 2, 4);

        System.arraycopy(s, 0, request, 6, s.length);

        return request;
    }
    
    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public long getMask() {
        return mask;
    }

    public void setMask(long mask) {
        this.mask = mask;
    }

}
