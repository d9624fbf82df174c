/*
 * Splits the view into a supplier list and a file table. The constructor reads the project from
 * the parent's data, builds both panes and loads the suppliers, selecting the first so its files
 * show at once. Selecting a supplier reloads the files from that supplier's bid-file path;
 * double-clicking a file launches it with its system program, and a warning appears if none opens
 * it. Each table item carries its Supplier or File as data, which the handlers read back.
 */
package com.gx.obe.common.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.common.widget.utils.DialogLayoutUtils;
import com.gx.obe.util.utils.FileUtils;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.SupplierService;
import com.swtdesigner.SWTResourceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * 查阅投标文件：左边是标段的投标人，右边是所选投标人投标文件目录中的文件，双击用系统程序打开。
 * 父容器的 data：tenderProjectEntity（标段）
 */
public class BrowseBidFileComposite extends Composite {

	private TenderProjectEntity tenderProjectEntity;
	private List<Supplier> supplierList;
	private Table supplierTable;
	private Table fileTable;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public BrowseBidFileComposite(Composite parent, int style) {
		super(parent, style);
		// The parent must carry tenderProjectEntity before construction, since loadSuppliers
		// dereferences it.
		tenderProjectEntity = (TenderProjectEntity) parent.getData("tenderProjectEntity");
		setLayout(new FillLayout());

		SashForm sashForm = new SashForm(this, SWT.HORIZONTAL);

		supplierTable = createTable(sashForm, "投标人");
		supplierTable.addListener(SWT.Selection, e -> loadBidFiles());

		fileTable = createTable(sashForm, "投标文件（双击打开）");
		fileTable.setHeaderVisible(true);
		fileTable.setLinesVisible(true);
		String[] titles = { "文件名称", "大小", "修改时间" };
		int[] widths = { 320, 100, 170 };
		for (int i = 0; i < titles.length; i++) {
			DialogLayoutUtils.addColumn(fileTable, titles[i], widths[i], SWT.LEFT);
		}
		fileTable.addListener(SWT.DefaultSelection, e -> openBidFile());

		// Weights of 1 to 2 give the supplier pane a third of the width.
		sashForm.setWeights(new int[] { 1, 2 });

		loadSuppliers();
	}

	/** 分栏中的一栏：上面是标题，下面是占满的表格 */
	private Table createTable(SashForm sashForm, String title) {
		Composite composite = new Composite(sashForm, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		Label titleLabel = new Label(composite, SWT.NONE);
		titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		titleLabel.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.BOLD));
		titleLabel.setForeground(ColorConstants.FONT_BLACK_COLOR);
		titleLabel.setText(title);
		Table table = new Table(composite, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		table.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NONE));
		return table;
	}

	private void loadSuppliers() {
		supplierList = new SupplierService().getSupplierList(tenderProjectEntity.getId());
		for (Supplier supplier : supplierList) {
			TableItem item = new TableItem(supplierTable, SWT.NONE);
			item.setText(supplier.getSupplierName());
			item.setData(supplier);
		}
		// A programmatic select sends no Selection event in SWT, so the files are loaded
		// explicitly.
		if (!supplierList.isEmpty()) {
			supplierTable.select(0);
			loadBidFiles();
		}
	}

	/** 所选投标人的投标文件 */
	private void loadBidFiles() {
		// The table is cleared first so switching suppliers does not pile up rows; with no
		// selection it stays empty.
		fileTable.removeAll();
		if (supplierTable.getSelectionIndex() < 0) {
			return;
		}
		Supplier supplier = (Supplier) supplierTable.getSelection()[0].getData();
		// Each File returned for this supplier's bid-file path becomes a row with its name,
		// formatted size and last-modified time.
		for (File file : FileUtils.listFilesByIsFile(FileConstants.getBidFilePath(tenderProjectEntity.getId(), supplier.getId()))) {
			TableItem item = new TableItem(fileTable, SWT.NONE);
			item.setText(new String[] { file.getName(), FileUtils.getFileSize(file.length()),
					dateFormat.format(new Date(file.lastModified())) });
			item.setData(file);
		}
	}

	private void openBidFile() {
		if (fileTable.getSelectionIndex() < 0) {
			return;
		}
		File file = (File) fileTable.getSelection()[0].getData();
		// Program.launch returns false when the system has no program for the file.
		if (!Program.launch(file.getAbsolutePath())) {
			MessageDialog.openWarning(getShell(), "无法打开文件：" + file.getName());
		}
	}
}
