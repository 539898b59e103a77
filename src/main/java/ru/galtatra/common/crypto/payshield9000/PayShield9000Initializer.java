/*
 * Creates a one-port RealHsmBase for the given address and port, runs
 * PayShield9000CommandError.fill, then wraps the HSM in a PayShield9000Connector and returns it.
 */
package ru.galtatra.common.crypto.payshield9000;

import ru.galtatra.common.crypto.payshield9000.net.RealHsmBase;

public class PayShield9000Initializer
{

	public static IPayShield9000 iniHsm(String hsmAddress, int hsmPort)
	{
		RealHsmBase realHSM = new RealHsmBase(new RealHsmBase.RealHsmPort[] { new RealHsmBase.RealHsmPort(hsmAddress, hsmPort, 4, 10_000)
		}, false, 0);
		PayShield9000CommandError.fill();
		return new PayShield9000Connector(realHSM, false);
	}

}
