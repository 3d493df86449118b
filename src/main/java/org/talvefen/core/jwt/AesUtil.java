package org.talvefen.core.jwt;

import cn.hutool.crypto.SecureUtil;

import java.nio.charset.StandardCharsets;

/**
 * AES 工具类
 *
 */
public class AesUtil {

	/**
	 * AES 加密（AES/ECB/PKCS5Padding）
	 *
	 * @param content 明文
	 * @param aesKey  密钥（16、24 或 32 字节）
	 * @return Base64 编码的密文
	 */
	public static String aesEncrypt(String content, String aesKey) {
		return SecureUtil.aes(aesKey.getBytes(StandardCharsets.UTF_8)).encryptBase64(content);
	}

}
