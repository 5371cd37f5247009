package com.galrolia.trackpad.shared;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages send queue.
 */
public class UdpOutThread extends InterruptibleThread {

	public UdpOutThread(DatagramSocket socket, IOutHandler handler) {
        _socket = socket;
        _handler = handler;
        _sendQueue = new ArrayList<PacketVo>();
	}

	/**
	 * Blocks in wait() while the queue is empty, until send() notifies. Any exception from wait()
	 * ends the thread for good: the queue is cleared and the handler and socket are dropped.
	 */
	public void run() {

        while ( true ) {
            // Waits until notified by send(), or until interrupted
            synchronized (this) {
                try {
                    while (_sendQueue.isEmpty()) wait();
                } catch (Exception e) {
                    // A set _interruptFlag marks a requested stop, which is only logged. Any other
                    // exception is reported to the handler.
                    if ( _interruptFlag ) {
                        _interruptFlag = false;
                        L.v("UdpOutThread - interrupted");
                    }
                    else {
                        L.e("UdpOutThread - ERROR: " + e.getLocalizedMessage());
                        _handler.onError(e);
                    }
                    _sendQueue.clear();
                    _handler = null;
                    _socket = null;
                    return;
                }
            }
            // When woken up, send all items in the queue
            synchronized (this) {
                while ( _sendQueue.size() > 0 ) {
                    // remove(0) sends packets in the order they were queued.
                    PacketVo vo = _sendQueue.remove(0);
                    DatagramPacket sendPacket = new DatagramPacket(vo.bytes, vo.bytes.length, vo.address, vo.port);
                    try {
                        // The lock is held while sending, so callers of send() block until the
                        // queue drains. A packet that fails is dropped, not retried, and the loop
                        // goes on.
                        _socket.send(sendPacket);
                    } catch (IOException e) {
                        L.e("UdpOutThread - SEND ERROR " + e.getLocalizedMessage());
                        if (_handler != null) {
                            _handler.onError(e);
                        }
                    }
                }
            }
        }
    }

    /**
	 * Send a message to the specified IP and port 
	 */
	public void send(InetAddress address, int port, byte[] message) {
		// Put it on the send queue to be picked up by the sender thread
		PacketVo vo = new PacketVo();
		vo.address= address;
		vo.port = port;
		// The array is stored, not copied, so changing it before it is sent changes the packet.
		vo.bytes = message;
		synchronized(this) {
			_sendQueue.add( vo );
			notify(); 
		}
	}

    /**
     * This method is for situations where the consumer is okay with sending the message immediately
     * (and thus without receiving back an error code in its callback).
     */
    public boolean sendUnmanaged(InetAddress address, int port, byte[] message) {
        // Runs on the caller's thread and skips the queue, so this packet may go out ahead of
        // packets still queued.
        DatagramPacket sendPacket = new DatagramPacket(message, message.length, address, port);
        try {
            _socket.send(sendPacket);
            return true;
        } catch (IOException e) {
            L.e("UdpOutThread.sendUnmanaged() - SEND ERROR " + e.getLocalizedMessage());
            return false;
        }
    }

    // --------------------------------------------------------------------------------------------

    private class PacketVo {
        InetAddress address;
        int port;
        byte[] bytes;
    }

    // --------------------------------------------------------------------------------------------

    private List<PacketVo> _sendQueue;
    private DatagramSocket _socket;
    private IOutHandler _handler;
}
