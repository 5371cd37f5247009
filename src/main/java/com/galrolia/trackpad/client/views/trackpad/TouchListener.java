/*
 * Turns touch events on a view into trackpad messages for a server and drawing commands for an
 * ITrackpadDrawer, using a small state machine held in _state. onTouch stores the event and the
 * time in fields, then dispatches by pointer count and masked action to handlers that change
 * state, encode messages through MessageUtil, send them through App's service and bump
 * TrackpadSessionMetrics counters. With one finger, a tap is sent as a click only after a timeout,
 * a tap followed by a press starts a drag, and movement past a threshold streams an accumulated,
 * optionally accelerated, cursor offset that ends with a fling speed. With two fingers, a quick
 * lift sends a right click, same-direction vertical movement sends wheel ticks, and a timely final
 * lift may send a scroll fling measured from recent samples. A Handler posts the delayed click and
 * dispose cancels it; trackpadDrawer must be set before touches arrive, since every handler draws
 * through it.
 */
package com.galrolia.trackpad.client.views.trackpad;

import android.graphics.PointF;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.galrolia.trackpad.client.App;
import com.galrolia.trackpad.client.Config;
import com.galrolia.trackpad.client.util.TrackpadSessionMetrics;
import com.galrolia.trackpad.shared.L;
import com.galrolia.trackpad.shared.MessageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the onTouch events, then sends out client-server messages.
 *
 * Sends MOVE_START, MOVE, MOVE_STOP, and WHEEL events for:
 *    - one-touch 1-tap (click)
 *    - one-touch hit-and-run cursor delta (primary/move behavior)
 *    - one-touch hit-hold, wait, cursor delta (drag)
 *    - two-touch drag vertical (scroll mouse wheel)
 */
public class TouchListener implements View.OnTouchListener {

	/**
	 * Gesture states. NONE is idle; DOWN1 and DOWN2 are the first and second press of a one-finger
	 * gesture; the TWO_* states track two-finger taps and scrolls, and TWO_ONEUP waits for the
	 * remaining finger after a scroll.
	 */
	private final static byte NONE = 0;
	private final static byte ONE_DOWN1 = 1;
	private final static byte ONE_DOWN1_MOVING = 2;
	private final static byte ONE_UP1_WAITING = 3;
	private final static byte ONE_DOWN2 = 4;
	private final static byte ONE_DOWN2_MOVING = 5;
	private final static byte TWO_DOWN = 6;
	private final static byte TWO_MOVING = 7;
	private final static byte TWO_ONEUP = 8;

	/**
	 * Set at the start of each onTouch call and read by every handler, so handlers are only valid
	 * while onTouch is running.
	 */
	private MotionEvent _event;
	// They are filled each onTouch() action.
	// These vars are set to be accessible from inner functions --
	//   TO CONSIDER: send as params if it's obvious they're being used
	private long _now;

	/**
	 * Byte-sized state, one of the constants above; starts as NONE (0) by Java default.
	 */
	private byte _state;

	/**
	 * Position, id and time of the first finger's press. The position is reset to the
	 * threshold-crossing point when movement starts, so it serves as the origin for speed
	 * amplification.
	 */
	private PointF _oneDownPos;
	private int _oneDownId;
	private long _oneDownTime;

	/**
	 * Second finger's press data, recorded only when it lands soon enough to enter TWO_DOWN.
	 */
	private PointF _twoDownPos;
	private int _twoDownId;
	private long _twoDownTime;

	/**
	 * Captured on every one-finger up; the delayed click draws at _upPosition.
	 */
	private long _up1Time;
	private PointF _upPosition;

	/**
	 * Each finger's y from the previous two-finger move, used to get per-move y changes.
	 */
	private float _twoMovingLastY0;
	private float _twoMovingLastY1;
	/**
	 * Pixels scrolled but not yet sent as whole wheel ticks; it keeps the sign of the current
	 * direction.
	 */
	private float _twoMoveAccum;
	private boolean _lastTwoMoveVerticalIsPositive;

	/**
	 * When a scroll ended with one finger lifting; the final lift must come within touchTimeout of
	 * it to fling.
	 */
	private long _twoWasMovingOneUpTime;
	private PointF _twoOneUpPosition;

	/**
	 * Moves sent in the current move or drag, reported in the stop message; it starts at 1 when a
	 * move starts and at 0 when a drag starts.
	 */
	private short _numMovesSent;

	private ITrackpadDrawer _trackpadDrawer;

	/**
	 * Runs _upTimeoutRunnable to turn a single tap into a click once no second press arrives.
	 */
	private Handler _up1TimeoutHandler;

	// Recent cursor move positions
	private List<TouchStruct> _moveHistory;

	// Recent scroll positions
	private List<ScrollStruct> _scrollHistory;

	// accumulated cursor offset, sent with each move
	private PointF _moveCursor;
	/**
	 * Cursor speed in px/ms from the latest sample, sent with the stop message when pointer fling
	 * is on.
	 */
	private PointF _flingSpeed;

	/**
	 * Length in ms of the trailing window of samples used to measure speed for acceleration and
	 * flings.
	 */
	private static final int SAMPLE_DURATION = 66;
	

//---------------------------------------------------------------------------

	public TouchListener() {

		// A no-argument Handler binds to the creating thread's Looper, so the listener must be
		// built on a thread that has one, such as the UI thread.
		_up1TimeoutHandler = new Handler();
	}
	
	public void trackpadDrawer(ITrackpadDrawer value) {

		_trackpadDrawer = value;
	}
	
	public void dispose() {

		if (_up1TimeoutHandler != null) {
			// Drops a pending delayed click so it cannot send or draw after the view is torn down.
			_up1TimeoutHandler.removeCallbacks(_upTimeoutRunnable);
		}
	}

//---------------------------------------------------------------------------

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		_event = event;
		_now = SystemClock.uptimeMillis();
		
		// The masked action strips the pointer index, so POINTER_DOWN and POINTER_UP match
		// regardless of which finger changed.
		int maskedAction = event.getActionMasked();
		
		// The last finger's UP, including the one left after a scroll in TWO_ONEUP, arrives with
		// one pointer and is handled here.
		if (_event.getPointerCount() == 1) {
			
			switch (maskedAction) {

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					handleOneTouchUp();
					break;

				case MotionEvent.ACTION_DOWN:
					handleOneTouchDown();
					break;

				case MotionEvent.ACTION_MOVE:
					handleOneTouchMove();
					break;

				default:
					L.i("TouchListener.onTouch() - 1 point - can this happen? " + maskedAction);
					break;
			}
		}
		else if (_event.getPointerCount() == 2) {
			
			// A second finger with no gesture underway, such as just after a click or reset, is
			// ignored until all fingers lift.
			if (_state == NONE) {

				L.v("NONE + 2-touch-action - ignoring " + motionEventActionName(maskedAction));
			}
			else if (_state == ONE_DOWN1_MOVING || _state == ONE_DOWN2 || _state == ONE_DOWN2_MOVING) { 
					
				// a one-finger gesture is already underway; finish it
				L.v("ONE_DOWN* + 2-touch-action -> completing single-pointer-gesture in progress"); 
				// The one-finger gesture is ended by sending its stop message and returning to
				// NONE, so the second finger does not start a two-finger gesture on the following
				// events.
				handleOneTouchUp();
				
			}
			else {
				
				// Reached in ONE_DOWN1, ONE_UP1_WAITING and the TWO_* states; each two-finger
				// handler only acts on the states it checks.
				switch (maskedAction) {

					case MotionEvent.ACTION_POINTER_DOWN:
						handleTwoTouchPointerDown();
						break;

					case MotionEvent.ACTION_POINTER_UP:
					case MotionEvent.ACTION_CANCEL:
						handleTwoTouchPointerUp();
						break;

					case MotionEvent.ACTION_MOVE:
						handleTwoTouchMove();
						break;
						
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_DOWN:
					default:
						L.v("TouchListener.onTouch() - 2 points - can this happen? " + maskedAction);
						break;
				}
			}
			
		}
		else if (_event.getPointerCount() > 2) {

			L.v("TouchListener.onTouch() - 3+ points");
			// Three or more fingers abandon any gesture without sending a message to the server.
			_trackpadDrawer.setDrawCommand(new ITrackpadDrawer.Command(ITrackpadDrawer.Command.Type.CANCEL));
			_state = NONE;
		}

		// Returning true claims the gesture so the view keeps getting its MOVE and UP events.
		return true; // consume
	}
	
//---------------------------------------------------------------------------

	
	private void handleOneTouchDown() {
	
		_oneDownId = _event.getPointerId(0);
		_oneDownTime = _now;
		_oneDownPos = new PointF(_event.getX(), _event.getY());
		
		// A down in any other state only refreshes the press fields above.
		if (_state == NONE) {
			
			L.v("NONE - DOWN -> ONE_DOWN1");
			_state = ONE_DOWN1;
			_trackpadDrawer.setDrawCommand(new ITrackpadDrawer.Command(ITrackpadDrawer.Command.Type.DOWN, _event.getX(), _event.getY()));
		}
		else if (_state == ONE_UP1_WAITING) {
			
			L.v("ONE_UP1_WAITING - DOWN -> ONE_DOWN2 (" + (_now - _up1Time) +"ms since up)");
			// The second press cancels the pending click, so the first tap is not also sent as a
			// click.
			_up1TimeoutHandler.removeCallbacks(_upTimeoutRunnable);
			// The drag starts on the second press itself, before any movement, so the server holds
			// the button even if the finger never moves.
			byte[] bytes = MessageUtil.encodeDragStartCommand(App.instance().service().sessionId(), 0, 0);
			App.instance().service().send(bytes);
			_numMovesSent = 0;
			_state = ONE_DOWN2;
			
		}
	}

	private void handleOneTouchMove() {
	
		PointF delta;
		TouchStruct t;
		int i;
		ITrackpadDrawer.Command.Type type;
		
		switch (_state) {

			case ONE_DOWN1:
			case ONE_DOWN2:
				
				// Distance from the press point; nothing is sent until it reaches
				// Config.moveThreshPx(), so small jitter during a tap is not sent as movement.
				delta = new PointF(_event.getX() - _oneDownPos.x, _event.getY() - _oneDownPos.y);
				double dist = delta.length();
				
				if (dist >= Config.moveThreshPx()) {
			
					L.v("ONE_DOWN# + MOVE - hit thres -> ONE_DOWN#_MOVING");
		
					byte[] bytes = MessageUtil.encodeMoveStartCommand(App.instance().service().sessionId(), 0, 0);

					App.instance().service().send(bytes);
				
					if (_state == ONE_DOWN1) {
						_trackpadDrawer.setDrawCommand(new ITrackpadDrawer.Command(ITrackpadDrawer.Command.Type.MOVE_START, _event.getX(), _event.getY()));
						TrackpadSessionMetrics.numMoveStarts++;
					}
					else {
						_trackpadDrawer.setDrawCommand(new ITrackpadDrawer.Command(ITrackpadDrawer.Command.Type.DRAG_START, _event.getX(), _event.getY()));
						TrackpadSessionMetrics.numDragStarts++;
					}
					// Rebasing the origin to the crossing point means the cursor offset starts at
					// zero there instead of jumping by the threshold distance.
					_oneDownPos.x = _event.getX(); 
					_oneDownPos.y = _event.getY();
					_numMovesSent = 1;
					_moveHistory = new ArrayList<TouchStruct>();
					_moveCursor = new PointF(0,0);
					_flingSpeed = new PointF(0,0);
					// The pass through ONE_DOWN1 or ONE_DOWN2 decides whether this becomes a move
					// or a drag.
					_state = (_state == ONE_DOWN1) ? ONE_DOWN1_MOVING : ONE_DOWN2_MOVING;
				}
				break;

			case ONE_DOWN1_MOVING:
			case ONE_DOWN2_MOVING:

				// The batched historical samples feed the cursor offset, then the event's current
				// position.
				for (i = 0; i < _event.getHistorySize(); i++) {
				
					// Historical samples are oldest first, so each one is added to the history in
					// time order before the current position.
					t = new TouchStruct(_event.getHistoricalEventTime(i), _event.getHistoricalX(i), _event.getHistoricalY(i));
					
					updateMouseMove(t);
				}
				updateMouseMove(new TouchStruct(_event.getEventTime(), _event.getX(), _event.getY()));
				
				// The accumulated offset since the move started is sent, not the change since the
				// last message.
				byte[] bytes = MessageUtil.encodeMoveCommand(App.instance().service().sessionId(), _moveCursor.x, _moveCursor.y);
				App.instance().service().send(bytes);
				
				_numMovesSent++;

				// The drawer gets MOVE or DRAG_MOVE depending on how the gesture began.
				type = (_state == ONE_DOWN1_MOVING) ? ITrackpadDrawer.Command.Type.MOVE : ITrackpadDrawer.Command.Type.DRAG_MOVE;
				_trackpadDrawer.setDrawCommand(new ITrackpadDrawer.Command(type , _event.getX(), _event.getY()));

				break;

			default:
				break;
		}
	}



	private void handleOneTouchUp() {
		
		_up1Time = _now;
		_upPosition = new PointF(_event.getX(), _event.getY());
		
		switch (_state) {

			case ONE_DOWN1:

				// wait for a possible second tap before sending the click
				L.v("ONE_DOWN1 - UP - waiting to do click");
				// The click is delayed by Config.touchTimeout() ms; a second press before then
				// turns the gesture into a drag instead.
				_up1TimeoutHandler.postDelayed(_upTimeoutRunnable, Config.touchTimeout());
				_state = ONE_UP1_WAITING;
				_trackpadDrawer.setDrawCommand(new ITrackpadDrawer.Command(ITrackpadDrawer.Command.Type.WAIT_CLICK, _event.getX(), _event.getY()));
				break;
				

			case ONE_DOWN2:

				// Measured from the second press to this up, so a short second press gives
				// drag-stop-with-click and a long hold gives a plain drag stop.
				long dur = _up1Time - _oneDownTime;
				if (dur < Config.touchTimeout()) {

					L.v("ONE_DOWN2 + UP - in time -> drag_stop and click (" + dur + "ms)");
					byte[] bytes = MessageUtil.encodeDragStopClickCommand(App.instance().service().sessionId(), _numMovesSent);
					App.instance().service().send(bytes);
					
					_trackpadDrawer.setDrawCommand(new ITrackpadDrawer.Command(ITrackpadDrawer.Command.Type.CLICK, _event.getX(), _event.getY()));

					_state = NONE;
				}
				else {

					L.v("ONE_DOWN2 + UP - not in time -> drag_stop only");
					byte[] bytes = MessageUtil.encodeDragStopCommand(App.instance().service().sessionId(), _numMovesSent);
					App.instance().service().send(bytes);
					
					_trackpadDrawer.setDrawCommand(new ITrackpadDrawer.Command(ITrackpadDrawer.Command.Type.DRAG_END, _upPosition.x, _upPosition.y));

					_state = NONE;
				}
				break;
				
			case ONE_DOWN1_MOVING:

				byte[] bytes;
				
				// With pointer fling off, the same stop message is sent with zero speed and zero
				// decay.
				if (!Config.usePointerFling()) {
					
					L.v("ONE_DOWN1_MOVING + UP -> movestop (no fling)");
					
					bytes = MessageUtil.encodeMoveStopFlingCommand(App.instance().service().sessionId(), _numMovesSent, 0, 0, 0);
				}
				else {

					L.v("ONE_DOWN1_MOVING + UP -> movestop (flingspeed " + _flingSpeed.length() + "px/ms)");
					bytes = MessageUtil.encodeMoveStopFlingCommand(App.instance().service().sessionId(), _numMovesSent, _flingSpeed.x, _flingSpeed.y, Config.pointerFlingDecay());
				}

				App.instance().service().send(bytes);
				
				_trackpadDrawer.setDrawCommand(new ITrackpadDrawer.Command(ITrackpadDrawer.Command.Type.MOVE_END, _event.getX(), _event.getY()));
				
				_state = NONE;
				break;

			case ONE_DOWN2_MOVING:

				L.v("ONE_DOWN2_MOVING + UP -> dragstop");

				bytes = MessageUtil.encodeDragStopCommand(App.instance().service().sessionId(), _numMovesSent);
				App.instance().service().send(bytes);
				
				_trackpadDrawer.setDrawCommand(new ITrackpadDrawer.Command(ITrackpadDrawer.Command.Type.DRAG_END, _event.getX(), _event.getY()));

				_state = NONE;
				break;
				
			// The last finger after a scroll lifts here; a fling is considered only if it lifts
			// within touchTimeout of the first finger.
			case TWO_ONEUP:
				
				if (Config.useScrollFling()) {
					
					dur = _now - _twoWasMovingOneUpTime;
					if (dur > Config.touchTimeout()) {
						
						L.v("TWO_ONEUP + UP - not in time, resetting");
					}
					else {
						
						doScrollFling();
					}
				}
				
				_state = NONE;
				break;
				
			// In ONE_UP1_WAITING the pending click still owns the gesture, so an up here changes
			// nothing.
			case ONE_UP1_WAITING:				
			default:
				break;
		}
	}
	
	private void handleTwoTouchPointerDown() {
		
		long dur;
		
		// Only a second finger that follows a one-finger press with no movement can start a
		// two-finger gesture.
		if (_state == ONE_DOWN1) {
			
			dur = _now - _oneDownTime;
			// The second finger must land within Config.touchTimeout() ms of the first; a later
			// one drops the gesture to NONE.
			if (dur > Config.touchTimeout()) {
				
				L.v("ONE_DOWN1 + POINTER_DOWN - not in time -> NONE (" + dur + "ms)");
				_state = NONE;
			}
			else {

				L.v("ONE_DOWN1 + POINTER_DOWN - in time -> TWO_DOWN");
				_state = TWO_DOWN;
				_twoDownId = _event.getPointerId(1);
				_twoDownTime = _now;
				_twoDownPos = new PointF(_event.getX(1), _event.getY(1));
			}
		}
	}

	private void handleTwoTouchMove() {
		
		PointF delta1;
		PointF delta2;
		short multiples;
		float currentY0, currentY1;
		float delta;

		if (_state == TWO_DOWN) {
			
			delta1 = new PointF(_event.getX(0) - _oneDownPos.x, _event.getY(0) - _oneDownPos.y);
			delta2 = new PointF(_event.getX(1) - _twoDownPos.x, _event.getY(1) - _twoDownPos.y);
			// Either finger passing the move threshold turns a potential right click into a
			// scroll.
			if (delta1.length() > Config.moveThreshPx() || delta2.length() > Config.moveThreshPx()) {
				
				L.v("TWO_DOWN + MOVE - hit threshold -> TWO_MOVING (" + delta1.length() + "/" + delta2.length() +")");
				_state = TWO_MOVING;
				_twoMovingLastY0 = _event.getY(0);
				_twoMovingLastY1 = _event.getY(1);
				_twoMoveAccum = 0;
				_scrollHistory = new ArrayList<ScrollStruct>();
				_trackpadDrawer.setDrawCommand(new ITrackpadDrawer.Command(ITrackpadDrawer.Command.Type.SCROLL_START, _event.getX(0), _event.getY(0), _event.getX(1), _event.getY(1)));
				TrackpadSessionMetrics.numScrollStarts++;
			}
		}
		else if	(_state == TWO_MOVING) {
			
			delta = 0;

			currentY0 = _event.getY(0) - _twoMovingLastY0;
			currentY1 = _event.getY(1) - _twoMovingLastY1;
			// Only moves where both fingers go the same way count as scrolling; mixed movement
			// clears the accumulator and history.
			if (currentY0 > 0 && currentY1 > 0) {

				// On a direction change the old accumulation is dropped and a zero-delta sample at
				// now marks the start of the new direction's history.
				if (!_lastTwoMoveVerticalIsPositive) {
					L.v("switched direction - down");
					_twoMoveAccum = 0;
					_scrollHistory.clear();
					_scrollHistory.add(new ScrollStruct(_now, 0));
				}
				
				_lastTwoMoveVerticalIsPositive = true;
				// Delta is the sum of both fingers' y changes, so moving both fingers 5px down
				// gives 10.
				delta = (currentY0 + currentY1);
				_twoMoveAccum += delta;
				_scrollHistory.add(new ScrollStruct(_now, delta));
			}
			else if	(currentY0 < 0 && currentY1 < 0) {

				if (_lastTwoMoveVerticalIsPositive) { 
					L.v("switched direction - up");
					_twoMoveAccum = 0;
					_scrollHistory.clear();
					_scrollHistory.add(new ScrollStruct(_now, 0));
				}

				_lastTwoMoveVerticalIsPositive = false;
				delta = (currentY0 + currentY1);
				_twoMoveAccum += delta;
				_scrollHistory.add(new ScrollStruct(_now, delta));
			}
			else {
				L.v("mixed directions");
				_twoMoveAccum = 0;
				_scrollHistory.clear();
			}
			
			// The cast truncates toward zero; with 30 px per tick, an accumulation of 75 gives 2
			// ticks and -75 gives -2.
			multiples = (short) (_twoMoveAccum / Config.pxPerScrollTick());
			if (multiples != 0) {

				byte[] bytes = MessageUtil.encodeMouseWheelCommand(App.instance().service().sessionId(), multiples);
				App.instance().service().send(bytes);

				_trackpadDrawer.setDrawCommand(new ITrackpadDrawer.Command(ITrackpadDrawer.Command.Type.SCROLL_TICK, _event.getX(0), _event.getY(0), _event.getX(1), _event.getY(1), multiples));
				
				// Only the sent part is removed, so 75 leaves 15 (and -75 leaves -15) to carry
				// into the next move.
				_twoMoveAccum -= multiples * Config.pxPerScrollTick();
			}
			else {
				
				_trackpadDrawer.setDrawCommand(new ITrackpadDrawer.Command(ITrackpadDrawer.Command.Type.SCROLL_MOVE, _event.getX(0), _event.getY(0), _event.getX(1), _event.getY(1)));
			}
			
			_twoMovingLastY0 = _event.getY(0);
			_twoMovingLastY1 = _event.getY(1);
		}
	}

	private void handleTwoTouchPointerUp() {
		
		int pointerIndex = (_event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		_event.getPointerId(pointerIndex);

		// A lift from TWO_DOWN means neither finger passed the threshold, which is read as a
		// two-finger tap.
		if (_state == TWO_DOWN) {
			
			L.v("TWO_DOWN + POINTER_UP -> rightclick");

			byte[] bytes = MessageUtil.encodeRightClickCommand(App.instance().service().sessionId());
			App.instance().service().send(bytes);
			
			_trackpadDrawer.setDrawCommand(new ITrackpadDrawer.Command(ITrackpadDrawer.Command.Type.RIGHT_CLICK, _event.getX(0), _event.getY(0), _event.getX(1), _event.getY(1)));
			TrackpadSessionMetrics.numRightClicks++;

			_state = NONE;
		}
		else if	(_state == TWO_MOVING) {
			
			L.v("TWO_MOVING - POINTER_UP -> TWO_ONEUP");
			// After the scroll ends, the remaining finger's events arrive with one pointer; its
			// moves do nothing in TWO_ONEUP and its up is handled in handleOneTouchUp.
			_trackpadDrawer.setDrawCommand(new ITrackpadDrawer.Command(ITrackpadDrawer.Command.Type.SCROLL_END, _event.getX(), _event.getY()));

			_state = TWO_ONEUP;
			_twoWasMovingOneUpTime = SystemClock.uptimeMillis();
		}
	}

	/**
	 * Sends a scroll fling whose speed is the scrolled distance over the time span of the samples
	 * in the last SAMPLE_DURATION ms.
	 */
	private void doScrollFling() {
		
		int startIndex;

		// At least two samples at different times are needed to measure a duration.
		if (_scrollHistory.size() == 0) {
			
			L.v("TWO_ONEUP + UP - in time, but no scrollfling history");
		}
		else if (_scrollHistory.size() == 1) {
			
			L.v("TWO_ONEUP + UP - in time, but scrollfling history is 1");
		}
		else {
			
			startIndex = getScrollHistoryIndexWithin(SAMPLE_DURATION);
			// Equal start and end times would give a zero duration, so the fling is skipped then.
			if (startIndex == -1 || _scrollHistory.get(startIndex).time == _scrollHistory.get(_scrollHistory.size() - 1).time) {

				L.v("TWO_ONEUP + UP - in time, but no scrollfling history");
			}
			else {

				long duration = _scrollHistory.get(_scrollHistory.size() - 1).time - _scrollHistory.get(startIndex).time;

				float px = 0;
				for (int i = startIndex; i < _scrollHistory.size(); i++) {

					// Deltas are negated before summing; deltas 10 and 20 over 40 ms give px -30
					// and speed -0.75 px/ms.
					px += -_scrollHistory.get(i).delta;
				}
				float speed = px / duration;

				L.v("TWO_ONEUP + UP - in time -> scrollfling (" + duration + "ms " + px + "px = " + speed + "px/ms; " +
						 "numsamples " + (_scrollHistory.size() - startIndex) + ")");

				byte[] b = MessageUtil.encodeScrollFlingCommand(App.instance().service().sessionId(), speed, Config.scrollFlingDecay(), Config.pxPerScrollTick());
				
				App.instance().service().send(b);
			}
		}
	}
	
	/**
	 * Fires only if no second press came within the timeout; it clicks only in ONE_UP1_WAITING and
	 * always ends in NONE.
	 */
	private Runnable _upTimeoutRunnable = new Runnable() { @Override
		public void run() {

		if (_state == ONE_UP1_WAITING) {

			L.v("ONE_UP1_WAITING - TIMEOUT -> click");
			
			byte[] bytes = MessageUtil.encodeClickCommand(App.instance().service().sessionId());

			App.instance().service().send(bytes);

			_trackpadDrawer.setDrawCommand(new ITrackpadDrawer.Command(ITrackpadDrawer.Command.Type.CLICK, _upPosition.x, _upPosition.y));
			TrackpadSessionMetrics.numClicks++;
		}

		_state = NONE;
		}
	};

//---------------------------------------------------------------------------

	private class TouchStruct {

		/**
		 * Time is in the uptime-millisecond base of MotionEvent; x and y are overwritten with
		 * amplified positions when the sample is recorded.
		 */
		long time;
		float x, y;

		TouchStruct(long initTime, float initX, float initY) {

			time = initTime;
			x = initX;
			y = initY;
		}

	}

	private class ScrollStruct {
		/**
		 * Time is the onTouch _now; delta is the summed y change of both fingers for one move.
		 */
		long time;
		float delta;

		ScrollStruct(long initTime, float initDelta) {

			time = initTime;
			delta = initDelta;
		}
	}

//---------------------------------------------------------------------------
	
	private void updateMouseMove(TouchStruct latest) {
	
		TouchStruct secondLatest;
		long lastDuration;
		PointF lastOffset;
		PointF segOffset;
		TouchStruct segStart;
		int i;
		float dx, dy, segMag;
		long segDuration;

		{
			// offset ("amplify offset")
			{
				// Amplifies the distance from the origin; with a multiplier of 2, an origin x of
				// 100 and a sample x of 110, the stored x becomes 120.
				dx = (latest.x - _oneDownPos.x);
				dy = (latest.y - _oneDownPos.y);
				latest.x = _oneDownPos.x + Config.speedMultiplier() * dx;
				latest.y = _oneDownPos.y + Config.speedMultiplier() * dy;
			}

			_moveHistory.add(latest);

			// The first sample has nothing to compare with, so it only seeds the history.
			if (_moveHistory.size() == 1) {
				// first sample, nothing to compare against yet
			}
			else {

				secondLatest = _moveHistory.get(_moveHistory.size() - 2);

				lastDuration = latest.time - secondLatest.time;
				lastOffset = new PointF(latest.x - secondLatest.x, latest.y - secondLatest.y);

				// The window starts at the oldest sample within SAMPLE_DURATION of the latest,
				// giving a speed averaged over recent motion.
				i = getMoveHistoryIndexWithin(SAMPLE_DURATION);
				
				segStart = _moveHistory.get(i);
				segOffset = new PointF(latest.x - segStart.x, latest.y - segStart.y);
				segMag = (float) Math.sqrt(segOffset.x * segOffset.x + segOffset.y * segOffset.y);
				// When no net motion happened across the window, the cursor and fling speed are
				// left unchanged.
				if (segMag != 0) {

					PointF segNormalizedVec = new PointF(segOffset.x / segMag, segOffset.y / segMag);

					segDuration = (latest.time - segStart.time);

					// The last interval's share of the window's time; newMag is that share of the
					// window's distance, along the window's direction.
					float ratio = (float) lastDuration / segDuration;
					float newMag = segMag * ratio;

					float segSpeed = (segMag / segDuration);
					float multiple = segSpeed / Config.accelBaseSpeed();
					
					// Below Config.accelBaseSpeed() the raw last offset is used and the fling
					// speed is cleared, so a slow release does not fling.
					if (multiple < 1) {
						_moveCursor.x += lastOffset.x;
						_moveCursor.y += lastOffset.y;
						_flingSpeed.x = _flingSpeed.y = 0;
					}
					else if (Config.useAccel()) {

						// Faster motion scales the step by one plus Config.logBase of the speed
						// multiple, so the gain grows with speed but ever more slowly.
						float logged = (float) Config.logBase(Config.accelLogBase(), multiple);
						float amp = logged + 1.0f;

						newMag *= amp;
						
						float offX = segNormalizedVec.x * newMag;
						float offY = segNormalizedVec.y * newMag;
						
						_moveCursor.x += offX;
						_moveCursor.y += offY;

						// Fling speed is the amplified step divided by the last interval, in
						// px/ms.
						_flingSpeed.x = offX / lastDuration;
						_flingSpeed.y = offY / lastDuration;
					}
					else {
						_moveCursor.x += lastOffset.x;
						_moveCursor.y += lastOffset.y;
						// Without acceleration the fling speed is the window's average speed.
						_flingSpeed.x = segOffset.x / segDuration;
						_flingSpeed.y = segOffset.y / segDuration;
					}
				}
			}
		}
	}
	
	/**
	 * Returns the oldest index whose time is within ms of the newest sample; with times 0, 50, 100
	 * and 130 and ms 66, it returns 2 (time 100). It returns -1 for an empty list, 0 for one
	 * sample, and 0 when all samples fit.
	 */
	private int getMoveHistoryIndexWithin(int ms) {

		int i;

		if (_moveHistory.size() == 0) {
			i = -1;
		}
		else if (_moveHistory.size() == 1) {
			i = 0;
		}
		else {

			long endTime = _moveHistory.get(_moveHistory.size() - 1).time;  // "now"
			for (i = _moveHistory.size() - 2; i >= 0; i--) {

				long dif = endTime - _moveHistory.get(i).time;
				// The first sample beyond the window stops the search, and the window starts at
				// the next one.
				if (dif > ms) return i + 1;
				if (i == 0) return 0;
			}

			L.i("huh?");
			return -1;
		}
		return i;
	}

	/**
	 * Same search as getMoveHistoryIndexWithin, over the scroll samples.
	 */
	private int getScrollHistoryIndexWithin(int ms) {

		int i;

		if (_scrollHistory.size() == 0) {

			i = -1;
		}
		else if (_scrollHistory.size() == 1) {

			i = 0;
		}
		else {

			long endTime = _scrollHistory.get(_scrollHistory.size() - 1).time;  // "now"
			for (i = _scrollHistory.size() - 2; i >= 0; i--) {

				long dif = endTime - _scrollHistory.get(i).time;
				if (dif > ms) return i + 1;
				if (i == 0) return 0;
			}

			L.i("huh?");
			return -1;
		}
		return i;
	}
//---------------------------------------------------------------------------
	


	public static String motionEventActionName(int action) {

		String result;

		switch (action) {
			case MotionEvent.ACTION_DOWN: result = "ACTION_DOWN"; break;
			case MotionEvent.ACTION_UP: result = "ACTION_UP"; break;
			case MotionEvent.ACTION_CANCEL: result = "ACTION_CANCEL"; break;
			case MotionEvent.ACTION_POINTER_DOWN: result = "ACTION_POINTER_DOWN"; break;
			case MotionEvent.ACTION_POINTER_UP: result = "ACTION_POINTER_UP"; break;
			case MotionEvent.ACTION_MOVE: result = "ACTION_MOVE"; break;

			default: result = "?"; break;
		}
		return result;
	}
}
