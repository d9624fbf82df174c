/*
 * Creates or edits one evaluation step of a tender project: the left form holds the step settings,
 * and the right tree lists the project's scoring factors the step can include. createDialogArea
 * builds every widget and then calls init. init decides between create and edit, wires the input
 * listeners, builds the factor tree and copies the step's stored values into the form. Checking
 * factors runs checkFactorItemAction, which recomputes the score, weight, bid type and expert-role
 * label and writes score and weight back into evaluationStep. Save validates the form and either
 * updates chosen properties or saves the step with its factors and experts, then passes the result
 * to the callback.
 */
package com.gx.obe.management.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.widget.button.Tips;
import com.gx.obe.common.widget.dialog.SelectStepExpertDialog;
import com.gx.obe.common.widget.listener.SelectExpertListener;
import com.gx.obe.components.core.I18N;
import com.gx.obe.components.core.enumeration.EvaluationStepEnum;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.BigDecimalUtils;
import com.gx.obe.util.utils.CollectionUtils;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.NumberFormatUtils;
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
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.ImageResolver;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.listener.FloatInputListener;
import org.eclipse.swt.core.listener.IntegerInputListener;
import org.eclipse.swt.core.listener.TextHintListener;
import org.eclipse.swt.core.listener.VerifyFloatListener;
import org.eclipse.swt.core.listener.VerifyMaxListener;
import org.eclipse.swt.core.listener.VerifyMinListener;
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
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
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
 * All form actions read and write the single evaluationStep field. When editing, that field is the
 * caller's object, so values copied into it during save stay on it even when a later check stops
 * the save.
 */
public class FixedFactorEvaluationStepDialog extends EDialog {

	/** =======评审配置======== **/
	private Text stepNameText;// 步骤名称文本框对象

	private Composite roleTypeComposite;// 专家角色类型单选组

	private Composite composite;
	private Composite customComposite;
	private Composite finalistRuleCompose;

	private Grid grid;

	private EButton save_btn;

	private GridColumn gridColumn;
	private ImageResolver imageResolver = new ImageResolver();
	/**
	 * Tree icons loaded in init. menuOpenImage marks items that have children and the root;
	 * menuImage marks leaf items.
	 */
	private Image menuOpenImage, menuImage;

	private EvaluationFactorService evaluationFactorService = new EvaluationFactorService();
	private EvaluationStepService evaluationStepService = new EvaluationStepService();
	/**
	 * These two services are created in init, so init must run before refreshFactorTree,
	 * refreshEvaluationStepForm or save use them.
	 */
	private EvaluationStepFactorService evaluationStepFactorService;
	private ExpertService expertService;

	private TenderProjectEntity tenderProjectEntity;
	/**
	 * Null when the dialog creates a step. init then replaces it with a fresh draft, so after init
	 * it is never null.
	 */
	private EvaluationStep evaluationStep;// 项目评审步骤实例对象
	/**
	 * Ids of the factors already linked to a saved step, loaded in refreshFactorTree.
	 * initChildGridItem checks an item when its factor id is contained here.
	 */
	private List<Object> factorList;
	private Text stepMemoText;
	private Label expertNamesLabel;// 评审专家列表名称
	/**
	 * Holds Expert objects, not ids, for the specified-experts role "03". It is replaced by the
	 * expert picker, loaded when a saved "03" step is edited, emptied on dispose, and mapped to
	 * user ids only at save.
	 */
	private List<Expert> stepExpertUserIdList;// 步骤专家ID对象集合

	/**
	 * Receives the saved step after a successful save. It may be null, in which case nothing is
	 * notified.
	 */
	private CallBack callBack;
	private Text finalistNumText;

	private Button button_2;

	private Button button_4;
	/**
	 * True for a step with status "02", or one the service reports as already being scored. It
	 * makes the factor checks and the expert picker inert and limits save to a property-only
	 * update.
	 */
	private boolean isInEvaluation = false;// 是否处于打分过程中

	private Label label_11;


	private Button importTypeBtn,param_sealed_bid,param_orderby_sealed_bid_code;// 允许导入其他专家评审结果

	private Button summaryByAllExpertAvg_btn;// 所有专家平均
	
	private Button removeMaxAndMin_btn;// 去掉专家满分专家分数和不给分专家得分的平均
	
	private Button removeFactorMaxAndMin_btn;// 去掉一个指标满分和一个指标不给分的平均
	
	private Button importHistoryBtn;  // 允许导入历史评审结果
	
	private Button evaluationBySupplierBtn;// 是否按供应商打分
	
	private Button showAggregateBtn;// 显示汇总结果

	private Composite sortNoComposite;

	private Text warningRangeText;

	private Label warningRangeLabel;
	
	private Button ignoreWarningRangeBtn; // 剔除预警范围外的分数
	
	private Label ignoreWarningRangeLabel;
	
	/**
	 * Root of the factor tree. Its direct children are the checkable first-level factors that
	 * checkFactorItemAction and save iterate. refreshFactorTree replaces it, so any older
	 * reference becomes disposed.
	 */
	private GridItem topGridItem;

	private Button evalBidBusBtn, evalBidTecBtn, expertRoleNameBtn;
	private Label scoreAndWeight,customExpertLabel;
	private Label evalBidTypeLabel;
	private Composite evalBidTypeComposite;

	private Button evalByGroupBtn;
	private Text expertScoreRoundText;
	private Composite filterRuleCompose;
	private Composite filterScoreComposite;
	private Text filterScoreText;

	private Label expertScoreRoundTip;

	private Label finalistBySortNoTips;

	private Label finalistByScoreTips;

	/**
	 * Passing null for evaluationStep opens the dialog in create mode. The title set here is
	 * replaced in init by either a create or an edit title.
	 */
	public FixedFactorEvaluationStepDialog(Shell parentShell,
			TenderProjectEntity tenderProjectEntity, EvaluationStep evaluationStep) {
		super(parentShell);
		LogUtils.logClass(FixedFactorEvaluationStepDialog.class);
		setTitle(Messages.Step_step);
		this.tenderProjectEntity = tenderProjectEntity;
		this.evaluationStep = evaluationStep;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite topContainer = (Composite) super.createDialogArea(parent);
		// When the dialog area is disposed, this frees the images loaded through imageResolver and
		// empties the expert list.
		topContainer.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				imageResolver.disposite();// 释放图片资源
				if (stepExpertUserIdList != null) {
					stepExpertUserIdList.clear();
				}
			}
		});
		GridLayout gl_topContainer = new GridLayout(1, false);
		gl_topContainer.verticalSpacing = 0;
		gl_topContainer.horizontalSpacing = 0;
		gl_topContainer.marginHeight = 0;
		gl_topContainer.marginWidth = 0;
		topContainer.setLayout(gl_topContainer);
		// Two-column body: the settings form sits on the left and the bordered factor grid on the
		// right, with the tip label above them spanning both columns.
		Composite container = new Composite(topContainer, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1,
				1));
		GridLayout gridContainer = new GridLayout(2, false);
		gridContainer.marginHeight = 10;
		gridContainer.marginWidth = 10;
		container.setLayout(gridContainer);
		
		/** dialog operator协议操作 **/
		setOperator(SWT.CLOSE | SWT.MAX);

		Tips label_6 = new Tips(container, SWT.WRAP);
		label_6.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		label_6.setText(MessageFormat.format(Messages.Tips_factorStep,Messages.Factor_score));
		label_6.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", EvaluationStepEnum.getEvaluationStepIco("05")));
		label_6.setSurroundColor(SWTResourceManager.getColor(60, 138, 226));
		
		// =================评审配置内容=============
		composite = new Composite(container, SWT.NONE);
		GridLayout gl_composite = new GridLayout(2, false);
		gl_composite.verticalSpacing = 5;
		composite.setLayout(gl_composite);
		GridData gd_composite = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_composite.widthHint = 414;
		composite.setLayoutData(gd_composite);

		// 步骤名称
		Label step_name = new Label(composite, SWT.NONE);
		step_name.setFont(SWTResourceManager.getFont("微软雅黑",9, SWT.NORMAL));
		step_name.setAlignment(SWT.RIGHT);
		step_name.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false,1, 1));
		step_name.setText(Messages.StepName+ ": ");

		Composite composite_2 = new Composite(composite, SWT.NONE);
		composite_2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false,1, 1));
		GridLayout gl_composite_2 = new GridLayout(2, false);
		gl_composite_2.marginWidth = 0;
		gl_composite_2.verticalSpacing = 1;
		gl_composite_2.marginHeight = 0;
		composite_2.setLayout(gl_composite_2);

		stepNameText = new Text(composite_2, SWT.NONE);
		stepNameText.setFont(SWTResourceManager.getFont("微软雅黑",9, SWT.NORMAL));
		stepNameText.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true,false, 1, 1));
		stepNameText.addPaintListener(new TextHintListener(Messages.Tips_EnterEvaluationStepName));
		// The required-name verify listener carries the message shown for a blank name. Save also
		// rejects a name that another step of the same project already uses.
		stepNameText.addVerifyListener(new VerifyRequiredListener(stepNameText, 
				new String[] { MessageFormat.format(Messages.Tips_required, Messages.StepName) }));
		// Limited to 20 characters. When a single factor is checked, auto-naming in
		// checkFactorItemAction cuts its name to 9 characters, which fits easily.
		stepNameText.setTextLimit(20);
		stepNameText.setText("");

		// Filled by showScoreAndWeight with the summed score of the checked factors and, when the
		// weight is neither 0 nor 100, a weight percentage.
		scoreAndWeight = new Label(composite_2, SWT.NONE);
		scoreAndWeight.setFont(SWTResourceManager.getFont("微软雅黑",10, SWT.NORMAL));
		scoreAndWeight.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,false, 1, 1));
		scoreAndWeight.setText("");

		ESepator label = new ESepator(composite_2, SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2,1));
		label.setBackground(ColorConstants.SEP_LIGHT_COLOR);

		// 评审专家
		Label label_1 = new Label(composite, SWT.NONE);
		label_1.setFont(SWTResourceManager.getFont("微软雅黑",9, SWT.NORMAL));
		label_1.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1,1));
		label_1.setText(Messages.EvalExpert+"：");

		roleTypeComposite = new Composite(composite, SWT.NONE);
		RowLayout rl_roleTypeComposite = new RowLayout(SWT.HORIZONTAL);
		rl_roleTypeComposite.marginLeft = 0;
		roleTypeComposite.setLayout(rl_roleTypeComposite);
		roleTypeComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,false, 1, 1));

		// Each role radio stores its role code under the "roleType" key. WidgetUtils reads and
		// sets the group through that key, so these codes are what gets saved as the step's role
		// type.
		button_2 = new Button(roleTypeComposite, SWT.RADIO);
		button_2.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectRoleTypeAction("00");
			}
		});
		button_2.setSelection(true);
		button_2.setText(Messages.AllExperts);
		button_2.setData("roleType", "00");

		// refreshRoleType rewrites both the label and the enabled state of this radio from the bid
		// types of the checked factors.
		expertRoleNameBtn = new Button(roleTypeComposite, SWT.RADIO);
		expertRoleNameBtn.setData("roleType", "04");
		expertRoleNameBtn.setText( Messages.Business+ "、"+Messages.Technology+ Messages.Expert);
		expertRoleNameBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectRoleTypeAction("04");
			}
		});

		button_4 = new Button(roleTypeComposite, SWT.RADIO);
		button_4.setText(Messages.SpecifyExpert);
		button_4.setData("roleType", "03");
		button_4.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectRoleTypeAction("03");
			}
		});
		// Choosing group evaluation also locks the import option, the summary options and the
		// warning range through evalByGroupSelectionAction. init hides this radio at the end of
		// setup.
		evalByGroupBtn = new Button(roleTypeComposite, SWT.RADIO);
		evalByGroupBtn.setText(Messages.UseEvalGroup);
		evalByGroupBtn.setData("roleType", "05");
		evalByGroupBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectRoleTypeAction("05");
				evalByGroupSelectionAction();
			}
		});

		// The label and the expert row are shown only for role "03". selectRoleTypeAction toggles
		// their GridData.exclude flag so that, when hidden, they take no space in the form.
		customExpertLabel = new Label(composite, SWT.NONE);
		customExpertLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL,false, false, 1, 1));

		customComposite = new Composite(composite, SWT.NONE);
		customComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,false, 1, 1));
		GridLayout gl_customComposite = new GridLayout(2, false);
		gl_customComposite.verticalSpacing = 0;
		gl_customComposite.horizontalSpacing = 0;
		gl_customComposite.marginHeight = 0;
		gl_customComposite.marginWidth = 0;
		customComposite.setLayout(gl_customComposite);

		expertNamesLabel = new Label(customComposite, SWT.WRAP);
		expertNamesLabel.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM, true,true, 1, 1));
		expertNamesLabel.setText("张三");

		// Opens the expert picker. selectStepExpert ignores the click while the step is in
		// evaluation.
		ELink select_expert = new ELink(customComposite, SWT.NONE);
		select_expert.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/search.png"));
		select_expert.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				selectStepExpert();
			}
		});
		select_expert.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false,true, 1, 1));
		select_expert.setText(MessageFormat.format(Messages.Button_selectFormat,Messages.Expert));
		
		ESepator exp_sep = new ESepator(customComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		exp_sep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		exp_sep.setBackground(ColorConstants.SEP_LIGHT_COLOR);
		
		/* ===============评标方式========== */
		
		evalBidTypeLabel = new Label(composite, SWT.NONE);
		evalBidTypeLabel.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER, false, false, 1, 1));
		evalBidTypeLabel.setText( Messages.EvalType+ "：");
		evalBidTypeLabel.setFont(SWTResourceManager.getFont("微软雅黑",9, SWT.NORMAL));
		// These bid-type checkboxes are hidden in init but are still set by checkFactorItemAction
		// and refreshEvaluationStepForm, and save derives the step's bid type from them.
		evalBidTypeComposite = new Composite(composite, SWT.NONE);
		evalBidTypeComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,false, false, 1, 1));
		GridLayout gl_evalBidTypeComposite = new GridLayout(2, false);
		gl_evalBidTypeComposite.marginHeight = 0;
		gl_evalBidTypeComposite.marginWidth = 0;
		evalBidTypeComposite.setLayout(gl_evalBidTypeComposite);
		
		evalBidBusBtn = new Button(evalBidTypeComposite, SWT.CHECK);
		evalBidBusBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		evalBidBusBtn.setText( Messages.BusinessBid);

		evalBidTecBtn = new Button(evalBidTypeComposite, SWT.CHECK);
		evalBidTecBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		evalBidTecBtn.setText(Messages.TechnologyBid);
		

		// 允许导入其他专家评审结果
		label_11 = new Label(composite, SWT.NONE);
		label_11.setFont(SWTResourceManager.getFont("微软雅黑",9, SWT.NORMAL));
		label_11.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1,1));
		label_11.setText(Messages.EvaluationSet+"：");

		Composite composite_import = new Composite(composite, SWT.NONE);
		RowLayout rl_composite_import = new RowLayout(SWT.HORIZONTAL);
		rl_composite_import.marginRight = 0;
		rl_composite_import.marginBottom = 0;
		rl_composite_import.marginTop = 0;
		rl_composite_import.marginLeft = 0;
		composite_import.setLayout(rl_composite_import);
		composite_import.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		importTypeBtn = new Button(composite_import, SWT.CHECK);
		importTypeBtn.setText(Messages.Tips_allowedImportOtherResult);
		
		importHistoryBtn = new Button(composite_import, SWT.CHECK);
		importHistoryBtn.setText(Messages.Tips_allowedImportHisResult);
		evaluationBySupplierBtn = new Button(composite_import, SWT.CHECK);
		// init replaces this text with a formatted message. refreshEvaluationStepForm decides
		// whether the box is visible, based on the project's parent id.
		evaluationBySupplierBtn.setText("按"+I18N.getString("supplierName", tenderProjectEntity.getTenderType())+"打分");
		// An explicit RowData is required because refreshEvaluationStepForm casts this layout data
		// to RowData to exclude the box from the row.
		evaluationBySupplierBtn.setLayoutData(new RowData());
		showAggregateBtn = new Button(composite_import, SWT.CHECK);
		showAggregateBtn.setText(Messages.Tips_allowedViewSummaryResults);
		
		/* ===============评审专家打分小数位========== */
		
		Label label_10 = new Label(composite, SWT.NONE);
		label_10.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1,1));
		label_10.setFont(SWTResourceManager.getFont("微软雅黑",9, SWT.NORMAL));
		label_10.setText(Messages.ScoreDecimalDigits+"：");
		
		Composite scoreRoundComposite = new Composite(composite, SWT.NONE);
		scoreRoundComposite.setLayoutData(new GridData(SWT.FILL,SWT.FILL, true,false, 1, 1));
		GridLayout gl_composite_6 = new GridLayout(2, false);
		gl_composite_6.marginHeight = 0;
		gl_composite_6.marginWidth = 0;
		gl_composite_6.verticalSpacing = 0;
		scoreRoundComposite.setLayout(gl_composite_6);
		
		// Number of decimal places for expert scores. addExpertSocreListener keeps the value
		// between 0 and 5 and rewrites the tip beside the field.
		expertScoreRoundText = new Text(scoreRoundComposite, SWT.CENTER);
		GridData gd_text = new GridData(SWT.FILL, SWT.BOTTOM, false, true, 1, 1);
		gd_text.widthHint = 30;
		expertScoreRoundText.setLayoutData(gd_text);
		expertScoreRoundText.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLUE));
		expertScoreRoundText.setFont(SWTResourceManager.getFont("微软雅黑",11, SWT.BOLD));
		
		expertScoreRoundTip = new Label(scoreRoundComposite, SWT.WRAP);
		expertScoreRoundTip.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,false, 1, 2));
		expertScoreRoundTip.setText("专家评审得分保留2位小数，之后一位四舍五入。");
		
		ESepator expertScoreRoundSubline = new ESepator(scoreRoundComposite, SWT.NONE);
		expertScoreRoundSubline.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, true, 1, 1));
		expertScoreRoundSubline.setBackground(ColorConstants.BORDER_LINE_COLOR);
		/* ===============评审专家打分小数位========== */
		
		/* ===============打分预警范围========== */
		
		Label label_9 = new Label(composite, SWT.NONE);
		label_9.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1,1));
		label_9.setFont(SWTResourceManager.getFont("微软雅黑",9, SWT.NORMAL));
		label_9.setText(Messages.EarlyWarningRange+"：");
		

		Composite composite_4 = new Composite(composite, SWT.NONE);
		composite_4.setLayoutData(new GridData(SWT.FILL,SWT.FILL, true,false, 1, 1));
		GridLayout gl_composite_4 = new GridLayout(2, false);
		gl_composite_4.marginHeight = 0;
		gl_composite_4.marginWidth = 0;
		gl_composite_4.horizontalSpacing = 0;
		gl_composite_4.verticalSpacing = 0;
		composite_4.setLayout(gl_composite_4);
		

		// The verify listeners added in addWarningRangeListener restrict this field to a float
		// from 0 to 100. The 5-character limit fits values such as 100 or 99.5.
		warningRangeText = new Text(composite_4, SWT.CENTER);
		warningRangeText.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLUE));
		warningRangeText.setFont(SWTResourceManager.getFont("微软雅黑",11, SWT.BOLD));
		GridData gd_warningRangeText = new GridData(SWT.FILL, SWT.BOTTOM, false, true, 1, 1);
		gd_warningRangeText.widthHint = 30;
		warningRangeText.setLayoutData(gd_warningRangeText);
		warningRangeText.setTextLimit(5);

		warningRangeLabel = new Label(composite_4, SWT.WRAP);
		warningRangeLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,false, 1, 2));
		warningRangeLabel.setText("");
		
		ESepator warningRangeSubline = new ESepator(composite_4, SWT.NONE);
		warningRangeSubline.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, true, 1, 1));
		warningRangeSubline.setBackground(ColorConstants.BORDER_LINE_COLOR);
		
		/* ===============打分预警范围========== */
		// 平均总分
		Label label_7 = new Label(composite, SWT.NONE);
		label_7.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1,1));
		label_7.setText(Messages.FinalAverageScore+"：");

		Composite composite_5 = new Composite(composite, SWT.NONE);
		composite_5.setLayoutData(new GridData(SWT.FILL,SWT.FILL, true,false, 1, 1));
		GridLayout gl_composite_5 = new GridLayout(2, false);
		gl_composite_5.verticalSpacing = 0;
		gl_composite_5.horizontalSpacing = 5;
		gl_composite_5.marginHeight = 0;
		gl_composite_5.marginWidth = 0;
		composite_5.setLayout(gl_composite_5);

		// 所有专家平均
		summaryByAllExpertAvg_btn = new Button(composite_5, SWT.CHECK);
		summaryByAllExpertAvg_btn.setData("SUMMARY_TYPE", "00");
		Label summaryByAllExpertAvgLabel = new Label(composite_5, SWT.NONE);
		summaryByAllExpertAvgLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,false, 1, 1));
		summaryByAllExpertAvgLabel.setText(Messages.Tips_takeAllAverageScore);
		
		//除最高/最低
		removeMaxAndMin_btn = new Button(composite_5, SWT.CHECK);
		removeMaxAndMin_btn.setData("SUMMARY_TYPE", "01");
		Label removeMaxAndMinLabel = new Label(composite_5, SWT.WRAP);
		removeMaxAndMinLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,false, 1, 1));
		removeMaxAndMinLabel.setText(Messages.Tips_removeHighestLowstByExpert);
		
		// 按专家剔除预警分数范围外
		ignoreWarningRangeBtn = new Button(composite_5, SWT.CHECK | SWT.WRAP);
		ignoreWarningRangeBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,false, 1, 1));
		ignoreWarningRangeBtn.setData("SUMMARY_TYPE", "02");
		ignoreWarningRangeLabel = new Label(composite_5, SWT.WRAP);
		ignoreWarningRangeLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,false, 1, 1));
		ignoreWarningRangeLabel.setText("按专家剔除超过预警范围的打分");
		
		// 按指标剔除最高/最低
		removeFactorMaxAndMin_btn = new Button(composite_5, SWT.CHECK);
		removeFactorMaxAndMin_btn.setData("SUMMARY_TYPE", "03");
		Label removeFactorMaxAndMinLabel = new Label(composite_5, SWT.WRAP);
		removeFactorMaxAndMinLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,false, 1, 1));
		removeFactorMaxAndMinLabel.setText(Messages.Tips_removeHighestLowstByFactor);
		
		// 入围规则
		Label label_2 = new Label(composite, SWT.NONE);
		label_2.setFont(SWTResourceManager.getFont("微软雅黑",9, SWT.NORMAL));
		label_2.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1,1));
		label_2.setText(Messages.ShortlistedRules+"：");
		
		// Shortlisting by rank count and shortlisting by minimum score sit side by side. Save
		// refuses the step when both have a value.
		filterRuleCompose = new Composite(composite, SWT.NONE);
		filterRuleCompose.setLayoutData(new GridData(SWT.FILL, 16777216, true, false, 1, 1));
		filterRuleCompose.setLayout(new GridLayout(2, false));
		
		finalistRuleCompose = new Composite(filterRuleCompose, SWT.NONE);
		finalistRuleCompose.setLayoutData(new GridData(SWT.FILL, 16777216, false, false, 1, 1));
		GridLayout gl_finalistRuleCompose = new GridLayout(2, false);
		gl_finalistRuleCompose.verticalSpacing = 1;
		gl_finalistRuleCompose.marginHeight = 0;
		gl_finalistRuleCompose.horizontalSpacing = 0;
		gl_finalistRuleCompose.marginWidth = 0;
		finalistRuleCompose.setLayout(gl_finalistRuleCompose);
		
		finalistNumText = new Text(finalistRuleCompose, SWT.CENTER);
		finalistNumText.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLUE));
		finalistNumText.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.BOLD));
		GridData gd_finalistNumText = new GridData(SWT.FILL, SWT.CENTER, false, false, 1,1);
		gd_finalistNumText.widthHint = 30;
		finalistNumText.setLayoutData(gd_finalistNumText);
		// The 3-character limit allows rank counts up to 999.
		finalistNumText.setTextLimit(3);
		
		finalistBySortNoTips = new Label(finalistRuleCompose, SWT.WRAP);
		finalistBySortNoTips.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 2));
		finalistBySortNoTips.setText("最终排名前3名入围！");
		
		ESepator num_sub_line = new ESepator(finalistRuleCompose, SWT.NONE);
		num_sub_line.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		num_sub_line.setBackground(ColorConstants.BORDER_LINE_COLOR);
		
		Label label_4 = new Label(filterRuleCompose, SWT.WRAP);
		label_4.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 2));
		label_4.setFont(SWTResourceManager.getFont("微软雅黑",9, SWT.NORMAL));
		label_4.setText(Messages.Tips_shortlistRoles);
		label_4.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		
		filterScoreComposite = new Composite(filterRuleCompose, SWT.NONE);
		filterScoreComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		GridLayout gl_filterScoreCompose = new GridLayout(2, false);
		gl_filterScoreCompose.verticalSpacing = 1;
		gl_filterScoreCompose.marginHeight = 0;
		gl_filterScoreCompose.horizontalSpacing = 0;
		gl_filterScoreCompose.marginWidth = 0;
		filterScoreComposite.setLayout(gl_filterScoreCompose);
		
		filterScoreText = new Text(filterScoreComposite, SWT.CENTER);
		filterScoreText.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLUE));
		filterScoreText.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.BOLD));
		GridData gd_filterScoreText = new GridData(SWT.FILL, SWT.CENTER, false, false, 1,1);
		gd_filterScoreText.widthHint = 30;
		filterScoreText.setLayoutData(gd_filterScoreText);
		// The 6-character limit fits values such as 100.00 within the allowed range of 0 to 100.
		filterScoreText.setTextLimit(6);
		
		finalistByScoreTips = new Label(filterScoreComposite, SWT.NONE);
		finalistByScoreTips.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 2));
		finalistByScoreTips.setText("最终得分>=80 分入围！");
		
		ESepator score_sub_line = new ESepator(filterScoreComposite, SWT.NONE);
		GridData gd_label_score = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_label_score.widthHint = 30;
		score_sub_line.setLayoutData(gd_label_score);
		score_sub_line.setBackground(ColorConstants.BORDER_LINE_COLOR);
		
		/*================暗标=================== */
		
		Label label_3 = new Label(composite, SWT.NONE);
		label_3.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1,1));
		label_3.setText(Messages.DartBid+"：");
		
		Composite composite_3 = new Composite(composite, SWT.NONE);
		composite_3.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		
		GridLayout gl_sealedbidcomposite_3 = new GridLayout(2, false);
		gl_sealedbidcomposite_3.marginHeight = 0;
		gl_sealedbidcomposite_3.marginWidth = 0;
		gl_sealedbidcomposite_3.verticalSpacing = 0;
		composite_3.setLayout(gl_sealedbidcomposite_3);
		
		param_sealed_bid = new Button(composite_3, SWT.CHECK);
		param_sealed_bid.setText(Messages.DartBid);
		
		param_orderby_sealed_bid_code= new Button(composite_3, SWT.CHECK);
		param_orderby_sealed_bid_code.setText(Messages.SortByDarkCode);
		
		/* ===============序号设置========== */
		
		Label label_index4 = new Label(composite, SWT.NONE);
		label_index4.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1,1));
		label_index4.setText(Messages.ListNum+"：");

		sortNoComposite = new Composite(composite, SWT.NONE);
		sortNoComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,false, 1, 1));
		GridLayout gl_compositea_4 = new GridLayout(2, false);
		gl_compositea_4.verticalSpacing = 0;
		gl_compositea_4.horizontalSpacing = 0;
		gl_compositea_4.marginHeight = 0;
		gl_compositea_4.marginWidth = 0;
		sortNoComposite.setLayout(gl_compositea_4);

		// The two numbering radios store "00" or "01" under "indexIsBidNumber". Save writes "01"
		// only when the second radio is chosen, and "00" in every other case.
		Button button_bidNo = new Button(sortNoComposite, SWT.RADIO);
		button_bidNo.setData("indexIsBidNumber", "00");
		button_bidNo.setText(Messages.Num);

		Button button_bidyes = new Button(sortNoComposite, SWT.RADIO);
		button_bidyes.setData("indexIsBidNumber", "01");
		button_bidyes.setText(Messages.TenderNumber);

		/* ===============备注========== */
		
		Label label_5 = new Label(composite, SWT.NONE);
		label_5.setFont(SWTResourceManager.getFont("微软雅黑",9, SWT.NORMAL));
		label_5.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, true, 1,1));
		label_5.setText(Messages.Note+": ");

		// The memo is limited to 100 characters and is saved trimmed.
		stepMemoText = new Text(composite, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
		stepMemoText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,1, 1));
		stepMemoText.setTextLimit(100);

		final Composite table_border_composite = new Composite(container, SWT.NONE);
		table_border_composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL,false, true, 1, 1));
		GridLayout gl_composite_3 = new GridLayout(1, false);
		gl_composite_3.marginHeight = 1;
		gl_composite_3.marginWidth = 1;
		table_border_composite.setLayout(gl_composite_3);
		table_border_composite.setBackground(ColorConstants.BORDER_LINE_COLOR);
		
		Composite table_composite = new Composite(table_border_composite,SWT.NONE);
		table_composite.setBackground(SWTResourceManager.getColor(255, 255,255));
		table_composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,true, 1, 1));
		GridLayout gl_tab_composite_4 = new GridLayout(1, false);
		gl_tab_composite_4.marginWidth = 0;
		gl_tab_composite_4.marginBottom = 5;
		gl_tab_composite_4.marginHeight = 0;
		gl_tab_composite_4.verticalSpacing = 0;
		table_composite.setLayout(gl_tab_composite_4);
		
		grid = new Grid(table_composite, SWT.H_SCROLL | SWT.V_SCROLL);
		GridData gd_grid = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_grid.widthHint = 280;
		grid.setLayoutData(gd_grid);

		// A single check column that also draws the tree. init sets its toggle images, word wrap
		// and tree mode.
		gridColumn = new GridColumn(grid, SWT.CHECK);
		gridColumn.setText("New Column");
		gridColumn.setWidth(150);

		// Placeholder root that keeps the grid from being empty before init runs.
		// refreshFactorTree clears the grid and creates the real root after menuOpenImage has been
		// loaded.
		topGridItem = new GridItem(grid, SWT.NONE);
		topGridItem.setText(Messages.Factor_score);
		topGridItem.setImage(0, menuOpenImage);
		topGridItem.setExpanded(true);
		
		ESepator but_sep = new ESepator(topContainer, SWT.SEPARATOR | SWT.HORIZONTAL);
		but_sep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		but_sep.setBackground(ColorConstants.SEP_LIGHT_COLOR);
		
		Composite composite_1 = new Composite(topContainer, SWT.NONE);
		composite_1.setBackgroundMode(SWT.INHERIT_FORCE);
		composite_1.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/fill_bg.png"));
		composite_1.setLayoutData(new GridData(SWT.FILL, 16777216 ,true, false, 1,1));
		GridLayout gl_composite_1 = new GridLayout(2, false);
		composite_1.setLayout(gl_composite_1);
		
		// Runs saveEvaluationStepAction on mouse-up. The action itself returns at once while the
		// button is disabled.
		save_btn = new EButton(composite_1, SWT.NONE);
		save_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/save.png"));
		GridData gd_confirmBtn = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
		gd_confirmBtn.widthHint = 90;
		save_btn.setLayoutData(gd_confirmBtn);
		save_btn.setText(Messages.Button_save);
		save_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				saveEvaluationStepAction();
			}
		});
		
		// Closing discards any edits in the form. Nothing is saved and the callback is not called.
		EButton cancel_btn = new EButton(composite_1, SWT.NONE);
		cancel_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/close.png"));
		cancel_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				cancelAction();
			}
		});
		GridData gd_button = new GridData(SWT.FILL, SWT.CENTER, false, false, 1,1);
		gd_button.widthHint = 90;
		cancel_btn.setLayoutData(gd_button);
		cancel_btn.setText(Messages.Button_close);
		
		/** 初始化 **/
		init();
		// init has already run at this point, because it reads and writes nearly every widget
		// created above. The separator and button bar are siblings of container inside
		// topContainer.
		return container;
	}

	/** 初始化 **/
	private void init() {
		// Runs once, after all widgets exist. The order matters: listeners are attached first,
		// then the images are loaded, then the tree is built, then the form is filled, so that
		// each step finds what the previous one prepared.
		expertService = new ExpertService();
		evaluationStepFactorService = new EvaluationStepFactorService();
		
		// Create mode builds a draft with default filter, pass and role codes. It numbers the
		// draft after the project's highest step: a highest sortNo of 3 gives 4.
		if (evaluationStep == null) {
			evaluationStep = new EvaluationStep();
			evaluationStep.setFilterType("00");
			evaluationStep.setPassType("00");
			evaluationStep.setRoleType("00");
			evaluationStep.setStepStatus("00");//草稿
			evaluationStep.setEvaluationParam("PARAM_EXPER_SIGNATURE", false);
			int maxSortNo = evaluationStepService.getMaxEvaluationStepSortNo(tenderProjectEntity.getId());
			evaluationStep.setSortNo(maxSortNo + 1);
			setTitle(MessageFormat.format(Messages.Title_create,Messages.Step_step));
		} else {
			setTitle(MessageFormat.format(Messages.Title_edit,Messages.Step_step));
			// A step with status "02" has save disabled outright. The Ctrl shortcut set up below
			// can toggle it back on.
			if (ObjectUtils.equals(evaluationStep.getStepStatus(), "02")) {// 已结束
				save_btn.setEnabled(false);
				isInEvaluation = true;// 不可编辑（包含选择专家按钮均不可编辑)
			} else {
				// Otherwise the service reports whether scoring has started. If it has, only the
				// role radios are locked here, and the tree items are locked in refreshFactorTree.
				isInEvaluation = evaluationStepService.isInEvaluationStep(tenderProjectEntity.getId(), evaluationStep.getId());
				if (isInEvaluation) {// 已有专家参与打分
					for (Control control : roleTypeComposite.getChildren()) {
						control.setEnabled(false);// 设置是否已有专家参与评审
					}
				}
			}
		}
		// Replaces the label built during construction with the localized message for this
		// project's tender type.
		evaluationBySupplierBtn.setText(MessageFormat.format(Messages.Tips_scoredForSupplier,
				I18N.getString("supplierName", tenderProjectEntity.getTenderType())));
		
		addExpertSocreListener();// 添加专家打分小数位编辑监听
		
		addWarningRangeListener();// 添加预警范围监听（100以内的数字）
		
		addShortListRuleListener(); // 添加入围规则监听 
		
		// One listener serves all four summary boxes. It passes the clicked box's code and its new
		// state, so refrehsSummaryType can keep at most one box checked.
		SelectionAdapter selectionAdapter = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Button summaryBtn = ((Button) e.getSource());
				refrehsSummaryType((String) summaryBtn.getData("SUMMARY_TYPE"), summaryBtn.getSelection());
			}
		};
		removeMaxAndMin_btn.addSelectionListener(selectionAdapter);
		summaryByAllExpertAvg_btn.addSelectionListener(selectionAdapter);
		removeFactorMaxAndMin_btn.addSelectionListener(selectionAdapter);
		ignoreWarningRangeBtn.addSelectionListener(selectionAdapter);

		// 隐藏评标方式
		WidgetUtils.setControlVisible(evalBidTypeLabel, false);
		WidgetUtils.setControlVisible(evalBidTypeComposite, false);
		grid.setAutoHeight(true);
		gridColumn.setWordWrap(true);
		gridColumn.setShowTreeTogglePic(true);
		gridColumn.setTreeTogglePic(imageResolver.RESOLVER_INSTANCE.loadImage("com.gx.obe.common.icons", "icons/tree_expend.png"), imageResolver.RESOLVER_INSTANCE.loadImage("com.gx.obe.common.icons", "icons/tree_close.png"));// 父节点
		gridColumn.setTree(true);

		// The tree images are loaded here, after createDialogArea has already used menuOpenImage,
		// and before refreshFactorTree builds the real tree that uses both images.
		menuOpenImage = imageResolver.loadImage("com.gx.obe.common.icons", "icons/tree_parent.png");
		menuImage = imageResolver.loadImage("com.gx.obe.common.icons", "icons/tree_item.png");
	
		// Runs before the check listener below is attached and before refreshEvaluationStepForm.
		// In create mode it checks every factor and calls checkFactorItemAction, which stores a
		// score, a weight and role "04" on evaluationStep; the form refresh then reads those
		// values back.
		refreshFactorTree();// 添加评审指标节点
		
		// SWT calls listeners in the order they were added. GridCheckedListener therefore handles
		// a check click before checkFactorItemAction recomputes the totals from the item states.
		grid.addListener(SWT.Selection,new GridCheckedListener(false));
		GridUtils.refreshGridCheckedStatus(grid, 0);
		grid.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (event.detail == SWT.CHECK) {// 节点是否选中
					checkFactorItemAction();//更新项目评务专家列表
				}
			}
		});
		refreshEvaluationStepForm();
		// 保存不可用时，Ctrl+快捷键切换编辑状态
		if (!save_btn.getEnabled()) {
			// Only when save starts out disabled (a finished step or an empty factor tree), a
			// display-wide key filter lets Ctrl plus the configured character, "g" by default,
			// toggle both save and the settings form. stateMask must equal CTRL exactly, so
			// Ctrl+Shift does not trigger it.
			final String keyCharacter = PropertiesUtils.getProperty("keyCharacter", "g");
			if (keyCharacter != null && keyCharacter.length() > 0) {
				final Listener keyListener = new Listener() {
					public void handleEvent(Event e) {
						if (e.stateMask == SWT.CTRL && e.keyCode == keyCharacter.charAt(0)) {
							save_btn.setEnabled(!save_btn.getEnabled());
							composite.setEnabled(!composite.getEnabled());
						}
					}
				};
				composite.getDisplay().addFilter(SWT.KeyDown, keyListener);
				// The filter is registered on the Display, which outlives the dialog, so it is
				// removed when the form composite is disposed.
				composite.addDisposeListener(new DisposeListener() {
					public void widgetDisposed(DisposeEvent e) {
						composite.getDisplay().removeFilter(SWT.KeyDown,keyListener);
					}
				});
			}
		}
		//按评审组评分
		WidgetUtils.setControlVisible(evalByGroupBtn, false);
	}

	/**
	 * Keeps the decimal places between 0 and 5, with 0 as the fallback passed to getIntValue. A
	 * value outside that range is replaced with 2: typing 7 gives 2. The tip is then reformatted
	 * with the value in force.
	 */
	private void addExpertSocreListener(){// 添加专家打分小数位
		ModifyListener expertScoreRoundListener = new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				int value = ObjectUtils.getIntValue(expertScoreRoundText.getText().trim(),0);
				// 小数位限制在0到5之间，超出则恢复为2
				if(value < 0 || value > 5){
					value = 2;
					// The listener removes itself around setText so that the reset does not call
					// modifyText again.
					expertScoreRoundText.removeModifyListener(this);
					expertScoreRoundText.setText("2");
					expertScoreRoundText.addModifyListener(this);
				}
				expertScoreRoundTip.setText(MessageFormat.format(Messages.Tips_expertDecimalDigits, value));
				composite.layout();
			}
		};
		expertScoreRoundText.addModifyListener(expertScoreRoundListener);
	}
	
	/**
	 * Limits the warning range to floats from 0 to 100 and links the exclude-out-of-range summary
	 * option to whether a positive range is present.
	 */
	private void addWarningRangeListener() {// 添加预警范围监听（100以内的数字）
		warningRangeText.addVerifyListener(new VerifyFloatListener(MessageFormat.format(Messages.Tips_pleaseEnterTheValid, Messages.EarlyWarningRange)));
		warningRangeText.addVerifyListener(new VerifyMinListener(0, MessageFormat.format(Messages.Tips_pleaseEnterTheValid, Messages.EarlyWarningRange)));
		warningRangeText.addVerifyListener(new VerifyMaxListener(100, MessageFormat.format(Messages.Tips_pleaseEnterTheValid, Messages.EarlyWarningRange)));
		
		ModifyListener warningRangeListener = new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				BigDecimal warningRange = ObjectUtils.getObjBigDecimal(warningRangeText.getText().trim());
				// A positive range fills both labels with the formatted value (15 gives tips
				// showing 15), then shows and enables the exclusion box.
				if(warningRange != null && warningRange.compareTo(BigDecimal.ZERO) > 0){
					warningRangeLabel.setText(MessageFormat.format(Messages.Tips_earlyWarningRange, NumberFormatUtils.format(warningRange)));
					ignoreWarningRangeLabel.setText(MessageFormat.format(Messages.Tips_excludeOverWarningScore, NumberFormatUtils.format(warningRange)));
					WidgetUtils.setControlVisible(ignoreWarningRangeLabel, true);
					WidgetUtils.setControlVisible(ignoreWarningRangeBtn, true);
					ignoreWarningRangeBtn.setEnabled(true);
				}else{
					warningRangeText.removeModifyListener(this);
					warningRangeText.setText("");
					warningRangeText.addModifyListener(this);
					warningRangeLabel.setText(MessageFormat.format(Messages.Tips_earlyWarningRange, "__"));
					WidgetUtils.setControlVisible(ignoreWarningRangeLabel, false);
					WidgetUtils.setControlVisible(ignoreWarningRangeBtn, false);
					ignoreWarningRangeBtn.setSelection(false);
					ignoreWarningRangeBtn.setEnabled(false);
				}
				composite.layout();
			}
		};
		warningRangeText.addModifyListener(warningRangeListener);
	}
	

	/**
	 * Sets up both shortlist inputs: an integer rank count with a minimum of 0, and a float
	 * minimum score between 0 and 100. Each has a modify listener that clears values read as below
	 * 1 and rewrites its tip, showing "___" when blank.
	 */
	private void addShortListRuleListener() {// 添加入围规则
		//按入围排名编辑监听
		IntegerInputListener integerInputListener = new IntegerInputListener();
		integerInputListener.addMinEqCheck(0, null);
		finalistNumText.addKeyListener(integerInputListener);
		ModifyListener bySortNoListener = new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				int value = ObjectUtils.getIntValue(finalistNumText.getText().trim(), 0);
				// Values below 1, such as 0, are cleared, so a zero rank count is shown and saved
				// as having no rank rule.
				if(value < 1){
					value = 0;
					finalistNumText.removeModifyListener(this);
					finalistNumText.setText("");
					finalistNumText.addModifyListener(this);
				}
				finalistBySortNoTips.setText(MessageFormat.format(Messages.Tips_shortlistBySortNo, (value > 0) ? value: "___"));
				finalistRuleCompose.layout();
			}
		};
		finalistNumText.addModifyListener(bySortNoListener);
		
		// 入围分数
		FloatInputListener filterScoreInputListener = new FloatInputListener();
		filterScoreInputListener.addMinEqCheck(0.0, null);
		filterScoreInputListener.addMaxEqCheck(100.0, null);
		filterScoreText.addKeyListener(filterScoreInputListener);
		ModifyListener bySortListener = new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				int value = ObjectUtils.getIntValue(filterScoreText.getText().trim(), 0);
				// The score is read through getIntValue as well. Anything read as below 1 empties
				// the field and leaves the tip with the "___" placeholder.
				if(value < 1){
					value = 0;
					filterScoreText.removeModifyListener(this);
					filterScoreText.setText("");
					filterScoreText.addModifyListener(this);
				}
				finalistByScoreTips.setText(MessageFormat.format(Messages.Tips_shortlistByMinScore, (value > 0) ? value: "___"));
				finalistRuleCompose.layout();
			}
		};
		filterScoreText.addModifyListener(bySortListener);
	};
	
	
	/**
	 * Called from the group radio and from refreshEvaluationStepForm. Selecting group evaluation
	 * unchecks and disables the import-other-results box and all summary boxes, and disables the
	 * warning range; any other state enables them again.
	 */
	private void evalByGroupSelectionAction(){
		boolean isEvalByGroup = evalByGroupBtn.getSelection();
		if(isEvalByGroup){
			importTypeBtn.setSelection(false);
			removeMaxAndMin_btn.setSelection(false);
			summaryByAllExpertAvg_btn.setSelection(false);
			removeFactorMaxAndMin_btn.setSelection(false);
			ignoreWarningRangeBtn.setSelection(false);
		}
		importTypeBtn.setEnabled(!isEvalByGroup);
		removeMaxAndMin_btn.setEnabled(!isEvalByGroup);
		summaryByAllExpertAvg_btn.setEnabled(!isEvalByGroup);
		removeFactorMaxAndMin_btn.setEnabled(!isEvalByGroup);
		ignoreWarningRangeBtn.setEnabled(!isEvalByGroup);
		warningRangeText.setEnabled(!isEvalByGroup);
	}
	
	/**
	 * 刷新评审指标节点
	 */
	public void refreshFactorTree() {
		// Rebuilds the tree from scratch. topGridItem is recreated below, so the previous root and
		// its items are gone after this call.
		grid.removeAll();// 移除树形节点
		//=================刷新项目的评审指标=============
		List<EvaluationFactor> scoreFactorList  = evaluationFactorService.getFactorListOfEvaluationStep(tenderProjectEntity.getId(), "01",evaluationStep.getId());// 项目指标
		List<EvaluationFactor> evaluationFactorList = new ArrayList<EvaluationFactor>();// 项目评审指标列表
		// Flattens the project factors into the first-level tree items. A factor with scoreType
		// "03" is kept. A factor with any "03" child is marked "-1", saved, and replaced by all
		// its children. A factor already marked "-1" is replaced by its children. Any other factor
		// is kept. Example: parent P with children C1 ("03") and C2 ("01") becomes items C1 and
		// C2, and P is stored as "-1".
		if(scoreFactorList != null){
			for (EvaluationFactor evaluationFactor : scoreFactorList) {// 循环项目指标
				if(evaluationFactor.getScoreType() != null && evaluationFactor.getScoreType().equals("03")){// 是否有通过性指标
					evaluationFactorList.add(evaluationFactor);
				}else{
					boolean hasScoreTypePassFactor = false;// 是否有通过性子指标
					if(evaluationFactor.getChildFactorList() != null && evaluationFactor.getChildFactorList().size() > 0){
						for (EvaluationFactor childFactor : evaluationFactor.getChildFactorList()) {
							if(childFactor.getScoreType() != null && childFactor.getScoreType().equals("03")){// 是否有通过性指标
								hasScoreTypePassFactor = true;
								break;
							}
						}
					}
					if(hasScoreTypePassFactor){// 存在通过性子指标，取子指标
						if(evaluationFactor.getChildFactorList() != null && evaluationFactor.getChildFactorList().size() > 0){// 有无子指标
							if(evaluationFactor.getScoreType() == null || !evaluationFactor.getScoreType().equals("-1")){// 是否有子指标
								evaluationFactor.setScoreType("-1");// 篮筐指标
								// Persists only the scoreType column, so later loads find P
								// already marked "-1" and no longer need to save it.
								evaluationFactorService.updateAssignProperty(evaluationFactor, new String[]{"scoreType"});//同步更新分支指标类型
							}
							evaluationFactorList.addAll(evaluationFactor.getChildFactorList());
						}
					}else{
						if(evaluationFactor.getScoreType() != null && evaluationFactor.getScoreType().equals("-1")){// 篮筐指标
							evaluationFactorList.addAll(evaluationFactor.getChildFactorList());
						}else{
							evaluationFactorList.add(evaluationFactor);
						}
					}
				}
			}
		}
		//=================生成评审指标节点=============
		if(evaluationFactorList != null && evaluationFactorList.size() > 0){
			// factorList is reloaded only for a saved step. For a new step it keeps its previous
			// value, which is null on the first build.
			if(StringUtils.isNotEmpty(evaluationStep.getId())){
				//查找项目步骤评分指标选中的情况
				factorList = evaluationStepFactorService.getFactorIdLsitByStepId(evaluationStep.getId());
			}
			//顶级根节点
			topGridItem = new GridItem(grid, SWT.NONE);
			topGridItem.setText(Messages.Factor_score);
			topGridItem.setImage(0, menuOpenImage);
			topGridItem.setExpanded(true);
			// Once scoring has started, the root and every first-level item are greyed and made
			// uncheckable, so the stored selection cannot be changed.
			if(isInEvaluation){// 评审步骤已经参与打分
				topGridItem.setCheckable(0, false);
				topGridItem.setGrayed(0, true);
			}
			for (EvaluationFactor factor : evaluationFactorList) {// 循环项目指标
				GridItem gridItem = new GridItem(topGridItem, SWT.NONE);
				gridItem.setText(0, factor.getFactorName());
				gridItem.setData("evaluationFactor", factor);
				if(isInEvaluation){// 评审步骤已经参与打分
					gridItem.setGrayed(0, true);
					gridItem.setCheckable(0, false);
				}
				initChildGridItem(factor, gridItem);
			}
		}else{
			// With no factors there is nothing to score, so save is disabled. Because init checks
			// save afterwards, this also arms the Ctrl shortcut.
			save_btn.setEnabled(false);
		}
		//选中已选择的评审指标
		if (StringUtils.isNotEmpty(evaluationStep.getId())) {// 编辑步骤，已选择指标
			// Editing restores the stored selection through GridUtils.refreshGridCheckedStatus and
			// does not recompute totals here. The stored score and weight are shown by
			// refreshEvaluationStepForm instead.
			GridUtils.refreshGridCheckedStatus(grid, 0);
		}else{
			// Creating checks every item and then calls checkFactorItemAction directly, so that
			// the score, bid type, role label and default name reflect the full selection.
			GridUtils.checkAll(grid, 0, true);//选中所有评审指标
			checkFactorItemAction();//更新项目评务专家
		}
		
	}

	/**
	 * 初始化子项指标
	 * @param factor
	 * @param parentGridItem
	 */
	private void initChildGridItem(EvaluationFactor factor,GridItem parentGridItem) {
		// Recursively adds every descendant except factors with factorType "02". Descendants are
		// greyed and not checkable, so only first-level items carry a user choice. The item gets
		// the open image when it has children, and the leaf image otherwise.
		if (factor.getChildFactorList() != null&& factor.getChildFactorList().size() > 0) {
			for (EvaluationFactor childFactor : factor.getChildFactorList()) {
				if(ObjectUtils.equals(childFactor.getFactorType(), "02")){
					continue;// 附加指标不评标
				}
				GridItem gridItem = new GridItem(parentGridItem, SWT.NONE);
				gridItem.setText(0, childFactor.getFactorName());
				gridItem.setData("evaluationFactor", childFactor);
				gridItem.setGrayed(0,true);
				gridItem.setCheckable(0, false);
				initChildGridItem(childFactor, gridItem);
			}
			parentGridItem.setExpanded(true);
			parentGridItem.setImage(0, menuOpenImage);
		} else {
			parentGridItem.setImage(0, menuImage);
		}
		// Marks the item for factor as checked when its id is stored for this step. For greyed
		// descendants this only displays the stored state.
		if (factorList != null && factorList.contains(factor.getId())) {// 判断是否有指标
			parentGridItem.setChecked(0, true);
		}
		// Items whose factor has scoreType "03" are drawn in blue, matching the factors that
		// checkFactorItemAction and save count separately.
		if(factor.getScoreType() != null && factor.getScoreType().equals("03")){
			parentGridItem.setForeground(0, SWTResourceManager.getColor(SWT.COLOR_BLUE));// 通过性指标标识为蓝色
		}
		// The tooltip repeats the full name, which helps when a long name wraps in the narrow
		// column.
		parentGridItem.setToolTipText(0, parentGridItem.getText());
	}

	/**
	 * 刷新获取分数类型
	 *
	 * @param summaryType
	 */
	private void refrehsSummaryType(String summaryType,boolean isSelection) {
		// Clears all four boxes, then sets at most one. "02" follows isSelection only while the
		// exclusion box is visible; "01" and "03" follow isSelection; any other code, or null,
		// forces the all-experts average on. So unchecking "01" leaves nothing checked, while
		// clicking the average box leaves it checked either way.
		removeMaxAndMin_btn.setSelection(false);
		summaryByAllExpertAvg_btn.setSelection(false);
		ignoreWarningRangeBtn.setSelection(false);
		removeFactorMaxAndMin_btn.setSelection(false);
		
		if(summaryType !=null && summaryType.equals("02")){// 按专家剔除预警分数范围外
			if(ignoreWarningRangeBtn.getVisible()){// 是否有预警范围
				ignoreWarningRangeBtn.setSelection(isSelection);
			}
		}else if(summaryType !=null && summaryType.equals("03")){// 按指标剔除最高/最低
			removeFactorMaxAndMin_btn.setSelection(isSelection);
		}else if(summaryType !=null && summaryType.equals("01")){// 除最高/最低
			removeMaxAndMin_btn.setSelection(isSelection);
		}else{
			summaryByAllExpertAvg_btn.setSelection(true);
		}
	}

	/** 刷新编辑步骤内容 **/
	private void refreshEvaluationStepForm() {
		// Copies the stored values from evaluationStep into the form. In create mode the score,
		// weight and role type were just written by checkFactorItemAction. Setting texts fires
		// their modify listeners, which reapply the range checks and rewrite the tips.
		stepNameText.setText(ObjectUtils.getObjString(evaluationStep.getStepName()));// 步骤名称
		stepMemoText.setText(ObjectUtils.getObjString(evaluationStep.getStepMemo()));// 步骤备注
		WidgetUtils.setRadioChecked(roleTypeComposite, ObjectUtils.getObjString(evaluationStep
				.getRoleType()), "roleType");
		
		Object indexIsBidNumber = evaluationStep.getEvaluationParamByKey("PARAM_INDEX_IS_BIDNUMBER");
		// Any stored value other than "01", including none, selects the plain numbering radio.
		WidgetUtils.setRadioChecked(sortNoComposite,(indexIsBidNumber != null && indexIsBidNumber.equals("01")) ? "01" : "00", "indexIsBidNumber");
		//入围数量
		if(evaluationStep.getFinalistNumber().intValue() > 0){
			// A rank count of zero is shown as blank, matching how the modify listener treats it.
			finalistNumText.setText(evaluationStep.getFinalistNumber()+"");
		}else{
			finalistNumText.setText("");
		}
		//入围分数
		double filterScore = evaluationStep.getEvaluationParamByKey("PARAM_FILTER_SCORE", Double.class,0.0);
		if(filterScore > 0){
			filterScoreText.setText(String.valueOf(filterScore));
		}else{
			filterScoreText.setText("");
		}
		
		// Passing true restores the stored summary box. A null summary type checks the all-experts
		// average.
		refrehsSummaryType(evaluationStep.getSummaryType(),true);
		//设置总分和比重
		showScoreAndWeight(evaluationStep.getScore(), evaluationStep.getWeight());
		// The stored bid type maps to counts: "01" counts business, "02" technical, "00" both, and
		// anything else neither. refreshRoleType then builds the role label from these counts
		// without touching the radio's enabled state.
		int evalBidBusCount = 0, evalBidTecCount = 0;// 评标类型（business-商务|technical-技术）
		if (evaluationStep.getEvalBidType() != null && evaluationStep.getEvalBidType().equals("01")) {// 商务
			evalBidBusCount++;
		} else if (evaluationStep.getEvalBidType() != null && evaluationStep.getEvalBidType().equals("02")) {// 技术
			evalBidTecCount++;
		} else if (evaluationStep.getEvalBidType() != null && evaluationStep.getEvalBidType().equals("00")) {// 全部
			evalBidBusCount++;
			evalBidTecCount++;
		}
		StringBuilder expertTypeName = new StringBuilder();// 专家名称
		if (evalBidBusCount > 0) {// 商务
			evalBidBusBtn.setSelection(true);
			expertTypeName.append(Messages.Business);
		}
		if (evalBidTecCount > 0) {// 技术
			evalBidTecBtn.setSelection(true);
		}
		
		refreshRoleType(evalBidBusCount, evalBidTecCount, false);// 刷新专家角色名称
		// Assigned experts are fetched only for a saved step whose role is "03". A new step starts
		// with no experts until the picker supplies some.
		if(ObjectUtils.equals(evaluationStep.getRoleType(), "03") && StringUtils.isNotEmpty(evaluationStep.getId())){// 专家角色类型 （00-所有专家03-指定专家)
			stepExpertUserIdList = expertService.getEvaluationStepExpertList(tenderProjectEntity.getId(), evaluationStep);// 评审步骤专家列表
		}
		boolean importExpertResult = evaluationStep.getEvaluationParamByKey("PARAM_IMPORT_OTHERE_EXPERT_RESULT", Boolean.class);
		importTypeBtn.setSelection(importExpertResult);// 设置允许导入其他专家评审结果
		boolean importHistoryResult = evaluationStep.getEvaluationParamByKey("PARAM_IMPORT_HISTORY_RESULT", Boolean.class);
		importHistoryBtn.setSelection(importHistoryResult);// 允许导入历史评审结果
		
		// The supplier option appears only for projects with a non-empty parent id. Otherwise it
		// is hidden and excluded from the row layout so it leaves no gap, and save skips its
		// parameter.
		if(tenderProjectEntity.getParentId() != null && tenderProjectEntity.getParentId().length() > 0){
			boolean evaluationBySupplier = evaluationStep.getEvaluationParamByKey("PARAM_EVALUATION_BY_SUPPLIER", Boolean.class);// 是否按供应商打分
			evaluationBySupplierBtn.setSelection(evaluationBySupplier);// 设置是否按供应商打分
		}else{
			evaluationBySupplierBtn.setVisible(false);// 是否按供应商打分
			((RowData)evaluationBySupplierBtn.getLayoutData()).exclude = true;// 排除按供应商打分
		}
		
		// This checkbox comes from a local property, not from the step. Save writes the property
		// back after a successful save.
		boolean show = PropertiesUtils.getProperty("showSummaryScore", "00").equals("01");
		showAggregateBtn.setSelection(show);// 允许查看汇总结果
		
		// Setting a positive range fires the warning-range listener, which shows and enables the
		// exclude-out-of-range option.
		BigDecimal warningRange = (BigDecimal)evaluationStep.getEvaluationParamByKey("PARAM_WARNING_RANGE", BigDecimal.class);// 预警范围
		if(warningRange != null && warningRange.compareTo(BigDecimal.ZERO) > 0){
			warningRangeText.setText(warningRange.toString());
		}else{
			warningRangeText.setText("");
		}
		// The number of decimal places defaults to 2 when the step has no stored value.
		expertScoreRoundText.setText(ObjectUtils.getObjString(evaluationStep.getEvaluationParamByKey("EXPERT_SCORE_ROUND", Integer.class,2),"2"));
		// Applies the stored role so the specified-experts row matches it. The group-evaluation
		// lockout is then applied from the group radio's state.
		selectRoleTypeAction(evaluationStep.getRoleType());// 事件触发专家角色类型选择
		
		evalByGroupSelectionAction();// 按专家组点评
		
		boolean isSignature = evaluationStep.getEvaluationParamByKey("PARAM_EXPER_SIGNATURE", Boolean.class,false);	// 允许专家签字
		
		//暗标
		boolean sealedBid = evaluationStep.getEvaluationParamByKey("PARAM_SEALED_BID", Boolean.class,false);
		if(sealedBid){
			param_sealed_bid.setSelection(true);
		}else{
			param_sealed_bid.setSelection(false);
		}
		
		// 应用暗码排序
		boolean orderbySealedBidCode = evaluationStep.getEvaluationParamByKey("PARAM_ORDERBY_SEALED_BID_CODE", Boolean.class);
		param_orderby_sealed_bid_code.setSelection(orderbySealedBidCode);
	}
	
	/**
	 * 显示步骤总分
	 * @param score
	 * @param weight
	 */
	private void showScoreAndWeight(BigDecimal score,BigDecimal weight){
		// A weight of 0 or 100 is treated as none: it is not shown and is stored as null. For
		// example, score 40 with weight 40 shows 40 points and (40%), while score 100 with weight
		// 100 shows only 100 points.
		if (score != null) {// 步骤分值不为空
			if( weight == null || (weight.compareTo(BigDecimal.ZERO) == 0 || weight.compareTo(new BigDecimal(100)) == 0)){
				weight = null;
			}
			scoreAndWeight.setText(NumberFormat.getInstance().format(score)+ Messages.Points+ (weight != null ? " （"+NumberFormat.getInstance().format(weight)+ "%）": "" ));
		} else {
			scoreAndWeight.setText("0"+ Messages.Points);
		}
		// Writes both values back into evaluationStep. Save later compares the minimum shortlist
		// score against this score.
		evaluationStep.setScore(score);
		evaluationStep.setWeight(weight);
		scoreAndWeight.getParent().layout();
	}
	
	/**
	 * 选择指标触发事件
	 */
	private void checkFactorItemAction() {
		// Recomputes everything from the checked first-level items only; greyed descendants are
		// not visited. With nothing checked, score and weight stay null and both bid-type counts
		// stay 0.
		int evalBidBusCount = 0, evalBidTecCount = 0;// 评标类型（business-商务|technical-技术）
		BigDecimal score = null, weight = null;
		if (topGridItem != null && !topGridItem.isDisposed()) {
			int evaluationScoreByPass = 0;
			List<EvaluationFactor> checkedTopFactorList = new ArrayList<EvaluationFactor>();
			for (GridItem topItem : topGridItem.getItems()) {// 遍历一级指标（至于二级三级，默认为占用总分）
				if(topItem.getCheckVisible(0) && topItem.getChecked(0)){// 指标已选中
					EvaluationFactor topFactor = (EvaluationFactor) topItem.getData("evaluationFactor");
					checkedTopFactorList.add(topFactor);
					if(topFactor.getScoreType() != null && topFactor.getScoreType().equals("03")){// 通过性指标
						evaluationScoreByPass++;
					}
				}
			}
			if(checkedTopFactorList.size() > 0){
				// With any "03" factor checked, the first trimming option found checked is
				// unchecked. Because refrehsSummaryType keeps at most one box checked, this clears
				// the trimming choice.
				if(evaluationScoreByPass > 0){
					if(removeMaxAndMin_btn.getSelection()){
						removeMaxAndMin_btn.setSelection(false);
					}else if(removeFactorMaxAndMin_btn.getSelection()){
						removeFactorMaxAndMin_btn.setSelection(false);
					}else if(ignoreWarningRangeBtn.getSelection()){
						ignoreWarningRangeBtn.setSelection(false);
					}
				}
				// Only an empty name is filled. One checked factor with a 12-character name gives
				// its first 9 characters; several checked factors give the localized
				// "scoreEvaluation" text.
				if(stepNameText.getText().length() == 0){// 步骤名称为空
					if(checkedTopFactorList.size() == 1){
						String firstFactorName = checkedTopFactorList.get(0).getFactorName();
						stepNameText.setText(firstFactorName.length() > 9 ? firstFactorName.substring(0, 9) : firstFactorName);
					}else{
						stepNameText.setText(I18N.getString("scoreEvaluation"));
					}
				}
				List<String> parentIds = new ArrayList<String>();
				for (EvaluationFactor topFactor : checkedTopFactorList) {
					BigDecimal factorScore = topFactor.getFactorScore();// 指标分值
					BigDecimal factorWeight = topFactor.getFactorWeight();// 指标比重
					// The first checked factor under a given parent contributes the parent's
					// weight instead of its own. parentIds records which parents have already been
					// seen.
					if(topFactor.getParentFactor() != null && !parentIds.contains(topFactor.getParentFactor().getId())){// 是否有上级指标(上级指标比重，评分均给上级指标)
						parentIds.add(topFactor.getParentFactor().getId());
						factorWeight = topFactor.getParentFactor().getFactorWeight();
					}
					// Null scores are skipped. Checked scores of 20, null and 30 give 50; if all
					// are null, the score stays null and is shown as 0 points.
					if (factorScore != null) {
						score = (score != null ? BigDecimalUtils.add(score, factorScore) : factorScore);// 总分
					}
					if(factorWeight != null){
						weight = (weight != null ? BigDecimalUtils.add(weight, factorWeight) : factorWeight);// 比重
					}
					if (topFactor.getEvalBidType() != null&& topFactor.getEvalBidType().length() > 0) {// 有评标类型（商务和技术）
						if (topFactor.getEvalBidType().equals("00")) {// 全部
							evalBidBusCount++;
							evalBidTecCount++;
						} else if (topFactor.getEvalBidType().equals("01")) {// 商务标
							evalBidBusCount++;
						} else if (topFactor.getEvalBidType().equals("02")) {// 技术标
							evalBidTecCount++;
						}
					}
				}
			}
		}
		showScoreAndWeight(score, weight);
		evalBidBusBtn.setSelection(evalBidBusCount > 0);// 评标类型（business-商务|technical-技术）
		evalBidTecBtn.setSelection(evalBidTecCount > 0);// 评标类型（business-商务|technical-技术）
		refreshRoleType(evalBidBusCount, evalBidTecCount, true);// 刷新专家角色名称
	}
	
	/**
	 * Updates the business/technical role radio from the bid-type counts. With any count, business
	 * alone is labelled Business plus Expert, and both get Business、Concat Technology Expert. With
	 * none, the radio gets a generic label, is deselected and, when setEnable is true, disabled. A
	 * new step, or one with no role radio checked, is switched to role "04".
	 */
	private void refreshRoleType(int evalBidBusCount,int evalBidTecCount,boolean setEnable){
		if (evalBidBusCount +evalBidTecCount> 0) {
			if(setEnable){
				expertRoleNameBtn.setEnabled(true);
			}
			if(evaluationStep.getId() == null || "".equals(ObjectUtils.getObjString(WidgetUtils.getRadioVal(roleTypeComposite, "roleType")))){
				evaluationStep.setRoleType("04");
				WidgetUtils.setRadioChecked(roleTypeComposite, "04", "roleType");
			}
			StringBuilder expertTypeName= new StringBuilder();// 专家名称
			if (evalBidBusCount > 0) {// 商务
				expertTypeName.append(Messages.Business);
			}
			if (evalBidTecCount > 0) {// 技术
				if(expertTypeName.length() > 0)expertTypeName.append("、");
				expertTypeName.append(Messages.Concat).append(Messages.Technology);
			}
			expertTypeName.append(Messages.Expert);
			expertRoleNameBtn.setText(expertTypeName.toString());// 设置专家角色名称
		} else {
			expertRoleNameBtn.setText(Messages.BusinessTechnology.concat(Messages.Concat).concat(Messages.Expert));
			if(setEnable){
				expertRoleNameBtn.setEnabled(false);
			}
			expertRoleNameBtn.setSelection(false);
		}
		roleTypeComposite.layout();
	}
	
	/**
	 * Runs in this order: form validation, duplicate-name check, copying form values into
	 * evaluationStep, shortlist checks, then either a property-only update or the full checks and
	 * saveEvaluationStepAndFactors. Each failed check shows a warning and returns with the dialog
	 * still open.
	 */
	private void saveEvaluationStepAction(){
		if(save_btn.getEnabled()){
			if (!ValidateUtils.checkInput(composite)) {// 参数验证
				return;
			}
			// 是否存在名称相同步骤
			boolean exist = evaluationStepService.valEvaluationStepNameExist(tenderProjectEntity.getId(), evaluationStep.getId(), stepNameText.getText().trim());
			if (exist) {// 存在名称相同步骤
				MessageDialog.openWarning(getShell(),Messages.Step_step + "[" + stepNameText.getText().trim() + "]"+ Messages.Tips_AlreadyExistsPleaseRetype);// 步骤名称已存在，请重新输入
				stepNameText.setFocus();
				stepNameText.setText("");
				return;
			}
			evaluationStep.setStepName(stepNameText.getText().trim());// 步骤名称
			evaluationStep.setStepType("21");// 手工评审
			evaluationStep.setStepMemo(stepMemoText.getText().trim());// 备注
			evaluationStep.setTenderId(tenderProjectEntity.getId());// 项目ID
			evaluationStep.setRoleType(ObjectUtils.getObjString(WidgetUtils.getRadioVal(roleTypeComposite, "roleType")));// 评委类型
			Object indexIsBidNumber = ObjectUtils.getObjString(WidgetUtils.getRadioVal(sortNoComposite, "indexIsBidNumber"));
			evaluationStep.setEvaluationParam("PARAM_INDEX_IS_BIDNUMBER", (indexIsBidNumber != null && indexIsBidNumber.equals("01")) ? "01" : "00");
			evaluationStep.setFilterType("00");// 入围类型
			evaluationStep.setEvaluationParam("PARAM_IMPORT_OTHERE_EXPERT_RESULT",importTypeBtn.getSelection());// 允许导入其他专家评审结果
			evaluationStep.setEvaluationParam("PARAM_IMPORT_HISTORY_RESULT",importHistoryBtn.getSelection());// 允许导入历史评审结果
			if(tenderProjectEntity.getParentId() != null && tenderProjectEntity.getParentId().length() > 0){
				evaluationStep.setEvaluationParam("PARAM_EVALUATION_BY_SUPPLIER",evaluationBySupplierBtn.getSelection());//是否按供应商打分
			}
			//预警范围
			BigDecimal warningRange = ObjectUtils.getObjBigDecimal(warningRangeText.getText().trim());
			if(warningRange != null && warningRange.compareTo(BigDecimal.ZERO) > 0){
				evaluationStep.setEvaluationParam("PARAM_WARNING_RANGE", warningRange);
			}else{
				evaluationStep.setEvaluationParam("PARAM_WARNING_RANGE", null);
			}
			evaluationStep.setEvaluationParam("EXPERT_SCORE_ROUND", ObjectUtils.getIntValue(expertScoreRoundText.getText(), 2));
			evaluationStep.setEvaluationParam("PARAM_EVAL_BY_GROUP", evalByGroupBtn.getSelection()); // 按组点评
			// Summary-type precedence: group evaluation first, then "01", then "03", then "02",
			// with "00" as the default. Group evaluation also overrides the role type.
			if(evalByGroupBtn.getSelection()){
				evaluationStep.setSummaryType("05");// 按组点评
				evaluationStep.setRoleType("05");// 按组点评
			}else if (removeMaxAndMin_btn.getSelection()) {
				evaluationStep.setSummaryType("01");// 除最高/最低
			} else if (removeFactorMaxAndMin_btn.getSelection()){
				evaluationStep.setSummaryType("03");// 按指标剔除最高/最低
			} else if (ignoreWarningRangeBtn.getSelection()) {
				evaluationStep.setSummaryType("02");// 按专家剔除预警分数范围外
			} else {
				evaluationStep.setSummaryType("00");// 所有专家平均
			}
			
			//暗标设置
			// 允许暗标(该暗标是指项目评审的暗标)
			evaluationStep.setEvaluationParam("PARAM_SEALED_BID",param_sealed_bid.getSelection());
			
			// 按暗标排序
			evaluationStep.setEvaluationParam("PARAM_ORDERBY_SEALED_BID_CODE",param_orderby_sealed_bid_code.getSelection());
			
			// Blank or unparsable shortlist texts leave 0, which stands for no rule of that kind.
			int filterNort = 0;
			try {
				filterNort = Integer.parseInt(finalistNumText.getText().trim());
			} catch (NumberFormatException e) {
			}
			double filterScore = 0;
			try {
				filterScore = Double.parseDouble(filterScoreText.getText().trim());
			} catch (NumberFormatException e) {
			}
			// Setting both rules is refused. A minimum score above the step's summed score is also
			// refused: 80 against a 60-point step gives a warning.
			if(filterNort > 0 && filterScore > 0){//入围规则
				MessageDialog.openWarning(getShell(), "入围规则只能设置一项！");
				return;
			}else if(evaluationStep.getScore() != null && filterScore > evaluationStep.getScore().doubleValue()){
				MessageDialog.openWarning(getShell(), "入围规则中入围分值超出最大分值！");
				return;
			}else{
				evaluationStep.setFinalistNumber(filterNort);// 入围个数
				evaluationStep.setEvaluationParam("PARAM_FILTER_SCORE", filterScore);// 入围分数
			}
			// The two hidden checkboxes map back to a bid type: "00" for both, "01" or "02" for
			// one, and null for neither.
			if (evalBidBusBtn.getSelection() && evalBidTecBtn.getSelection()) {
				evaluationStep.setEvalBidType("00");// 全部
			} else if (evalBidBusBtn.getSelection()) {
				evaluationStep.setEvalBidType("01");// 商务|
			} else if (evalBidTecBtn.getSelection()) {
				evaluationStep.setEvalBidType("02");// 技术
			} else {
				evaluationStep.setEvalBidType(null);// 评标类型
			}
			// For a step already in evaluation, only the listed columns are written. The expert,
			// factor and pass-type checks below are skipped, and the dialog closes.
			if (isInEvaluation) {// 已有专家参与打分，仅更新部分属性
				evaluationStepService.updateAssignProperty(evaluationStep, new String[]{"stepName","finalistNumber","roleType","evalBidType","darkEvaluation","stepMemo","summaryType","params"});
				getShell().close();
				return;
			}else{
				// Role "03" requires at least one expert chosen through the picker.
				if (ObjectUtils.equals(evaluationStep.getRoleType(), "03")&& (stepExpertUserIdList == null || stepExpertUserIdList.size() == 0)) {// 指定专家
					MessageDialog.openWarning(getShell(), Messages.Tips_SelcetExpert);// 请选择专家
					return;
				}
				// Collects the factors of every checked item in the grid. The loop below adds the
				// missing parent of each checked first-level item and marks that parent "-1" in
				// storage, so the parent is saved together with its children.
				@SuppressWarnings("unchecked")
				final List<EvaluationFactor> checkedEvaluationFactorList = GridUtils.getRealCheckedValues(grid,0, "evaluationFactor");// 选择评审的指标集合
				int checkTopCount = 0;// 选择的一级指标个数
				// Ids of the checked first-level factors that carry their own weight, passed on to
				// the service.
				List<String> factorWeightList = new ArrayList<String>();// 有指定权重的指标集合
				int evaluationScoreByPass = 0;// 通过性指标个数
				for (GridItem topItem : topGridItem.getItems()) {// 遍历一级指标
					if(topItem.getCheckVisible(0) && topItem.getChecked(0)){// 指标已选中
						EvaluationFactor topFactor = (EvaluationFactor) topItem.getData("evaluationFactor");
						if(topFactor.getParentFactor() != null && !checkedEvaluationFactorList.contains(topFactor.getParentFactor())){// 是否有上级指标(上级指标比重，评分均给上级指标)
							if(topFactor.getParentFactor().getScoreType() == null || !topFactor.getParentFactor().getScoreType().equals("-1")){// 有无子指标
								topFactor.getParentFactor().setScoreType("-1");// 篮筐指标不评标
								evaluationFactorService.updateAssignProperty(topFactor.getParentFactor(), new String[]{"scoreType"});//同步更新分支指标类型
							}
							checkedEvaluationFactorList.add(topFactor.getParentFactor());
						}
						checkTopCount++;
						if(topFactor != null && topFactor.getFactorWeight() != null){
							factorWeightList.add(topFactor.getId());
						}			
						if(topFactor.getScoreType() != null && topFactor.getScoreType().equals("03")){// 通过性指标
							evaluationScoreByPass++;
						}
					}
				}		
				// If any checked first-level factor is of type "03", all of them must be. Two such
				// factors plus one other gives counts 3 and 2, and a warning. A step made only of
				// "03" factors overrides the summary, pass and filter types set above.
				if(evaluationScoreByPass > 0){//有通过性指标
					if(evaluationScoreByPass > 0){
						if(checkTopCount != evaluationScoreByPass){
							MessageDialog.openWarning(getShell(), "["+stepNameText.getText().trim()+"]已选择通过性评审指标，不能再选择其他类型指标！");
							return;
						}
					}
					evaluationStep.setSummaryType("04");//通过性评审
					evaluationStep.setPassType("01");// 通过性评审
					evaluationStep.setFilterType("01");// 入围类型
				}
				// A step with no selected factor cannot be saved, whatever the other settings are.
				if (checkedEvaluationFactorList == null || checkedEvaluationFactorList.size() == 0) {// 没有选中数据，不能提交
					MessageDialog.openWarning(getShell(), Messages.Tips_select+ stepNameText.getText().trim() + "的评审指标！");
					return;
				}
				if(evaluationStep.getRoleType() == null || evaluationStep.getRoleType().length() == 0){
					MessageDialog.openWarning(getShell(), "请选择评标专家！");
					return;
				}
				// The same checkbox is stored on the step as "01" or "00" and, after a successful
				// save, as the local preference.
				evaluationStep.setEvaluationParam("SHOW_SUMMARY_RESULT", showAggregateBtn.getSelection() ? "01" : "00");// 显示汇总结果
				List<String> expertIdList = new ArrayList<String>();
				// Only the experts' user ids reach the service. For roles other than "03" the list
				// may be empty.
				if(CollectionUtils.isNotNull(stepExpertUserIdList)){
					for (Expert expert : stepExpertUserIdList) {
						expertIdList.add(expert.getUserId());
					}
				}
				// The service returns the saved step or null. The field is replaced by that
				// result, so after a failed save it is null, and the dialog closes in both cases.
				evaluationStep = evaluationStepService.saveEvaluationStepAndFactors(evaluationStep, checkedEvaluationFactorList,factorWeightList,expertIdList);
				if (evaluationStep != null) {// 保存成功
					PropertiesUtils.saveProperty("showSummaryScore",showAggregateBtn.getSelection() ? "01" : "00");
					if (callBack != null) {
						callBack.callBackObject(evaluationStep);// 返回步骤对象
					}
				} else {
					MessageDialog.openWarning(getShell(), stepNameText.getText() + Messages.Tips_saveFail);// 保存失败
				}
				getShell().close();
			}
		}
	}
	/**
	 * 取消
	 */
	private void cancelAction(){
		getShell().close();
	}
	
	
	/**
	 * For role "03", shows the specified-experts row with the experts' user names joined by "；",
	 * skipping entries with no expert or no user. Any other role hides the label and the row and
	 * excludes them from the GridLayout so the form closes the gap.
	 */
	private void selectRoleTypeAction(String roleType){
		if (ObjectUtils.equals(roleType, "03")) {// 指定专家
			StringBuilder memberName = new StringBuilder("");
			if (stepExpertUserIdList != null && stepExpertUserIdList.size() > 0) {
				int memberCount = 0;
				for (Expert expert : stepExpertUserIdList) {
					if(expert == null || expert.getUser() == null)continue;
					if(memberCount > 0)memberName.append("；");
					memberName.append(ObjectUtils.getObjString(expert.getUser().getUserName()));
					memberCount++;
				}
			}
			expertNamesLabel.setText(memberName.toString());
			customComposite.layout();
			((GridData) customExpertLabel.getLayoutData()).exclude = false;
			customExpertLabel.setVisible(true);
			((GridData) customComposite.getLayoutData()).exclude = false;
			customComposite.setVisible(true);
		} else {
			((GridData) customComposite.getLayoutData()).exclude = true;
			customComposite.setVisible(false);
			((GridData) customExpertLabel.getLayoutData()).exclude = true;
			customExpertLabel.setVisible(false);
		}
		composite.layout();
	}
	
	
	/** 选择专家 **/
	private void selectStepExpert() {
		// Does nothing while the step is in evaluation. The picker receives the current list; when
		// it reports a non-null list, that list replaces stepExpertUserIdList and the names label
		// is rebuilt. A null result keeps the previous choice.
		if (!isInEvaluation) {
			final SelectStepExpertDialog dialog = new SelectStepExpertDialog(getShell(), tenderProjectEntity.getId(), stepExpertUserIdList, new SelectExpertListener() {
				public void setExpertList(List<Expert> expertList) {
					if (expertList != null) {
						stepExpertUserIdList = expertList;
						selectRoleTypeAction("03");
					}
				}
			});
			dialog.open();
		}
	}

	@Override
	public CallBack getCallBack() {
		return callBack;
	}

	/**
	 * Save hands the saved step to this callback only when the service returns a step.
	 */
	@Override
	public void setCallBack(CallBack callBack) {
		this.callBack = callBack;
	}
	
	@Override
	protected Point getInitialSize() {// 设定初始宽度和高度
		return new Point(900, 650);
	}
}
