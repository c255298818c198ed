package com.lc.ibps.base.core.encrypt;

import cn.hutool.crypto.digest.DigestUtil;

/**
 * 加密工具
 */
public class EncryptUtil {

	/**
	 * @return lower-case hex MD5
	 */
	public static String encryptMd5(byte[] data) {
		// MD5 digests are 16 bytes, so the result is always 32 hex characters.
		return DigestUtil.md5Hex(data);
	}
}
