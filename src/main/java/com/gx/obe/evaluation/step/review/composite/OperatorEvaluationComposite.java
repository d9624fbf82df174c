/*
 * Builds one editable grid for a step the operator evaluates, with a row per supplier from
 * getSupplierOpenBidList, and turns its inputs into saved results. The constructor reads the step
 * from the action's data, adds Save and Complete links, and calls createTable. createTable fills
 * supplierList, the mode-specific state (factorList, businessFactor, basePrice, businessScoreMap,
 * validSupplierMap, totalScoreMap) and inputList in supplier order. save reads that same state
 * back, pairing row i of inputList with supplier i, builds SupplierEvaluationStep records, plus
 * EvaluationFactorResult records when scoring, and stores them; completeAction confirms, saves,
 * then calls StepCompositeUtils.completeStep.
 */
package com.gx.obe.evaluation.step.review.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.action.bean.Action;
import com.gx.obe.boq.CreditParam;
import com.gx.obe.business.entity.SupplierEvaluationStep;
import com.gx.obe.common.widget.composite.TitleComposite;
import com.gx.obe.components.core.Constants;
import com.gx.obe.evaluation.step.composite.EvaluationStepResultComposite;
import com.gx.obe.evaluation.step.composite.StepCompositeUtils;
import com.gx.obe.evaluation.step.entity.BusinessParam;
import com.gx.obe.components.core.I18N;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.NumberFormatUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.EvaluationFactorResult;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.SupplierEvaluationStepService;
import com.gx.obe.web.service.SupplierService;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.evaluation.EvaluationFactorResultService;
import com.gx.obe.web.service.evaluation.EvaluationFactorService;
import com.gx.obe.web.service.evaluation.EvaluationStepFactorService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;
import com.swtdesigner.SWTResourceManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * 操作员评审的步骤（实时评审，各操作员评审动作共用）：投标人为行，操作员录入或由系统计算，保存到步骤的汇总结果
 * （supplier_evaluation_step，打分另存各因素的结果），完成评审后步骤与各专家在该步骤的进度为已完成。
 * SCORE（信誉 12、清单 11）：录入各投标人各因素的得分，合计为步骤得分，按因素权重折算最终得分；
 * 信誉评审启用基准分值且投标人不少于规定家数时，得分低于基准分值的不合格（不再参与评审）；
 * 清单评审的商务指标（因素类型 10）设置了计算参数时，其得分由投标总报价与评分基准价计算（算出得分的不能录入）。
 * VETO（否决投标 10）：逐个投标人选择合格或否决，否决时须填写理由。
 * RECOMMEND（推荐中标候选人 07）：按之前各步骤的最终得分之和由高到低排名（任一步骤不合格的不参与），
 * 名次可调整，前“推荐人数”名为中标候选人
 */
public class OperatorEvaluationComposite extends Composite {

	/** 打分：信誉评审、清单评审 */
	public static final int SCORE = 1;

	/** 否决投标 */
	public static final int VETO = 2;

	/** 推荐中标候选人 */
	public static final int RECOMMEND = 3;

	/**
	 * Index 0 maps to accessment "01" and index 1 to "02" in both createTable and save, so the
	 * order here must stay in step with them.
	 */
	private static final String[] ACCESSMENTS = { "合格", "否决" };

	/**
	 * Each composite creates its own service instances; they hold no state that this class reads.
	 */
	private SupplierService supplierService = new SupplierService();

	private SupplierEvaluationStepService supplierEvaluationStepService = new SupplierEvaluationStepService();

	private EvaluationFactorResultService evaluationFactorResultService = new EvaluationFactorResultService();

	private EvaluationStepService evaluationStepService = new EvaluationStepService();

	/**
	 * Mode chosen by the action; any value other than SCORE or VETO takes the recommend branches
	 * in createTable and save.
	 */
	private int type;

	/**
	 * Source of the project, the project rule, the step and the operator user id read later in
	 * save.
	 */
	private Action action;

	private TenderProjectEntity tenderProjectEntity;

	/**
	 * Taken from the action data "evaluationStep"; the title line dereferences it, so a missing
	 * entry fails during construction.
	 */
	private EvaluationStep evaluationStep;

	/** 步骤评审的因素（打分） */
	private List<EvaluationFactor> factorList = new ArrayList<EvaluationFactor>();

	/**
	 * Filled by createTable; its order is the row order and the index used to pair rows with
	 * inputList in save.
	 */
	private List<Supplier> supplierList;

	/** 各行的录入控件：打分为各因素的得分框，否决为结论与理由，推荐为名次框 */
	private List<List<Object>> inputList = new ArrayList<List<Object>>();

	/** 推荐：各投标人之前步骤的得分之和，不参与推荐的为 null */
	private Map<String, BigDecimal> totalScoreMap = new HashMap<String, BigDecimal>();

	/** 清单评审中按计算参数算分的商务指标（没有时为 null），评分基准价与各投标人的得分 */
	private EvaluationFactor businessFactor;

	/**
	 * Set by calculateBusinessScore and null when it could not be computed; save copies it onto
	 * the business factor's results.
	 */
	private BigDecimal basePrice;

	/**
	 * Computed score per supplier id for the business factor; suppliers without an evaluation
	 * price are absent, so their field stays editable.
	 */
	private Map<String, BigDecimal> businessScoreMap = new HashMap<String, BigDecimal>();

	/** 参与评分基准价计算的投标人（之前各步骤都不是不合格的） */
	private Map<String, BigDecimal> validSupplierMap = new HashMap<String, BigDecimal>();

	/**
	 * Content of the scrolled area; createTable sets its grid column count from the header count.
	 */
	private Composite tableComposite;

	public OperatorEvaluationComposite(Composite parent, Action action, int type, int style) {
		super(parent, style);
		LogUtils.logClass(OperatorEvaluationComposite.class);
		this.type = type;
		this.action = action;
		this.tenderProjectEntity = action.getTenderProject();
		// The cast assumes the action data holds an EvaluationStep under this key.
		this.evaluationStep = (EvaluationStep) action.getData("evaluationStep");
		setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);

		TitleComposite titleComposite = new TitleComposite(this, SWT.NONE);
		titleComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Title shows the step name with the in-progress label, since this page is only for
		// editing.
		titleComposite.setTitle(evaluationStep.getStepName() + "（" + Messages.Progress_inProgress + "）");
		// The success notice appears only when save returns true; on failure save has already
		// shown its own warning.
		StepCompositeUtils.addTitleLink(titleComposite, null, Messages.Button_save, "icons/btn/blue/save.png", () -> {
			if (save()) {
				MessageDialog.openShortMessage(Messages.Tips_saveSuccess);
			}
		});
		// Completing goes through completeAction so the confirmation and save always come first.
		StepCompositeUtils.addTitleLink(titleComposite, null, "完成评审", "icons/btn/blue/submit.png", this::completeAction);

		ScrolledComposite scrolledComposite = new ScrolledComposite(this, SWT.V_SCROLL | SWT.H_SCROLL);
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		tableComposite = new Composite(scrolledComposite, SWT.NONE);
		tableComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		scrolledComposite.setContent(tableComposite);
		createTable();
		// The minimum size is taken after createTable so the scrollbars match the full grid of
		// rows and columns.
		scrolledComposite.setMinSize(tableComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	/** 表头与各投标人的行，已保存的结果填入录入控件 */
	private void createTable() {
		String tenderId = tenderProjectEntity.getId();
		// Row numbers, input rows and save all follow this list's order.
		supplierList = supplierService.getSupplierOpenBidList(tenderId);
		Map<String, SupplierEvaluationStep> savedMap = new HashMap<String, SupplierEvaluationStep>();
		// Saved results keyed by supplier id; if two share an id, the later one wins.
		for (SupplierEvaluationStep stepResult : supplierEvaluationStepService.getSupplierEvaluationStepByTenderIdAndStepId(tenderId, evaluationStep.getId())) {
			savedMap.put(stepResult.getSupplierId(), stepResult);
		}
		String tips = null;
		List<String> headers = new ArrayList<String>();
		headers.add(Messages.Num);
		headers.add(MessageFormat.format(Messages.NameFormat, I18N.getString("supplierName", tenderProjectEntity.getTenderType())));
		if (type == SCORE) {
			List<String> factorIdList = new ArrayList<String>();
			// Factor ids come back as Objects and are cast to String; a non-String id would throw
			// ClassCastException.
			for (Object factorId : new EvaluationStepFactorService().getFactorIdLsitByStepId(evaluationStep.getId())) {
				factorIdList.add((String) factorId);
			}
			factorList = new EvaluationFactorService().findIds(factorIdList);
			//有下级因素的只是分类，录入其下级因素的得分
			List<String> parentIdList = new ArrayList<String>();
			for (EvaluationFactor factor : factorList) {
				parentIdList.add(factor.getParentId());
			}
			// Keeps only leaf factors: with A, A1 under A and A2 under A, only A1 and A2 get score
			// columns.
			factorList.removeIf(factor -> parentIdList.contains(factor.getId()));
			// If several factors enable a base score, the tip shows the last one's numbers, though
			// setCreditAccessment applies each of them.
			if ("12".equals(evaluationStep.getStepType())) {
				for (EvaluationFactor factor : factorList) {
					CreditParam creditParam = CreditParam.setSerialize(factor.getComputerParams());
					if (creditParam != null && "01".equals(creditParam.getIsSelBaseScore()) && creditParam.getBaseScore() != null) {
						tips = MessageFormat.format("投标人不少于 {0} 家时，信誉得分低于 {1} 分的投标人不再参与评审。",
								ObjectUtils.getObjString(creditParam.getBidderCount()), NumberFormatUtils.format(creditParam.getBaseScore()));
					}
				}
			}
			if ("11".equals(evaluationStep.getStepType())) {
				// Also fills businessFactor, basePrice, businessScoreMap and validSupplierMap that
				// later rows and save rely on.
				tips = calculateBusinessScore();
			}
			// This extra column must be paired with the price label each row adds, or the grid
			// would shift by one cell.
			if (businessFactor != null) {
				headers.add("投标总报价（元）");
			}
			for (EvaluationFactor factor : factorList) {
				// Header shows each factor's allowed range using the same min and max that save
				// checks against.
				headers.add(factor.getFactorName() + "（" + NumberFormatUtils.format(getMinScore(factor)) + "～" + NumberFormatUtils.format(getMaxScore(factor)) + "）");
			}
		} else if (type == VETO) {
			headers.add(Messages.Title_evaluationOpinion);
			headers.add("否决理由");
		} else {
			headers.add("得分合计");
			headers.add("名次");
			// Only the recommend mode fills totalScoreMap, so for other modes it stays empty and
			// the rank map built below is empty.
			totalScoreMap = getTotalScoreMap();
			tips = MessageFormat.format("按之前各步骤的得分之和由高到低排名（任一步骤不合格的不参与推荐），前 {0} 名为中标候选人，名次可调整。", getRecommendNumber());
		}
		// Every row must add exactly one widget per header, because the grid wraps to a new row
		// after that many cells.
		GridLayout layout = new GridLayout(headers.size(), false);
		layout.horizontalSpacing = 12;
		tableComposite.setLayout(layout);
		if (tips != null) {
			Label tipsLabel = new Label(tableComposite, SWT.NONE);
			// The tip spans all columns so it takes a row of its own above the headers.
			tipsLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, headers.size(), 1));
			tipsLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);
			tipsLabel.setText(tips);
		}
		for (String header : headers) {
			Label label = new Label(tableComposite, SWT.NONE);
			label.setText(header);
			label.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		}

		Map<String, BigDecimal> factorScoreMap = new HashMap<String, BigDecimal>();
		if (type == SCORE) {
			for (Supplier supplier : supplierList) {
				// Saved factor results are fetched per supplier with a null user id and keyed as
				// supplierId_factorId.
				for (EvaluationFactorResult factorResult : evaluationFactorResultService.getExpertEvaluationFactorResult(tenderId, evaluationStep.getId(), null, supplier.getId())) {
					factorScoreMap.put(supplier.getId() + "_" + factorResult.getFactorId(), factorResult.getEvaluationScore());
				}
			}
		}
		// Built from the eligible totals only, so excluded suppliers have no computed rank.
		Map<String, Integer> rankMap = EvaluationStepResultComposite.getRankMap(totalScoreMap, true);
		int num = 1;
		for (Supplier supplier : supplierList) {
			// Sequence number starts at 1 and follows supplierList order, not any rank.
			new Label(tableComposite, SWT.NONE).setText(num++ + "");
			new Label(tableComposite, SWT.NONE).setText(ObjectUtils.getObjString(supplier.getSupplierName()));
			SupplierEvaluationStep saved = savedMap.get(supplier.getId());
			List<Object> inputs = new ArrayList<Object>();
			if (type == SCORE) {
				if (businessFactor != null) {
					// Shows the evaluation price and marks suppliers left out of the base price
					// because an earlier step failed them.
					new Label(tableComposite, SWT.NONE).setText(NumberFormatUtils.format(PriceReviewComposite.getEvaluationPrice(supplier.getSupplierOpeningResult()))
							+ (validSupplierMap.containsKey(supplier.getId()) ? "" : "（之前步骤不合格，不参与基准价计算）"));
				}
				for (EvaluationFactor factor : factorList) {
					Text scoreText = newText(80);
					// The business factor shows its computed score; other factors show the score
					// saved earlier for that supplier and factor.
					scoreText.setText(NumberFormatUtils.trim(factor == businessFactor ? businessScoreMap.get(supplier.getId())
							: factorScoreMap.get(supplier.getId() + "_" + factor.getId())));
					// Locked only when a score was computed, so a business factor with no price
					// for this supplier is entered by hand.
					if (factor == businessFactor && businessScoreMap.containsKey(supplier.getId())) {
						scoreText.setEditable(false);
						scoreText.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
					}
					inputs.add(scoreText);
				}
			} else if (type == VETO) {
				Combo accessmentCombo = new Combo(tableComposite, SWT.READ_ONLY);
				accessmentCombo.setItems(ACCESSMENTS);
				// Selects "否决" only when the saved result is "02"; with no saved result the row
				// defaults to "合格".
				accessmentCombo.select(saved != null && "02".equals(saved.getAccessment()) ? 1 : 0);
				Text reasonText = newText(300);
				reasonText.setText(saved != null ? ObjectUtils.getObjString(saved.getSupplierOpinion()) : "");
				inputs.add(accessmentCombo);
				inputs.add(reasonText);
			} else {
				// A null total means the supplier is not eligible for recommendation.
				BigDecimal total = totalScoreMap.get(supplier.getId());
				new Label(tableComposite, SWT.NONE).setText(total == null ? "不参与推荐" : NumberFormatUtils.format(total));
				Text sortText = newText(60);
				// A saved rank takes precedence over the rank computed from totals, so manual
				// changes survive reloading.
				Integer sortNo = saved != null ? saved.getSortNo() : rankMap.get(supplier.getId());
				sortText.setText(total == null || sortNo == null ? "" : sortNo.toString());
				// Disabled rows are skipped by save, which then marks those suppliers "02".
				sortText.setEnabled(total != null);
				inputs.add(sortText);
			}
			inputList.add(inputs);
		}
	}

	/**
	 * 清单评审：本步骤的商务指标设置了计算参数时，按评标办法由有效投标人（之前各步骤都不是不合格）的投标总报价
	 * （同价格评审的评标价）算出评分基准价，再算出各投标人该指标的得分
	 * @return 页面上的提示：评分基准价与计算规则，或不能计算的原因；没有商务指标时为 null
	 */
	private String calculateBusinessScore() {
		BusinessParam param = null;
		for (EvaluationFactor factor : factorList) {
			// The businessFactor check short-circuits once a match is found, so param keeps the
			// first type "10" factor's parameters whose deserialisation is non-null.
			if (businessFactor == null && "10".equals(factor.getFactorType()) && (param = BusinessParam.setSerialize(factor.getComputerParams())) != null) {
				businessFactor = factor;
			}
		}
		if (businessFactor == null) {
			return null;
		}
		String tenderId = tenderProjectEntity.getId();
		// Uses the rule attached to the action when present, otherwise loads it for the project.
		TenderProjectRuleEntity rule = action.getTenderProjectRule() != null ? action.getTenderProjectRule() : new ProjectRuleService().getProjectRule(tenderId);
		// Reuses the totals map only for its keys: a supplier is valid when no earlier step gave
		// it "02".
		validSupplierMap = getTotalScoreMap();
		List<BigDecimal> priceList = new ArrayList<BigDecimal>();
		for (Supplier supplier : supplierList) {
			// Suppliers without an evaluation price are left out of the base price even when
			// valid.
			BigDecimal price = PriceReviewComposite.getEvaluationPrice(supplier.getSupplierOpeningResult());
			if (price != null && validSupplierMap.containsKey(supplier.getId())) {
				priceList.add(price);
			}
		}
		// With no rule the method code is null, which getBasePrice treats as unknown and returns
		// null.
		basePrice = BusinessScoreCalculator.getBasePrice(rule != null ? rule.getEvalMethodType() : null, param.getBasePriceCalculation(), priceList,
				new TenderProjectService().getById(tenderId).getBidPriceLimit());
		if (basePrice == null) {
			// businessScoreMap stays empty here, so every business score field stays editable and
			// this tip explains why.
			return "不能计算评分基准价，请检查评标办法、商务指标的基准价设置、最高限价和有效投标人的投标总报价！";
		}
		// Score decimals come from the project rule, defaulting to 2 when it is absent.
		int scoreRound = rule != null && rule.getScoreRound() != null ? rule.getScoreRoundIntVal() : 2;
		// Scores are computed for every supplier with a price, including those excluded from the
		// base price.
		for (Supplier supplier : supplierList) {
			BigDecimal price = PriceReviewComposite.getEvaluationPrice(supplier.getSupplierOpeningResult());
			if (price != null) {
				businessScoreMap.put(supplier.getId(), BusinessScoreCalculator.getScore(price, basePrice, businessFactor.getFactorScore(), param.getScoreCalculation(), scoreRound));
			}
		}
		String formula = ObjectUtils.getObjString(param.getFormulaContent());
		// The formula text, when present, goes on a second line of the same tip.
		return MessageFormat.format("评分基准价：{0} 元（由有效投标人的投标总报价计算）。", NumberFormatUtils.format(basePrice)) + (formula.isEmpty() ? "" : "\n" + formula);
	}

	/**
	 * Each call fills the next grid cell, so calls must follow the header column order.
	 */
	private Text newText(int width) {
		Text text = new Text(tableComposite, SWT.BORDER);
		GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gridData.widthHint = width;
		text.setLayoutData(gridData);
		return text;
	}

	/** 推荐：各投标人在本步骤之前各步骤的最终得分（没有时为得分）之和，任一步骤不合格的为 null */
	private Map<String, BigDecimal> getTotalScoreMap() {
		Map<String, BigDecimal> map = new HashMap<String, BigDecimal>();
		for (Supplier supplier : supplierList) {
			// Seeded with zero so a supplier with no earlier results still appears eligible with a
			// total of 0.
			map.put(supplier.getId(), BigDecimal.ZERO);
		}
		for (EvaluationStep step : evaluationStepService.getEvaluationStepList(tenderProjectEntity.getId())) {
			// Only steps strictly before this one by sort number count; if either sort number is
			// null the step is skipped.
			if (step.getSortNo() == null || evaluationStep.getSortNo() == null || step.getSortNo() >= evaluationStep.getSortNo()) {
				continue;
			}
			for (SupplierEvaluationStep stepResult : supplierEvaluationStepService.getSupplierEvaluationStepByTenderIdAndStepId(tenderProjectEntity.getId(), step.getId())) {
				BigDecimal total = map.get(stepResult.getSupplierId());
				// Skips results for suppliers not on the list and for those already failed, so a
				// "02" in any earlier step is final.
				if (total == null) {
					continue;
				}
				// Prefers the weighted final score: final 18.5 with raw score 20 adds 18.5.
				BigDecimal score = stepResult.getEvaluationFinalScore() != null ? stepResult.getEvaluationFinalScore() : stepResult.getEvaluationScore();
				// Example: A scores 30 then a final 40 for a total of 70, while B, given "02" in
				// the second step, becomes null.
				if ("02".equals(stepResult.getAccessment())) {
					map.put(stepResult.getSupplierId(), null);
				} else if (score != null) {
					map.put(stepResult.getSupplierId(), total.add(score));
				}
			}
		}
		// Dropping the nulls makes key presence the eligibility test used by createTable,
		// calculateBusinessScore and save.
		map.values().removeIf(value -> value == null);
		return map;
	}

	/** 推荐人数（步骤的入围数量） */
	private int getRecommendNumber() {
		// With no finalist number the count is 0, so in save every eligible rank is marked "02".
		return evaluationStep.getFinalistNumber() != null ? evaluationStep.getFinalistNumber() : 0;
	}

	private static BigDecimal getMinScore(EvaluationFactor factor) {
		// A missing minimum means 0 is the lowest accepted score.
		return factor.getFactorMinScore() != null ? factor.getFactorMinScore() : BigDecimal.ZERO;
	}

	private static BigDecimal getMaxScore(EvaluationFactor factor) {
		// Falls back to the factor's full score; if that is null too, getScore applies no upper
		// bound.
		return factor.getFactorMaxScore() != null ? factor.getFactorMaxScore() : factor.getFactorScore();
	}

	/**
	 * 检查录入并保存结果
	 * @return 录入有误（已提示）或保存失败时为 false
	 */
	private boolean save() {
		String tenderId = tenderProjectEntity.getId();
		// The operator id comes from the action data, otherwise from the logged-in user; it may
		// stay null if neither is set.
		String userId = (String) action.getData("operatorUserId");
		if (userId == null && Constants.USER != null) {
			userId = Constants.USER.getId();
		}
		List<SupplierEvaluationStep> stepResultList = new ArrayList<SupplierEvaluationStep>();
		List<EvaluationFactorResult> factorResultList = new ArrayList<EvaluationFactorResult>();
		// Relies on inputList having been built in supplierList order with one entry per supplier.
		for (int i = 0; i < supplierList.size(); i++) {
			Supplier supplier = supplierList.get(i);
			List<Object> inputs = inputList.get(i);
			SupplierEvaluationStep stepResult = new SupplierEvaluationStep();
			stepResult.setTenderId(tenderId);
			stepResult.setStepId(evaluationStep.getId());
			stepResult.setSupplierId(supplier.getId());
			if (type == SCORE) {
				BigDecimal score = BigDecimal.ZERO;
				BigDecimal finalScore = BigDecimal.ZERO;
				for (int f = 0; f < factorList.size(); f++) {
					EvaluationFactor factor = factorList.get(f);
					// Input f belongs to factor f because createTable added the score fields in
					// factorList order.
					BigDecimal factorScore = getScore((Text) inputs.get(f), getMinScore(factor), getMaxScore(factor));
					// The first invalid entry stops the whole save before anything is written, and
					// focus moves to that field.
					if (factorScore == null) {
						MessageDialog.openWarning(getShell(), MessageFormat.format(Messages.Tips_pleaseEnterTheValid,
								supplier.getSupplierName() + "的" + factor.getFactorName()));
						((Text) inputs.get(f)).setFocus();
						return false;
					}
					EvaluationFactorResult factorResult = new EvaluationFactorResult();
					factorResult.setTenderId(tenderId);
					factorResult.setStepId(evaluationStep.getId());
					factorResult.setUserId(userId);
					factorResult.setSupplierId(supplier.getId());
					factorResult.setFactorId(factor.getId());
					factorResult.setEvaluationScore(factorScore);
					// Weighted by the factor's final weight; the step's final score is the sum of
					// these rounded values.
					factorResult.setEvaluationFinalScore(getFinalScore(factorScore, factor.getFactorFinalWeight()));
					if (factor == businessFactor) {
						// The base price is stored only on the business factor's result rows.
						factorResult.setBasePrice(basePrice);
					}
					factorResultList.add(factorResult);
					score = score.add(factorScore);
					finalScore = finalScore.add(factorResult.getEvaluationFinalScore());
				}
				stepResult.setEvaluationScore(score);
				stepResult.setEvaluationFinalScore(finalScore);
				// Starts as "01"; setCreditAccessment may change it to "02" afterwards.
				stepResult.setAccessment("01");
			} else if (type == VETO) {
				// Index 1 of ACCESSMENTS is the veto choice.
				boolean veto = ((Combo) inputs.get(0)).getSelectionIndex() == 1;
				String reason = ((Text) inputs.get(1)).getText().trim();
				// A reason is required only for a veto; for a pass, any typed reason is still
				// stored.
				if (veto && reason.length() == 0) {
					MessageDialog.openWarning(getShell(), MessageFormat.format(Messages.Tips_required, supplier.getSupplierName() + "的否决理由"));
					((Text) inputs.get(1)).setFocus();
					return false;
				}
				stepResult.setAccessment(veto ? "02" : "01");
				stepResult.setSupplierOpinion(reason);
			} else {
				BigDecimal total = totalScoreMap.get(supplier.getId());
				if (total != null) {
					// Rank bounds are 1 to the number of eligible suppliers: with 4 eligible, 1 to
					// 4 are accepted.
					BigDecimal sortNo = getScore((Text) inputs.get(0), BigDecimal.ONE, new BigDecimal(totalScoreMap.size()));
					// stripTrailingZeros lets "2.0" count as 2 while "2.5" is rejected.
					if (sortNo == null || sortNo.stripTrailingZeros().scale() > 0) {
						MessageDialog.openWarning(getShell(), MessageFormat.format(Messages.Tips_pleaseEnterTheValid, supplier.getSupplierName() + "的名次"));
						((Text) inputs.get(0)).setFocus();
						return false;
					}
					stepResult.setEvaluationScore(total);
					stepResult.setSortNo(sortNo.intValue());
					// Example: with 3 to recommend, rank 3 gives "01" and rank 4 gives "02".
					stepResult.setAccessment(sortNo.intValue() <= getRecommendNumber() ? "01" : "02");
				} else {
					// Ineligible suppliers get "02" with no score or rank.
					stepResult.setAccessment("02");
				}
			}
			stepResultList.add(stepResult);
		}
		if (type == SCORE) {
			// Applies the credit rule before ranking, using the raw step scores just built.
			setCreditAccessment(stepResultList);
			Map<String, BigDecimal> scoreMap = new HashMap<String, BigDecimal>();
			for (SupplierEvaluationStep stepResult : stepResultList) {
				scoreMap.put(stepResult.getSupplierId(), stepResult.getEvaluationFinalScore());
			}
			// Ranks by final weighted score, keyed by supplier id.
			Map<String, Integer> rankMap = EvaluationStepResultComposite.getRankMap(scoreMap, true);
			for (SupplierEvaluationStep stepResult : stepResultList) {
				stepResult.setSortNo(rankMap.get(stepResult.getSupplierId()));
			}
			// Factor results are saved first; if that fails, step results are not written.
			if (!evaluationFactorResultService.saveStepFactorResult(tenderId, evaluationStep.getId(), factorResultList)) {
				MessageDialog.openWarning(getShell(), Messages.Tips_saveFail);
				return false;
			}
		}
		// Step results are written for every mode, each record replacing the row's inputs in one
		// call per step.
		if (!supplierEvaluationStepService.saveStepResult(tenderId, evaluationStep.getId(), stepResultList)) {
			MessageDialog.openWarning(getShell(), Messages.Tips_saveFail);
			return false;
		}
		return true;
	}

	/**
	 * 信誉评审的基准分值：因素的计算参数启用基准分值（01）且投标人不少于规定家数时，
	 * 步骤得分低于基准分值的投标人不合格（不再参与评审）
	 */
	private void setCreditAccessment(List<SupplierEvaluationStep> stepResultList) {
		// Applies only to step type "12", although SCORE mode is also used for type "11".
		if (!"12".equals(evaluationStep.getStepType())) {
			return;
		}
		for (EvaluationFactor factor : factorList) {
			CreditParam creditParam = CreditParam.setSerialize(factor.getComputerParams());
			// A null bidder count applies the rule regardless of supplier count; otherwise fewer
			// results than the count skip it.
			if (creditParam == null || !"01".equals(creditParam.getIsSelBaseScore()) || creditParam.getBaseScore() == null
					|| creditParam.getBidderCount() != null && stepResultList.size() < creditParam.getBidderCount()) {
				continue;
			}
			for (SupplierEvaluationStep stepResult : stepResultList) {
				// Compares the raw step score, not the weighted final score. Example: base 60 with
				// 6 suppliers when 5 are required, a score of 58 becomes "02".
				if (stepResult.getEvaluationScore().compareTo(creditParam.getBaseScore()) < 0) {
					stepResult.setAccessment("02");
				}
			}
		}
	}

	/** 完成评审：保存后步骤与各专家在该步骤的进度为已完成，刷新评审结果 */
	private void completeAction() {
		// Cancelling the confirmation leaves everything untouched.
		if (!MessageDialog.openConfirm(getShell(), MessageFormat.format("确定完成“{0}”的评审吗？完成后不能再修改。", evaluationStep.getStepName()))) {
			return;
		}
		// A failed or invalid save stops completion, so the step is never completed with unsaved
		// inputs.
		if (!save()) {
			return;
		}
		// Completion is delegated with the current time once the save has succeeded.
		StepCompositeUtils.completeStep(getShell(), action, tenderProjectEntity, evaluationStep, null, new Date());
	}

	/** 文本框中的分值，不是数字或不在 min～max 之间时为 null */
	static BigDecimal getScore(Text text, BigDecimal min, BigDecimal max) {
		// Example with min 0 and max 10: "5" gives 5, "12" gives null, and "abc" or an empty field
		// gives null.
		try {
			BigDecimal value = new BigDecimal(text.getText().trim());
			// A null max skips the upper bound, matching getMaxScore when neither limit is set.
			return value.compareTo(min) < 0 || max != null && value.compareTo(max) > 0 ? null : value;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** 按权重（%）折算的得分，没有权重时为原得分；保留 2 位小数 */
	static BigDecimal getFinalScore(BigDecimal score, BigDecimal weight) {
		if (weight == null) {
			return score;
		}
		// Example: score 80 with weight 30 gives 24.00; the weight is a percentage, not a
		// fraction.
		return score.multiply(weight).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
