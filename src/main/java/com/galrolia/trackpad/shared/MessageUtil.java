/*
 * Encodes and decodes the datagram for each message code in Codes as fixed-size big-endian byte
 * arrays. Each encoder allocates exactly the bytes it writes and returns the backing array: a
 * four-byte code, the two-byte session ID, any payload, then the four-byte END marker. Each
 * decoder moves the given buffer to position 4, past the code, which it does not check. It then
 * tests the remaining length, the expected session ID where one is passed, and END, logging
 * through L and returning null, false or 0 on any mismatch. Both ends rely on ByteBuffer's default
 * big-endian order, and decoders leave the buffer's position moved.
 */
package com.galrolia.trackpad.shared;

import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Builds/decodes UDP messages, represented as byte arrays.
 * Also has helper structs for output data.
 * <p>
 * Message format is typically 1) code, then 2) 16-bit sessionId, then optional data, then 3) Codes.END
 * Methods in pair are (e.g.) encodeClickCommand() vs decodeClickCommand(), with decode...() returning null if error.
 */

public class MessageUtil {

    // --------------------------------------------------------------------------------------------
    // Endpoint messages

    /** Builds a complete endpoint message, sent out from host (heartbeat) or client (connect). Sender sends its own name. */
    public static byte[] encodeEndpointMessage(boolean hostSend, short sessionId, byte protocolVersion, byte[] hostAddressBytes,
                                               int portNumber, String senderName) {
        // 51 bytes = 4 code + 2 session + 1 version + 4 address + 4 port + 32 name (16 chars at 2
        // bytes each) + 4 END; an address array longer than 4 bytes, such as an IPv6 one,
        // overflows this buffer and throws BufferOverflowException.
        ByteBuffer bb = ByteBuffer.allocate(51);
        // One layout serves both directions; only this leading code tells a host heartbeat from a
        // client connect.
        bb.putInt(hostSend ? Codes.HOST_HEARTBEAT : Codes.CLIENT_CONNECT);
        bb.putShort(sessionId);
        bb.put(protocolVersion);
        // Written raw, with no length prefix, so the decoder's fixed 4-byte read lines up only if
        // exactly four bytes go in here.
        bb.put(hostAddressBytes);
        bb.putInt(portNumber);
        int nameLength = 16; // Max length in chars
        // Names are cut to 16 chars and shorter ones padded with char 0, so the field is always 32
        // bytes; e.g. "Desk" becomes D, e, s, k followed by 12 zero chars.
        for (int i = 0; i < nameLength; i++) { // Write name string, plus remainder padding
            if (i < senderName.length())
                bb.putChar(senderName.charAt(i));
            else
                bb.putChar((char)0);
        }
        bb.putInt(Codes.END);
        return bb.array();
    }

    /** Returns an EndpointStruct if successful, null if not.
     *  If nameIncluded = false, struct.name == null.
     */
    public static EndpointStruct decodeEndpointMessage(ByteBuffer buffer, boolean nameIncluded) {
        ((Buffer) buffer).position(4);
        // 47 is everything after the code: 2 session + 1 version + 4 address + 4 port + 32 name +
        // 4 END.
        if (buffer.remaining() < 47) {
            L.e("decode...() - TOO SHORT");
            return null;
        }
        // No expected session ID is compared here, unlike the other decoders; the received one is
        // handed back in the struct.
        short sessionId = buffer.getShort();
        byte protocolVersion = buffer.get();
        byte[] hostAddressBytes = new byte[4];
        buffer.get(hostAddressBytes);
        // Any exception from parsing the four bytes rejects the whole message with null.
        InetAddress hostAddress = null;
        try {
            hostAddress = InetAddress.getByAddress(hostAddressBytes);
        } catch (Exception e) {
            L.e("decodeEndpointMessage() - BAD DATA");
            return null;
        }
        int portNumber = buffer.getInt();
        String senderName = null;
        // When the name is not wanted, its 32 bytes are skipped instead, so the END check still
        // reads from the right offset.
        if (nameIncluded) {
            senderName = "";
            // Zero chars are dropped wherever they occur, not only at the end, so the padded
            // "Desk" from the encoder comes back as "Desk".
            for (int i = 0; i < 16; i++) {
                char c = buffer.getChar();
                if (c != (char)0)
                    senderName += c;
            }
        }
        else {
            ((Buffer) buffer).position(buffer.position() + 32);
        }
        // END is the only check on the body, so a wrong value voids every field read above.
        int endCode = buffer.getInt();
        if (endCode != Codes.END) {
            L.w("decode...() - EXPECTED END CODE IS WRONG " + endCode);
            return null;
        }
        // All is ok
        EndpointStruct struct = new EndpointStruct();
        struct.sessionId = sessionId;
        struct.protocolVersion = protocolVersion;
        struct.address = hostAddress;
        struct.port = portNumber;
        struct.name = senderName;
        return struct;
    }

    // --------------------------------------------------------------------------------------------
    // Disconnect messages

    /** Message sent out from host. */
    public static byte[] encodeHostDisconnected(short sessionId) {
        // 10 bytes = 4 code + 2 session + 4 END with no payload; the client disconnect, client
        // heartbeat, click and right-click messages share this layout.
        ByteBuffer bb = ByteBuffer.allocate(10);
        bb.putInt(Codes.HOST_DISCONNECT);
        bb.putShort(sessionId);
        bb.putInt(Codes.END);
        return bb.array();
    }

    /**
     * Returns true only when at least 6 bytes follow the code, the session ID equals the expected
     * one and END follows it; each failure logs and leaves result false.
     */
    public static boolean decodeHostDisconnected(short sessionId, ByteBuffer buffer) {
        boolean result = false;
        ((Buffer) buffer).position(4);
        // 6 = 2 session + 4 END.
        if (buffer.remaining() < 6) {
            L.e("decode...() - TOO SHORT");
        }
        else {
            short receivedSessionId = buffer.getShort();
            // A message from another session is rejected before END is read.
            if (receivedSessionId != sessionId) {
                L.w("decode...() - BAD SESSION ID (" +receivedSessionId +" vs " +sessionId +")");
            }
            else {
                int endCode = buffer.getInt();
                if (endCode != Codes.END)
                    L.w("decode...() - EXPECTED END CODE IS WRONG " + endCode);
                else
                    result = true;
            }
        }
        return result;
    }

    /** Message sent out from client. */
    public static byte[] encodeClientDisconnect(short sessionId) {
        // Same 10-byte layout as the host disconnect; only the code differs.
        ByteBuffer bb = ByteBuffer.allocate(10);
        bb.putInt(Codes.CLIENT_DISCONNECT);
        bb.putShort(sessionId);
        bb.putInt(Codes.END);
        return bb.array();
    }

    /**
     * The code at offset 0 is skipped, so picking this decoder is left to whoever has read the
     * code.
     */
    public static boolean decodeClientDisconnect(short sessionId, ByteBuffer buffer) {
        boolean result = false;
        ((Buffer) buffer).position(4);
        if (buffer.remaining() < 6) {
            L.e("decode...() - TOO SHORT");
        }
        else {
            short receivedSessionId = buffer.getShort();
            if (receivedSessionId != sessionId) {
                L.w("decode...() - BAD SESSION ID (" +receivedSessionId +" vs " +sessionId +")");
            }
            else {
                int endCode = buffer.getInt();
                if (endCode != Codes.END)
                    L.w("decode...() - EXPECTED END CODE IS WRONG " +endCode);
                else
                    result = true;
            }
        }
        return result;
    }

    // --------------------------------------------------------------------------------------------

    /** Message sent out from client, to keep the connection alive. */
    public static byte[] encodeClientHeartbeat(short sessionId) {
        // The message carries nothing but code and session ID; receiving it is the whole signal.
        ByteBuffer bb = ByteBuffer.allocate(10);
        bb.putInt(Codes.CLIENT_HEARTBEAT);
        bb.putShort(sessionId);
        bb.putInt(Codes.END);
        return bb.array();
    }

    /** Message sent out from client, to keep the connection alive. */
    public static boolean decodeClientHeartbeat(short sessionId, ByteBuffer buffer) {
        boolean result = false;
        ((Buffer) buffer).position(4);
        if (buffer.remaining() < 6) {
            L.e("decode...() - TOO SHORT");
        }
        else {
            // A heartbeat carrying another session ID fails here and is logged as a warning.
            short receivedSessionId = buffer.getShort();
            if (receivedSessionId != sessionId) {
                L.w("decode...() - BAD SESSION ID (" +receivedSessionId +" vs " +sessionId +")");
            }
            else {
                int endCode = buffer.getInt();
                if (endCode != Codes.END)
                    L.w("decode...() - EXPECTED END CODE IS WRONG " + endCode);
                else
                    result = true;
            }
        }
        return result;
    }

    // --------------------------------------------------------------------------------------------
    // User gesture messages from client device

    /** Message sent from client device. */
    public static byte[] encodeClickCommand(short sessionId) {
        // A click carries no position, only the code and session ID.
        ByteBuffer bb = ByteBuffer.allocate(10);
        bb.putInt(Codes.CLIENT_CLICK);
        bb.putShort(sessionId);
        bb.putInt(Codes.END);
        return bb.array();
    }

    /** Returns true if success */
    public static boolean decodeClickCommand(short sessionId, ByteBuffer buffer) {
        boolean result = false;
        ((Buffer) buffer).position(4);
        if (buffer.remaining() < 6) {
            L.e("decode...() - TOO SHORT");
        }
        else {
            // Same session and END checks as the disconnect decoders.
            short receivedSessionId = buffer.getShort();
            if (receivedSessionId != sessionId) {
                L.w("decode...() - BAD SESSION ID (" +receivedSessionId +" vs " +sessionId +")");
            }
            else {
                int endCode = buffer.getInt();
                if (endCode != Codes.END)
                    L.w("decode...() - EXPECTED END CODE IS WRONG " + endCode);
                else
                    result = true;
            }
        }
        return result;
    }

    // --------------------------------------------------------------------------------------------

    /** Message sent from client device. */
    public static byte[] encodeRightClickCommand(short sessionId) {
        // Same session-only layout as the click, under the right-click code.
        ByteBuffer bb = ByteBuffer.allocate(10);
        bb.putInt(Codes.CLIENT_RIGHTCLICK);
        bb.putShort(sessionId);
        bb.putInt(Codes.END);
        return bb.array();
    }

    /** Returns true if success */
    public static boolean decodeRightClickCommand(short sessionId, ByteBuffer buffer) {
        boolean result = false;
        ((Buffer) buffer).position(4);
        if (buffer.remaining() < 6) {
            L.e("decode...() - TOO SHORT");
        }
        else {
            // Same checks as decodeClickCommand.
            short receivedSessionId = buffer.getShort();
            if (receivedSessionId != sessionId) {
                L.w("decode...() - BAD SESSION ID (" +receivedSessionId +" vs " +sessionId +")");
            }
            else {
                int endCode = buffer.getInt();
                if (endCode != Codes.END)
                    L.w("decode...() - EXPECTED END CODE IS WRONG " + endCode);
                else
                    result = true;
            }
        }
        return result;
    }

    // --------------------------------------------------------------------------------------------
    // MOVE ...

    public static byte[] encodeMoveStartCommand(short sessionId, float x, float y) {
        // 18 bytes = 4 code + 2 session + 4 x + 4 y + 4 END; each float is written as its four
        // IEEE 754 bytes.
        ByteBuffer bb = ByteBuffer.allocate(18);
        bb.putInt(Codes.CLIENT_MOVESTART);
        bb.putShort(sessionId);
        bb.putFloat(x);
        bb.putFloat(y);
        bb.putInt(Codes.END);
        return bb.array();
    }

    /** A message with x and y values.
     *  Returns Float2 if success, null if not. */
    public static Float2 decodeMoveStartCommand(short sessionId, ByteBuffer buffer) {
        Float2 result = null;
        ((Buffer) buffer).position(4);
        // 14 = 2 session + 4 x + 4 y + 4 END.
        if (buffer.remaining() < 14) {
            L.e("decode...() - TOO SHORT");
        }
        else {
            short receivedSessionId = buffer.getShort();
            if (receivedSessionId != sessionId) {
                L.w("decode...() - BAD SESSION ID (" +receivedSessionId +" vs " +sessionId +")");
            }
            else {
                // x and y are read before END but only returned inside a Float2 when END matches.
                float x = buffer.getFloat();
                float y = buffer.getFloat();
                int endCode = buffer.getInt();
                if (endCode != Codes.END)
                    L.w("decode...() - EXPECTED END CODE IS WRONG " + endCode);
                else
                    result = new Float2(x, y);
            }
        }
        return result;
    }

    // --------------------------------------------------------------------------------------------

    public static byte[] encodeMoveCommand(short sessionId, float x, float y) {
        // Same 18-byte layout as the move-start message; only the code differs, so both payloads
        // decode the same way.
        ByteBuffer bb = ByteBuffer.allocate(18);
        bb.putInt(Codes.CLIENT_MOVE);
        bb.putShort(sessionId);
        bb.putFloat(x);
        bb.putFloat(y);
        bb.putInt(Codes.END);
        return bb.array();
    }

    /** A message with x and y values.
     *  Returns Float2 if success, null if not. */
    public static Float2 decodeMoveCommand(short sessionId, ByteBuffer buffer) {
        Float2 result = null;
        ((Buffer) buffer).position(4);
        // Same 14-byte requirement as decodeMoveStartCommand.
        if (buffer.remaining() < 14) {
            L.e("decode...() - TOO SHORT");
        }
        else {
            short receivedSessionId = buffer.getShort();
            if (receivedSessionId != sessionId) {
                L.w("decode...() - BAD SESSION ID (" +receivedSessionId +" vs " +sessionId +")");
            }
            else {
                float x = buffer.getFloat();
                float y = buffer.getFloat();
                int endCode = buffer.getInt();
                if (endCode != Codes.END)
                    L.w("decode...() - EXPECTED END CODE IS WRONG " + endCode);
                else
                    result = new Float2(x, y);
            }
        }
        return result;
    }

    // --------------------------------------------------------------------------------------------

    /** Message sent from client device. */
    public static byte[] encodeMoveStopFlingCommand(short sessionId, short num, float flingX, float flingY, float flingDecay) {
        // 24 bytes = 4 code + 2 session + 2 num + 4 flingX + 4 flingY + 4 decay + 4 END, sent
        // under the CLIENT_MOVEEND code.
        ByteBuffer bb = ByteBuffer.allocate(24);
        bb.putInt(Codes.CLIENT_MOVEEND);
        bb.putShort(sessionId);
        bb.putShort(num);
        bb.putFloat(flingX);
        bb.putFloat(flingY);
        bb.putFloat(flingDecay);
        bb.putInt(Codes.END);
        return bb.array();
    }

    /** Returns PointerFlingStruct if success, null if not. */
    public static PointerFlingStruct decodeMoveStopFlingCommand(short sessionId, ByteBuffer buffer) {
        PointerFlingStruct result = null;
        ((Buffer) buffer).position(4);
        // 20 = 2 session + 2 num + 12 for three floats + 4 END.
        if (buffer.remaining() < 20) {
            L.e("decode...() - TOO SHORT");
        }
        else {
            short receivedSessionId = buffer.getShort();
            if (receivedSessionId != sessionId) {
                L.w("decode...() - BAD SESSION ID (" +receivedSessionId +" vs " +sessionId +")");
            }
            else {
                // The struct is filled before END is read and set back to null if END is wrong, so
                // a caller gets either every field or nothing.
                result = new PointerFlingStruct();
                result.num = buffer.getShort();
                result.x = buffer.getFloat();
                result.y = buffer.getFloat();
                result.decay = buffer.getFloat();
                int endCode = buffer.getInt();
                if (endCode != Codes.END) {
                    L.w("decode...() - EXPECTED END CODE IS WRONG " + endCode);
                    result = null;
                }
            }
        }
        return result;
    }

    // --------------------------------------------------------------------------------------------

    public static byte[] encodeDragStartCommand(short sessionId, float x, float y) {
        // Same 18-byte x/y layout as the move messages, under CLIENT_DRAGSTART.
        ByteBuffer bb = ByteBuffer.allocate(18);
        bb.putInt(Codes.CLIENT_DRAGSTART);
        bb.putShort(sessionId);
        bb.putFloat(x);
        bb.putFloat(y);
        bb.putInt(Codes.END);
        return bb.array();
    }

    /** A message with x and y values.
     *  Returns Float2 if success, null if not. */
    public static Float2 decodeDragStartCommand(short sessionId, ByteBuffer buffer) {
        Float2 result = null;
        ((Buffer) buffer).position(4);
        // 14 = 2 session + 4 x + 4 y + 4 END.
        if (buffer.remaining() < 14) {
            L.e("decode...() - TOO SHORT");
        }
        else {
            short receivedSessionId = buffer.getShort();
            if (receivedSessionId != sessionId) {
                L.w("decode...() - BAD SESSION ID (" +receivedSessionId +" vs " +sessionId +")");
            }
            else {
                float x = buffer.getFloat();
                float y = buffer.getFloat();
                int endCode = buffer.getInt();
                if (endCode != Codes.END)
                    L.w("decode...() - EXPECTED END CODE IS WRONG " + endCode);
                else
                    result = new Float2(x, y);
            }
        }
        return result;
    }

    // --------------------------------------------------------------------------------------------

    public static byte[] encodeDragStopCommand(short sessionId, short numMoves) {
        // 12 bytes = 4 code + 2 session + 2 move count + 4 END.
        ByteBuffer bb = ByteBuffer.allocate(12);
        bb.putInt(Codes.CLIENT_DRAGSTOP);
        bb.putShort(sessionId);
        bb.putShort(numMoves);
        bb.putInt(Codes.END);
        return bb.array();
    }

    /** A message with the number of moves.
     *  Returns Short if success, null if not. */
    public static Short decodeDragStopCommand(short sessionId, ByteBuffer buffer) {
        // A boxed Short lets null mark failure while 0 stays a valid move count.
        Short result = null;
        ((Buffer) buffer).position(4);
        // 8 = 2 session + 2 count + 4 END.
        if (buffer.remaining() < 8) {
            L.e("decode...() - TOO SHORT");
        }
        else {
            short receivedSessionId = buffer.getShort();
            if (receivedSessionId != sessionId) {
                L.w("decode...() - BAD SESSION ID (" +receivedSessionId +" vs " +sessionId +")");
            }
            else {
                short num = buffer.getShort();
                int endCode = buffer.getInt();
                if (endCode != Codes.END)
                    L.w("decode...() - EXPECTED END CODE IS WRONG " + endCode);
                else
                    result = num;
            }
        }
        return result;
    }

    // --------------------------------------------------------------------------------------------

    /** Message sent from client device. */
    public static byte[] encodeDragStopClickCommand(short sessionId, short numMoves) {
        // Same 12-byte layout as the drag-stop message, under CLIENT_DRAGSTOP_CLICK.
        ByteBuffer bb = ByteBuffer.allocate(12);
        bb.putInt(Codes.CLIENT_DRAGSTOP_CLICK);
        bb.putShort(sessionId);
        bb.putShort(numMoves);
        bb.putInt(Codes.END);
        return bb.array();
    }

    /** Returns Short if success, null if not. */
    public static Short decodeDragStopClickCommand(short sessionId, ByteBuffer buffer) {
        // As in decodeDragStopCommand, null means failure and any short, 0 included, is a valid
        // count.
        Short result = null;
        ((Buffer) buffer).position(4);
        if (buffer.remaining() < 8) {
            L.e("decode...() - TOO SHORT");
        }
        else {
            short receivedSessionId = buffer.getShort();
            if (receivedSessionId != sessionId) {
                L.w("decode...() - BAD SESSION ID (" +receivedSessionId +" vs " +sessionId +")");
            }
            else {
                short num = buffer.getShort();
                int endCode = buffer.getInt();
                if (endCode != Codes.END)
                    L.w("decode...() - EXPECTED END CODE IS WRONG " + endCode);
                else
                    result = num;
            }
        }
        return result;
    }

    // --------------------------------------------------------------------------------------------

    public static byte[] encodeMouseWheelCommand(short sessionId, short ticks) {
        // 12 bytes = 4 code + 2 session + 2 tick count + 4 END; a negative count keeps its sign as
        // a two's-complement short.
        ByteBuffer bb = ByteBuffer.allocate(12);
        bb.putInt(Codes.CLIENT_SCROLL);
        bb.putShort(sessionId);
        bb.putShort(ticks);
        bb.putInt(Codes.END);
        return bb.array();
    }

    /** Message from client device.
     *  Returns number of ticks if ok, 0 if not. */
    public static short decodeMouseWheelCommand(short sessionId, ByteBuffer buffer) {
        // Failure and a real count of 0 both return 0, so a zero-tick message cannot be told apart
        // from a rejected one.
        short result = 0;
        ((Buffer) buffer).position(4);
        if (buffer.remaining() < 8) {
            L.e("decode...() - TOO SHORT");
        }
        else {
            short receivedSessionId = buffer.getShort();
            if (receivedSessionId != sessionId) {
                L.w("decode...() - BAD SESSION ID (" +receivedSessionId +" vs " +sessionId +")");
            }
            else {
                // Ticks are read before END is known to be right.
                result = buffer.getShort();
                int endCode = buffer.getInt();
                if (endCode != Codes.END) {
                    L.w("decode...() - EXPECTED END CODE IS WRONG " + endCode);
                    // Reset so that a wrong END never returns the ticks already read.
                    result = 0;
                }
            }
        }
        return result;
    }

    // --------------------------------------------------------------------------------------------

    /** Message sent from client device. */
    public static byte[] encodeScrollFlingCommand(short sessionId, float speed, float decay, float pxPerTick) {
        // 22 bytes = 4 code + 2 session + 3 floats of 4 bytes + 4 END.
        ByteBuffer bb = ByteBuffer.allocate(22);
        bb.putInt(Codes.CLIENT_SCROLLFLING);
        bb.putShort(sessionId);
        bb.putFloat(speed);
        bb.putFloat(decay);
        bb.putFloat(pxPerTick);
        bb.putInt(Codes.END);
        return bb.array();
    }

    /** Message sent from client device. Returns values if success, null if not. */
    public static ScrollFlingStruct decodeScrollFlingCommand(short sessionId, ByteBuffer buffer) {
        ScrollFlingStruct result = null;
        ((Buffer) buffer).position(4);
        // 18 = 2 session + 12 + 4 END.
        if (buffer.remaining() < 18) {
            L.e("decode...() - TOO SHORT");
        }
        else {
            short receivedSessionId = buffer.getShort();
            if (receivedSessionId != sessionId) {
                L.w("decode...() - BAD SESSION ID (" +receivedSessionId +" vs " +sessionId +")");
            }
            else {
                // The speed value lands in speedY; as in the pointer-fling decoder, the struct is
                // dropped if END is wrong.
                result = new ScrollFlingStruct();
                result.speedY = buffer.getFloat();
                result.decay = buffer.getFloat();
                result.pxPerTick = buffer.getFloat();
                int endCode = buffer.getInt();
                if (endCode != Codes.END) {
                    L.w("decode...() - EXPECTED END CODE IS WRONG " + endCode);
                    result = null;
                }
            }
        }
        return result;
    }

    // --------------------------------------------------------------------------------------------
    // Data types

    public static class Float2 {
        /**
         * Package-private, so instances come only from this package, such as from the move and
         * drag decoders.
         */
        Float2(float x, float y) {
            this.x = x;
            this.y = y;
        }
        public float x;
        public float y;
    }

    /**
     * Result of decodeEndpointMessage; name is null when the name field was skipped, and otherwise
     * has its zero padding removed.
     */
    public static class EndpointStruct {
        public short sessionId;
        public byte protocolVersion;
        public InetAddress address;
        public int port;
        public String name;
    }

    /**
     * Result of decodeMoveStopFlingCommand, with fields in wire order.
     */
    public static class PointerFlingStruct {
        public short num;
        public float x;
        public float y;
        public float decay;
    }

    /**
     * Result of decodeScrollFlingCommand; speedY holds the speed argument of
     * encodeScrollFlingCommand.
     */
    public static class ScrollFlingStruct {
        public float speedY;
        public float decay;
        public float pxPerTick;
    }
}
