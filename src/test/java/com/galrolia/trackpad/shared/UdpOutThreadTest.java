/*
 * Checks that a packet handed to UdpOutThread.send before the thread starts is still sent once the
 * thread runs, by receiving it on a loopback socket bound to a free port.
 */
package com.galrolia.trackpad.shared;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

/** The send queue that every job's messages go through. */
public class UdpOutThreadTest {

	@Test
	public void packetQueuedBeforeTheThreadWaitsGoesOut() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		try (DatagramSocket host = new DatagramSocket(0, loopback); DatagramSocket socket = new DatagramSocket()) {
			// A one-second timeout makes receive throw instead of hanging if the packet never
			// arrives.
			host.setSoTimeout(1000);
			UdpOutThread thread = new UdpOutThread(socket, null);
			// Daemon, so the thread, which the test never stops, cannot keep the JVM running.
			thread.setDaemon(true);
			thread.send(loopback, host.getLocalPort(), new byte[] { 1, 2, 3 });
			thread.start();
			DatagramPacket packet = new DatagramPacket(new byte[8], 8);
			host.receive(packet);
			assertEquals(3, packet.getLength());
		}
	}
}
