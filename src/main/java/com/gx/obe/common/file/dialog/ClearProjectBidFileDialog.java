/*
 * Lists, for one tender project, each supplier that has a local bid-file folder, with its file
 * count and total size, and deletes the folders of the checked rows. createDialogArea builds a tip
 * label, a check table and a bottom button bound to clearAction. loadBidFiles fills the table and
 * stores each folder as its row's data, and clearAction reads the folders back from the checked
 * rows. After deleting, clearAction logs how many suppliers were fully cleared and reloads the
 * table. count and delete walk a folder tree recursively.
 */
package com.gx.obe.common.file.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.common.widget.utils.DialogLayoutUtils;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.SupplierService;
import com.gx.utils.ActionLogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * 清除项目（标段）下载到本机的投标文件：列出有投标文件目录的投标人（文件数、大小），勾选后删除其目录
 */
public class ClearProjectBidFileDialog extends EDialog {

	/**
	 * Its id builds every folder path and is the key of the server log entry written after
	 * clearing.
	 */
	private TenderProjectEntity tenderProjectEntity;

	/**
	 * Created in createDialogArea, so loadBidFiles and clearAction work only once the dialog area
	 * exists.
	 */
	private Table table;

	public ClearProjectBidFileDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity) {
		super(parentShell);
		LogUtils.logClass(ClearProjectBidFileDialog.class);
		this.tenderProjectEntity = tenderProjectEntity;
		setTitle("清除投标文件");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = DialogLayoutUtils.layoutContent((Composite) super.createDialogArea(parent));

		Label tipsLabel = DialogLayoutUtils.createTipsLabel(container, "勾选要清除的投标人，清除后本机上其投标文件将被删除，不能恢复。");
		tipsLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);

		table = DialogLayoutUtils.createTable(container, SWT.BORDER | SWT.CHECK | SWT.FULL_SELECTION | SWT.V_SCROLL);
		DialogLayoutUtils.addColumn(table, "投标人名称", 300, SWT.LEFT);
		DialogLayoutUtils.addColumn(table, "文件数", 70, SWT.CENTER);
		DialogLayoutUtils.addColumn(table, "大小", 100, SWT.RIGHT);
		// Runs after the three columns exist, because each row sets text at column indexes 0 to 2.
		loadBidFiles();

		createBottomBar(container, "清除", "icons/btn/blue/delete.png", () -> clearAction());
		return container;
	}

	/** 列出本机有投标文件的投标人，默认全部勾选 */
	private void loadBidFiles() {
		// Clearing first lets clearAction call this again without duplicating rows.
		table.removeAll();
		for (Supplier supplier : new SupplierService().getSupplierList(tenderProjectEntity.getId())) {
			File folder = new File(FileConstants.getBidFilePath(tenderProjectEntity.getId(), supplier.getId()));
			// Suppliers without a folder get no row; an existing but empty folder gets a row
			// showing 0 files and 0 B.
			if (!folder.exists()) {
				continue;
			}
			// Shared accumulator for the recursion: index 0 counts files, index 1 sums bytes.
			long[] countAndSize = new long[2];
			count(folder, countAndSize);
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(0, ObjectUtils.getObjString(supplier.getSupplierName()));
			item.setText(1, String.valueOf(countAndSize[0]));
			item.setText(2, getSizeText(countAndSize[1]));
			// clearAction casts this back to File, so each row's data must stay the supplier's
			// folder.
			item.setData(folder);
			item.setChecked(true);
		}
	}

	/** 清除勾选的投标人的投标文件 */
	private void clearAction() {
		// The checked rows are collected first so that the confirmation can show their number and
		// the later loop uses the same set.
		List<TableItem> checkedList = new ArrayList<TableItem>();
		for (TableItem item : table.getItems()) {
			if (item.getChecked()) {
				checkedList.add(item);
			}
		}
		if (checkedList.isEmpty()) {
			MessageDialog.openWarning(getShell(), "请勾选要清除投标文件的投标人。");
			return;
		}
		if (!MessageDialog.openConfirm(getShell(), "清除投标文件", "确认清除所选 " + checkedList.size() + " 家投标人的投标文件吗？",
				new String[] { "清除", "取消" })) {
			return;
		}
		// Counts suppliers whose folder could not be removed completely.
		int failCount = 0;
		for (TableItem item : checkedList) {
			if (!delete((File) item.getData())) {
				failCount++;
			}
		}
		// The logged value is the number of suppliers fully cleared, e.g. 5 checked with 2
		// failures logs "3".
		ActionLogUtils.addServerLog(tenderProjectEntity.getId(), "清除投标文件", String.valueOf(checkedList.size() - failCount));
		// Fully deleted folders no longer exist and drop out; partly deleted ones come back with
		// their remaining count and size.
		loadBidFiles();
		if (failCount > 0) {
			MessageDialog.openWarning(getShell(), failCount + " 家投标人的投标文件未能全部清除，可能正被打开，请关闭后再试。");
		} else {
			MessageDialog.openShortMessage("投标文件已清除。");
		}
	}

	/** 统计目录下的文件数（countAndSize[0]）与大小（countAndSize[1]） */
	private static void count(File file, long[] countAndSize) {
		// listFiles returns null for a non-directory, so such an entry counts as one file and adds
		// its length; an empty directory adds nothing.
		File[] children = file.listFiles();
		if (children == null) {
			countAndSize[0]++;
			countAndSize[1] += file.length();
			return;
		}
		for (File child : children) {
			count(child, countAndSize);
		}
	}

	/** 删除文件或整个目录，全部删除时为 true */
	static boolean delete(File file) {
		// A directory's children are deleted first, because File.delete cannot remove a non-empty
		// directory.
		File[] children = file.listFiles();
		boolean deleted = true;
		if (children != null) {
			for (File child : children) {
				// The non-short-circuit &= keeps deleting the remaining children after one fails,
				// so as much as possible is removed.
				deleted &= delete(child);
			}
		}
		// delete() is called before the flag is checked, so the folder itself is still tried; the
		// result is true only if it and every child went.
		return file.delete() && deleted;
	}

	/**
	 * Uses 1024-based thresholds: 1023 gives "1023 B", 1536 gives "1.5 KB", 5242880 gives "5.0
	 * MB". There is no GB step, so 2 GB shows as "2048.0 MB".
	 */
	private static String getSizeText(long size) {
		if (size < 1024) {
			return size + " B";
		} else if (size < 1024 * 1024) {
			return String.format("%.1f KB", size / 1024.0);
		}
		return String.format("%.1f MB", size / 1024.0 / 1024.0);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(540, 400);
	}
}
