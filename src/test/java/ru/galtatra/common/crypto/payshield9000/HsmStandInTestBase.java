package ru.galtatra.common.crypto.payshield9000;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;

import standin.PayShield9000StandIn;

/**
 * Starts the payShield 9000 stand-in on a free port and joins the connector to it as the library
 * does.
 */
public abstract class HsmStandInTestBase {
	protected PayShield9000StandIn standIn;
	protected IPayShield9000 hsm;

	@BeforeClass
	public void startHsm() throws Exception {
		standIn = new PayShield9000StandIn(0);
		hsm = PayShield9000Initializer.iniHsm("127.0.0.1", standIn.getPort());
	}

	@AfterClass(alwaysRun = true)
	public void stopHsm() throws Exception {
		standIn.close();
	}
}
