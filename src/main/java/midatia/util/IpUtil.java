package midatia.util;

import com.galrolia.trackpad.shared.L;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class IpUtil 
{
	/** Gets the first non-loopback IPv4 address as a string **/
	public static String getIPAddressAsString() {
	    InetAddress ip = IpUtil.getIPAddress();
	    if (ip == null) {
	    	return null;
	    }
	    String ipString = ip.getHostAddress();
	    if (InetAddressUtils.isIPv4Address(ipString)==false) {
	    	L.w("IS IPV6 - DO THIS LATER");
	    	return null;
	    }
	    return ipString;
	}
	     
	/** Gets the first IPv4 address that is not a loopback address **/
	public static InetAddress getIPAddress() {
	    try {
	        // The first match in the platform's listing order wins, so on a device with several
	        // networks the result depends on that order.
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces) {
	            List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
	            for (InetAddress addr : addrs) {
	                if (!addr.isLoopbackAddress()) {
	                	if ( addr instanceof Inet4Address ) {
	                		return addr;
		                }
	                }
	            }
	        }
	    } catch (SocketException e) {
	    	// A socket error is logged and treated like no match, returning null.
	    	L.i("IpUtil.getIPAddress() - failed " + e.getMessage());
	    }
	    return null;		
	}


    /**
     * Returns the first three octets of an ipv4 address (as int, 0-255)
     * as a string ending in a "."
     *
     * ie, 192.168.1.1 -> "192.168.1."
     */
    public static String ipStringWithoutLastOctet(Inet4Address ip) {
        byte[] bytes = ip.getAddress();
        String str = "";
        // & 0xFF turns Java's signed byte into 0-255. For example, byte -64 becomes 192.
        str += (bytes[0] & 0xFF) + ".";
        str += (bytes[1] & 0xFF) + ".";
        str += (bytes[2] & 0xFF) + ".";
        return str;
    }
	
}
