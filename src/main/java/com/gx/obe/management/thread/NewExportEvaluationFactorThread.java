/*
 * Builds an XML export of a tender package's evaluation factors on a background thread and writes
 * it to saveFilePath, reporting progress through an optional CallBack. run() creates a
 * packEvalFactors root holding the package id, code and name. It then fills complianceFactors,
 * scoreFactors and priceFactors, in that order, from EvaluationFactorService lists fetched by
 * code: "00", then "01" plus "04", then "02". Every factor goes through createFactorItem, which
 * recurses into child factors and, when computer params are present, appends a priceFormula
 * subtree built with the deviate helpers. The shared factorNum counter decides at the end whether
 * any file is written at all.
 */
package com.gx.obe.management.thread;

import com.gx.obe.formula.AvgFloatRangeItem;
import com.gx.obe.formula.BasePriceRangeParam;
import com.gx.obe.formula.BenchmarkPriceParam;
import com.gx.obe.formula.CalculationParam;
import com.gx.obe.formula.DeviateRateItem;
import com.gx.obe.formula.FilterCountConditionItem;
import com.gx.obe.formula.PriceParam;
import com.gx.obe.formula.SpecimenFilterConditionItem;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.BigDecimalUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.util.utils.XmlUtils;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.evaluation.EvaluationFactorService;

import java.math.BigDecimal;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.swt.core.CallBack;

/**
 * Runnable that does the whole export in run(); start() launches it on a new named thread, and
 * callers learn of progress and completion only through the CallBack.
 */
public class NewExportEvaluationFactorThread implements Runnable {

	/**
	 * Each instance makes its own service; every lookup in run() and
	 * createPrelimaryOrDetailFactorItem goes through it, keyed by the project's id.
	 */
	private EvaluationFactorService evaluationFactorService = new EvaluationFactorService();

	/**
	 * Set by start() and cleared by stop(); run() never reads it.
	 */
	private Thread thread;

	private TenderProjectEntity tenderProjectEntity;

	private String saveFilePath;

	/**
	 * May be null; callBackMsg and the final after() call both check for that, so the export can
	 * also run without any listener.
	 */
	private CallBack callBack;

	/**
	 * Counts every factor element written across all three sections, children included; it starts
	 * at zero, is never reset, and run() writes the file only when it is above zero.
	 */
	private int factorNum;

	/**
	 * Only stores the arguments; nothing is read or written until run() executes.
	 */
	public NewExportEvaluationFactorThread(TenderProjectEntity tenderProjectEntity,
			String saveFilePath, CallBack callBack) {
		this.tenderProjectEntity = tenderProjectEntity;
		this.saveFilePath = saveFilePath;
		this.callBack = callBack;
	}

	@Override
	public void run() {
		// The document is built fully in memory and written out only after every section is done,
		// so an exception partway through never reaches createXmlFile.
		Document document = DocumentHelper.createDocument();
		// 包评审指标
		Element packEvalFactors = document.addElement("packEvalFactors");

		packEvalFactors.addElement("PackId").setText(tenderProjectEntity.getId());
		packEvalFactors.addElement("packCode").setText(tenderProjectEntity.getTenderNo());

		packEvalFactors.addElement("packName").setText(tenderProjectEntity.getTenderName());

		// All three section elements are added up front, so each appears in the output even when
		// its list is empty, always in the order compliance, score, price.
		Element complianceFactors = packEvalFactors.addElement("complianceFactors");
		Element scoreFactors = packEvalFactors.addElement("scoreFactors");
		Element priceFactors = packEvalFactors.addElement("priceFactors");
		// The compliance and score sections share one helper; the code string picks which factor
		// list the service returns, and "01" also pulls in the "04" list.
		this.createPrelimaryOrDetailFactorItem(complianceFactors, Messages.Factor_compliance, "00");
		this.createPrelimaryOrDetailFactorItem(scoreFactors, Messages.Factor_score, "01");
		// The price section is built inline rather than through the helper, so an empty or null
		// price list sends no warning message, unlike the other two sections.
		this.callBackMsg("正在读取【价格指标】...");

		List<EvaluationFactor> priceFactorList = evaluationFactorService.getAllEvaluationFactorList(tenderProjectEntity.getId(), "02");
		if (priceFactorList != null && priceFactorList.size() > 0) {
			for(EvaluationFactor priceFactor : priceFactorList) {
				// Null entries are skipped with one warning each and are not counted; non-null
				// entries are counted here, before createFactorItem adds their children to the
				// count.
				if(priceFactor != null) {
					factorNum++;
					this.createFactorItem(priceFactors, priceFactor);
				} else {
					this.callBackMsg("×未检测到有效的【价格指标】！");
				}
			}
		}

		// With no factor in any section, for example all three lists empty, no file is written and
		// neither success nor failure is reported; only the end message and after() follow.
		if(factorNum > 0) {
			// createXmlFile reports success as a boolean, which picks the message; the encoding is
			// passed as a one-element array.
			if (XmlUtils.createXmlFile(document, saveFilePath, new String[]{"UTF-8"})) { //创建xml文件
				this.callBackMsg("√导出评审指标成功！");
			} else {
				this.callBackMsg("×导出评审指标失败！");
			}
		}

		// The end message and after() run whether the file was written, failed or was skipped, as
		// long as run() gets here without an exception.
		this.callBackMsg("导出评审指标结束！");

		if(callBack != null) {
			callBack.after();
		}
	}

	/**
	 * Fetches the factor list for auditType and writes each entry under element, counting it; an
	 * empty or null list only sends a "not detected" message. For "01" it then appends the "04"
	 * list under the same element, silently if that list is empty, so scoreFactors holds both
	 * lists with the "01" entries first.
	 */
	private void createPrelimaryOrDetailFactorItem(Element element, String factorName, String auditType) {
		this.callBackMsg("正在读取【" + factorName + "】...");
		List<EvaluationFactor> evalFactorList = evaluationFactorService.getAllEvaluationFactorList(tenderProjectEntity.getId(), auditType);
		if (evalFactorList != null && evalFactorList.size() > 0) {
			for(EvaluationFactor evaluationFactor : evalFactorList) {
				factorNum++;
				this.createFactorItem(element, evaluationFactor);
			}
		} else {
			this.callBackMsg("×未检测到有效的【" + factorName + "】！");
		}
		// 若为评分指标，则加入资信评审指标
		if(auditType.equals("01")) {
			// Uses the same project id as the main list; these factors share the scoreFactors
			// parent and the counter.
			List<EvaluationFactor> creditFactorList = evaluationFactorService.getAllEvaluationFactorList(tenderProjectEntity.getId(), "04");
			if (creditFactorList != null && creditFactorList.size() > 0) {
				for(EvaluationFactor evaluationFactor : creditFactorList) {
					factorNum++;
					this.createFactorItem(element, evaluationFactor);
				}
			}
		}
	}

	/**
	 * 递归生成评审指标子节点
	 */
	private void createFactorItem(Element element, EvaluationFactor evaluationFactor) {
		// Writes one factor element under element and recurses depth-first into its children,
		// counting each child here, so with the callers' counts factorNum equals the number of
		// factor elements in the tree. Children are added before id, name and the other fields, so
		// childFactorList comes first in each factor's XML. The priceFormula subtree is added only
		// when computer params deserialize to a non-null PriceParam.
		this.callBackMsg("正在创建【" + evaluationFactor.getFactorName() + "】...");
		Element factor = element.addElement("factor");
		factor.addElement("options");
		Element childFactorList = factor.addElement("childFactorList");
		List<EvaluationFactor> evalFactorList = evaluationFactor.getChildFactorList();
		if (evalFactorList != null && evalFactorList.size() > 0) {
			for (EvaluationFactor evaluationFactor1 : evalFactorList) {
				factorNum++;
				this.createFactorItem(childFactorList, evaluationFactor1);
			}
		}
		factor.addElement("id").setText(ObjectUtils.getObjString(evaluationFactor.getId()));

		// pid is added only when the parent id is non-empty, so top-level factors carry no pid
		// element at all.
		if(!StringUtils.isEmpty(evaluationFactor.getParentId())){
			factor.addElement("pid").setText(ObjectUtils.getObjString(evaluationFactor.getParentId()));
		}
		factor.addElement("code").setText(ObjectUtils.getObjString(evaluationFactor.getFactorCode()));
		factor.addElement("name").setText(ObjectUtils.getObjString(evaluationFactor.getFactorName()));
		factor.addElement("scoreType").setText(ObjectUtils.getObjString(evaluationFactor.getScoreType()));
		factor.addElement("evalBidType").setText(ObjectUtils.getObjString(evaluationFactor.getEvalBidType()));
		factor.addElement("evalGroup").setText(ObjectUtils.getObjString(evaluationFactor.getEvalGroup()));
		factor.addElement("score").setText(ObjectUtils.getObjString(evaluationFactor.getFactorScore()));
		factor.addElement("minScore").setText(ObjectUtils.getObjString(evaluationFactor.getFactorMinScore()));
		factor.addElement("maxScore").setText(ObjectUtils.getObjString(evaluationFactor.getFactorMaxScore()));
		factor.addElement("weight").setText(ObjectUtils.getObjString(evaluationFactor.getFactorWeight()));
		// These elements, like options above, are always written empty; no field of the factor
		// feeds them.
		factor.addElement("isNeed");
		factor.addElement("evalContent");
		factor.addElement("objective");
		factor.addElement("containId");
		factor.addElement("factorType").setText(ObjectUtils.getObjString(evaluationFactor.getFactorType()));
		factor.addElement("memo").setText(ObjectUtils.getObjString(evaluationFactor.getMemo()));
		factor.addElement("isLeaf");
		factor.addElement("level");
		factor.addElement("scoreStatus").setText(ObjectUtils.getObjString(evaluationFactor.getScoreStatus()));
		// Only factors with computer params get remarks and priceFormula; when
		// deserializePriceParam returns null both are left out and the factor ends after
		// scoreStatus.
		if(evaluationFactor.getComputerParams() != null) { //价格参数
			PriceParam priceParam = PriceParam.deserializePriceParam(evaluationFactor.getComputerParams());
			if (priceParam != null) {
				factor.addElement("remarks").setText(priceParam.getFormula());
				Element priceFormulaElement = factor.addElement("priceFormula");

				// The three sub-params are independent: each null one leaves its subtree
				// (specimenRange, basePrice or scoreCalculation) out, while priceFormula itself is
				// still written, possibly empty.
				BasePriceRangeParam specimenParam = priceParam.getSpecimenParam();
				BenchmarkPriceParam basePriceParam = priceParam.getBasePriceParam();
				CalculationParam calculationParam = priceParam.getCalculationParam();
				if (specimenParam != null) {
					Element specimenRangeElement = priceFormulaElement.addElement("specimenRange");
					specimenRangeElement.addElement("specimenType").setText(ObjectUtils.getObjString(specimenParam.getSpecimenType()));

					// The specimen type picks exactly one child under specimenRange: "01" gives
					// count, "02" dispersion, "05" dispersionRange, and any other value, null
					// included, falls through to other; the literal-first equals keeps a null type
					// from throwing.
					if("01".equals(specimenParam.getSpecimenType())) {
						Element countElement = specimenRangeElement.addElement("count");
						countElement.addElement("defaultScore").setText(ObjectUtils.getObjString(specimenParam.getPriceScore()));
						Element countListElement = countElement.addElement("conditionList");
						List<FilterCountConditionItem> conditionItemList = specimenParam.getFilterCountConditionList();
						if(conditionItemList != null && conditionItemList.size() > 0) {
							for(FilterCountConditionItem conditionItem : conditionItemList) {
								Element conditionElement = countListElement.addElement("condition");
								// include is written only when true, with text "01"; a false item
								// has no include element, unlike the true/false text written for
								// specimenFilterConditionItem include.
								if(conditionItem.isInclude()) {
									conditionElement.addElement("include").setText("01");
								}
								// These three values become text by string concatenation rather
								// than through getObjString.
								conditionElement.addElement("morethanCount").setText(conditionItem.getMorethanCount() + "");
								conditionElement.addElement("filterHighest").setText(conditionItem.getFilterHighest() + "");
								conditionElement.addElement("filterLowest").setText(conditionItem.getFilterLowest() + "");
							}
						}
					} else if("02".equals(specimenParam.getSpecimenType())) {
						// Holds the default score plus the supplier count and two percentage
						// limits, with no condition list.
						Element dispersionElement = specimenRangeElement.addElement("dispersion");
						dispersionElement.addElement("defaultScore").setText(ObjectUtils.getObjString(specimenParam.getPriceScore()));
						dispersionElement.addElement("supplierNum").setText(specimenParam.getSupplierNum() + "");
						dispersionElement.addElement("higherSecondPercent").setText(specimenParam.getHeigerSecondPercent() + "");
						dispersionElement.addElement("lessThanSecondPercent").setText(specimenParam.getLessThanSecondPercent() + "");
					} else if("05".equals(specimenParam.getSpecimenType())) {
						// Each range bound is followed by its inclusion flag written as "true" or
						// "false"; the item list element below is always added, empty when there
						// are no items.
						Element dispersionRangeElement = specimenRangeElement.addElement("dispersionRange");
						dispersionRangeElement.addElement("defaultScore").setText(ObjectUtils.getObjString(specimenParam.getPriceScore()));
						dispersionRangeElement.addElement("supplierNum").setText(specimenParam.getSupplierNum() + "");
						dispersionRangeElement.addElement("downFloatPercent").setText(specimenParam.getDispersionFilterMinRange() + "");
						dispersionRangeElement.addElement("includeDownFloatPercent").setText(specimenParam.isIncludeDispersionFilterMinRange() + "");
						dispersionRangeElement.addElement("upFloatPercent").setText(specimenParam.getDispersionFilterMaxRange() + "");
						dispersionRangeElement.addElement("includeUpFloatPercent").setText(specimenParam.isIncludeDispersionFilterMaxRange() + "");
						dispersionRangeElement.addElement("heightSecondFirstDeviationPercent").setText(ObjectUtils.getObjString(specimenParam.getHeightSecondFirstDeviationPercent()));
						dispersionRangeElement.addElement("includeHeightSecondFirstDeviationPercent").setText(specimenParam.isIncludeHeightSecondFirstDeviationPercent() + "");
						dispersionRangeElement.addElement("heightAvgDeviationPercent").setText(ObjectUtils.getObjString(specimenParam.getHeightAvgDeviationPercent()));
						dispersionRangeElement.addElement("includeHeightAvgDeviationPercent").setText(specimenParam.isIncludeHeightAvgDeviationPercent() + "");

						Element specimenFilterConditionItemListElement = dispersionRangeElement.addElement("specimenFilterConditionItemList");

						List<SpecimenFilterConditionItem> specimenFilterConditionItemList = specimenParam.getSpecimenFilterConditionItemList();
						if(specimenFilterConditionItemList != null && specimenFilterConditionItemList.size() > 0) {
							for(SpecimenFilterConditionItem item : specimenFilterConditionItemList) {
								Element itemElement = specimenFilterConditionItemListElement.addElement("specimenFilterConditionItem");
								itemElement.addElement("compareType").setText(item.getCompareType());
								itemElement.addElement("deviationPercent").setText(ObjectUtils.getObjString(item.getDeviationPercent()));
								itemElement.addElement("include").setText(item.isInclude() + "");
								itemElement.addElement("isRemoveLow").setText(item.isRemoveLow() + "");
							}
						}
					} else {
						// The fallback branch writes the price ceiling values and nests
						// supplierNum, the percentage and the effective supplier count inside a
						// priceCeilingPercent element.
						Element otherElement = specimenRangeElement.addElement("other");
						otherElement.addElement("defaultScore").setText(ObjectUtils.getObjString(specimenParam.getPriceScore()));
						otherElement.addElement("priceCeiling").setText(ObjectUtils.getObjString(specimenParam.getPriceCeiling()));
						otherElement.addElement("priceCeilingType").setText(ObjectUtils.getObjString(specimenParam.getCeilingType()));
						Element priceCeilingPercentElement = otherElement.addElement("priceCeilingPercent");
						priceCeilingPercentElement.addElement("supplierNum").setText(specimenParam.getSupplierNum() + "");
						priceCeilingPercentElement.addElement("priceCeilingPercent").setText(ObjectUtils.getObjString(specimenParam.getPriceCeilingPercent()));
						priceCeilingPercentElement.addElement("effectiveSupplierNum").setText(ObjectUtils.getObjString(specimenParam.getEffectiveSupplierNum()));
					}
				}
				// basePricePoint is read from priceParam itself, not from basePriceParam;
				// evaluationPrice, avgPrice and avgFloatRange are all written whatever the
				// basePriceType.
				if(basePriceParam != null) {
					Element basePriceElement = priceFormulaElement.addElement("basePrice");
					basePriceElement.addElement("basePricePoint").setText(ObjectUtils.getObjString(priceParam.getBasePricePoint()));
					basePriceElement.addElement("basePriceType").setText(ObjectUtils.getObjString(basePriceParam.getBasePriceType()));
					Element evaluationPriceElement = basePriceElement.addElement("evaluationPrice");
					evaluationPriceElement.addElement("basePriceCategory").setText(ObjectUtils.getObjString(basePriceParam.getEvaluationPriceType()));
					Element avgPriceElement = basePriceElement.addElement("avgPrice");
					// floatType is "02" for a downward float and an empty string otherwise, so an
					// upward float is recorded as empty text.
					avgPriceElement.addElement("floatType").setText(basePriceParam.isDownFloat() ? "02" : "");
					avgPriceElement.addElement("floatValue").setText(ObjectUtils.getObjString(basePriceParam.getBasePriceFloat()));
					avgPriceElement.addElement("useMinPriceCondition").setText(basePriceParam.isUseMinPriceCondition() + "");
					avgPriceElement.addElement("supplierNum").setText(ObjectUtils.getObjString(basePriceParam.getSupplierNum()));
					avgPriceElement.addElement("belowFloatValue").setText(ObjectUtils.getObjString(basePriceParam.getBelowFloat()));
					avgPriceElement.addElement("priceLowSecondLowestPrice").setText(basePriceParam.isBasePriceUnderMinEvalPrice() + "");
					avgPriceElement.addElement("basePriceUnderMinPrice").setText(basePriceParam.isBasePriceUnderMinPrice() + "");

					// Each range item carries its min and max bounds, each with an inclusion flag,
					// plus the float value and its direction; the list element stays empty when
					// there are none.
					Element avgFloatRangeElement = basePriceElement.addElement("avgFloatRange");
					avgFloatRangeElement.addElement("outRangeFolat").setText(ObjectUtils.getObjString(basePriceParam.getOutRangeFolat()));
					avgFloatRangeElement.addElement("outRangeFolatDownFloat").setText(basePriceParam.isOutRangeFolatDownFloat() + "");
					Element avgFloatRangeItemListElement = avgFloatRangeElement.addElement("avgFloatRangeItemList");
					List<AvgFloatRangeItem> avgFloatRangeItemList = basePriceParam.getAvgFloatRangeItemList();
					if(avgFloatRangeItemList != null && avgFloatRangeItemList.size() > 0) {
						for(AvgFloatRangeItem item : avgFloatRangeItemList) {
							Element itemElement = avgFloatRangeItemListElement.addElement("avgFloatRangeItem");
							itemElement.addElement("floatRangeMin").setText(ObjectUtils.getObjString(item.getFloatRangeMin()));
							itemElement.addElement("includeFloatRangeMin").setText(item.isIncludeFloatRangeMin() + "");
							itemElement.addElement("floatRangeMax").setText(ObjectUtils.getObjString(item.getFloatRangeMax()));
						    itemElement.addElement("includeFloatRangeMax").setText(item.isIncludeFloatRangeMax() + "");
							itemElement.addElement("avgFloat").setText(ObjectUtils.getObjString(item.getAvgFloat()));
							itemElement.addElement("downFloat").setText(item.isDownFloat() + "");
						}
					}
				}
				// priceScorePoint also comes from priceParam; the common fields and
				// costPerformance are written for every calculation type, and a type-specific
				// element follows only for "02", "05", "04" or "03".
				if(calculationParam != null) {
					Element scoreCalculationElement = priceFormulaElement.addElement("scoreCalculation");
					scoreCalculationElement.addElement("priceScorePoint").setText(ObjectUtils.getObjString(priceParam.getPriceScorePoint()));
					scoreCalculationElement.addElement("calculateType").setText(ObjectUtils.getObjString(calculationParam.getCalculationType()));
					scoreCalculationElement.addElement("minuend").setText(ObjectUtils.getObjString(calculationParam.getMinuend()));
					scoreCalculationElement.addElement("subtrahend").setText(ObjectUtils.getObjString(calculationParam.getSubtrahend()));
					scoreCalculationElement.addElement("divisor").setText(ObjectUtils.getObjString(calculationParam.getDivisor()));
					scoreCalculationElement.addElement("deviateRatePoint").setText(ObjectUtils.getObjString(calculationParam.getDeviateRatePoint()));

					Element costPerformanceElement = scoreCalculationElement.addElement("costPerformance");
					costPerformanceElement.addElement("scoreBase").setText(ObjectUtils.getObjString(calculationParam.getXjbScoreType()));

					String calculationType = calculationParam.getCalculationType();
					// "02" and "05" write the same fields through addDeviateRateParams and differ
					// only in the wrapping element name, linearDeviate or absolute; any type
					// outside the four listed adds no extra element.
					if (StringUtils.equals("02", calculationType)) {
						Element linearDeviateElement = scoreCalculationElement.addElement("linearDeviate");
						this.addDeviateRateParams(linearDeviateElement, calculationParam);
					} else if (StringUtils.equals("05", calculationType)) {
						Element absoluteElement = scoreCalculationElement.addElement("absolute");
						this.addDeviateRateParams(absoluteElement, calculationParam);
					} else if (StringUtils.equals("04", calculationType)) {
						Element priceDeviateAElement = scoreCalculationElement.addElement("priceDeviateA");
						// Only this branch divides the range bounds by 10000 before writing them:
						// a stored min of 500 becomes 500/10000, i.e. 0.05, with scale and
						// rounding set by BigDecimalUtils.div; the scores and the item list are
						// copied unchanged.
						priceDeviateAElement.addElement("deviateRangeMin").setText(ObjectUtils.getObjString(BigDecimalUtils.div(calculationParam.getDeviateRangeMin(), new BigDecimal(10000))));
						priceDeviateAElement.addElement("deviateRangeMax").setText(ObjectUtils.getObjString(BigDecimalUtils.div(calculationParam.getDeviateRangeMax(), new BigDecimal(10000))));
						priceDeviateAElement.addElement("inDeviateRangeScore").setText(ObjectUtils.getObjString(calculationParam.getInDeviateRangeScore()));
						priceDeviateAElement.addElement("otherDeviateRangeBaseScore").setText(ObjectUtils.getObjString(calculationParam.getOtherDeviateRangeBaseScore()));
						this.addDeviateItemList(priceDeviateAElement, calculationParam);
					} else if (StringUtils.equals("03", calculationType)) {
						// This branch writes only the absolute flag and the default minimum score,
						// with no deviate item list.
						Element stageDeviateElement = scoreCalculationElement.addElement("stageDeviate");
						stageDeviateElement.addElement("absoluteType").setText(ObjectUtils.getObjString(calculationParam.getAbsoluteDeviate()));
						stageDeviateElement.addElement("defaultScore").setText(ObjectUtils.getObjString(calculationParam.getDefaultMinScore()));
					}
				}
			}
		}
	}

	/**
	 * Writes the deviate range bounds and scores without scaling, then the item list; shared by
	 * the "02" and "05" calculation types.
	 */
	private void addDeviateRateParams(Element linearDeviateElement, CalculationParam calculationParam) {
		linearDeviateElement.addElement("deviateRangeMin").setText(ObjectUtils.getObjString(calculationParam.getDeviateRangeMin()));
		linearDeviateElement.addElement("deviateRangeMax").setText(ObjectUtils.getObjString(calculationParam.getDeviateRangeMax()));
		linearDeviateElement.addElement("inDeviateRangeScore").setText(ObjectUtils.getObjString(calculationParam.getInDeviateRangeScore()));
		linearDeviateElement.addElement("otherDeviateRangeBaseScore").setText(ObjectUtils.getObjString(calculationParam.getOtherDeviateRangeBaseScore()));
		//DeviateItem表格
		this.addDeviateItemList(linearDeviateElement, calculationParam);
	}

	/**
	 * Merges both rate lists into one deviateItemList, higher items first and lower ones after,
	 * told apart only by the isHighDeviate text; the list element is always added, empty when both
	 * lists are null or empty.
	 */
	private void addDeviateItemList(Element linearDeviateElement, CalculationParam calculationParam) {
		Element deviateItemListElement = linearDeviateElement.addElement("deviateItemList");

		List<DeviateRateItem> higherDeviateRateList = calculationParam.getHigherDeviateRateList();
		List<DeviateRateItem> lowerDeviateRateList = calculationParam.getLowerDeviateRateList();
		if(higherDeviateRateList != null && higherDeviateRateList.size() > 0) {
			for(DeviateRateItem item : higherDeviateRateList){
				Element itemElement = deviateItemListElement.addElement("deviateItem");
				itemElement.addElement("isHighDeviate").setText("true");
				itemElement.addElement("deviateRateStart").setText(ObjectUtils.getObjString(item.getDeviateRateStart()));
				itemElement.addElement("deviatePercentUnit").setText(ObjectUtils.getObjString(item.getDeviatePercentUnit()));
				// addOrReduceType is "02" for a score reduction and empty text otherwise; the
				// lower-list loop below repeats the same mapping.
				itemElement.addElement("addOrReduceType").setText(item.isReduceScore() ? "02" : "");
				itemElement.addElement("deviatePercentValue").setText(ObjectUtils.getObjString(item.getDeviatePercentValue()));
				itemElement.addElement("defaultScore").setText(ObjectUtils.getObjString(item.getDefaultScore()));
			}
		}
		if(lowerDeviateRateList != null && lowerDeviateRateList.size() > 0) {
			for(DeviateRateItem item : lowerDeviateRateList){
				Element itemElement = deviateItemListElement.addElement("deviateItem");
				itemElement.addElement("isHighDeviate").setText("false");
				itemElement.addElement("deviateRateStart").setText(ObjectUtils.getObjString(item.getDeviateRateStart()));
				itemElement.addElement("deviatePercentUnit").setText(ObjectUtils.getObjString(item.getDeviatePercentUnit()));
				itemElement.addElement("addOrReduceType").setText(item.isReduceScore()  ? "02" : "");
				itemElement.addElement("deviatePercentValue").setText(ObjectUtils.getObjString(item.getDeviatePercentValue()));
				itemElement.addElement("defaultScore").setText(ObjectUtils.getObjString(item.getDefaultScore()));
			}
		}
	}

	/**
	 * Every progress message goes through here, so a null callBack simply drops them.
	 */
	private void callBackMsg(String msg) {
		if(callBack != null) {
			callBack.callBackString(msg);
		}
	}

	/**
	 * Each call makes a new thread over the same instance, so a second run would share this
	 * instance's factorNum counter.
	 */
	public void start() {
		this.thread = new Thread(this);
		this.thread.setName("导入指标线程");
		this.thread.start();
	}

	/**
	 * Only drops the stored reference; an export already running is not interrupted and still
	 * finishes, writes its file and calls after().
	 */
	public void stop() {
		this.thread = null;
	}
}
