/*
 * Lists the current user's projects and packages with the local bid-file count and publish state,
 * and publishes or unpublishes one row at a time. loadTenderProjects rebuilds the table and stores
 * each entity in its row's data. publishAction and cancelPublishAction read that entity through
 * getSelectedTenderProject, call TorrentFileService, add a server log entry and reload the table.
 */
package com.gx.obe.common.dialog;

import com.gx.obe.business.entity.TorrentFile;
import com.gx.obe.common.file.utils.ComputeUtill;
import com.gx.obe.common.widget.utils.DialogLayoutUtils;
import com.gx.obe.components.core.Constants;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.util.utils.DateUtils;
import com.gx.obe.util.utils.FileUtils;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.TorrentFileService;
import com.gx.security.SystemTool;
import com.gx.utils.ActionLogUtils;
import com.swtdesigner.ResourceManager;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * 标书发布：把本机已下载的项目（标段）投标文件发布为种子，局域网内其他机器可“局域网BT下载”；
 * 种子的网络种子地址为本机共享投标文件的 FTP（本机 IP，ftpPort）
 */
public class TorrentFileManageDialog extends EDialog {

	private static final Logger LOG = Logger.getLogger(TorrentFileManageDialog.class);

	private TorrentFileService torrentFileService = new TorrentFileService();

	private Table table;

	public TorrentFileManageDialog(Shell parentShell) {
		super(parentShell);
		LogUtils.logClass(TorrentFileManageDialog.class);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = DialogLayoutUtils.layoutContent((Composite) super.createDialogArea(parent));

		DialogLayoutUtils.createTipsLabel(container, "选中已下载投标文件的项目（标段）发布，局域网内的其他评标机即可通过“局域网BT下载”下载其投标文件。");

		table = DialogLayoutUtils.createTable(container, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL);
		DialogLayoutUtils.addColumn(table, "项目编号", 190, SWT.LEFT);
		DialogLayoutUtils.addColumn(table, "项目（标段）名称", 250, SWT.LEFT);
		DialogLayoutUtils.addColumn(table, "本机投标文件", 90, SWT.CENTER);
		DialogLayoutUtils.addColumn(table, "发布状态", 130, SWT.CENTER);
		DialogLayoutUtils.addColumn(table, "发布时间", 140, SWT.CENTER);
		loadTenderProjects();

		ESepator separator = new ESepator(container, SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		Composite operateComposite = createOperateComposite(container, 3, 5, 5);
		createOperateButton(operateComposite, "发布", 90, () -> publishAction())
				.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/upload.png"));
		createOperateButton(operateComposite, "取消发布", 90, () -> cancelPublishAction())
				.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/delete.png"));
		createOperateButton(operateComposite, "关闭", 90, () -> getShell().close())
				.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/close.png"));
		return container;
	}

	/** 列出当前用户的项目（不分标段的项目及各标段），及本机的投标文件数与发布状态 */
	private void loadTenderProjects() {
		// The selection is kept by position, so after a reload the same row index is selected
		// again even if the rows have changed.
		int selection = table.getSelectionIndex();
		table.removeAll();
		List<TenderProjectEntity> tenderProjectList = new TenderProjectService().getTenderProjectList(Constants.USER.getId());
		// Ids that are some row's parent mark projects split into packages; those are skipped, so
		// project A with packages A1 and A2 shows only A1 and A2.
		Set<String> parentIds = new HashSet<String>();
		for (TenderProjectEntity tenderProject : tenderProjectList) {
			parentIds.add(tenderProject.getParentId());
		}
		for (TenderProjectEntity tenderProject : tenderProjectList) {
			if (parentIds.contains(tenderProject.getId())) {
				continue;
			}
			int fileCount = 0;
			// Counts the files inside each subfolder of the bid folder; listFiles gives null when
			// the folder is missing, which the loop treats as zero files.
			File[] supplierFolders = TorrentFileService.getBidFolder(tenderProject.getId()).listFiles(File::isDirectory);
			for (int i = 0; supplierFolders != null && i < supplierFolders.length; i++) {
				fileCount += FileUtils.listFilesByIsFile(supplierFolders[i].getPath()).size();
			}
			TorrentFile torrentFile = torrentFileService.getTorrentFileByTenderId(tenderProject.getId());
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(0, ObjectUtils.getObjString(tenderProject.getTenderNo()));
			item.setText(1, ObjectUtils.getObjString(tenderProject.getTenderName()));
			item.setText(2, String.valueOf(fileCount));
			// Count and size come from the stored torrent record, not from the current local
			// files.
			item.setText(3, torrentFile == null ? "未发布"
					: "已发布（" + torrentFile.getFileCount() + "个，" + ComputeUtill.computeSize(torrentFile.getFileSize()) + "）");
			item.setText(4, torrentFile == null ? "" : ObjectUtils.getObjString(DateUtils.getTimestampFormat(torrentFile.getCreateTime())));
			// getSelectedTenderProject reads the entity back from here.
			item.setData(tenderProject);
		}
		// Restored only while the old index is still within the new row count.
		if (selection >= 0 && selection < table.getItemCount()) {
			table.setSelection(selection);
		}
	}

	/** 选中的项目（标段）；没有选中时提示并为 null */
	private TenderProjectEntity getSelectedTenderProject() {
		if (table.getSelectionCount() == 0) {
			MessageDialog.openWarning(getShell(), "请先选中项目（标段）。");
			return null;
		}
		// The table allows a single selection, so the first selected item is the only one.
		return (TenderProjectEntity) table.getSelection()[0].getData();
	}

	/** 发布选中项目（标段）的投标文件：生成种子，替换之前发布的 */
	void publishAction() {
		TenderProjectEntity tenderProject = getSelectedTenderProject();
		if (tenderProject == null) {
			return;
		}
		// The web seed points at this machine's FTP share for the project's bid folder, using the
		// ftpPort property or 21 when it is unset.
		String webSeed = "ftp://" + SystemTool.getIp() + ":" + PropertiesUtils.getProperty("ftpPort", "21") + "/"
				+ tenderProject.getId() + "/bid/";
		TorrentFile torrentFile;
		try {
			// An IOException is logged and shown; a null result means there were no bid files to
			// publish.
			torrentFile = torrentFileService.publish(tenderProject.getId(), tenderProject.getTenderName(), webSeed);
		} catch (IOException e) {
			LOG.error("生成种子失败：" + tenderProject.getId(), e);
			MessageDialog.openError(getShell(), "生成种子失败：" + e.getMessage());
			return;
		}
		if (torrentFile == null) {
			MessageDialog.openWarning(getShell(), "本机没有该项目（标段）的投标文件，请先下载投标文件。");
			return;
		}
		// The log entry is written only after a publish succeeds.
		ActionLogUtils.addServerLog(tenderProject.getId(), "标书发布", webSeed);
		loadTenderProjects();
		MessageDialog.openShortMessage("已发布" + torrentFile.getFileCount() + "个投标文件。");
	}

	/** 取消发布选中项目（标段）的投标文件：删除其种子 */
	void cancelPublishAction() {
		TenderProjectEntity tenderProject = getSelectedTenderProject();
		if (tenderProject == null) {
			return;
		}
		// Checked before the confirmation, so an unpublished row is reported without asking.
		if (torrentFileService.getTorrentFileByTenderId(tenderProject.getId()) == null) {
			MessageDialog.openWarning(getShell(), "该项目（标段）未发布。");
			return;
		}
		if (!MessageDialog.openConfirm(getShell(), "取消发布后其他评标机不能再通过局域网BT下载该项目（标段）的投标文件，确定取消发布吗？")) {
			return;
		}
		torrentFileService.deleteByTenderId(tenderProject.getId());
		ActionLogUtils.addServerLog(tenderProject.getId(), "取消标书发布", tenderProject.getTenderName());
		loadTenderProjects();
		MessageDialog.openShortMessage("已取消发布。");
	}

	@Override
	protected Point getInitialSize() {
		// The five column widths add up to 800, so 840 leaves room for borders and the scroll bar.
		return new Point(840, 480);
	}
}
