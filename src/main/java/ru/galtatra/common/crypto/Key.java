/*
 * Holds a key value and its check value as public strings.
 */
package ru.galtatra.common.crypto;

public class Key
{
    public String Value;
    public String KCV;

    public Key(String value, String KCV)
    {
        this.Value = value;
        this.KCV = KCV;
    }
}
