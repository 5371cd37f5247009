/*
 * Stand-in for the desktop host program, which is not part of this project. It plays the host's
 * side of the UDP protocol with the app's own com.galrolia.trackpad.shared classes: it answers
 * the app's connect pings, pings the app every second, and prints each command it decodes, with
 * a virtual cursor that the moves shift. It answers loopback senders only.
 *
 *   mvn -q compile && java -cp target/classes stubs/TrackpadHost.java [port] [protocolVersion]
 *
 * Port 6660 and protocol version 1 by default. Typed commands: pause (stop pinging), resume,
 * disconnect, quit.
 */
import com.galrolia.trackpad.shared.Codes;
import com.galrolia.trackpad.shared.ILogger;
import com.galrolia.trackpad.shared.L;
import com.galrolia.trackpad.shared.MessageUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class TrackpadHost {

	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	static DatagramSocket socket;
	static int port;
	static byte version;
	static volatile boolean paused;
	// The connected client; clientAddress is null when there is none.
	static volatile InetAddress clientAddress;
	static volatile int clientPort;
	static volatile short session;
	static float cursorX, cursorY, moveStartX, moveStartY;

	public static void main(String[] args) throws Exception {
		port = args.length > 0 ? Integer.parseInt(args[0]) : 6660;
		version = args.length > 1 ? Byte.parseByte(args[1]) : 1;
		L.logger(new ILogger() {
			public void verbose(String msg) {}
			public void debug(String msg) {}
			public void info(String msg) {}
			public void warning(String msg) { System.err.println(msg); }
			public void error(String msg) { System.err.println(msg); }
		});
		// Bound to every address, so that pings to 127.0.0.1 and to 127.255.255.255 both arrive.
		socket = new DatagramSocket(port);
		System.out.println("host listening on UDP " + port + ", protocol version " + version);

		Thread receiver = new Thread(TrackpadHost::receive);
		receiver.setDaemon(true);
		receiver.start();
		Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable);
			thread.setDaemon(true);
			return thread;
		}).scheduleAtFixedRate(TrackpadHost::ping, 1, 1, TimeUnit.SECONDS);

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
			switch (line.trim()) {
				case "pause": paused = true; System.out.println("pinging paused"); break;
				case "resume": paused = false; System.out.println("pinging resumed"); break;
				case "disconnect":
					if (clientAddress != null) send(MessageUtil.encodeHostDisconnected(session));
					clientAddress = null;
					System.out.println("disconnected the client");
					break;
				default: System.out.println("commands: pause, resume, disconnect, quit");
			}
		}
		socket.close();
	}

	static void send(byte[] message) {
		try {
			socket.send(new DatagramPacket(message, message.length, clientAddress, clientPort));
		} catch (IOException e) {
			System.err.println("send failed: " + e.getMessage());
		}
	}

	static void ping() {
		if (clientAddress != null && !paused)
			send(MessageUtil.encodeEndpointMessage(true, session, version, LOOPBACK.getAddress(), port, ""));
	}

	static void receive() {
		while (true) {
			DatagramPacket packet = new DatagramPacket(new byte[256], 256);
			try {
				socket.receive(packet);
			} catch (IOException e) {
				return;
			}
			if (!packet.getAddress().isLoopbackAddress()) continue;
			ByteBuffer buffer = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
			int code = buffer.getInt();
			if (code == Codes.CLIENT_CONNECT)
				connect(buffer, packet.getAddress());
			else if (clientAddress != null)
				System.out.println(decode(code, buffer));
		}
	}

	static void connect(ByteBuffer buffer, InetAddress source) {
		MessageUtil.EndpointStruct client = MessageUtil.decodeEndpointMessage(buffer, true);
		if (client == null) return;
		System.out.println("connect ping from " + client.name + " (" + source.getHostAddress() + ", replies to port "
				+ client.port + "), session " + client.sessionId + ", protocol " + client.protocolVersion);
		clientAddress = source;
		clientPort = client.port;
		session = client.sessionId;
		send(MessageUtil.encodeEndpointMessage(true, session, version, LOOPBACK.getAddress(), port, "stand-in host"));
	}

	static String decode(int code, ByteBuffer buffer) {
		switch (code) {
			case Codes.CLIENT_CLICK:
				return MessageUtil.decodeClickCommand(session, buffer) ? "click at " + cursor() : "bad click";
			case Codes.CLIENT_RIGHTCLICK:
				return MessageUtil.decodeRightClickCommand(session, buffer) ? "right click at " + cursor() : "bad right click";
			case Codes.CLIENT_MOVESTART:
				moveStartX = cursorX;
				moveStartY = cursorY;
				return MessageUtil.decodeMoveStartCommand(session, buffer) != null ? "move start at " + cursor() : "bad move start";
			case Codes.CLIENT_MOVE: {
				MessageUtil.Float2 offset = MessageUtil.decodeMoveCommand(session, buffer);
				if (offset == null) return "bad move";
				cursorX = moveStartX + offset.x;
				cursorY = moveStartY + offset.y;
				return "move " + offset.x + ", " + offset.y + " -> cursor " + cursor();
			}
			case Codes.CLIENT_MOVEEND: {
				MessageUtil.PointerFlingStruct fling = MessageUtil.decodeMoveStopFlingCommand(session, buffer);
				return fling == null ? "bad move stop" : "move stop after " + fling.num + " moves, fling " + fling.x + ", "
						+ fling.y + " px/ms, decay " + fling.decay + ", cursor " + cursor();
			}
			case Codes.CLIENT_DRAGSTART:
				moveStartX = cursorX;
				moveStartY = cursorY;
				return MessageUtil.decodeDragStartCommand(session, buffer) != null ? "drag start (button down) at " + cursor() : "bad drag start";
			case Codes.CLIENT_DRAGSTOP: {
				Short moves = MessageUtil.decodeDragStopCommand(session, buffer);
				return moves == null ? "bad drag stop" : "drag stop (button up) after " + moves + " moves at " + cursor();
			}
			case Codes.CLIENT_DRAGSTOP_CLICK: {
				Short moves = MessageUtil.decodeDragStopClickCommand(session, buffer);
				return moves == null ? "bad drag stop" : "drag stop and click after " + moves + " moves at " + cursor();
			}
			case Codes.CLIENT_SCROLL:
				return "wheel " + MessageUtil.decodeMouseWheelCommand(session, buffer) + " ticks";
			case Codes.CLIENT_SCROLLFLING: {
				MessageUtil.ScrollFlingStruct fling = MessageUtil.decodeScrollFlingCommand(session, buffer);
				return fling == null ? "bad scroll fling" : "scroll fling " + fling.speedY + " px/ms, decay " + fling.decay
						+ ", " + fling.pxPerTick + " px per tick";
			}
			case Codes.CLIENT_HEARTBEAT:
				return MessageUtil.decodeClientHeartbeat(session, buffer) ? "heartbeat" : "bad heartbeat";
			case Codes.CLIENT_DISCONNECT:
				if (!MessageUtil.decodeClientDisconnect(session, buffer)) return "bad disconnect";
				clientAddress = null;
				return "client disconnected";
			default:
				return "unknown code " + code;
		}
	}

	static String cursor() {
		return "(" + Math.round(cursorX) + ", " + Math.round(cursorY) + ")";
	}
}
