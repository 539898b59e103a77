/*
 * Logs each Apdu exchange at info level: the command in hex before sending, then the status word
 * and accumulated response data. The response itself is returned unchanged. The 61xx/6Cxx retries
 * made inside the base Apdu are not logged separately, and direct Tpdu calls bypass this logging.
 */
package ru.galtatra.common.smartcard.reader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.galtatra.common.Util;

public class SmartCardReaderLogged extends  SmartCardReader {
    private static final Logger LOG = LoggerFactory.getLogger(SmartCardReaderLogged.class);

    public SmartCardReaderLogged(final String readerName) throws SmartCardReaderException {
        super(readerName);
    }

    @Override
    public SmartCardReader.CardResponse Apdu(byte[] command) throws SmartCardReaderException {
        LOG.info("APDU --> " + Util.byteArrayToHexString(command));
        SmartCardReader.CardResponse res = super.Apdu(command);
        // %02X prints each status byte as two unsigned hex digits, so 0x90 shows as 90.
        LOG.info(String.format("%02X%02X <-- ", res.sw1, res.sw2) + Util.byteArrayToHexString(res.data));
        return res;
    }
}
