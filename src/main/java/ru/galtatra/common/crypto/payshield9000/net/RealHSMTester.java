/*
 * Acts as one shared listener. onErrorOccured calls doTest, which flags a new request and starts a
 * background test thread only if none is running. The thread clears the flag and probes every HSM
 * that reports inaccessible interfaces. It stops only when no request came in meanwhile and no HSM
 * is still inaccessible; otherwise it waits 60 seconds and repeats. The HSM list is static and is
 * replaced by a grown copy under lock_instance, so a running test keeps iterating the array it
 * started with.
 */
package ru.galtatra.common.crypto.payshield9000.net;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class listens for exchange errors and, when one occurs, checks the accessibility
 * of inaccessible HSM devices by a test command in a background thread, repeating
 * the check until all of them are accessible again.
 */

public class RealHSMTester implements IExchangeError {

    private static final Logger LOG = LoggerFactory.getLogger(RealHSMTester.class);

    volatile boolean started = false;
    volatile boolean needStart = false;
    private final ReentrantLock lock = new ReentrantLock();

    private static final ReentrantLock lock_instance = new ReentrantLock();

    private static RealHSMTester _instance = null;
    private static volatile RealHsmBase[] realHSMs = null;

    /**
     * Only the first getInstance call creates the instance; later calls add the HSMs it does not
     * test yet.
     */
    private RealHSMTester(RealHsmBase[] realHSMs)
    {
        // Writes the static list; it runs only from getInstance, under lock_instance.
        this.realHSMs = realHSMs;
    }

    public static RealHSMTester getInstance(RealHsmBase[] realHSMs)
    {
        lock_instance.lock();
        try {
            if (_instance == null) {
                _instance = new RealHSMTester(realHSMs);
            } else {
                for (RealHsmBase hsm : realHSMs) {
                    // Membership is checked with equals, and each missing HSM grows the array by
                    // one.
                    if (!Arrays.asList(RealHSMTester.realHSMs).contains(hsm)) {
                        RealHsmBase[] all = Arrays.copyOf(RealHSMTester.realHSMs, RealHSMTester.realHSMs.length + 1);
                        all[all.length - 1] = hsm;
                        RealHSMTester.realHSMs = all;
                    }
                }
            }
        } finally {
            lock_instance.unlock();
        }

        return _instance;
    }

    public void doTest()
    {
        lock.lock();
        try {
            // needStart is set even while a thread is running, which makes that thread do at least
            // one more pass.
            needStart = true;
            if (!started) {
                started = true;
                new Thread(testHSMs).start();
            }
        } finally {
            lock.unlock();
        }
    }

    Runnable testHSMs = new Runnable() {
        public void run() {
            boolean do_test = true;

            while(do_test) {
                // Cleared before testing, so a doTest that arrives during the pass is seen by the
                // check below.
                needStart = false;

                boolean test_res = test();

                lock.lock();
                try {
                    do_test = needStart || !test_res;
                    if (!do_test) {
                        started = false;
                        break;
                    }
                } finally {
                    lock.unlock();
                }

                try {
                    Thread.sleep(60000);
                }
                catch (InterruptedException e) {
                    LOG.error("Test HSM failed", e);
                }
            }
        }
    };

    /**
     * True when no HSM reports inaccessible interfaces after probing, and also when the list is
     * null.
     */
    public boolean test()
    {
        boolean hasUnavailable = false;

        if (realHSMs != null) {
            for (RealHsmBase hsm : realHSMs)
            {
                if (hsm.hasInaccessibleNetInterfaces()) {
                    hsm.testHSM(true);
                }

                if (hsm.hasInaccessibleNetInterfaces()) { hasUnavailable = true; }
            }
        }

        return !hasUnavailable;
    }

    void Log(String s)
    {
        System.out.println(s);
    }

    public void onErrorOccured() { doTest(); }
}
