/*
 * Callback run each time an executor's address is marked inaccessible.
 */
package ru.galtatra.common.crypto.payshield9000.net;

public interface IExchangeError
{
	public void onErrorOccured();
}
