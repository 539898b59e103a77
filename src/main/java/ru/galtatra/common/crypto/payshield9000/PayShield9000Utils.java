/*
 * Builds a ready IPayShield9000 from one RealHsmPort for the given address, wrapped in
 * RealHsmBase. It fills the static error tables, then creates a PayShield9000Connector whose
 * compliance status is queried before it is returned.
 */
package ru.galtatra.common.crypto.payshield9000;

import java.io.IOException;

import ru.galtatra.common.crypto.payshield9000.net.RealHsmBase;

public class PayShield9000Utils {
	public static IPayShield9000 initHsm(String hsmIpAddress, int hsmIpPort, boolean pciCompliance, int lmkId) throws IOException, PayShield9000Exception {
		RealHsmBase.RealHsmPort port = new RealHsmBase.RealHsmPort(hsmIpAddress, hsmIpPort, 4, 10000);
		RealHsmBase realHSM = new RealHsmBase(new RealHsmBase.RealHsmPort[] {port}, pciCompliance, lmkId);
		PayShield9000CommandError.fill();
		IPayShield9000 hsm = new PayShield9000Connector(realHSM, pciCompliance);
		hsm.RetrievePciHsmComplianceStatus();
		return hsm;
	}
}
