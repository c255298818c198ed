package com.lc.ibps.cloud.util;

/**
 * IPv4 地址工具
 */
public class IpV4Util {

	/**
	 * @return the address "a.b.c.d" as an int
	 */
	public static int getIpV4Value(String ip) {
		int value = 0;
		for (String part : ip.trim().split("\\.")) {
			value = (value << 8) | Integer.parseInt(part);
		}
		return value;
	}

	/**
	 * @return whether both addresses are equal under the mask
	 */
	public static boolean checkSameSegment(String ip, int mask, String otherIp) {
		return (getIpV4Value(ip) & mask) == (getIpV4Value(otherIp) & mask);
	}
}
