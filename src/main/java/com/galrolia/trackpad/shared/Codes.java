package com.galrolia.trackpad.shared;

/**
 * Various codes and data types for UDP messages
 */
public class Codes {

    /// Indicates end of message.
    public static final int END = 0xFEFEFEFE;

    // For client to host...

    public static final int CLIENT_CONNECT = 500;
    /**
     * Decoders skip these first 4 bytes and never check them, so the receiver must read the code
     * first to choose the decoder. Client codes sit in the 500s and host codes in the 600s.
     */
    public static final int CLIENT_CLICK = 501;
    public static final int CLIENT_MOVESTART = 502;
    public static final int CLIENT_MOVE = 503;
    public static final int CLIENT_MOVEEND = 504;
    public static final int CLIENT_DRAGSTART = 505;
    public static final int CLIENT_DRAGSTOP = 506;
    public static final int CLIENT_DRAGSTOP_CLICK = 507;
    public static final int CLIENT_RIGHTCLICK = 508;
    public static final int CLIENT_SCROLL = 509;
    public static final int CLIENT_SCROLLFLING = 510;
    public static final int CLIENT_HEARTBEAT = 598;
    public static final int CLIENT_DISCONNECT = 599;

    // For host to client...

    public static final int HOST_HEARTBEAT = 600;
    public static final int HOST_DISCONNECT = 699;
}
