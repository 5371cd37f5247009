package com.galrolia.trackpad.client;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

/**
 * Test helper: real MotionEvents on a view, as one or two fingers make them. The main looper's
 * clock advances with real time between events, and each move event carries a batched history
 * sample unless batched is off.
 */
public class Finger {

	private static final int STEPS = 10;
	private static final long STEP_MS = 16;

	private final View _view;
	public int steps = STEPS;
	public boolean batched = true;
	private long _downTime;
	private float _x, _y, _x2, _y2;

	public Finger(View view) {
		_view = view;
	}

	/** Lets ms pass, for the app's clock and for the real one that the host's pings follow. */
	public static void idle(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Waits past the touch timeout, so a pending click is sent. */
	public static void settle() {
		idle(Config.touchTimeout() + 50);
	}

	public void tap() {
		down();
		idle(30);
		up();
		settle();
	}

	public void move(float dx, float dy) {
		down();
		slide(dx, dy, 0);
		up();
		settle();
	}

	/** Tap, then touch again within the timeout and slide: a drag. */
	public void drag(float dx, float dy) {
		down();
		idle(30);
		up();
		idle(50);
		down();
		slide(dx, dy, 0);
		up();
		settle();
	}

	/** Two fingers down and up together: a right click. */
	public void twotap() {
		down();
		idle(20);
		second(MotionEvent.ACTION_POINTER_DOWN);
		idle(50);
		second(MotionEvent.ACTION_POINTER_UP);
		up();
		settle();
	}

	/** Two fingers sliding vertically: the wheel. */
	public void scroll(float dy) {
		down();
		idle(20);
		second(MotionEvent.ACTION_POINTER_DOWN);
		slide(0, dy, 2);
		second(MotionEvent.ACTION_POINTER_UP);
		up();
		settle();
	}

	private void down() {
		_downTime = SystemClock.uptimeMillis();
		_x = _view.getWidth() / 3f;
		_y = _view.getHeight() / 2f;
		_x2 = _view.getWidth() * 2 / 3f;
		_y2 = _y;
		dispatch(MotionEvent.ACTION_DOWN, 1);
	}

	private void up() {
		dispatch(MotionEvent.ACTION_UP, 1);
	}

	private void second(int action) {
		dispatch(action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2);
	}

	/** Move events, each with a history sample half a step back. */
	private void slide(float dx, float dy, int fingers) {
		int count = Math.max(fingers, 1);
		for (int i = 0; i < steps; i++) {
			idle(STEP_MS / 2);
			shift(dx / steps / 2, dy / steps / 2);
			MotionEvent event = event(MotionEvent.ACTION_MOVE, count);
			idle(STEP_MS / 2);
			shift(dx / steps / 2, dy / steps / 2);
			if (batched) event.addBatch(SystemClock.uptimeMillis(), coords(count), 0);
			else event.setLocation(_x, _y);
			_view.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	private void shift(float dx, float dy) {
		_x += dx;
		_y += dy;
		_x2 += dx;
		_y2 += dy;
	}

	private void dispatch(int action, int count) {
		MotionEvent event = event(action, count);
		_view.dispatchTouchEvent(event);
		event.recycle();
	}

	private MotionEvent event(int action, int count) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
		}
		return MotionEvent.obtain(_downTime, SystemClock.uptimeMillis(), action, count, properties, coords(count),
				0, 0, 1, 1, 0, 0, 0, 0);
	}

	private MotionEvent.PointerCoords[] coords(int count) {
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? _x : _x2;
			coords[i].y = i == 0 ? _y : _y2;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return coords;
	}
}
