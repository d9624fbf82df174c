package hyperledger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 替身：复星区块链（中招公信链）SDK 的 FosunBlockChain。真正的 SDK 用机构私钥签名、由链上服务算文件摘要；
 * 这里不连网络：FB901 的“签名”为 SHA-256(code + param) 的十六进制，FB902 在本机算文件的 MD5，
 * 按 SDK 的应答格式 {"msg":"{\"md5\":\"...\"}"} 返回。
 */
public class FosunBlockChain {

	/** 结构化数据签名 */
	public static String FB901(String code, String param) throws NoSuchAlgorithmException, IOException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		return hex(digest.digest((code + param).getBytes(StandardCharsets.UTF_8)));
	}

	/** 文件摘要：{"msg":"{\"md5\":\"文件的 MD5\"}"}；url 为链服务地址（替身不用） */
	public static String FB902(File file, String url) throws NoSuchAlgorithmException, IOException, CloneNotSupportedException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[64 * 1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				digest.update(buffer, 0, n);
			}
		}
		return "{\"msg\":\"{\\\"md5\\\":\\\"" + hex(digest.digest()) + "\\\"}\"}";
	}

	private static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
