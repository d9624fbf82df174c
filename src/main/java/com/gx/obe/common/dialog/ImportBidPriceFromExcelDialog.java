/*
 * Gives the general Excel import dialog a bid-price title and its own listener subtype; choosing
 * the template and file, reading and previewing all come from ImportFromExcelDialog.
 */
package com.gx.obe.common.dialog;

import com.gx.obe.report.poi.Excel;

import org.eclipse.swt.widgets.Shell;

/**
 * 从 Excel 导入投标报价：按调用方生成的报价模板（投标人名称、各报价项）导入，
 * 读出的数据交给 ImportListener（见 ImportFromExcelDialog）
 */
public class ImportBidPriceFromExcelDialog extends ImportFromExcelDialog {

	public ImportBidPriceFromExcelDialog(Shell parentShell, Excel excel, ImportListener importListener) {
		super(parentShell, excel, importListener);
		setTitle("导入投标报价");
	}

	/** 接收从 Excel 读出的报价数据 */
	public interface ImportListener extends ImportFromExcelDialog.ImportListener {
	}
}
