package com.galrolia.trackpad.shared;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Receives and reports UDP messages using an existing UDP socket.
 * Stops when the socket throws, e.g. on error or when interrupted.
 */
public class UdpInThread extends InterruptibleThread {

   public UdpInThread(DatagramSocket socket, IInHandler inHandler) {
      _socket = socket;
      _handler = inHandler;
   }

   @Override
   public void run() {
      super.run();

      while (true) {
         // Read next incoming message...
         final byte[] data = new byte[256];
         DatagramPacket packet = new DatagramPacket(data, data.length);
         try {
            _socket.receive(packet); // blocks; throws if socket.close() is called
            if (_handler != null) {
               // Passes the whole array, not packet.getLength(), so bytes past the datagram are
               // zero.
               _handler.onReceived(data);
            }
         } catch (Exception e) {
            // Separates a stop requested through interrupt() from other failures; only the latter
            // reach onError.
            if (_interruptFlag) {
               _interruptFlag = false;
               L.v("UdpInThread - interrupted");
            }
            else {
               L.e("UdpInThread - ERROR: " + e.getLocalizedMessage());
               if (_handler != null) {
                  _handler.onError(e);
               }
            }
            // Any exception ends the loop for good. References are dropped, and the socket is not
            // closed here.
            _handler = null;
            _socket = null;
            break;
         }
      }
   }

   DatagramSocket _socket;
   IInHandler _handler;
}
