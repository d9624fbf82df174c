package com.gx.obe.management.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.action.utils.ActionUtil;
import com.gx.obe.business.enumeration.MenuEnum;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.common.widget.button.StepButton;
import com.gx.obe.common.widget.composite.TipsComposite;
import com.gx.obe.common.widget.thread.SyncThread;
import com.gx.obe.common.widget.utils.MenuFunctionUtils;
import com.gx.obe.components.core.I18N;
import com.gx.obe.components.core.enumeration.EvaluationStepEnum;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.evaluation.step.form.AddExpertSignDialog;
import com.gx.obe.evaluation.step.form.BillEvaluationStepDialog;
import com.gx.obe.evaluation.step.form.BusinessEvaluationStepDialog;
import com.gx.obe.evaluation.step.form.BusinessVetoEvaluationStepDialog;
import com.gx.obe.evaluation.step.form.CleanTenderEvaluationStepDialog;
import com.gx.obe.evaluation.step.form.ComplianceEvaluationStepDialog;
import com.gx.obe.evaluation.step.form.CreditEvaluationStepDialog;
import com.gx.obe.evaluation.step.form.EditPriceStepDialog;
import com.gx.obe.evaluation.step.form.EngineeringStepDialog;
import com.gx.obe.evaluation.step.form.FeatureEvaluationStepDialog;
import com.gx.obe.evaluation.step.form.LimitPriceEvaluationStepDialog;
import com.gx.obe.evaluation.step.form.MultiRoundsPriceEvaluationStepDialog;
import com.gx.obe.evaluation.step.form.PreEvaluationStepDialog;
import com.gx.obe.evaluation.step.form.PriceScoreEvaluationStepDialog;
import com.gx.obe.evaluation.step.form.RecommendRankEvaluationStepDialog;
import com.gx.obe.evaluation.step.form.RecommonedEvaluationStepDialog;
import com.gx.obe.management.dialog.FixedFactorEvaluationStepDialog;
import com.gx.obe.evaluation.step.form.TianYanEvaluationStepDialog;
import com.gx.obe.evaluation.step.form.TotalPriceEvaluationStepDialog;
import com.gx.obe.evaluation.step.form.VetoBidEvaluationStepDialog;
import com.gx.obe.evaluation.step.form.WasteBidStepDialog;
import com.gx.obe.evaluation.step.resutl.action.ComplianceEvaluationResultAction;
import com.gx.obe.evaluation.step.resutl.action.CreditEvaluationResultAction;
import com.gx.obe.evaluation.step.resutl.action.EditPriceResultAction;
import com.gx.obe.evaluation.step.resutl.action.ExpertSignResutlAction;
import com.gx.obe.evaluation.step.resutl.action.FeatureCodeCheckResultAction;
import com.gx.obe.evaluation.step.resutl.action.LimitPriceEvaluationResultAction;
import com.gx.obe.evaluation.step.resutl.action.MultiWheelPriceEvaluationResultAction;
import com.gx.obe.evaluation.step.resutl.action.PreEvaluationResultAction;
import com.gx.obe.evaluation.step.resutl.action.PriceEvaluationResultAction;
import com.gx.obe.evaluation.step.resutl.action.RecommendRankEvaluationResultAction;
import com.gx.obe.evaluation.step.resutl.action.RecommonedEvaluationResultAction;
import com.gx.obe.evaluation.step.resutl.action.ScoreEvaluationResultAction;
import com.gx.obe.evaluation.step.resutl.action.TotalPriceEvaluationResultAction;
import com.gx.obe.evaluation.step.resutl.action.VetoBidEvaluationResultAction;
import com.gx.obe.evaluation.step.review.action.AbandonEvalutionAction;
import com.gx.obe.evaluation.step.review.action.TianYanCheckResultAction;
import com.gx.obe.management.dialog.ApplyToOtherTenderPackDialog;
import com.gx.obe.management.dialog.CreateDefaultEvauationStepDialog;
import com.gx.obe.management.shell.EvaluationStepOperatorShell;
import com.gx.obe.message.Messages;
import com.gx.obe.thread.CreateEvaluationStepThread;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.util.utils.XmlUtils;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.BidPriceHisResultService;
import com.gx.obe.web.service.MenuService;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.evaluation.EvaluationFactorService;
import com.gx.obe.web.service.evaluation.EvaluationGroupService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;
import com.gx.security.Cert;
import com.gx.security.CertEnum;
import com.gx.security.CertUtil;
import com.gx.security.CertValidator;
import com.gx.security.NowTimeUtils;
import com.gx.security.SecurityRuntimeException;
import com.gx.utils.XmlBeanUtils;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.ImageResolver;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.utils.FileDialogUtils;
import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.core.widgets.EOp;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * 评标步骤。
 */
public class EvaluationStepManagerComposite extends Composite implements ActionListener{
	/**
	 * Loads the step-type icons and the status sub-images used on step buttons; the dispose
	 * listener set in the constructor releases them, so these images live exactly as long as this
	 * composite.
	 */
	private ImageResolver imageResolver= new ImageResolver();
	
	/**窗口的SashForm*/
	private SashForm sashForm;
	
	/**窗口评标步骤的Composite*/
	private Composite evaluationStepComposite;
	
	/**签到*/
	private ELink signEvalStep;
	
	/**特征码检测*/
	private ELink featureCheckStep;

	/**关联关系评审*/
	private ELink tianYanCheckStep;
	
	/**限价步骤*/
	private ELink limitPriceStep;
	
	/**标书澄清*/
	private ELink cleanTenderStep;
	
	/**符合性评审*/
	private ELink complianceEvalStep;
	
	/**打分评审*/
	private ELink detailEvalStep;
	
	/**多轮报价*/
	private ELink multiWheelPriceEvalStep;
	
	/**改价*/
	private ELink editPriceStep;
	
	/**价格评审*/
	private ELink priceEvalStep;
	
	/**清单评审*/
	private ELink billEvalStep;
	
	/**推荐顺序步骤*/
	private ELink recommendRankStep;
	
	/**否决投标步骤*/
	private ELink vetoBidEvalStep;
	
	/**推荐评审*/
	private ELink recommendEvalStep;
	
	/**创建默认评审步骤按钮*/
	private ELink setDefaultEvalStepBtn;	
	
	/**应用到其他分包按钮*/
	private ELink applyToOtherPackBtn;	
	
	/**招标工程实体*/
	private TenderProjectEntity tenderProjectEntity;
	
	/**评标步骤的操作*/
	private EvaluationStepOperatorShell operShell;	
	
	/**评标步骤的Composite对象Map*/
	private Map<Integer, StepButton> evaltionNodeGLabelMap= new HashMap<Integer, StepButton>();
	
	/**评标步骤列表*/
	private List<EvaluationStep> evaluationStepList;
	
	/**评标步骤操作回调*/
	private EvaluationStepOperatorShell.EvaluationStepListener evaluationStepOperationListener;
	
	/**新增评标步骤回调*/
	private CallBack addNewCallBack;
	
	/**修改评标步骤回调*/
	private CallBack updateCallBack;

	/**评标步骤Service*/
	private EvaluationStepService evaluationStepService= new EvaluationStepService();
	
	/**评标组Service*/
	private EvaluationGroupService evaluationGroupService= new EvaluationGroupService();
	
	/**评标指标Service*/
	private EvaluationFactorService evaluationFactorService= new EvaluationFactorService();
	
	/**是否存在签到步骤*/
	private boolean hasSignNode= false;
	
	/**是否存在推荐步骤*/
	private boolean hasRecommendNode= false;
	
	/**是否正在评标过程中*/
	private boolean isInEvaluationProgess= false;
	
	/**招标工程规则实体*/
	private TenderProjectRuleEntity tenderProjectRuleEntity;

	/**
	 * Container that result actions draw into: getParentComposite hands it out, and it is emptied
	 * by onLoad, by showOrHiddenViesAction when the result pane is collapsed, and by
	 * refreshEvaluationStepList when there are no steps.
	 */
	private Composite result_load_composite;

	/**
	 * Toggle link under the step row that switches the SashForm between showing only the step row
	 * and showing both panes; showOrHiddenViesAction keeps its text and arrow image matched to the
	 * current state.
	 */
	private ELink show_evaluation_step_result;

	/**
	 * Right-aligned toolbar row holding the create, apply, add-step and more-operations links;
	 * INHERIT_FORCE makes every child take the white background.
	 */
	private Composite composite_1;

	/**
	 * Anchor for the popup built by moreOperation; it is registered under the "REFRESH" function
	 * code, so its visibility follows that permission.
	 */
	private ELink moreOperateBtn;
	
	/**当前选择的Button*/
	private StepButton curStep;

	/**
	 * Add link for credit steps; it is built and wired like the others but init hides it.
	 */
	private ELink creditEvalStep;

	/**
	 * Add link for type "15" steps; init hides it, yet refreshEvaluationStepList still disables it
	 * while a "15" step exists.
	 */
	private ELink totalPriceEvalStep;

	/**
	 * Add link for type "16" steps; refreshEvaluationStepList never changes its enabled state, so
	 * several "16" steps can be added.
	 */
	private ELink preEvaluationStep;
	
	/**菜单*/
	private Menu menu;
	
	/**菜单权限工具类*/
	private MenuFunctionUtils menuFunctionUtils= new MenuFunctionUtils();
	
	/**
	 * Created lazily by the delete handler, only when a type "13" step has been deleted and its
	 * price history must be cleared.
	 */
	private BidPriceHisResultService bidPriceHisResultService;

	/**
	 * Source of the tender project in the constructor and of the menu and rule entity in init; it
	 * is not read afterwards.
	 */
	private Action projectAction;

	/**
	 * Created in init, so no handler that checks progress can run before init; used for every
	 * isInProgress check and for persisting effectiveType.
	 */
	private TenderProjectService tenderProjectService;

	/**
	 * Top pane of the SashForm; maximizing it hides the result pane, and init and every refresh
	 * maximize it.
	 */
	private Composite stepComposite;

	/**
	 * Tips strip at the top, registered under "STEP_TIPS" and filled with three tips in init.
	 */
	private TipsComposite tipsComposite;

	/**
	 * Create the composite.
	 * @param parent
	 * @param projectAction
	 * @param style
	 */
	public EvaluationStepManagerComposite(Composite parent, final Action projectAction, int style) {
		// The parent and style go straight to Composite; checkSubclass is overridden below so SWT
		// allows this subclass.
		super(parent, style);
		LogUtils.logClass(EvaluationStepManagerComposite.class);
		
		// The project comes from the Action; init dereferences it, so the action must carry a
		// tender project.
		this.projectAction= projectAction;
		this.tenderProjectEntity= projectAction.getTenderProject();
		// Releasing the resolver on dispose frees every image it loaded for the step buttons and
		// status markers.
		this.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				imageResolver.disposite();
			}
		});
		// A single column with no margins stacks the tips strip, the toolbar row and the scrolled
		// step/result area.
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);
		
		tipsComposite = new TipsComposite(this, SWT.NONE);
		tipsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		tipsComposite.setBackground(SWTResourceManager.getColor(252, 252, 238));
		// Every control registered with menuFunctionUtils gets its access from the menu passed to
		// initFunctionAuthority in init, so any control added here must be registered before init
		// runs.
		this.menuFunctionUtils.addFunction(tipsComposite, "STEP_TIPS");
		
		this.composite_1 = new Composite(this, SWT.NONE);
		RowLayout rl_composite_1 = new RowLayout(SWT.HORIZONTAL);
		rl_composite_1.spacing=0;
		this.composite_1.setLayout(rl_composite_1);
		this.composite_1.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, true, false, 1, 1));
		composite_1.setBackgroundMode(SWT.INHERIT_FORCE);
		composite_1.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		
		// Opens the default-step dialog through configDefaultEvaluationStepAction, which refuses
		// while evaluation is in progress and asks before replacing existing steps.
		setDefaultEvalStepBtn= new ELink(composite_1, SWT.NONE);
		setDefaultEvalStepBtn.setText(Messages.Button_createStep);
		setDefaultEvalStepBtn.setLayoutData(new RowData());
		setDefaultEvalStepBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add.png"));		
		setDefaultEvalStepBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				configDefaultEvaluationStepAction();
			}
		});		
		this.menuFunctionUtils.addFunction(setDefaultEvalStepBtn, "CREATE_STEP");
		
		// The text set here is a placeholder; init replaces it with Button_applyToOthers formatted
		// with the localized sub-package word, and hides the link when the project has no parent.
		applyToOtherPackBtn = new ELink(composite_1, SWT.NONE);
		applyToOtherPackBtn.setText(Messages.Button_applyToOthers);
		applyToOtherPackBtn.setLayoutData(new RowData());
		applyToOtherPackBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/copy.png"));		
		applyToOtherPackBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				applyToOtherPackAction();
			}
		});		
		this.menuFunctionUtils.addFunction(applyToOtherPackBtn, "APPLY_OTHER");

		// Sign-in steps are type "01"; addNewCallBack always places them first, and
		// refreshAddStepBtnStatus disables this link while one exists.
		signEvalStep = new ELink(composite_1, SWT.NONE);
		signEvalStep.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				addSignNodeAction();
			}
		});
		signEvalStep.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add.png"));
		signEvalStep.setText(Messages.Step_signIn);
		signEvalStep.setLayoutData(new RowData());
		this.menuFunctionUtils.addFunction(signEvalStep, "SIGN_STEP");
		
		// Feature-check steps are type "02"; this link is disabled while one exists, and new ones
		// are placed right after the first sign-in step.
		featureCheckStep = new ELink(composite_1, SWT.NONE);
		featureCheckStep.setText(Messages.Step_feature);
		featureCheckStep.setLayoutData(new RowData());
		featureCheckStep.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add.png"));
		featureCheckStep.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				addFeatureCheckNodeAction();
			}
		});
		this.menuFunctionUtils.addFunction(featureCheckStep, "FEATURE_CHECK");
		
		// Type "22" steps; the label is a literal rather than a Messages key, and the link is
		// disabled while such a step exists.
		tianYanCheckStep = new ELink(composite_1, SWT.NONE);
		tianYanCheckStep.setText("关联关系评审");
		tianYanCheckStep.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add.png"));
		tianYanCheckStep.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				addTianYanCheckNodeAction();
			}
		});
		this.menuFunctionUtils.addFunction(tianYanCheckStep, "TIANYAN_CHECK");
		
		// Type "15" steps are placed in front of the last price-evaluation step; init later hides
		// this link.
		totalPriceEvalStep = new ELink(composite_1, SWT.NONE);		
		totalPriceEvalStep.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				addTotalPriceEvaluationStepAction();
			}
		});
		totalPriceEvalStep.setText(Messages.Step_checkPrice);
		totalPriceEvalStep.setLayoutData(new RowData());
		totalPriceEvalStep.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add.png"));
		this.menuFunctionUtils.addFunction(totalPriceEvalStep, "TOTAL_PRICE");
		
		// Created for every tender type, but init hides it unless the tender type is "04"; its
		// type "03" steps go after the last "01" or "02" step.
		cleanTenderStep = new ELink(composite_1, SWT.NONE);
		cleanTenderStep.setText(Messages.Step_billCheck);
		cleanTenderStep.setLayoutData(new RowData());
		cleanTenderStep.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add.png"));
		cleanTenderStep.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				addCleanTenderNodeAction();
			}
		});
		this.menuFunctionUtils.addFunction(cleanTenderStep, "CLEAN_TENDER");
		
		// Type "08" steps; their position depends on the rule's bid-opening stage, as worked out
		// in addNewCallBack.
		limitPriceStep = new ELink(composite_1, SWT.NONE);	
		limitPriceStep.setText(Messages.Step_limitPrice);
		limitPriceStep.setLayoutData(new RowData());
		limitPriceStep.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add.png"));
		limitPriceStep.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				addLimitPriveNodeAction();
			}
		});
		this.menuFunctionUtils.addFunction(limitPriceStep, "LIMIT_PRICE");
		
		// Type "16" steps are placed after the last "01", "02" or "16" step, so repeated additions
		// line up in creation order.
		preEvaluationStep = new ELink(composite_1, SWT.NONE);		
		preEvaluationStep.setText(Messages.Step_bidComment);
		preEvaluationStep.setLayoutData(new RowData());
		preEvaluationStep.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add.png"));
		preEvaluationStep.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				addPreEvaluationNodeAction();
			}
		});
		this.menuFunctionUtils.addFunction(preEvaluationStep, "PRE_STEP");
		
		// Enabled only when the factor service returns category "00" factors, as checked in
		// refreshAddStepBtnStatus; added steps are appended.
		complianceEvalStep = new ELink(composite_1, SWT.NONE);		
		complianceEvalStep.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				addComplianceEvaluationStepAction();
			}
		});
		complianceEvalStep.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add.png"));
		complianceEvalStep.setText(Messages.Step_compliance);
		complianceEvalStep.setLayoutData(new RowData());
		this.menuFunctionUtils.addFunction(complianceEvalStep, "COMPLIANCE_STEP");
		
		// Enabled only when category "01" factors exist; the dialog it opens is
		// FixedFactorEvaluationStepDialog.
		detailEvalStep = new ELink(composite_1, SWT.NONE);
		detailEvalStep.setText(Messages.Step_score);
		detailEvalStep.setLayoutData(new RowData());
		detailEvalStep.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add.png"));
		detailEvalStep.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				addScoreEvaluationStepAction();
			}
		});
		this.menuFunctionUtils.addFunction(detailEvalStep, "DETAIL_STEP");
		
		// The bill link exists only for tender type "04"; for other types billEvalStep stays null,
		// and nothing else reaches addBillEvaluationStepAction.
		if (this.tenderProjectEntity != null) {
			if (StringUtils.equals("04", this.tenderProjectEntity.getTenderType())) {	
				billEvalStep = new ELink(composite_1, SWT.NONE);
				billEvalStep.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseUp(MouseEvent e) {
						addBillEvaluationStepAction();
					}
				});		
				billEvalStep.setText(Messages.Step_bill);
				billEvalStep.setLayoutData(new RowData());
				billEvalStep.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add.png"));
				this.menuFunctionUtils.addFunction(billEvalStep, "BILL_STEP");
			}
		}
	
		// Hidden by init after the permissions are applied, so it never shows regardless of
		// permission.
		creditEvalStep = new ELink(composite_1, SWT.NONE);
		creditEvalStep.setText(Messages.Step_credit);
		creditEvalStep.setLayoutData(new RowData());
		creditEvalStep.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add.png"));
		creditEvalStep.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				addCreditEvaluationStepAction();
			}
		});
		this.menuFunctionUtils.addFunction(creditEvalStep,"CREDIT_STEP");
	
		// Type "13" steps; adding one is blocked only once price evaluation ("06") is in progress,
		// not by general progress.
		multiWheelPriceEvalStep = new ELink(composite_1, SWT.NONE);		
		multiWheelPriceEvalStep.setText(Messages.Step_multiPrice);
		multiWheelPriceEvalStep.setLayoutData(new RowData());
		multiWheelPriceEvalStep.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add.png"));
		multiWheelPriceEvalStep.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				addMultiWheelPriceEvaluationStepAction();
			}
		});
		this.menuFunctionUtils.addFunction(multiWheelPriceEvalStep, "MULTI_STEP");
		
		// Type "17" steps are placed before the last price-evaluation step; init hides this link.
		editPriceStep = new ELink(composite_1, SWT.NONE);
		editPriceStep.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				addEditPriceStepAction();
			}
		});		
		editPriceStep.setText(Messages.Step_editPrice);
		editPriceStep.setLayoutData(new RowData());
		editPriceStep.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add.png"));
		this.menuFunctionUtils.addFunction(editPriceStep, "EDIT_PRICE");
		
		// Type "06" steps are appended; the steps of types "08", "13", "15" and "17" use the
		// position of the last "06" step.
		priceEvalStep = new ELink(composite_1, SWT.NONE);
		priceEvalStep.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				addPriceEvaluationStepAction();
			}
		});		
		priceEvalStep.setText(Messages.Step_price);
		priceEvalStep.setLayoutData(new RowData());
		priceEvalStep.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add.png"));
		this.menuFunctionUtils.addFunction(priceEvalStep, "PRICE_STEP");
		
		// Type "09" steps; init hides the link, and the recommend result view reads the first "09"
		// step.
		recommendRankStep = new ELink(composite_1, SWT.NONE);		
		recommendRankStep.setText(Messages.Step_recommonedSort);
		recommendRankStep.setLayoutData(new RowData());
		recommendRankStep.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add.png"));
		recommendRankStep.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				addRecommendRankNodeAction();
			}
		});
		this.menuFunctionUtils.addFunction(recommendRankStep, "RECOMMEND_STEP");
		
		// Type "10" steps are appended; the link is never disabled by refresh.
		vetoBidEvalStep = new ELink(composite_1, SWT.NONE);		
		vetoBidEvalStep.setText(Messages.Step_reject);
		vetoBidEvalStep.setLayoutData(new RowData());
		vetoBidEvalStep.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add.png"));
		vetoBidEvalStep.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				addVetoBidEvaluationStepAction();
			}
		});
		this.menuFunctionUtils.addFunction(vetoBidEvalStep, "VETO_STEP");
		
		// Type "07" steps; only one is allowed, and addNewCallBack and the operator shell keep it
		// in last place.
		recommendEvalStep = new ELink(composite_1, SWT.NONE);
		recommendEvalStep.setText(Messages.Step_recommoned);
		recommendEvalStep.setLayoutData(new RowData());
		recommendEvalStep.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add.png"));
		recommendEvalStep.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				addRecommonedEvaluationStepAction();
			}
		});
		this.menuFunctionUtils.addFunction(recommendEvalStep, "RECOMMENDEVAL_STEP");
		
		// Opens the popup of template and bulk operations built in moreOperation.
		moreOperateBtn= new ELink(composite_1, SWT.NONE);
		moreOperateBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/arrow_down_simp.png"));
		moreOperateBtn.setText(Messages.Button_moreOperate);
		moreOperateBtn.setLayoutData(new RowData());
		moreOperateBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				moreOperation();
			}
		});
		this.menuFunctionUtils.addFunction(moreOperateBtn, "REFRESH");
		
		// Both directions expand; the minimum size computed at the end lets scroll bars appear
		// when the window is smaller than the content.
		ScrolledComposite scrolledComposite= new ScrolledComposite(this, SWT.H_SCROLL| SWT.V_SCROLL);
		GridData gd_scrolledComposite = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		scrolledComposite.setLayoutData(gd_scrolledComposite);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		
		final Composite scrolledContentComposite = new Composite(scrolledComposite, SWT.NONE);		
		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.marginHeight= 1;
		gl_composite.marginWidth= 1;
		scrolledContentComposite.setLayout(gl_composite);
		// Vertical split: step row above, result pane below; the second setBackground call is the
		// one that takes effect.
		this.sashForm= new SashForm(scrolledContentComposite, SWT.SMOOTH|SWT.VERTICAL);
		GridData gd_sashForm = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		this.sashForm.setLayoutData(gd_sashForm);
		this.sashForm.setBackground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
		this.sashForm.setBackground(ColorConstants.SEP_LIGHT_COLOR);
		
		//顶部评标步骤容器
		this.stepComposite= new Composite(this.sashForm, SWT.NONE);
		this.stepComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		GridLayout gl_stepComposite= new GridLayout(1, false);
		gl_stepComposite.marginWidth= 1;
		gl_stepComposite.marginHeight= 1;
		this.stepComposite.setLayout(gl_stepComposite);
				
		// Holds the StepButtons and arrow separators that refreshEvaluationStepList disposes and
		// rebuilds; centred in its pane.
		this.evaluationStepComposite = new Composite(this.stepComposite, SWT.NONE);
		this.evaluationStepComposite.setLayout(new RowLayout(SWT.HORIZONTAL));
		GridData gd_evaluationStepComposite = new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1);
		this.evaluationStepComposite.setLayoutData(gd_evaluationStepComposite);
		
		// Holds only the toggle link, centred below the step row.
		Composite composite_2 = new Composite(this.stepComposite, SWT.NONE);
		GridData gd_composite_2 = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
		composite_2.setLayoutData(gd_composite_2);
		GridLayout gl_composite_2= new GridLayout(1, false);
		gl_composite_2.marginHeight=0;
		gl_composite_2.marginWidth=0;
		composite_2.setLayout(gl_composite_2);
		
		this.show_evaluation_step_result = new ELink(composite_2, SWT.NONE);
		this.show_evaluation_step_result.setShowSubLine(false);
		// The maximized control is switched first because showOrHiddenViesAction reads it to pick
		// the label and decide whether to load or clear the result view.
		this.show_evaluation_step_result.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				sashForm.setMaximizedControl(sashForm.getMaximizedControl() == null ? stepComposite : null);
				showOrHiddenViesAction();
			}
		});
		this.show_evaluation_step_result.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/arrow_down.png"));
		// This initial text is overwritten as soon as init maximizes the step pane and refresh
		// calls showOrHiddenViesAction.
		this.show_evaluation_step_result.setText(Messages.Button_hiddenInterfaceEffect);
		this.menuFunctionUtils.addFunction(this.show_evaluation_step_result, "SHOW_EVALUATION_STEP_RESULT");
		
		//底部详细评标结果容器
		Composite evaluationStepDetailComposite= new Composite(this.sashForm, SWT.NONE);
		evaluationStepDetailComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		GridLayout gl_evaluationStepDetailComposite= new GridLayout(1, false);
		gl_evaluationStepDetailComposite.marginWidth= 0;
		gl_evaluationStepDetailComposite.marginHeight= 0;
		evaluationStepDetailComposite.setLayout(gl_evaluationStepDetailComposite);
				
		final Composite composite_3= new Composite(evaluationStepDetailComposite, SWT.NONE);
		GridLayout gl_composite_3 = new GridLayout(1, false);
		gl_composite_3.verticalSpacing = 0;
		gl_composite_3.horizontalSpacing = 0;
		gl_composite_3.marginWidth = 0;
		gl_composite_3.marginHeight = 0;
		composite_3.setLayout(gl_composite_3);
		GridData gd_composite_3 = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		composite_3.setLayoutData(gd_composite_3);
		
		// FillLayout makes the single composite a result action adds fill the area, with 10 pixels
		// above and below.
		result_load_composite= new Composite(composite_3, SWT.NONE);
		FillLayout fl_detailComposite = new FillLayout(SWT.HORIZONTAL);
		fl_detailComposite.marginHeight= 10;
		result_load_composite.setLayout(fl_detailComposite);
		GridData gd_result_load_composite = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		result_load_composite.setLayoutData(gd_result_load_composite);
		// When both panes are shown, the step row gets 4 parts of the height and the results 6.
		this.sashForm.setWeights(new int[]{4, 6});
		scrolledComposite.setContent(scrolledContentComposite);
		// The minimum size is measured only after every child exists, so later growth of the step
		// row does not change it.
		scrolledComposite.setMinSize(scrolledContentComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		// init runs last because it touches the links, the SashForm and the tips created above.
		init();
	}

	/**
	 * Like the other add actions: do nothing while the link is disabled, show a message and stop
	 * when the project is already in evaluation, otherwise open the dialog with a null step so it
	 * creates one and reports it to addNewCallBack.
	 */
	private void addTianYanCheckNodeAction() {
		if(this.tianYanCheckStep.getEnabled()){
			if( isInEvaluationProgress()){
				return;
			}
			TianYanEvaluationStepDialog dialog= new TianYanEvaluationStepDialog(getShell(), this.tenderProjectEntity, null);
			dialog.setCallBack(this.addNewCallBack);
			dialog.open();
		}
	}

	private void init() {
		// The clean-tender link is hidden for every tender type other than "04"; this also covers
		// a null project before the lines below dereference it.
		if(this.tenderProjectEntity == null || !StringUtils.equals("04", this.tenderProjectEntity.getTenderType())){
			WidgetUtils.setControlVisible(cleanTenderStep, false);
		}
		this.menu= this.projectAction.getMenu();		
		this.tenderProjectService= new TenderProjectService();
		this.tenderProjectRuleEntity= this.projectAction.getTenderProjectRule();
		// The result pane starts collapsed; it only draws after the user clicks the toggle link.
		this.sashForm.setMaximizedControl(this.stepComposite);
		
		//初始化工具按钮
		this.applyToOtherPackBtn.setText(MessageFormat.format(Messages.Button_applyToOthers, I18N.getString("subPackage", this.tenderProjectEntity.getTenderType())));
		WidgetUtils.setControlVisible(this.applyToOtherPackBtn, this.tenderProjectEntity.getParentId() != null);		
		//初始化提示
		this.tipsComposite.addTips(Messages.Tips_step1);		
		this.tipsComposite.addTips(Messages.Tips_step2);
		this.tipsComposite.addTips(Messages.Tips_step3);
		//初始化权限
		this.menuFunctionUtils.initFunctionAuthority(this.menu);
		// The listener and callbacks must exist before any button or add link can be clicked.
		addEvaluationStepListener();
		// Passing null makes the first step the selected one.
		refreshEvaluationStepList(null);
		//隐藏以下功能按钮
		WidgetUtils.setControlVisible(creditEvalStep, false);
		WidgetUtils.setControlVisible(totalPriceEvalStep, false);
		WidgetUtils.setControlVisible(editPriceStep, false);
		WidgetUtils.setControlVisible(recommendRankStep, false);
	}

	private void addEvaluationStepListener() {
		this.evaluationStepOperationListener= new EvaluationStepOperatorShell.EvaluationStepListener() {			
			@Override
			public void movePre(EvaluationStep evaluationStep) {
				// A step moves by swapping its sortNo with the neighbour whose sortNo differs by
				// -1 here and +1 for moveNext.
				moveEvaluationStepAction(evaluationStep, -1);
			}
			
			@Override
			public void moveNext(EvaluationStep evaluationStep) {
				moveEvaluationStepAction(evaluationStep, 1);					
			}
			
			@Override
			public void edit(EvaluationStep evaluationStep) {
				editEvaluationStepAction(evaluationStep);
			}
			
			@Override
			public void delete(final EvaluationStep evaluationStep) {
				if (MessageDialog.openConfirm(getShell(), Messages.Dialog_warmTips, 
						MessageFormat.format(Messages.Tips_deleteObj, evaluationStep.getStepName()),new String[0])) {
					if (EvaluationStepManagerComposite.this.evaluationStepService.deleteEvaluationStep(evaluationStep)){
						new SyncThread(new SyncThread.Runnable() {
							public void run() {
								if(evaluationStep.getStepType().equals("13")){//删除出价评标，原价删除（多轮报价结果）
									if(bidPriceHisResultService== null){
										bidPriceHisResultService= new BidPriceHisResultService();
									}
									bidPriceHisResultService.deleteBidPrcieByTenderId(evaluationStep.getTenderId());
								}
								Display.getDefault().syncExec(new Runnable() {
									@Override
									public void run() {
										refreshEvaluationStepList(null);
									}
								});
							}
						}).start();
					}
				}
			}
		};
		
		// Receives the step a dialog has just saved; by default it is appended (sortNo = size + 1,
		// index = size), and the branches below pick other slots by step type before every later
		// step is shifted down by one.
		this.addNewCallBack= new CallBack() {			
			@Override
			public void callBackObject(Object obj) {
				EvaluationStep evaluationStep= (EvaluationStep) obj;
				List<EvaluationStep> updateSortEvaluationStepList= new ArrayList<EvaluationStep>();
				int insertSortNo= EvaluationStepManagerComposite.this.evaluationStepList.size()+ 1;
				int insertIndex= EvaluationStepManagerComposite.this.evaluationStepList.size();
				// Sign-in always takes sortNo 1 at index 0, so every existing step shifts down.
				if(evaluationStep.getStepType().equals("01")){
					insertSortNo= 1;
					insertIndex= 0;
				}else if(evaluationStep.getStepType().equals("02")){
					for (int i= 0; i< EvaluationStepManagerComposite.this.evaluationStepList.size(); i++){
						EvaluationStep _valuationNode= EvaluationStepManagerComposite.this.evaluationStepList.get(i);
						if(_valuationNode.getStepType().equals("01")){
							insertSortNo= _valuationNode.getSortNo()+ 1;
							insertIndex= i+ 1;
							break;
						}
					}
				}else if(evaluationStep.getStepType().equals("03")){//标书澄清插入到最后一个签到或特征码检测步骤之后
					for(int i=EvaluationStepManagerComposite.this.evaluationStepList.size()-1; i>= 0; i--){
						EvaluationStep _valuationNode= EvaluationStepManagerComposite.this.evaluationStepList.get(i);
						if(_valuationNode.getStepType().equals("01")
								||_valuationNode.getStepType().equals("02")){
							insertSortNo= _valuationNode.getSortNo()+ 1;
							insertIndex= i+ 1;
							break;
						}
					}
				} else if(evaluationStep.getStepType().equals("16")){//插入到最后一个签到、特征码检测或同类步骤之后
					for(int i=EvaluationStepManagerComposite.this.evaluationStepList.size()-1; i>= 0; i--){
						EvaluationStep _valuationNode= EvaluationStepManagerComposite.this.evaluationStepList.get(i);
						if(_valuationNode.getStepType().equals("01")
								||_valuationNode.getStepType().equals("02")
								|| _valuationNode.getStepType().equals("16")){
							insertSortNo= _valuationNode.getSortNo()+ 1;
							insertIndex= i+ 1;
							break;
						}
					}
				}else if(evaluationStep.getStepType().equals("08")){//限价步骤
					// With bid-opening stage "01" the backward scan stops at the first "06", "01"
					// or "02" from the end: a "06" gives up its slot and moves down, while a "01"
					// or "02" puts the new step right after it. This reads
					// tenderProjectRuleEntity, so the project must have a rule entity.
					if(tenderProjectRuleEntity.getBidOpeningStage()!= null
							&& "01".equals(tenderProjectRuleEntity.getBidOpeningStage())){
						for(int i=EvaluationStepManagerComposite.this.evaluationStepList.size()-1; i>= 0; i--){
							EvaluationStep _valuationNode= EvaluationStepManagerComposite.this.evaluationStepList.get(i);
							if(_valuationNode.getStepType().equals("06")){
								insertIndex= i;
								insertSortNo= _valuationNode.getSortNo();
								break;
							}else if(_valuationNode.getStepType().equals("01")
									||_valuationNode.getStepType().equals("02")){
								insertSortNo= _valuationNode.getSortNo()+ 1;
								insertIndex= i+ 1;
								break;
							}
						}
					} else {
						// Otherwise the forward scan moves the slot after each "01" and stops at
						// the first "02". Example: [01(1), 02(2), 05(3)] gives sortNo 3 at index
						// 2, and 05 becomes 4.
						for (int i= 0; i< EvaluationStepManagerComposite.this.evaluationStepList.size(); i++){
							EvaluationStep _valuationNode= EvaluationStepManagerComposite.this.evaluationStepList.get(i);
							if(_valuationNode.getStepType().equals("01")){
								insertSortNo= _valuationNode.getSortNo()+ 1;
								insertIndex= i+ 1;
							}
							if(_valuationNode.getStepType().equals("02")){
								insertSortNo= _valuationNode.getSortNo()+ 1;
								insertIndex= i+ 1;
								break;
							}
						}
					}
				}else if(evaluationStep.getStepType().equals("13")){//多轮报价步骤位于价格评审之前
					// The new step takes the position of the last price-evaluation step, pushing
					// that step and everything after it down; with no "06" step it is appended.
					for (int i= EvaluationStepManagerComposite.this.evaluationStepList.size()- 1; i>= 0; i--){
						EvaluationStep _valuationNode= EvaluationStepManagerComposite.this.evaluationStepList.get(i);
						if(_valuationNode.getStepType().equals("06")){
							insertIndex= i;
							insertSortNo= _valuationNode.getSortNo();
							break;
						}						
					}
				}else if(evaluationStep.getStepType().equals("15")){//总价评审步骤位于价格评审之前
					for (int i= EvaluationStepManagerComposite.this.evaluationStepList.size()- 1; i>= 0; i--){
						EvaluationStep _valuationNode= EvaluationStepManagerComposite.this.evaluationStepList.get(i);
						if(_valuationNode.getStepType().equals("06")){
							insertIndex= i;
							insertSortNo= _valuationNode.getSortNo();
							break;
						}							
					}
				}else if(evaluationStep.getStepType().equals("17")){//改价步骤位于价格评审之前
					for (int i= EvaluationStepManagerComposite.this.evaluationStepList.size()- 1; i>= 0; i--){
						EvaluationStep _valuationNode= EvaluationStepManagerComposite.this.evaluationStepList.get(i);
						if(_valuationNode.getStepType().equals("06")){
							insertIndex= i;
							insertSortNo= _valuationNode.getSortNo();
							break;
						}							
					}
				}
				// The shift works by list position from insertIndex, so sort numbers stay
				// consecutive only while list order matches sortNo order; the new step and every
				// shifted step are saved in one batch that writes only sortNo.
				evaluationStep.setSortNo(insertSortNo);
				updateSortEvaluationStepList.add(evaluationStep);
				for (int i= insertIndex; i< EvaluationStepManagerComposite.this.evaluationStepList.size(); i++){
					EvaluationStep _valuationNode= EvaluationStepManagerComposite.this.evaluationStepList.get(i);
					_valuationNode.setSortNo(_valuationNode.getSortNo()+ 1);
					updateSortEvaluationStepList.add(_valuationNode);
				}
				EvaluationStepManagerComposite.this.evaluationStepService.batchUpdateProperty(updateSortEvaluationStepList,
						new String[]{"sortNo"});
				// Refreshing with the new step selects it and reloads the list, so the size
				// checked next already includes it.
				refreshEvaluationStepList(evaluationStep);
				// Keeps the recommend step last. Example: four steps with "07" at 4; a new "04" is
				// appended as 5, the list size is now 5, so movePre swaps it with the "07".
				if(EvaluationStepManagerComposite.this.hasRecommendNode && evaluationStep.getSortNo()== EvaluationStepManagerComposite.this.evaluationStepList.size()
						&& !evaluationStep.getStepType().equals("07")){
					EvaluationStepManagerComposite.this.evaluationStepOperationListener.movePre(evaluationStep);
				}
			}
		};
		
		// Receives a step a dialog has just edited; the button is found by sortNo, which requires
		// that the edit did not change the step's sort number.
		this.updateCallBack= new CallBack() {			
			@Override
			public void callBackObject(Object obj) {
				EvaluationStep evaluationStep= (EvaluationStep) obj;
				StepButton sourceLabel= EvaluationStepManagerComposite.this.evaltionNodeGLabelMap.get(evaluationStep.getSortNo());
				sourceLabel.setText(evaluationStep.getStepName());
				// Both the row and its parent are re-laid out because a longer or shorter name
				// changes the button width.
				EvaluationStepManagerComposite.this.evaluationStepComposite.layout();
				EvaluationStepManagerComposite.this.evaluationStepComposite.getParent().layout();
				// Status "02" and "01" get the finished and in-progress markers; any other status
				// leaves the current marker as it is.
				if(ObjectUtils.equals(evaluationStep.getStepStatus(), "02")){
					sourceLabel.setSubImage(EvaluationStepManagerComposite.this.imageResolver.loadImage("com.gx.obe.common.icons", "icons/evaluaton_step/complate.png"));
				}else if(ObjectUtils.equals(evaluationStep.getStepStatus(), "01")){
					sourceLabel.setSubImage(EvaluationStepManagerComposite.this.imageResolver.loadImage("com.gx.obe.common.icons", "icons/evaluaton_step/inprogress.png"));
				}
				// The edited step replaces the button's stored step and, when the result pane is
				// open, its view is reloaded.
				loadEvaluationResultComposite(evaluationStep, sourceLabel);
			}
		};
	}
	
	/**
	 * changeType is -1 or +1; when no button holds the neighbouring sortNo (top or bottom of the
	 * row) nothing happens.
	 */
	private void moveEvaluationStepAction(EvaluationStep step, int changeType) {
		if(step == null){
			return;
		}
		StepButton targetLabel= this.evaltionNodeGLabelMap.get(step.getSortNo()+ changeType);
		if(targetLabel!= null){
			EvaluationStep targetNode= (EvaluationStep) targetLabel.getData("evaluationStep");
			// The service swaps the two sort numbers; the row is rebuilt only if it reports
			// success, with the moved step selected.
			if(this.evaluationStepService.changeEvaluationStepSortNo(step, targetNode)){
				refreshEvaluationStepList(step);
				this.evaluationStepComposite.layout();
			}
		}
	}

	private void refreshEvaluationStepList(EvaluationStep curEvaluationStep) {
		// The map is cleared first because every button it points to is disposed and recreated
		// below.
		this.evaltionNodeGLabelMap.clear();
		// The list is reloaded even when the row is already disposed, so evaluationStepList always
		// reflects the last fetch.
		this.evaluationStepList = this.evaluationStepService.getEvaluationStepList(this.tenderProjectEntity.getId());
		if (evaluationStepComposite.isDisposed())
			return;
		// Each refresh collapses the result pane; showOrHiddenViesAction then sets the toggle
		// label and empties the result container.
		this.sashForm.setMaximizedControl(this.stepComposite);
		this.showOrHiddenViesAction();
		
		for (Control control : evaluationStepComposite.getChildren()) {
			control.dispose();
		}
		// The flags and the single-instance add links are reset here and set again below for each
		// step type found.
		this.hasSignNode= false;
		this.hasRecommendNode= false;
		
		this.featureCheckStep.setEnabled(true);
		this.tianYanCheckStep.setEnabled(true);
		if(this.cleanTenderStep!= null&& !this.cleanTenderStep.isDisposed())
			this.cleanTenderStep.setEnabled(true);
		this.editPriceStep.setEnabled(true);
		this.priceEvalStep.setEnabled(true);
		this.limitPriceStep.setEnabled(true);		
		this.recommendRankStep.setEnabled(true);
		this.totalPriceEvalStep.setEnabled(true);
		this.limitPriceStep.setEnabled(true);
		this.multiWheelPriceEvalStep.setEnabled(true);

		if (evaluationStepList != null && evaluationStepList.size() > 0) {
			// Buttons get an 8-pixel surround, narrowed to 6 when there are more than six steps so
			// the row fits.
			int surroundMargin= 8;
			if(evaluationStepList.size()> 6)
				surroundMargin= 6;
			int nodeCount= 0;
			ImageButton evaluationSep= null;
			for (final EvaluationStep evaluationStep : evaluationStepList) {
				if (evaluationStepComposite.isDisposed())
					return;
				// Each button is 80 pixels wide, keeps its step under "evaluationStep" and is
				// indexed by sortNo; two steps with the same sortNo would leave only the later one
				// in the map.
				final StepButton evaluation_step = new StepButton(evaluationStepComposite, SWT.NONE);
				RowData rd_compositeBtn= new RowData(80, SWT.DEFAULT);
				evaluation_step.setLayoutData(rd_compositeBtn);
				evaluation_step.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
				evaluation_step.setSurroundMargin(surroundMargin);
				evaluation_step.setImage(imageResolver.loadImage("com.gx.obe.common.icons", EvaluationStepEnum.getEvaluationStepIco(evaluationStep.getStepType())));
				evaluation_step.setText(evaluationStep.getStepName());
				evaluation_step.setData("evaluationStep", evaluationStep);
				this.evaltionNodeGLabelMap.put(evaluationStep.getSortNo(), evaluation_step);
				// A click opens the operator shell above the button and then selects it; the
				// result view loads only when the pane is open.
				evaluation_step.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseUp(MouseEvent e) {						
						showEevaluationStepOperator(evaluationStep, evaluation_step);	
						loadEvaluationResultComposite(evaluationStep, evaluation_step);
					}
				});
				// An arrow follows every button; the one after the last button is disposed once
				// the loop ends, so arrows appear only between steps.
				evaluationSep = new ImageButton(evaluationStepComposite, SWT.CENTER);				
				evaluationSep.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/evaluaton_step/next.png"));
				evaluationSep.setSurroundColor(SWTResourceManager.getColor(60, 138, 226));
				evaluationSep.setSurroundMargin(5);
				evaluationSep.setLayoutData(new RowData(SWT.DEFAULT, 80));
				evaluationSep.setText("");
				// Status "02" finished, "01" in progress, "03" returned with an orange marker; any
				// other value, null included, shows not started.
				if("02".equals(evaluationStep.getStepStatus())){//已完成
					evaluation_step.setSubText(Messages.Progress_complate);
				}else if("01".equals(evaluationStep.getStepStatus())){//进行中
					evaluation_step.setSubText(Messages.Progress_inProgress);
				}else if("03".equals(evaluationStep.getStepStatus())){//退回
					evaluation_step.setSubTextSurroundColor(SWTResourceManager.getColor(255, 153, 0));
					evaluation_step.setSubText(Messages.Progress_reBack);
				} else {
					evaluation_step.setSubText(Messages.Progress_noStart);
				}
				
				// The step with the same id as curEvaluationStep, or else the first step, is
				// marked selected; because the pane was just collapsed, this only sets curStep and
				// does not load a view.
				if(curEvaluationStep!= null){
					if(curEvaluationStep.getId().equals(evaluationStep.getId())){
						this.loadEvaluationResultComposite(evaluationStep, evaluation_step);
					}
				}else if(nodeCount== 0){
					this.loadEvaluationResultComposite(evaluationStep, evaluation_step);
				}				
				// Single-instance step types disable their add link here; "01" and "07" are
				// handled through the flags by refreshAddStepBtnStatus.
				if(evaluationStep.getStepType().equals("01"))
					this.hasSignNode= true;				
				if(evaluationStep.getStepType().equals("07"))
					this.hasRecommendNode= true;
				if(evaluationStep.getStepType().equals("02"))
					this.featureCheckStep.setEnabled(false);
				if(this.cleanTenderStep != null && !this.cleanTenderStep.isDisposed() && evaluationStep.getStepType().equals("03"))
					this.cleanTenderStep.setEnabled(false);
				if(evaluationStep.getStepType().equals("17"))
					this.editPriceStep.setEnabled(false);
				if(evaluationStep.getStepType().equals("06"))
					this.priceEvalStep.setEnabled(false);
				if(evaluationStep.getStepType().equals("08"))
					this.limitPriceStep.setEnabled(false);
				if(evaluationStep.getStepType().equals("13"))
					this.multiWheelPriceEvalStep.setEnabled(false);
				if(evaluationStep.getStepType().equals("09"))
					this.recommendRankStep.setEnabled(false);
				if(evaluationStep.getStepType().equals("15"))
					this.totalPriceEvalStep.setEnabled(false);
				if(evaluationStep.getStepType().equals("22"))
					this.tianYanCheckStep.setEnabled(false);
				nodeCount++;
			}
			if(evaluationSep!= null&& !evaluationSep.isDisposed()){
				evaluationSep.dispose();
				evaluationSep = null;
			}
		} else {
			// With no steps the row shows one large button that opens the default-step dialog, and
			// any leftover result view is removed.
			ImageButton addProblemFile = new ImageButton(evaluationStepComposite, SWT.BOTTOM);
			addProblemFile.setFillSurround(true);
			addProblemFile.setSurroundMargin(20);
			addProblemFile.setActiveSurroundColor(ColorConstants.SKIN_SELECTION_BG);
			addProblemFile.setSurroundColor(ColorConstants.SKIN_BG);
			addProblemFile.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/add_file.png"));
			addProblemFile.setFont(SWTResourceManager.getFont("微软雅黑", 15, SWT.NORMAL));
			addProblemFile.setForeground(ColorConstants.NOTE_TIPS_COLOR);
			addProblemFile.setText(Messages.Button_createStep);
			addProblemFile.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent e) {
					configDefaultEvaluationStepAction();
				}
			});
			
			for(Control control: result_load_composite.getChildren()){
				control.dispose();
			}
		}
		
		//刷新添加 评标步骤按钮的状态
		this.refreshAddStepBtnStatus();
		
		this.evaluationStepComposite.layout();
		this.evaluationStepComposite.getParent().layout();
	}		

	/**
	 * Copying to other packages needs at least one step; otherwise a short message asks for steps
	 * first.
	 */
	private void applyToOtherPackAction(){
		if(this.evaluationStepList!= null && this.evaluationStepList.size()> 0){
			ApplyToOtherTenderPackDialog applyToOtherTenderPackDialog= new ApplyToOtherTenderPackDialog(getShell(), this.tenderProjectEntity, this.evaluationStepList);
			applyToOtherTenderPackDialog.open();
		} else {
			MessageDialog.openShortMessage(Messages.Tips_configStepFirst);
		}
	}
	
	/**
	 * Sign-in and recommend links are enabled only while no such step exists; compliance and
	 * scoring links depend on whether the factor service finds factors of category "00" or "01"
	 * for this project.
	 */
	private void refreshAddStepBtnStatus() {
		this.signEvalStep.setEnabled(!this.hasSignNode);
		this.recommendEvalStep.setEnabled(!this.hasRecommendNode);
		
		List<EvaluationFactor> complianceFactorList = this.evaluationFactorService.getFactorListOfEvaluationStep(this.tenderProjectEntity.getId(), "00", null);
		if(complianceFactorList!= null&& complianceFactorList.size()> 0){
			this.complianceEvalStep.setEnabled(true);			
		}else{
			this.complianceEvalStep.setEnabled(false);
			this.complianceEvalStep.setToolTipText("未检测到可分配的符合性指标，因此不能创建符合性评审步骤！");
		}
		
		List<EvaluationFactor> detailFactorList = this.evaluationFactorService.getFactorListOfEvaluationStep(this.tenderProjectEntity.getId(), "01", null);
		if(detailFactorList!= null && detailFactorList.size()> 0){
			this.detailEvalStep.setEnabled(true);
		}else{
			this.detailEvalStep.setEnabled(false);
			this.detailEvalStep.setToolTipText("未检测到可分配的评分指标，因此不能创建打分评审步骤！");
		}
	}
	
	/**
	 * 显示评标步骤操作工具shell
	 * @param evaluationStep
	 * @param label
	 */
	private void showEevaluationStepOperator(EvaluationStep evaluationStep, StepButton label){
		if(evaluationStep != null){
			// The flag is recomputed on every click: the step's status is reloaded from the
			// service and copied into the button's step object; a started or finished step counts
			// as in progress, otherwise the project-level check decides.
			this.isInEvaluationProgess= false;
			EvaluationStep qyeryEvaluationStep= this.evaluationStepService.getById(evaluationStep.getId());
			if(qyeryEvaluationStep != null) {
				evaluationStep.setStepStatus(qyeryEvaluationStep.getStepStatus());	
				if(ObjectUtils.equals(evaluationStep.getStepStatus(), "02") 
						|| ObjectUtils.equals(evaluationStep.getStepStatus(), "01")) 
					this.isInEvaluationProgess= true;
			}
			if(!this.isInEvaluationProgess){
				this.isInEvaluationProgess= this.tenderProjectService.isInProgress(this.tenderProjectEntity.getId(), null);
			}
			
			// The label's origin is mapped to display coordinates, and the shell is centred above
			// it. Example: label at x 500, width 80, shell width 200 gives 500 - 100 + 40 = 440;
			// if the parent starts at 450 the shell is moved to 450.
			Point labelPoint = Display.getCurrent().map(label, null, 0, 0);
			Point parentPoint = this.evaluationStepComposite.getParent()	.toDisplay(0, 0);
			// Only one operator shell is open at a time; the previous one is closed before a new
			// one is built.
			if (this.operShell != null && !this.operShell.isDisposed()) {
				this.operShell.close();
			}
			this.operShell = new EvaluationStepOperatorShell(getShell(), evaluationStep);
			this.operShell.pack();
			Rectangle bounds = this.operShell.getBounds();
			int operatorX = labelPoint.x - bounds.width / 2 + label.getBounds().width / 2;
			if (operatorX < parentPoint.x) {
				operatorX = parentPoint.x;
			} else if (operatorX + bounds.width > parentPoint.x + this.evaluationStepComposite.getParent().getBounds().width) {
				operatorX = parentPoint.x + this.evaluationStepComposite.getParent().getBounds().width - bounds.width;
			}			
			// The y position is the label's top minus the shell height, so the shell sits directly
			// above the button.
			this.operShell.setLocation(operatorX, labelPoint.y - bounds.height);
			
			// Moving up is blocked for the recommend step, for the first step, and for step 2 when
			// a sign-in step exists, so sign-in stays first.
			if(evaluationStep.getStepType().equals("07")){
				this.operShell.setPreBtnEnable(false);
			}else{
				if(evaluationStep.getSortNo()== 1)
					this.operShell.setPreBtnEnable(false);
				else if(this.hasSignNode && evaluationStep.getSortNo()== 2){
					this.operShell.setPreBtnEnable(false);
				}
			}
			// Moving down is blocked for sign-in, for the last step, and for the second-to-last
			// step when a recommend step exists, so recommend stays last.
			if(evaluationStep.getStepType().equals("01")){
				this.operShell.setNextBtnEnable(false);
			}else if(this.evaluationStepList != null && this.evaluationStepList.size() == evaluationStep.getSortNo()){
				this.operShell.setNextBtnEnable(false);
			}else if(this.hasRecommendNode && evaluationStep.getSortNo()== this.evaluationStepList.size()- 1){
				this.operShell.setNextBtnEnable(false);
			}
			// A type "13" step whose BidPriceSource parameter is "01" cannot be deleted from here.
			if("01".equals(evaluationStep.getEvaluationParamByKey("BidPriceSource")) && evaluationStep.getStepType().equals("13")){
				this.operShell.setDelBtnEnable(false);
			}
			
			// While evaluation is in progress, a started or finished step can neither move down
			// nor be deleted, and no step can move above a started or finished predecessor found
			// by sortNo - 1.
			if(this.isInEvaluationProgess){//评标已开始时，限制已开始或已完成步骤的操作
				if("01".equals(evaluationStep.getStepStatus()) || "02".equals(evaluationStep.getStepStatus())){
					this.operShell.setNextBtnEnable(false);
					this.operShell.setDelBtnEnable(false);
				}
				EvaluationStep step= this.evaluationStepService.getEvaluationStepBySortNo(this.tenderProjectEntity.getId(), evaluationStep.getSortNo()- 1);
				if(step != null && ("01".equals(step.getStepStatus()) || "02".equals(step.getStepStatus()))){
					this.operShell.setPreBtnEnable(false);
				}
			}
			// The listener is attached before opening, so the move, edit and delete buttons call
			// back into this composite.
			this.operShell.addEvaluationStepListener(this.evaluationStepOperationListener);
			this.operShell.open();
		}
	}
	

	/**
	 * 加载评标结果面板
	 * @param evaluationStep
	 * @param stepBtn
	 */
	@SuppressWarnings("unchecked")
	private void loadEvaluationResultComposite(EvaluationStep evaluationStep, StepButton stepBtn){	
		if(result_load_composite.isDisposed())
			return;
		
		// The previous button is deselected and the new one becomes curStep, storing the step so
		// showOrHiddenViesAction can reload it later.
		if(this.curStep != null && !this.curStep.isDisposed()){
			this.curStep.setSelection(false);
			this.curStep= null;
		}
		this.curStep= stepBtn;
		this.curStep.setData("evaluationStep", evaluationStep);
		this.curStep.setSelection(true);
		
		// While the result pane is collapsed only the selection changes; the view loads when the
		// pane is opened.
		if(this.sashForm.getMaximizedControl()!= null)
			return;
		
		MenuService menuService= new MenuService();
		// The result menu is looked up by code and falls back to the project menu when none is
		// found.
		Menu resultMenu = menuService.getMenutByMenuCode(MenuEnum.EVALUATION_RESULT);
		if(resultMenu == null)
			resultMenu= this.menu;
		Action action = null;
		// Each step type maps to one result action; types without a branch here (such as "03",
		// "11" or "18") leave action null, and the current result view stays in place.
		if(evaluationStep.getStepType().equals("01")){
			action= ActionUtil.getAction(ExpertSignResutlAction.class.getName());//签到
		}else if(evaluationStep.getStepType().equals("04")){
			action= ActionUtil.getAction(ComplianceEvaluationResultAction.class.getName());//符合性评审 
		}else if(evaluationStep.getStepType().equals("02")){
			action= ActionUtil.getAction(FeatureCodeCheckResultAction.class.getName());//特征码检测
		}else if(evaluationStep.getStepType().equals("22")){
			action= ActionUtil.getAction(TianYanCheckResultAction.class.getName());//关联关系评审
		}else if(evaluationStep.getStepType().equals("05")
				||evaluationStep.getStepType().equals("21")){//打分类评审
			// A scoring step with summary type "04" is shown with the compliance result view
			// instead of the score view.
			if (evaluationStep.getSummaryType() != null
					&& (evaluationStep.getSummaryType()).equals("04")) {
				action = ActionUtil.getAction(ComplianceEvaluationResultAction.class.getName());
			} else {
				action = ActionUtil.getAction(ScoreEvaluationResultAction.class.getName());//打分评审 
			}
		}else if(evaluationStep.getStepType().equals("13")){//多轮报价
			action = ActionUtil.getAction(MultiWheelPriceEvaluationResultAction.class.getName());
			action.setData("result", true);
		}else if(evaluationStep.getStepType().equals("15")){
			action= ActionUtil.getAction(TotalPriceEvaluationResultAction.class.getName());//总价评审
		}else if(evaluationStep.getStepType().equals("17")){
			action= ActionUtil.getAction(EditPriceResultAction.class.getName());//改价
		}else if(evaluationStep.getStepType().equals("06")){
			action= ActionUtil.getAction(PriceEvaluationResultAction.class.getName());//价格评审
		}else if(evaluationStep.getStepType().equals("07")){
			action= ActionUtil.getAction(RecommonedEvaluationResultAction.class.getName());//推荐
			// The recommend view also receives the first "09" step, when one exists, under the key
			// "09".
			List<EvaluationStep> recommonedRankList = this.evaluationStepService.getEvaluationStepListByType(this.tenderProjectEntity.getId(), "09");
			if(recommonedRankList!= null && recommonedRankList.size()>0){
				action.setData("09", recommonedRankList.get(0));
			}
		}else if(evaluationStep.getStepType().equals("08")){
			action= ActionUtil.getAction(LimitPriceEvaluationResultAction.class.getName());//限价
		}else if(evaluationStep.getStepType().equals("09")){
			action= ActionUtil.getAction(RecommendRankEvaluationResultAction.class.getName());//推荐顺序
		} else if(evaluationStep.getStepType().equals("10")){
			action= ActionUtil.getAction(VetoBidEvaluationResultAction.class.getName());
		} else if(evaluationStep.getStepType().equals("12")){
			action= ActionUtil.getAction(CreditEvaluationResultAction.class.getName());
		}else if (evaluationStep.getStepType().equals("14")) {
			action = ActionUtil.getAction(AbandonEvalutionAction.class.getName());
			action.setData("result", "result");
		} else if (evaluationStep.getStepType().equals("16")) {
			action = ActionUtil.getAction(PreEvaluationResultAction.class.getName());
		}
		// The action gets this composite as its listener, so it can clear and fill
		// result_load_composite through onLoad, getParentComposite and loadComposite, plus the
		// step, menu and project context before run.
		if(action != null){
			action.addActionListener(this);
			action.setData("evaluationStep", evaluationStep);
			action.setMenu(resultMenu);
			action.setParentProject(this.tenderProjectEntity.getParentProjectEntity());
			action.setTenderProject(this.tenderProjectEntity);
			action.setTenderProjectRule(this.tenderProjectRuleEntity);
			action.setEvaluationStep(evaluationStep);			
			action.run();
		}
	}
	
	/**
	 * 更多操作
	 */
	public void moreOperation() {
		EOp supplierOp = new EOp(getShell());

		supplierOp.addOpItem(Messages.Button_setStepTemplate, ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/config.png"), (this.evaluationStepList != null && this.evaluationStepList.size() > 0), new EOp.ClickListener() {
			@Override
			public void click() {
				configDefaultStepModelAction();
			}
		});
		// The template path under the install location is fixed when the popup is built, and
		// exists() is checked at that moment.
		final File templateFile= new File(Platform.getInstallLocation().getURL().getPath() + File.separator + FileConstants.DEFAULT_EVALUATION_STEP_FOLDER + File.separator + "evaluationStep.xml");
		supplierOp.addOpItem(Messages.Button_delStepTemplate, ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/delete.png"), templateFile.exists(), new EOp.ClickListener() {
			public void click() {
				// The template file is removed without any message, and the result of delete is
				// ignored.
				templateFile.delete();
			}
		});
		supplierOp.addOpItem(Messages.Button_importStep, ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/import.png"), true, new EOp.ClickListener() {
			public void click() {
				importStepModelAction();
			}
		});
		supplierOp.addOpItem(Messages.Button_exportStep, ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/export.png"), (this.evaluationStepList != null && this.evaluationStepList.size() > 0), new EOp.ClickListener() {
			public void click() {
				exportStepModelAction();
			}
		});
		supplierOp.setForeground(SWTResourceManager.getColor(80, 80, 80));//设置为深灰色
		supplierOp.addOpItem(Messages.Button_deleteAllStep, ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/delete.png"), true, new EOp.ClickListener() {
			public void click() {
				clearEvaluationStepAction();
			}
		});
		supplierOp.setBackground(SWTResourceManager.getColor(60, 138, 226));
		supplierOp.setAlpha(200);
		supplierOp.open(this.moreOperateBtn);
	}
	
	/**
	 * 将步骤保存为模板
	 */
	private void configDefaultStepModelAction(){
		if(this.evaluationStepList!= null&& this.evaluationStepList.size()> 0){
			boolean saveFlag= saveStepModelAction(Platform.getInstallLocation().getURL().getPath() + File.separator + FileConstants.DEFAULT_EVALUATION_STEP_FOLDER + File.separator + "evaluationStep.xml");
			MessageDialog.openShortMessage(saveFlag?Messages.Tips_operateSuccess:Messages.Tips_operateFail);
		}
	}
	
	/**
	 * 导出模板
	 */
	private void exportStepModelAction(){
		// An empty path from the save dialog, such as after cancel, ends the action silently.
		if(this.evaluationStepList!= null&& this.evaluationStepList.size()> 0){
			String savePath = FileDialogUtils.getFileSavePath("evaluationStep.xml", Messages.Button_exportStep, new String[]{"*.xml"}, new String[][]{{"xml文件"}});
			if(StringUtils.isNotEmpty(savePath)){
				boolean saveFlag= saveStepModelAction(savePath);
				MessageDialog.openShortMessage(saveFlag?Messages.Tips_operateSuccess:Messages.Tips_operateFail);
			}
		}
	}
	
	/**
	 * 保存模板
	 * @param savePath
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private boolean saveStepModelAction(final String savePath){
		// Each step is converted to an XML element by XmlBeanUtils in list order under an
		// "evaluationStepModel" root and written as UTF-8; with no steps or an empty path it
		// returns false.
		if(this.evaluationStepList!= null&& this.evaluationStepList.size()> 0){
			Document document = DocumentHelper.createDocument();
			Element rootElement = document.addElement("evaluationStepModel");
			for(EvaluationStep evaluationStep: this.evaluationStepList){
				rootElement.add(XmlBeanUtils.objectToElement(evaluationStep));
			}
			if(StringUtils.isNotEmpty(savePath))
				return XmlUtils.createXmlFile(document, savePath, new String[]{"UTF-8"});
			else 
				return false;
		}else{
			return false;
		}
	}
	
	/**
	 * 导入步骤模板
	 */
	private void importStepModelAction(){
		// Importing is refused once evaluation has started, and existing steps are kept unless the
		// user confirms replacing them.
		boolean isInEvaluationProgress= this.tenderProjectService.isInProgress(this.tenderProjectEntity.getId(), null);
		if(isInEvaluationProgress){
			MessageDialog.openInformation(getShell(), Messages.Dialog_warmTips, Messages.Tips_enteredEvaluation);
			return;
		}
		if(this.evaluationStepList!= null && this.evaluationStepList.size()> 0){
			if(!MessageDialog.openConfirm(getShell(),
					Messages.Button_importStep, Messages.Tips_alreadyExistStep, new String[] { Messages.Button_confirm, Messages.Button_cancel}))
				return;				
		}
		
		// A single XML file is picked; the steps are created on a background thread whose result
		// is handed to the UI thread, where a disposed row is skipped, success refreshes and
		// failure shows the thread's message.
		String fileNames = FileDialogUtils.getFileNames(SWT.SINGLE, Messages.Button_importStep, new String[] { "*.xml" }, new String[][] { { "*.xml" } });
		if (StringUtils.isNotEmpty(fileNames)) {
			CreateEvaluationStepThread createEvaluationStepThread= new CreateEvaluationStepThread(this.tenderProjectEntity, fileNames, new CallBack() {
				@Override
				public void callBack(final boolean flag, final Object message) {
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							if(!EvaluationStepManagerComposite.this.evaluationStepComposite.isDisposed()){
								if(flag)
									refreshEvaluationStepList(null);
								else 
									MessageDialog.openError(EvaluationStepManagerComposite.this.getShell(), (String) message);
							}
						}
					});
				}
			});
			createEvaluationStepThread.start();
		}
	}
	
	/**
	 * 添加签到步骤
	 */
	private void addSignNodeAction(){
		// Disabled while a sign-in step exists; the dialog opens with a null step, so it creates
		// one.
		if(this.signEvalStep.getEnabled()){
			if( isInEvaluationProgress()){
				return;
			}
			AddExpertSignDialog dialog= new AddExpertSignDialog(getShell(), this.tenderProjectEntity, null);
			dialog.setCallBack(this.addNewCallBack);
			dialog.open();
		}
	}
	
	/**
	 * 特征码步骤
	 */	
	private void addFeatureCheckNodeAction(){
		// Disabled while a "02" step exists, so only one feature-check step can be added.
		if(this.featureCheckStep.getEnabled()){
			if( isInEvaluationProgress()){
				return;
			}
			FeatureEvaluationStepDialog dialog= new FeatureEvaluationStepDialog(getShell(), this.tenderProjectEntity, null);
			dialog.setCallBack(this.addNewCallBack);
			dialog.open();
		}
	}
	
	/**
	 * 标书澄清
	 */
	private void addCleanTenderNodeAction(){
		// Only reachable for tender type "04", since init hides this link otherwise.
		if(this.cleanTenderStep.getEnabled()){
			if( isInEvaluationProgress()){
				return;
			}
			CleanTenderEvaluationStepDialog dialog= new CleanTenderEvaluationStepDialog(getShell(), this.tenderProjectEntity, null);
			dialog.setCallBack(this.addNewCallBack);
			dialog.open();
		}
	}
	
	/**
	 * 添加预评审步骤
	 */
	private void addPreEvaluationNodeAction() {
		// This link is never disabled by refresh, so only the progress check can stop it.
		if (this.preEvaluationStep.getEnabled()) {
			if (isInEvaluationProgress()) {
				return;
			}

			PreEvaluationStepDialog dialog = new PreEvaluationStepDialog(getShell(), this.tenderProjectEntity, null);
			dialog.setCallBack(this.addNewCallBack);
			dialog.open();
		}
	}

	/**
	 * 符合性评审
	 */
	private void addComplianceEvaluationStepAction() {
		// The link is enabled only when compliance factors remain, as decided in
		// refreshAddStepBtnStatus.
		if (this.complianceEvalStep.getEnabled()) {
			if (isInEvaluationProgress()) {
				return;
			}

			ComplianceEvaluationStepDialog dialog = new ComplianceEvaluationStepDialog(getShell(), this.tenderProjectEntity, null);
			dialog.setCallBack(this.addNewCallBack);
			dialog.open();
		}
	}

	/**
	 * 详细评审步骤
	 */
	private void addScoreEvaluationStepAction() {
		// Scoring steps are created with FixedFactorEvaluationStepDialog, the same dialog used for
		// editing types "05" and "21".
		if (this.detailEvalStep.getEnabled()) {
			if (isInEvaluationProgress()) {
				return;
			}

			FixedFactorEvaluationStepDialog dialog = new FixedFactorEvaluationStepDialog(getShell(), this.tenderProjectEntity, null);
			dialog.setCallBack(this.addNewCallBack);
			dialog.open();
		}
	}
	
	/**
	 * 多轮报价
	 */
	private void addMultiWheelPriceEvaluationStepAction(){
		if (this.multiWheelPriceEvalStep.getEnabled()) {
			// Passing "06" asks only whether price evaluation has started, so a multi-round step
			// can still be added during earlier stages.
			boolean isInEvaluationProgress= this.tenderProjectService.isInProgress(this.tenderProjectEntity.getId(), 
					"06");
			if(isInEvaluationProgress){
				MessageDialog.openInformation(getShell(), Messages.Dialog_warmTips, Messages.Tips_enteredPriceEvaluation);
				return;
			}
			MultiRoundsPriceEvaluationStepDialog dialog= new MultiRoundsPriceEvaluationStepDialog(getShell(), this.tenderProjectEntity, null);
			dialog.setCallBack(this.addNewCallBack);
			dialog.open();
		}
	}
	
	/**
	 * 改价
	 */
	private void addEditPriceStepAction(){
		// Returns early, instead of nesting, when the link is disabled; the rest matches the other
		// add actions.
		if(!this.editPriceStep.getEnabled())
			return;
		if(isInEvaluationProgress()){
			return;
		}
		EditPriceStepDialog dialog= new EditPriceStepDialog(getShell(), this.tenderProjectEntity, null);
		dialog.setCallBack(this.addNewCallBack);
		dialog.open();
	}
	
	/**
	 * 新增价格评审步骤
	 */
	private void addPriceEvaluationStepAction(){
		if (this.priceEvalStep.getEnabled()) {
			if( isInEvaluationProgress()){
				return;
			}
			// The price dialog also receives the rule entity.
			PriceScoreEvaluationStepDialog dialog= new PriceScoreEvaluationStepDialog(getShell(), this.tenderProjectEntity, this.tenderProjectRuleEntity, null);
			dialog.setCallBack(this.addNewCallBack);
			dialog.open();
		}
	}
	
	/**
	 * 新增清单评审步骤
	 */
	private void addBillEvaluationStepAction() {
		if (this.billEvalStep.getEnabled()) {
			if (isInEvaluationProgress()) {
				return;
			}
			// The billType property, "bill_zbt" by default, picks the dialog: "bill_zbt" gives
			// BillEvaluationStepDialog, "bill_yt" or "bill_bz" gives EngineeringStepDialog, and
			// any other value opens nothing.
			String billType= PropertiesUtils.getProperty("billType", "bill_zbt");
			if("bill_zbt".equals(billType)){
				BillEvaluationStepDialog dialog = new BillEvaluationStepDialog(getShell(),this.tenderProjectEntity,null);
				dialog.setCallBack(this.addNewCallBack);
				dialog.open();
			} else if("bill_yt".equals(billType) || "bill_bz".equals(billType)){
				EngineeringStepDialog dialog = new EngineeringStepDialog(getShell(),this.tenderProjectEntity,null);
				dialog.setCallBack(this.addNewCallBack);
				dialog.open();
			}
		}
	}
	
	/**
	 * 新增信誉评分步骤
	 */
	private void addCreditEvaluationStepAction() {
		// The link is hidden by init, so this runs only if it is shown again.
		if (this.creditEvalStep.getEnabled()) {
			if (isInEvaluationProgress()) {
				return;
			}

			CreditEvaluationStepDialog dialog = new CreditEvaluationStepDialog(getShell(), this.tenderProjectEntity, null);
			dialog.setCallBack(this.addNewCallBack);
			dialog.open();
		}
	}
	
	private void addTotalPriceEvaluationStepAction(){
		// Disabled while a "15" step exists.
		if(this.totalPriceEvalStep.getEnabled()){
			if( isInEvaluationProgress()){
				return;
			}
			TotalPriceEvaluationStepDialog dialog= new TotalPriceEvaluationStepDialog(getShell(), this.tenderProjectEntity, null);
			dialog.setCallBack(this.addNewCallBack);
			dialog.open();
		}
	}
	
	/**
	 * 推荐评标步骤
	 */
	private void addRecommonedEvaluationStepAction(){
		// Disabled while a recommend step exists; addNewCallBack keeps "07" out of the move that
		// follows the insertion.
		if(this.recommendEvalStep.getEnabled()){
			if( isInEvaluationProgress()){
				return;
			}
			RecommonedEvaluationStepDialog dialog= new RecommonedEvaluationStepDialog(getShell(), this.tenderProjectEntity, null);
			dialog.setCallBack(this.addNewCallBack);
			dialog.open();
		}
	}

	protected void addLimitPriveNodeAction() {
		// Disabled while a "08" step exists.
		if(this.limitPriceStep.getEnabled()){
			if( isInEvaluationProgress()){
				return;
			}
			LimitPriceEvaluationStepDialog dialog= new LimitPriceEvaluationStepDialog(getShell(), this.tenderProjectEntity, null);
			dialog.setCallBack(this.addNewCallBack);
			dialog.open();
		}
	}
	
	/**
	 * 推荐顺序
	 */
	protected void addRecommendRankNodeAction() {
		// Disabled while a "09" step exists.
		if(this.recommendRankStep.getEnabled()){
			if( isInEvaluationProgress()){
				return;
			}
			RecommendRankEvaluationStepDialog dialog= new RecommendRankEvaluationStepDialog(getShell(), this.tenderProjectEntity, null);
			dialog.setCallBack(this.addNewCallBack);
			dialog.open();
		}
	}
	
	/**
	 * 添加否决投标步骤
	 */
	protected void addVetoBidEvaluationStepAction() {
		// Veto steps are appended and may be added more than once.
		if(this.vetoBidEvalStep.getEnabled()){
			if( isInEvaluationProgress()){
				return;
			}
			VetoBidEvaluationStepDialog dialog= new VetoBidEvaluationStepDialog(getShell(), this.tenderProjectEntity, null);
			dialog.setCallBack(this.addNewCallBack);
			dialog.open();			
		}
	}
	
	/**
	 * 编辑步骤
	 * @param evaluationStep 待编辑的步骤
	 */
	private void editEvaluationStepAction(EvaluationStep evaluationStep){
		// Each step type opens the same dialog used to create it, but with the existing step and
		// updateCallBack; types "18", "11" and "14" have edit dialogs but no add link here, and
		// unknown types do nothing.
		if(evaluationStep== null|| StringUtils.isEmpty(evaluationStep.getStepType())){
			return;
		}
		if(evaluationStep.getStepType().equals("01")){
			AddExpertSignDialog dialog= new AddExpertSignDialog(getShell(), this.tenderProjectEntity, evaluationStep);
			dialog.setCallBack(this.updateCallBack);
			dialog.open();
		}else if(evaluationStep.getStepType().equals("02")){
			FeatureEvaluationStepDialog dialog= new FeatureEvaluationStepDialog(getShell(), this.tenderProjectEntity, evaluationStep);
			dialog.setCallBack(this.updateCallBack);
			dialog.open();
		}else if(evaluationStep.getStepType().equals("22")){
			TianYanEvaluationStepDialog dialog= new TianYanEvaluationStepDialog(getShell(), this.tenderProjectEntity, evaluationStep);
			dialog.setCallBack(this.updateCallBack);
			dialog.open();
		}else if(evaluationStep.getStepType().equals("03")){
			CleanTenderEvaluationStepDialog dialog= new CleanTenderEvaluationStepDialog(getShell(), this.tenderProjectEntity, evaluationStep);
			dialog.setCallBack(this.updateCallBack);
			dialog.open();
		} else if (evaluationStep.getStepType().equals("16")){
			PreEvaluationStepDialog dialog= new PreEvaluationStepDialog(getShell(), this.tenderProjectEntity, evaluationStep);
			dialog.setCallBack(this.updateCallBack);
			dialog.open();
		} else if(evaluationStep.getStepType().equals("04")){
			ComplianceEvaluationStepDialog dialog= new ComplianceEvaluationStepDialog(getShell(), this.tenderProjectEntity, evaluationStep);
			dialog.setCallBack(this.updateCallBack);
			dialog.open();
		}else if(evaluationStep.getStepType().equals("05")||evaluationStep.getStepType().equals("21")){
			FixedFactorEvaluationStepDialog dialog= new FixedFactorEvaluationStepDialog(getShell(), this.tenderProjectEntity, evaluationStep);
			dialog.setCallBack(this.updateCallBack);
			dialog.open();
		}else if(evaluationStep.getStepType().equals("13")){
			MultiRoundsPriceEvaluationStepDialog dialog= new MultiRoundsPriceEvaluationStepDialog(getShell(), this.tenderProjectEntity, evaluationStep);
			dialog.setCallBack(this.updateCallBack);
			dialog.open();
		}else if(evaluationStep.getStepType().equals("17")){
			EditPriceStepDialog dialog= new EditPriceStepDialog(getShell(), this.tenderProjectEntity, evaluationStep);
			dialog.setCallBack(this.updateCallBack);
			dialog.open();
		}else if(evaluationStep.getStepType().equals("15")){
			TotalPriceEvaluationStepDialog dialog= new TotalPriceEvaluationStepDialog(getShell(), this.tenderProjectEntity, evaluationStep);
			dialog.setCallBack(this.updateCallBack);
			dialog.open();
		}else if(evaluationStep.getStepType().equals("06")){
			PriceScoreEvaluationStepDialog dialog= new PriceScoreEvaluationStepDialog(getShell(), this.tenderProjectEntity, this.tenderProjectRuleEntity, evaluationStep);
			dialog.setCallBack(this.updateCallBack);
			dialog.open();
		}else if(evaluationStep.getStepType().equals("12")){
			CreditEvaluationStepDialog dialog= new CreditEvaluationStepDialog(getShell(), this.tenderProjectEntity, evaluationStep);
			dialog.setCallBack(this.updateCallBack);
			dialog.open();
		}else if(evaluationStep.getStepType().equals("18")){
			BusinessVetoEvaluationStepDialog dialog= new BusinessVetoEvaluationStepDialog(getShell(), this.tenderProjectEntity, evaluationStep);
			dialog.setCallBack(this.updateCallBack);
			dialog.open();
		}else if(evaluationStep.getStepType().equals("11")){
			BusinessEvaluationStepDialog dialog= new BusinessEvaluationStepDialog(getShell(), this.tenderProjectEntity, evaluationStep);
			dialog.setCallBack(this.updateCallBack);
			dialog.open();
		}else if(evaluationStep.getStepType().equals("08")){
			LimitPriceEvaluationStepDialog dialog= new LimitPriceEvaluationStepDialog(getShell(), this.tenderProjectEntity, evaluationStep);
			dialog.setCallBack(this.updateCallBack);
			dialog.open();
		} else if(evaluationStep.getStepType().equals("09")){
			RecommendRankEvaluationStepDialog dialog= new RecommendRankEvaluationStepDialog(getShell(), this.tenderProjectEntity, evaluationStep);
			dialog.setCallBack(this.updateCallBack);
			dialog.open();
		} else if(evaluationStep.getStepType().equals("10")){
			VetoBidEvaluationStepDialog dialog= new VetoBidEvaluationStepDialog(getShell(), this.tenderProjectEntity, evaluationStep);
			dialog.setCallBack(this.updateCallBack);
			dialog.open();
		} else if(evaluationStep.getStepType().equals("14")){// 弃标
			WasteBidStepDialog dialog= new WasteBidStepDialog(getShell(), this.tenderProjectEntity, evaluationStep);
			dialog.setCallBack(this.updateCallBack);
			dialog.open();
		} else if(evaluationStep.getStepType().equals("07")){
			RecommonedEvaluationStepDialog dialog= new RecommonedEvaluationStepDialog(getShell(), this.tenderProjectEntity, evaluationStep);
			dialog.setCallBack(this.updateCallBack);
			dialog.open();
		}
	}
	
	/**
	 * 是否在评标过程中
	 * @return
	 */
	private boolean isInEvaluationProgress(){
		// Shows the in-evaluation message as a side effect, so callers only return when this is
		// true.
		boolean isInEvaluationProgress= this.tenderProjectService.isInProgress(this.tenderProjectEntity.getId(), null);
		if(isInEvaluationProgress){
			MessageDialog.openInformation(getShell(), Messages.Dialog_warmTips, Messages.Tips_enteredEvaluation);
		}
		return isInEvaluationProgress;
	}
	
	/**
	 * Empty on purpose, so SWT accepts a subclass of Composite.
	 */
	@Override
	protected void checkSubclass() {}

	/**配置默认的评标步骤流程*/
	private void configDefaultEvaluationStepAction() {
		// Refused while in evaluation; with existing steps the user must confirm replacing them;
		// the list is refreshed once the dialog's open returns.
		if (this.setDefaultEvalStepBtn.getEnabled()) {			
			boolean isInEvaluationProgress= this.tenderProjectService.isInProgress(this.tenderProjectEntity.getId(), null);
			if(isInEvaluationProgress){
				MessageDialog.openInformation(getShell(), Messages.Dialog_warmTips, Messages.Tips_enteredEvaluation);
				return;
			}			
			if(this.evaluationStepList!= null && this.evaluationStepList.size()> 0){
				if(!MessageDialog.openConfirm(getShell(),
						Messages.Dialog_warmTips, Messages.Tips_setStepTemplate, new String[] { Messages.Button_confirm, Messages.Button_cancel}))
					return;				
			}
			CreateDefaultEvauationStepDialog dialog= new CreateDefaultEvauationStepDialog(getShell(), this.tenderProjectEntity);
			dialog.open();
			refreshEvaluationStepList(null);
		}
	}
	
	/**清除所有的步骤*/
	private void clearEvaluationStepAction() {
		// After confirmation, removes every step and evaluation group of the project, rebuilds the
		// empty row, and then saves effectiveType "01" writing only the id and effectiveType
		// properties.
		if(isInEvaluationProgress()){
			return;
		}
		if(!MessageDialog.openConfirm(getShell(),
				Messages.Dialog_warmTips, MessageFormat.format(Messages.Tips_deleteAllObject, Messages.Step_step), new String[] { Messages.Button_confirm, Messages.Button_cancel}))
			return;
		this.evaluationStepService.deleteAllEvaluationSteps(this.tenderProjectEntity.getId());
		this.evaluationGroupService.deleteByTenderId(this.tenderProjectEntity.getId());
		refreshEvaluationStepList(null);
		this.tenderProjectEntity.setEffectiveType("01");
		this.tenderProjectService.updateAssignProperty(this.tenderProjectEntity, new String[]{"id", "effectiveType"});
	}

	/**
	 *  显示或隐藏评标视图效果
	 */
	private void showOrHiddenViesAction(){
		// A maximized step pane means the results are hidden: the label switches to "show" and the
		// result view is disposed; otherwise the label switches to "hide" and curStep's stored
		// step is reloaded.
		if(this.sashForm.getMaximizedControl()!= null){
			this.show_evaluation_step_result.setText(Messages.Button_showInterfaceEffect);
			this.show_evaluation_step_result.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/arrow_up.png"));
			for(Control control: result_load_composite.getChildren()){
				control.dispose();
			}
		}else{
			this.show_evaluation_step_result.setText(Messages.Button_hiddenInterfaceEffect);
			this.show_evaluation_step_result.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/arrow_down.png"));
			if(this.curStep!= null&& !this.curStep.isDisposed()){
				if(this.curStep.getData("evaluationStep")!= null){
					loadEvaluationResultComposite((EvaluationStep) this.curStep.getData("evaluationStep"),this.curStep);
				}
			}
		}
	}

	@Override
	public void onLoad(Action action) {
		// Runs when a result action starts, clearing the previous view before the new one is
		// drawn.
		for(Control control: result_load_composite.getChildren()){
			control.dispose();
		}
	}

	@Override
	public void loadComposite(Action action, Composite composite) {
		// The container is re-laid out so the action's new composite takes its size.
		result_load_composite.layout();		
	}

	@Override
	public Composite getParentComposite() {
		return result_load_composite;
	}
	
	static {
		//加载公钥
		String publicKey= "308201b83082012c06072a8648ce3804013082011f02818100fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c70215009760508f15230bccb292b982a2eb840bf0581cf502818100f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3bfecf492a0381850002818100def368b8757ce205e46b76640e4886cbd1604753a90cb07527b834a65e83b4f21b97ef443097e882e7c18dea3daea499e31201fa8e4df0f36b0cc00a64a01ccdd831f2856b7549f0eae5d7150fe5800e40bb3b25e3b2a38c51b3f07edd6c90b6f3db70ac12bc11d480cbcaa23a9f30f4db77c0928f3faf477f5e672f43a42a73";
		// Builds a signature verifier from the hex-encoded public key above, using the key and
		// signature algorithm names from CertEnum.
		try {
			byte[] pub = CertUtil.decodeHex(publicKey);
			X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(pub);
			KeyFactory keyFactory = KeyFactory.getInstance(CertEnum.KEY_INIT_CODE);
			PublicKey pubKey = keyFactory.generatePublic(pubKeySpec);
			Signature sig = Signature.getInstance(CertEnum.SIGN_RNG_NAME);
			sig.initVerify(pubKey);
			//验证授权文件
			File licenseFile= new File(FileConstants.PRODUCT_ROOT + CertValidator.getInstance().getSequence() + ".cer");
			BufferedReader in= new BufferedReader(new FileReader(licenseFile));
			String certificateXml= CertUtil.decodeBase64(in.readLine());
			in.close();
			Cert certificate = CertUtil.fromXML(certificateXml);
			sig.update(certificate.getSignnatureData());
			// The signature is checked over the certificate's signature data; a mismatch, and then
			// an expiry date before now, each throw with the issuer named.
			boolean flag = sig.verify(CertUtil.decodeHex(certificate.getSignature()));
			if(!flag){
				throw new SecurityRuntimeException("您的授权证书无效 ，请与"+ certificate.getIssuer()+ "联系。");
			}
			if(certificate.getExpiresDate().before(NowTimeUtils.getNowDate())){
				throw new SecurityRuntimeException("您的授权证书已过期，请与"+ certificate.getIssuer()+ "联系。");
			}
			boolean valMac= true;
			//试用版不进行主板编号和MAC地址验证
			if(certificate.getCertType().getType().equals(Cert.CertType.TRIAL.getType())){
				valMac= false;
			}
			//验证主板编号
			if(valMac && certificate.getMotherBoardSN()!= null){
				if(!certificate.getMotherBoardSN().contains(CertValidator.getInstance().getMotherBoardSN()))
					throw new SecurityRuntimeException("不是当前设备SN的授权文件，请与"+ certificate.getIssuer()+ "联系。");
			}
			//验证MAC地址
			if(valMac&& certificate.getMac()!= null){
				if(!certificate.getMac().contains(CertValidator.getInstance().getMac())){
					throw new SecurityRuntimeException("不是当前设备的授权文件，请与"+ certificate.getIssuer()+ "联系。");
				}
			}		
			
		} catch (Exception e) {
			// Every failure is wrapped in SecurityRuntimeException; thrown from a static
			// initializer, this makes class initialization fail, so the composite cannot be
			// created.
			throw new SecurityRuntimeException(e);
		}
	}
}
