/*
 * Worker that waits on a shared latch and then runs a key round trip against the HSM. It generates
 * a double-length DEK, encrypts 1024 zero bytes with it in CBC mode without padding, and decrypts
 * the result. Each step is printed with the thread id. Any exception is printed and ends the run,
 * and "Ended!" is printed on every exit through the finally block.
 */
package ru.galtatra.common.crypto.payshield9000.test;

import java.util.concurrent.CountDownLatch;

import ru.galtatra.common.crypto.CipherMode;
import ru.galtatra.common.crypto.PaddingMode;
import ru.galtatra.common.crypto.payshield9000.IPayShield9000;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Key;

public class MyThread implements Runnable {

    private int id;
    private CountDownLatch countDownLatch = null;
    private IPayShield9000 hsm = null;

    public MyThread(int id, CountDownLatch countDownLatch, IPayShield9000 hsm) {
        this.id = id;
        this.countDownLatch = countDownLatch;
        this.hsm = hsm;
    }

    @Override
    public void run() {
        try {
            // %02d pads ids below 10 to two digits, so id 7 prints as [07].
            System.out.println(String.format("[%02d]: Waiting for start...", id));
            // Blocks until the driver counts the latch down, so all workers start at once.
            countDownLatch.await();
            System.out.println(String.format("[%02d]: Started!", id));

            PayShield9000Key dataEncryptionKey = hsm.GenerateKey(PayShield9000Key.KeyType.DEK, PayShield9000Key.KeyLength.DOUBLE, PayShield9000Key.KeyType.NONE, null, null, PayShield9000Key.KeyType.NONE, null, PayShield9000Key.ExportFormat.NONE);
            System.out.println(String.format("[%02d]: Key Generated", id));
            Thread.sleep(10);
            // The key is passed back in its KeyUnderLMK form from GenerateKey, and the same form
            // is used for decryption.
            byte[] encryptedData = hsm.encrypt(new byte[1024], PaddingMode.MODE_NO_PADDING, CipherMode.MODE_CBC, PayShield9000Key.KeyType.DEK, dataEncryptionKey.KeyUnderLMK);
            System.out.println(String.format("[%02d]: Data encrypted", id));
            Thread.sleep(10);
            hsm.decrypt(encryptedData, PaddingMode.MODE_NO_PADDING, CipherMode.MODE_CBC, PayShield9000Key.KeyType.DEK, dataEncryptionKey.KeyUnderLMK);
            System.out.println(String.format("[%02d]: Data decrypted", id));
        } catch (Exception e) {
            System.out.println(String.format("[%02d] EXCEPTION: %s", id, e.getLocalizedMessage()));
            e.printStackTrace();
            return;
        } finally {
            System.out.println(String.format("[%02d]: Ended!", id));
        }
    }

}
