package ru.galtatra.common.smartcard.globalplatform;

/**
 * Has no fields and keeps nothing from the data it receives.
 */
public class GpCardKeysInfo
{
	// The card keys data is not parsed
	public GpCardKeysInfo(byte[] data) {
	}
}
