package midatia.appropriated;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkUtil {

	/**
	 * The broadcast address of the Wi-Fi network (ip & netmask | ~netmask), or null when Wi-Fi
	 * has no address. DhcpInfo holds its addresses with the first octet in the lowest byte.
	 */
	public static InetAddress getWifiBroadcastAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi == null ? null : wifi.getDhcpInfo();
		if (dhcp == null || dhcp.ipAddress == 0) {
			return null;
		}
		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++) {
			quads[k] = (byte) (broadcast >> (k * 8));
		}
		try {
			return InetAddress.getByAddress(quads);
		} catch (UnknownHostException e) {
			return null;
		}
	}
}
