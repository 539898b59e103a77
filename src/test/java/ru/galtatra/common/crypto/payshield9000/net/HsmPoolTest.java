/*
 * Drives RealHsmBase and HsmCommandExecutor against PayShield9000StandIn servers and against ports
 * where nothing listens. It covers failover from a down port and its recovery once RealHSMTester
 * finds it listening. It also covers interruption while waiting for a socket or for a reply, a
 * pool whose live port is locked, and a batch whose replies come back in command order.
 */
package ru.galtatra.common.crypto.payshield9000.net;

import static org.testng.Assert.*;

import java.io.IOException;
import java.net.ServerSocket;

import org.testng.annotations.Test;

import ru.galtatra.common.Util;
import ru.galtatra.common.crypto.payshield9000.PayShield9000CommandError;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Connector;
import standin.PayShield9000StandIn;

public class HsmPoolTest {

	/**
	 * Binding port 0 picks a free port, and closing the socket at once leaves nothing listening
	 * there.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static PayShield9000Connector connector(RealHsmBase realHSM) {
		PayShield9000CommandError.fill();
		return new PayShield9000Connector(realHSM, false);
	}

	@Test
	public void commandsFailOverFromADownPortAndTheProbeBringsItBack() throws Exception {
		int downPort = freePort();
		try (PayShield9000StandIn live = new PayShield9000StandIn(0)) {
			// another HSM made before this one: the tester probes both
			new RealHsmBase(new RealHsmBase.RealHsmPort[] {new RealHsmBase.RealHsmPort("127.0.0.1", live.getPort(), 1, 2000)}, false, 0);
			RealHsmBase realHSM = new RealHsmBase(new RealHsmBase.RealHsmPort[] {
					new RealHsmBase.RealHsmPort("127.0.0.1", downPort, 2, 2000),
					new RealHsmBase.RealHsmPort("127.0.0.1", live.getPort(), 2, 2000) }, false, 0);
			// The first port refuses connections, so the echo goes through the second; the first
			// is marked inaccessible while the HSM stays available.
			assertEquals(connector(realHSM).echo(new byte[] {1, 2}), new byte[] {1, 2});
			assertTrue(realHSM.hasInaccessibleNetInterfaces());
			assertTrue(realHSM.isAvailable());

			// nothing listens yet: the probe leaves the port down
			realHSM.testHSM(true);
			assertTrue(realHSM.hasInaccessibleNetInterfaces());
			try (PayShield9000StandIn restarted = new PayShield9000StandIn(downPort)) {
				// The tester is given an empty array, yet the test expects it to probe realHSM and
				// mark the port accessible again.
				RealHSMTester.getInstance(new RealHsmBase[0]).test();
				assertFalse(realHSM.hasInaccessibleNetInterfaces());
				assertTrue(realHSM.isAccessible());
			}
		}
	}

	@Test
	public void anInterruptedCommandGetsNoReplyAndGivesBackNoSocket() throws Exception {
		HsmRequestData echo = new HsmRequestData();
		echo.addCommand("B20002ok".getBytes());
		// interrupted while it waits for a socket of a pool with none: the pool still has none
		RealHsmBase realHSM = new RealHsmBase(new RealHsmBase.RealHsmPort[] {
				new RealHsmBase.RealHsmPort("127.0.0.1", freePort(), 1, 2000, true) }, false, 0);
		Thread.currentThread().interrupt();
		// With the interrupt flag already set, execute returns null.
		assertNull(realHSM.execute(echo));
		Thread next = new Thread(() -> {
			try {
				realHSM.execute(echo);
			} catch (IOException e) {
			}
		});
		next.start();
		next.join(500);
		// A caller without the flag is still waiting after 500 ms, and it is interrupted
		// afterwards to end the wait.
		assertTrue(next.isAlive());
		next.interrupt();

		// interrupted while it waits for a reply that does not come
		try (ServerSocket silent = new ServerSocket(0)) {
			HsmCommandExecutor executor = new HsmCommandExecutor();
			executor.registerAddress("127.0.0.1", silent.getLocalPort(), 1, 2000, false);
			Thread caller = Thread.currentThread();
			// After 300 ms this thread is interrupted while executeCommand waits on a socket that
			// never answers, so the call must end in InterruptedException.
			new Thread(() -> {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				caller.interrupt();
			}).start();
			expectThrows(InterruptedException.class, () -> executor.executeCommand(new String[] {Util.asciiStringToHexString("B20002ok")}));
		}
	}

	@Test
	public void aLockedPortGetsNoSockets() throws Exception {
		try (PayShield9000StandIn live = new PayShield9000StandIn(0)) {
			RealHsmBase realHSM = new RealHsmBase(new RealHsmBase.RealHsmPort[] {
					new RealHsmBase.RealHsmPort("127.0.0.1", live.getPort(), 2, 2000, true),
					new RealHsmBase.RealHsmPort("127.0.0.1", freePort(), 2, 2000) }, false, 0);
			// The live port is locked and the other has nothing listening, so the echo fails and
			// the HSM reports itself unavailable.
			IOException e = expectThrows(IOException.class, () -> connector(realHSM).echo(new byte[] {1}));
			assertEquals(e.getMessage(), "No available HSM ports");
			assertFalse(realHSM.isAvailable());
		}
	}

	@Test
	public void aBatchGetsEveryReplyMatchedToItsCommand() throws Exception {
		try (PayShield9000StandIn live = new PayShield9000StandIn(0)) {
			HsmCommandExecutor executor = new HsmCommandExecutor();
			executor.registerAddress("127.0.0.1", live.getPort(), 1, 2000, false);
			HsmResponseCollection replies = executor.executeCommand(new String[] {
					Util.asciiStringToHexString("B20002ok"),
					Util.asciiStringToHexString("N0004"),
					Util.asciiStringToHexString("ZZ") });

			// Replies match commands by position. B20002ok comes back as B300ok, the N0 reply is 8
			// bytes or 16 hex digits, and ZZ gets "68" as the left part of its reply.
			assertEquals(replies.responses.length, 3);
			assertEquals(Util.hexStringToAsciiString(replies.responses[0].responses.get(0).getR()), "B300ok");
			assertEquals(replies.responses[1].responses.get(0).getR().length(), 2 * (4 + 4));
			assertEquals(replies.responses[2].responses.get(0).getL(), "68");
		}
	}
}
