/*
 * Load test driver that connects to an HSM at the address in system property hsm.address, or a
 * default, on port 1500. It builds one RealHsmBase with a single port, wraps it in
 * PayShield9000Connector, and then starts 1300 PspUseCaseThread_01 workers. Every worker blocks on
 * one shared latch until all have been started, so they hit the HSM together. The driver joins
 * them all and prints the elapsed time in whole seconds. Test_MyThread is a second driver built
 * the same way around MyThread.
 */
package ru.galtatra.common.crypto.payshield9000.test;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import ru.galtatra.common.crypto.payshield9000.IPayShield9000;
import ru.galtatra.common.crypto.payshield9000.PayShield9000CommandError;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Connector;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Exception;
import ru.galtatra.common.crypto.payshield9000.net.RealHsmBase;

public class LoadTest {

    private static final boolean PCI_HSM_COMPLIANCE = false;
    private static final IPayShield9000.HashAlgorithm defaultHashAlgorithm = IPayShield9000.HashAlgorithm.SHA_256;
    private static final int defaultRsaKeyLength = 2048;
    private static final Integer defaultPublicExponent = 3;
    private static final IPayShield9000.PublicKeyEncodingRule defaultPkEncodingRule = IPayShield9000.PublicKeyEncodingRule.COMPLEMENT_OF_TWO;

    private static final String hsmIpAddress = System.getProperty("hsm.address", "10.35.1.100");
    private static final int hsmIpPort = 1500;
    private static final int hsmLmkId = 0;

    private static IPayShield9000 hsm = null;
    /**
     * Count 1 and static: the first countDown releases every waiting worker, and the latch stays
     * open for the rest of the run.
     */
    private static final CountDownLatch countDownLatch = new CountDownLatch(1);

    public static void main(String[] args) {
        try {
            initHsm(hsmIpAddress, hsmIpPort, PCI_HSM_COMPLIANCE, hsmLmkId);
            Test_PspUseCaseThread_01(1300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void Test_MyThread(int threadsQuantity) throws InterruptedException {
        Thread[] threads = new Thread[threadsQuantity];
        // All threads are created and started before the countDown, so each is already waiting on
        // the latch when it opens.
        for (int i = 0; i < threadsQuantity; i++) {
            threads[i] = new Thread(new MyThread(i, countDownLatch, hsm));
        }
        for (int i = 0; i < threadsQuantity; i++) {
            threads[i].start();
        }
        
        System.out.println(String.format("Starting %d threads...", threadsQuantity));
        countDownLatch.countDown();
        
        for (int i = 0; i < threadsQuantity; i++) {
            threads[i].join();
        }
        System.out.println(String.format("All the threads FINISHED!", threadsQuantity));
    }
    
    private static void Test_PspUseCaseThread_01(int threadsQuantity) throws InterruptedException {
        Thread[] threads = new Thread[threadsQuantity];
        for (int i = 0; i < threadsQuantity; i++) {
            threads[i] = new Thread(new PspUseCaseThread_01(i, countDownLatch, hsm));
        }
        for (int i = 0; i < threadsQuantity; i++) {
            threads[i].start();
        }
        
        System.out.println(String.format("Starting %d threads...", threadsQuantity));
        // Timing starts just before release, so thread creation and start-up are not counted.
        long t1 = System.currentTimeMillis();
        countDownLatch.countDown();
        
        for (int i = 0; i < threadsQuantity; i++) {
            threads[i].join();
        }
        long t2 = System.currentTimeMillis();
        System.out.println(String.format("All the threads FINISHED!", threadsQuantity));
        // Integer division truncates, so 2500 ms prints as 2.
        System.out.println(String.format("Execution time: %d", (t2-t1)/1000));
    }
    
    private static void initHsm(String hsmIpAddress, int hsmIpPort, boolean pciCompliance, int lmkId) throws IOException, PayShield9000Exception {
        // One port with 4 sockets gives 4 permits, so the 1300 workers queue on the semaphore and
        // at most 4 commands run at a time.
        RealHsmBase realHSM = new RealHsmBase(
                new RealHsmBase.RealHsmPort[] {
                    new RealHsmBase.RealHsmPort(hsmIpAddress, hsmIpPort, 4, 10000)
                },
                pciCompliance,
                lmkId
        );
        // Called before the connector is created, in the same order as in TestPayShield9000.
        PayShield9000CommandError.fill();
        hsm = new PayShield9000Connector(realHSM, pciCompliance);
    }
    
}
