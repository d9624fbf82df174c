package com.gx.obe.common.file.entity;

import com.gx.obe.common.file.enumeration.FileConstants;

import java.io.File;

/**
 * 投标人的投标文件：解密（或导入）后放在投标人的投标文件目录中，工程量清单为其中的 bill 文件
 */
public class BidFile {

	/**
	 * 投标人的工程量清单文件（不一定存在）
	 * @param tenderId 项目（标段）主键
	 * @param supplierId 投标人主键
	 * @param suffix 文件后缀，如 FileConstants.XML
	 */
	public static File getSupplierBidBillFile(String tenderId, String supplierId, String suffix) {
		return new File(FileConstants.getBidFilePath(tenderId, supplierId) + FileConstants.BILL + suffix);
	}
}
