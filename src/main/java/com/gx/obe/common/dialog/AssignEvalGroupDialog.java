/*
 * Builds one row per expert of the project, each with a read-only combo of the groups that fit the
 * expert's bid-type bits, and writes the chosen group back to each expert on save. listExpert
 * fills expertList and groupComboList together in the same order, and saveAction relies on that
 * shared index to pair each combo with its expert. Group numbering depends on counting every
 * listed expert first, so the counting pass finishes before any combo is built. After every expert
 * saves, the dialog closes and the caller's callback runs.
 */
package com.gx.obe.common.dialog;

import com.gx.obe.business.enumeration.ExpertEnum;
import com.gx.obe.common.widget.utils.DialogLayoutUtils;
import com.gx.obe.components.core.enumeration.EvaluationFactorEnum;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.expert.ExpertService;
import com.swtdesigner.SWTResourceManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 分配评审小组：为项目（标段）的每位专家选择评审小组。
 * 小组按专家的评标类别划分（与评分因素的评审小组一致）：商务组、技术组各按该类别的专家人数编号，
 * 既非商务也非技术的专家为默认组
 */
public class AssignEvalGroupDialog extends EDialog {

	private TenderProjectEntity tenderProjectEntity;

	private ExpertService expertService = new ExpertService();

	/**
	 * Holds only experts that have a linked user; index i here matches index i in groupComboList.
	 */
	private List<Expert> expertList = new ArrayList<Expert>();

	/** 每位专家的评审小组下拉框，与 expertList 一一对应 */
	private List<Combo> groupComboList = new ArrayList<Combo>();

	/**
	 * The callback is run by saveAction after every expert has saved, so the caller can refresh.
	 */
	public AssignEvalGroupDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity, CallBack callBack) {
		super(parentShell);
		this.tenderProjectEntity = tenderProjectEntity;
		setCallBack(callBack);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite content = (Composite) super.createDialogArea(parent);
		DialogLayoutUtils.layoutContent(content);

		DialogParts.createTipsLabel(content, "按评审小组评审的步骤中，专家只评审本小组的评分因素，未分配小组的专家不参加这些步骤。", 465, 15, 10);

		ScrolledComposite scrolledComposite = new ScrolledComposite(content, SWT.V_SCROLL);
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		scrolledComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);

		Composite expertComposite = new Composite(scrolledComposite, SWT.NONE);
		expertComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		expertComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		GridLayout gl_expertComposite = new GridLayout(4, false);
		gl_expertComposite.marginWidth = 15;
		gl_expertComposite.marginHeight = 10;
		gl_expertComposite.horizontalSpacing = 15;
		gl_expertComposite.verticalSpacing = 8;
		expertComposite.setLayout(gl_expertComposite);

		createHeaderLabel(expertComposite, Messages.Num);
		createHeaderLabel(expertComposite, Messages.FullName);
		createHeaderLabel(expertComposite, "评标类别");
		createHeaderLabel(expertComposite, Messages.EvalGroup);

		// Rows are added before the minimum size is computed below, so the scroll area covers
		// every expert.
		listExpert(expertComposite);

		scrolledComposite.setContent(expertComposite);
		scrolledComposite.setMinSize(expertComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		createBottomBar(content, Messages.Button_save, "icons/btn/blue/save.png", this::saveAction);
		return content;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(500, 420);
	}

	private static void createHeaderLabel(Composite parent, String text) {
		Label label = new Label(parent, SWT.NONE);
		label.setFont(SWTResourceManager.getFont("微软雅黑", 9, SWT.BOLD));
		label.setText(text);
	}

	/**
	 * 列出专家，每位专家一行：序号、姓名、评标类别、评审小组下拉框（只有该专家类别的小组）
	 */
	private void listExpert(Composite expertComposite) {
		// Experts without a user are skipped, because each row shows the user's name and saving
		// walks only the listed experts.
		for (Expert expert : expertService.getExpertList(tenderProjectEntity.getId(), "03")) {
			if (expert.getUser() != null) {
				expertList.add(expert);
			}
		}
		// These counts decide how many numbered groups each category offers. Example: bid types 2,
		// 6 and 0 give busCount 2, tecCount 1 and defaultCount 1; an expert with both bits set
		// counts in both business and technical.
		int busCount = 0;
		int tecCount = 0;
		int defaultCount = 0;
		for (Expert expert : expertList) {
			int evalBidType = expert.getEvalBidTypeNotNull();
			if ((evalBidType & 2) != 0) busCount++;
			if ((evalBidType & 4) != 0) tecCount++;
			// Mask 6 is bits 2 and 4 together, so only experts with neither bit count toward the
			// default group.
			if ((evalBidType & 6) == 0) defaultCount++;
		}
		int num = 1;
		for (Expert expert : expertList) {
			int evalBidType = expert.getEvalBidTypeNotNull();
			new Label(expertComposite, SWT.NONE).setText(String.valueOf(num++));
			new Label(expertComposite, SWT.NONE).setText(ObjectUtils.getObjString(expert.getUser().getUserName()));
			new Label(expertComposite, SWT.NONE).setText(getEvalBidTypeCN(evalBidType));

			// Each entry is a pair from EvaluationFactorEnum: element 0 is stored as the combo
			// data and element 1 is shown. With the counts above, the type-6 expert gets business
			// groups 1 and 2 followed by technical group 1.
			List<String[]> groupList = new ArrayList<String[]>();
			if ((evalBidType & 2) != 0) {
				addGroup(groupList, "01", busCount);
			}
			if ((evalBidType & 4) != 0) {
				addGroup(groupList, "02", tecCount);
			}
			if ((evalBidType & 6) == 0) {
				addGroup(groupList, "00", defaultCount);
			}
			Combo groupCombo = new Combo(expertComposite, SWT.READ_ONLY);
			GridData gd_groupCombo = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			gd_groupCombo.widthHint = 120;
			groupCombo.setLayoutData(gd_groupCombo);
			// The blank first entry carries no group code, so choosing it saves the expert with no
			// group.
			groupCombo.add("", 0);
			groupCombo.setData("0", null);
			for (int i = 0; i < groupList.size(); i++) {
				groupCombo.add(groupList.get(i)[1], i + 1);
				groupCombo.setData(String.valueOf(i + 1), groupList.get(i)[0]);
			}
			// Preselects the combo from the group already saved on the expert.
			WidgetUtils.setComboSelection(groupCombo, expert.getEvalGroup());
			groupComboList.add(groupCombo);
		}
	}

	/**
	 * Appends groups numbered 1 to count; a count of zero adds nothing.
	 */
	private static void addGroup(List<String[]> groupList, String groupType, int count) {
		for (int i = 1; i <= count; i++) {
			groupList.add(EvaluationFactorEnum.getEvalGroup(groupType, i));
		}
	}

	/** 评标类别名称：商务、技术、价格的组合 */
	private static String getEvalBidTypeCN(int evalBidType) {
		StringBuilder names = new StringBuilder();
		// Bits are checked in a fixed order and joined with "、", so type 6 shows the names for 2
		// and 4; a type with none of these bits gives an empty string.
		for (int type : new int[] { 2, 4, 8 }) {
			if ((evalBidType & type) != 0) {
				names.append(names.length() > 0 ? "、" : "").append(ExpertEnum.getEvalBidTypeCN(type));
			}
		}
		return names.toString();
	}

	/**
	 * 保存每位专家的评审小组，关闭后通知调用方刷新
	 */
	private void saveAction() {
		// Saves experts one at a time; on the first failed update it shows an error and stops,
		// leaving the experts before it already updated and the dialog open.
		for (int i = 0; i < expertList.size(); i++) {
			Expert expert = expertList.get(i);
			// Only evalGroup is written, taken from the combo at the same index as the expert.
			expert.setEvalGroup((String) WidgetUtils.getComboSelection(groupComboList.get(i)));
			if (!expertService.updateAssignProperty(expert, new String[] { "evalGroup" })) {
				MessageDialog.openError(getShell(), Messages.Dialog_warmTips, Messages.Tips_saveFail);
				return;
			}
		}
		getShell().close();
		getCallBack().callBack();
		MessageDialog.openShortMessage(Messages.Tips_saveSuccess);
	}
}
