/*
 * Checked exception that carries only a message, with no cause.
 */
package ru.galtatra.common.smartcard;

public class SmartCardException extends Exception {
	private static final long serialVersionUID = 1L;

	public SmartCardException(String message) {
		super(message);
	}
}
