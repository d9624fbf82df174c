package com.gx.tools.ole.signature;

import com.gx.obe.business.entity.SignatureFile;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.common.file.service.SignatureFileService;
import com.gx.obe.common.widget.composite.TitleComposite;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.DateUtils;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.UserService;
import com.gx.tools.ca.CACert;
import com.gx.tools.ca.CAEngineFactory;
import com.gx.tools.ca.ICAEngine;
import com.gx.tools.utils.SignaturePdfUtils;
import com.swtdesigner.ResourceManager;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 替身：签章厂商界面的替身（签章板是设备，本机没有），BJCA、CFCA 扫码签名与签章对话框共用。
 * 评标报告签章（圆章）：列出项目报告目录下的报告及其签章情况，选中 PDF 报告后用 CA 证书、手写签名或扫码签名签章，
 * 签过的报告记入签章文件（上传评标结果时取签章后的报告）
 */
public class CircleSignatureComposite extends Composite {

	private SignatureFileService signatureFileService = new SignatureFileService();
	private UserService userService = new UserService();

	/** 签章方式：CA、HAND、SAOMA */
	private String signaturePdfKey;
	/** 签章厂商 */
	private String signaturePdfType;

	private TenderProjectEntity tenderProjectEntity;
	private AuthUser user;

	private Grid reportGrid;

	/**
	 * @param signaturePdfKey 签章方式：CA（CA 签章）、HAND（手写签名）、SAOMA（扫码签名）
	 * @param signaturePdfType 签章厂商，如 BJCASaoma、CFCASaoma
	 */
	public CircleSignatureComposite(Composite parent, int style, String signaturePdfKey, String signaturePdfType) {
		super(parent, style);
		this.signaturePdfKey = signaturePdfKey;
		this.signaturePdfType = signaturePdfType;
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.verticalSpacing = 0;
		setLayout(gridLayout);

		TitleComposite titleComposite = new TitleComposite(this, SWT.NONE);
		titleComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		titleComposite.setTitle(Messages.MyReport);

		ELink refreshBtn = titleComposite.addELink();
		refreshBtn.setText(Messages.Button_refresh);
		refreshBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/refresh.png"));
		refreshBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				refreshSignatureFiles(tenderProjectEntity, user);
			}
		});

		ELink signatureBtn = titleComposite.addELink();
		signatureBtn.setText(getSignatureName());
		signatureBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", getSignatureIcon()));
		signatureBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				signatureAction();
			}
		});

		reportGrid = new Grid(this, SWT.V_SCROLL);
		reportGrid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		reportGrid.setHeaderVisible(true);
		reportGrid.setLinesVisible(true);
		reportGrid.setItemHeight(30);
		createColumn(Messages.Num, 50, SWT.CENTER);
		createColumn(Messages.ReportName, 400, SWT.NONE);
		createColumn(Messages.Status, 100, SWT.CENTER);
		createColumn("签章人", 120, SWT.CENTER);
		createColumn("签章时间", 160, SWT.CENTER);
	}

	private void createColumn(String text, int width, int style) {
		GridColumn column = new GridColumn(reportGrid, style);
		column.setText(text);
		column.setWidth(width);
	}

	/** 签章方式的名称 */
	private String getSignatureName() {
		if ("CA".equals(signaturePdfKey)) {
			return Messages.Button_caSignature;
		} else if ("HAND".equals(signaturePdfKey)) {
			return Messages.Button_handSignature;
		}
		return Messages.Button_scanSignatrue;
	}

	/** 签章方式的图标 */
	private String getSignatureIcon() {
		if ("CA".equals(signaturePdfKey)) {
			return "icons/btn/blue/signature.png";
		} else if ("HAND".equals(signaturePdfKey)) {
			return "icons/btn/blue/pen.png";
		}
		return "icons/btn/blue/sweepCode.png";
	}

	/**
	 * 刷新项目的报告列表及签章情况
	 * @param tenderProjectEntity 项目（标段）
	 * @param user 签章的用户
	 */
	public void refreshSignatureFiles(TenderProjectEntity tenderProjectEntity, AuthUser user) {
		this.tenderProjectEntity = tenderProjectEntity;
		this.user = user;
		reportGrid.removeAll();
		if (tenderProjectEntity == null) {
			return;
		}
		Map<String, SignatureFile> signatureFileMap = new HashMap<String, SignatureFile>();
		List<SignatureFile> signatureFileList = signatureFileService.getSignatureFileList(tenderProjectEntity.getId(), FileConstants.REPORT_FILE_FOLDER);
		if (signatureFileList != null) {
			for (SignatureFile signatureFile : signatureFileList) {
				signatureFileMap.put(signatureFile.getFileName(), signatureFile);
			}
		}
		int fileCount = 1;
		for (File file : getReportFileList()) {
			SignatureFile signatureFile = signatureFileMap.get(file.getName());
			GridItem gridItem = new GridItem(reportGrid, SWT.NONE);
			gridItem.setText(0, fileCount + "");
			gridItem.setText(1, file.getName());
			gridItem.setText(2, signatureFile == null ? "未签章" : "已签章");
			if (signatureFile != null) {
				AuthUser signUser = userService.findById(signatureFile.getUserId());
				gridItem.setText(3, signUser == null ? signatureFile.getUserId() : signUser.getUserName());
				gridItem.setText(4, DateUtils.getTimestampFormat(signatureFile.getCreateTime()));
			}
			gridItem.setData("file", file);
			gridItem.setData("signatureFile", signatureFile);
			fileCount++;
		}
	}

	/** 报告目录下的报告（跳过 Office 的临时文件），按名称排序 */
	private List<File> getReportFileList() {
		List<File> reportFileList = new ArrayList<File>();
		File[] files = new File(FileConstants.getReportFilePath(tenderProjectEntity.getId())).listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isFile() && !(file.getName().contains("~") && file.getName().contains("$"))) {
					reportFileList.add(file);
				}
			}
		}
		return reportFileList;
	}

	/**
	 * 对选中的报告签章
	 */
	private void signatureAction() {
		GridItem[] selection = reportGrid.getSelection();
		if (selection.length == 0) {
			MessageDialog.openWarning(getShell(), MessageFormat.format(Messages.Tips_pleaseSelect, Messages.ReportName));
			return;
		}
		File file = (File) selection[0].getData("file");
		if (!file.getName().toLowerCase().endsWith(".pdf")) {
			MessageDialog.openWarning(getShell(), "只能对PDF格式的报告签章！");
			return;
		}
		String signer = user.getUserName();
		if ("CA".equals(signaturePdfKey)) {
			signer = getCaSigner();
			if (signer == null) {
				return;
			}
		}
		if (!SignaturePdfUtils.signPdf(file.getAbsolutePath(), signaturePdfType, signer)) {
			MessageDialog.openError(getShell(), getSignatureName() + "失败：" + file.getName());
			return;
		}
		SignatureFile signatureFile = (SignatureFile) selection[0].getData("signatureFile");
		if (signatureFile == null) {
			signatureFile = new SignatureFile();
			signatureFile.setTenderId(tenderProjectEntity.getId());
			signatureFile.setFileFolder(FileConstants.REPORT_FILE_FOLDER);
			signatureFile.setFileName(file.getName());
		}
		signatureFile.setUserId(user.getId());
		signatureFile.setCreateTime(new Date());
		signatureFileService.saveOrUpdate(signatureFile);
		refreshSignatureFiles(tenderProjectEntity, user);
		MessageDialog.openShortMessage(getSignatureName() + "成功！");
	}

	/**
	 * CA 签章：用 USB Key 中的证书登录
	 * @return 证书持有人；没有证书或登录失败时为 null
	 */
	private String getCaSigner() {
		ICAEngine caEngine = CAEngineFactory.getCaIngine(signaturePdfType);
		List<CACert> caCertList = caEngine.readCaCertList();
		if (caCertList.isEmpty()) {
			MessageDialog.openWarning(getShell(), Messages.LoginDialog_caLoginTips);
			return null;
		}
		CACert caCert = caCertList.get(0);
		if (!caEngine.loginCa(caCert)) {
			MessageDialog.openError(getShell(), Messages.Button_caSignature + "失败：" + caCert.getAuthor());
			return null;
		}
		return caCert.getAuthor();
	}
}
