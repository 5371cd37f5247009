/*
 * Holds process-wide settings as static fields: fixed constants, values read from the default
 * SharedPreferences, and scale factors derived from the display. init must run first, after App
 * has stored its instance. It opens the preferences, computes pixel densities, looks up the
 * device's IPv4 address, then calls updateFromPrefs and versionUpdateDetect. updateFromPrefs turns
 * stored integer slider values into working values with MathUtil.map and converts millimetre
 * distances to pixels, so it needs the densities from init. The setters for address text, port
 * text and help tab write straight back to the preferences; the other setters only change memory
 * until the next updateFromPrefs.
 */
package com.galrolia.trackpad.client;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.galrolia.trackpad.client.util.Metrics;
import com.galrolia.trackpad.shared.L;
import com.galrolia.trackpad.shared.NetworkUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.UUID;

import midatia.util.IpUtil;
import midatia.util.MathUtil;

public class Config {

	// ---------------------------------CONSTANTS---------------------------------
	
	public final static byte CLIENT_PROTOCOL_VERSION = 1;
	
	public final static String ADMOB_ADUNIT_ID = "ca-app-pub-0000000000000000/0000000000";

	public final static float MM_PER_INCH = 25.4f;
	
	/**
	 * Dips per millimetre, from 160 dips per inch: 160 / 25.4 ≈ 6.3.
	 */
	public final static float DIPS_PER_MM = 1/MM_PER_INCH * 160;
	
	public final static boolean USE_METRICS = false;
	
	/**
	 * Each PREF_*_MIN/MAX/DEFAULT group bounds an integer preference value, and the matching
	 * unprefixed MIN/MAX pair is the range that updateFromPrefs maps it onto.
	 */
	public final static int PREF_SPEEDMULT_MIN = 2;
	public final static int PREF_SPEEDMULT_MAX = 10;
	public final static int PREF_SPEEDMULT_DEFAULT = 5;
	public final static float SPEED_MIN = 0.4f;
	public final static float SPEED_MAX = 2.0f;
	
	public final static int PREF_ACCEL_LOG_BASE_MULT_MIN = 1;
	public final static int PREF_ACCEL_LOG_BASE_MULT_MAX = 10;
	public final static int PREF_ACCEL_LOG_BASE_MULT_DEFAULT = 7;
	public final static float ACCEL_LOGBASE_MAX = 150;
	public final static float ACCEL_LOGBASE_MIN = 5;

	public final static float ACCEL_BASELINE_SPEED_DEFAULT = 0.2f;
	
	/**
	 * Default send port. receivePort adds one to the current send port, so the default listening
	 * port is 6661.
	 */
	public final static short SENDPORT_DEFAULT = 6660;
	
	public final static int PREF_POINTERFLINGDECAYMULT_MIN = 1;
	public final static int PREF_POINTERFLINGDECAYMULT_MAX = 10;
	public final static int PREF_POINTERFLINGDECAYMULT_DEFAULT = 7;
	public final static float POINTER_FLING_DECAY_MIN = 0.77f;
	public final static float POINTER_FLING_DECAY_MAX = 0.97f;

	public final static boolean PREF_POINTERFLING_DEFAULT = true;
	public final static boolean PREF_SCROLLFLING_DEFAULT = true;
	
	public final static int PREF_SCROLLFLING_DECAY_MULT_MIN = 1;
	public final static int PREF_SCROLLFLING_DECAY_MULT_MAX = 10;
	public final static int PREF_SCROLLFLING_DECAY_MULT_DEFAULT = 7;
	public final static float SCROLL_FLING_DECAY_MIN = 0.77f;
	public final static float SCROLL_FLING_DECAY_MAX = 0.97f;
	
	public final static int PREF_MOVEMENT_THRESH_MULT_MIN = 0;
	public final static int PREF_MOVEMENT_THRESH_MULT_MAX = 10;
	public final static int PREF_MOVEMENT_THRESH_MULT_DEFAULT = 5;
	public final static float MOVEMENT_THRESH_MM_MIN = 0f;
	public final static float MOVEMENT_THRESH_MM_MAX = 1f;

	/**
	 * Touch timeout bounds are in milliseconds. The mapped value is cast to int in
	 * updateFromPrefs.
	 */
	public final static int TOUCH_TIMEOUT_MIN = 100;
	public final static int TOUCH_TIMEOUT_MAX = 300;
	public final static int PREF_TOUCH_TIMEOUT_MULT_MIN = 4;
	public final static int PREF_TOUCH_TIMEOUT_MULT_MAX = 12;
	public final static int PREF_TOUCH_TIMEOUT_MULT_DEFAULT = 8;
	
	public final static float SCROLL_SPEED_MM_MIN = 0.25f;
	public final static float SCROLL_SPEED_MM_MAX = 3.0f;
	public final static int PREF_SCROLL_SPEED_MULT_MIN = 1;
	public final static int PREF_SCROLL_SPEED_MULT_MAX = 12;
	public final static int PREF_SCROLL_SPEED_MULT_DEFAULT = 6;
	
	// -------------------------------VARS------------------------------------

	private static SharedPreferences _prefs;
	
	/**
	 * _prefs is null until init runs, so this setter and the other persisting setters need init
	 * first. commit writes synchronously, and its boolean result is ignored.
	 */
	private static String _addressViewText;
	public static String addressViewText() { return _addressViewText; }
	public static void addressViewText(String value) {
		_addressViewText = value;
    	SharedPreferences.Editor editor = _prefs.edit();
    	editor.putString("pref_address_view_text", _addressViewText);
    	editor.commit();
	}
	
	private static String _portViewText;
	public static String portViewText() { return _portViewText; }
	public static void portViewText(String value) {
		_portViewText = value;
    	SharedPreferences.Editor editor = _prefs.edit();
    	editor.putString("pref_port_view_text", _portViewText);
    	editor.commit();
	}
	
	/**
	 * Set by init and again by NetworkStateReceiver on each broadcast it receives.
	 */
	private static Inet4Address _myIp;
	/**
	 * May be null
	 */
	public static Inet4Address myIp() { return _myIp; }
	public static void myIp(Inet4Address address) { _myIp = address; }
	
	private static int _helpLastTabIndex;
	public static int helpLastTabIndex() { return _helpLastTabIndex; }
	public static void helpLastTabIndex(int value) {
		_helpLastTabIndex = value;
		SharedPreferences.Editor editor = _prefs.edit();
    	editor.putInt("pref_helplasttabindex", _helpLastTabIndex);
    	editor.commit();
	}
	
	private static float _pixelsPerInch;
	
	private static float _pixelsPerDip;
	public static float pixelsPerDip() { return _pixelsPerDip; }
	
	private static boolean _useTouchVisuals;
	public static boolean useTouchVisuals() { return _useTouchVisuals; }
	
	private static boolean _useWallpaper;
	public static boolean useWallpaper() { return _useWallpaper; }
	
	/**
	 * These setters change memory only. The next updateFromPrefs overwrites them from the stored
	 * preferences.
	 */
	private static float _speedMultiplier;
	public static float speedMultiplier() { return _speedMultiplier; }
	public static void speedMultiplier(float value) { _speedMultiplier = value; }
	
	private static float _accelBaselineSpeed;
	public static float accelBaseSpeed() { return _accelBaselineSpeed; }
	public static void accelBaseSpeed(float value) { _accelBaselineSpeed = value; }
	
	private static boolean _useAccel;
	public static boolean useAccel() { return _useAccel; }
	public static void useAccel(boolean value) { _useAccel = value; }
	
	private static float _accelLogBase;
	public static float accelLogBase() { return _accelLogBase; }
	public static void accelLogBase(float value) { _accelLogBase = value; }
	
	private static String _installId;
	public static String installId() { return _installId; }
	
	private static InetAddress _sendAddress;
	public static InetAddress sendAddress() { return _sendAddress; }
	public static void sendAddress(InetAddress value) { _sendAddress = value; }
	
	private static int _sendPort;
	public static int sendPort() { return _sendPort; }
	public static void sendPort(int value) { _sendPort = value; }
	
	/**
	 * Always one above the send port, e.g. 6660 gives 6661.
	 */
	public static int receivePort() { return _sendPort + 1; }
	
	private static boolean _usePointerFling;
	public static boolean usePointerFling() { return _usePointerFling; }
	public static void usePointerFling(boolean value) {  _usePointerFling = value; }
	
	private static float _pointerFlingDecay;
	public static float pointerFlingDecay() { return _pointerFlingDecay; }
	public static void pointerFlingDecay(float value) {  _pointerFlingDecay = value; }
	
	private static boolean _useScrollFling;
	public static boolean useScrollFling() { return _useScrollFling; }
	public static void useScrollFling(boolean value) {  _useScrollFling = value; }
	
	private static float _scrollFlingDecay;
	public static float scrollFlingDecay() { return _scrollFlingDecay; }
	public static void scrollFlingDecay(float value) {  _scrollFlingDecay = value; }
	
	private static boolean _keepScreenOn;
	public static boolean keepScreenOn() { return _keepScreenOn; }
	
	private static boolean _useLowBrightness;
	public static boolean useLowBrightness() { return _useLowBrightness; }
	
	private static float _moveThreshPx;
	public static float moveThreshPx() { return _moveThreshPx; }
	public static void moveThreshPx(int value) { _moveThreshPx = value; }
	
	private static int _touchTimeout;
	public static int touchTimeout() { return _touchTimeout; }
	public static void touchTimeout(int ms) { _touchTimeout = ms; }
	
	private static float _pxPerScrollTick;
	public static float pxPerScrollTick() { return _pxPerScrollTick; }
	public static void pxPerScrollTick(float value) { _pxPerScrollTick = value; }
	
	/**
	 * Set only by versionUpdateDetect during init. It is never saved, so it reads false on the
	 * next launch unless the version rises again.
	 */
	private static boolean _versionUpdatedFlag;
	/**
	 * Returns true if app has run previously but has been updated since last previously run app version 
	 */
	public static boolean versionUpdatedFlag() { return _versionUpdatedFlag; }
	public static void clearVersionUpdatedFlag() { _versionUpdatedFlag = false; }
	
	private static float _pixelsPerMm;
	public static float pixelsPerMm() { return _pixelsPerMm; }
	
	// ---------------------------------------------------------------
	
	public static void init() {
	    // Every later read, and every persisting setter, goes through this default preferences
	    // file.
	    _prefs = PreferenceManager.getDefaultSharedPreferences(App.instance());
	    
	    String packageName = App.instance().getPackageName();
	    L.i("M - packageName: "+packageName);
	    _pixelsPerInch = App.instance().getResources().getDisplayMetrics().xdpi;
	    // Uses the horizontal physical density only. For xdpi 320 this gives 2.0 px per dip and
	    // 320 / 25.4 ≈ 12.6 px per mm.
	    _pixelsPerDip = App.instance().getResources().getDisplayMetrics().xdpi / 160;
	    _pixelsPerMm = _pixelsPerInch / Config.MM_PER_INCH;
	    L.i("M - device pixelsPerInch: " + _pixelsPerInch);
	    L.i("M - device pixelsPerDip: " + _pixelsPerDip);
	    L.i("M - device pixelsPerMm: " + _pixelsPerMm);
	    
	    // set _myIp
	    _myIp = NetworkUtil.getMyIpV4Address(true);
	    L.i("M - my IP: "+_myIp);
	    
	    // The baseline speed is not read from preferences. Each init resets it to the default, and
	    // only the setter changes it afterwards.
	    _accelBaselineSpeed = Config.ACCEL_BASELINE_SPEED_DEFAULT;
	    
	    // Must follow the density lines above, because updateFromPrefs multiplies the scroll speed
	    // and the movement threshold by pixelsPerMm.
	    updateFromPrefs();
	    
	    versionUpdateDetect();
	}
	
	/**
	 * Reads the settings from the shared preferences.
	 * Also called in Config.init() at startup.
	 */
	public static void updateFromPrefs() {

		L.i("-----------------------------------");
	    L.i("Config.updateFromPrefs()");
		L.i("-----------------------------------");
		
		_addressViewText = _prefs.getString("pref_address_view_text", null);
		if (_addressViewText == null || _addressViewText.length() == 0) {
			if (myIp() != null)
				_addressViewText = IpUtil.ipStringWithoutLastOctet(myIp());
			else
				_addressViewText = "0.0.0.0"; // dummy default
		}
		L.i("- address view text: " + _addressViewText);
		
	    // The port is kept as text. Its default is the string "6660", taken from SENDPORT_DEFAULT.
	    _portViewText = _prefs.getString("pref_port_view_text", Integer.toString(Config.SENDPORT_DEFAULT));
	    L.i("- port view text: " + _portViewText);
	    
	    _useTouchVisuals = _prefs.getBoolean("pref_appearance_visuals_onoff", true);
	    L.i("- use touch visuals: " + _useTouchVisuals);
	    
	    _useWallpaper = _prefs.getBoolean("pref_appearance_wallpaper_onoff", true);
	    L.i("- use wallpaper: " + _useWallpaper);
			    
	    int i = _prefs.getInt("pref_speed_mult", Config.PREF_SPEEDMULT_DEFAULT);
	    // The stored integer defaults to 5 on a 2 to 10 scale. MathUtil.map receives it along with
	    // the speed bounds 0.4 and 2.0.
	    _speedMultiplier = MathUtil.map(i, Config.PREF_SPEEDMULT_MIN, Config.PREF_SPEEDMULT_MAX, Config.SPEED_MIN, Config.SPEED_MAX);
	    L.i("- speed - transformed value: " + _speedMultiplier);

	    _useAccel = _prefs.getBoolean("pref_accel_onoff", true);
	    L.i("- use accel: " + _useAccel);
	    
	    float f = _prefs.getInt("pref_accel_logbase_mult", Config.PREF_ACCEL_LOG_BASE_MULT_DEFAULT);
	    // The target bounds go in as ACCEL_LOGBASE_MAX and then MIN, the reverse of every other
	    // mapping here. Swapping those two arguments changes which slider end gets which base.
	    _accelLogBase = MathUtil.map(f, Config.PREF_ACCEL_LOG_BASE_MULT_MIN, Config.PREF_ACCEL_LOG_BASE_MULT_MAX, Config.ACCEL_LOGBASE_MAX, Config.ACCEL_LOGBASE_MIN);
	    L.i("- accel log base - transformed value: " + _accelLogBase);
	    
	    _usePointerFling = _prefs.getBoolean("pref_pointer_fling_onoff", Config.PREF_POINTERFLING_DEFAULT);
	    L.i("- pointer fling - " + _usePointerFling);

	    i = _prefs.getInt("pref_pointer_fling_decay_mult", Config.PREF_POINTERFLINGDECAYMULT_DEFAULT);
	    _pointerFlingDecay = MathUtil.map(i, Config.PREF_POINTERFLINGDECAYMULT_MIN, Config.PREF_POINTERFLINGDECAYMULT_MAX, Config.POINTER_FLING_DECAY_MIN, Config.POINTER_FLING_DECAY_MAX);
	    L.i("- pointer fling decay - transformed value: " + i);
	    
	    f = _prefs.getInt("pref_scroll_speed_mult", Config.PREF_SCROLL_SPEED_MULT_DEFAULT);
	    // The scroll step is chosen in millimetres and then converted. At 12.6 px per mm, a 1 mm
	    // result becomes about 12.6 px per scroll tick.
	    float newValue = MathUtil.map(f, Config.PREF_SCROLL_SPEED_MULT_MIN, Config.PREF_SCROLL_SPEED_MULT_MAX, Config.SCROLL_SPEED_MM_MIN, Config.SCROLL_SPEED_MM_MAX);
	    L.i("- scroll speed - transformed value mm: " + newValue);
	    newValue = newValue * Config.pixelsPerMm();
	    L.i("- scroll speed - transformed value px: " + newValue);
	    _pxPerScrollTick = newValue;
	    
	    _useScrollFling = _prefs.getBoolean("pref_scrollfling_onoff", Config.PREF_SCROLLFLING_DEFAULT);
	    L.i("- scroll fling: " + _useScrollFling);
	    
	    f = _prefs.getInt("pref_scrollfling_decay_mult", Config.PREF_SCROLLFLING_DECAY_MULT_DEFAULT);
	    _scrollFlingDecay = MathUtil.map(f, Config.PREF_SCROLLFLING_DECAY_MULT_MIN, Config.PREF_SCROLLFLING_DECAY_MULT_MAX, Config.SCROLL_FLING_DECAY_MIN, Config.SCROLL_FLING_DECAY_MAX);
	    L.i("- scroll fling decay - transformed value: " + _scrollFlingDecay);
	    
	    i = _prefs.getInt("pref_movement_thresh_mult", Config.PREF_MOVEMENT_THRESH_MULT_DEFAULT);
	    // The same mm-to-pixel conversion is applied to the movement threshold. Its lower bound is
	    // 0 mm, which gives 0 px.
	    newValue = MathUtil.map(i, Config.PREF_MOVEMENT_THRESH_MULT_MIN, Config.PREF_MOVEMENT_THRESH_MULT_MAX, Config.MOVEMENT_THRESH_MM_MIN, Config.MOVEMENT_THRESH_MM_MAX);
	    L.i("- movement threshold - transformed value in mm: " + newValue);
	    newValue = newValue * Config.pixelsPerMm();
	    L.i("- movement threshold - transformed value in px: " + newValue);
	    _moveThreshPx = newValue;

	    f = _prefs.getInt("pref_touch_timeout_mult", Config.PREF_TOUCH_TIMEOUT_MULT_DEFAULT);
	    // The cast drops any fraction, so a mapped 199.9 ms becomes 199.
	    _touchTimeout = (int) MathUtil.map(f, Config.PREF_TOUCH_TIMEOUT_MULT_MIN, Config.PREF_TOUCH_TIMEOUT_MULT_MAX, Config.TOUCH_TIMEOUT_MIN, Config.TOUCH_TIMEOUT_MAX);
	    L.i("- touch timeout - transformed value: " + _touchTimeout);
	   
	    _keepScreenOn = _prefs.getBoolean("pref_keepscreenon", false);
	    L.i("- keep screen on - : " + _keepScreenOn);

	    _useLowBrightness = _prefs.getBoolean("pref_lobrite", false);
	    L.i("- use low brightness - : " + _useLowBrightness);
	    
	    // Stored as-is with no mapping, and defaults to the first tab index, 0.
	    _helpLastTabIndex = _prefs.getInt("pref_helplasttabindex", 0);
	    
	    // Install id is generated once and stored
	    _installId = _prefs.getString("install_id", null);
	    // Only a run with no stored id takes this branch. The random UUID string is committed so
	    // later runs reuse it, and it is reported once as a new-install event.
	    if (_installId == null) {
	    	L.i("- NEW INSTALLATION:");
	    	_installId = UUID.randomUUID().toString();
	    	SharedPreferences.Editor editor = _prefs.edit();
	    	editor.putString("install_id", _installId);
	    	editor.commit();
	    	Metrics.event("app", "newinstall", "installId: " + _installId);
	    }
	    L.i("- install id: " + _installId);
	    
	    L.i("-----------------------------------");
	}
	
	/**
	 * Returns the android versionCode found in the AndroidManifest.xml
	 * This is the integer that must be incremented with each build to trigger an upgrade
	 */
    public static int versionCode() {
    	// Stays 0 if the package lookup fails. versionUpdateDetect treats a stored 0 as "no
    	// earlier run".
    	int result = 0;
    	try {
	    	PackageInfo packageInfo = App.instance().getPackageManager().getPackageInfo(App.instance().getPackageName(), 0);
	    	result = packageInfo.versionCode;
    	}
    	catch (PackageManager.NameNotFoundException e) {
    		L.e("Config.versionCode() - "+e.getLocalizedMessage() );
    	}
    	return result;
    }
    
	/**
	 * Returns the android versionName found in the AndroidManifest.xml
	 * This is the (usually decimal) string that is presented to the user 
	 */
    public static String versionName() {
    	// Any exception leaves the result null, so callers must handle a null name.
    	String result = null;
    	try {
	    	PackageInfo packageInfo = App.instance().getPackageManager().getPackageInfo(App.instance().getPackageName(), 0);
	    	result = packageInfo.versionName;
    	}
    	catch (Exception e) {}
    	return result;
    }
	
	public static double logBase(double base, double value) {
	    // Change of base: logBase(10, 1000) = 3. A value of 0 or below, or a base of 1, gives an
	    // infinite or NaN result rather than an exception.
	    return Math.log(value) / Math.log(base);
	}
	
	// --------------------------------private--------------------------------------------------
	
	private static void versionUpdateDetect() {
	
		// A stored 0 means no earlier run was recorded. If versionCode() itself returns 0, 0 is
		// stored again and the next run also takes this branch.
		int lastVersionRun = _prefs.getInt("last_version_run", 0);
		if (lastVersionRun == 0) {
			L.i("Config - app has run for the first time");
			// set it
	    	SharedPreferences.Editor editor = _prefs.edit();
	    	editor.putInt("last_version_run", versionCode());
	    	editor.commit();
		}
		else {
			// Only a higher code counts as an update. An equal or lower code leaves both the
			// stored value and the flag unchanged. For example, with 5 stored, running 4 and then
			// 5 sets the flag on neither run.
			if (versionCode() > lastVersionRun) {
				L.i("Config - app has been updated since last run ("+versionCode()+" versus "+lastVersionRun+")");
		    	SharedPreferences.Editor editor = _prefs.edit();
		    	editor.putInt("last_version_run", versionCode());
		    	editor.commit();
		    	_versionUpdatedFlag = true;
			}
			else {
				L.i("Config - app has not been updated since last run");
			}
		}
	}
}
