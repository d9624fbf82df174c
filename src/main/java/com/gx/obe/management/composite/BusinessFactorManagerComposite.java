/*
 * Builds an SWT panel for the business (pricing) scoring setup of a tender project. The panel
 * holds a weight percentage, the point-deduction rules for bids above and below the scoring base
 * price, and a base-price sub-panel that depends on the evaluation method. Callers must invoke
 * refresh before the save button is usable, because it sets the project, the rule and the method.
 * refresh loads or creates the business factor, unpacks its serialized parameters into
 * businessParam, fills the fields and rebuilds the base-price panel. Saving validates the input,
 * writes the values back into businessParam, serializes it into the factor and persists the factor
 * through EvaluationFactorService.
 */
package com.gx.obe.management.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.widget.composite.UnderlineText;
import com.gx.obe.evaluation.step.entity.BusinessParam;
import com.gx.obe.message.Messages;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.evaluation.EvaluationFactorService;
import com.swtdesigner.SWTResourceManager;

import java.math.BigDecimal;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 商务标得分设置
 */
public class BusinessFactorManagerComposite extends Composite {
	/**
	 * Each panel creates its own service instances; they are used for the stage check and the
	 * save.
	 */
	private final TenderProjectService tenderProjectService = new TenderProjectService();
	/**
	 * Looks up the business factor in getBusinessFactor and persists it in
	 * saveEvaluationFactorAction.
	 */
	private final EvaluationFactorService evaluationFactorService = new EvaluationFactorService();
	/**
	 * Scrolls factorComposite vertically; its minimum size is recomputed whenever the base-price
	 * panel is rebuilt.
	 */
	private ScrolledComposite scrolledComposite;
	private Composite factorComposite;
	private UnderlineText weightText;
	// 高出评分基准价百分比
	private UnderlineText highBasePricePercentageText;
	// 每高出时所扣分值
	private UnderlineText highBasePriceDeductPointsText;
	// 低于评分基准价百分比
	private UnderlineText lowBasePricePercentageText;
	// 每低于时所扣分值
	private UnderlineText lowBasePriceDeductPointsText;
	/**
	 * Host for the method-specific base-price panel; refreshBasePriceComposite disposes its
	 * children and refills it on every refresh.
	 */
	private Composite basePriceComposite;

	/**
	 * The six fields below are state filled by refresh and read by the save path; before the first
	 * refresh they are null.
	 */
	private TenderProjectEntity tenderProject;
	private String evalMethod;
	private EvaluationFactor businessFactor;
	private BusinessParam businessParam;
	/**
	 * Stays null when evalMethod matches none of the three handled codes, and the save action then
	 * refuses to continue.
	 */
	private BasePriceManager basePriceManager;
	private TenderProjectRuleEntity projectRule;

	/**
	 * 创建界面
	 * 
	 * @param parent
	 * @param style
	 */
	public BusinessFactorManagerComposite(Composite parent, int style) {
		// Lays out a scrollable two-column grid: the first row holds the two section titles, and
		// the second row holds the score-calculation sentences on the left and the base-price host
		// on the right; a save button sits below the scroll area.
		super(parent, style);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);

		setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		// INHERIT_FORCE makes child labels and rows draw on white unless they set their own
		// background.
		setBackgroundMode(SWT.INHERIT_FORCE);

		scrolledComposite = new ScrolledComposite(this, SWT.V_SCROLL);
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);

		factorComposite = new Composite(scrolledComposite, SWT.NONE);
		GridLayout gl_composite = new GridLayout(2, false);
		gl_composite.marginHeight = 1;
		gl_composite.marginWidth = 1;
		gl_composite.horizontalSpacing = 1;
		gl_composite.verticalSpacing = 1;
		factorComposite.setLayout(gl_composite);
		factorComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// This colour shows through the 1-pixel margins and spacing between the white cells, so it
		// draws grid lines around them.
		factorComposite.setBackground(ColorConstants.BORDER_LINE_COLOR);

		Composite scoreSettingComposite = new Composite(factorComposite, SWT.NONE);
		scoreSettingComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		scoreSettingComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		GridLayout gl_scoreSettingComposite = new GridLayout(1, false);
		scoreSettingComposite.setLayout(gl_scoreSettingComposite);

		Label scoreSettingLabel = new Label(scoreSettingComposite, SWT.NONE);
		scoreSettingLabel.setText("得分计算设置");

		Composite basePriceTitleComposite = new Composite(factorComposite, SWT.NONE);
		basePriceTitleComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		basePriceTitleComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		basePriceTitleComposite.setLayout(new GridLayout(1, false));

		Label basePriceTitleLabel = new Label(basePriceTitleComposite, SWT.NONE);
		basePriceTitleLabel.setText("基准价设置");

		Composite weightSettingComposite = new Composite(factorComposite, SWT.NONE);
		weightSettingComposite.setLayout(new GridLayout(1, false));
		weightSettingComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		GridData gd_weightSettingComposite = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_weightSettingComposite.widthHint = 200;
		weightSettingComposite.setLayoutData(gd_weightSettingComposite);

		// Each sentence row is a RowLayout, so labels and input fields flow inline like text with
		// blanks to fill in.
		Composite weightRowComposite = new Composite(weightSettingComposite, SWT.NONE);
		weightRowComposite.setLayout(new RowLayout(SWT.HORIZONTAL));
		weightRowComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		Label weightLabel = new Label(weightRowComposite, SWT.NONE);
		weightLabel.setText("商务部分的分值权重占总得分的权重为");

		weightText = new UnderlineText(weightRowComposite, SWT.CENTER);
		weightText.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		weightText.setLayoutData(new RowData(50, SWT.DEFAULT));
		weightText.setCheckBigDecimal(false);

		Label weightUnitLabel = new Label(weightRowComposite, SWT.NONE);
		weightUnitLabel.setText("%。");

		Composite basePriceDescComposite = new Composite(weightSettingComposite, SWT.NONE);
		basePriceDescComposite.setLayout(new RowLayout(SWT.HORIZONTAL));
		basePriceDescComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label basePriceDescLabel = new Label(basePriceDescComposite, SWT.NONE);
		basePriceDescLabel.setText("当投标总报价等于评分基准价时得标准分。");

		Composite highBasePriceRowComposite = new Composite(weightSettingComposite, SWT.NONE);
		highBasePriceRowComposite.setLayout(new RowLayout(SWT.HORIZONTAL));
		highBasePriceRowComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label highBasePriceLabel = new Label(highBasePriceRowComposite, SWT.NONE);
		highBasePriceLabel.setText("当投标总报价每高出评分基准价");

		highBasePricePercentageText = new UnderlineText(highBasePriceRowComposite, SWT.CENTER);
		highBasePricePercentageText.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		highBasePricePercentageText.setLayoutData(new RowData(40, SWT.DEFAULT));
		highBasePricePercentageText.setDefaultBigDecimalIsZERO(BigDecimal.ONE,false);

		Label highBasePriceUnitLabel = new Label(highBasePriceRowComposite, SWT.NONE);
		highBasePriceUnitLabel.setText("%，减该项标准分");

		highBasePriceDeductPointsText = new UnderlineText(highBasePriceRowComposite, SWT.CENTER);
		highBasePriceDeductPointsText.setLayoutData(new RowData(40, SWT.DEFAULT));
		highBasePriceDeductPointsText.setCheckBigDecimal(false);
		highBasePriceDeductPointsText.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));

		Label highBasePriceDeductLabel = new Label(highBasePriceRowComposite, SWT.NONE);
		highBasePriceDeductLabel.setText("分，减完为止；");

		Composite lowBasePriceRowComposite = new Composite(weightSettingComposite, SWT.NONE);
		lowBasePriceRowComposite.setLayout(new RowLayout(SWT.HORIZONTAL));
		lowBasePriceRowComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lowBasePriceLabel = new Label(lowBasePriceRowComposite, SWT.NONE);
		lowBasePriceLabel.setText("当投标总报价每低于评分基准价");

		lowBasePricePercentageText = new UnderlineText(lowBasePriceRowComposite, SWT.CENTER);
		lowBasePricePercentageText.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		lowBasePricePercentageText.setLayoutData(new RowData(40, SWT.DEFAULT));
		lowBasePricePercentageText.setDefaultBigDecimalIsZERO(BigDecimal.ONE,false);

		Label lowBasePriceUnitLabel = new Label(lowBasePriceRowComposite, SWT.NONE);
		lowBasePriceUnitLabel.setText("%，减该项标准分");

		lowBasePriceDeductPointsText = new UnderlineText(lowBasePriceRowComposite, SWT.CENTER);
		lowBasePriceDeductPointsText.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		lowBasePriceDeductPointsText.setLayoutData(new RowData(40, SWT.DEFAULT));
		lowBasePriceDeductPointsText.setCheckBigDecimal(false);

		Label lowBasePriceDeductLabel = new Label(lowBasePriceRowComposite, SWT.NONE);
		lowBasePriceDeductLabel.setText("分，减完为止。");
		
		basePriceComposite = new Composite(factorComposite, SWT.NONE);
		basePriceComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		GridLayout gl_basePriceComposite = new GridLayout(1, false);
		gl_basePriceComposite.marginHeight = 2;
		gl_basePriceComposite.marginWidth = 2;
		basePriceComposite.setLayout(gl_basePriceComposite);
		GridData gd_basePriceComposite = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_basePriceComposite.widthHint = 200;
		basePriceComposite.setLayoutData(gd_basePriceComposite);

		scrolledComposite.setContent(factorComposite);
		// Sets the initial scroll threshold from the content's preferred size; scrolling starts
		// only when the viewport is smaller than this.
		scrolledComposite.setMinSize(factorComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		Composite buttonComposite = new Composite(this, SWT.NONE);
		GridData gd_buttonComposite = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd_buttonComposite.widthHint = 400;
		buttonComposite.setLayoutData(gd_buttonComposite);
		buttonComposite.setLayout(new GridLayout(1, false));

		EButton save_btn = new EButton(buttonComposite, SWT.NONE);
		// The save runs on mouse release over the button.
		save_btn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				saveEvaluationFactorAction();
			}
		});
		GridData gd_save_btn = new GridData(SWT.CENTER, SWT.FILL, true, true, 1, 1);
		gd_save_btn.heightHint = 35;
		gd_save_btn.widthHint = 100;
		save_btn.setLayoutData(gd_save_btn);
		save_btn.setBackground(ColorConstants.SKIN_BG);
		save_btn.setForeground(ColorConstants.SKIN_FOREGROUND);
		save_btn.setActiveBorderColor(ColorConstants.SKIN_ACTIVE_BG);
		save_btn.setActiveBgColor(ColorConstants.SKIN_ACTIVE_BG);
		save_btn.setActiveForeground(ColorConstants.SKIN_ACTIVE_FOREGROUND);
		save_btn.setArcWidth(6);
		save_btn.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		// This second layout data replaces the one set above, so the button is laid out at 200 by
		// 35.
		GridData gd_saveWide_btn = new GridData(SWT.CENTER, SWT.FILL, true, true, 1, 1);
		gd_saveWide_btn.heightHint = 35;
		gd_saveWide_btn.widthHint = 200;
		save_btn.setLayoutData(gd_saveWide_btn);
		save_btn.setText("保 存");
	}

	/**
	 * 刷新数据
	 */
	public void refresh(TenderProjectEntity tenderProject, TenderProjectRuleEntity projectRule, String evalMethod) {
		// Order matters here: the project must be stored before getBusinessFactor uses its id, and
		// businessParam must exist before either refresh method reads it.
		this.tenderProject = tenderProject;
		this.projectRule = projectRule;
		this.evalMethod = evalMethod;
		businessFactor = getBusinessFactor();
		//得分计算参数项
		businessParam = BusinessParam.setSerialize(businessFactor.getComputerParams());
		// A null result from deserialization is replaced with a fresh BusinessParam, so the later
		// steps always have an object to read and write.
		if(businessParam == null){
			businessParam = new BusinessParam();
		}
		refreshBusinessFactor();
		refreshBasePriceComposite();
	}

	/**
	 * 获取商务指标
	 * 
	 * @return
	 */
	private EvaluationFactor getBusinessFactor() {
		// Fetches the project's factor of type "10". When none is stored, it builds an unsaved
		// default with score 100, minimum 0 and maximum 100, which the first save then persists.
		EvaluationFactor businessFactor = evaluationFactorService.getBillFactoryByType(tenderProject.getId(), "10");
		if (businessFactor == null) {
			businessFactor = new EvaluationFactor();
			businessFactor.setTenderId(tenderProject.getId());
			businessFactor.setFactorName("商务指标");
			businessFactor.setFactorCode("businessFactor");
			businessFactor.setFactorScore(BigDecimal.valueOf(100));
			businessFactor.setFactorMinScore(BigDecimal.ZERO);
			businessFactor.setFactorMaxScore(BigDecimal.valueOf(100));
			businessFactor.setAuditType("03");
			businessFactor.setFactorType("10");
		}
		return businessFactor;
	}

	/**
	 * 刷新商务指标信息
	 */
	private void refreshBusinessFactor() {
		// Copies the factor's weight and the four score-calculation values from businessParam into
		// the input fields.
		weightText.setBigDecimalValue(businessFactor.getFactorWeight());
		BusinessParam.ScoreCalculation scoreCalculation = businessParam.getScoreCalculation();
		highBasePricePercentageText.setBigDecimalValue(scoreCalculation.getHighBasePricePercentage());
		highBasePriceDeductPointsText.setBigDecimalValue(scoreCalculation.getHighBasePriceDeductPoints());
		lowBasePricePercentageText.setBigDecimalValue(scoreCalculation.getLowBasePricePercentage());
		lowBasePriceDeductPointsText.setBigDecimalValue(scoreCalculation.getLowBasePriceDeductPoints());
	}

	/**
	 * 按评标办法刷新基准价设置
	 */
	private void refreshBasePriceComposite() {
		// Disposing the old children first keeps repeated refreshes from stacking one base-price
		// panel on top of another.
		for (Control child : basePriceComposite.getChildren()) {
			child.dispose();
		}
		basePriceManager = null;
		// Picks one of three panel classes by evaluation-method code, each created with style 4.
		// Any other code leaves the host empty and basePriceManager null.
		if ("03".equals(evalMethod)) {
			basePriceManager = new RationalSubLowPriceComposite(basePriceComposite, 4);
		} else if ("06".equals(evalMethod)) {
			basePriceManager = new RandomAveragePriceComposite(basePriceComposite, 4);
		} else if ("07".equals(evalMethod)) {
			basePriceManager = new RationalAveragePriceComposite(basePriceComposite, 4);
		}
		// Lays out the host even when it stays empty, so the disposed panel disappears from the
		// screen.
		basePriceComposite.layout();
		if(basePriceManager == null){
			return;
		}
		// The new panel is handed businessParam's base-price settings to display; the layout and
		// scroll minimum are then recomputed for its size.
		basePriceManager.refresh(tenderProject, projectRule, businessParam.getBasePriceCalculation());
		factorComposite.layout();
		scrolledComposite.setMinSize(factorComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}


	// 保存评分指标
	private void saveEvaluationFactorAction() {
		// Blocks saving once the project's stage "11" is in progress; the message says business
		// scoring review has started.
		if (tenderProjectService.isInProgress(tenderProject.getId(), "11")) {
			MessageDialog.openInformation(getShell(), "已进入商务得分评审环节，不能进行此操作！");
			return;
		}
		//保存权重值
		if (!weightText.checkBigDecimalIsNull("商务部分的分值权重占总得分的权重不能为空！")) {
			return;
		}
		// The weight is set on the in-memory factor before the later checks run, but it is
		// persisted only by the final service call.
		businessFactor.setFactorWeight(weightText.getBigDecimalValue());
		
		if(basePriceManager == null){
			MessageDialog.openInformation(getShell(), "未获取到基准价设置，请检查评标办法是否正确！");
			return;
		}
		
		// The base-price panel saves or validates its own settings; a false result stops the whole
		// save.
		if(!basePriceManager.save()){
			return;
		}
		
		//保存得分计算设置
		if(!saveScoreCalculation()){
			return;
		}
		// Builds the human-readable formula: the base-price panel's text, then a fixed sentence,
		// then the two deduction rules, each on its own CRLF-separated line. For example, a high
		// percentage of 1 with deduction 0.5 yields "当投标总报价每高出评分基准价1%，减该项标准分0.5分，减完为止；".
		StringBuilder formulaContentBuilder = new StringBuilder();
		formulaContentBuilder.append(basePriceManager.getFormulaContent());
		formulaContentBuilder.append("\r\n");
		formulaContentBuilder.append("当投标总报价等于评分基准价时得标准分。");
		formulaContentBuilder.append("\r\n");
		formulaContentBuilder.append("当投标总报价每高出评分基准价").append(highBasePricePercentageText.getBigDecimalValue()).append("%，");
		formulaContentBuilder.append("减该项标准分").append(highBasePriceDeductPointsText.getBigDecimalValue()).append("分，减完为止；");
		formulaContentBuilder.append("\r\n");
		formulaContentBuilder.append("当投标总报价每低于评分基准价").append(lowBasePricePercentageText.getBigDecimalValue()).append("%，");
		formulaContentBuilder.append("减该项标准分").append(lowBasePriceDeductPointsText.getBigDecimalValue()).append("分，减完为止；");
		
		// The formula is stored in businessParam, and the whole object is serialized into
		// computerParams, the same field refresh deserializes.
		businessParam.setFormulaContent(formulaContentBuilder.toString());
		businessFactor.setComputerParams(businessParam.getSerialize());
		// Reports success with a short message and failure with an error dialog; the panel state
		// is kept either way.
		if (evaluationFactorService.saveBusinessFactor(tenderProject, businessFactor)) {
			MessageDialog.openShortMessage(Messages.Tips_saveSuccess);
		} else {
			MessageDialog.openError(getShell(), Messages.Tips_saveFail);
		}
	}
	
	/**
	 * 校验并保存得分计算设置
	 * @return
	 */
	private boolean saveScoreCalculation(){
		// Validates only the two deduction fields: first that each has a value, then that each
		// lies between 0.5 and 2 as the messages state. The null checks come first so the range
		// checks always see a number. The two percentage fields are copied without checks.
		BusinessParam.ScoreCalculation scoreCalculation = businessParam.getScoreCalculation();
		if (!highBasePriceDeductPointsText.checkBigDecimalIsNull("高出评分基准价百分比时所扣分值不能为空！")) {
			return false;
		}
		if (!lowBasePriceDeductPointsText.checkBigDecimalIsNull("低于评分基准价百分比时所扣分值不能为空！")) {
			return false;
		}
		if (!highBasePriceDeductPointsText.checkBigDecimalIsInRange(BigDecimal.valueOf(0.5), BigDecimal.valueOf(2), "高出评分基准价百分比时所扣分值不得低于0.5分或高于2分！")) {
			return false;
		}
		if (!lowBasePriceDeductPointsText.checkBigDecimalIsInRange(BigDecimal.valueOf(0.5), BigDecimal.valueOf(2), "低于评分基准价百分比时所扣分值不得低于0.5分或高于2分！")) {
			return false;
		}
		
		// Runs only after all four checks pass, so scoreCalculation is never partly updated.
		scoreCalculation.setHighBasePricePercentage(highBasePricePercentageText.getBigDecimalValue());
		scoreCalculation.setLowBasePricePercentage(lowBasePricePercentageText.getBigDecimalValue());
		scoreCalculation.setHighBasePriceDeductPoints(highBasePriceDeductPointsText.getBigDecimalValue());
		scoreCalculation.setLowBasePriceDeductPoints(lowBasePriceDeductPointsText.getBigDecimalValue());
		return true;
	}
	
	/**
	 * The empty override turns off SWT's subclass check so this Composite subclass can be created.
	 */
	@Override
	protected void checkSubclass() {
	}
}
