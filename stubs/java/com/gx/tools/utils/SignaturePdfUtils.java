/*
 * 替身（stand-in）：代替厂商签章库中的 com.gx.tools.utils.SignaturePdfUtils（PDF 签章：CA 证书签章、手写签名板、
 * BJCA/CFCA 手机扫码签名）。真实的签名板、扫码签名服务与 PDF 签章引擎在此无法获得：签章方式照旧从配置项读取；
 * 签章时不改动 PDF 原有内容，只在文件末尾追加一行 PDF 注释，记下签章方式、签章人与时间（阅读器忽略注释）。
 */
package com.gx.tools.utils;

import com.gx.obe.config.utils.PropertiesUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * PDF 签章
 */
public class SignaturePdfUtils {

	private static final Logger LOG = Logger.getLogger(SignaturePdfUtils.class);

	/** 签章注释的开头 */
	private static final String SIGNATURE_MARK = "%GX-SIGNATURE ";

	/**
	 * 启用的签章方式：key 为 CA（CA 签章）、HAND（手写签名）、SAOMA（扫码签名），value 为厂商，
	 * 分别来自配置项 caSignaturePdf、handSignaturePdf、saomaSignaturePdf，为空的不启用
	 */
	public static Map<String, String> getSignaturePdfMap() {
		Map<String, String> signaturePdfMap = new LinkedHashMap<String, String>();
		putSignaturePdf(signaturePdfMap, "CA", "caSignaturePdf");
		putSignaturePdf(signaturePdfMap, "HAND", "handSignaturePdf");
		putSignaturePdf(signaturePdfMap, "SAOMA", "saomaSignaturePdf");
		return signaturePdfMap;
	}

	private static void putSignaturePdf(Map<String, String> signaturePdfMap, String signaturePdfKey, String propertyKey) {
		String value = PropertiesUtils.getProperty(propertyKey, "").trim();
		if (value.length() > 0) {
			signaturePdfMap.put(signaturePdfKey, value);
		}
	}

	/**
	 * 在 PDF 文件上签章
	 * @param pdfPath PDF 文件
	 * @param signaturePdfType 签章厂商
	 * @param signer 签章人
	 * @return 是否签章成功：文件不存在或不是 PDF 时失败
	 */
	public static boolean signPdf(String pdfPath, String signaturePdfType, String signer) {
		File pdfFile = new File(pdfPath);
		if (!pdfFile.isFile() || !isPdf(pdfFile)) {
			LOG.warn("不是 PDF 文件，不能签章：" + pdfPath);
			return false;
		}
		String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		String line = "\n" + SIGNATURE_MARK + signaturePdfType + " " + signer + " " + time + "\n";
		try (OutputStream out = new FileOutputStream(pdfFile, true)) {
			out.write(line.getBytes(StandardCharsets.UTF_8));
			LOG.info(signaturePdfType + " 签章（替身，无签章设备）：" + signer + " 签 " + pdfFile.getName());
			return true;
		} catch (IOException e) {
			LOG.error("签章失败：" + pdfPath, e);
			return false;
		}
	}

	/** 文件以 %PDF 开头 */
	private static boolean isPdf(File file) {
		byte[] head = new byte[4];
		try (InputStream in = Files.newInputStream(file.toPath())) {
			return in.read(head) == 4 && "%PDF".equals(new String(head, StandardCharsets.ISO_8859_1));
		} catch (IOException e) {
			return false;
		}
	}
}
