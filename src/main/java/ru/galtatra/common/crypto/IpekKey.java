/*
 * A Key that also carries a KSN string, set at construction.
 */
package ru.galtatra.common.crypto;

public class IpekKey extends Key
{
    public String KSN;

    public IpekKey(String KSN, String Value, String KCV)
    {
        super(Value, KCV);
        this.KSN = KSN;
    }
}
