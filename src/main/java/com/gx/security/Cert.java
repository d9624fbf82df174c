package com.gx.security;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.Date;

/**
 * 授权证书（许可证）的内容。
 *
 * <p>证书文件 {@code PRODUCT_ROOT/<机器序列号>.cer} 只有一行 Base64，解码后是如下 XML（UTF-8）：</p>
 *
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;cert&gt;
 *   &lt;issuer&gt;颁发者（出错提示里让用户联系的单位）&lt;/issuer&gt;
 *   &lt;product&gt;OBE&lt;/product&gt;
 *   &lt;version&gt;V7.0&lt;/version&gt;
 *   &lt;certType&gt;OFFICIAL&lt;/certType&gt;                 （TRIAL 或 OFFICIAL）
 *   &lt;issuedDate&gt;2024-01-01 00:00:00&lt;/issuedDate&gt;      （可省略）
 *   &lt;expiresDate&gt;2025-12-31 23:59:59&lt;/expiresDate&gt;
 *   &lt;mac&gt;AA-BB-CC-DD-EE-FF&lt;/mac&gt;                   （可省略；可列多个，本机 MAC 须包含在内）
 *   &lt;motherBoardSN&gt;主板序列号&lt;/motherBoardSN&gt;           （可省略；本机序列号须包含在内）
 *   &lt;signature&gt;DSA 签名的十六进制&lt;/signature&gt;
 * &lt;/cert&gt;
 * </pre>
 *
 * <p>日期格式为 {@code yyyy-MM-dd HH:mm:ss}，按北京时间（UTC+8）解释。元素的文本去掉首尾空白后使用；
 * 空元素与缺省的元素相同（值为 {@code null}）。</p>
 *
 * <p>签名（{@link CertEnum#SIGN_RNG_NAME}，厂商私钥）覆盖的数据见 {@link #getSignnatureData()}。</p>
 */
public class Cert {

	/** 证书日期的文本格式，XML 与签名数据都用它。 */
	static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/** 证书日期所在的时区：北京时间。 */
	static final ZoneOffset DATE_ZONE = ZoneOffset.ofHours(8);

	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss")
			.withResolverStyle(ResolverStyle.STRICT);

	/**
	 * 签名数据中各字段的顺序与名称，也是 XML 子元素的名称（signature 除外）。只在这里定义一次。
	 */
	private static final String[] SIGNED_FIELDS = { "issuer", "product", "version", "certType", "issuedDate",
			"expiresDate", "mac", "motherBoardSN" };

	/** 证书类型。 */
	public enum CertType {
		/** 试用：不绑定机器（不校验 MAC 与主板序列号），仍校验签名与有效期。 */
		TRIAL("TRIAL", "试用版"),
		/** 正式：绑定证书中写明的机器。 */
		OFFICIAL("OFFICIAL", "正式版");

		private final String type;
		private final String name;

		CertType(String type, String name) {
			this.type = type;
			this.name = name;
		}

		/** XML 中 certType 元素的取值。 */
		public String getType() {
			return type;
		}

		/** 中文名称。 */
		public String getName() {
			return name;
		}

		/** 按 XML 取值查找；不认识的取值返回 {@code null}。 */
		public static CertType fromType(String type) {
			if (type == null) {
				return null;
			}
			for (CertType t : values()) {
				if (t.type.equalsIgnoreCase(type.trim())) {
					return t;
				}
			}
			return null;
		}
	}

	private final String issuer;
	private final String product;
	private final String version;
	private final CertType certType;
	private final Date issuedDate;
	private final Date expiresDate;
	private final String mac;
	private final String motherBoardSN;
	private final String signature;

	Cert(String issuer, String product, String version, CertType certType, Date issuedDate, Date expiresDate,
			String mac, String motherBoardSN, String signature) {
		this.issuer = issuer;
		this.product = product;
		this.version = version;
		this.certType = certType;
		this.issuedDate = copy(issuedDate);
		this.expiresDate = copy(expiresDate);
		this.mac = mac;
		this.motherBoardSN = motherBoardSN;
		this.signature = signature;
	}

	public String getIssuer() {
		return issuer;
	}

	public String getProduct() {
		return product;
	}

	public String getVersion() {
		return version;
	}

	public CertType getCertType() {
		return certType;
	}

	/** 颁发时间；证书未写明时为 {@code null}。 */
	public Date getIssuedDate() {
		return copy(issuedDate);
	}

	/** 到期时间。 */
	public Date getExpiresDate() {
		return copy(expiresDate);
	}

	/** 授权的 MAC（{@code XX-XX-XX-XX-XX-XX}，可多个）；不绑定 MAC 时为 {@code null}。 */
	public String getMac() {
		return mac;
	}

	/** 授权的主板序列号；不绑定主板时为 {@code null}。 */
	public String getMotherBoardSN() {
		return motherBoardSN;
	}

	/** 签名的十六进制文本；未签名时为 {@code null}。 */
	public String getSignature() {
		return signature;
	}

	/**
	 * 被签名的数据：按 {@link #SIGNED_FIELDS} 的顺序，每个字段一行 {@code 名称=值\n}，整体按 UTF-8 编码。
	 * 值为 XML 中去掉首尾空白的文本，缺省字段的值为空串，certType 为 {@link CertType#getType()}，
	 * 日期按 {@link #DATE_PATTERN}（北京时间）书写。例如：
	 *
	 * <pre>
	 * issuer=某某公司
	 * product=OBE
	 * version=V7.0
	 * certType=OFFICIAL
	 * issuedDate=2024-01-01 00:00:00
	 * expiresDate=2025-12-31 23:59:59
	 * mac=AA-BB-CC-DD-EE-FF
	 * motherBoardSN=
	 * </pre>
	 */
	public byte[] getSignnatureData() {
		String[] values = { issuer, product, version, certType == null ? null : certType.getType(),
				formatDate(issuedDate), formatDate(expiresDate), mac, motherBoardSN };
		StringBuilder data = new StringBuilder();
		for (int i = 0; i < SIGNED_FIELDS.length; i++) {
			data.append(SIGNED_FIELDS[i]).append('=').append(values[i] == null ? "" : values[i]).append('\n');
		}
		return data.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** 按 {@link #DATE_PATTERN}（北京时间）书写日期；{@code null} 得 {@code null}。 */
	static String formatDate(Date date) {
		if (date == null) {
			return null;
		}
		return LocalDateTime.ofInstant(date.toInstant(), DATE_ZONE).format(DATE_FORMAT);
	}

	/** 按 {@link #DATE_PATTERN}（北京时间）解析日期。 */
	static Date parseDate(String text) throws DateTimeParseException {
		Instant instant = LocalDateTime.parse(text.trim(), DATE_FORMAT).toInstant(DATE_ZONE);
		return Date.from(instant);
	}

	private static Date copy(Date date) {
		return date == null ? null : new Date(date.getTime());
	}

	@Override
	public String toString() {
		return "Cert[issuer=" + issuer + ", product=" + product + ", version=" + version + ", certType="
				+ (certType == null ? null : certType.getType()) + ", issuedDate=" + formatDate(issuedDate)
				+ ", expiresDate=" + formatDate(expiresDate) + ", mac=" + mac + ", motherBoardSN=" + motherBoardSN
				+ "]";
	}
}
