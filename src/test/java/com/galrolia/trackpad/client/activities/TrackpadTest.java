/*
 * Sends touch gestures through Finger to a connected trackpad view and checks the messages
 * LoopbackHost collected for each one. A move gives a move start, moves and a final move stop with
 * fling; a tap gives a click. A drag gives drag start and drag stop, a two-finger tap gives a
 * right click, and a two-finger scroll gives wheel ticks and a scroll fling. Setup connects and
 * then drains the queued messages, so each test's gesture() call returns only its own gesture's
 * messages, decoded with MessageUtil against the service's session id.
 */
package com.galrolia.trackpad.client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.galrolia.trackpad.client.Finger;
import com.galrolia.trackpad.client.LoopbackHost;
import com.galrolia.trackpad.client.R;
import com.galrolia.trackpad.shared.Codes;
import com.galrolia.trackpad.shared.MessageUtil;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pointer, drag, right click and wheel jobs: gestures on the trackpad view, decoded as the host gets them. */
@RunWith(RobolectricTestRunner.class)
public class TrackpadTest {

	private LoopbackHost _host;
	private TrackpadActivity _trackpad;
	private Finger _finger;
	/**
	 * Read once after connecting and passed to every decode call.
	 */
	private short _session;

	@Before
	public void connect() throws Exception {
		_host = new LoopbackHost();
		_trackpad = _host.connectTrackpad();
		_finger = new Finger(_trackpad.findViewById(R.id.trackpad));
		_session = _host.service.sessionId();
		// Discards whatever was sent while connecting, so later gesture() calls hold only the
		// test's own messages.
		_host.gesture();
	}

	@After
	public void close() {
		_host.close();
	}

	private static int code(ByteBuffer message) {
		// The message code is the first four bytes, read at absolute index 0 so the buffer's
		// position is left unchanged.
		return message.getInt(0);
	}

	private static ByteBuffer last(List<ByteBuffer> messages) {
		return messages.get(messages.size() - 1);
	}

	@Test
	public void moveThenTap() throws Exception {
		_finger.move(40, 0);
		List<ByteBuffer> move = _host.gesture();
		assertEquals(Codes.CLIENT_MOVESTART, code(move.get(0)));
		// The move stop with its fling data comes last, so the last move offset sits one before
		// it.
		assertNotNull(MessageUtil.decodeMoveStopFlingCommand(_session, last(move)));
		MessageUtil.Float2 cursor = MessageUtil.decodeMoveCommand(_session, move.get(move.size() - 2));
		// The finger travelled 40 px to the right; only a lower bound of 20 is checked, so the
		// exact pixel-to-offset factor does not matter, while y must stay exactly 0.
		assertTrue(cursor.x > 20);
		assertEquals(0, cursor.y, 0);

		_finger.tap();
		List<ByteBuffer> tap = _host.gesture();
		assertEquals(1, tap.size());
		assertTrue(MessageUtil.decodeClickCommand(_session, tap.get(0)));
	}

	@Test
	public void moveWithoutBatchedSamplesMovesThePointer() throws Exception {
		// Turns off batching in Finger so the other form of move input is covered.
		_finger.batched = false;
		_finger.move(40, 0);
		List<ByteBuffer> move = _host.gesture();
		assertTrue(MessageUtil.decodeMoveCommand(_session, move.get(move.size() - 2)).x > 20);
	}

	@Test
	public void dragStartsAndStops() throws Exception {
		_finger.drag(30, 30);
		List<ByteBuffer> drag = _host.gesture();
		assertNotNull(MessageUtil.decodeDragStartCommand(_session, drag.get(0)));
		// The stop message counts the move start and the moves between.
		assertEquals(Short.valueOf((short) (drag.size() - 2)), MessageUtil.decodeDragStopCommand(_session, last(drag)));
		MessageUtil.Float2 cursor = MessageUtil.decodeMoveCommand(_session, drag.get(drag.size() - 2));
		assertTrue(cursor.x > 0 && cursor.y > 0);
	}

	@Test
	public void twoFingerTapRightClicks() throws Exception {
		_finger.twotap();
		List<ByteBuffer> tap = _host.gesture();
		assertEquals(1, tap.size());
		assertTrue(MessageUtil.decodeRightClickCommand(_session, tap.get(0)));
	}

	@Test
	public void twoFingersUpScrollTheWheelUp() throws Exception {
		// A distance of -60 moves two fingers upward, which must give only negative wheel values
		// that add up to at least five ticks.
		_finger.scroll(-60);
		int ticks = 0;
		for (ByteBuffer message : _host.gesture()) {
			if (code(message) == Codes.CLIENT_SCROLL) {
				short wheel = MessageUtil.decodeMouseWheelCommand(_session, message);
				assertTrue(wheel < 0);
				ticks += wheel;
			}
		}
		assertTrue(ticks <= -5);
	}

	@Test
	public void scrollFlingAfterOneSampleIsNotEndless() throws Exception {
		// Two steps leave a single motion sample before release, and the fling speed computed from
		// it must still be a finite number.
		_finger.steps = 2;
		_finger.scroll(200);
		for (ByteBuffer message : _host.gesture())
			if (code(message) == Codes.CLIENT_SCROLLFLING)
				assertTrue(Float.isFinite(MessageUtil.decodeScrollFlingCommand(_session, message).speedY));
	}

	@Test
	public void silentHostShowsNotResponding() {
		// After 3000 ms with no message from the host, the trackpad must report the host as not
		// responding.
		Finger.idle(3000);
		TextView info = (TextView) _trackpad.findViewById(R.id.touchpad_infoview).findViewById(R.id.landing_info_textview);
		assertEquals("The host application is not responding", info.getText().toString());
	}
}
