/*
 * A Key that also carries an integer ID, set at construction.
 */
package ru.galtatra.common.crypto;

public class NamedKey extends Key
{
    public int ID;

    public NamedKey(int id, String value, String KCV)
    {
        super(value, KCV);
        this.ID = id;
    }
}
