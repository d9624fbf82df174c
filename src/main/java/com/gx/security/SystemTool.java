package com.gx.security;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * 本机网络信息。
 */
public final class SystemTool {

	private SystemTool() {
	}

	/**
	 * 本机第一个非回环的 IPv4 地址（按网卡顺序，只看已启用的网卡；链路本地地址 169.254.x.x 排在最后）。
	 * 没有时为 {@code 127.0.0.1}。
	 */
	public static String getIp() {
		String linkLocal = null;
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!(address instanceof Inet4Address) || address.isLoopbackAddress()) {
						continue;
					}
					if (address.isLinkLocalAddress()) {
						if (linkLocal == null) {
							linkLocal = address.getHostAddress();
						}
						continue;
					}
					return address.getHostAddress();
				}
			}
		} catch (SocketException | RuntimeException e) {
			// 读不到网卡
		}
		// After an enumeration failure, a link-local address found before it is still returned.
		return linkLocal != null ? linkLocal : "127.0.0.1";
	}
}
