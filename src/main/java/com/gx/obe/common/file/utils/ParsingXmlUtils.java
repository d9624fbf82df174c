/*
 * Turns an evaluation-factor XML document into a flat list of EvaluationFactor objects.
 * parsingEvaluationFactorXML reads the three category elements in a fixed order. addFactors
 * recurses through childFactorList, builds each node with getEvaluationFactor and then fills in
 * missing scores from the bottom up. For price factors, getPriceParam decodes priceFormula into
 * specimen-range, base-price and score-calculation parameters. The type codes 00, 01 and 02 from
 * FACTOR_TYPES become each factor's auditType and decide which fields are read. All reads go
 * through text, decimal, integer and bool, where blank text counts as missing.
 */
package com.gx.obe.common.file.utils;

import com.gx.obe.formula.AvgFloatRangeItem;
import com.gx.obe.formula.BasePriceRangeParam;
import com.gx.obe.formula.BenchmarkPriceParam;
import com.gx.obe.formula.CalculationParam;
import com.gx.obe.formula.DeviateRateItem;
import com.gx.obe.formula.FilterCountConditionItem;
import com.gx.obe.formula.PriceParam;
import com.gx.obe.formula.SpecimenFilterConditionItem;
import com.gx.obe.util.utils.BigDecimalUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.util.utils.UuidUtils;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.entity.tender.TenderProjectEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 解析评审指标文件（招标文件、投标文件中的 pszb.xml，或导出的指标文件，格式同 NewExportEvaluationFactorThread）：
 * packEvalFactors 下 complianceFactors（符合性，00）、scoreFactors（评分，01）、priceFactors（价格，02）中的 factor，
 * 下级指标在 childFactorList 中；价格指标的 priceFormula 还原为得分公式参数（computerParams）
 */
public class ParsingXmlUtils {

	/** 指标类别的元素名与审查类型 */
	private static final String[][] FACTOR_TYPES = { { "complianceFactors", "00" }, { "scoreFactors", "01" },
			{ "priceFactors", "02" } };

	/**
	 * 解析评审指标
	 * @param factorDoc 指标文件，为 null 时没有指标
	 * @param tenderProjectEntity 指标所属的项目（标段）
	 * @return 全部指标（含下级指标，下级指标同时挂在上级指标的 childFactorList 中），主键为新生成的
	 */
	public static List<EvaluationFactor> parsingEvaluationFactorXML(Document factorDoc,
			TenderProjectEntity tenderProjectEntity) {
		// With a null document the result is an empty list, not null.
		List<EvaluationFactor> factorList = new ArrayList<EvaluationFactor>();
		if (factorDoc == null) {
			return factorList;
		}
		// This loop fixes the list order as compliance, score, then price factors; a missing
		// category element is skipped.
		for (String[] factorType : FACTOR_TYPES) {
			Element factorsElement = factorDoc.getRootElement().element(factorType[0]);
			if (factorsElement != null) {
				addFactors(factorList, factorsElement.elements("factor"), null, factorType[1], tenderProjectEntity.getId());
			}
		}
		// 顶级指标按各类指标的先后统一排序
		int sortNo = 1;
		// This replaces the per-category numbers from addFactors for top-level factors; with 2
		// compliance and 3 score factors, the score factors get 3, 4 and 5. Child factors keep
		// their numbering within their parent.
		for (EvaluationFactor factor : factorList) {
			if (factor.getParentId() == null) {
				factor.setSortNo(sortNo++);
			}
		}
		return factorList;
	}

	/** 把指标节点及其下级指标加入 factorList */
	private static void addFactors(List<EvaluationFactor> factorList, List<Element> elements, EvaluationFactor parentFactor,
			String auditType, String tenderId) {
		// Numbering restarts at 1 for each list of siblings.
		int sortNo = 1;
		for (Element element : elements) {
			EvaluationFactor factor = getEvaluationFactor(element, parentFactor, auditType, tenderId);
			factor.setSortNo(sortNo++);
			// Each factor is added before its children, so the list is depth-first with every
			// parent ahead of its children.
			factorList.add(factor);
			if (parentFactor != null) {
				parentFactor.addChild(factor);
			}
			Element childFactorList = element.element("childFactorList");
			if (childFactorList != null) {
				// Children are processed before the roll-up below, so their own rolled-up scores
				// are already set when they are summed.
				addFactors(factorList, childFactorList.elements("factor"), factor, auditType, tenderId);
			}
			// Compliance factors carry no scores, so the roll-up and the max-score default are
			// skipped.
			if ("00".equals(auditType)) {
				continue;
			}
			// 上级指标没有分值时，分值为下级指标的分值之和
			if (factor.getChildFactorList() != null && BigDecimalUtils.compareTo(factor.getFactorScore(), BigDecimal.ZERO) <= 0) {
				// Runs only when the parent's score is not positive; for example, children scored
				// 10 and 15 under a parent with score 0 give the parent 25.
				BigDecimal totalScore = BigDecimal.ZERO;
				for (EvaluationFactor childFactor : factor.getChildFactorList()) {
					totalScore = BigDecimalUtils.add(totalScore, childFactor.getFactorScore());
				}
				factor.setFactorScore(totalScore);
			}
			// 最高分缺省为分值
			if (BigDecimalUtils.compareTo(factor.getFactorMaxScore(), BigDecimal.ZERO) <= 0) {
				// Comes after the roll-up, so in the example above the parent's maximum also
				// becomes 25.
				factor.setFactorMaxScore(factor.getFactorScore());
			}
		}
	}

	/** 从指标节点读出评审指标（不含下级指标） */
	private static EvaluationFactor getEvaluationFactor(Element element, EvaluationFactor parentFactor, String auditType,
			String tenderId) {
		EvaluationFactor factor = new EvaluationFactor();
		// Each parse makes new ids, so ids in the file are not kept as keys; they serve only as a
		// fallback for the code.
		factor.setId(UuidUtils.getUUID());
		factor.setTenderId(tenderId);
		factor.setAuditType(auditType);
		if (parentFactor != null) {
			// Links to the parent's newly generated id, not to any id in the file.
			factor.setParentId(parentFactor.getId());
		}
		// Read directly rather than through text(), so a blank name element stays as dom4j returns
		// it instead of becoming null.
		factor.setFactorName(element.elementTextTrim("name"));
		// 编码缺省为文件中的主键，再没有时为新主键
		String factorCode = text(element, "code");
		if (factorCode == null) {
			factorCode = text(element, "id");
		}
		factor.setFactorCode(factorCode != null ? factorCode : factor.getId());
		factor.setFactorType(text(element, "factorType"));
		factor.setScoreType(text(element, "scoreType"));
		factor.setEvalBidType(text(element, "evalBidType"));
		factor.setEvalGroup(text(element, "evalGroup"));
		factor.setEvalContent(text(element, "evalContent"));
		factor.setObjective(text(element, "objective"));
		factor.setMemo(text(element, "memo"));
		// Score, minimum, maximum and weight are read only for score and price factors.
		if (!"00".equals(auditType)) {
			factor.setFactorScore(decimal(element, "score"));
			factor.setFactorMinScore(decimal(element, "minScore"));
			factor.setFactorMaxScore(decimal(element, "maxScore"));
			factor.setFactorWeight(decimal(element, "weight"));
			// 最低分缺省为零
			if (factor.getFactorMinScore() == null) {
				factor.setFactorMinScore(BigDecimal.ZERO);
			}
		}
		if ("02".equals(auditType)) {
			factor.setBidPriceCode(text(element, "bidPriceCode"));
			Element priceFormulaElement = element.element("priceFormula");
			if (priceFormulaElement != null) {
				PriceParam priceParam = getPriceParam(priceFormulaElement);
				// Score and weight are copied in before serialising, so the stored computerParams
				// carry them along with the formula.
				priceParam.setPriceFactorScore(factor.getFactorScore());
				priceParam.setPriceFactorWeight(factor.getFactorWeight());
				factor.setComputerParams(priceParam.getPriceParamSerializable());
			}
		}
		return factor;
	}

	/** 价格指标的得分公式：specimenRange（计算范围）、basePrice（基准价）、scoreCalculation（得分计算） */
	private static PriceParam getPriceParam(Element priceFormulaElement) {
		// Each of the three sections is optional; a missing one leaves that part of the PriceParam
		// unset.
		PriceParam priceParam = new PriceParam();
		Element specimenRangeElement = priceFormulaElement.element("specimenRange");
		if (specimenRangeElement != null) {
			priceParam.setSpecimenParam(getSpecimenParam(specimenRangeElement));
		}
		Element basePriceElement = priceFormulaElement.element("basePrice");
		if (basePriceElement != null) {
			// integer() drops any fraction, so "2.9" gives 2.
			priceParam.setBasePricePoint(integer(basePriceElement, "basePricePoint"));
			priceParam.setBasePriceParam(getBasePriceParam(basePriceElement));
		}
		Element scoreCalculationElement = priceFormulaElement.element("scoreCalculation");
		if (scoreCalculationElement != null) {
			priceParam.setPriceScorePoint(integer(scoreCalculationElement, "priceScorePoint"));
			priceParam.setCalculationParam(getCalculationParam(scoreCalculationElement));
		}
		return priceParam;
	}

	/** 基准价计算范围 */
	private static BasePriceRangeParam getSpecimenParam(Element element) {
		BasePriceRangeParam specimenParam = new BasePriceRangeParam();
		// specimenType picks the child element that is read: 01 count, 02 dispersion, 05
		// dispersionRange, and any other value, including a missing one, other.
		String specimenType = text(element, "specimenType");
		specimenParam.setSpecimenType(specimenType);
		if ("01".equals(specimenType)) {
			// For type 01, count and its conditionList must be present, because they are
			// dereferenced directly.
			Element countElement = element.element("count");
			specimenParam.setPriceScore(decimal(countElement, "defaultScore"));
			List<FilterCountConditionItem> conditionList = new ArrayList<FilterCountConditionItem>();
			for (Element conditionElement : countElement.element("conditionList").elements("condition")) {
				FilterCountConditionItem item = new FilterCountConditionItem();
				// True only for the text "01"; any other value or a missing element gives false.
				item.setInclude("01".equals(text(conditionElement, "include")));
				// The three counts fall back to 0, which is passed to ObjectUtils.getIntValue.
				item.setMorethanCount(ObjectUtils.getIntValue(text(conditionElement, "morethanCount"), 0));
				item.setFilterHighest(ObjectUtils.getIntValue(text(conditionElement, "filterHighest"), 0));
				item.setFilterLowest(ObjectUtils.getIntValue(text(conditionElement, "filterLowest"), 0));
				conditionList.add(item);
			}
			specimenParam.setFilterCountConditionList(conditionList);
		} else if ("02".equals(specimenType)) {
			Element dispersionElement = element.element("dispersion");
			specimenParam.setPriceScore(decimal(dispersionElement, "defaultScore"));
			specimenParam.setSupplierNum(ObjectUtils.getIntValue(text(dispersionElement, "supplierNum"), 0));
			specimenParam.setHeigerSecondPercent(decimal(dispersionElement, "higherSecondPercent"));
			specimenParam.setLessThanSecondPercent(decimal(dispersionElement, "lessThanSecondPercent"));
		} else if ("05".equals(specimenType)) {
			Element rangeElement = element.element("dispersionRange");
			specimenParam.setPriceScore(decimal(rangeElement, "defaultScore"));
			specimenParam.setSupplierNum(ObjectUtils.getIntValue(text(rangeElement, "supplierNum"), 0));
			// The file's down and up float percentages become the minimum and maximum of the
			// dispersion filter range, each with its own inclusive flag.
			specimenParam.setDispersionFilterMinRange(decimal(rangeElement, "downFloatPercent"));
			specimenParam.setIncludeDispersionFilterMinRange(bool(rangeElement, "includeDownFloatPercent"));
			specimenParam.setDispersionFilterMaxRange(decimal(rangeElement, "upFloatPercent"));
			specimenParam.setIncludeDispersionFilterMaxRange(bool(rangeElement, "includeUpFloatPercent"));
			specimenParam.setHeightSecondFirstDeviationPercent(decimal(rangeElement, "heightSecondFirstDeviationPercent"));
			specimenParam.setIncludeHeightSecondFirstDeviationPercent(bool(rangeElement, "includeHeightSecondFirstDeviationPercent"));
			specimenParam.setHeightAvgDeviationPercent(decimal(rangeElement, "heightAvgDeviationPercent"));
			specimenParam.setIncludeHeightAvgDeviationPercent(bool(rangeElement, "includeHeightAvgDeviationPercent"));
			List<SpecimenFilterConditionItem> itemList = new ArrayList<SpecimenFilterConditionItem>();
			for (Element itemElement : rangeElement.element("specimenFilterConditionItemList").elements("specimenFilterConditionItem")) {
				SpecimenFilterConditionItem item = new SpecimenFilterConditionItem();
				item.setCompareType(text(itemElement, "compareType"));
				item.setDeviationPercent(decimal(itemElement, "deviationPercent"));
				item.setInclude(bool(itemElement, "include"));
				item.setRemoveLow(bool(itemElement, "isRemoveLow"));
				itemList.add(item);
			}
			specimenParam.setSpecimenFilterConditionItemList(itemList);
		} else {
			// This branch also handles a missing specimenType, so other and its
			// priceCeilingPercent child must then be present.
			Element otherElement = element.element("other");
			specimenParam.setPriceScore(decimal(otherElement, "defaultScore"));
			specimenParam.setPriceCeiling(decimal(otherElement, "priceCeiling"));
			specimenParam.setCeilingType(text(otherElement, "priceCeilingType"));
			Element percentElement = otherElement.element("priceCeilingPercent");
			specimenParam.setSupplierNum(ObjectUtils.getIntValue(text(percentElement, "supplierNum"), 0));
			specimenParam.setPriceCeilingPercent(decimal(percentElement, "priceCeilingPercent"));
			// Unlike supplierNum, which falls back to 0, this stays null when missing.
			specimenParam.setEffectiveSupplierNum(integer(percentElement, "effectiveSupplierNum"));
		}
		return specimenParam;
	}

	/** 基准价 */
	private static BenchmarkPriceParam getBasePriceParam(Element element) {
		BenchmarkPriceParam basePriceParam = new BenchmarkPriceParam();
		basePriceParam.setBasePriceType(text(element, "basePriceType"));
		// A basePrice element must contain evaluationPrice, avgPrice and avgFloatRange with
		// avgFloatRangeItemList, because each is dereferenced without a null check.
		basePriceParam.setEvaluationPriceType(text(element.element("evaluationPrice"), "basePriceCategory"));
		Element avgPriceElement = element.element("avgPrice");
		// True only when floatType is "02".
		basePriceParam.setDownFloat("02".equals(text(avgPriceElement, "floatType")));
		basePriceParam.setBasePriceFloat(decimal(avgPriceElement, "floatValue"));
		basePriceParam.setUseMinPriceCondition(bool(avgPriceElement, "useMinPriceCondition"));
		basePriceParam.setSupplierNum(integer(avgPriceElement, "supplierNum"));
		basePriceParam.setBelowFloat(decimal(avgPriceElement, "belowFloatValue"));
		basePriceParam.setBasePriceUnderMinEvalPrice(bool(avgPriceElement, "priceLowSecondLowestPrice"));
		basePriceParam.setBasePriceUnderMinPrice(bool(avgPriceElement, "basePriceUnderMinPrice"));
		Element avgFloatRangeElement = element.element("avgFloatRange");
		basePriceParam.setOutRangeFolat(decimal(avgFloatRangeElement, "outRangeFolat"));
		basePriceParam.setOutRangeFolatDownFloat(bool(avgFloatRangeElement, "outRangeFolatDownFloat"));
		List<AvgFloatRangeItem> itemList = new ArrayList<AvgFloatRangeItem>();
		for (Element itemElement : avgFloatRangeElement.element("avgFloatRangeItemList").elements("avgFloatRangeItem")) {
			AvgFloatRangeItem item = new AvgFloatRangeItem();
			item.setFloatRangeMin(decimal(itemElement, "floatRangeMin"));
			item.setIncludeFloatRangeMin(bool(itemElement, "includeFloatRangeMin"));
			item.setFloatRangeMax(decimal(itemElement, "floatRangeMax"));
			item.setIncludeFloatRangeMax(bool(itemElement, "includeFloatRangeMax"));
			item.setAvgFloat(decimal(itemElement, "avgFloat"));
			item.setDownFloat(bool(itemElement, "downFloat"));
			itemList.add(item);
		}
		basePriceParam.setAvgFloatRangeItemList(itemList);
		return basePriceParam;
	}

	/** 得分计算 */
	private static CalculationParam getCalculationParam(Element element) {
		CalculationParam calculationParam = new CalculationParam();
		// The file element is calculateType; its value becomes the calculation type that selects
		// the branch below.
		String calculationType = text(element, "calculateType");
		calculationParam.setCalculationType(calculationType);
		calculationParam.setMinuend(text(element, "minuend"));
		calculationParam.setSubtrahend(text(element, "subtrahend"));
		calculationParam.setDivisor(text(element, "divisor"));
		calculationParam.setDeviateRatePoint(integer(element, "deviateRatePoint"));
		// A scoreCalculation element must contain costPerformance, because the lookup result is
		// passed straight to text().
		calculationParam.setXjbScoreType(text(element.element("costPerformance"), "scoreBase"));
		// Types 02, 05 and 04 share one layout under different element names: linearDeviate,
		// absolute and priceDeviateA.
		if ("02".equals(calculationType) || "05".equals(calculationType) || "04".equals(calculationType)) {
			Element deviateElement = element.element("02".equals(calculationType) ? "linearDeviate"
					: "05".equals(calculationType) ? "absolute" : "priceDeviateA");
			calculationParam.setDeviateRangeMin(decimal(deviateElement, "deviateRangeMin"));
			calculationParam.setDeviateRangeMax(decimal(deviateElement, "deviateRangeMax"));
			// Only type 04 bounds are scaled; for example, 1.5 in the file becomes 15000.
			if ("04".equals(calculationType)) {
				// 差额在文件中以万元计
				calculationParam.setDeviateRangeMin(BigDecimalUtils.mul(calculationParam.getDeviateRangeMin(), new BigDecimal(10000)));
				calculationParam.setDeviateRangeMax(BigDecimalUtils.mul(calculationParam.getDeviateRangeMax(), new BigDecimal(10000)));
			}
			calculationParam.setInDeviateRangeScore(decimal(deviateElement, "inDeviateRangeScore"));
			calculationParam.setOtherDeviateRangeBaseScore(decimal(deviateElement, "otherDeviateRangeBaseScore"));
			List<DeviateRateItem> higherList = new ArrayList<DeviateRateItem>();
			List<DeviateRateItem> lowerList = new ArrayList<DeviateRateItem>();
			// Items are split by isHighDeviate into the higher and lower lists, each keeping file
			// order.
			for (Element itemElement : deviateElement.element("deviateItemList").elements("deviateItem")) {
				DeviateRateItem item = new DeviateRateItem();
				item.setDeviateRateStart(decimal(itemElement, "deviateRateStart"));
				item.setDeviatePercentUnit(decimal(itemElement, "deviatePercentUnit"));
				// True only when addOrReduceType is "02".
				item.setReduceScore("02".equals(text(itemElement, "addOrReduceType")));
				item.setDeviatePercentValue(decimal(itemElement, "deviatePercentValue"));
				item.setDefaultScore(decimal(itemElement, "defaultScore"));
				(bool(itemElement, "isHighDeviate") ? higherList : lowerList).add(item);
			}
			calculationParam.setHigherDeviateRateList(higherList);
			calculationParam.setLowerDeviateRateList(lowerList);
		} else if ("03".equals(calculationType)) {
			Element stageDeviateElement = element.element("stageDeviate");
			calculationParam.setAbsoluteDeviate(text(stageDeviateElement, "absoluteType"));
			calculationParam.setDefaultMinScore(decimal(stageDeviateElement, "defaultScore"));
		}
		return calculationParam;
	}

	/** 子元素的文字（去掉首尾空白），没有该元素或为空时为 null */
	private static String text(Element element, String name) {
		// Both a missing element and blank text become null, so every caller treats them the same
		// as absent.
		String text = element.elementTextTrim(name);
		return StringUtils.isEmpty(text) ? null : text;
	}

	private static BigDecimal decimal(Element element, String name) {
		return ObjectUtils.getObjBigDecimal(text(element, name));
	}

	private static Integer integer(Element element, String name) {
		// Parses through decimal(), so a missing value gives null instead of a number.
		BigDecimal value = decimal(element, name);
		return value == null ? null : value.intValue();
	}

	private static boolean bool(Element element, String name) {
		// A missing or blank element passes null to ObjectUtils.getObjBoolean, which applies its
		// own parsing rules.
		return ObjectUtils.getObjBoolean(text(element, name));
	}
}
