/*
 * Copies a supplier's decrypted bid files from a local folder into that supplier's bid-file
 * directory for the tender, and shows the suppliers with their local files in a KTable.
 * DownloadDecBidFileComposite.setBidFileModel builds the table model. refresh reloads the supplier
 * list that row selection is mapped against. Clicking the import button copies a whole folder,
 * while hovering over it opens a popup whose action copies one file. Both imports first resolve
 * the selected supplier, then on success log to the server and call refresh so the table shows the
 * copied files.
 */
package com.gx.obe.common.composite;

import com.gx.obe.common.file.composite.DownloadDecBidFileComposite;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.common.widget.composite.TitleComposite;
import com.gx.obe.components.core.I18N;
import com.gx.obe.evaluation.step.composite.StepCompositeUtils;
import com.gx.obe.management.dialog.ImportSingleBidFileShell;
import com.gx.obe.util.utils.FileUtils;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.SupplierService;
import com.gx.utils.ActionLogUtils;
import com.swtdesigner.ResourceManager;

import de.kupzog.ktable.KTable;

import java.io.File;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.utils.FileDialogUtils;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * 上传投标文件（递标文件）：没有网络下载时，把投标人解密后的投标文件从本机的文件夹导入到投标人的投标文件目录；
 * 选中投标人后“导入投标文件”选择其投标文件所在的文件夹（须有评标响应 pszb.xml），
 * 鼠标停在该按钮上时可“单独导入其他文件”（一个文件）
 */
public class UploadDecBidFileComposite extends Composite {

	private TenderProjectEntity tenderProjectEntity;
	private List<Supplier> supplierList;
	private KTable fileKTable;
	private String supplierName;
	private ImportSingleBidFileShell importSingleBidFileShell;

	public UploadDecBidFileComposite(Composite parent, TenderProjectEntity tenderProjectEntity, int style) {
		super(parent, style);
		LogUtils.logClass(UploadDecBidFileComposite.class);
		this.tenderProjectEntity = tenderProjectEntity;
		supplierName = I18N.getString("supplierName", tenderProjectEntity.getTenderType());
		TitleComposite titleComposite = StepCompositeUtils.createTitleComposite(this);
		titleComposite.setTitle("上传投标文件");
		final EButton importButton = titleComposite.addEButton(null);
		importButton.setText("导入投标文件");
		importButton.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/upload.png"));
		importButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				Supplier supplier = getSelectedSupplier();
				// getSelectedSupplier has already warned when no usable row is selected.
				if (supplier != null) {
					String folder = FileDialogUtils.getDirectorySavePath("选择【" + supplier.getSupplierName() + "】的投标文件所在的文件夹");
					if (StringUtils.isNotEmpty(folder)) {
						importBidFolder(supplier, new File(folder));
					}
				}
			}
		});
		// Hovering, not clicking, opens the single-file popup; showImportSingle keeps at most one
		// open.
		importButton.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseHover(MouseEvent e) {
				showImportSingle(importButton);
			}
		});
		StepCompositeUtils.addRefreshLink(titleComposite, null, this::refresh);

		fileKTable = StepCompositeUtils.createBorderKTable(this);
		// Must run after fileKTable exists, since it fills that table.
		refresh();
	}

	/** 重新读出投标人及其在本机的投标文件 */
	public void refresh() {
		// Replaced on every refresh; getSelectedSupplier indexes this same list, so it must stay
		// in the order the table model was given.
		supplierList = new SupplierService().getSupplierList(tenderProjectEntity.getId());
		DownloadDecBidFileComposite.setBidFileModel(fileKTable, tenderProjectEntity.getId(), supplierName, supplierList);
	}

	/** 表中选中的投标人；没有选中时提示并为 null */
	private Supplier getSelectedSupplier() {
		// Table row 0 is the header, so current row 1 maps to supplier index 0; the header or a
		// row past the list gives an out-of-range index and a warning.
		int row = fileKTable.getCurRow() - 1;
		if (row < 0 || row >= supplierList.size()) {
			MessageDialog.openWarning(getShell(), "请先在表中选中要导入投标文件的" + supplierName + "。");
			return null;
		}
		return supplierList.get(row);
	}

	/** 在“导入投标文件”下弹出“单独导入其他文件” */
	private void showImportSingle(EButton importButton) {
		// While a popup is still open, further hovers do nothing.
		if (importSingleBidFileShell != null && !importSingleBidFileShell.isDisposed()) {
			return;
		}
		// The button's origin in display coordinates lets the popup open right below the button's
		// bottom edge.
		Point location = importButton.toDisplay(0, 0);
		Rectangle rectangle = new Rectangle(location.x, location.y, importButton.getSize().x, importButton.getSize().y);
		importSingleBidFileShell = new ImportSingleBidFileShell(getShell(), rectangle, new CallBack() {
			@Override
			public void callBack() {
				Supplier supplier = getSelectedSupplier();
				if (supplier != null) {
					// Single selection with a catch-all filter; an empty or null result imports
					// nothing.
					String file = FileDialogUtils.getFileNames(SWT.SINGLE, "单独导入其他文件", new String[] { "*.*" }, new String[][] {});
					if (StringUtils.isNotEmpty(file)) {
						importSingleFile(supplier, new File(file));
					}
				}
			}
		});
		importSingleBidFileShell.setLocation(rectangle.x, rectangle.y + rectangle.height);
		importSingleBidFileShell.open();
	}

	/**
	 * 把文件夹中的文件（不含子文件夹）导入为投标人的投标文件，同名的覆盖；文件夹中须有评标响应（pszb.xml）
	 * @return 导入的文件数，不是投标文件或导入失败时为 -1
	 */
	int importBidFolder(Supplier supplier, File folder) {
		// Listed before the response-file check, but used only once that check passes.
		List<File> fileList = FileUtils.listFilesByIsFile(folder.getPath());
		// Only a file with this exact name directly inside the chosen folder passes the check.
		if (!new File(folder, FileConstants.PSZB_XML).isFile()) {
			MessageDialog.openWarning(getShell(), "所选文件夹中没有评标响应文件（" + FileConstants.PSZB_XML + "），不是解密后的投标文件。");
			return -1;
		}
		for (File file : fileList) {
			// The file name is appended straight onto the bid-file path string. Copying stops at
			// the first failure: with five files and the third failing, two stay copied, the table
			// is refreshed to show them, and -1 is returned with no server log.
			if (!FileUtils.copy(file.getPath(), FileConstants.getBidFilePath(tenderProjectEntity.getId(), supplier.getId()) + file.getName())) {
				MessageDialog.openError(getShell(), "导入失败：" + file.getName());
				refresh();
				return -1;
			}
		}
		// By this point every listed file has been copied, so the logged and reported count equals
		// the list size.
		ActionLogUtils.addServerLog(tenderProjectEntity.getId(), "导入投标文件", supplier.getSupplierName() + "：" + fileList.size());
		refresh();
		MessageDialog.openShortMessage("已导入【" + supplier.getSupplierName() + "】的" + fileList.size() + "个投标文件。");
		return fileList.size();
	}

	/** 把一个文件导入到投标人的投标文件目录，同名的覆盖 */
	boolean importSingleFile(Supplier supplier, File file) {
		// isFile short-circuits, so a directory or a path that no longer exists reports failure
		// without attempting a copy.
		boolean success = file.isFile()
				&& FileUtils.copy(file.getPath(), FileConstants.getBidFilePath(tenderProjectEntity.getId(), supplier.getId()) + file.getName());
		if (success) {
			ActionLogUtils.addServerLog(tenderProjectEntity.getId(), "单独导入其他文件", supplier.getSupplierName() + "：" + file.getName());
			refresh();
			MessageDialog.openShortMessage("已导入：" + file.getName());
		} else {
			MessageDialog.openError(getShell(), "导入失败：" + file.getName());
		}
		return success;
	}

	@Override
	protected void checkSubclass() {
	}
}
