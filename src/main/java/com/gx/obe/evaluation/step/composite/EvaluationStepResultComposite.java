/*
 * Shows one evaluation step's results in a Grid whose columns are disposed and rebuilt on every
 * load according to resultType. SIGN and WASTE use experts as rows, ROUND uses bidders with one
 * column per bid round, and every other type uses bidders with one column per participating expert
 * followed by summary columns. If supplier_evaluation_step already has rows for the step, the
 * summary cells show those stored results. Otherwise the summaries are computed here from the
 * experts' results through getMajorityAccessment, getAverageScore or a sum of ranks, and then
 * ranked with getRankMap. getStepExpertList decides which experts take part, and its size is the
 * count each computed summary waits for.
 */
package com.gx.obe.evaluation.step.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.action.bean.Action;
import com.gx.obe.business.entity.SupplierEvaluationStep;
import com.gx.obe.common.widget.composite.TitleComposite;
import com.gx.obe.components.core.Constants;
import com.gx.obe.components.core.I18N;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.DateUtils;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.NumberFormatUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.EvaluationFactorResult;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.entity.expert.ExpertEvaluationResult;
import com.gx.obe.web.entity.price.BidPriceHisResult;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.BidPriceHisResultService;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.SupplierEvaluationStepService;
import com.gx.obe.web.service.SupplierService;
import com.gx.obe.web.service.evaluation.EvaluationFactorResultService;
import com.gx.obe.web.service.evaluation.EvaluationGroupService;
import com.gx.obe.web.service.expert.ExpertEvaluationResultService;
import com.gx.obe.web.service.expert.ExpertService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * 评审步骤的结果（各步骤结果动作共用）：投标人为行，参评专家为列，显示各专家在该步骤的评审结果及汇总结果，
 * 专家签到与废标以专家为行，多轮报价以各轮为列。
 * 专家的结果由专家端写入同一数据库；步骤汇总后（supplier_evaluation_step 有该步骤的结果）显示汇总的结果，
 * 否则按各专家的结果计算：通过性少数服从多数，打分取平均分，推荐按名次之和
 */
public class EvaluationStepResultComposite extends Composite {

	/** 结果类型：专家签到 */
	public static final int SIGN = 1;

	/** 结果类型：通过性评审（合格、不合格） */
	public static final int PASS = 2;

	/** 结果类型：打分 */
	public static final int SCORE = 3;

	/** 结果类型：价格评审（打分，另有基准价） */
	public static final int PRICE = 4;

	/** 结果类型：推荐（专家给出名次） */
	public static final int SORT = 5;

	/** 结果类型：专家的意见 */
	public static final int OPINION = 6;

	/** 结果类型：多轮报价 */
	public static final int ROUND = 7;

	/** 结果类型：废标（专家是否同意废标） */
	public static final int WASTE = 8;

	private ExpertService expertService = new ExpertService();

	private SupplierService supplierService = new SupplierService();

	private ExpertEvaluationResultService expertEvaluationResultService = new ExpertEvaluationResultService();

	private SupplierEvaluationStepService supplierEvaluationStepService = new SupplierEvaluationStepService();

	private EvaluationFactorResultService evaluationFactorResultService = new EvaluationFactorResultService();

	private EvaluationGroupService evaluationGroupService = new EvaluationGroupService();

	private BidPriceHisResultService bidPriceHisResultService = new BidPriceHisResultService();

	/**
	 * One of the constants above; it picks the loader in loadResult and the columns that loader
	 * builds.
	 */
	private int resultType;

	private TenderProjectEntity tenderProjectEntity;

	/**
	 * Read from the action data "evaluationStep" and used as soon as loadResult runs, so it cannot
	 * be null.
	 */
	private EvaluationStep evaluationStep;

	/** 推荐步骤的结果中一并显示的推荐排序步骤（数据 "09"） */
	private EvaluationStep recommendRankStep;

	private TitleComposite titleComposite;

	private Grid resultGrid;

	/**
	 * @param action 结果动作：带项目（标段）与数据 evaluationStep（推荐步骤另有 "09"）
	 * @param resultType 结果类型：SIGN、PASS 等
	 */
	public EvaluationStepResultComposite(Composite parent, Action action, int resultType, int style) {
		super(parent, style);
		LogUtils.logClass(EvaluationStepResultComposite.class);
		this.resultType = resultType;
		this.tenderProjectEntity = action.getTenderProject();
		this.evaluationStep = (EvaluationStep) action.getData("evaluationStep");
		// Null when the action carries no "09" data; the recommend-sort column is then left out.
		this.recommendRankStep = (EvaluationStep) action.getData("09");
		titleComposite = StepCompositeUtils.createTitleComposite(this);
		// A null function code keeps the refresh link outside the permission setup.
		StepCompositeUtils.addRefreshLink(titleComposite, null, this::loadResult);

		Composite composite = StepCompositeUtils.createBorderComposite(this);

		resultGrid = new Grid(composite, SWT.V_SCROLL | SWT.H_SCROLL);
		resultGrid.setHeaderVisible(true);
		resultGrid.setWordWrapHeader(true);
		resultGrid.setItemHeight(Constants.ROW_HIGHT);
		resultGrid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		loadResult();
	}

	/** 读取并显示步骤的结果 */
	private void loadResult() {
		// Items are removed and every column is disposed, because the column set depends on the
		// result type and on the current expert list.
		resultGrid.removeAll();
		// Always disposes index 0 until no columns remain, since the remaining columns shift down
		// after each dispose.
		while (resultGrid.getColumnCount() > 0) {
			resultGrid.getColumn(0).dispose();
		}
		titleComposite.setTitle(evaluationStep.getStepName() + "（" + getStepStatusName() + "）");
		// Column 0 is always the row number, so each loader puts its data from index 1 onward.
		addColumn(Messages.Num, 50, SWT.CENTER).setMaxmumWidth(50);
		if (resultType == SIGN) {
			loadSignResult();
		} else if (resultType == WASTE) {
			loadWasteResult();
		} else if (resultType == ROUND) {
			loadRoundResult();
		} else {
			loadSupplierResult();
		}
		resultGrid.resizeColumnWidth();
	}

	/** 专家签到：各专家的签到状态、时间，回避的原因 */
	private void loadSignResult() {
		addColumn(Messages.FullName, 120, SWT.LEFT);
		addColumn(Messages.ExpertType, 120, SWT.CENTER);
		addColumn(Messages.CheckInStatus, 100, SWT.CENTER);
		addColumn(Messages.CheckInTime, 160, SWT.CENTER);
		addColumn(Messages.Note, 240, SWT.LEFT);
		int num = 1;
		for (Expert expert : expertService.getExpertList(tenderProjectEntity.getId(), null)) {
			GridItem item = new GridItem(resultGrid, SWT.NONE);
			item.setText(0, num++ + "");
			item.setText(1, getExpertName(expert));
			item.setText(2, expert.getExpertTypeAndRole());
			item.setText(3, expert.getSignTypeCN());
			item.setText(4, ObjectUtils.getObjString(DateUtils.getTimestampFormat(expert.getSignTime())));
			// The note column shows signResult only when the sign type is "02", the case the
			// method doc ties to a recusal reason.
			item.setText(5, "02".equals(expert.getSignType()) ? ObjectUtils.getObjString(expert.getSignResult()) : "");
		}
	}

	/** 废标：各参评专家是否同意废标及理由，全部专家评审后按少数服从多数得出结论 */
	private void loadWasteResult() {
		addColumn(Messages.FullName, 120, SWT.LEFT);
		addColumn(Messages.ExpertType, 120, SWT.CENTER);
		addColumn(Messages.Title_evaluationOpinion, 120, SWT.CENTER);
		addColumn("理由", 300, SWT.LEFT);
		// Keyed by the expert's user id; if an expert has several results, the last one in the
		// list wins.
		Map<String, ExpertEvaluationResult> resultMap = new HashMap<String, ExpertEvaluationResult>();
		for (ExpertEvaluationResult result : expertEvaluationResultService.getExpertEvaluationResultList(tenderProjectEntity.getId(), evaluationStep.getId())) {
			resultMap.put(result.getUserId(), result);
		}
		List<Expert> expertList = getStepExpertList();
		List<String> accessmentList = new ArrayList<String>();
		int num = 1;
		for (Expert expert : expertList) {
			GridItem item = new GridItem(resultGrid, SWT.NONE);
			item.setText(0, num++ + "");
			item.setText(1, getExpertName(expert));
			item.setText(2, expert.getExpertTypeAndRole());
			ExpertEvaluationResult result = resultMap.get(expert.getUserId());
			// An expert with no result, or with a null accessment, leaves blank cells and adds no
			// vote, so the conclusion stays unset.
			if (result != null && result.getAccessment() != null) {
				// "01" reads as agreeing to waste the bid; any other value reads as disagreeing.
				item.setText(3, "01".equals(result.getAccessment()) ? "同意废标" : "不同意废标");
				item.setText(4, ObjectUtils.getObjString(result.getSupplierOpinion()));
				accessmentList.add(result.getAccessment());
			}
		}
		// Example: with 5 experts and three "01" votes, 3×2=6>5 gives "01" (waste). With 4 experts
		// and two "01" votes, 4>4 fails and gives "02".
		String accessment = getMajorityAccessment(accessmentList, expertList.size());
		// The title shows a conclusion only after every participating expert has voted.
		if (accessment != null) {
			titleComposite.setTitle(evaluationStep.getStepName() + "（" + getStepStatusName() + "）　评审结论："
					+ ("01".equals(accessment) ? "废标" : "不废标"));
		}
	}

	/** 多轮报价：各投标人各轮的报价，及最终报价（最后一轮修正后的报价，没有修正时为该轮的报价） */
	private void loadRoundResult() {
		addColumn(getSupplierTitle(), 260, SWT.LEFT);
		List<Supplier> supplierList = supplierService.getSupplierOpenBidList(tenderProjectEntity.getId());
		Map<String, List<BidPriceHisResult>> priceMap = new HashMap<String, List<BidPriceHisResult>>();
		// A TreeMap keyed by round number sorts the columns by round and gives one column per
		// round across all suppliers. The name kept is the one from the last record seen for that
		// round, with "第{0}轮报价" when that record has no name.
		TreeMap<Integer, String> roundMap = new TreeMap<Integer, String>();
		for (Supplier supplier : supplierList) {
			List<BidPriceHisResult> priceList = bidPriceHisResultService.getBidPriceHisResultList(tenderProjectEntity.getId(), null, supplier.getId());
			priceMap.put(supplier.getId(), priceList);
			for (BidPriceHisResult price : priceList) {
				roundMap.put(price.getBidPriceRound(), StringUtils.isNotEmpty(price.getRoundName()) ? price.getRoundName()
						: MessageFormat.format("第{0}轮报价", price.getBidPriceRound()));
			}
		}
		// Listed in the same order as the round columns, so indexOf gives a price's column offset.
		List<Integer> roundList = new ArrayList<Integer>(roundMap.keySet());
		for (String roundName : roundMap.values()) {
			addColumn(roundName, 120, SWT.RIGHT);
		}
		addColumn("最终报价", 120, SWT.RIGHT);
		int num = 1;
		for (Supplier supplier : supplierList) {
			GridItem item = newSupplierItem(num++, supplier);
			BidPriceHisResult lastPrice = null;
			for (BidPriceHisResult price : priceMap.get(supplier.getId())) {
				// Example: if the rounds are {1, 3}, a round-3 price goes to column 2+1=3, right
				// after the round-1 column at index 2.
				item.setText(2 + roundList.indexOf(price.getBidPriceRound()), NumberFormatUtils.format(price.getBidPrice()));
				// Holds the last record in the order the service returns them.
				lastPrice = price;
			}
			if (lastPrice != null) {
				// The final-price column sits right after all the round columns, at 2 plus the
				// round count.
				item.setText(2 + roundList.size(), NumberFormatUtils.format(lastPrice.getBidPrice(lastPrice.getFinalBidPrice())));
			}
		}
	}

	/** 以投标人为行的结果：各参评专家的结果，及汇总结果 */
	private void loadSupplierResult() {
		String tenderId = tenderProjectEntity.getId();
		addColumn(getSupplierTitle(), 260, SWT.LEFT);
		List<Expert> expertList = getStepExpertList();
		for (Expert expert : expertList) {
			// Expert i's column is 2+i, the same index used when filling the cells below. OPINION
			// columns are wider and left-aligned because they hold text.
			addColumn(getExpertName(expert), resultType == OPINION ? 240 : 100, resultType == OPINION ? SWT.LEFT : SWT.CENTER);
		}
		// The first summary column comes right after the expert columns.
		int summaryIndex = 2 + expertList.size();
		if (resultType == PRICE) {
			addColumn("基准价", 120, SWT.RIGHT);
			// For PRICE the base-price column comes first, so the summary moves right by one.
			// Example: with 3 experts, experts use columns 2–4, base price 5, summary score 6 and
			// rank 7.
			summaryIndex++;
		}
		// OPINION adds no summary columns, and the summary loop below writes nothing for it.
		if (resultType == PASS) {
			addColumn("评审结果", 100, SWT.CENTER);
		} else if (resultType == SCORE || resultType == PRICE) {
			addColumn("汇总得分", 100, SWT.CENTER);
			addColumn("排名", 60, SWT.CENTER);
		} else if (resultType == SORT) {
			addColumn("名次", 60, SWT.CENTER);
			if (recommendRankStep != null) {
				addColumn(Messages.Step_recommonedSort, 100, SWT.CENTER);
			}
		}

		//各专家的结果，键为专家的用户主键_投标人主键
		Map<String, ExpertEvaluationResult> resultMap = new HashMap<String, ExpertEvaluationResult>();
		for (ExpertEvaluationResult result : expertEvaluationResultService.getExpertEvaluationResultList(tenderId, evaluationStep.getId())) {
			// Expert results are keyed as userId_supplierId so that each grid cell can look up its
			// own result.
			resultMap.put(result.getUserId() + "_" + result.getSupplierId(), result);
		}
		Map<String, SupplierEvaluationStep> stepResultMap = getSupplierStepResultMap(evaluationStep);
		// If any supplier has a stored step result, all summary cells use stored results. A
		// supplier without one then shows blank cells rather than a computed value.
		boolean isSummarized = !stepResultMap.isEmpty();
		TenderProjectRuleEntity tenderProjectRuleEntity = new ProjectRuleService().getProjectRule(tenderId);
		// Decimal places for averaged scores: the rule's scoreRound, or 2 when the rule or that
		// value is missing.
		int scale = tenderProjectRuleEntity != null && tenderProjectRuleEntity.getScoreRound() != null ? tenderProjectRuleEntity.getScoreRound() : 2;

		List<Supplier> supplierList = supplierService.getSupplierOpenBidList(tenderId);
		List<GridItem> itemList = new ArrayList<GridItem>();
		//计算的汇总值：通过性为评审结论，打分、价格为汇总得分，推荐为名次之和
		Map<String, String> accessmentMap = new HashMap<String, String>();
		Map<String, BigDecimal> valueMap = new HashMap<String, BigDecimal>();
		int num = 1;
		for (Supplier supplier : supplierList) {
			GridItem item = newSupplierItem(num++, supplier);
			itemList.add(item);
			List<String> accessmentList = new ArrayList<String>();
			List<BigDecimal> valueList = new ArrayList<BigDecimal>();
			for (int i = 0; i < expertList.size(); i++) {
				ExpertEvaluationResult result = resultMap.get(expertList.get(i).getUserId() + "_" + supplier.getId());
				// A missing result leaves the cell blank and adds no vote or value, so this
				// supplier's computed summary becomes null.
				if (result == null) {
					continue;
				}
				item.setText(2 + i, getExpertResultText(result));
				if ("02".equals(result.getAccessment()) && resultType == PASS) {
					// In a PASS step, a failing ("02") expert verdict is shown in red.
					item.setForeground(2 + i, ColorConstants.FONT_RED_COLOR);
				}
				if (result.getAccessment() != null) {
					accessmentList.add(result.getAccessment());
				}
				// SORT collects only positive rank numbers; every other type collects non-null
				// scores.
				if (resultType == SORT && result.getSortNoIntValue() > 0) {
					valueList.add(new BigDecimal(result.getSortNoIntValue()));
				} else if (resultType != SORT && result.getEvaluationScore() != null) {
					valueList.add(result.getEvaluationScore());
				}
			}
			if (resultType == PASS) {
				accessmentMap.put(supplier.getId(), getMajorityAccessment(accessmentList, expertList.size()));
			} else if (resultType == SORT) {
				// The rank sum exists only when every expert ranked this supplier and there is at
				// least one expert. Example: ranks 1, 2 and 1 give 4.
				valueMap.put(supplier.getId(), valueList.size() == expertList.size() && expertList.size() > 0 ? getSum(valueList) : null);
			} else {
				// Covers every non-PASS, non-SORT type; the average stays null until all experts
				// have scored.
				valueMap.put(supplier.getId(), getAverageScore(valueList, expertList.size(), evaluationStep.getSummaryType(), scale));
			}
			if (resultType == PRICE) {
				// The base price is taken from the first of this supplier's factor results that
				// has one, and goes in the column just before the summary.
				for (EvaluationFactorResult factorResult : evaluationFactorResultService.getExpertEvaluationFactorResult(tenderId, evaluationStep.getId(), null, supplier.getId())) {
					if (factorResult.getBasePrice() != null) {
						item.setText(summaryIndex - 1, NumberFormatUtils.format(factorResult.getBasePrice()));
						break;
					}
				}
			}
		}

		//汇总结果：步骤已汇总时取汇总的结果，否则为计算的
		Map<String, Integer> rankMap = getRankMap(valueMap, resultType != SORT);
		// Stored results of the "09" step fill the recommend-sort column, whether or not this step
		// is summarized.
		Map<String, SupplierEvaluationStep> rankStepResultMap = recommendRankStep != null ? getSupplierStepResultMap(recommendRankStep) : null;
		for (int i = 0; i < supplierList.size(); i++) {
			String supplierId = supplierList.get(i).getId();
			// itemList was filled in supplierList order, so index i points to the same supplier.
			GridItem item = itemList.get(i);
			SupplierEvaluationStep stepResult = stepResultMap.get(supplierId);
			if (resultType == PASS) {
				// When the step is summarized, a supplier with no stored row shows no verdict;
				// otherwise the computed majority is used.
				String accessment = isSummarized ? (stepResult != null ? stepResult.getAccessment() : null) : accessmentMap.get(supplierId);
				item.setText(summaryIndex, getAccessmentName(accessment));
				if ("02".equals(accessment)) {
					item.setForeground(summaryIndex, ColorConstants.FONT_RED_COLOR);
				}
			} else if (resultType == SCORE || resultType == PRICE) {
				if (isSummarized) {
					item.setText(summaryIndex, stepResult != null ? NumberFormatUtils.format(stepResult.getEvaluationScore()) : "");
					item.setText(summaryIndex + 1, stepResult != null ? getSortNoText(stepResult.getSortNo()) : "");
				} else {
					item.setText(summaryIndex, NumberFormatUtils.format(valueMap.get(supplierId)));
					// A null computed score or rank shows as an empty cell.
					item.setText(summaryIndex + 1, getSortNoText(rankMap.get(supplierId)));
				}
			} else if (resultType == SORT) {
				if (isSummarized) {
					item.setText(summaryIndex, stepResult != null ? getSortNoText(stepResult.getSortNo()) : "");
				} else {
					item.setText(summaryIndex, getSortNoText(rankMap.get(supplierId)));
				}
				// Filled only for suppliers that have a stored "09" result.
				if (rankStepResultMap != null && rankStepResultMap.get(supplierId) != null) {
					item.setText(summaryIndex + 1, getSortNoText(rankStepResultMap.get(supplierId).getSortNo()));
				}
			}
		}
	}

	/**
	 * 参评的专家（同评标进度中的规则）：预评审步骤与按评审小组（05）为分到了该步骤评审小组的专家，
	 * 组长（01）、操作员评审（02，没有专家）、指定专家（03）、按评标类别（04：商务 2、技术 4），其他为全部专家
	 */
	private List<Expert> getStepExpertList() {
		String tenderId = tenderProjectEntity.getId();
		String roleType = evaluationStep.getRoleType();
		String evalBidType = evaluationStep.getEvalBidType();
		List<Expert> expertList = new ArrayList<Expert>();
		// Role "02" (operator evaluation) has no experts. Expert columns are then omitted and
		// every computed summary stays null, because the expert count is 0.
		if ("02".equals(roleType)) {
			return expertList;
		}
		if ("03".equals(roleType)) {
			// Designated experts ("03") come straight from the service, with no further filtering.
			return expertService.getEvaluationStepExpertList(tenderId, evaluationStep);
		}
		for (Expert expert : expertService.getExpertList(tenderId, null)) {
			// Step type "16" and role "05" are checked first, so a type-16 step always filters by
			// evaluation-group membership, whatever its role type.
			if ("16".equals(evaluationStep.getStepType()) || "05".equals(roleType)) {
				if (!evaluationGroupService.isHasEvaluationGroupByUserId(tenderId, expert.getUserId(), evaluationStep.getId())) {
					continue;
				}
			} else if ("01".equals(roleType)) {
				if (!"1".equals(expert.getIsLeader())) {
					continue;
				}
			} else if ("04".equals(roleType)) {
				// The expert's bid-type flags are tested as bits: "01" needs bit 2, "02" needs bit
				// 4, and "00" needs either one. Other bid types keep every expert.
				if ("01".equals(evalBidType) && (expert.getEvalBidTypeNotNull() & 2) == 0) {
					continue;
				} else if ("02".equals(evalBidType) && (expert.getEvalBidTypeNotNull() & 4) == 0) {
					continue;
				} else if ("00".equals(evalBidType) && (expert.getEvalBidTypeNotNull() & 6) == 0) {
					continue;
				}
			}
			// Role types not handled above keep every expert of the project.
			expertList.add(expert);
		}
		return expertList;
	}

	/** 步骤中各投标人的汇总结果，键为投标人主键 */
	private Map<String, SupplierEvaluationStep> getSupplierStepResultMap(EvaluationStep step) {
		Map<String, SupplierEvaluationStep> stepResultMap = new HashMap<String, SupplierEvaluationStep>();
		// Keyed by supplier id; if a supplier has several rows, the last one wins.
		for (SupplierEvaluationStep stepResult : supplierEvaluationStepService.getSupplierEvaluationStepByTenderIdAndStepId(tenderProjectEntity.getId(), step.getId())) {
			stepResultMap.put(stepResult.getSupplierId(), stepResult);
		}
		return stepResultMap;
	}

	/** 专家的结果在表格中的文字 */
	private String getExpertResultText(ExpertEvaluationResult result) {
		if (resultType == PASS) {
			return getAccessmentName(result.getAccessment());
		} else if (resultType == SORT) {
			return result.getSortNoIntValue() > 0 ? getSortNoText(result.getSortNoIntValue()) : "";
		} else if (resultType == OPINION) {
			return ObjectUtils.getObjString(result.getSupplierOpinion());
		}
		// SCORE, PRICE and any other type show the expert's formatted score.
		return NumberFormatUtils.format(result.getEvaluationScore());
	}

	private GridItem newSupplierItem(int num, Supplier supplier) {
		GridItem item = new GridItem(resultGrid, SWT.NONE);
		item.setText(0, num + "");
		item.setText(1, ObjectUtils.getObjString(supplier.getSupplierName()));
		item.setData("supplier", supplier);
		return item;
	}

	private GridColumn addColumn(String text, int width, int alignment) {
		GridColumn column = new GridColumn(resultGrid, alignment);
		column.setText(text);
		column.setWidth(width);
		column.setWordWrap(true);
		return column;
	}

	private String getSupplierTitle() {
		return MessageFormat.format(Messages.NameFormat, I18N.getString("supplierName", tenderProjectEntity.getTenderType()));
	}

	private String getStepStatusName() {
		if ("02".equals(evaluationStep.getStepStatus())) {
			return Messages.Progress_complate;
		} else if ("01".equals(evaluationStep.getStepStatus())) {
			return Messages.Progress_inProgress;
		}
		return Messages.Progress_noStart;
	}

	private static String getExpertName(Expert expert) {
		return ObjectUtils.getObjString(expert.getUser() != null ? expert.getUser().getUserName() : expert.getUserName());
	}

	/** 评审结论的名称：01 合格，02 不合格 */
	private static String getAccessmentName(String accessment) {
		if ("01".equals(accessment)) {
			return "合格";
		} else if ("02".equals(accessment)) {
			return "不合格";
		}
		return "";
	}

	private static String getSortNoText(Integer sortNo) {
		// Null or non-positive values give an empty string; 2 gives "第2名".
		return sortNo != null && sortNo.intValue() > 0 ? "第" + sortNo + "名" : "";
	}

	/**
	 * 少数服从多数：全部专家都评审后，过半数专家合格（同意）时为 01，否则为 02
	 * @return 没有参评专家或有专家未评审时为 null
	 */
	static String getMajorityAccessment(List<String> accessmentList, int expertCount) {
		// A null result means the experts have not all voted yet.
		if (expertCount == 0 || accessmentList.size() < expertCount) {
			return null;
		}
		// More than half of all experts must vote "01"; a tie gives "02".
		return Collections.frequency(accessmentList, "01") * 2 > expertCount ? "01" : "02";
	}

	/**
	 * 汇总得分：全部专家都打分后取平均分；汇总方式为除最高、最低（01）且多于 2 位专家时，
	 * 去掉一个最高分和一个最低分后取平均。保留 scale 位小数，之后一位四舍五入
	 * @return 没有参评专家或有专家未打分时为 null
	 */
	static BigDecimal getAverageScore(List<BigDecimal> scoreList, int expertCount, String summaryType, int scale) {
		// A null result means the experts have not all scored yet.
		if (expertCount == 0 || scoreList.size() < expertCount) {
			return null;
		}
		// Works on a copy so that removing the extremes leaves the caller's list unchanged.
		List<BigDecimal> list = new ArrayList<BigDecimal>(scoreList);
		// Trimming happens only with more than two scores, so one score always remains. Example:
		// 80, 90, 85 and 70 become 85 and 80, giving 82.50 at scale 2.
		if ("01".equals(summaryType) && list.size() > 2) {
			list.remove(Collections.max(list));
			list.remove(Collections.min(list));
		}
		// Example: 80, 81 and 81 at scale 2 give 242/3 = 80.666…, rounded half-up to 80.67.
		return getSum(list).divide(new BigDecimal(list.size()), scale, RoundingMode.HALF_UP);
	}

	private static BigDecimal getSum(List<BigDecimal> list) {
		BigDecimal sum = BigDecimal.ZERO;
		for (BigDecimal value : list) {
			sum = sum.add(value);
		}
		return sum;
	}

	/**
	 * 名次：按值排，desc 时大者在前，否则小者在前；值相同的名次相同，没有值的没有名次（操作员评审也用）
	 * @return 键同 valueMap
	 */
	public static Map<String, Integer> getRankMap(Map<String, BigDecimal> valueMap, boolean desc) {
		// Entries with a null value get no rank at all.
		Map<String, Integer> rankMap = new HashMap<String, Integer>();
		for (Map.Entry<String, BigDecimal> entry : valueMap.entrySet()) {
			if (entry.getValue() == null) {
				continue;
			}
			int rank = 1;
			for (BigDecimal other : valueMap.values()) {
				// The rank counts values strictly better than this one, so ties share a rank and
				// the next rank is skipped. Example: 90, 90 and 80 in descending order give ranks
				// 1, 1 and 3.
				if (other != null && other.compareTo(entry.getValue()) * (desc ? 1 : -1) > 0) {
					rank++;
				}
			}
			rankMap.put(entry.getKey(), rank);
		}
		return rankMap;
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
