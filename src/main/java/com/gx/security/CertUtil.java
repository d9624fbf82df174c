/*
 * Turns a licence file's text into a Cert in two steps. decodeBase64 strips whitespace and BOMs
 * and decodes the remainder to UTF-8 XML. fromXML parses that XML with the DOM builder from
 * newDocumentBuilder and maps each child element of the cert root to a field by name. decodeHex
 * turns signature text into bytes. Encoding faults surface as IllegalArgumentException and XML
 * content faults as CertificateException, each with a message the user can read.
 */
package com.gx.security;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * 授权证书的编码工具：Base64、十六进制、证书 XML（格式见 {@link Cert}）。
 */
public final class CertUtil {

	/** 证书 XML 的根元素。 */
	static final String ROOT_ELEMENT = "cert";

	/** 签名元素。 */
	static final String SIGNATURE_ELEMENT = "signature";

	private CertUtil() {
	}

	/**
	 * 把一行 Base64 解码为 UTF-8 文本。忽略其中的空白和开头的 BOM。
	 *
	 * @throws IllegalArgumentException 为空或不是有效的 Base64
	 */
	public static String decodeBase64(String base64) {
		if (base64 == null) {
			throw new IllegalArgumentException("授权证书内容为空");
		}
		// Stripping comes before the emptiness check, so input made only of spaces, line breaks or
		// BOMs counts as empty; it also lets wrapped Base64 decode, since the basic decoder
		// rejects any character outside its alphabet.
		String text = stripWhitespace(base64);
		if (text.isEmpty()) {
			throw new IllegalArgumentException("授权证书内容为空");
		}
		try {
			// The decoded bytes are always read as UTF-8, whatever encoding the XML declaration
			// names.
			return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("授权证书内容不是有效的Base64编码", e);
		}
	}

	/**
	 * 十六进制文本转字节，大小写均可，忽略空白。
	 *
	 * @throws IllegalArgumentException 为空、长度为奇数或含非十六进制字符
	 */
	public static byte[] decodeHex(String hex) {
		if (hex == null) {
			throw new IllegalArgumentException("十六进制数据为空");
		}
		String text = stripWhitespace(hex);
		if (text.isEmpty()) {
			throw new IllegalArgumentException("十六进制数据为空");
		}
		// Rejecting odd lengths up front keeps the index 2 * i + 1 inside the text on every pass
		// of the loop.
		if (text.length() % 2 != 0) {
			throw new IllegalArgumentException("十六进制数据长度不正确");
		}
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(text.charAt(2 * i), 16);
			int low = Character.digit(text.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("十六进制数据含有非法字符");
			}
			// Example: "7f" gives high 7 and low 15, so (7 << 4) | 15 = 127; "a0" gives 160, which
			// the byte cast stores as -96.
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}

	/**
	 * 解析证书 XML（JDK DOM，不处理 DTD 与外部实体）。只检查格式；签名、有效期和机器由
	 * {@link CertValidator} 校验。
	 *
	 * @throws CertificateException XML 格式错误、根元素不对、元素重复、缺少 issuer / certType / expiresDate、
	 *                              证书类型或日期无法识别、字段含换行
	 */
	public static Cert fromXML(String xml) throws CertificateException {
		if (xml == null || xml.trim().isEmpty()) {
			throw new CertificateException("授权证书内容为空");
		}
		Document document;
		try {
			// Trimming matters because any whitespace before the XML declaration would make the
			// parse fail.
			document = newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
		} catch (SAXException | IOException e) {
			throw new CertificateException("授权证书内容不是有效的XML（" + e.getMessage() + "）", e);
		}
		Element root = document.getDocumentElement();
		// Namespace awareness is off, so the name is compared literally and a prefixed root such
		// as x:cert is rejected.
		if (!ROOT_ELEMENT.equals(root.getNodeName())) {
			throw new CertificateException("授权证书内容格式错误：根元素应为 <" + ROOT_ELEMENT + ">，实为 <"
					+ root.getNodeName() + ">");
		}
		Map<String, String> fields = new HashMap<>();
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String name = child.getNodeName();
			// containsKey also finds keys stored with a null value, so an empty element followed
			// by a filled one of the same name is still reported as a duplicate.
			if (fields.containsKey(name)) {
				throw new CertificateException("授权证书内容格式错误：元素 <" + name + "> 重复");
			}
			String value = child.getTextContent();
			value = value == null ? null : value.trim();
			// Signed data is one name=value line per field, so a line break inside a value would
			// change the lines that were signed. The signature is exempt because decodeHex ignores
			// whitespace.
			if (value != null && !SIGNATURE_ELEMENT.equals(name)
					&& (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0)) {
				throw new CertificateException("授权证书内容格式错误：元素 <" + name + "> 含有换行");
			}
			// Empty text is stored as null, so an empty element reads the same as a missing one.
			// Unknown element names are kept in the map but never read.
			fields.put(name, value == null || value.isEmpty() ? null : value);
		}

		String issuer = fields.get("issuer");
		if (issuer == null) {
			throw new CertificateException("授权证书内容格式错误：缺少颁发者（issuer）");
		}
		String typeText = fields.get("certType");
		if (typeText == null) {
			throw new CertificateException("授权证书内容格式错误：缺少证书类型（certType）");
		}
		// fromType trims and ignores case, so "official" is accepted; the Cert then keeps the
		// enum, and signed data uses the canonical "OFFICIAL".
		Cert.CertType certType = Cert.CertType.fromType(typeText);
		if (certType == null) {
			throw new CertificateException("授权证书内容格式错误：无法识别的证书类型 " + typeText);
		}
		String expiresText = fields.get("expiresDate");
		if (expiresText == null) {
			throw new CertificateException("授权证书内容格式错误：缺少到期时间（expiresDate）");
		}
		Date expiresDate = parseDate("expiresDate", expiresText);
		String issuedText = fields.get("issuedDate");
		Date issuedDate = issuedText == null ? null : parseDate("issuedDate", issuedText);

		return new Cert(issuer, fields.get("product"), fields.get("version"), certType, issuedDate, expiresDate,
				fields.get("mac"), fields.get("motherBoardSN"), fields.get(SIGNATURE_ELEMENT));
	}

	/**
	 * Cert.parseDate resolves strictly, so a nonexistent day of the month or an hour of 24 fails
	 * here instead of rolling over.
	 */
	private static Date parseDate(String name, String text) throws CertificateException {
		try {
			return Cert.parseDate(text);
		} catch (DateTimeParseException e) {
			throw new CertificateException("授权证书内容格式错误：" + name + " 应为 " + Cert.DATE_PATTERN + " 格式，实为 "
					+ text, e);
		}
	}

	private static DocumentBuilder newDocumentBuilder() throws CertificateException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// Any DOCTYPE is a fatal parse error, so no entity declaration or external resource is
			// ever read.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			factory.setNamespaceAware(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Errors are rethrown instead of being reported and skipped, so every parse problem
			// reaches the catch in fromXML.
			builder.setErrorHandler(new ErrorHandler() {
				@Override
				public void warning(SAXParseException e) {
				}

				@Override
				public void error(SAXParseException e) throws SAXException {
					throw e;
				}

				@Override
				public void fatalError(SAXParseException e) throws SAXException {
					throw e;
				}
			});
			return builder;
		} catch (ParserConfigurationException e) {
			throw new CertificateException("无法创建XML解析器：" + e.getMessage(), e);
		}
	}

	/**
	 * U+FEFF is removed wherever it occurs, not only at the start; Character.isWhitespace does not
	 * cover the no-break space U+00A0, which is kept.
	 */
	private static String stripWhitespace(String text) {
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c != '\uFEFF' && !Character.isWhitespace(c)) {
				result.append(c);
			}
		}
		return result.toString();
	}
}
