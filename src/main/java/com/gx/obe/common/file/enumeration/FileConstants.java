/*
 * Builds every local folder path from one product root, read once when the class is initialised.
 * Every folder constant and path method ends with the separator, so names can be appended
 * directly, as BidFile does with BILL plus a suffix. Project data sits under files/<tenderId>/ in
 * bidding, bid/<supplierId> and report. The constants that use PRODUCT_ROOT rely on it being
 * declared above them.
 */
package com.gx.obe.common.file.enumeration;

import java.io.File;

/**
 * 文件目录与文件名常量
 */
public class FileConstants {

	/** 产品根目录：系统属性 obe.productRoot，默认为用户目录下的 .obe-management，以分隔符结尾 */
	public static final String PRODUCT_ROOT = productRoot();

	/** 资源目录（相对产品根目录） */
	public static final String RESOURCE_FOLDER = "resource";

	/** 授权证书公钥文件 */
	public static final String LICENSE_PUBKEY_PATH = PRODUCT_ROOT + RESOURCE_FOLDER + File.separator + "license.pub";

	/** 临时目录 */
	public static final String TEMP_FOLDER = PRODUCT_ROOT + "temp" + File.separator;

	/**
	 * Same value as TEMP_FOLDER.
	 */
	public static final String TEMP_PATH = TEMP_FOLDER;

	/** 项目文件目录 */
	public static final String PROJECT_FILE_FOLDER = PRODUCT_ROOT + "files" + File.separator;

	/** 默认评标步骤模板目录（相对安装目录） */
	public static final String DEFAULT_EVALUATION_STEP_FOLDER = "evaluationStep";

	/** 评标报告目录名 */
	public static final String REPORT_FILE_FOLDER = "report";

	/** 评标纪律文件名前缀 */
	public static final String EVAL_DISCIPLINE = "EVAL_DISCIPLINE";

	public static final String DOC = ".doc";
	public static final String DOCX = ".docx";
	public static final String PDF = ".pdf";
	public static final String XML = ".xml";
	/** 投标文件后缀 */
	public static final String EZB = ".ezb";
	/** 评审因素文件名 */
	public static final String PSZB_XML = "pszb.xml";
	/** 工程量清单文件名 */
	public static final String BILL_XML = "bill.xml";
	/** 工程量清单文件名（不带后缀） */
	public static final String BILL = "bill";

	/**
	 * Runs only during static initialisation, so changing obe.productRoot later has no effect;
	 * "/data/obe" becomes "/data/obe/".
	 */
	private static String productRoot() {
		String root = System.getProperty("obe.productRoot", System.getProperty("user.home") + File.separator + ".obe-management");
		return root.endsWith(File.separator) ? root : root + File.separator;
	}

	/** 招标文件目录 */
	public static String getBiddingFilePath(String tenderId) {
		return PROJECT_FILE_FOLDER + tenderId + File.separator + "bidding" + File.separator;
	}

	/** 投标人的投标文件目录 */
	public static String getBidFilePath(String tenderId, String supplierId) {
		// For example, tender T1 and supplier S1 give PRODUCT_ROOT + "files/T1/bid/S1/" on Unix.
		return PROJECT_FILE_FOLDER + tenderId + File.separator + "bid" + File.separator + supplierId + File.separator;
	}

	/** 评标报告目录 */
	public static String getReportFilePath(String tenderId) {
		return PROJECT_FILE_FOLDER + tenderId + File.separator + REPORT_FILE_FOLDER + File.separator;
	}
}
