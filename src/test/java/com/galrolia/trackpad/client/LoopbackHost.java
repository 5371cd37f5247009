package com.galrolia.trackpad.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.galrolia.trackpad.client.activities.TrackpadActivity;
import com.galrolia.trackpad.client.service.TrackpadService;
import com.galrolia.trackpad.shared.Codes;
import com.galrolia.trackpad.shared.MessageUtil;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Test helper: a UDP socket that plays the desktop host, beside the real TrackpadService handed
 * to bindService as the app binds it. It is bound to the wildcard address, so that a scan's
 * pings to 127.255.255.255 reach it too, and it only ever sends to 127.0.0.1.
 */
public class LoopbackHost implements AutoCloseable {

	public static final int PORT = 16660;
	public static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	public final DatagramSocket socket;
	public final TrackpadService service;
	private final List<Activity> _opened = new ArrayList<Activity>();

	public LoopbackHost() throws IOException {
		socket = new DatagramSocket(PORT);
		socket.setSoTimeout(20);
		service = bindService();
		Config.myIp((Inet4Address) LOOPBACK);
		App.instance().startServiceIfNecessary();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Robolectric does not start a bound service by itself: the real one is handed to bindService. */
	public static TrackpadService bindService() {
		TrackpadService service = Robolectric.setupService(TrackpadService.class);
		shadowOf(App.instance()).setComponentNameAndServiceForBindService(
				new ComponentName(App.instance(), TrackpadService.class), service.onBind(null));
		return service;
	}

	public <T extends Activity> T open(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		_opened.add(activity);
		return activity;
	}

	/** Runs the main looper until the condition holds; false after 3 s. */
	public static boolean await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			try { Thread.sleep(10); } catch (InterruptedException e) { return false; }
		}
		return false;
	}

	/**
	 * The next datagram with this code (any code for -1), positioned after it; null when none comes
	 * in ms. The main looper's clock keeps pace, so the app's timed pings and heartbeats go out.
	 */
	public ByteBuffer receive(int code, long ms) throws IOException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			DatagramPacket packet = new DatagramPacket(new byte[256], 256);
			try {
				socket.receive(packet);
			} catch (SocketTimeoutException e) {
				continue;
			}
			ByteBuffer buffer = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
			int received = buffer.getInt();
			if (code == -1 || received == code) return buffer;
		}
		return null;
	}

	/** The datagrams that came until 300 ms passed without one, heartbeats left out. */
	public List<ByteBuffer> gesture() throws IOException {
		List<ByteBuffer> messages = new ArrayList<ByteBuffer>();
		for (ByteBuffer message; (message = receive(-1, 300)) != null; )
			if (message.getInt(0) != Codes.CLIENT_HEARTBEAT) messages.add(message);
		return messages;
	}

	/** Sends to the client's receive port, one above the host's. */
	public void send(byte[] message) throws IOException {
		socket.send(new DatagramPacket(message, message.length, LOOPBACK, PORT + 1));
	}

	/** Answers the client's connect ping with an endpoint message of this protocol version. */
	public short answer(byte version) throws IOException {
		ByteBuffer ping = receive(Codes.CLIENT_CONNECT, 3000);
		assertNotNull("no connect ping", ping);
		MessageUtil.EndpointStruct client = MessageUtil.decodeEndpointMessage(ping, true);
		send(MessageUtil.encodeEndpointMessage(true, client.sessionId, version, LOOPBACK.getAddress(), PORT, "loopback"));
		return client.sessionId;
	}

	/** Connects the service as the landing's Connect does, and opens the trackpad. */
	public TrackpadActivity connectTrackpad() throws IOException {
		assertTrue(service.connect(LOOPBACK, PORT));
		answer((byte) 1);
		assertTrue(await(() -> service.state() == TrackpadService.State.CONNECTED));
		return open(TrackpadActivity.class, null);
	}

	@Override
	public void close() {
		for (Activity activity : _opened)
			if (EventBus.getDefault().isRegistered(activity)) EventBus.getDefault().unregister(activity);
		service.kill();
		socket.close();
	}
}
