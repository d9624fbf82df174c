/*
 * Asks the user to confirm sending an evaluation step back for re-review, and carries out the
 * reversal once they confirm. The constructor keeps the step and an optional expert-step record.
 * createDialogArea builds the prompt from the step name and the name that getExpertName resolves,
 * then wires the confirm button to rebackAction. rebackAction resets expert progress, sets the
 * step status to 03 and stores an empty summary result. The reset covers one expert, or every
 * expert when getUserId yields null. After the dialog closes, callers read isConfirmReback to
 * learn whether the change was written.
 */
package com.gx.obe.step.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.business.entity.ExpertEvaluationStep;
import com.gx.obe.common.widget.utils.DialogLayoutUtils;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.service.SupplierEvaluationStepService;
import com.gx.obe.web.service.UserService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;
import com.gx.obe.web.service.expert.ExpertEvaluationStepService;
import com.gx.obe.web.service.expert.ExpertService;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 重新授权（退回）评标步骤的确认：确认后专家在该步骤的进度改为已重新授权（03），
 * 步骤改为已重新授权（03）并清除步骤的汇总结果，待重新完成。
 * expertEvaluationStep 为空或没有专家时为该步骤的全部专家
 */
public class ReEvaluationConfirmDialog extends EDialog {

	/**
	 * The step being reopened. Its name, id and tender id feed the prompt and every service call
	 * in rebackAction, so it is dereferenced without a null check.
	 */
	private EvaluationStep evaluationStep;

	/**
	 * Optional. When it is null, or carries no user id, both the prompt and the action target all
	 * experts of the step.
	 */
	private ExpertEvaluationStep expertEvaluationStep;

	/** 是否已确认并重新授权 */
	private boolean confirmReback = false;

	public ReEvaluationConfirmDialog(Shell parentShell, EvaluationStep evaluationStep, ExpertEvaluationStep expertEvaluationStep) {
		super(parentShell);
		LogUtils.logClass(ReEvaluationConfirmDialog.class);
		this.evaluationStep = evaluationStep;
		this.expertEvaluationStep = expertEvaluationStep;
		setTitle("重新授权");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = DialogLayoutUtils.layoutContent((Composite) super.createDialogArea(parent));

		CLabel tipsLabel = new CLabel(container, SWT.WRAP);
		GridData gd_tipsLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_tipsLabel.horizontalIndent = 15;
		gd_tipsLabel.verticalIndent = 15;
		tipsLabel.setLayoutData(gd_tipsLabel);
		tipsLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/tips_error.png"));
		tipsLabel.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.NORMAL));
		// getExpertName may query two services, so building this dialog reads from the data store
		// before it is shown.
		tipsLabel.setText("确认将“" + evaluationStep.getStepName() + "”重新授权给" + getExpertName() + "重新评审吗？");

		Label noteLabel = new Label(container, SWT.WRAP);
		GridData gd_noteLabel = new GridData(SWT.FILL, SWT.TOP, true, true, 1, 1);
		gd_noteLabel.horizontalIndent = 20;
		gd_noteLabel.verticalIndent = 10;
		gd_noteLabel.widthHint = 380;
		noteLabel.setLayoutData(gd_noteLabel);
		noteLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		String note = "重新授权后专家可修改该步骤的评审结果，步骤的汇总结果将被清除，需重新完成该步骤。";
		// The extra prefix appears only when the expert record's apply status is 01, which the
		// text treats as the expert having already asked for re-review; with no expert record the
		// plain note is used.
		if (expertEvaluationStep != null && "01".equals(expertEvaluationStep.getApplyStatus())) {
			note = "该专家已申请重新评审。" + note;
		}
		noteLabel.setText(note);

		// The confirm button runs rebackAction; the cancel button gets no action here.
		createBottomBar(container, "重新授权", "icons/btn/blue/back.png", () -> rebackAction(), "取消", "icons/btn/blue/close.png");
		return container;
	}

	/** 参评专家的名称：指定专家时为该专家，否则为全部专家 */
	private String getExpertName() {
		// Lookup order is the tender's Expert record first, then the user account by id, and
		// finally a generic phrase. Example: a user id is set, there is no Expert row, and the
		// account is found with name N, so the result is 专家“N”.
		String userId = getUserId();
		if (userId == null) {
			return "全部专家";
		}
		Expert expert = new ExpertService().getExpert(evaluationStep.getTenderId(), userId);
		String userName = expert != null ? expert.getUserName() : null;
		if (userName == null) {
			AuthUser user = new UserService().findById(userId);
			userName = user != null ? user.getUserName() : null;
		}
		return userName != null ? "专家“" + userName + "”" : "该专家";
	}

	/**
	 * Null means all experts. The same value is passed to rebackExpertEvaluationStep, so the
	 * prompt and the action always target the same experts.
	 */
	private String getUserId() {
		return expertEvaluationStep != null ? expertEvaluationStep.getUserId() : null;
	}

	/** 重新授权 */
	private void rebackAction() {
		// Expert progress is reset first, then the step status, then the summary is overwritten.
		// confirmReback is set only after all three calls return, so if one throws, the flag stays
		// false and close is not reached.
		String tenderId = evaluationStep.getTenderId();
		new ExpertEvaluationStepService().rebackExpertEvaluationStep(tenderId, evaluationStep.getId(), getUserId());
		evaluationStep.setStepStatus("03");
		// Only stepStatus is written; other fields of the in-memory step are not persisted by this
		// call.
		new EvaluationStepService().updateAssignProperty(evaluationStep, new String[] { "stepStatus" });
		// Saving an empty list clears the step's summary result, so the step must be completed
		// again.
		new SupplierEvaluationStepService().saveStepResult(tenderId, evaluationStep.getId(), new ArrayList<>());
		confirmReback = true;
		close();
	}

	/**
	 * Stays false when the user cancels, so a caller can tell a cancelled dialog from a completed
	 * reversal.
	 */
	public boolean isConfirmReback() {
		return confirmReback;
	}

	@Override
	protected Point getInitialSize() {
		// Fixed initial size of 460 by 220; the note label's widthHint of 380 plus its 20 indent
		// fits inside that width.
		return new Point(460, 220);
	}
}
