/*
 * Base dialog that creates or edits one evaluation step. createDialogArea builds the two-column
 * form (name, optional expert row, subclass rows, memo), adds a factor tree on the right only when
 * getAuditType() is non-null, adds save and close buttons, and then calls init. init prepares a
 * draft step or loads the state of an existing one and fills every widget. Ticking factors runs
 * checkFactorItemAction, which updates the score label and the step's evalBidType.
 * saveEvaluationStepAction validates, copies the widgets into evaluationStep, saves either a
 * property subset or the whole step with its factors and experts, then hands the result to the
 * callback.
 */
package com.gx.obe.evaluation.step.form;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.widget.button.Tips;
import com.gx.obe.common.widget.dialog.SelectStepExpertDialog;
import com.gx.obe.common.widget.listener.SelectExpertListener;
import com.gx.obe.components.core.enumeration.EvaluationStepEnum;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.BigDecimalUtils;
import com.gx.obe.util.utils.CollectionUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.evaluation.EvaluationFactorService;
import com.gx.obe.web.service.evaluation.EvaluationStepFactorService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;
import com.gx.obe.web.service.expert.ExpertService;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.grid.listener.GridCheckedListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.ImageResolver;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.listener.TextHintListener;
import org.eclipse.swt.core.listener.VerifyRequiredListener;
import org.eclipse.swt.core.utils.GridUtils;
import org.eclipse.swt.core.utils.ValidateUtils;
import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 评审步骤对话框的基类（新建或编辑一个步骤，同 FixedFactorEvaluationStepDialog）：
 * 顶部是该步骤类型的提示，左侧表单依次是“步骤名称”“评标专家”（全部专家、专家组长、操作员、指定专家 ...，
 * 指定专家时通过 SelectStepExpertDialog 选择）、子类的行和“备注”；有评审因素的类型右侧是该审查类型的
 * 可分配因素树（新步骤全部勾选，编辑时勾选已关联的因素，步骤名称旁显示所选因素的分值和权重）；
 * 底部是“保存”“关闭”。保存时校验名称（必填、不能与项目中其他步骤同名），通过
 * EvaluationStepService.saveEvaluationStepAndFactors 保存步骤、因素关联和指定的专家（新步骤排在最后），
 * 再把保存后的步骤交给回调（setCallBack）并关闭。已结束的步骤不能保存；已有专家进入评审的步骤只更新名称、备注、汇总方式和参数等（同 FixedFactorEvaluationStepDialog）。
 * <p>
 * 子类的写法：
 * <ul>
 * <li>构造方法调用 super(parentShell, tenderProjectEntity, evaluationStep, 步骤类型, 类型名称)，类型名称用于标题提示和新步骤的默认名称；</li>
 * <li>getTipsText() 可改顶部的提示；getRoleTypes() 返回可选的参评专家类型（见 EvaluationStep.roleType），返回空数组时不显示“评标专家”一行；</li>
 * <li>有评审因素的类型覆盖 getAuditType() 返回因素的审查类型（00 符合性，01 评分，02 价格，03 商务（清单），04 信用）；</li>
 * <li>在 createFormRows(form) 中加本类型的行：form 为两列（名称、内容），名称用 createRowLabel(form, 名称)，内容占第二列；</li>
 * <li>initNewStep(step) 设新步骤的默认值，refreshForm() 把步骤的值填入本类型的行（打开时调用），
 * saveForm() 把本类型的行的值写回步骤（保存时调用，返回 false 时已提示、不保存），
 * saveStepData(step) 在步骤保存后保存本类型挂在步骤下的其他数据（这时新步骤已有主键）。</li>
 * </ul>
 * </p>
 */
public abstract class AbstractEvaluationStepDialog extends EDialog {

	/** 参评专家类型“按专家评标类别”（商务、技术专家） */
	private static final String ROLE_TYPE_EVAL_BID_TYPE = "04";

	/** 参评专家类型“指定专家” */
	private static final String ROLE_TYPE_SPECIFY = "03";

	/**
	 * Its id scopes every service call made by this dialog.
	 */
	protected TenderProjectEntity tenderProjectEntity;

	/** 编辑的步骤，新建时在打开时生成 */
	protected EvaluationStep evaluationStep;

	/** 步骤类型 */
	protected final String stepType;

	/** 步骤类型的名称 */
	protected final String stepTypeName;

	/**
	 * Each dialog creates its own service instances; subclasses may use them in their hooks.
	 */
	protected EvaluationStepService evaluationStepService = new EvaluationStepService();
	protected EvaluationFactorService evaluationFactorService = new EvaluationFactorService();
	protected ExpertService expertService = new ExpertService();

	/** 左侧表单：两列（名称、内容） */
	protected Composite form;
	/**
	 * Required, limited to 20 characters, trimmed on save and checked for uniqueness within the
	 * project.
	 */
	protected Text stepNameText;
	/**
	 * Text comes only from checkFactorItemAction, so it stays empty for step types without
	 * factors.
	 */
	private Label scoreAndWeightLabel;
	/**
	 * Null when getRoleTypes() is empty; init and saveEvaluationStepAction check for null before
	 * touching the radios.
	 */
	private Composite roleTypeComposite;
	/**
	 * Set only when getRoleTypes() contains "04"; checkFactorItemAction relabels and enables it
	 * from the ticked factors.
	 */
	private Button evalBidTypeRoleBtn;
	/**
	 * These three widgets are shown only while the specify-expert role type is selected; see
	 * selectRoleTypeAction.
	 */
	private Label customExpertLabel;
	private Composite customComposite;
	private Label expertNamesLabel;
	/**
	 * Limited to 100 characters and trimmed on save.
	 */
	protected Text stepMemoText;
	/**
	 * Disabled for finished steps and for an empty factor list; saveEvaluationStepAction checks
	 * the enabled state first, so disabling the button also blocks saving.
	 */
	protected EButton saveBtn;

	/** 评审因素树（有评审因素的类型） */
	private Grid grid;
	/**
	 * Root node whose direct children are the top-level factors; getCheckedTopFactorList reads
	 * only those children.
	 */
	private GridItem topGridItem;
	/**
	 * Owns the tree icons; they are released when topContainer is disposed.
	 */
	private ImageResolver imageResolver = new ImageResolver();
	/**
	 * Icons for nodes that have children and for leaf nodes, respectively.
	 */
	private Image menuOpenImage, menuImage;

	/** 指定的参评专家 */
	private List<Expert> stepExpertList;

	/** 是否已有专家进入该步骤评审（或步骤已结束）：参评专家和评审因素不能再改 */
	protected boolean isInEvaluation = false;

	/**
	 * @param evaluationStep 编辑的步骤，新建时为 null
	 * @param stepType 步骤类型
	 * @param stepTypeName 步骤类型的名称（新步骤的默认名称）
	 */
	protected AbstractEvaluationStepDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity,
			EvaluationStep evaluationStep, String stepType, String stepTypeName) {
		super(parentShell);
		setTitle(Messages.Step_step);
		this.tenderProjectEntity = tenderProjectEntity;
		this.evaluationStep = evaluationStep;
		this.stepType = stepType;
		this.stepTypeName = stepTypeName;
	}

	/** 可选的参评专家类型，默认为全部专家、专家组长、指定专家；空数组时不显示“评标专家”一行 */
	protected String[] getRoleTypes() {
		// The first entry becomes the default role type of a new step in init.
		return new String[] { "00", "01", ROLE_TYPE_SPECIFY };
	}

	/** 评审因素的审查类型，没有评审因素的步骤类型为 null（默认） */
	protected String getAuditType() {
		return null;
	}

	/** 顶部的提示 */
	protected String getTipsText() {
		// A factor-bearing type takes precedence over the role-type check when the tip text is
		// chosen.
		if (getAuditType() != null) {
			return MessageFormat.format("设置{0}的评审步骤：选择评审专家和评审因素。", stepTypeName);
		} else if (getRoleTypes().length > 0) {
			return MessageFormat.format("设置{0}的评审步骤：填写步骤名称，选择参评专家。", stepTypeName);
		}
		return MessageFormat.format("设置{0}的评审步骤：填写步骤名称。", stepTypeName);
	}

	/** 加本类型的表单行（默认没有） */
	protected void createFormRows(Composite form) {
	}

	/** 设新步骤的默认值（默认不设） */
	protected void initNewStep(EvaluationStep step) {
	}

	/** 把步骤的值填入本类型的行（默认没有） */
	protected void refreshForm() {
	}

	/** 把本类型的行的值写回步骤；返回 false 时不保存（已提示），默认 true */
	protected boolean saveForm() {
		return true;
	}

	/** 步骤保存后保存本类型挂在步骤下的其他数据；返回 false 时已提示、不关闭对话框，默认 true */
	protected boolean saveStepData(EvaluationStep savedStep) {
		return true;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite topContainer = (Composite) super.createDialogArea(parent);
		// Images loaded through imageResolver live until the dialog area is disposed, not only
		// until the tree is rebuilt.
		topContainer.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				imageResolver.disposite();// 释放图片资源
			}
		});
		GridLayout gl_topContainer = new GridLayout(1, false);
		gl_topContainer.verticalSpacing = 0;
		gl_topContainer.horizontalSpacing = 0;
		gl_topContainer.marginHeight = 0;
		gl_topContainer.marginWidth = 0;
		topContainer.setLayout(gl_topContainer);
		setOperator(SWT.CLOSE | SWT.MAX);

		// With factors, the container has two columns, so the tips span both and the tree lands to
		// the right of the form.
		boolean hasFactor = getAuditType() != null;
		Composite container = new Composite(topContainer, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout gl_container = new GridLayout(hasFactor ? 2 : 1, false);
		gl_container.marginHeight = 10;
		gl_container.marginWidth = 10;
		container.setLayout(gl_container);

		Tips tips = new Tips(container, SWT.WRAP);
		tips.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, hasFactor ? 2 : 1, 1));
		tips.setText(getTipsText());
		tips.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", EvaluationStepEnum.getEvaluationStepIco(stepType)));
		tips.setSurroundColor(SWTResourceManager.getColor(60, 138, 226));

		form = new Composite(container, SWT.NONE);
		GridLayout gl_form = new GridLayout(2, false);
		gl_form.verticalSpacing = 8;
		form.setLayout(gl_form);
		GridData gd_form = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_form.widthHint = 414;
		form.setLayoutData(gd_form);

		// The rows must be created in this order: the form is a two-column GridLayout that fills
		// cells in creation order, so each label pairs with the control created after it.
		createStepNameRow();
		if (getRoleTypes().length > 0) {
			createExpertRow();
		}
		createFormRows(form);

		// 备注
		Label memoLabel = createRowLabel(form, Messages.Note);
		((GridData) memoLabel.getLayoutData()).verticalAlignment = SWT.TOP;
		stepMemoText = new Text(form, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
		GridData gd_stepMemoText = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_stepMemoText.heightHint = 60;
		stepMemoText.setLayoutData(gd_stepMemoText);
		stepMemoText.setTextLimit(100);

		// Created after the form so that it takes the container's second column.
		if (hasFactor) {
			createFactorTree(container);
		}

		ESepator but_sep = new ESepator(topContainer, SWT.SEPARATOR | SWT.HORIZONTAL);
		but_sep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		but_sep.setBackground(ColorConstants.SEP_LIGHT_COLOR);
		// The operate bar goes on topContainer, below the separator and outside the padded
		// container.
		Composite operateComposite = createOperateComposite(topContainer, 2, 5, 5);
		saveBtn = createOperateButton(operateComposite, Messages.Button_save, 90, this::saveEvaluationStepAction);
		saveBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/save.png"));
		EButton closeBtn = createOperateButton(operateComposite, Messages.Button_close, 90, () -> getShell().close());
		closeBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/close.png"));

		// Must run last, because it sets texts, may disable saveBtn, and through refreshFactorTree
		// writes scoreAndWeightLabel and the role buttons.
		init();
		return container;
	}

	/** 表单一行的名称：靠右、靠上的标签，名称后加“：” */
	protected Label createRowLabel(Composite form, String name) {
		// Labels are right-aligned and vertically centred by default; callers with multi-line
		// content reset verticalAlignment to TOP.
		Label label = new Label(form, SWT.NONE);
		label.setFont(SWTResourceManager.getFont("微软雅黑", 9, SWT.NORMAL));
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText(name + "：");
		return label;
	}

	private void createStepNameRow() {
		createRowLabel(form, Messages.StepName);
		Composite nameComposite = new Composite(form, SWT.NONE);
		nameComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		GridLayout gl_nameComposite = new GridLayout(2, false);
		gl_nameComposite.marginWidth = 0;
		gl_nameComposite.verticalSpacing = 1;
		gl_nameComposite.marginHeight = 0;
		nameComposite.setLayout(gl_nameComposite);

		stepNameText = new Text(nameComposite, SWT.NONE);
		stepNameText.setFont(SWTResourceManager.getFont("微软雅黑", 9, SWT.NORMAL));
		stepNameText.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 1, 1));
		// The paint listener shows the hint while the field is empty; the verify listener carries
		// the required message that ValidateUtils.checkInput(form) evaluates at save time.
		stepNameText.addPaintListener(new TextHintListener(Messages.Tips_EnterEvaluationStepName));
		stepNameText.addVerifyListener(new VerifyRequiredListener(stepNameText,
				new String[] { MessageFormat.format(Messages.Tips_required, Messages.StepName) }));
		stepNameText.setTextLimit(20);

		// Shares the row with the name field and shows the ticked factors' score and weight.
		scoreAndWeightLabel = new Label(nameComposite, SWT.NONE);
		scoreAndWeightLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		scoreAndWeightLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		// Spans both cells of the name row, drawing the underline beneath the text field and the
		// label.
		ESepator nameLine = new ESepator(nameComposite, SWT.NONE);
		nameLine.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		nameLine.setBackground(ColorConstants.SEP_LIGHT_COLOR);
	}

	private void createExpertRow() {
		Label expertLabel = createRowLabel(form, Messages.EvalExpert);
		((GridData) expertLabel.getLayoutData()).verticalAlignment = SWT.TOP;
		roleTypeComposite = new Composite(form, SWT.NONE);
		RowLayout rl_roleTypeComposite = new RowLayout(SWT.HORIZONTAL);
		rl_roleTypeComposite.marginLeft = 0;
		rl_roleTypeComposite.marginTop = 0;
		roleTypeComposite.setLayout(rl_roleTypeComposite);
		roleTypeComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		// Adds one radio per role type, tagged with its code under "roleType", which
		// WidgetUtils.setRadioChecked and getRadioVal read back.
		for (final String roleType : getRoleTypes()) {
			Button roleTypeBtn = new Button(roleTypeComposite, SWT.RADIO);
			roleTypeBtn.setText(getRoleTypeName(roleType));
			roleTypeBtn.setData("roleType", roleType);
			roleTypeBtn.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					selectRoleTypeAction(roleType);
				}
			});
			if (ROLE_TYPE_EVAL_BID_TYPE.equals(roleType)) {
				evalBidTypeRoleBtn = roleTypeBtn;
			}
		}

		// An empty label fills the form's first column, so customComposite sits under the radios
		// in the content column; both are shown and hidden together.
		customExpertLabel = new Label(form, SWT.NONE);
		customExpertLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		customComposite = new Composite(form, SWT.NONE);
		customComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		GridLayout gl_customComposite = new GridLayout(2, false);
		gl_customComposite.verticalSpacing = 0;
		gl_customComposite.horizontalSpacing = 0;
		gl_customComposite.marginHeight = 0;
		gl_customComposite.marginWidth = 0;
		customComposite.setLayout(gl_customComposite);

		expertNamesLabel = new Label(customComposite, SWT.WRAP);
		expertNamesLabel.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, true, 1, 1));

		ELink selectExpertLink = new ELink(customComposite, SWT.NONE);
		selectExpertLink.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/search.png"));
		// Clicking the link opens the expert picker, which selectStepExpert skips while the step
		// is in evaluation.
		selectExpertLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				selectStepExpert();
			}
		});
		selectExpertLink.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, true, 1, 1));
		selectExpertLink.setText(MessageFormat.format(Messages.Button_selectFormat, Messages.Expert));

		ESepator expertLine = new ESepator(customComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		expertLine.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		expertLine.setBackground(ColorConstants.SEP_LIGHT_COLOR);
	}

	/** 参评专家类型的名称 */
	private String getRoleTypeName(String roleType) {
		// Any code not matched here, including "00", falls back to the all-experts name.
		if ("01".equals(roleType)) {
			return Messages.ExpertLeader;
		} else if ("02".equals(roleType)) {
			return "操作员";
		} else if (ROLE_TYPE_SPECIFY.equals(roleType)) {
			return Messages.SpecifyExpert;
		} else if (ROLE_TYPE_EVAL_BID_TYPE.equals(roleType)) {
			return Messages.BusinessTechnology.concat(Messages.Concat).concat(Messages.Expert);
		} else if ("05".equals(roleType)) {
			return Messages.UseEvalGroup;
		}
		return Messages.AllExperts;
	}

	private void createFactorTree(Composite container) {
		// The 1-pixel margin over a border-coloured background draws the frame around the grid.
		Composite tableBorderComposite = new Composite(container, SWT.NONE);
		tableBorderComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1));
		GridLayout gl_tableBorderComposite = new GridLayout(1, false);
		gl_tableBorderComposite.marginHeight = 1;
		gl_tableBorderComposite.marginWidth = 1;
		tableBorderComposite.setLayout(gl_tableBorderComposite);
		tableBorderComposite.setBackground(ColorConstants.BORDER_LINE_COLOR);

		grid = new Grid(tableBorderComposite, SWT.H_SCROLL | SWT.V_SCROLL);
		GridData gd_grid = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_grid.widthHint = 280;
		grid.setLayoutData(gd_grid);
		grid.setAutoHeight(true);
		GridColumn gridColumn = new GridColumn(grid, SWT.CHECK);
		gridColumn.setWidth(270);
		gridColumn.setWordWrap(true);
		gridColumn.setShowTreeTogglePic(true);
		gridColumn.setTreeTogglePic(imageResolver.loadImage("com.gx.obe.common.icons", "icons/tree_expend.png"),
				imageResolver.loadImage("com.gx.obe.common.icons", "icons/tree_close.png"));
		gridColumn.setTree(true);
		menuOpenImage = imageResolver.loadImage("com.gx.obe.common.icons", "icons/tree_parent.png");
		menuImage = imageResolver.loadImage("com.gx.obe.common.icons", "icons/tree_item.png");
		// Registered after GridCheckedListener, so for the same event the totals are recomputed
		// after that listener has run; only check clicks (detail CHECK) trigger the recomputation.
		grid.addListener(SWT.Selection, new GridCheckedListener(false));
		grid.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (event.detail == SWT.CHECK) {
					checkFactorItemAction();
				}
			}
		});
	}

	/** 初始化 */
	private void init() {
		// New step: defaults are filled in here, and then initNewStep lets the subclass override
		// them.
		if (evaluationStep == null) {
			evaluationStep = new EvaluationStep();
			evaluationStep.setStepType(stepType);
			evaluationStep.setStepName(stepTypeName);
			evaluationStep.setFilterType("00");
			evaluationStep.setPassType("00");
			String[] roleTypes = getRoleTypes();
			evaluationStep.setRoleType(roleTypes.length > 0 ? roleTypes[0] : "00");
			evaluationStep.setStepStatus("00");// 草稿
			evaluationStep.setTenderId(tenderProjectEntity.getId());
			// The new step is ordered after all existing ones; for example, a maximum sortNo of 4
			// gives 5.
			evaluationStep.setSortNo(evaluationStepService.getMaxEvaluationStepSortNo(tenderProjectEntity.getId()) + 1);
			initNewStep(evaluationStep);
			setTitle(MessageFormat.format(Messages.Title_create, stepTypeName));
		} else {
			setTitle(MessageFormat.format(Messages.Title_edit, stepTypeName));
			// A finished step ("02") cannot be saved and is treated like a step in evaluation;
			// other steps ask the service whether experts have already entered.
			if (ObjectUtils.equals(evaluationStep.getStepStatus(), "02")) {// 已结束
				saveBtn.setEnabled(false);
				isInEvaluation = true;
			} else {
				isInEvaluation = evaluationStepService.isInEvaluationStep(tenderProjectEntity.getId(), evaluationStep.getId());
			}
			// Once experts are in, every role radio is disabled, so the stored role type cannot
			// change.
			if (isInEvaluation && roleTypeComposite != null) {// 已有专家参与评审，不能再改参评专家
				for (Control control : roleTypeComposite.getChildren()) {
					control.setEnabled(false);
				}
			}
			// Experts are loaded only for the specify role type, since only that type shows them.
			if (ObjectUtils.equals(evaluationStep.getRoleType(), ROLE_TYPE_SPECIFY)) {
				stepExpertList = expertService.getEvaluationStepExpertList(tenderProjectEntity.getId(), evaluationStep);
			}
		}
		stepNameText.setText(ObjectUtils.getObjString(evaluationStep.getStepName()));
		stepMemoText.setText(ObjectUtils.getObjString(evaluationStep.getStepMemo()));
		// The tree is filled before the role radios are set, because checkFactorItemAction,
		// reached through refreshFactorTree, relabels and enables the evalBidType radio.
		if (grid != null) {
			refreshFactorTree();
		}
		if (roleTypeComposite != null) {
			WidgetUtils.setRadioChecked(roleTypeComposite, ObjectUtils.getObjString(evaluationStep.getRoleType()), "roleType");
			selectRoleTypeAction(evaluationStep.getRoleType());
		}
		// Called last, so the subclass sees a step whose defaults and base fields are already in
		// place.
		refreshForm();
	}

	/**
	 * 刷新评审因素树：该审查类型中可分配给本步骤的因素，一级因素可勾选，下级因素随上级因素；
	 * 新步骤全部勾选，编辑时勾选已关联的因素
	 */
	private void refreshFactorTree() {
		// Clears any earlier rows so that repeated calls do not duplicate the tree.
		grid.removeAll();
		List<EvaluationFactor> factorList = evaluationFactorService.getFactorListOfEvaluationStep(tenderProjectEntity.getId(),
				getAuditType(), evaluationStep.getId());
		// Stays null for a step without an id (a new step), which later selects check-all instead
		// of restoring saved links.
		List<Object> stepFactorIdList = null;
		if (StringUtils.isNotEmpty(evaluationStep.getId())) {
			stepFactorIdList = new EvaluationStepFactorService().getFactorIdLsitByStepId(evaluationStep.getId());
		}
		topGridItem = new GridItem(grid, SWT.NONE);
		topGridItem.setText(Messages.Factor_factor);
		topGridItem.setImage(0, menuOpenImage);
		// In evaluation, the root and each top-level factor become grey and uncheckable, freezing
		// the factor choice.
		if (isInEvaluation) {
			topGridItem.setCheckable(0, false);
			topGridItem.setGrayed(0, true);
		}
		for (EvaluationFactor factor : factorList) {
			GridItem gridItem = new GridItem(topGridItem, SWT.NONE);
			gridItem.setData("evaluationFactor", factor);
			if (isInEvaluation) {
				gridItem.setGrayed(0, true);
				gridItem.setCheckable(0, false);
			}
			initFactorItem(factor, gridItem, stepFactorIdList);
		}
		topGridItem.setExpanded(true);
		// With no assignable factors the step cannot be saved, because the save action returns
		// while saveBtn is disabled.
		if (factorList.isEmpty()) {
			saveBtn.setEnabled(false);
		}
		// A new step ticks every factor; an edited step keeps the ticks restored by initFactorItem
		// and lets GridUtils refresh the tree's check state.
		if (stepFactorIdList == null) {
			GridUtils.checkAll(grid, 0, true);// 新步骤选中所有评审因素
		} else {
			GridUtils.refreshGridCheckedStatus(grid, 0);
		}
		// Recomputes the label and evalBidType for the initial ticks.
		checkFactorItemAction();
	}

	/** 因素的一行及其下级因素（不可单独勾选，随上级因素） */
	private void initFactorItem(EvaluationFactor factor, GridItem gridItem, List<Object> stepFactorIdList) {
		gridItem.setText(0, factor.getFactorName());
		gridItem.setToolTipText(0, factor.getFactorName());
		// Restores the tick only for factors already linked to this step.
		if (stepFactorIdList != null && stepFactorIdList.contains(factor.getId())) {
			gridItem.setChecked(0, true);
		}
		if (CollectionUtils.isNotNull(factor.getChildFactorList())) {
			for (EvaluationFactor childFactor : factor.getChildFactorList()) {
				// Child factors of type "02" get no row at all.
				if (ObjectUtils.equals(childFactor.getFactorType(), "02")) {
					continue;// 附加因素不评审
				}
				GridItem childItem = new GridItem(gridItem, SWT.NONE);
				childItem.setData("evaluationFactor", childFactor);
				// Children are grey and cannot be ticked on their own; only top-level factors are
				// chosen directly.
				childItem.setGrayed(0, true);
				childItem.setCheckable(0, false);
				initFactorItem(childFactor, childItem, stepFactorIdList);
			}
			// A node that has children is expanded and uses the parent icon even when every child
			// was skipped.
			gridItem.setExpanded(true);
			gridItem.setImage(0, menuOpenImage);
		} else {
			gridItem.setImage(0, menuImage);
		}
	}

	/** 勾选的一级因素 */
	private List<EvaluationFactor> getCheckedTopFactorList() {
		List<EvaluationFactor> checkedTopFactorList = new ArrayList<EvaluationFactor>();
		// Returns an empty list when there is no tree or the root is gone, so callers need no null
		// check.
		if (topGridItem != null && !topGridItem.isDisposed()) {
			for (GridItem topItem : topGridItem.getItems()) {
				if (topItem.getChecked(0)) {
					checkedTopFactorList.add((EvaluationFactor) topItem.getData("evaluationFactor"));
				}
			}
		}
		return checkedTopFactorList;
	}

	/** 勾选因素后：显示所选因素的总分和权重，按所选因素的评标类别刷新“商务、技术专家” */
	private void checkFactorItemAction() {
		// Both totals stay null when nothing is ticked, which selects the empty-label branch
		// below.
		BigDecimal score = null, weight = null;
		int evalBidBusCount = 0, evalBidTecCount = 0;
		for (EvaluationFactor topFactor : getCheckedTopFactorList()) {
			score = BigDecimalUtils.add(score, topFactor.getFactorScore());
			weight = BigDecimalUtils.add(weight, topFactor.getFactorWeight());
			// Type "00" counts toward both business and technology; for example, one "01" factor
			// plus one "02" factor gives both counts 1, and the step type becomes "00".
			if ("00".equals(topFactor.getEvalBidType())) {
				evalBidBusCount++;
				evalBidTecCount++;
			} else if ("01".equals(topFactor.getEvalBidType())) {
				evalBidBusCount++;
			} else if ("02".equals(topFactor.getEvalBidType())) {
				evalBidTecCount++;
			}
		}
		if (score != null) {
			// A total weight of 0 or 100 is hidden; for example, weights 30 and 70 sum to 100, so
			// only the score is shown.
			if (weight != null && (weight.compareTo(BigDecimal.ZERO) == 0 || weight.compareTo(new BigDecimal(100)) == 0)) {
				weight = null;
			}
			// For example, a score of 60 with a weight of 40 shows "60" followed by
			// Messages.Points and " （40%）".
			scoreAndWeightLabel.setText(NumberFormat.getInstance().format(score) + Messages.Points
					+ (weight != null ? " （" + NumberFormat.getInstance().format(weight) + "%）" : ""));
		} else {
			scoreAndWeightLabel.setText("");
		}
		// Relayout the name row, because the label width changed.
		scoreAndWeightLabel.getParent().layout();
		if (evalBidBusCount > 0 && evalBidTecCount > 0) {
			evaluationStep.setEvalBidType("00");
		} else if (evalBidBusCount > 0) {
			evaluationStep.setEvalBidType("01");
		} else if (evalBidTecCount > 0) {
			evaluationStep.setEvalBidType("02");
		} else if (getAuditType() != null) {
			evaluationStep.setEvalBidType(null);
		}
		// For example, only business factors label the radio Business + Expert; with no factor
		// ticked it falls back to the combined name and is disabled.
		if (evalBidTypeRoleBtn != null) {
			StringBuilder expertTypeName = new StringBuilder();
			if (evalBidBusCount > 0) {
				expertTypeName.append(Messages.Business);
			}
			if (evalBidTecCount > 0) {
				if (expertTypeName.length() > 0) expertTypeName.append("、");
				expertTypeName.append(Messages.Technology);
			}
			if (expertTypeName.length() == 0) {
				expertTypeName.append(Messages.BusinessTechnology);
			}
			evalBidTypeRoleBtn.setText(expertTypeName.append(Messages.Expert).toString());
			// Enabled only while the step is not in evaluation and at least one ticked factor has
			// a business or technology type.
			evalBidTypeRoleBtn.setEnabled(!isInEvaluation && evalBidBusCount + evalBidTecCount > 0);
			roleTypeComposite.layout();
		}
	}

	/** 选择参评专家类型：指定专家时显示已指定的专家和“选择专家” */
	private void selectRoleTypeAction(String roleType) {
		boolean specify = ObjectUtils.equals(roleType, ROLE_TYPE_SPECIFY);
		if (specify) {
			StringBuilder memberName = new StringBuilder();
			// Names are joined with "；"; experts or users that are null are skipped.
			if (stepExpertList != null) {
				for (Expert expert : stepExpertList) {
					if (expert == null || expert.getUser() == null) continue;
					if (memberName.length() > 0) memberName.append("；");
					memberName.append(ObjectUtils.getObjString(expert.getUser().getUserName()));
				}
			}
			expertNamesLabel.setText(memberName.toString());
			customComposite.layout();
		}
		WidgetUtils.setControlVisible(customExpertLabel, specify);
		WidgetUtils.setControlVisible(customComposite, specify);
		form.layout();
		// Only an open shell grows to fit the extra row, and it never shrinks; during init the
		// shell is not yet visible and getInitialSize sizes it instead.
		Shell shell = getShell();
		if (shell.isVisible()) {// 多出一行时加高对话框
			int height = shell.computeSize(shell.getSize().x, SWT.DEFAULT, true).y;
			if (height > shell.getSize().y) {
				shell.setSize(shell.getSize().x, height);
			}
		}
	}

	/** 选择指定的专家 */
	private void selectStepExpert() {
		// No picker while the step is in evaluation, matching the disabled role radios.
		if (isInEvaluation) {
			return;
		}
		SelectStepExpertDialog dialog = new SelectStepExpertDialog(getShell(), tenderProjectEntity.getId(), stepExpertList,
				new SelectExpertListener() {
					public void setExpertList(List<Expert> expertList) {
						// A null list leaves the current selection unchanged; otherwise the names
						// are redrawn through selectRoleTypeAction.
						if (expertList != null) {
							stepExpertList = expertList;
							selectRoleTypeAction(ROLE_TYPE_SPECIFY);
						}
					}
				});
		dialog.open();
	}

	/** 保存步骤 */
	private void saveEvaluationStepAction() {
		// Blocks saving for finished steps and for empty factor lists.
		if (!saveBtn.getEnabled()) {
			return;
		}
		if (!ValidateUtils.checkInput(form)) {// 参数验证
			return;
		}
		String stepName = stepNameText.getText().trim();
		// Checks uniqueness against the project's other steps, excluding this step's own id; on a
		// clash the name is cleared and focused.
		if (evaluationStepService.valEvaluationStepNameExist(tenderProjectEntity.getId(), evaluationStep.getId(), stepName)) {
			MessageDialog.openWarning(getShell(), Messages.Step_step + "[" + stepName + "]" + Messages.Tips_AlreadyExistsPleaseRetype);
			stepNameText.setFocus();
			stepNameText.setText("");
			return;
		}
		// The widgets are copied into evaluationStep before saveForm, so the subclass sees the
		// current name and memo.
		evaluationStep.setStepName(stepName);
		evaluationStep.setStepType(stepType);
		evaluationStep.setStepMemo(stepMemoText.getText().trim());
		evaluationStep.setTenderId(tenderProjectEntity.getId());
		if (roleTypeComposite != null) {
			evaluationStep.setRoleType(ObjectUtils.getObjString(WidgetUtils.getRadioVal(roleTypeComposite, "roleType")));
		}
		// Runs before both save paths, so subclass values such as params are included even in the
		// partial update.
		if (!saveForm()) {
			return;
		}
		// In evaluation only the listed properties are written; factors, experts and saveStepData
		// are skipped.
		if (isInEvaluation) {// 已有专家参与评审，仅更新部分属性
			evaluationStepService.updateAssignProperty(evaluationStep, new String[] { "stepName", "finalistNumber", "roleType",
					"evalBidType", "darkEvaluation", "stepMemo", "summaryType", "params" });
			returnEvaluationStep(evaluationStep);
			return;
		}
		if (StringUtils.isEmpty(evaluationStep.getRoleType())) {
			MessageDialog.openWarning(getShell(), "请选择评标专家！");
			return;
		}
		List<String> expertIdList = new ArrayList<String>();
		// Only the specify role type sends expert ids, and it needs at least one selected expert.
		if (ObjectUtils.equals(evaluationStep.getRoleType(), ROLE_TYPE_SPECIFY)) {
			if (CollectionUtils.isNull(stepExpertList)) {
				MessageDialog.openWarning(getShell(), Messages.Tips_SelcetExpert);// 请选择专家
				return;
			}
			for (Expert expert : stepExpertList) {
				expertIdList.add(expert.getUserId());
			}
		}
		List<EvaluationFactor> checkedFactorList = new ArrayList<EvaluationFactor>();
		List<String> factorWeightList = new ArrayList<String>();
		if (grid != null) {
			// Factors are taken from the checked tree items; an empty result stops the save.
			checkedFactorList = GridUtils.getRealCheckedValues(grid, 0, "evaluationFactor");
			if (checkedFactorList.isEmpty()) {
				MessageDialog.openWarning(getShell(), Messages.Tips_select + stepName + "的评审因素！");
				return;
			}
			// Collects the ids of ticked top-level factors that carry a weight, passed separately
			// from the factor list.
			for (EvaluationFactor topFactor : getCheckedTopFactorList()) {
				if (topFactor.getFactorWeight() != null) {
					factorWeightList.add(topFactor.getId());
				}
			}
		}
		EvaluationStep savedStep = evaluationStepService.saveEvaluationStepAndFactors(evaluationStep, checkedFactorList,
				factorWeightList, expertIdList);
		// A null result means the service did not save, so the dialog stays open.
		if (savedStep == null) {
			MessageDialog.openWarning(getShell(), stepName + Messages.Tips_saveFail);// 保存失败
			return;
		}
		// Runs with the saved step so that a new step already has its key; on false the dialog
		// stays open although the step itself is already saved.
		if (!saveStepData(savedStep)) {
			return;
		}
		returnEvaluationStep(savedStep);
	}

	/** 把保存后的步骤交给回调，关闭对话框 */
	private void returnEvaluationStep(EvaluationStep savedStep) {
		// The callback is optional; the dialog closes either way.
		if (getCallBack() != null) {
			getCallBack().callBackObject(savedStep);
		}
		close();
	}

	/** 因素树（步骤类型没有因素时为 null） */
	protected Grid getFactorGrid() {
		return grid;
	}

	@Override
	protected Point getInitialSize() {
		// The width is 860 with the factor tree and 560 without; the height is computed at that
		// width, and with the tree it is at least 560, so a computed 480 becomes 560.
		int width = grid != null ? 860 : 560;
		int height = getShell().computeSize(width, SWT.DEFAULT, true).y;
		return new Point(width, grid != null ? Math.max(560, height) : height);
	}
}
