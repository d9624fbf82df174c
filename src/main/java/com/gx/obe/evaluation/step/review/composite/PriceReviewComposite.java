/*
 * An SWT panel that shows one price-related evaluation step as a table with one row per bidder.
 * The step type picks the columns: types 17, 15 and 13 take operator input, 08 checks prices
 * against the project's price limit, and any other type scores price factors by formula. loadData
 * reloads the bidders, builds the header and editable-column set, runs the step's calculation,
 * then rebuilds the table. getContent and setContent link the table cells to the opening results
 * and the per-step maps. save writes the step's data, and complete checks, confirms, saves and
 * marks the step finished.
 */
package com.gx.obe.evaluation.step.review.composite;

import com.gx.obe.action.bean.Action;
import com.gx.obe.business.entity.SupplierEvaluationStep;
import com.gx.obe.common.widget.composite.TitleComposite;
import com.gx.obe.components.core.Constants;
import com.gx.obe.evaluation.step.composite.StepCompositeUtils;
import com.gx.obe.components.core.I18N;
import com.gx.obe.evaluation.step.form.MultiRoundsPriceEvaluationStepDialog;
import com.gx.obe.formula.PriceParam;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.NumberFormatUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.entity.EvaluationFactorResult;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.SupplierOpeningResult;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.price.BidPriceHisResult;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.BidPriceHisResultService;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.SupplierEvaluationStepService;
import com.gx.obe.web.service.SupplierOpeningResultService;
import com.gx.obe.web.service.SupplierService;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.evaluation.EvaluationFactorResultService;
import com.gx.obe.web.service.evaluation.EvaluationFactorService;
import com.gx.obe.web.service.evaluation.EvaluationStepFactorService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;
import com.swtdesigner.SWTResourceManager;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.editors.KTableCellEditorText;
import de.kupzog.ktable.model.CommonKtableCModel;
import de.kupzog.ktable.renderers.CellAlignmentRender;
import de.kupzog.ktable.renderers.CellContentRender;
import de.kupzog.ktable.renderers.CellEditContentRender;
import de.kupzog.ktable.renderers.CellEditorRender;
import de.kupzog.ktable.renderers.CellRender;
import de.kupzog.ktable.renderers.FixedWrapCellRenderer;
import de.kupzog.ktable.renderers.TextWrapCellRenderer;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 操作员评审的价格类步骤（实时操作，各价格评审动作共用）：投标人为行，按步骤类型显示并由操作员计算或录入，保存后完成步骤。
 * 报价修正（17）录入修正后报价及原因；总价评审（15）确定评标价；多轮报价（13）录入各轮报价；
 * 限价评审（08）评标价超过最高限价的不合格；价格评审（06）按价格因素的公式计算基准价和价格得分。
 * 前面步骤汇总为不合格的投标人在限价、价格评审中为无效报价
 */
public class PriceReviewComposite extends Composite {

	/**
	 * The services are created per panel and called directly on the UI thread whenever data is
	 * loaded or saved.
	 */
	private SupplierService supplierService = new SupplierService();
	private SupplierOpeningResultService supplierOpeningResultService = new SupplierOpeningResultService();
	private SupplierEvaluationStepService supplierEvaluationStepService = new SupplierEvaluationStepService();
	private EvaluationStepService evaluationStepService = new EvaluationStepService();
	private EvaluationFactorService evaluationFactorService = new EvaluationFactorService();
	private EvaluationStepFactorService evaluationStepFactorService = new EvaluationStepFactorService();
	private EvaluationFactorResultService evaluationFactorResultService = new EvaluationFactorResultService();
	private BidPriceHisResultService bidPriceHisResultService = new BidPriceHisResultService();

	private Action action;
	private TenderProjectEntity tenderProjectEntity;
	private TenderProjectRuleEntity tenderProjectRuleEntity;
	private EvaluationStep evaluationStep;
	private String stepType;

	private TitleComposite titleComposite;
	private Composite tableComposite;
	private KTable resultKTable;
	private CommonKtableCModel commKTableModel;

	/**
	 * Reassigned on every loadData. Row r of the table body maps to supplierList.get(r minus the
	 * fixed row count), so the list order is the row order.
	 */
	private List<Supplier> supplierList = new ArrayList<Supplier>();
	/** 表头（第 0 列为投标人） */
	private List<String> columnList = new ArrayList<String>();
	/** 可录入的列 */
	private Set<Integer> editColumnSet = new HashSet<Integer>();
	/** 前面步骤汇总为不合格的投标人 */
	private Set<String> invalidSupplierSet = new HashSet<String>();

	/** 多轮报价：轮数，各投标人各轮的报价 */
	private int rounds;
	/**
	 * Keyed by supplier id. Each array has length rounds, and index i holds round i+1, with null
	 * where nothing has been entered yet.
	 */
	private Map<String, BigDecimal[]> roundPriceMap = new HashMap<String, BigDecimal[]>();
	/** 限价评审：各投标人的结论 01 合格 02 不合格 */
	private Map<String, String> accessmentMap = new HashMap<String, String>();
	/** 价格评审：各价格因素各投标人的得分与基准价，汇总得分与排名 */
	private Map<EvaluationFactor, Map<String, BigDecimal>> factorScoreMap = new LinkedHashMap<EvaluationFactor, Map<String, BigDecimal>>();
	/**
	 * Filled together with factorScoreMap in calculatePriceScore. A factor's entry is whatever the
	 * calculator reported as its base price, which may be null.
	 */
	private Map<EvaluationFactor, BigDecimal> basePriceMap = new HashMap<EvaluationFactor, BigDecimal>();
	/**
	 * Total price score per supplier, summed over all formula factors. Only suppliers that got at
	 * least one factor score appear here.
	 */
	private Map<String, BigDecimal> scoreMap = new HashMap<String, BigDecimal>();
	/**
	 * Derived from scoreMap by getRankMap, so it holds the same supplier ids.
	 */
	private Map<String, Integer> rankMap = new HashMap<String, Integer>();

	/**
	 * @param action 实时评审动作：带项目（标段）、评标规则与数据 evaluationStep、expertEvaluationListener
	 */
	public PriceReviewComposite(Composite parent, Action action, int style) {
		super(parent, style);
		LogUtils.logClass(PriceReviewComposite.class);
		this.action = action;
		this.tenderProjectEntity = action.getTenderProject();
		// The action must carry an EvaluationStep under the "evaluationStep" key, or reading its
		// step type on the next line fails.
		this.evaluationStep = (EvaluationStep) action.getData("evaluationStep");
		this.stepType = evaluationStep.getStepType();
		// Falls back to loading the rule by project id when the action has none. The rule is later
		// read only for the score rounding in calculatePriceScore.
		this.tenderProjectRuleEntity = action.getTenderProjectRule() != null ? action.getTenderProjectRule()
				: new ProjectRuleService().getProjectRule(tenderProjectEntity.getId());
		titleComposite = StepCompositeUtils.createTitleComposite(this);
		titleComposite.setTitle(evaluationStep.getStepName());
		// Refresh simply reruns loadData, which discards unsaved edits because all maps and the
		// table are rebuilt from the services.
		StepCompositeUtils.addRefreshLink(titleComposite, null, this::loadData);
		// A separate Save link exists only for the input step types. For calculated types, saving
		// happens only inside complete.
		if (isInputStep()) {
			StepCompositeUtils.addTitleLink(titleComposite, null, Messages.Button_save, "icons/btn/blue/save.png", () -> {
				if (save()) {
					MessageDialog.openInformation(getShell(), "保存成功！");
				}
			});
		}
		StepCompositeUtils.addTitleLink(titleComposite, null, "完成评审", "icons/btn/green/ok.png", this::complete);

		tableComposite = new Composite(this, SWT.NONE);
		tableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout tableLayout = new GridLayout(1, false);
		tableLayout.marginHeight = 5;
		tableComposite.setLayout(tableLayout);
		tableComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));

		// Must run after tableComposite is created, because drawKTable adds the table to it.
		loadData();
	}

	/** 由操作员录入的步骤（报价修正、总价评审、多轮报价），其他由计算得出 */
	private boolean isInputStep() {
		// These three types are also the only ones that put columns into editColumnSet, so only
		// they ever open a cell editor.
		return "17".equals(stepType) || "15".equals(stepType) || "13".equals(stepType);
	}

	/** 读取投标人、开标结果和前面步骤的结果，计算并显示 */
	private void loadData() {
		String tenderId = tenderProjectEntity.getId();
		// Reloads the project entity so that values such as the bid price limit reflect the latest
		// saved state on every refresh.
		tenderProjectEntity = new TenderProjectService().getById(tenderId);
		supplierList = supplierService.getSupplierOpenBidList(tenderId);
		invalidSupplierSet = getInvalidSupplierSet();
		columnList.clear();
		editColumnSet.clear();
		// Column 0 is always the supplier name, and the index of each later column matches the col
		// values handled in getContent and setContent.
		columnList.add(MessageFormat.format(Messages.NameFormat, I18N.getString("supplierName", tenderProjectEntity.getTenderType())));
		if ("17".equals(stepType)) {
			columnList.add("投标报价（元）");
			columnList.add("修正后报价（元）");
			columnList.add("修正原因");
			editColumnSet.add(2);
			editColumnSet.add(3);
		} else if ("15".equals(stepType)) {
			columnList.add("投标报价（元）");
			columnList.add("修正后报价（元）");
			columnList.add(Messages.EvaluationPrice + "（元）");
			editColumnSet.add(3);
		} else if ("13".equals(stepType)) {
			// Must run before the loop below, because it sets rounds, which decides how many round
			// columns are added. With 3 rounds, columns 1 to 3 are editable and column 4 shows the
			// final price.
			loadRoundPrice();
			for (int i = 1; i <= rounds; i++) {
				columnList.add(getRoundName(i));
				editColumnSet.add(i);
			}
			columnList.add("最终报价（元）");
		} else if ("08".equals(stepType)) {
			columnList.add(Messages.EvaluationPrice + "（元）");
			columnList.add("最高限价（元）");
			columnList.add("评审结果");
			// Column 3 (the result) is widened to 240 in drawKTable.
			calculateLimitPrice();
		} else {
			columnList.add(Messages.EvaluationPrice + "（元）");
			columnList.add("基准价（元）");
			columnList.add("价格得分");
			columnList.add("排名");
			// Any step type not matched above falls into this scoring branch, although
			// checkComplete only applies its price checks to type 06.
			calculatePriceScore();
		}
		// Drawing comes last so that the content callbacks read the maps just filled.
		drawKTable();
	}

	/** 评标价：总价评审确定的评标价，没有时为修正后报价，再没有时为投标报价 */
	static BigDecimal getEvaluationPrice(SupplierOpeningResult result) {
		// A null opening result gives null, which the limit and scoring steps treat as having no
		// price.
		if (result == null) {
			return null;
		}
		// A stored evaluation price wins. Otherwise the choice is left to the result's getBidPrice
		// overload, which is given the final bid price.
		return result.getEvaluationPrice() != null ? result.getEvaluationPrice() : result.getBidPrice(result.getFinalBidPrice());
	}

	/** 排在本步骤前的步骤中汇总为不合格（02）的投标人 */
	private Set<String> getInvalidSupplierSet() {
		Set<String> set = new HashSet<String>();
		Set<String> beforeStepIds = new HashSet<String>();
		for (EvaluationStep step : evaluationStepService.getEvaluationStepList(tenderProjectEntity.getId())) {
			// Steps without a sort number are never counted as earlier. The comparison is strict,
			// so a step with the same sort number as this one is not included.
			if (step.getSortNo() != null && evaluationStep.getSortNo() != null && step.getSortNo() < evaluationStep.getSortNo()) {
				beforeStepIds.add(step.getId());
			}
		}
		for (SupplierEvaluationStep stepResult : supplierEvaluationStepService.getSupplierEvaluationStepByTenderId(tenderProjectEntity.getId())) {
			// One "02" result in any earlier step is enough to mark the supplier invalid, whatever
			// its other step results say.
			if (beforeStepIds.contains(stepResult.getStepId()) && "02".equals(stepResult.getAccessment())) {
				set.add(stepResult.getSupplierId());
			}
		}
		return set;
	}

	/** 多轮报价：各投标人已保存的各轮报价，没有第一轮时以投标报价为第一轮 */
	private void loadRoundPrice() {
		// The round count comes from the step's parameters and defaults to 2 when unset.
		rounds = evaluationStep.getEvaluationParamByKey(MultiRoundsPriceEvaluationStepDialog.PARAM_BID_PRICE_ROUNDS, Integer.class, 2);
		roundPriceMap.clear();
		for (Supplier supplier : supplierList) {
			BigDecimal[] prices = new BigDecimal[rounds];
			// The opening bid price seeds round 1, so round 1 is filled even before any history
			// exists. A stored round-1 history record then overwrites it.
			prices[0] = supplier.getSupplierOpeningResult().getBidPrice();
			for (BidPriceHisResult his : bidPriceHisResultService.getBidPriceHisResultList(tenderProjectEntity.getId(), null, supplier.getId())) {
				// History rounds outside 1..rounds are ignored. For example, with 3 rounds and
				// stored rounds 2 and 5, only index 1 is filled, and index 2 stays null unless
				// entered.
				if (his.getBidPriceRound() != null && his.getBidPriceRound() >= 1 && his.getBidPriceRound() <= rounds) {
					prices[his.getBidPriceRound() - 1] = his.getBidPrice();
				}
			}
			roundPriceMap.put(supplier.getId(), prices);
		}
	}

	private static String getRoundName(int round) {
		return round == 1 ? "首轮报价（元）" : MessageFormat.format("第{0}轮报价（元）", round);
	}

	/** 多轮报价的最终报价：最后一轮已录入的报价 */
	private static BigDecimal getLastPrice(BigDecimal[] prices) {
		// Scans from the last round back. For [100, 95, null] it returns 95, and an all-null array
		// gives null.
		for (int i = prices.length - 1; i >= 0; i--) {
			if (prices[i] != null) {
				return prices[i];
			}
		}
		return null;
	}

	/** 限价评审：有效投标人的评标价不超过最高限价的合格，超过的不合格 */
	private void calculateLimitPrice() {
		accessmentMap.clear();
		BigDecimal limit = tenderProjectEntity.getBidPriceLimit();
		for (Supplier supplier : supplierList) {
			BigDecimal price = getEvaluationPrice(supplier.getSupplierOpeningResult());
			// Skipped suppliers get no entry, so getContent shows an empty result (or "无效报价" if
			// invalid) and save writes nothing for them.
			if (invalidSupplierSet.contains(supplier.getId()) || limit == null || price == null) {
				continue;
			}
			// A price equal to the limit passes. With a limit of 1,000,000, a price of 1,000,000
			// gives "01" and 1,000,001 gives "02".
			accessmentMap.put(supplier.getId(), price.compareTo(limit) <= 0 ? "01" : "02");
		}
	}

	/** 价格评审：各价格因素按公式由有效投标人的评标价计算得分，汇总得分为各因素得分之和，按得分排名 */
	private void calculatePriceScore() {
		String tenderId = tenderProjectEntity.getId();
		factorScoreMap.clear();
		basePriceMap.clear();
		scoreMap.clear();
		// Only valid suppliers with a price take part in the formulas. Its LinkedHashMap keeps
		// supplier list order for the calculator.
		Map<String, BigDecimal> priceMap = new LinkedHashMap<String, BigDecimal>();
		for (Supplier supplier : supplierList) {
			BigDecimal price = getEvaluationPrice(supplier.getSupplierOpeningResult());
			if (!invalidSupplierSet.contains(supplier.getId()) && price != null) {
				priceMap.put(supplier.getId(), price);
			}
		}
		//性价比法的评审得分：打分步骤（05），另加资信步骤（12）的汇总得分
		Map<String, BigDecimal> reviewScoreMap = new HashMap<String, BigDecimal>();
		// Scores from type 05 and type 12 steps are summed per supplier over all steps of that
		// type, not only the earlier ones. Results without a score are skipped.
		Map<String, BigDecimal> creditScoreMap = new HashMap<String, BigDecimal>();
		Map<String, String> stepTypeMap = new HashMap<String, String>();
		for (EvaluationStep step : evaluationStepService.getEvaluationStepList(tenderId)) {
			stepTypeMap.put(step.getId(), step.getStepType());
		}
		for (SupplierEvaluationStep stepResult : supplierEvaluationStepService.getSupplierEvaluationStepByTenderId(tenderId)) {
			String type = stepTypeMap.get(stepResult.getStepId());
			if (stepResult.getEvaluationScore() == null) {
				continue;
			}
			if ("05".equals(type)) {
				reviewScoreMap.merge(stepResult.getSupplierId(), stepResult.getEvaluationScore(), BigDecimal::add);
			} else if ("12".equals(type)) {
				creditScoreMap.merge(stepResult.getSupplierId(), stepResult.getEvaluationScore(), BigDecimal::add);
			}
		}
		// Rounding defaults to 2 decimal places when no project rule is available.
		int scoreRound = tenderProjectRuleEntity != null ? tenderProjectRuleEntity.getScoreRoundIntVal() : 2;
		//本步骤评审的因素中设置了价格公式的
		List<String> factorIdList = new ArrayList<String>();
		// The step's factor ids come back as objects and are turned into strings for the lookup.
		for (Object factorId : evaluationStepFactorService.getFactorIdLsitByStepId(evaluationStep.getId())) {
			factorIdList.add(ObjectUtils.getObjString(factorId));
		}
		for (EvaluationFactor factor : evaluationFactorService.findIds(factorIdList)) {
			PriceParam priceParam = PriceParam.deserializePriceParam(factor.getComputerParams());
			// A factor without a formula adds nothing, so if none has one factorScoreMap stays
			// empty and checkComplete blocks completion for type 06.
			if (StringUtils.isEmpty(priceParam.getFormula())) {
				continue;
			}
			// Each factor gets its own copy of the review scores, so adding credit scores for one
			// factor does not affect the next one.
			Map<String, BigDecimal> xjbScoreMap = new HashMap<String, BigDecimal>(reviewScoreMap);
			// When the factor's xjb score type is "02", the type 12 totals are added to the type
			// 05 totals. For example, 60 plus 15 gives 75 for that supplier.
			if ("02".equals(priceParam.getCalculationParam().getXjbScoreType())) {
				for (Map.Entry<String, BigDecimal> entry : creditScoreMap.entrySet()) {
					xjbScoreMap.merge(entry.getKey(), entry.getValue(), BigDecimal::add);
				}
			}
			// A new calculator per factor. getBasePrice is read right after calculate, because the
			// base price is only known once the prices have been processed.
			PriceScoreCalculator calculator = new PriceScoreCalculator(priceParam, scoreRound);
			Map<String, BigDecimal> factorScores = calculator.calculate(priceMap, xjbScoreMap);
			factorScoreMap.put(factor, factorScores);
			basePriceMap.put(factor, calculator.getBasePrice());
			for (Map.Entry<String, BigDecimal> entry : factorScores.entrySet()) {
				// Totals add up across factors. A supplier scored 30 by one factor and 10 by
				// another ends up with 40.
				scoreMap.merge(entry.getKey(), entry.getValue(), BigDecimal::add);
			}
		}
		rankMap = getRankMap(scoreMap);
	}

	/** 名次：得分高的在前，得分相同的名次相同 */
	static Map<String, Integer> getRankMap(Map<String, BigDecimal> scoreMap) {
		// Rank is 1 plus the count of strictly higher scores. Scores 90, 85, 85, 80 give ranks 1,
		// 2, 2, 4, so tied suppliers share a rank and the next rank is skipped.
		Map<String, Integer> map = new HashMap<String, Integer>();
		for (Map.Entry<String, BigDecimal> entry : scoreMap.entrySet()) {
			int rank = 1;
			for (BigDecimal other : scoreMap.values()) {
				if (other.compareTo(entry.getValue()) > 0) {
					rank++;
				}
			}
			map.put(entry.getKey(), rank);
		}
		return map;
	}

	/** 单元格显示的内容 */
	private String getContent(Supplier supplier, int col) {
		SupplierOpeningResult result = supplier.getSupplierOpeningResult();
		if (col == 0) {
			return ObjectUtils.getObjString(supplier.getSupplierName());
		}
		// Types 17 and 15 share columns 1 and 2. Column 3 is the reason text for 17 and the
		// evaluation price for 15.
		if ("17".equals(stepType) || "15".equals(stepType)) {
			if (col == 1) {
				return NumberFormatUtils.format(result.getBidPrice());
			} else if (col == 2) {
				return NumberFormatUtils.format(result.getFinalBidPrice());
			} else if ("17".equals(stepType)) {
				return ObjectUtils.getObjString(result.getModifyReason());
			}
			return NumberFormatUtils.format(getEvaluationPrice(result));
		}
		if ("13".equals(stepType)) {
			BigDecimal[] prices = roundPriceMap.get(supplier.getId());
			// Columns up to rounds show the stored round, and the column after them shows the last
			// entered round.
			return NumberFormatUtils.format(col <= rounds ? prices[col - 1] : getLastPrice(prices));
		}
		// Column 1 is answered before this flag is checked, so invalid suppliers still show their
		// evaluation price.
		boolean invalid = invalidSupplierSet.contains(supplier.getId());
		if (col == 1) {
			return NumberFormatUtils.format(getEvaluationPrice(result));
		}
		if ("08".equals(stepType)) {
			if (col == 2) {
				return NumberFormatUtils.format(tenderProjectEntity.getBidPriceLimit());
			}
			String accessment = accessmentMap.get(supplier.getId());
			// An invalid supplier shows "无效报价" even though it has no entry in accessmentMap.
			return invalid ? "无效报价" : "01".equals(accessment) ? "合格" : "02".equals(accessment) ? "不合格（超过最高限价）" : "";
		}
		// For invalid suppliers in the scoring view, the base price and rank cells stay blank and
		// only the score column carries the marker.
		if (invalid) {
			return col == 3 ? "无效报价" : "";
		}
		if (col == 2) {
			// The base price cell is the same for every row: all non-null factor base prices
			// joined with "；".
			List<String> basePrices = new ArrayList<String>();
			for (BigDecimal basePrice : basePriceMap.values()) {
				if (basePrice != null) {
					basePrices.add(NumberFormatUtils.format(basePrice));
				}
			}
			return String.join("；", basePrices);
		} else if (col == 3) {
			return NumberFormatUtils.format(scoreMap.get(supplier.getId()));
		}
		// Suppliers with no score have no rank and show an empty cell.
		Integer rank = rankMap.get(supplier.getId());
		return rank != null ? "第" + rank + "名" : "";
	}

	/** 录入的内容存入开标结果或各轮报价 */
	private void setContent(Supplier supplier, int col, String text) {
		SupplierOpeningResult result = supplier.getSupplierOpeningResult();
		// The reason column stores raw text and skips number parsing.
		if ("17".equals(stepType) && col == 3) {
			result.setModifyReason(text);
			return;
		}
		// Commas are removed before parsing, so "1,234.50" becomes 1234.50. Empty text becomes
		// null and clears the stored value.
		BigDecimal value = StringUtils.isEmpty(text) ? null : ObjectUtils.getObjBigDecimal(text.replace(",", ""));
		// Non-empty text that does not parse is dropped, and the previous value stays in place.
		if (StringUtils.isNotEmpty(text) && value == null) {
			return;
		}
		if ("17".equals(stepType)) {
			result.setFinalBidPrice(value);
		} else if ("15".equals(stepType)) {
			result.setEvaluationPrice(value);
		} else if ("13".equals(stepType)) {
			// The cell's column maps to round index col-1, so column 1 edits round 1.
			roundPriceMap.get(supplier.getId())[col - 1] = value;
		}
	}

	private void drawKTable() {
		// Every reload disposes the previous table and builds a fresh one, so the models and
		// callbacks always match the current columns.
		if (resultKTable != null && !resultKTable.isDisposed()) {
			resultKTable.dispose();
		}
		resultKTable = new KTable(tableComposite, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		resultKTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// The body row count equals the number of suppliers, and the receiveContent callback below
		// treats row 0 as the header.
		commKTableModel = new CommonKtableCModel(resultKTable, 1, 1, supplierList.size(), columnList.size() - 1);
		commKTableModel.setContentRowHeight(Constants.ROW_HIGHT);
		commKTableModel.setColumnWidth(0, 260);
		for (int i = 1; i < columnList.size(); i++) {
			// Column 3 is widened to 240 only for types 17 and 08, where it holds reason or result
			// text. All other data columns are 150 wide.
			commKTableModel.setColumnWidth(i, "17".equals(stepType) && i == 3 || "08".equals(stepType) && i == 3 ? 240 : 150);
		}
		commKTableModel.setCellContentRender(new CellContentRender() {
			@Override
			public Object receiveContent(int row, int col) {
				if (row == 0) {
					return columnList.get(col);
				}
				// Body rows subtract the fixed row count to get the supplier index, the same
				// offset the edit callback uses.
				return getContent(supplierList.get(row - commKTableModel.getFixedRowCount()), col);
			}
		});
		commKTableModel.setCellRender(new CellRender() {
			@Override
			public Object receiveCellRender(int row, int col) {
				if (commKTableModel.isFixedCell(col, row)) {
					return new FixedWrapCellRenderer();
				}
				return new TextWrapCellRenderer();
			}
		});
		// One text editor instance is shared by every editable cell. Single-click editing lets the
		// operator type straight into a cell.
		final KTableCellEditorText text = new KTableCellEditorText();
		text.setSingleClickEdit(true);
		commKTableModel.setCellEditorRender(new CellEditorRender() {
			@Override
			public Object receiveCellEditor(int row, int col) {
				// Returning null makes a cell read-only. Only body rows in editColumnSet get the
				// editor.
				return row >= commKTableModel.getFixedRowCount() && editColumnSet.contains(col) ? text : null;
			}
		});
		commKTableModel.setCellEditContentRender(new CellEditContentRender() {
			@Override
			public void receiveContent(int row, int col, Object content) {
				// Null edits and header cells are ignored. Entered text is trimmed before
				// setContent parses it.
				if (content == null || commKTableModel.isFixedCell(col, row)) {
					return;
				}
				setContent(supplierList.get(row - commKTableModel.getFixedRowCount()), col, content.toString().trim());
			}
		});
		commKTableModel.setCellAlignmentRender(new CellAlignmentRender() {
			@Override
			public int receiveCellAlignment(int row, int col) {
				if (row < commKTableModel.getFixedRowCount()) {
					// Packs two alignment values, the second shifted left by three bits. Header
					// cells center both, while body cells left-align only the supplier name
					// column.
					return SWT.CENTER | SWT.CENTER << 3;
				}
				return (col == 0 ? SWT.LEFT : SWT.CENTER) | SWT.CENTER << 3;
			}
		});
		resultKTable.setModel(commKTableModel);
		tableComposite.layout(true);
	}

	/**
	 * 保存本步骤的结果
	 * @return 是否保存成功
	 */
	private boolean save() {
		// Closing an open editor first lets its pending text reach setContent before the models
		// are read.
		if (resultKTable != null && !resultKTable.isDisposed()) {
			resultKTable.closeCellEditor();
		}
		// Later saves still run after a failure, since each result is ANDed into success rather
		// than returned early, so a partial save reports failure only once at the end.
		boolean success = true;
		String tenderId = tenderProjectEntity.getId();
		List<SupplierOpeningResult> resultList = new ArrayList<SupplierOpeningResult>();
		for (Supplier supplier : supplierList) {
			resultList.add(supplier.getSupplierOpeningResult());
		}
		if ("17".equals(stepType)) {
			// A batch counts as successful only when the number of saved rows equals the number of
			// suppliers. Only the named properties are written.
			success = supplierOpeningResultService.batchSaveOrUpdate(resultList, new String[] { "finalBidPrice", "modifyReason" }) == resultList.size();
		} else if ("15".equals(stepType)) {
			success = supplierOpeningResultService.batchSaveOrUpdate(resultList, new String[] { "evaluationPrice" }) == resultList.size();
		} else if ("13".equals(stepType)) {
			for (Supplier supplier : supplierList) {
				BigDecimal[] prices = roundPriceMap.get(supplier.getId());
				// Existing history is keyed by round number, so an edited round updates its record
				// instead of adding a duplicate.
				Map<Integer, BidPriceHisResult> hisMap = new HashMap<Integer, BidPriceHisResult>();
				for (BidPriceHisResult his : bidPriceHisResultService.getBidPriceHisResultList(tenderId, null, supplier.getId())) {
					hisMap.put(his.getBidPriceRound(), his);
				}
				for (int i = 0; i < rounds; i++) {
					BidPriceHisResult his = hisMap.get(i + 1);
					// Rounds that are empty and were never stored are skipped. A stored round
					// cleared in the table is still saved with a null price.
					if (prices[i] == null && his == null) {
						continue;
					}
					if (his == null) {
						his = new BidPriceHisResult();
						his.setTenderId(tenderId);
						his.setSupplierId(supplier.getId());
						his.setBidPriceRound(i + 1);
					}
					// The stored round name is the column title without the currency suffix.
					his.setRoundName(getRoundName(i + 1).replace("（元）", ""));
					his.setBidPrice(prices[i]);
					success &= bidPriceHisResultService.saveOrUpdate(his);
				}
				// The final bid price is set to the last entered round and then written for all
				// suppliers in one batch.
				supplier.getSupplierOpeningResult().setFinalBidPrice(getLastPrice(prices));
			}
			success &= supplierOpeningResultService.batchSaveOrUpdate(resultList, new String[] { "finalBidPrice" }) == resultList.size();
		} else if ("08".equals(stepType)) {
			for (Supplier supplier : supplierList) {
				String accessment = accessmentMap.get(supplier.getId());
				// Only suppliers judged in calculateLimitPrice are saved. Failures get a fixed
				// opinion text.
				if (accessment != null) {
					success &= saveStepResult(supplier.getId(), null, accessment, null, "02".equals(accessment) ? "报价超过最高限价" : null);
				}
			}
		} else {
			// Factor results are attributed to the logged-in user when there is one, and to null
			// otherwise.
			String userId = Constants.USER != null ? Constants.USER.getId() : null;
			for (Map.Entry<EvaluationFactor, Map<String, BigDecimal>> entry : factorScoreMap.entrySet()) {
				for (Map.Entry<String, BigDecimal> score : entry.getValue().entrySet()) {
					// Existing results are matched by factor id, and the last match wins. Without
					// a match a new record is created, so saving twice updates the same row.
					List<EvaluationFactorResult> oldList = evaluationFactorResultService.getExpertEvaluationFactorResult(tenderId, evaluationStep.getId(), null, score.getKey());
					EvaluationFactorResult factorResult = new EvaluationFactorResult();
					for (EvaluationFactorResult old : oldList) {
						if (entry.getKey().getId().equals(old.getFactorId())) {
							factorResult = old;
						}
					}
					factorResult.setTenderId(tenderId);
					factorResult.setStepId(evaluationStep.getId());
					factorResult.setUserId(userId);
					factorResult.setSupplierId(score.getKey());
					factorResult.setFactorId(entry.getKey().getId());
					// Every supplier row for a factor gets that factor's base price, next to its
					// own score as both the evaluation score and the final score.
					factorResult.setBasePrice(basePriceMap.get(entry.getKey()));
					factorResult.setEvaluationScore(score.getValue());
					factorResult.setEvaluationFinalScore(score.getValue());
					success &= evaluationFactorResultService.saveOrUpdate(factorResult);
				}
			}
			// The step summary stores the total score and the rank as the sort number, with no
			// pass/fail value.
			for (Map.Entry<String, BigDecimal> score : scoreMap.entrySet()) {
				success &= saveStepResult(score.getKey(), score.getValue(), null, rankMap.get(score.getKey()), null);
			}
		}
		if (!success) {
			MessageDialog.openWarning(getShell(), Messages.Tips_saveFail);
		}
		return success;
	}

	/** 保存投标人在本步骤的汇总结果 */
	private boolean saveStepResult(String supplierId, BigDecimal score, String accessment, Integer sortNo, String opinion) {
		SupplierEvaluationStep stepResult = null;
		// Looks for the supplier's existing result in this step, where the last match wins.
		// Otherwise a new record is keyed by tender, step and supplier.
		for (SupplierEvaluationStep old : supplierEvaluationStepService.getSupplierEvaluationStepByTenderIdAndStepId(tenderProjectEntity.getId(), evaluationStep.getId())) {
			if (supplierId.equals(old.getSupplierId())) {
				stepResult = old;
			}
		}
		if (stepResult == null) {
			stepResult = new SupplierEvaluationStep();
			stepResult.setTenderId(tenderProjectEntity.getId());
			stepResult.setStepId(evaluationStep.getId());
			stepResult.setSupplierId(supplierId);
		}
		// All five fields are overwritten, so any argument passed as null clears the stored value.
		// A type 08 save, for example, writes a null score.
		stepResult.setEvaluationScore(score);
		stepResult.setEvaluationFinalScore(score);
		stepResult.setAccessment(accessment);
		stepResult.setSortNo(sortNo);
		stepResult.setSupplierOpinion(opinion);
		return supplierEvaluationStepService.saveOrUpdate(stepResult);
	}

	/** 完成评审：检查结果齐全，保存，步骤及各专家在本步骤的进度为完成（02），通知结果页刷新 */
	private void complete() {
		// Closes the editor before checking, so the checks see the value that was just typed.
		if (resultKTable != null && !resultKTable.isDisposed()) {
			resultKTable.closeCellEditor();
		}
		// The checks run before the confirmation dialog, so incomplete data is reported without
		// asking.
		String message = checkComplete();
		if (message != null) {
			MessageDialog.openWarning(getShell(), message);
			return;
		}
		if (!MessageDialog.openConfirm(getShell(), "确认完成[" + evaluationStep.getStepName() + "]吗？完成后不能再修改。")) {
			return;
		}
		// A failed save stops completion, and save has already shown the failure warning.
		if (!save()) {
			return;
		}
		// The step is marked finished only after a successful save, with status code "03" passed
		// through to StepCompositeUtils.completeStep.
		StepCompositeUtils.completeStep(getShell(), action, tenderProjectEntity, evaluationStep, "03", null);
	}

	/** 完成前的检查，有不齐全的时为提示 */
	private String checkComplete() {
		// Returns the first problem found in supplier order, so only one message is shown at a
		// time.
		for (Supplier supplier : supplierList) {
			if ("13".equals(stepType)) {
				// Multi-round steps need every round filled for every supplier, including invalid
				// ones.
				for (BigDecimal price : roundPriceMap.get(supplier.getId())) {
					if (price == null) {
						return "请录入[" + supplier.getSupplierName() + "]各轮的报价！";
					}
				}
			} else if (("08".equals(stepType) || "06".equals(stepType)) && !invalidSupplierSet.contains(supplier.getId())
					&& getEvaluationPrice(supplier.getSupplierOpeningResult()) == null) {
				return "[" + supplier.getSupplierName() + "]没有评标价！";
			}
		}
		// The limit check comes after the per-supplier checks, so a missing evaluation price is
		// reported before a missing limit.
		if ("08".equals(stepType) && tenderProjectEntity.getBidPriceLimit() == null) {
			return "未设置最高限价，请在评标步骤中设置！";
		}
		// An empty factor map means no factor of this step had a price formula.
		if ("06".equals(stepType) && factorScoreMap.isEmpty()) {
			return "本步骤没有设置了价格公式的价格因素！";
		}
		return null;
	}

	/**
	 * SWT normally rejects subclasses of its widgets. This override allows the Composite subclass.
	 */
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
