package com.gx.security;

/**
 * 授权证书使用的算法名称。厂商公钥是 1024 位 DSA 密钥（X.509 编码），与之配套的签名算法是 SHA1withDSA。
 */
public final class CertEnum {

	/** 公钥的密钥算法，用于 {@link java.security.KeyFactory#getInstance(String)}。 */
	public static final String KEY_INIT_CODE = "DSA";

	/** 证书签名算法，用于 {@link java.security.Signature#getInstance(String)}。 */
	public static final String SIGN_RNG_NAME = "SHA1withDSA";

	private CertEnum() {
	}
}
