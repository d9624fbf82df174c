/*
 * Configures the price scoring step (type 06) and shows, read-only, the formula of each price
 * factor that can be assigned to it. createFormRows builds the formula box and a note giving the
 * rule's number of score decimal places. refreshForm fetches the factors for audit type 02 and
 * this step and writes one line per leaf factor. saveForm checks that every ticked leaf factor has
 * a formula, then sets bid type 03. The rule entity comes from the caller and is only read for the
 * decimal places.
 */
package com.gx.obe.evaluation.step.form;

import com.gx.obe.ColorConstants;
import com.gx.obe.formula.PriceParam;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.CollectionUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.utils.GridUtils;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 价格评审步骤（06）：步骤名称（旁边是所选因素的分值和权重）、参评专家（操作员计算、专家组长、全部专家或指定专家）、
 * 各价格因素的价格公式（PriceParam，在评标因素的价格因素中设置；得分按评标规则的小数位保留）、备注和右侧可分配的价格因素
 * （审查类型 02）。所选的价格因素须已设置价格公式；评标类别为价格
 */
public class PriceScoreEvaluationStepDialog extends AbstractEvaluationStepDialog {

	/**
	 * Read only in createFormRows, for the decimal-place note.
	 */
	private TenderProjectRuleEntity tenderProjectRuleEntity;

	private Text formulaText;

	public PriceScoreEvaluationStepDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity,
			TenderProjectRuleEntity tenderProjectRuleEntity, EvaluationStep evaluationStep) {
		super(parentShell, tenderProjectEntity, evaluationStep, "06", Messages.Step_price);
		this.tenderProjectRuleEntity = tenderProjectRuleEntity;
	}

	@Override
	protected String[] getRoleTypes() {
		return new String[] { "02", "01", "00", "03" };
	}

	@Override
	protected String getAuditType() {
		return "02";
	}

	@Override
	protected void createFormRows(Composite form) {
		Label formulaLabel = createRowLabel(form, Messages.PriceFormula);
		((GridData) formulaLabel.getLayoutData()).verticalAlignment = SWT.TOP;
		// Read-only because formulas are edited with the price factors, not in this dialog.
		formulaText = new Text(form, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL | SWT.READ_ONLY);
		GridData gd_formulaText = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gd_formulaText.heightHint = 130;
		gd_formulaText.widthHint = 300;
		formulaText.setLayoutData(gd_formulaText);

		// An empty label fills the label cell, so the note lines up under the formula box.
		new Label(form, SWT.NONE);
		Label roundTips = new Label(form, SWT.WRAP);
		roundTips.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		roundTips.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		roundTips.setText("价格得分保留" + tenderProjectRuleEntity.getScoreRoundIntVal() + "位小数（评标规则），价格公式在评标因素的价格因素中设置。");
	}

	/** 显示可分配给本步骤的各价格因素的公式 */
	@Override
	protected void refreshForm() {
		StringBuilder formulas = new StringBuilder();
		// Passes getAuditType, 02, so the list covers the same factors the grid can assign.
		appendFormulas(formulas, evaluationFactorService.getFactorListOfEvaluationStep(tenderProjectEntity.getId(), getAuditType(),
				evaluationStep.getId()));
		// Replaces the whole text on each refresh, and an empty factor list leaves the box empty.
		formulaText.setText(formulas.toString());
	}

	private void appendFormulas(StringBuilder formulas, List<EvaluationFactor> factorList) {
		for (EvaluationFactor factor : factorList) {
			// Parent factors print no line of their own, so only leaves at any depth appear.
			// Example: parent P with children X and Y gives the lines 【X】 and 【Y】.
			if (CollectionUtils.isNotNull(factor.getChildFactorList())) {
				appendFormulas(formulas, factor.getChildFactorList());
				continue;
			}
			// The formula is read from the factor's serialized computer params.
			String formula = PriceParam.deserializePriceParam(factor.getComputerParams()).getFormula();
			formulas.append("【").append(factor.getFactorName()).append("】")
					.append(StringUtils.isEmpty(formula) ? "未设置价格公式" : formula).append("\n");
		}
	}

	/** 所选的价格因素（没有下级的）须已设置公式 */
	@Override
	protected boolean saveForm() {
		// Skipped while in evaluation, so such a step saves without the formula check.
		if (!isInEvaluation) {
			// Reads the factors checked in the grid's first column.
			List<EvaluationFactor> checkedFactorList = GridUtils.getRealCheckedValues(getFactorGrid(), 0, "evaluationFactor");
			for (EvaluationFactor factor : checkedFactorList) {
				// Parents are exempt because they print no formula of their own. The first leaf
				// without one stops the save and is named in the warning.
				if (CollectionUtils.isNull(factor.getChildFactorList())
						&& StringUtils.isEmpty(PriceParam.deserializePriceParam(factor.getComputerParams()).getFormula())) {
					MessageDialog.openWarning(getShell(), "价格因素[" + factor.getFactorName() + "]尚未设置价格公式，请先在评标因素中设置！");
					return false;
				}
			}
		}
		evaluationStep.setEvalBidType("03");// 价格
		return true;
	}
}
