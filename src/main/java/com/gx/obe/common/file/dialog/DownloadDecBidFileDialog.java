/*
 * Dialog whose whole content is a DownloadDecBidFileComposite. The constructor keeps the project
 * and the autoDownload flag, and createDialogArea passes both unchanged to the composite it
 * creates.
 */
package com.gx.obe.common.file.dialog;

import com.gx.obe.common.file.composite.DownloadDecBidFileComposite;
import com.gx.obe.common.widget.utils.DialogLayoutUtils;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.web.entity.tender.TenderProjectEntity;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 下载投标文件的对话框（评标大厅中用）：内容同项目菜单“投标文件”页（DownloadDecBidFileComposite）
 */
public class DownloadDecBidFileDialog extends EDialog {

	private TenderProjectEntity tenderProjectEntity;

	/**
	 * Only handed on to the composite, which decides what happens when it is true.
	 */
	private boolean autoDownload;

	/**
	 * @param autoDownload 为 true 时打开后即选择下载方式
	 */
	public DownloadDecBidFileDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity, boolean autoDownload) {
		super(parentShell);
		LogUtils.logClass(DownloadDecBidFileDialog.class);
		this.tenderProjectEntity = tenderProjectEntity;
		this.autoDownload = autoDownload;
		setTitle(Messages.Button_downloadBidFile);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = DialogLayoutUtils.layoutContent((Composite) super.createDialogArea(parent));
		DownloadDecBidFileComposite composite = new DownloadDecBidFileComposite(container, tenderProjectEntity, autoDownload, SWT.NONE);
		// Fill and grab in both directions, so the composite resizes with the dialog.
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		return container;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(760, 480);
	}
}
