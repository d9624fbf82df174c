/*
 * Builds a dialog that offers several candidate evaluation-step schemes for one tender project and
 * saves the one the user selects. After the dialog area is laid out, init loads the project's rule
 * and its evaluation factors into per-category lists, and warns about missing required data. It
 * then renders up to three schemes: an XML template scheme, a single-pass scheme and a split
 * scheme. Each scheme pairs an ordered list of steps with the step-to-factor relations built for
 * it. Clicking a scheme's select button passes both lists to the step service and closes the
 * dialog.
 */
package com.gx.obe.management.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.business.entity.EvaluationStepFactor;
import com.gx.obe.business.vo.EvaluationStepGenerator;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.common.widget.button.StepButton;
import com.gx.obe.common.widget.composite.TipsComposite;
import com.gx.obe.components.core.enumeration.EvaluationStepEnum;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.BigDecimalUtils;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.util.utils.UuidUtils;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.evaluation.EvaluationFactorService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.io.File;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.ImageResolver;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

/**
 * 生成默认环节对话框
 */
public class CreateDefaultEvauationStepDialog extends EDialog {
	/*投标项目信息*/
	private TenderProjectEntity tenderProjectEntity;
	/*投标项目规则信息*/
	private TenderProjectRuleEntity tenderProjectRuleEntity;
	
	/*项目规则业务操作入口*/
	private ProjectRuleService projectRuleService;
	/*评审环节方案操作业务入口*/
	private EvaluationStepService evaluationStepService = new EvaluationStepService();
	/*评审因素方案操作业务入口*/
	private EvaluationFactorService evaluationFactorService = new EvaluationFactorService();
	
	/*评审环节内容区域*/
	private Composite nodeContentComposite;
	/*评审环节内容图标解析器*/
	private ImageResolver imageResolver = new ImageResolver();
	
	/*注释提示信息*/
	private TipsComposite noteMessageLabel;
	
	/**定义默认评分环节名称*/
	private String detailName = Messages.Step_score;
	/**定义默认推荐环节名称*/
	private String recommendName = Messages.Step_recommoned;
	
	/*符合性评审因素列表*/
	private List<EvaluationFactor> complianceEvaluationFactorList = null;
	/*评分因素列表*/
	private List<EvaluationFactor> scoreFactorList = null;
	/*合格评审因素列表*/
	private List<EvaluationFactor> scoreFactorByPassList = null;
	/*价格因素列表*/
	private List<EvaluationFactor> priceFactorList = null;
	/*电子清单因素列表*/
	private List<EvaluationFactor> billFactorList = null;
	/*信用因素列表*/
	private List<EvaluationFactor> creditFactorList = null;
	/*滚动面板*/
	private ScrolledComposite scrolledComposite;
	
	/**
	 * 构造函数
	 * 
	 * @param parentShell		父窗口
	 * @param tenderProjectEntity  投标项目
	 */
	public CreateDefaultEvauationStepDialog(Shell parentShell,TenderProjectEntity tenderProjectEntity) {
		// Only the project and the rule service are set here; the project rule and all factor
		// lists stay unloaded until init runs from createDialogArea.
		super(parentShell);
		LogUtils.logClass(CreateDefaultEvauationStepDialog.class);
		setTitle(Messages.CreateDefaultEvaluationStep);
		this.tenderProjectEntity = tenderProjectEntity;
		this.projectRuleService = new ProjectRuleService();
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// The container is a single column: the tips strip on top, and below it a vertically
		// scrolling area that fills the rest of the dialog.
		Composite container = (Composite) super.createDialogArea(parent);
		
		GridLayout gl_container = new GridLayout(1, false);
		gl_container.verticalSpacing = 0;
		gl_container.horizontalSpacing = 0;
		gl_container.marginHeight = 10;
		gl_container.marginWidth = 10;
		container.setLayout(gl_container);
		
		noteMessageLabel = new TipsComposite(container, SWT.NONE);
		noteMessageLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		noteMessageLabel.setBackground(SWTResourceManager.getColor(252, 252, 238));
		noteMessageLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/tips.png"));
		
		// Only vertical scrolling is enabled; horizontal expansion makes the content track the
		// dialog width, so wide step strips wrap inside their RowLayout instead of scrolling
		// sideways.
		scrolledComposite = new ScrolledComposite(container, SWT.V_SCROLL);
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		
		nodeContentComposite = new Composite(scrolledComposite, SWT.NONE);
		nodeContentComposite.setLayout(new GridLayout(1, false));
		
		scrolledComposite.setContent(nodeContentComposite);
		// This minimum size is for the still-empty content; init computes it again after adding
		// the scheme groups, which is what makes the scrollbar reach the last group.
		scrolledComposite.setMinSize(nodeContentComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		
		// init must run after nodeContentComposite exists, because it disposes that composite's
		// children and then adds one group per scheme to it.
		init();
		
		return container;
	}
	
	/**
	 * 初始化窗口
	 */
	private void init() {
		// Steps run in order: load the rule, fill the factor lists, then build the schemes,
		// because every scheme builder reads those lists. An empty rule entity replaces a missing
		// one, so the evaluation-method check below adds a tip instead of failing on null.
		this.tenderProjectRuleEntity = this.projectRuleService.getProjectRule(this.tenderProjectEntity.getId());
		if(this.tenderProjectRuleEntity == null) {
			this.tenderProjectRuleEntity = new TenderProjectRuleEntity();
		}
		
		//检查必填信息
		//评审方法
		if(StringUtils.isEmpty(this.tenderProjectRuleEntity.getEvalMethodName())) {
			this.noteMessageLabel.addTips(MessageFormat.format(Messages.Tips_notSetFormat,Messages.EvalMethod), ColorConstants.FONT_RED_COLOR,null);
		}
		
		//符合性评审因素
		this.complianceEvaluationFactorList = this.evaluationFactorService.getAllEvaluationFactorList(tenderProjectEntity.getId(), "00");
		// A null result and an empty result both count as missing compliance factors; the tip is
		// only a warning, and the schemes are still built without a compliance step.
		if(this.complianceEvaluationFactorList == null || this.complianceEvaluationFactorList.size() == 0) {
			this.noteMessageLabel.addTips(MessageFormat.format(Messages.Tips_notSetFormat,Messages.Factor_compliance), ColorConstants.FONT_RED_COLOR,null);
		}
		
		//评分因素、合格评审因素、信用因素
		List<EvaluationFactor> queryScoreFactorList = this.evaluationFactorService.getAllEvaluationFactorList(tenderProjectEntity.getId(), "01");
		// Each factor from the "01" query goes to exactly one bucket: eval bid type "04" to
		// credit, score type "03" to the pass list, anything else to the score list. In that last
		// case, its children may be split up instead.
		if(queryScoreFactorList != null && queryScoreFactorList.size() > 0) {
			for(EvaluationFactor evaluationFactor : queryScoreFactorList) {
				// Credit factors gathered here do not reach any scheme, because creditFactorList
				// is replaced by a separate "04" query right after this loop.
				if(evaluationFactor.getEvalBidType() != null && evaluationFactor.getEvalBidType().equals("04")) {
					//过滤出信用因素
					if(this.creditFactorList == null) {
						this.creditFactorList = new ArrayList<EvaluationFactor>();
					}
					this.creditFactorList.add(evaluationFactor);
				} else if(evaluationFactor.getScoreType() != null && evaluationFactor.getScoreType().equals("03")) {
					//过滤合格评审因素
					if(this.scoreFactorByPassList == null) {
						this.scoreFactorByPassList = new ArrayList<EvaluationFactor>();
					}
					this.scoreFactorByPassList.add(evaluationFactor);
				} else {
					//评分因素
					if(this.scoreFactorList == null) {
						this.scoreFactorList = new ArrayList<EvaluationFactor>();
					}
					
					//1、子因素中包含合格评审因素的，不进行合并
					boolean hasScoreTypePassFactor = false;
					// The first child with score type "03" is enough to mark the parent as mixed;
					// the remaining children are not checked here.
					if(evaluationFactor.getChildFactorList() != null && evaluationFactor.getChildFactorList().size() > 0) {
						for(EvaluationFactor childFactor : evaluationFactor.getChildFactorList()) {
							if(childFactor.getScoreType() != null && childFactor.getScoreType().equals("03")) {
								hasScoreTypePassFactor = true;
								break;
							}
						}
					}
					
					//2、设置父因素为合定性因素
					if(hasScoreTypePassFactor) {
						// The parent's score type is written back through the service only when it
						// is not already "-1", so running the dialog again does not repeat the
						// update. This write happens while the schemes are being prepared, before
						// the user selects one.
						if(evaluationFactor.getScoreType() == null || !evaluationFactor.getScoreType().equals("-1")) {
							evaluationFactor.setScoreType("-1");
							this.evaluationFactorService.updateAssignProperty(evaluationFactor, new String[]{"scoreType"});
						}
						//合格评审子因素加入合格评审因素列表，其余加入评分因素列表
						for(EvaluationFactor childFactor : evaluationFactor.getChildFactorList()) {
							// For a mixed parent, only its children are listed; the parent itself
							// is not. Example: parent P with children X (score type "03") and Y
							// (score type "01") puts X in scoreFactorByPassList and Y in
							// scoreFactorList.
							if(childFactor.getScoreType() != null && childFactor.getScoreType().equals("03")) {
								if(this.scoreFactorByPassList == null) {
									this.scoreFactorByPassList = new ArrayList<EvaluationFactor>();
								}
								this.scoreFactorByPassList.add(childFactor);
							} else {
								this.scoreFactorList.add(childFactor);
							}
						}
					} else {
						// A score factor with no "03" child is kept whole; its subtree is expanded
						// later by initAddChildEvaluationFactor.
						this.scoreFactorList.add(evaluationFactor);
					}
				}
			}
		} else {
			this.noteMessageLabel.addTips(MessageFormat.format(Messages.Tips_notSetFormat,Messages.Factor_score), ColorConstants.FONT_RED_COLOR,null);
		}
		
		//重新加载信用因素
		this.creditFactorList = this.evaluationFactorService.getAllEvaluationFactorList(tenderProjectEntity.getId(), "04");

		//价格因素
		if(!ObjectUtils.equals(tenderProjectEntity.getPhaseType(), "00")) {
			// Price factors are queried only when the phase type is not "00"; otherwise
			// priceFactorList stays null and no scheme gets a price step or a price warning.
			this.priceFactorList = this.evaluationFactorService.getAllEvaluationFactorList(tenderProjectEntity.getId(), "02");
			if(this.priceFactorList == null || this.priceFactorList.size() == 0) {
				this.noteMessageLabel.addTips(MessageFormat.format(Messages.Tips_notSetFormat,Messages.Factor_price), ColorConstants.FONT_RED_COLOR,null);
			}
		}
		// Bill factors are loaded only for tender type "04"; for any other type billFactorList
		// stays null and the bill-check step is skipped.
		if(StringUtils.equals(tenderProjectEntity.getTenderType(), "04")) {
			this.billFactorList = this.evaluationFactorService.getAllEvaluationFactorList(tenderProjectEntity.getId(), "03");
		}
		
		//删除所有内容区域的子控件
		Control[] children = nodeContentComposite.getChildren();
		// Clearing any earlier groups keeps the content area holding only the schemes built in
		// this pass.
		for(Control control : children) {
			control.dispose();
		}
		
		// This instruction tip is added after the red warnings, so it appears after them in the
		// tips strip.
		this.noteMessageLabel.addTips(Messages.Tips_generatStep);
		
		//根据规则生成环节
		EvaluationStepAndFactor templateStep = getTemplateStepNode();
		// The template scheme is shown only when the template file exists and produced at least
		// one step. The single and split schemes below are always shown, since each has at least
		// the sign-in and recommendation steps.
		if (templateStep != null && templateStep.getNodeList() != null && templateStep.getNodeList().size() > 0)
			createNodeContent(templateStep);
		
		//生成单独评标的环节
		createNodeContent(createSingleDefaultNode());
		
		//生成分离评标环节
		createNodeContent(createMultyDefaultNode());
		
		// Layout and minimum size are computed again here, after all groups have been added, so
		// the scroller knows the full content height.
		nodeContentComposite.layout();
		scrolledComposite.setContent(nodeContentComposite);
		scrolledComposite.setMinSize(nodeContentComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}
	
	/**
	 * 输出环节内容
	 * @param evaluationStepAndFactor	评审环节及环节因素方案信息
	 */
	private void createNodeContent(EvaluationStepAndFactor evaluationStepAndFactor) {
		// Each scheme becomes a three-column group: the step strip, a vertical separator, and the
		// select button.
		Group group = new Group(nodeContentComposite, SWT.NONE);
		group.setLayout(new GridLayout(3, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		//输出评审环节、环节因素列表
		Composite evaluationStepComposite = new Composite(group, SWT.NONE);
		evaluationStepComposite.setLayout(new RowLayout(SWT.HORIZONTAL));
		GridData gd_evaluationStepComposite = new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1);
		gd_evaluationStepComposite.widthHint = 652;
		evaluationStepComposite.setLayoutData(gd_evaluationStepComposite);
		
		int nodeCount = 0;
		// An arrow button goes before every step except the first. For example, three steps are
		// shown as step, arrow, step, arrow, step, in list order.
		for(EvaluationStep node : evaluationStepAndFactor.nodeList) {
			if(nodeCount > 0) {
				ImageButton labelSep = new ImageButton(evaluationStepComposite, SWT.NONE);
				labelSep.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/evaluaton_step/next.png"));
				labelSep.setLayoutData(new RowData(SWT.DEFAULT, 70));
				labelSep.setText("");
				labelSep.setSurroundColor(SWTResourceManager.getColor(60, 138, 226));
				labelSep.setSurroundMargin(5);
			}
			nodeCount ++;
			
			// Step buttons are created only for display; setNodeLableInfo gives each one its icon
			// and text, and attaches the step itself.
			StepButton nodeLabel = new StepButton(evaluationStepComposite, SWT.NONE);
			nodeLabel.setSurroundMargin(1);
			setNodeLableInfo(nodeLabel,node);
		}
		
		//选择
		ESepator label_2 = new ESepator(group, SWT.VERTICAL | SWT.SEPARATOR);
		// The separator's vertical span of 2 rows lets it run the full height of the group beside
		// the step strip.
		label_2.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 2));
		label_2.setBackground(ColorConstants.SEP_LIGHT_COLOR);
		
		// The select button is the only control in a group that does anything when clicked; the
		// step and arrow buttons have no listeners.
		ImageButton checkLabel = new ImageButton(group, 1024);
		checkLabel.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));
		checkLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/add_select.png"));
		checkLabel.setSurroundColor(SWTResourceManager.getColor(60, 138, 226));
		checkLabel.setActiveSurroundColor(SWTResourceManager.getColor(77, 163, 19));
		checkLabel.setSurroundMargin(2);
		checkLabel.setText(Messages.Button_select);
		checkLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// The listener holds this group's own scheme, so each select button saves only the
				// steps and relations shown in its group.
				createDefaultEvalNodeAction(evaluationStepAndFactor);
			}
		});
	}
	
	/**
	 * 设置显示出的环节的信息
	 * @param nodeLabel			环节标签
	 * @param evaluationStep	评审环节信息
	 */
	private void setNodeLableInfo(StepButton nodeLabel,EvaluationStep evaluationStep) {
		// The icon is looked up from the step type and loaded through imageResolver, which owns
		// the image until close() disposes it. The step object is stored under the key
		// "evaluationStep".
		nodeLabel.setImage(imageResolver.loadImage("com.gx.obe.common.icons", EvaluationStepEnum.getEvaluationStepIco(evaluationStep.getStepType())));
		nodeLabel.setText(evaluationStep.getStepName());
		nodeLabel.setData("evaluationStep", evaluationStep);
	}
	
	/**
	 * 生成环节信息
	 * 
	 * @param stepType				环节类型
	 * @param defaultStepName		默认环节名称
	 * @param _evalBidType			评标类型名称
	 * @param topFactorList			最上层因素的列表(最上层，或第二层因素对某一个评标角色特别有意义)
	 * @param sortNo				排序号
	 * @param isScoreFactor			是否评分因素
	 * @return						评审环节
	 */
	private EvaluationStep getEvaluationStep(String stepType, String defaultStepName,String _evalBidType,
			List<EvaluationFactor> topFactorList,int sortNo,boolean isScoreFactor) {
		
		// Builds one step from a non-empty factor list. Score and weight are computed only when
		// isScoreFactor is true. A null _evalBidType is derived from the factors, and a null
		// defaultStepName is replaced by the first factor's name.
		String detailStepId = UuidUtils.getUUID();
		String stepName = defaultStepName;
		String evalBidType = _evalBidType;
		
		BigDecimal score = null;
		BigDecimal weight = null;
		// With several factors, the score is the sum of the factor scores, and the weight is the
		// sum of each score scaled by a weight percentage. Factors with a null score add to
		// neither total.
		if(topFactorList.size() != 1) {
			boolean isBusBid = false;
			boolean isTecBid = false;
			List<String> parentIds = new ArrayList<String>();
			
			for(EvaluationFactor topFactor : topFactorList) {
				//分值计算
				if(isScoreFactor) {
					BigDecimal factorScore = topFactor.getFactorScore();
					//计算权重,如果含有父节点，且相同的父节点因素未计算，则计算父节点的权重
					BigDecimal factorWeight = topFactor.getFactorWeight();
					// Only the first factor seen under each parent uses the parent's weight. Later
					// siblings under the same parent fall back to their own factorWeight, because
					// the parent's id is already in parentIds.
					if(topFactor.getParentFactor() != null && !parentIds.contains(topFactor.getParentFactor().getId())) {
						factorWeight = topFactor.getParentFactor().getFactorWeight();
						parentIds.add(topFactor.getParentFactor().getId());
					}
					
					if(factorScore != null) {
						score = score != null ? BigDecimalUtils.add(score, factorScore) : factorScore;
						if(factorWeight != null) {
							//权重计算
							factorScore = BigDecimalUtils.div(BigDecimalUtils.mul(factorScore, factorWeight),new BigDecimal(100));
							weight = weight != null ? BigDecimalUtils.add(factorScore, weight) : factorScore;
						}
					}
				}
				
				//评标角色确认
				if(evalBidType == null && topFactor.getEvalBidType() != null && topFactor.getEvalBidType().length() > 0) {
					// Only eval bid types "01" and "02" are recorded here; any other non-empty
					// type has no effect on the derived type.
					if(!isBusBid && topFactor.getEvalBidType().equals("01")) {
						isBusBid = true;
					} else if(!isTecBid && topFactor.getEvalBidType().equals("02")) {
						isTecBid = true;
					}
				}
			}
			
			// The derived type is "00" when both "01" and "02" were seen, "01" or "02" when only
			// one of them was seen, and stays null when neither was seen.
			if(evalBidType == null) {
				if(isBusBid && isTecBid) {
					evalBidType = "00";
				} else if(isBusBid) {
					evalBidType = "01";
				} else if(isTecBid) {
					evalBidType = "02";
				} 
			}
		} else {
			// With exactly one factor, score and weight are taken directly instead of summed. The
			// factor's own eval bid type is used as is when none was given.
			EvaluationFactor topFactor = topFactorList.get(0);
			//分值计算
			if(isScoreFactor) {
				score = topFactor.getFactorScore();
				// A child factor takes its parent's weight; a top-level factor uses its final
				// weight instead of factorWeight.
				if(topFactor.getParentFactor() != null) {
					weight = topFactor.getParentFactor().getFactorWeight();
				} else {
					weight = topFactor.getFactorFinalWeight();
				}
			}
			//评标角色确认
			if(evalBidType == null) {
				evalBidType = topFactor.getEvalBidType();
			}
		}
		
		// Names taken from a factor are cut to 9 characters. For example, a 12-character factor
		// name keeps only its first 9 characters, and a 5-character name is kept whole.
		if(stepName == null) {
			String factorName = topFactorList.get(0).getFactorName();
			stepName = factorName.length() > 9 ? factorName.substring(0, 9) : factorName;
		}
		
		EvaluationStep evaluationStep = EvaluationStep.initEvaluationStep(detailStepId, stepName, tenderProjectEntity.getId(), stepType, sortNo);
		evaluationStep.setEvalBidType(evalBidType);
		// When the step has a non-empty eval bid type, any role type other than "01" or "02" set
		// by initEvaluationStep is replaced with "04".
		if (evalBidType != null && evalBidType.length() > 0 
				&& (evaluationStep.getRoleType() == null || (!evaluationStep.getRoleType().equals("01") && !evaluationStep.getRoleType().equals("02")))) {
			evaluationStep.setRoleType("04");
		}
		evaluationStep.setScore(score);
		evaluationStep.setWeight(weight);
		return evaluationStep;
	}
	
	/**
	 * 默认生成不同因素下的环节方案
	 * @return	环节方案
	 */
	private EvaluationStepAndFactor getTemplateStepNode() {
		// The template is read from evaluationStep.xml in the default step folder under the
		// application's install location. Without that file this method returns null and no
		// template scheme is shown.
		File templateStepFile = new File(Platform.getInstallLocation().getURL().getPath()+ File.separator + FileConstants.DEFAULT_EVALUATION_STEP_FOLDER + File.separator + "evaluationStep.xml");
		if (templateStepFile != null && templateStepFile.exists()) {
			EvaluationStepGenerator evaluationStepGenerator = new EvaluationStepGenerator(tenderProjectEntity,tenderProjectRuleEntity,templateStepFile.getAbsolutePath());
			// The generator gets new list copies, so adding or removing entries there leaves the
			// dialog's own lists, which the other schemes also use, unchanged.
			evaluationStepGenerator.setComplianceEvaluationFactorList(complianceEvaluationFactorList != null ? new ArrayList<EvaluationFactor>(complianceEvaluationFactorList) : null);
			evaluationStepGenerator.setScoreFactorList(scoreFactorList != null ? new ArrayList<EvaluationFactor>(scoreFactorList) : null);
			evaluationStepGenerator.setScoreFactorByPassList(scoreFactorByPassList != null ? new ArrayList<EvaluationFactor>(scoreFactorByPassList) : null);
			evaluationStepGenerator.setCreditFactorList(creditFactorList != null ? new ArrayList<EvaluationFactor>(creditFactorList) : null);
			evaluationStepGenerator.setBillFactorList(billFactorList != null ? new ArrayList<EvaluationFactor>(billFactorList) : null);
			evaluationStepGenerator.setPriceFactorList(priceFactorList != null ? new ArrayList<EvaluationFactor>(priceFactorList) : null);
			
			List<EvaluationStep> evaluationStepList = new ArrayList<EvaluationStep>();
			List<EvaluationStepFactor> evaluationStepFactorList = new ArrayList<EvaluationStepFactor>();
			
			// A non-null message from the generator leaves both lists empty, and init then skips
			// displaying the template scheme.
			String message = evaluationStepGenerator.generateEvaluationStep();
			if(message == null) {
				evaluationStepList = evaluationStepGenerator.getEvaluationStepList();
				evaluationStepFactorList = evaluationStepGenerator.getEvaluationStepFactorList();
				
			}
			if(evaluationStepList != null) evaluationStepList.size();
			return new EvaluationStepAndFactor(evaluationStepList,evaluationStepFactorList);
		}
		return null;
	}
	
	/**
	 * 单独评标生成环节方案
	 * @return	环节方案
	 */
	private EvaluationStepAndFactor createSingleDefaultNode() {
		// The single-pass scheme uses a fixed order: sign-in, compliance, pass, score, bill,
		// credit, price, then recommendation. A step is added only when its list is non-empty, and
		// sortNo numbers the added steps consecutively from 1.
		int sortNo = 1;
		
		List<EvaluationStep> nodeList = new ArrayList<EvaluationStep>();
		List<EvaluationStepFactor> evaluationStepFactorList = new ArrayList<EvaluationStepFactor>();
		
		nodeList.add(EvaluationStep.initEvaluationStep(UuidUtils.getUUID(), Messages.Step_signIn, tenderProjectEntity.getId(), "01", sortNo ++));
		
		if(this.complianceEvaluationFactorList != null && this.complianceEvaluationFactorList .size() > 0) {
			EvaluationStep evaluationStep = getEvaluationStep("04",Messages.Step_compliance, null, this.complianceEvaluationFactorList ,sortNo ++,false);
			nodeList.add(evaluationStep);
			//保存环节与环节因素的父子关系并保存
			evaluationStepFactorList.addAll(this.batchSaveEvaluationStepFactor(evaluationStep,tenderProjectEntity.getId(),this.complianceEvaluationFactorList));
		}
		
		if(this.scoreFactorByPassList != null && this.scoreFactorByPassList.size() > 0) {
			// Passing a null name means the pass step is named after the first factor in
			// scoreFactorByPassList, cut to 9 characters.
			EvaluationStep evaluationStep = getEvaluationStep("05",null, null, this.scoreFactorByPassList,sortNo ++,true);
			evaluationStep.setSummaryType("04");
			evaluationStep.setFilterType("01");
			evaluationStep.setPassType("01");
			nodeList.add(evaluationStep);
			
			//保存环节与环节因素的父子关系并保存
			evaluationStepFactorList.addAll(this.batchSaveEvaluationStepFactor(evaluationStep,tenderProjectEntity.getId(),this.scoreFactorByPassList));
		}
		
		if(this.scoreFactorList != null && this.scoreFactorList.size() > 0) {
			EvaluationStep evaluationStep = getEvaluationStep("05",detailName, null, this.scoreFactorList,sortNo ++,true);
			nodeList.add(evaluationStep);
			
			//保存环节与环节因素的父子关系并保存
			evaluationStepFactorList.addAll(this.batchSaveEvaluationStepFactor(evaluationStep,tenderProjectEntity.getId(),this.scoreFactorList));
		}
		
		if(this.billFactorList != null && this.billFactorList.size() > 0) {
			// The bill step's eval bid type is fixed at "01", so no type is derived from the bill
			// factors.
			EvaluationStep evaluationStep = getEvaluationStep("11",Messages.Step_billCheck, "01", this.billFactorList,sortNo ++,true);
			nodeList.add(evaluationStep);
			
			//保存环节与环节因素的父子关系并保存
			evaluationStepFactorList.addAll(this.batchSaveEvaluationStepFactor(evaluationStep,tenderProjectEntity.getId(),this.billFactorList));
		}
		
		if(this.creditFactorList != null && this.creditFactorList.size() > 0) {
			EvaluationStep evaluationStep = getEvaluationStep("12",Messages.Step_credit, null, this.creditFactorList,sortNo ++,true);
			nodeList.add(evaluationStep);
			
			//保存环节与环节因素的父子关系并保存
			evaluationStepFactorList.addAll(this.batchSaveEvaluationStepFactor(evaluationStep,tenderProjectEntity.getId(),this.creditFactorList));
		}
		
		if(this.priceFactorList != null && this.priceFactorList.size() > 0) {
			EvaluationStep evaluationStep = getEvaluationStep("06",Messages.Step_price, null, this.priceFactorList,sortNo ++,true);
			// The eval bid type is set to "03" after getEvaluationStep returns, so the role-type
			// decision there used the type derived from the price factors, not "03".
			evaluationStep.setEvalBidType("03");
			nodeList.add(evaluationStep);
			
			//保存环节与环节因素的父子关系并保存
			evaluationStepFactorList.addAll(this.batchSaveEvaluationStepFactor(evaluationStep,tenderProjectEntity.getId(),this.priceFactorList));
		}
		// The recommendation step always comes last and always exists, even when every factor list
		// is empty.
		nodeList.add(EvaluationStep.initEvaluationStep(UuidUtils.getUUID(), recommendName, tenderProjectEntity.getId(), "07", sortNo ++));
		
		return new EvaluationStepAndFactor(nodeList,evaluationStepFactorList);
	}
	
	/**
	 * 多次评标生成环节方案
	 * @return	环节方案
	 */
	private EvaluationStepAndFactor createMultyDefaultNode() {
		// The split scheme follows the same order as the single-pass scheme. It differs in that
		// compliance and score lists with 2 to 5 factors get one step per factor, and the credit
		// and price step names come from properties.
		int sortNo = 1;
		
		List<EvaluationStep> nodeList = new ArrayList<EvaluationStep>();
		List<EvaluationStepFactor> evaluationStepFactorList = new ArrayList<EvaluationStepFactor>();
		
		
		nodeList.add(EvaluationStep.initEvaluationStep(UuidUtils.getUUID(), Messages.Step_signIn, tenderProjectEntity.getId(), "01", sortNo ++));
		
		/*符合性评审环节*/
		if(this.complianceEvaluationFactorList != null && this.complianceEvaluationFactorList.size() > 0) {
			//当评审因素个数大于1且小于6个时，每个因素单独一个环节
			if(this.complianceEvaluationFactorList.size() > 1 && this.complianceEvaluationFactorList.size() <= 5) {
				// For example, 3 compliance factors produce 3 compliance steps named after those
				// factors, with sort numbers 2, 3 and 4. A list of 1 or of 6 or more produces a
				// single combined step.
				for(EvaluationFactor evaluationFactor : this.complianceEvaluationFactorList) {
					List<EvaluationFactor> evaluationFactorList = new ArrayList<EvaluationFactor>();
					evaluationFactorList.add(evaluationFactor);
					
					EvaluationStep evaluationStep = getEvaluationStep("04",null, null, evaluationFactorList,sortNo ++,false);
					nodeList.add(evaluationStep);
					
					//保存环节与环节因素的父子关系并保存
					evaluationStepFactorList.addAll(this.batchSaveEvaluationStepFactor(evaluationStep,tenderProjectEntity.getId(),evaluationFactorList));
				}
			} else {
				// A one-factor list also lands here, so it keeps the default compliance name
				// instead of the factor's name.
				EvaluationStep evaluationStep = getEvaluationStep("04",Messages.Step_compliance, null, this.complianceEvaluationFactorList,sortNo ++,false);
				nodeList.add(evaluationStep);
				
				//保存环节与环节因素的父子关系并保存
				evaluationStepFactorList.addAll(this.batchSaveEvaluationStepFactor(evaluationStep,tenderProjectEntity.getId(),this.complianceEvaluationFactorList));
			}
		}
		
		/*合格评审环节*/
		if(this.scoreFactorByPassList != null && this.scoreFactorByPassList.size() > 0) {
			EvaluationStep evaluationStep = getEvaluationStep("05",null, null, this.scoreFactorByPassList,sortNo ++,true);
			evaluationStep.setSummaryType("04");
			evaluationStep.setFilterType("01");
			evaluationStep.setPassType("01");
			
			nodeList.add(evaluationStep);
			
			//保存环节与环节因素的父子关系并保存
			evaluationStepFactorList.addAll(this.batchSaveEvaluationStepFactor(evaluationStep,tenderProjectEntity.getId(),this.scoreFactorByPassList));
		}
		
		if(this.scoreFactorList != null && this.scoreFactorList.size() > 0) {
			/*当评分因素个数大于1且小于6个时，每个因素单独一个环节*/
			if(this.scoreFactorList.size() > 1 && this.scoreFactorList.size() <= 5) {
				// Each single-factor score step takes the score and weight of its own factor
				// through the one-factor path of getEvaluationStep.
				for(EvaluationFactor evaluationFactor : this.scoreFactorList) {
					List<EvaluationFactor> evaluationFactorList = new ArrayList<EvaluationFactor>();
					evaluationFactorList.add(evaluationFactor);
					
					EvaluationStep evaluationStep = getEvaluationStep("05", null, null, evaluationFactorList,sortNo ++,true);
					nodeList.add(evaluationStep);
					
					//保存环节与环节因素的父子关系并保存
					evaluationStepFactorList.addAll(this.batchSaveEvaluationStepFactor(evaluationStep,tenderProjectEntity.getId(),evaluationFactorList));
				}
			} else {
				EvaluationStep evaluationStep = getEvaluationStep("05",detailName, null, this.scoreFactorList,sortNo ++,true);
				nodeList.add(evaluationStep);
				
				//保存环节与环节因素的父子关系并保存
				evaluationStepFactorList.addAll(this.batchSaveEvaluationStepFactor(evaluationStep,tenderProjectEntity.getId(),this.scoreFactorList));
			}
		}
		
		/*电子清单检查环节*/
		if(this.billFactorList != null && this.billFactorList.size() > 0) {
			EvaluationStep evaluationStep = getEvaluationStep("11",Messages.Step_billCheck, "01", this.billFactorList,sortNo ++,true);
			nodeList.add(evaluationStep);
			
			//保存环节与环节因素的父子关系并保存
			evaluationStepFactorList.addAll(this.batchSaveEvaluationStepFactor(evaluationStep,tenderProjectEntity.getId(),this.billFactorList));
		}
		
		/*信用评审环节*/
		if(this.creditFactorList != null && this.creditFactorList.size() > 0) {
			// The credit step name is the configured "creditFactor" label, or the built-in default
			// when none is configured, followed by the "评审" suffix.
			EvaluationStep evaluationStep = getEvaluationStep("12",PropertiesUtils.getEnum("creditFactor", "综合信用") + "评审", null, this.creditFactorList,sortNo ++,true);
			nodeList.add(evaluationStep);
			
			//保存环节与环节因素的父子关系并保存
			evaluationStepFactorList.addAll(this.batchSaveEvaluationStepFactor(evaluationStep,tenderProjectEntity.getId(),this.creditFactorList));
		}
		
		/*价格评审环节*/
		if(this.priceFactorList != null && this.priceFactorList.size() > 0) {
			// Unlike the single-pass scheme, the price step here keeps the eval bid type that
			// getEvaluationStep derived.
			EvaluationStep evaluationStep = getEvaluationStep("06",PropertiesUtils.getEnum("priceFactor", "价格") + "评审", null, this.priceFactorList,sortNo ++,true);
			nodeList.add(evaluationStep);
			
			//保存环节与环节因素的父子关系并保存
			evaluationStepFactorList.addAll(this.batchSaveEvaluationStepFactor(evaluationStep,tenderProjectEntity.getId(),this.priceFactorList));
		}
		// The sort number continues from the last factor step, so with 3 split compliance steps
		// and nothing else, the recommendation step gets sort number 5.
		nodeList.add(EvaluationStep.initEvaluationStep(UuidUtils.getUUID(), recommendName, tenderProjectEntity.getId(), "07", sortNo ++));
		
		return new EvaluationStepAndFactor(nodeList,evaluationStepFactorList);
	}
	
	/**
	 * 在环节与环节因素之间建立关系后批量保存
	 * 
	 * @param evaluationStep		评审环节
	 * @param tenderId				投标项目Id
	 * @param topFactorList			最上层因素的列表(最上层，或第二层因素对某一个评标角色特别有意义）
	 * @return	环节与因素之关系列表					
	 */
	private List<EvaluationStepFactor> batchSaveEvaluationStepFactor(EvaluationStep evaluationStep,String tenderId,List<EvaluationFactor> topFactorList) {
		// Builds a step-factor relation for every factor in the expanded tree of each given
		// factor, including each distinct parent. Nothing is saved here except parent score-type
		// updates; it also sets the step's EVALUATION_TYPE parameter.
		List<EvaluationStepFactor> evaluationStepFactorList = new ArrayList<EvaluationStepFactor>();
		//去除重复父类
		List<EvaluationFactor> evaluationFactorList = new ArrayList<EvaluationFactor>();
		
		for(EvaluationFactor topFactor : topFactorList) {
			// A parent is added once, before the subtree of its first child in the list. The
			// contains check depends on the factor's equals, and parents are given score type
			// "-1", which is persisted when it changes.
			if(topFactor.getParentFactor() != null && !evaluationFactorList.contains(topFactor.getParentFactor())) {
				//设置父因素为合定性因素
				if(topFactor.getParentFactor().getScoreType() == null || !topFactor.getParentFactor().getScoreType().equals("-1")) {
					topFactor.getParentFactor().setScoreType("-1");
					this.evaluationFactorService.updateAssignProperty(topFactor.getParentFactor(), new String[]{"scoreType"});
				}
				evaluationFactorList.add(topFactor.getParentFactor());
			}
			// The subtree comes from initAddChildEvaluationFactor, so each factor is listed before
			// its descendants.
			evaluationFactorList.addAll(initAddChildEvaluationFactor(topFactor));
		}
		
		boolean hasAIFactor = false;
		for(EvaluationFactor factor : evaluationFactorList) {
			// Null entries, such as a missing contained factor, are skipped, so no relation with a
			// null factor id is created.
			if(factor == null) {
				continue;
			}
			
			EvaluationStepFactor nodeFactor = new EvaluationStepFactor();
			nodeFactor.setId(UuidUtils.getUUID());
			nodeFactor.setStepId(evaluationStep.getId());
			nodeFactor.setFactorId(factor.getId());
			nodeFactor.setTenderId(tenderId);
			evaluationStepFactorList.add(nodeFactor);
			
			// A single factor with score type "04" anywhere in the expanded list is enough to
			// switch the whole step to EVALUATION_TYPE_AI.
			if (!hasAIFactor && "04".equals(factor.getScoreType())) {
				hasAIFactor = true;
			}
		}
		
		if (hasAIFactor) {
			evaluationStep.setEvaluationParam("EVALUATION_TYPE","EVALUATION_TYPE_AI");
		} else {
			// Otherwise the type comes from the defaultEvaluationType property, with
			// EVALUATION_TYPE_COLLECT used when that property is absent.
			evaluationStep.setEvaluationParam("EVALUATION_TYPE",PropertiesUtils.getProperty("defaultEvaluationType","EVALUATION_TYPE_COLLECT"));
		}
		
		return evaluationStepFactorList;
	}
	
	/**
	 * 根据父因素计算子因素的层次
	 * 
	 * @param evalFactor	评审因素
	 * @return				评审因素列表
	 */
	private List<EvaluationFactor> initAddChildEvaluationFactor(EvaluationFactor evalFactor) {
		// Flattens a factor tree depth-first, listing each factor before its children. For
		// example, A with children B (a leaf) and C (factor type "02") yields [A, B].
		List<EvaluationFactor> evaluationFactorList = new ArrayList<EvaluationFactor>();
		//操作当前因素
		if(evalFactor.getChildFactorList() != null && evalFactor.getChildFactorList().size() > 0) {
			evaluationFactorList.add(evalFactor);
			for(EvaluationFactor childFactor : evalFactor.getChildFactorList()) {
				// A child of factor type "02" is skipped together with its whole subtree.
				if(ObjectUtils.equals(childFactor.getFactorType(), "02")) {
					continue;
				}
				// The level is written onto the child factor object itself, one deeper than its
				// parent's current level, so the change remains after this method returns.
				childFactor.setLevel(evalFactor.getLevel() + 1);
				evaluationFactorList.addAll(initAddChildEvaluationFactor(childFactor));
			}
		} else {
			evaluationFactorList.add(evalFactor);
			// Only a leaf of factor type "01" brings in its contained factor, which is listed
			// right after the leaf itself.
			if(ObjectUtils.equals(evalFactor.getFactorType(), "01")) {//关联因素
				if(evalFactor.getContainFactor() != null) {
					evaluationFactorList.add(evalFactor.getContainFactor());//添加评标专家因素
				}
			}
		}
		return evaluationFactorList;
	}
	
	/**
	 * 评审环节与环节因素关系类
	 */
	private class EvaluationStepAndFactor {
		/*评审环节与环节因素的关系列表*/
		private List<EvaluationStepFactor> evaluationStepFactorList = null;
		/*评审环节列表*/
		private List<EvaluationStep> nodeList = null;
		
		/**
		 * 构造函数
		 * 
		 * @param nodeList					评审环节列表
		 * @param evaluationStepFactorList	评审环节与环节因素的关系列表
		 */
		public EvaluationStepAndFactor(List<EvaluationStep> nodeList,List<EvaluationStepFactor> evaluationStepFactorList) {
			// The holder keeps the given list references as they are; the template scheme's lists
			// come from the generator, and the other schemes' lists are built fresh each time.
			this.nodeList = nodeList;
			this.evaluationStepFactorList = evaluationStepFactorList;
		}

		/**
		 * @return	评审环节与环节因素的关系列表
		 */
		public List<EvaluationStepFactor> getEvaluationStepFactorList() {
			return evaluationStepFactorList;
		}

		/**
		 * @return	评审环节列表
		 */
		public List<EvaluationStep> getNodeList() {
			return nodeList;
		}	
	}
	
	/**
	 * 绑定默认环节操作事件
	 * @param evaluationStepAndFactor	评审环节及环节因素关系
	 */
	public void createDefaultEvalNodeAction(EvaluationStepAndFactor evaluationStepAndFactor) {
		// All steps and relations of the chosen scheme are handed to the service together with the
		// project id, and then the shell is closed, which also runs close() below.
		this.evaluationStepService.createEvaluationSteps(this.tenderProjectEntity.getId(),evaluationStepAndFactor.getNodeList(),evaluationStepAndFactor.getEvaluationStepFactorList());
		this.getShell().close();
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public boolean close() {
		// Step icons loaded through imageResolver are disposed before the dialog closes.
		this.imageResolver.disposite();
		return super.close();
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	protected Point getInitialSize() {
		// The size is fixed; the content width works with the 652-pixel width hint on each step
		// strip plus the separator and select button.
		return new Point(765, 507);
	}
}
