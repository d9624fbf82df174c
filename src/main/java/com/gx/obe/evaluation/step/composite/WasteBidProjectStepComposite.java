/*
 * Shown while a project has no waste-bid step yet: it explains the waste-bid procedure and offers
 * a button that opens WasteBidStepDialog to create one. The project comes from the parent's
 * "tenderProject" data, so the parent must set that before building this page. A non-null object
 * returned by the dialog is passed to the callback registered with setCallBack. A null result, or
 * a missing callback, is ignored.
 */
package com.gx.obe.evaluation.step.composite;

import com.gx.obe.common.widget.composite.TipsComposite;
import com.gx.obe.common.widget.composite.TitleComposite;
import com.gx.obe.evaluation.step.form.WasteBidStepDialog;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.widgets.BigButton;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 发起项目废标：项目还没有废标步骤（14）时显示，说明废标的流程，“发起废标”打开废标步骤对话框新建步骤，
 * 保存后把新步骤交给回调（setCallBack）。父容器的数据：tenderProject 项目（标段）
 */
public class WasteBidProjectStepComposite extends Composite {

	private TenderProjectEntity tenderProjectEntity;

	private CallBack callBack;

	public WasteBidProjectStepComposite(Composite parent, int style) {
		super(parent, style);
		// The title line below dereferences this value, so the parent's data must already be set.
		tenderProjectEntity = (TenderProjectEntity) parent.getData("tenderProject");
		// Forces child widgets to take on the white page background set by createTitleComposite.
		setBackgroundMode(SWT.INHERIT_FORCE);
		TitleComposite titleComposite = StepCompositeUtils.createTitleComposite(this);
		((GridLayout) getLayout()).verticalSpacing = 10;
		titleComposite.setTitle("[" + tenderProjectEntity.getTenderNo() + "]" + tenderProjectEntity.getTenderName() + "　项目废标");

		TipsComposite tipsComposite = new TipsComposite(this, SWT.NONE);
		tipsComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		tipsComposite.addTips("本项目还没有发起废标。");
		tipsComposite.addTips("发起废标：新建废标步骤，选择参与废标评审的专家，在备注中写明废标的原因。");
		tipsComposite.addTips("参评专家在专家端评审是否同意废标，全部专家评审后过半数同意的，项目废标。");

		BigButton wasteButton = new BigButton(this, SWT.NONE);
		wasteButton.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		GridData gd_wasteButton = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
		gd_wasteButton.verticalIndent = 20;
		wasteButton.setLayoutData(gd_wasteButton);
		wasteButton.setText("发起废标");
		wasteButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				addWasteStepAction();
			}
		});
	}

	/**
	 * 新建废标步骤，保存后交给回调
	 */
	private void addWasteStepAction() {
		WasteBidStepDialog dialog = new WasteBidStepDialog(getShell(), tenderProjectEntity, null);
		dialog.setCallBack(new CallBack() {
			@Override
			public void callBackObject(Object object) {
				// The callback is read at dialog time, so setCallBack may be called any time
				// before the user saves.
				if (object != null && callBack != null) {
					callBack.callBackObject(object);
				}
			}
		});
		dialog.open();
	}

	public void setCallBack(CallBack callBack) {
		this.callBack = callBack;
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
