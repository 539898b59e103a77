/*
 * Worker that runs one simulated transaction after a shared latch opens. It computes a MAC over a
 * fixed 64-byte message with a fixed TAK, and recrypts a fixed PIN block from the TPK to the ZPK
 * with ISO format 0 on both sides. It then computes a MAC over a 320-byte host message, verifies
 * that MAC, and computes the first MAC once more. Results are discarded; any exception is printed
 * with the worker id.
 */
package ru.galtatra.common.crypto.payshield9000.test;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import ru.galtatra.common.Util;
import ru.galtatra.common.crypto.payshield9000.IPayShield9000;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Key;

public class PspUseCaseThread_01 implements Runnable {

    private int id;
    private CountDownLatch countDownLatch = null;
    private IPayShield9000 hsm = null;

    /**
     * Keys are passed to the HSM as fixed hex strings shared by every worker.
     */
    private final String TAK = "70C545102B6938918156B552557D614B";
    private final String TPK = "B22355F119FCD77B9373702B162B5DC2";
    private final String ZPK = "A8B8724A2B403CC6BD8AD470E6B49F9E";
    /**
     * The 32-character hex group appears four times, giving 128 hex characters and so 64 bytes.
     */
    private final byte[] dataForSecureIsoMac = Util.hexStringToByteArray("70C545102B6938918156B552557D614B70C545102B6938918156B552557D614B70C545102B6938918156B552557D614B70C545102B6938918156B552557D614B");
    private final byte[] dataForHost = new byte[320];
    private final byte[] dataFromHost = new byte[240];
    private final byte[] pinUnderTpk = Util.hexStringToByteArray("63A36C53E6E07B11");

    public PspUseCaseThread_01(int id, CountDownLatch countDownLatch, IPayShield9000 hsm) {
        this.id = id;
        this.countDownLatch = countDownLatch;
        this.hsm = hsm;
        // Filled here rather than at declaration, so each instance's buffers hold constant bytes:
        // 320 of 28 and 240 of 30.
        Arrays.fill(dataForHost, (byte) 28);
        Arrays.fill(dataFromHost, (byte) 30);
    }

    @Override
    public void run() {
        try {
            countDownLatch.await();

            // Алгоритм обработки входящей транзакции
            byte[] macForSecureIso = hsm.calculateMac(true, PayShield9000Key.KeyType.TAK, TAK, dataForSecureIsoMac);
            // Both PIN block formats are ISO format 0, and "400000123456" is the account number
            // passed with them.
            hsm.recryptPin(pinUnderTpk, IPayShield9000.PinBlockFormat.fromISO(0), TPK, "400000123456", IPayShield9000.PinBlockFormat.fromISO(0), ZPK);

            byte[] macForHost = hsm.calculateMac(true, PayShield9000Key.KeyType.TAK, TAK, dataForHost);

            // Checks the MAC just computed with the same key and data, which exercises the verify
            // command under load.
            hsm.VerifyMac(true, PayShield9000Key.KeyType.TAK, TAK, dataForHost, macForHost);

            // Алгоритм обработки ответа для Secure ISO
            macForSecureIso = hsm.calculateMac(true, PayShield9000Key.KeyType.TAK, TAK, dataForSecureIsoMac);

        } catch (Exception e) {
            System.out.println(String.format("[%02d] EXCEPTION: %s", id, e.getLocalizedMessage()));
            e.printStackTrace();
        }
    };

}
