/*
 * Read-only dialog that shows the outcome of a waste-bid evaluation step. It hands the project,
 * the step and a "result" marker to WasteBidProjectEvaluationComposite as widget data on that
 * composite's parent, and offers a single close button.
 */
package com.gx.obe.common.dialog;

import com.gx.obe.common.widget.utils.DialogLayoutUtils;
import com.gx.obe.evaluation.step.review.composite.WasteBidProjectEvaluationComposite;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.swtdesigner.ResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 废标步骤（14）的结果：各参评专家是否同意废标、理由和评审结论（WasteBidProjectEvaluationComposite），底部“关闭”
 */
public class WasteBidStepResultDialog extends EDialog {

	private TenderProjectEntity tenderProjectEntity;

	private EvaluationStep evaluationStep;

	/**
	 * @param tenderProjectEntity 项目（标段）
	 * @param evaluationStep 废标步骤
	 */
	public WasteBidStepResultDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity, EvaluationStep evaluationStep) {
		super(parentShell);
		// The class is registered with LogUtils when the dialog is created.
		LogUtils.logClass(WasteBidStepResultDialog.class);
		this.tenderProjectEntity = tenderProjectEntity;
		this.evaluationStep = evaluationStep;
		setTitle("废标结果");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite content = (Composite) super.createDialogArea(parent);
		DialogLayoutUtils.layoutContent(content);

		// The project, step and "result" entries are stored on this parent before
		// WasteBidProjectEvaluationComposite is constructed, so they are already present when its
		// constructor runs. The keys are plain strings and must stay identical wherever they are
		// looked up.
		Composite resultComposite = new Composite(content, SWT.NONE);
		resultComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// FillLayout makes the single child take the whole area that the GridData gives this
		// composite.
		resultComposite.setLayout(new FillLayout());
		resultComposite.setData("tenderProject", tenderProjectEntity);
		resultComposite.setData("evaluationStep", evaluationStep);
		resultComposite.setData("result", "result");
		new WasteBidProjectEvaluationComposite(resultComposite, SWT.NONE);

		// One-column button bar below the result; its only button closes the shell.
		Composite operateComposite = createOperateComposite(content, 1, 5, 5);
		EButton closeButton = createOperateButton(operateComposite, "关闭", 90, () -> getShell().close());
		closeButton.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/close.png"));
		return content;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(760, 480);
	}
}
