/*
 * Holds one revoked certificate's serial number, revocation time and reason as library types;
 * createCrl in this document takes CrlEntryParams instead.
 */
package ru.galtatra.common.crypto.pkix;

import java.math.BigInteger;
import java.util.Date;

import org.bouncycastle.asn1.x509.CRLReason;

/**
 * Структура записи отозванных сертификатов для создания крл
 */
public class CrlEntry {
    public BigInteger sn;
    public Date time;
    public CRLReason reason;

    public CrlEntry(BigInteger sn, Date time, CRLReason reason) {
        this.sn = sn;
        this.time = time;
        this.reason = reason;
    }
}
