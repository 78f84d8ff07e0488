package com.elbero.sdd.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * 取本机IP地址
 */
public class IpUtils {

	/**
	 * 本机IPv4地址：先取wifi的，否则取网络接口上的，都没有时返回0.0.0.0
	 * 
	 * @param context
	 * @return
	 */
	public static String getIpAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wifi != null && wifi.isWifiEnabled()) {
			int ip = wifi.getConnectionInfo().getIpAddress();
			if (ip != 0) {
				return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "."
						+ (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
			}
		}
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface
					.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni
						.getInetAddresses())) {
					if (!address.isLoopbackAddress()
							&& address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return "0.0.0.0";
	}
}
