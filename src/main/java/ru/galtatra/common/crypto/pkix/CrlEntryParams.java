package ru.galtatra.common.crypto.pkix;

/**
 * Структура записи отозванных сертификатов для создания крл
 */
public class CrlEntryParams {
    public String sn;
    public long time;
    public RevocationReason reason;

    public CrlEntryParams(String sn, long time, RevocationReason reason) {
        this.sn = sn;
        this.time = time;
        this.reason = reason;
    }
}
