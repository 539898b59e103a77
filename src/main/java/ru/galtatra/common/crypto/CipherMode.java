package ru.galtatra.common.crypto;

/**
 * Block cipher modes; the two CFB modes differ in feedback segment width.
 */
public enum CipherMode
{
    MODE_ECB, // ECB mode cipher
    MODE_CBC, // CBC mode cipher
    MODE_CFB8, // CFB-8 mode cipher
    MODE_CFB64, // CFB-64 mode cipher
}
