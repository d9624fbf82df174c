package com.gx.tools.ole.signature;

import com.gx.obe.common.widget.utils.DialogLayoutUtils;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.tools.ole.bjca.BJCASaomaCircleSignatureComposite;
import com.gx.tools.ole.cfca.CFCASaomaCircleSignatureComposite;
import com.swtdesigner.ResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 替身：签章厂商对话框的替身（签章板是设备，本机没有）。
 * 电子签章对话框：按签章方式（CA 签章、手写签名、扫码签名）对项目的评标报告签章
 */
public class CircleSignatureDialog extends EDialog {

	private TenderProjectEntity tenderProjectEntity;
	private AuthUser user;
	/** 签章方式：CA、HAND、SAOMA */
	private String signaturePdfKey;
	/** 签章厂商 */
	private String signaturePdfType;

	public CircleSignatureDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity, AuthUser user, String signaturePdfKey, String signaturePdfType) {
		super(parentShell);
		this.tenderProjectEntity = tenderProjectEntity;
		this.user = user;
		this.signaturePdfKey = signaturePdfKey;
		this.signaturePdfType = signaturePdfType;
		setOperator(SWT.MAX | SWT.CLOSE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = DialogLayoutUtils.layoutContent((Composite) super.createDialogArea(parent));
		CircleSignatureComposite signatureComposite;
		if ("SAOMA".equals(signaturePdfKey) && "CFCASaoma".equals(signaturePdfType)) {
			signatureComposite = new CFCASaomaCircleSignatureComposite(container, SWT.NONE);
		} else if ("SAOMA".equals(signaturePdfKey)) {
			signatureComposite = new BJCASaomaCircleSignatureComposite(container, SWT.NONE);
		} else {
			signatureComposite = new CircleSignatureComposite(container, SWT.NONE, signaturePdfKey, signaturePdfType);
		}
		signatureComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		signatureComposite.refreshSignatureFiles(tenderProjectEntity, user);

		ESepator separator = new ESepator(container, SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		Composite operateComposite = createOperateComposite(container, 1, 5, 5);
		EButton closeButton = createOperateButton(operateComposite, "关闭", 90, () -> getShell().close());
		closeButton.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/close.png"));
		return container;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(860, 520);
	}
}
