/*
 * Builds the pre-review step (type 16). Instead of choosing role types, each supplier's three
 * parts (group types 01, 02, 03) are each assigned to one expert. createFormRows loads the
 * project's suppliers and experts and lays out a scrolling grid: a header row, then one row per
 * supplier with a name label and three read-only combos. Each combo lists a blank entry followed
 * by the expert names, so index 0 means no expert and index i+1 maps to expertList[i].
 * groupComboList rows line up with supplierList. refreshForm selects the stored groups, saveForm
 * requires at least one assignment outside evaluation, and saveStepData writes the assignments
 * under the saved step's id.
 */
package com.gx.obe.evaluation.step.form;

import com.gx.obe.components.core.I18N;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.evaluation.EvaluationGroup;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.SupplierService;
import com.gx.obe.web.service.evaluation.EvaluationGroupService;
import com.swtdesigner.SWTResourceManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 预评审步骤（16）：按评审分组评审，每个投标人的商务、技术、价格部分各由一位专家评审（evaluation_group），
 * 专家只在分到了分组时参加该步骤。表单为步骤名称、评审分组（每个投标人一行，三列专家下拉框）和备注
 */
public class PreEvaluationStepDialog extends AbstractEvaluationStepDialog {

	/** 分组类型：01 商务，02 技术，03 价格 */
	private static final String[] GROUP_TYPES = { "01", "02", "03" };

	/**
	 * Used by refreshForm to read a step's groups and by saveStepData to write them.
	 */
	private EvaluationGroupService evaluationGroupService = new EvaluationGroupService();

	/**
	 * Filled once in createFormRows. Grid rows and the index lookups in getGroupList and
	 * refreshForm depend on this order.
	 */
	private List<Supplier> supplierList;

	/**
	 * Combo items follow this order, shifted by one for the leading blank entry.
	 */
	private List<Expert> expertList;

	/** 各投标人的专家下拉框：每行依次为商务、技术、价格，与 supplierList 一一对应 */
	private List<Combo[]> groupComboList = new ArrayList<Combo[]>();

	public PreEvaluationStepDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity, EvaluationStep evaluationStep) {
		super(parentShell, tenderProjectEntity, evaluationStep, "16", Messages.Step_bidComment);
	}

	/** 按评审分组，不另选参评专家 */
	@Override
	protected String[] getRoleTypes() {
		return new String[0];
	}

	@Override
	protected String getTipsText() {
		return "设置预评审的评审步骤：为每个" + I18N.getString("supplierName", tenderProjectEntity.getTenderType())
				+ "分配商务、技术、价格部分的评审专家。";
	}

	@Override
	protected void initNewStep(EvaluationStep step) {
		// The role type is set directly because getRoleTypes offers nothing to choose from.
		step.setRoleType("05");// 按评审小组
	}

	@Override
	protected void createFormRows(Composite form) {
		supplierList = new SupplierService().getSupplierList(tenderProjectEntity.getId());
		// The same expert list fills every combo in every row.
		expertList = expertService.getExpertByTenderId(tenderProjectEntity.getId());
		String[] expertNames = new String[expertList.size() + 1];
		// The blank first item lets a part stay unassigned, and getGroupList skips index 0.
		expertNames[0] = "";
		for (int i = 0; i < expertList.size(); i++) {
			Expert expert = expertList.get(i);
			// An expert without a user still takes a slot with an empty name, which keeps combo
			// indices aligned with expertList.
			expertNames[i + 1] = expert.getUser() != null ? ObjectUtils.getObjString(expert.getUser().getUserName()) : "";
		}

		Label groupLabel = createRowLabel(form, "评审分组");
		((GridData) groupLabel.getLayoutData()).verticalAlignment = SWT.TOP;
		ScrolledComposite scrolledComposite = new ScrolledComposite(form, SWT.V_SCROLL);
		GridData gd_scrolledComposite = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		// The grid scrolls inside a fixed 150-pixel-high area, so a long supplier list does not
		// stretch the dialog.
		gd_scrolledComposite.heightHint = 150;
		scrolledComposite.setLayoutData(gd_scrolledComposite);
		scrolledComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		scrolledComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		Composite groupComposite = new Composite(scrolledComposite, SWT.NONE);
		// Four columns, one for the supplier name and one per group type, matching the four titles
		// below.
		GridLayout gl_groupComposite = new GridLayout(4, false);
		gl_groupComposite.marginWidth = 0;
		gl_groupComposite.marginHeight = 0;
		groupComposite.setLayout(gl_groupComposite);

		String[] titles = { I18N.getString("supplierName", tenderProjectEntity.getTenderType()), Messages.Business,
				Messages.Technology, "价格" };
		for (String title : titles) {
			Label titleLabel = new Label(groupComposite, SWT.NONE);
			titleLabel.setFont(SWTResourceManager.getFont("微软雅黑", 9, SWT.BOLD));
			titleLabel.setText(title);
		}
		for (Supplier supplier : supplierList) {
			Label supplierLabel = new Label(groupComposite, SWT.NONE);
			GridData gd_supplierLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			gd_supplierLabel.widthHint = 120;
			supplierLabel.setLayoutData(gd_supplierLabel);
			supplierLabel.setText(ObjectUtils.getObjString(supplier.getSupplierName()));
			supplierLabel.setToolTipText(supplierLabel.getText());
			// combos[i] belongs to GROUP_TYPES[i].
			Combo[] combos = new Combo[GROUP_TYPES.length];
			for (int i = 0; i < GROUP_TYPES.length; i++) {
				combos[i] = new Combo(groupComposite, SWT.READ_ONLY);
				GridData gd_combo = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
				gd_combo.widthHint = 70;
				combos[i].setLayoutData(gd_combo);
				combos[i].setItems(expertNames);
			}
			// Added in supplier order, so groupComboList row n is supplierList row n.
			groupComboList.add(combos);
		}
		scrolledComposite.setContent(groupComposite);
		// The minimum size is computed after every row exists, so the scroll range covers all
		// suppliers.
		scrolledComposite.setMinSize(groupComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	/** 选中已保存的分组；已有专家评审时不能再改 */
	@Override
	protected void refreshForm() {
		// A step without an id has no stored groups, so new steps start with every combo blank.
		if (StringUtils.isNotEmpty(evaluationStep.getId())) {
			for (EvaluationGroup group : evaluationGroupService.getEvaluationGroupListByStepId(evaluationStep.getId())) {
				int row = indexOfSupplier(group.getSupplierId());
				int column = indexOf(GROUP_TYPES, group.getGroupType());
				int expertIndex = indexOfExpert(group.getUserId());
				// Groups whose supplier, type or expert is not in the lists are skipped. Example:
				// a group for the second supplier, type 02 and expertList[3] selects item 4 in
				// groupComboList[1][1].
				if (row >= 0 && column >= 0 && expertIndex >= 0) {
					groupComboList.get(row)[column].select(expertIndex + 1);
				}
			}
		}
		for (Combo[] combos : groupComboList) {
			for (Combo combo : combos) {
				combo.setEnabled(!isInEvaluation);
			}
		}
	}

	@Override
	protected boolean saveForm() {
		// The check applies only outside evaluation, when the combos are editable.
		if (!isInEvaluation && getGroupList().isEmpty()) {
			MessageDialog.openWarning(getShell(), "请为" + I18N.getString("supplierName", tenderProjectEntity.getTenderType())
					+ "分配评审专家！");
			return false;
		}
		return true;
	}

	@Override
	protected boolean saveStepData(EvaluationStep savedStep) {
		// Uses the saved step's id, so the groups are written for the step as stored. All
		// selections go in one call.
		if (!evaluationGroupService.saveEvaluationGroupList(tenderProjectEntity.getId(), savedStep.getId(), getGroupList())) {
			MessageDialog.openWarning(getShell(), savedStep.getStepName() + Messages.Tips_saveFail);
			return false;
		}
		return true;
	}

	/** 选了专家的分组：{ 投标人主键, 分组类型, 专家的用户主键 } */
	private List<String[]> getGroupList() {
		List<String[]> groupList = new ArrayList<String[]>();
		for (int row = 0; row < groupComboList.size(); row++) {
			Combo[] combos = groupComboList.get(row);
			for (int i = 0; i < GROUP_TYPES.length; i++) {
				int index = combos[i].getSelectionIndex();
				// Index 0 is the blank entry, and index - 1 undoes that shift. Example: item 2 in
				// a row's technical combo gives {supplier id, "02", expertList[1] user id}.
				if (index > 0) {
					groupList.add(new String[] { supplierList.get(row).getId(), GROUP_TYPES[i], expertList.get(index - 1).getUserId() });
				}
			}
		}
		return groupList;
	}

	private int indexOfSupplier(String supplierId) {
		for (int i = 0; i < supplierList.size(); i++) {
			// The first match wins, and -1 tells refreshForm the supplier is not in the grid.
			if (ObjectUtils.equals(supplierList.get(i).getId(), supplierId)) {
				return i;
			}
		}
		return -1;
	}

	private int indexOfExpert(String userId) {
		for (int i = 0; i < expertList.size(); i++) {
			// Matches on the expert's user id, the same value getGroupList saves.
			if (ObjectUtils.equals(expertList.get(i).getUserId(), userId)) {
				return i;
			}
		}
		return -1;
	}

	private static int indexOf(String[] values, String value) {
		for (int i = 0; i < values.length; i++) {
			// Its only caller passes GROUP_TYPES, whose entries are non-null, so a null value just
			// returns -1.
			if (values[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}
}
