/*
 * Runs the client's UDP link to a trackpad host as an Android service that is both started and
 * bound. connect() aims at one address and scan() at the wifi broadcast address; each rebuilds the
 * send and receive sockets and threads, then repeats an endpoint ping every second. Replies arrive
 * through _receiveHandler: a host heartbeat carrying the current random session id moves SCANNING
 * or CONNECTING to CONNECTED, or disconnects on a protocol mismatch, and every accepted heartbeat
 * re-arms a staleness timer. While connected, a heartbeat loop fills idle gaps, and every state
 * change is posted as an Event on the default EventBus.
 */
package com.galrolia.trackpad.client.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.galrolia.trackpad.client.App;
import com.galrolia.trackpad.client.Config;
import com.galrolia.trackpad.client.util.Metrics;
import com.galrolia.trackpad.shared.Codes;
import com.galrolia.trackpad.shared.IInHandler;
import com.galrolia.trackpad.shared.IOutHandler;
import com.galrolia.trackpad.shared.L;
import com.galrolia.trackpad.shared.MessageUtil;
import com.galrolia.trackpad.shared.UdpInThread;
import com.galrolia.trackpad.shared.UdpOutThread;

import de.greenrobot.event.EventBus;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

import midatia.appropriated.NetworkUtil;

public class TrackpadService extends Service {

    /**
     * DISCONNECTED after onCreate and after each teardown; scan() and connect() set SCANNING and
     * CONNECTING, and only onConnected sets CONNECTED.
     */
    public enum State {
        DISCONNECTED, SCANNING, CONNECTING, CONNECTED
    } 
    
    /** Events that client activity can subscribe to. */
    public enum EventType {       
        /**
         * Each STATE_CHANGED_TO_* value is posted right after _state takes the matching value;
         * plain DISCONNECTED covers user disconnect, cancel and protocol mismatch, BY_HOST a
         * HOST_DISCONNECT message.
         */
        STATE_CHANGED_TO_DISCONNECTED,
        STATE_CHANGED_TO_DISCONNECTED_BY_HOST,
        STATE_CHANGED_TO_DISCONNECTED_SCAN_FAILED,
        STATE_CHANGED_TO_SCANNING,
        STATE_CHANGED_TO_CONNECTING,
        STATE_CHANGED_TO_CONNECTED,
        /**
         * Posted only when _isHostStale actually flips, so repeated timeouts or pings never post
         * the same one twice in a row.
         */
        STALE,
        NO_LONGER_STALE,
        PROTOCOL_MISMATCH
    }
    
    /**
     * extra is null for every type except PROTOCOL_MISMATCH, which carries a Boolean that is true
     * when the host's protocol version is below Config.CLIENT_PROTOCOL_VERSION.
     */
    public static class Event {
        public EventType type;
        public Object extra = null;
        public Event(EventType _type) { type = _type;}
        public Event(EventType _type, Object _extra) { type = _type; extra = _extra; }
        @Override public String toString() {
            // extra is appended only when non-null, e.g. "[TrackpadService.Event]
            // PROTOCOL_MISMATCH | true".
            return "[TrackpadService.Event] " + type + (extra != null ? " | " + extra : "");
        }
    }
    
    // -------------------------------------------------------------------------------------------
    
    private static final int HEARTBEAT_INTERVAL = 1000;
    /**
     * Compared with the uptime since the last send(byte[]); being 1 ms under the interval means
     * the heartbeat sent at one tick does not block the next tick if it runs slightly early.
     */
    private static final int HEARTBEAT_THRESH = 999;
    /**
     * Milliseconds without an accepted host heartbeat before _stalenessRunnable fires; each
     * heartbeat pushes it back.
     */
    private static final int STALEHOST_DURATION = 2500;
    
    /**
     * Source of the per-attempt session ids.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    
    /**
     * Used for the wifi broadcast lookup in scan() and to clear the never-connected flag in
     * onConnected.
     */
    private App _app;
    
    private final IBinder _binder = new LocalBinder();

    // Connection data
    private State _state;
    /**
     * -1 while DISCONNECTED; otherwise a value from RANDOM.nextInt(Short.MAX_VALUE), i.e.
     * 0..32766, so the cast to short never wraps. Host heartbeats carrying any other id are
     * dropped.
     */
    private short _sessionId;
    /**
     * Filled from the host's endpoint message in onConnected and kept after disconnect.
     */
    private String _receiveHostName; // can be null
    // connection data / connection timing
    private boolean _isHostStale;
    /**
     * Uptime of the last host heartbeat that passed the session-id check.
     */
    private long _lastHostPing;
    // connection data / metrics
    private long _startConnectingTime;
    /**
     * Wall-clock time of entering CONNECTED; both disconnect paths measure the connection duration
     * from it.
     */
    private long _connectTime;  // time of 'connected' state
        
    // Threads/Sockets/Handlers
    private DatagramSocket _sendSocket;
    /**
     * Each thread wraps the socket above it; startSocketsAndThreads creates all four together.
     */
    private UdpOutThread _sendThread;
    private DatagramSocket _receiveSocket;
    private UdpInThread _receiveThread;
    
    /**
     * Replaced by every startPinging call and null before the first connect or scan, hence the
     * null check in kill().
     */
    private Handler _connectingHandler;
    private Runnable _connectingRunnable;   // runs 'connecting' (or SCANNING) attempt

    // connected
    private Handler _staleHostHandler;      // triggers 'stale' state
    private Handler _heartbeatHandler;      // sends client 'heartbeat' message if idle
    /**
     * Uptime of the last send(byte[]); the address-taking overloads leave it alone, so only
     * traffic to the Config target postpones a heartbeat.
     */
    private long _lastSendTime;    

    @Override
    public IBinder onBind(Intent intent) {
        // Hands out LocalBinder so clients in the same process can call getService() and use the
        // public methods directly.
        L.i("TrackpadService.onBind()");
        return _binder;
    }    

    @Override
    public void onCreate() {
        super.onCreate();
        
        _app = App.instance();
        
        // -1 marks "no session", matching the reset in disconnect() and
        // cancelConnectingOrScanning().
        _sessionId = -1;
        _state = State.DISCONNECTED;
        
        // Created on the main thread, so both runnables run on its looper; these two handlers live
        // as long as the service, unlike _connectingHandler.
        _staleHostHandler = new Handler();
        _heartbeatHandler = new Handler();
    }    

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        L.i("TrackpadService.onStartCommand() " + startId + ": " + intent);
        return Service.START_STICKY; // keeps service running independent of binding
    }    
    
    @Override
    public void onDestroy() {
        L.i("TrackpadService.onDestroy()");
        super.onDestroy();
    }

    private void killSendThreadAndSocket() {
        // Interrupts the out thread, then disconnects and closes its socket, nulling both so
        // send() returns false afterwards.
        if (_sendThread != null) { _sendThread.interrupt(); _sendThread = null; }
        if (_sendSocket != null) { _sendSocket.disconnect(); _sendSocket.close(); _sendSocket = null; }
    }    

    private void killReceiveThreadAndSocket() {
        if (_receiveThread != null) { _receiveThread.interrupt(); _receiveThread = null; }
        if (_receiveSocket != null) { _receiveSocket.close(); _receiveSocket.disconnect(); _receiveSocket = null; }
    }    

    /** The big nuclear option baby. */
    public void kill() {
        // Cancels all three scheduled loops and shuts every thread and socket, but leaves _state
        // and _sessionId as they are and posts no event.
        if (_connectingHandler != null) _connectingHandler.removeCallbacks(_connectingRunnable);
        if (_staleHostHandler != null) _staleHostHandler.removeCallbacks(_stalenessRunnable);
        if (_heartbeatHandler != null) _heartbeatHandler.removeCallbacks(_heartbeatRunnable);        
        killSendThreadAndSocket();
        killReceiveThreadAndSocket();
    }
    
    public State state() {
        return _state;
    }
    public short sessionId() {
        return _sessionId;
    }
    public String receiveHostName() {
        return _receiveHostName;
    }    

    /** True if no ping is received for longer than an arbitrary period */
    public boolean isHostStale() {
        return _isHostStale;
    }
    
    // ----- 
    
    /** Sends message to the target host (which is set elsewhere; it's not an arg here) */
    public boolean send(byte[] message) {
        boolean didSend = false;
        // Returns false when no send thread exists yet or the message is null or empty; otherwise
        // the message is queued for the current Config target.
        if (_sendThread != null && message != null && message.length != 0) {
            // Any real send counts as activity, so the next heartbeat tick can skip its own
            // message.
            _lastSendTime = SystemClock.uptimeMillis();
            _sendThread.send(Config.sendAddress(), Config.sendPort(), message);
            didSend = true;
        }
        return didSend;
    }
    
    public boolean connect(final InetAddress address, final int port) {

        L.i("TrackpadService.connect() " + address + " : " + port);
        
        // The target goes into Config first because the immediate first ping in startPinging reads
        // it through send().
        Config.sendAddress(address);
        Config.sendPort(port);
             
        // Any earlier sockets and threads are closed first, so calling connect while already
        // active restarts from scratch.
        if (!startSocketsAndThreads()) {
            L.e("- couldn't");
            return false;
        }

        Metrics.event("service", "connectingManually");
        
        // A fresh id per attempt means late replies to an earlier attempt fail the session-id
        // check.
        _sessionId = (short) RANDOM.nextInt(Short.MAX_VALUE);
        _state = State.CONNECTING;
        // Start time for the timeToConnectMs metric computed in onConnected.
        _startConnectingTime = System.currentTimeMillis();
        
        EventBus.getDefault().post(new Event(EventType.STATE_CHANGED_TO_CONNECTING));
        
        startPinging();      
        
        return true;
    }
    
    public boolean scan(final int port) {
        
        // Broadcasting lets every host on the wifi subnet receive the ping without the user typing
        // an address.
        InetAddress address = NetworkUtil.getWifiBroadcastAddress(_app);
        if (address == null) {
            L.e("TrackpadService.scan() - couldn't get wifi broadcast address");
            return false;
        }
        
        L.i("TrackpadService.scan() " + address.getHostAddress() + " : " + port);

        Config.sendAddress(address);
        Config.sendPort(port);

        if (!startSocketsAndThreads()) return false;

        try {
            // Sending to a broadcast address needs the broadcast option on the socket; onConnected
            // switches it off once a host answers.
            _sendSocket.setBroadcast(true);
        } catch (Exception e) {
            L.e("- couldn't setBroadcast on sendsocket " + e.getLocalizedMessage());
            return false;
        }

        Metrics.event("service", "connectingAuto");
        
        // note use of broadcast address
        
        _sessionId = (short) RANDOM.nextInt(Short.MAX_VALUE);
        // A new session id, SCANNING state and start time, as in connect(), so the receive handler
        // treats a scan reply the same way.
        _state = State.SCANNING;
        _startConnectingTime = System.currentTimeMillis();
        
        EventBus.getDefault().post(new Event(EventType.STATE_CHANGED_TO_SCANNING));
        
        startPinging();

        return true;
    }
    
    /** Called from connect() and scan() */
    private void startPinging() {
        
        // sends a 'ping-from-client' message repeatedly at interval
        if (_connectingHandler != null) _connectingHandler.removeCallbacks(_connectingRunnable);
        // Any previous loop was removed just above, so replacing the handler never leaves two ping
        // loops running.
        _connectingHandler = new Handler();
        _connectingRunnable = new Runnable() {
            @Override     
            public void run() {
                // Without a known own IP nothing is sent, but the loop still reschedules, so
                // pinging starts as soon as the address appears.
                if (Config.myIp() != null) {
                    // Carries the session id, the client protocol version, this device's IP bytes
                    // and receive port (so the host can reply to the receive socket) and the
                    // device model as a name.
                    byte[] message = MessageUtil.encodeEndpointMessage(false, _sessionId, Config.CLIENT_PROTOCOL_VERSION, 
                            Config.myIp().getAddress(), Config.receivePort(), Build.MODEL);
                    TrackpadService.this.send(message);
                }
                // Repeats every 1000 ms until onConnected, disconnect, cancelConnectingOrScanning
                // or kill removes the callback.
                _connectingHandler.postDelayed(_connectingRunnable, 1000);
            }  
        };
        // First ping goes out synchronously, without waiting a second.
        _connectingRunnable.run();
    }

    /** Disconnects because of user menu action */
    public void disconnectFromHost() {
        // Valid only while CONNECTED; in any other state it logs and returns without changing
        // anything.
        if (_state != State.CONNECTED) {
            L.w("TrackpadService.disconnectFromHost() - wrong state; logic error");
            return;
        }
        long connectedMs =  System.currentTimeMillis() - _connectTime;
        // Integer division truncates, e.g. 125400 ms gives 125 seconds.
        long connectedSeconds = connectedMs / 1000;
        Metrics.event("service", "disconnectedByClient", "connectionDurationSeconds: " + connectedSeconds);
        
        // true makes the host receive a client-disconnect message before the send thread closes.
        disconnect(true, EventType.STATE_CHANGED_TO_DISCONNECTED);
    }
    
    /** Used for baling out from CONNECTING or SCANNING state upon user request. */
    public void cancelConnectingOrScanning() {
        // Meant for CONNECTING or SCANNING, where startPinging has created the handler and
        // loop.
        _connectingHandler.removeCallbacks(_connectingRunnable);
        // No disconnect message is sent here, since no host has accepted the session.
        killSendThreadAndSocket();
        killReceiveThreadAndSocket();
        Metrics.event("service", "connectingCancelled");
        _sessionId = -1;
        _state = State.DISCONNECTED;
        EventBus.getDefault().post(new Event(EventType.STATE_CHANGED_TO_DISCONNECTED));
    }
    
    
    ///////////////

    /** Convenience method, takes address and port */
    public boolean send(InetAddress addr, int port, byte[] message) {
        boolean didSend = false;
        if (_sendThread != null && message != null && message.length != 0) {
            // Unlike send(byte[]), does not touch _lastSendTime, so it does not hold back a
            // heartbeat.
            _sendThread.send(addr, port, message);
            didSend = true;
        }
        return didSend;
    }
    
    public boolean sendUnmanaged(InetAddress addr, int port, byte[] message) {
        boolean didSend = false;
        if (_sendThread != null && message != null && message.length != 0) {
            // Returns the out thread's own result rather than true once queued.
            didSend = _sendThread.sendUnmanaged(addr, port, message);
        }
        return didSend;
    }
    
    
    // ------------------------------------------------------------------------------------

    /** Called when the _receiveThread receives and correctly decodes an endpoint message */
    private void onConnected(MessageUtil.EndpointStruct endpoint) {
                    
        // Pinging stops first, so no further endpoint messages go out once a host has answered.
        _connectingHandler.removeCallbacks(_connectingRunnable);
    
        // The host's reported address and port replace the target; after a scan this swaps the
        // broadcast address for the host's own.
        Config.sendAddress(endpoint.address);
        Config.sendPort(endpoint.port);
        _receiveHostName = endpoint.name;           
                
        // metrics
        _connectTime = System.currentTimeMillis();
        String extra = "";
        extra += "method: ";
        // _state still holds the pre-connect value here, which is how the metric tells a manual
        // connect from a scan.
        if (_state == State.CONNECTING) { extra += "manual"; }
        else if (_state == State.SCANNING) { extra += "scan"; }
        extra += " | octet1: ";
        if (Config.sendAddress() != null) {
            // Masking makes the signed byte unsigned, e.g. a first byte of -64 is logged as 192.
            extra += (Config.sendAddress().getAddress()[0] & 0xff);
        }
        extra += " | port: " + Config.sendPort();
        // _receiveHostName may be null
        extra += " | nameFragment: ";
        if (_receiveHostName != null) {
            // Keeps at most three characters, e.g. "Desk" becomes "Des" and "PC" stays "PC".
            extra += _receiveHostName.substring(0, Math.min(_receiveHostName.length(), 3)); // truncate
        }
        long timeToConnectMs = _connectTime - _startConnectingTime;
        extra += " | timeToConnectMs: " + timeToConnectMs;
                
        Metrics.event("service", "connected", extra);        
        
        Config.addressViewText(endpoint.address.getHostAddress());
        Config.portViewText(endpoint.port + "");        

        // stop being a broadcaster
        try {
            // Later traffic is unicast to the host, so broadcast is turned off; a failure is only
            // logged.
            _sendSocket.setBroadcast(false);
        } catch (Exception e) {
            L.e("TrackpadService.onConnected() - ?!:" + e.getLocalizedMessage());
        }             
        
        // Update state
        _state = State.CONNECTED;
        _isHostStale = false;
        
        _app.clearHasNeverConnected();
        
        EventBus.getDefault().post(new Event(EventType.STATE_CHANGED_TO_CONNECTED));
        
        // start heartbeat cycle
        _heartbeatHandler.removeCallbacks(_heartbeatRunnable);
        // First heartbeat tick one interval after connecting; removing first avoids a second loop.
        _heartbeatHandler.postDelayed(_heartbeatRunnable, HEARTBEAT_INTERVAL);
    }   
    
    /** Called when connect or scan is initiated. */
    private boolean startSocketsAndThreads() {
        
        // Old sockets must be closed first so the fixed receive port is free to bind again.
        killSendThreadAndSocket();
        killReceiveThreadAndSocket();
        
        try {
            // No port given, so the send socket uses an ephemeral local port.
            _sendSocket = new DatagramSocket();
        } catch (SocketException e) {
            L.e("TrackpadService.startSocketsAndThreads() - COULDN'T CREATE OUT SEND SOCKET" +
                    e.getLocalizedMessage());
            killSendThreadAndSocket();
            killReceiveThreadAndSocket();                        
            return false;
        }

        int sz;
        try {
            sz = _sendSocket.getSendBufferSize(); 
            L.i("TrackpadService - sendBufferSize before " + sz);
        } catch (SocketException e) {}

        try {
            // Asks for a 64-byte send buffer; the system may adjust it, which is why the value is
            // read back and logged.
            _sendSocket.setSendBufferSize(64);
            sz = _sendSocket.getSendBufferSize(); 
            L.i("TrackpadService - sendBufferSize after " + sz);
        } catch (SocketException e) {
            L.w("TrackpadService.startSocketsAndThreads() - couldn't set sendbuffersize fyi");
        }

        try {
            // Bound to Config.receivePort, the same port advertised in every ping.
            _receiveSocket = new DatagramSocket(Config.receivePort());
        } catch (SocketException e) {
            L.e("TrackpadService.startSocketsAndThreads() - COULDN'T CREATE IN SOCKET b " + e.getLocalizedMessage() + 
                    " | socket: " + Config.receivePort());
            // Cleanup on this failure also closes the send socket created above, leaving nothing
            // half-built.
            killSendThreadAndSocket();
            killReceiveThreadAndSocket();            
            return false;
        }

        // Threads start only after both sockets exist.
        _sendThread = new UdpOutThread(_sendSocket, _sendHandler);
        _sendThread.start();
        
        _receiveThread = new UdpInThread(_receiveSocket, _receiveHandler);
        _receiveThread.start();
        
        return true;
    }           

    public class LocalBinder extends Binder {
        public TrackpadService getService() {
            return TrackpadService.this;
        }
    }   
    
    // ---------------------------------------------------------------------------

    /** Handles events from UdpOutThread */
    IOutHandler _sendHandler = new IOutHandler() {        
        @Override public void onError(Exception e) {
            // Send errors are only logged; state and sockets are left unchanged.
            L.i("TrackpadService.IOutHandler.onError() - " + e.getLocalizedMessage());
        }
    };

    /** Handles events from the UdpInThread */
    IInHandler _receiveHandler = new IInHandler() {
        @Override public void onError(Exception e) {
            L.e("TrackpadService.IInHandler.onError() - " + e.getLocalizedMessage());
        }
        @Override public void onReceived(byte[] data) {
            
            ByteBuffer buffer = ByteBuffer.wrap(data);
            // ByteBuffer reads big-endian, so the first four bytes form the type code. Only the host
            // ping and the host-initiated disconnect are handled; other codes are ignored.
            int typeCode = buffer.getInt(); 
            
            switch (typeCode) {
                case Codes.HOST_HEARTBEAT: {
                    
                    // The name field is decoded only while connecting or scanning; heartbeats in
                    // CONNECTED are read without it.
                    boolean isIncludingName = (
                            _state == State.CONNECTING ||
                            _state == State.SCANNING
                            );
                    // A null result marks a payload that did not decode, and the message is
                    // dropped.
                    MessageUtil.EndpointStruct endpoint = MessageUtil.decodeEndpointMessage(buffer, isIncludingName);
                    if (endpoint == null) {
                        L.w("- got PING but bad payload; ignoring");
                        break;
                    }
                    // E.g. a reply to an earlier attempt or to another client's session.
                    if (endpoint.sessionId != _sessionId) {
                        L.i("- got PING with different sessionId (" + 
                                endpoint.sessionId + " vs " + _sessionId + ")");
                        break;                        
                    }

                    if (_state == State.CONNECTING || _state == State.SCANNING) {
            
                        // Check protocol version, kick out if mismatch
                        if (endpoint.protocolVersion != Config.CLIENT_PROTOCOL_VERSION) {
                            // Fail : Disconnect
                            String metricsExtra = "client: " + Config.CLIENT_PROTOCOL_VERSION +
                                    " | host: " + endpoint.protocolVersion;
                            Metrics.event("service", "connectingProtocolMismatch", metricsExtra);
                            // Disconnects with a message to the host, so
                            // STATE_CHANGED_TO_DISCONNECTED is posted before PROTOCOL_MISMATCH.
                            disconnect(true, EventType.STATE_CHANGED_TO_DISCONNECTED);
                            // E.g. host version 3 against client version 4 gives true.
                            boolean isHostOlder = endpoint.protocolVersion < Config.CLIENT_PROTOCOL_VERSION;
                            EventBus.getDefault().post(new Event(EventType.PROTOCOL_MISMATCH, isHostOlder));
                            // Leaving here skips re-arming the staleness timer for a session that
                            // has just ended.
                            break;
                        } else {
                            onConnected(endpoint);
                        }
                    }                 
                    else if (_state == State.CONNECTED) {
                        // A heartbeat after a STALE event clears the flag and announces recovery
                        // once.
                        if (_isHostStale == true) {
                            _isHostStale = false;
                            EventBus.getDefault().post(new Event(EventType.NO_LONGER_STALE));
                        }
                    }
                    
                    // Every accepted heartbeat, including the one that just connected, restarts
                    // the 2500 ms countdown to STALE.
                    _lastHostPing = SystemClock.uptimeMillis();
                    _staleHostHandler.removeCallbacks(_stalenessRunnable);
                    _staleHostHandler.postDelayed(_stalenessRunnable, STALEHOST_DURATION);                                          
                    
                    break;
                }
                case Codes.HOST_DISCONNECT: {

                    // Duration is measured from _connectTime and truncated to whole seconds, as in
                    // disconnectFromHost.
                    long connectedMs = System.currentTimeMillis() - _connectTime;                    
                    long connectedSeconds = connectedMs / 1000;                    
                    Metrics.event("service", "disconnectedByHost", "connectionDurationSeconds: " + connectedSeconds);

                    // false: no message goes back to the host, and the send socket closes at once.
                    disconnect(false, EventType.STATE_CHANGED_TO_DISCONNECTED_BY_HOST);
                    break;
                }
                default:
                    break;
            }
        }
    };    
    
    /** 
     * Trips when no ping has been received from the host for STALEHOST_DURATION ms.
     * Sets _isHostStale to true when it does.
     */
    private Runnable _stalenessRunnable = new Runnable() {
        @Override
        public void run() {
            TrackpadService service = TrackpadService.this;
            // Posts STALE only on the transition, and the flag stays set until a heartbeat clears
            // it.
            if (service._isHostStale == false) {
                service._isHostStale = true;
                EventBus.getDefault().post(new Event(EventType.STALE));
            }
        }
    };  
    
    /** 
     * Runs at interval and sends a heartbeat message if nothing has been sent recently.
     */
    private Runnable _heartbeatRunnable = new Runnable() {
        @Override
        public void run() {            
            // last send time was some time ago
            if (SystemClock.uptimeMillis() - _lastSendTime >= HEARTBEAT_THRESH) {
                byte[] msg = MessageUtil.encodeClientHeartbeat(_sessionId);
                send(msg);
            }
            
            // repeat
            _heartbeatHandler.removeCallbacks(_heartbeatRunnable);
            _heartbeatHandler.postDelayed(_heartbeatRunnable, HEARTBEAT_INTERVAL);
        }
    };

    // ----------------------------------------------------------------------

    /** Shared routine for when connection ends by user request or host demand */
    private void disconnect(boolean sendDisconnectMessage, EventType eventTypeToDispatch) {
        
        // Every loop is cancelled first so none fires after the state is reset below.
        _connectingHandler.removeCallbacks(_connectingRunnable);
        _staleHostHandler.removeCallbacks(_stalenessRunnable);
        _heartbeatHandler.removeCallbacks(_heartbeatRunnable);        
        // The receive side closes at once, so no further host message is handled during the
        // delayed shutdown.
        killReceiveThreadAndSocket();
        
        if (sendDisconnectMessage == true) {
            // Encoded with the current session id, before it is reset to -1 below.
            byte[] message = MessageUtil.encodeClientDisconnect(_sessionId);
            this.send(message);
            // give the disconnect message time to go out before killing the send thread, unless
            // a new connect or scan has replaced it by then
            final UdpOutThread sendThread = _sendThread;
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override public void run() {
                    // Runs on the Timer's thread after 250 ms and closes the send side only if no
                    // new connect or scan has replaced the thread.
                    if (_sendThread == sendThread) killSendThreadAndSocket();
                    // Cancelling ends the Timer's own background thread.
                    timer.cancel();
                } 
            }, 250);
        } else {
            killSendThreadAndSocket();
        }
        
        // Reset last, then the chosen event is posted with the state already DISCONNECTED.
        _sessionId = -1;
        _state = State.DISCONNECTED;
        EventBus.getDefault().post(new Event(eventTypeToDispatch));
    }
}
