/*
 * Edit dialog for a veto step that adds a clauses row to the parent's form: a wrapped, scrollable,
 * required box of up to 2000 characters and a link that opens a picker over the project's bid
 * regulations. The clauses are kept as a step parameter under PARAM_VETO_CLAUSES. refreshForm
 * loads them into the box, the picker callback appends selected text to it, and saveForm writes
 * the trimmed box text back to the parameter. All three depend on createFormRows having created
 * the box first.
 */
package com.gx.obe.evaluation.step.form;

import com.gx.obe.evaluation.step.dialog.SelectBidRegulationsDialog;
import com.gx.obe.evaluation.step.listener.BidRegulationsListener;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.swtdesigner.ResourceManager;

import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.listener.VerifyRequiredListener;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 否决投标步骤（10）：步骤名称、参评专家（全部专家、专家组长或指定专家）、否决条款（必填，可从项目的否决条款中选择，
 * 专家按这些条款否决投标）和备注
 */
public class VetoBidEvaluationStepDialog extends AbstractEvaluationStepDialog {

	/** 步骤参数：否决条款，每条一行 */
	public static final String PARAM_VETO_CLAUSES = "PARAM_VETO_CLAUSES";

	/**
	 * Shared by createFormRows, refreshForm, the picker callback and saveForm; null until the form
	 * rows are built.
	 */
	private Text vetoClausesText;

	public VetoBidEvaluationStepDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity, EvaluationStep evaluationStep) {
		super(parentShell, tenderProjectEntity, evaluationStep, "10", Messages.Step_reject);
	}

	@Override
	protected void createFormRows(Composite form) {
		// The label is top-aligned so it sits level with the first line of the tall box; the cast
		// assumes createRowLabel gave the label GridData.
		Label vetoClausesLabel = createRowLabel(form, Messages.Button_votoClause);
		((GridData) vetoClausesLabel.getLayoutData()).verticalAlignment = SWT.TOP;
		Composite vetoClausesComposite = new Composite(form, SWT.NONE);
		vetoClausesComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		GridLayout gl_vetoClausesComposite = new GridLayout(1, false);
		gl_vetoClausesComposite.marginWidth = 0;
		gl_vetoClausesComposite.marginHeight = 0;
		vetoClausesComposite.setLayout(gl_vetoClausesComposite);

		// SWT.WRAP with SWT.V_SCROLL lets long clauses wrap and scroll vertically inside the fixed
		// 90 by 300 hint.
		vetoClausesText = new Text(vetoClausesComposite, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
		GridData gd_vetoClausesText = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gd_vetoClausesText.heightHint = 90;
		gd_vetoClausesText.widthHint = 300;
		vetoClausesText.setLayoutData(gd_vetoClausesText);
		vetoClausesText.setTextLimit(2000);
		// Required check only; any text up to the 2000-character limit is accepted.
		vetoClausesText.addVerifyListener(new VerifyRequiredListener(vetoClausesText,
				MessageFormat.format(Messages.Tips_required, Messages.Button_votoClause)));

		// The link acts on mouseUp rather than a selection event, so releasing the mouse over it
		// opens the picker.
		ELink selectLink = new ELink(vetoClausesComposite, SWT.NONE);
		selectLink.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		selectLink.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/search.png"));
		selectLink.setText(MessageFormat.format(Messages.Button_selectFormat, Messages.Button_votoClause));
		selectLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				selectVetoClauses();
			}
		});
	}

	@Override
	protected void refreshForm() {
		// Reads the stored parameter each time the form is refreshed, replacing whatever the box
		// held.
		vetoClausesText.setText(ObjectUtils.getObjString(evaluationStep.getEvaluationParamByKey(PARAM_VETO_CLAUSES)));
	}

	/** 从项目的否决条款中选择，加在已有的条款之后 */
	private void selectVetoClauses() {
		// The listener passed here is the only path by which picked clauses reach the box; the
		// picker itself does not touch it.
		SelectBidRegulationsDialog dialog = new SelectBidRegulationsDialog(getShell(), tenderProjectEntity, new BidRegulationsListener() {
			public void selectBidRegulations(String contents) {
				// Existing text is trimmed before appending, so trailing blank lines do not pile
				// up between clauses.
				String text = vetoClausesText.getText().trim();
				// Example: box holds "Clause A " and the pick is "Clause B", giving "Clause
				// A\r\nClause B"; an empty or all-blank box is replaced by "Clause B" alone.
				vetoClausesText.setText(text.length() > 0 ? text + "\r\n" + contents : contents);
			}
		});
		dialog.open();
	}

	@Override
	protected boolean saveForm() {
		// Saved trimmed, so leading and trailing blank lines are not stored; emptiness is left to
		// the required listener.
		evaluationStep.setEvaluationParam(PARAM_VETO_CLAUSES, vetoClausesText.getText().trim());
		return true;
	}
}
