/*
 * Creates a new local project, or a package under an existing project, decided at construction by
 * whether the given entity has a parentId. The constructor loads the parent and the word used for
 * the item; createDialogArea builds the fields, with a project-type combo only for projects, and
 * pre-fills the opening time. saveAction validates the input, copies it into the entity, saves the
 * entity, then a rule carrying the opening time, then marks the parent as split into packages,
 * stopping at the first failure. The combos map their selection index straight to TENDER_TYPES and
 * TENDER_METHODS, so each array must stay in step with the items its combo lists.
 */
package com.gx.obe.common.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.components.core.I18N;
import com.gx.obe.components.core.enumeration.TenderProjectEnum;
import com.gx.obe.common.widget.utils.DialogLayoutUtils;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.listener.TenderProjectListener;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.TenderProjectService;
import com.swtdesigner.SWTResourceManager;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.function.UnaryOperator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 新建本地项目，或给项目新建标段（包件）。
 * 调用方给出新项目的负责人和所属项目（parentId 为空是项目，否则是该项目的标段，标段的项目类型随所属项目）。
 * 新建的项目来源为本地新建（01），进行中（01），同时建一条带开标时间的评标规则；
 * 给项目建了标段，项目即成为分标段的项目（isPack 01）。保存后通知 TenderProjectListener。
 */
public class TenderProjectDialog extends EDialog {

	/** 可选的项目类型 */
	private static final String[] TENDER_TYPES = { "01", "02", "03", "04", "05" };

	/** 可选的招标方式 */
	private static final String[] TENDER_METHODS = { "01", "02", "03", "04", "05", "06" };

	/** 开标时间的默认钟点 */
	private static final int DEFAULT_OPENING_HOUR = 9;

	private TenderProjectService tenderProjectService = new TenderProjectService();

	private ProjectRuleService projectRuleService = new ProjectRuleService();

	/** 要新建的项目（标段） */
	private TenderProjectEntity tenderProject;

	/** 所属项目，新建项目时为 null */
	private TenderProjectEntity parentProject;

	/** 是否新建标段 */
	private boolean isPackage;

	/** 称呼：项目，或标段、包、标项 */
	private String projectName;

	private TenderProjectListener tenderProjectListener;

	private Text tenderNoText;
	private Text tenderNameText;
	private Combo tenderTypeCombo;
	private Combo tenderMethodCombo;
	/**
	 * The date and the time of the opening time are separate widgets; getOpeningTime merges them
	 * and setOpeningTime splits a Date into them.
	 */
	private DateTime openingDate;
	private DateTime openingTime;

	/**
	 * @param parentShell 父窗口
	 * @param tenderProject 要新建的项目：已设负责人（userId、managerName）、所属项目（parentId）和项目类型
	 */
	public TenderProjectDialog(Shell parentShell, TenderProjectEntity tenderProject) {
		super(parentShell);
		LogUtils.logClass(TenderProjectDialog.class);
		this.tenderProject = tenderProject;
		// Package mode depends only on a non-empty parentId.
		this.isPackage = StringUtils.isNotEmpty(tenderProject.getParentId());
		if (isPackage) {
			// May be null when no project has that id; the parent label then stays blank and the
			// isPack update in saveAction is skipped, but the new row is still saved with the
			// parentId.
			parentProject = tenderProjectService.getById(tenderProject.getParentId());
			// The word for the package is looked up under "subPackage" with the entity's tender
			// type, so the caller must have set the type already.
			projectName = I18N.getString("subPackage", tenderProject.getTenderType());
		} else {
			projectName = "项目";
		}
		setTitle(MessageFormat.format(Messages.Title_create, projectName));
	}

	/**
	 * 保存后的通知
	 */
	public void addTenderProjectListener(TenderProjectListener tenderProjectListener) {
		// Holds one listener; a later call replaces the earlier one.
		this.tenderProjectListener = tenderProjectListener;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite content = (Composite) super.createDialogArea(parent);
		DialogLayoutUtils.layoutContent(content);
		Composite compContent = DialogLayoutUtils.createFormComposite(content, 2, 25, 10);

		//所属项目
		if (isPackage) {
			createLabel(compContent, "所属项目", false);
			Label parentLabel = new Label(compContent, SWT.NONE);
			parentLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			parentLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
			parentLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);
			if (parentProject != null) {
				// Shown as "[number]name".
				parentLabel.setText("[" + parentProject.getTenderNo() + "]" + parentProject.getTenderName());
			}
		}

		//编号
		createLabel(compContent, projectName + "编号", true);
		tenderNoText = createFormText(compContent, SWT.BORDER | SWT.SINGLE, 280);
		tenderNoText.setTextLimit(100);
		tenderNoText.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));

		//名称
		createLabel(compContent, MessageFormat.format(Messages.NameFormat, projectName), true);
		tenderNameText = createFormText(compContent, SWT.BORDER | SWT.SINGLE, SWT.DEFAULT);
		tenderNameText.setTextLimit(200);
		tenderNameText.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));

		//项目类型：标段随所属项目
		if (!isPackage) {
			createLabel(compContent, "项目类型", true);
			tenderTypeCombo = createCodeCombo(compContent, TENDER_TYPES, TenderProjectEnum::getProjectTypeCN);
		}

		//招标方式
		createLabel(compContent, Messages.TenderMethod, true);
		tenderMethodCombo = createCodeCombo(compContent, TENDER_METHODS, TenderProjectEnum::getTenderMethodCN);

		//开标时间
		createLabel(compContent, Messages.BidOpeningTime, true);
		Composite openingTimeComposite = new Composite(compContent, SWT.NONE);
		openingTimeComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		GridLayout gl_openingTimeComposite = new GridLayout(2, false);
		gl_openingTimeComposite.marginWidth = 0;
		gl_openingTimeComposite.marginHeight = 0;
		openingTimeComposite.setLayout(gl_openingTimeComposite);
		openingDate = new DateTime(openingTimeComposite, SWT.DATE | SWT.DROP_DOWN | SWT.BORDER);
		openingTime = new DateTime(openingTimeComposite, SWT.TIME | SWT.SHORT | SWT.BORDER);
		// Called only after both DateTime widgets exist, since setOpeningTime writes to both.
		setOpeningTime(getDefaultOpeningTime());

		createBottomBar(content, Messages.Button_save, "icons/btn/blue/save.png", this::saveAction, Messages.Button_cancel,
				"icons/btn/blue/exit.png");

		tenderNoText.setFocus();
		return content;
	}

	/** 只读的下拉框：依次列出代码 codes 的中文名称（nameOf），选中的序号即代码在 codes 中的序号 */
	private static Combo createCodeCombo(Composite parent, String[] codes, UnaryOperator<String> nameOf) {
		Combo combo = new Combo(parent, SWT.READ_ONLY);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		combo.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		// Item i is the name of codes[i], and nothing is selected at first, so saveAction makes
		// the user choose.
		for (String code : codes) {
			combo.add(nameOf.apply(code));
		}
		return combo;
	}

	/** 表单左侧的标题，必填的带红色星号 */
	private void createLabel(Composite parent, String text, boolean required) {
		// The star and the caption share one composite; an optional field gets an empty star
		// label, so its caption still sits in the second cell.
		Composite labelComposite = new Composite(parent, SWT.NONE);
		labelComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		GridLayout gl_labelComposite = new GridLayout(2, false);
		gl_labelComposite.marginWidth = 0;
		gl_labelComposite.marginHeight = 0;
		gl_labelComposite.horizontalSpacing = 0;
		labelComposite.setLayout(gl_labelComposite);
		Label starLabel = new Label(labelComposite, SWT.NONE);
		starLabel.setForeground(ColorConstants.FONT_RED_COLOR);
		starLabel.setText(required ? "*" : "");
		CLabel label = new CLabel(labelComposite, SWT.NONE);
		label.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		label.setText(text + "：");
	}

	/** 默认开标时间：标段为所属项目的开标时间，其余为今天 9 点 */
	private Date getDefaultOpeningTime() {
		if (isPackage) {
			// A package defaults to the parent's opening time when the parent has a rule with that
			// time set; otherwise it falls through to 9 o'clock today.
			TenderProjectRuleEntity parentRule = projectRuleService.getProjectRule(tenderProject.getParentId());
			if (parentRule != null && parentRule.getBidOpeningStartTime() != null) {
				return parentRule.getBidOpeningStartTime();
			}
		}
		Calendar calendar = Calendar.getInstance();
		// E.g. opened at 15:42 gives the same day at 09:00:00.000.
		calendar.set(Calendar.HOUR_OF_DAY, DEFAULT_OPENING_HOUR);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	private void setOpeningTime(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar.MONTH and SWT DateTime both count months from 0, so the month passes through
		// unchanged.
		openingDate.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		// Seconds are written as 0; SHORT time shows only hours and minutes.
		openingTime.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), 0);
	}

	private Date getOpeningTime() {
		Calendar calendar = Calendar.getInstance();
		// clear() zeroes every field first, so the result has no leftover seconds or milliseconds
		// from the current time.
		calendar.clear();
		calendar.set(openingDate.getYear(), openingDate.getMonth(), openingDate.getDay(), openingTime.getHours(),
				openingTime.getMinutes(), 0);
		return calendar.getTime();
	}

	@Override
	protected Point getInitialSize() {
		// Width is fixed at 520; height follows the laid-out content but is at least 200.
		Point size = getShell().computeSize(520, SWT.DEFAULT, true);
		return new Point(520, Math.max(size.y, 200));
	}

	/**
	 * 检查必填项，保存项目（标段）及其评标规则
	 */
	private void saveAction() {
		String tenderNo = tenderNoText.getText().trim();
		if (tenderNo.isEmpty()) {
			MessageDialog.openShortMessage(MessageFormat.format(Messages.Tips_required, projectName + "编号"));
			tenderNoText.setFocus();
			return;
		}
		String tenderName = tenderNameText.getText().trim();
		if (tenderName.isEmpty()) {
			MessageDialog.openShortMessage(MessageFormat.format(Messages.Tips_required, MessageFormat.format(Messages.NameFormat, projectName)));
			tenderNameText.setFocus();
			return;
		}
		// The type check applies only to projects, because packages have no type combo.
		if (!isPackage && tenderTypeCombo.getSelectionIndex() < 0) {
			MessageDialog.openShortMessage(MessageFormat.format(Messages.Tips_pleaseSelect, "项目类型"));
			tenderTypeCombo.setFocus();
			return;
		}
		if (tenderMethodCombo.getSelectionIndex() < 0) {
			MessageDialog.openShortMessage(MessageFormat.format(Messages.Tips_pleaseSelect, Messages.TenderMethod));
			tenderMethodCombo.setFocus();
			return;
		}
		tenderProject.setTenderNo(tenderNo);
		tenderProject.setTenderName(tenderName);
		if (!isPackage) {
			// The selection index maps back to its code: the third item stores "03".
			tenderProject.setTenderType(TENDER_TYPES[tenderTypeCombo.getSelectionIndex()]);
		}
		tenderProject.setTenderMethod(TENDER_METHODS[tenderMethodCombo.getSelectionIndex()]);
		// The new record always starts with isPack "00"; only the parent is changed below.
		tenderProject.setIsPack("00");
		tenderProject.setRemoteStatus("01");
		tenderProject.setUseStatus("01");
		// Each later step runs only if the earlier ones succeeded; steps already saved are not
		// undone when a later one fails.
		boolean success = tenderProjectService.saveOrUpdate(tenderProject);
		if (success) {
			TenderProjectRuleEntity projectRule = new TenderProjectRuleEntity();
			// The rule is linked through the id the entity holds after saveOrUpdate.
			projectRule.setTenderId(tenderProject.getId());
			projectRule.setBidOpeningStartTime(getOpeningTime());
			success = projectRuleService.saveOrUpdate(projectRule);
		}
		//项目有了标段即为分标段的项目
		if (success && parentProject != null && !"01".equals(parentProject.getIsPack())) {
			parentProject.setIsPack("01");
			success = tenderProjectService.updateAssignProperty(parentProject, new String[] { "isPack" });
		}
		if (!success) {
			MessageDialog.openError(getShell(), Messages.Dialog_warmTips, Messages.Tips_saveFail);
			return;
		}
		// The dialog closes before the success message and the listener call.
		close();
		MessageDialog.openShortMessage(Messages.Tips_saveSuccess);
		if (tenderProjectListener != null) {
			tenderProjectListener.updateTenderProject(tenderProject);
		}
	}
}
