/*
 * Turns a project's factor lists, set through the six setters, into evaluation steps and
 * step-to-factor links, either as a fixed default sequence or by rewriting the steps of an XML
 * template. Lists left unset are null, and their kind is skipped. generateEvaluationStep clears
 * both result lists and chooses the path. Both paths pass factor steps through addEvaluationStep,
 * which expands each top factor into its parent, its descendants and its contained factor, records
 * one link per factor and sets the step's EVALUATION_TYPE param. Kind indexes 0 to 5 tie
 * FACTOR_KIND_NAMES, getFactorKind and getFactorListOfKind together, so all three must change
 * together.
 */
package com.gx.obe.business.vo;

import com.gx.obe.business.entity.EvaluationStepFactor;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.BigDecimalUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.util.utils.UuidUtils;
import com.gx.obe.util.utils.XmlUtils;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.evaluation.EvaluationFactorService;
import com.gx.utils.XmlBeanUtils;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 评标步骤生成器：按项目（标段）的各类评审因素生成评标步骤，以及步骤与其评审的因素的关系。
 * 有步骤模板文件（evaluationStepModel 下的各个 evaluationStep）时按模板的步骤生成，
 * 没有时生成默认的步骤：专家签到、符合性评审、合格性评审、详细评审、清标、信誉评审、价格评审、推荐中标候选人。
 * 没有因素可评审的因素类步骤不生成
 */
public class EvaluationStepGenerator {

	/** 按因素名称取步骤名称时的最大长度 */
	private static final int STEP_NAME_LENGTH = 9;

	/** 智能评审的评审方式 */
	private static final String AI_EVALUATION_TYPE = "EVALUATION_TYPE_AI";

	/** 因素类别（下标同 getFactorListOfKind）：符合性、合格性、评分、清单、信用、价格 */
	private static final String[] FACTOR_KIND_NAMES = { Messages.Step_compliance, "合格性评审", Messages.Step_score,
			Messages.Step_bill, Messages.Step_credit, Messages.Step_price };

	/*投标项目信息*/
	private TenderProjectEntity tenderProjectEntity;
	/*步骤模板文件，为空时生成默认的步骤*/
	private String templateFilePath;
	/*评审因素业务操作入口*/
	private EvaluationFactorService evaluationFactorService = new EvaluationFactorService();

	/*符合性评审因素列表*/
	private List<EvaluationFactor> complianceEvaluationFactorList;
	/*评分因素列表*/
	private List<EvaluationFactor> scoreFactorList;
	/*合格评审因素列表*/
	private List<EvaluationFactor> scoreFactorByPassList;
	/*信用因素列表*/
	private List<EvaluationFactor> creditFactorList;
	/*价格因素列表*/
	private List<EvaluationFactor> priceFactorList;
	/*电子清单因素列表*/
	private List<EvaluationFactor> billFactorList;

	/*生成的评审环节*/
	private List<EvaluationStep> evaluationStepList = new ArrayList<EvaluationStep>();
	/*生成的环节与因素的关系*/
	private List<EvaluationStepFactor> evaluationStepFactorList = new ArrayList<EvaluationStepFactor>();

	/**
	 * 构造函数
	 * 
	 * @param tenderProjectEntity		投标项目
	 * @param tenderProjectRuleEntity	项目规则（步骤只按因素与模板生成，与规则无关）
	 * @param templateFilePath			步骤模板文件，为空时生成默认的步骤
	 */
	public EvaluationStepGenerator(TenderProjectEntity tenderProjectEntity, TenderProjectRuleEntity tenderProjectRuleEntity,
			String templateFilePath) {
		this.tenderProjectEntity = tenderProjectEntity;
		this.templateFilePath = templateFilePath;
	}

	/**
	 * 生成评标步骤，结果由 getEvaluationStepList、getEvaluationStepFactorList 取得
	 * @return	成功时为 null，否则为不能生成的原因
	 */
	public String generateEvaluationStep() {
		// Both result lists are cleared first so a repeated call replaces the results instead of
		// appending to them; a caller still holding the lists from an earlier call sees them
		// emptied.
		this.evaluationStepList.clear();
		this.evaluationStepFactorList.clear();
		// A null or empty template path selects the default steps, which cannot fail, so null is
		// returned straight away.
		if (StringUtils.isEmpty(this.templateFilePath)) {
			generateDefaultEvaluationStep();
			return null;
		}
		return generateTemplateEvaluationStep();
	}

	/**
	 * 默认的步骤：每类因素一个步骤
	 */
	private void generateDefaultEvaluationStep() {
		// sortNo advances only when a step is added, so skipped kinds leave no gaps: with only
		// compliance and price factors, the steps are sign-in 1, compliance 2, price 3 and
		// recommendation 4.
		int sortNo = 1;
		String tenderId = this.tenderProjectEntity.getId();
		// The sign-in step (type 01) is added directly rather than through addEvaluationStep, so
		// it gets no factor links and no EVALUATION_TYPE param.
		this.evaluationStepList.add(EvaluationStep.initEvaluationStep(UuidUtils.getUUID(), Messages.Step_signIn, tenderId, "01", sortNo++));

		if (isNotEmpty(this.complianceEvaluationFactorList)) {
			addEvaluationStep(createEvaluationStep("04", Messages.Step_compliance, null, this.complianceEvaluationFactorList, sortNo++, false),
					this.complianceEvaluationFactorList);
		}
		if (isNotEmpty(this.scoreFactorByPassList)) {
			// The default name is null here, so createEvaluationStep names this step after its
			// first factor, cut to 9 characters; passType 01 is what getFactorKind later reads to
			// map a type 05 step to kind 1 rather than kind 2.
			EvaluationStep evaluationStep = createEvaluationStep("05", null, null, this.scoreFactorByPassList, sortNo++, true);
			evaluationStep.setSummaryType("04");
			evaluationStep.setFilterType("01");
			evaluationStep.setPassType("01");
			addEvaluationStep(evaluationStep, this.scoreFactorByPassList);
		}
		if (isNotEmpty(this.scoreFactorList)) {
			addEvaluationStep(createEvaluationStep("05", Messages.Step_score, null, this.scoreFactorList, sortNo++, true), this.scoreFactorList);
		}
		if (isNotEmpty(this.billFactorList)) {
			// The bill step passes bid type 01 explicitly, so createEvaluationStep skips its
			// business/technical detection.
			addEvaluationStep(createEvaluationStep("11", Messages.Step_billCheck, "01", this.billFactorList, sortNo++, true), this.billFactorList);
		}
		if (isNotEmpty(this.creditFactorList)) {
			addEvaluationStep(createEvaluationStep("12", Messages.Step_credit, null, this.creditFactorList, sortNo++, true), this.creditFactorList);
		}
		if (isNotEmpty(this.priceFactorList)) {
			EvaluationStep evaluationStep = createEvaluationStep("06", Messages.Step_price, null, this.priceFactorList, sortNo++, true);
			// createEvaluationStep has already derived a bid type and may have set roleType 04
			// from it; only the bid type is replaced with 03 here, and the role stays.
			evaluationStep.setEvalBidType("03");
			addEvaluationStep(evaluationStep, this.priceFactorList);
		}
		// The recommendation step (type 07) always comes last, one sortNo past the last factor
		// step.
		this.evaluationStepList.add(EvaluationStep.initEvaluationStep(UuidUtils.getUUID(), Messages.Step_recommoned, tenderId, "07", sortNo++));
	}

	/**
	 * 按模板的步骤生成：模板中的步骤换成本项目的新步骤，因素类步骤评审本项目同类的因素；
	 * 一类因素有多个步骤时，因素放入与其同名的步骤，其余的依次放入还没有因素的步骤，多出的放入最后一个
	 * @return	成功时为 null，否则为不能生成的原因
	 */
	private String generateTemplateEvaluationStep() {
		// A null document stops generation with this message, and no steps are produced.
		Document document = XmlUtils.getXmlDocument(this.templateFilePath);
		if (document == null) {
			return "评标步骤模板文件不存在或格式不正确！";
		}
		// The root's children are copied into a new list so sorting leaves the document's own
		// order alone; a missing sortNo uses the default of 0 passed to getIntValue, and the
		// stable sort keeps document order among equal numbers.
		List<Element> stepElementList = new ArrayList<Element>(document.getRootElement().elements());
		Collections.sort(stepElementList, Comparator.comparingInt((Element element) -> ObjectUtils.getIntValue(element.elementTextTrim("sortNo"), 0)));

		List<EvaluationStep> templateStepList = new ArrayList<EvaluationStep>();
		List<Integer> kindList = new ArrayList<Integer>();
		for (Element stepElement : stepElementList) {
			//模板的步骤换成本项目未开始的新步骤
			setElementText(stepElement, "id", UuidUtils.getUUID());
			setElementText(stepElement, "tenderId", this.tenderProjectEntity.getId());
			setElementText(stepElement, "stepStatus", "00");
			if (stepElement.element("controlStatus") != null) {
				stepElement.remove(stepElement.element("controlStatus"));
			}
			// One bad step aborts the whole template; the result lists are still empty at this
			// point because nothing is added before the numbering loop below.
			EvaluationStep evaluationStep = (EvaluationStep) XmlBeanUtils.elementToBean(stepElement, EvaluationStep.class);
			if (evaluationStep == null || StringUtils.isEmpty(evaluationStep.getStepType())) {
				return "评标步骤模板中的步骤不正确！";
			}
			templateStepList.add(evaluationStep);
			// kindList runs parallel to templateStepList: index i holds the factor kind of step i,
			// or -1 for a step that reviews no factors; passType is read from the element, not
			// from the bean.
			kindList.add(getFactorKind(evaluationStep.getStepType(), stepElement.elementTextTrim("passType")));
		}

		//每类因素分配到模板中该类的步骤
		Map<EvaluationStep, List<EvaluationFactor>> stepFactorMap = new HashMap<EvaluationStep, List<EvaluationFactor>>();
		// Each kind that has factors needs at least one template step of that kind, or generation
		// fails and names the kind. Kinds with no factors are skipped, so their template steps get
		// no entry in the map and are dropped below.
		for (int kind = 0; kind < FACTOR_KIND_NAMES.length; kind++) {
			List<EvaluationFactor> factorList = getFactorListOfKind(kind);
			if (!isNotEmpty(factorList)) {
				continue;
			}
			List<EvaluationStep> kindStepList = new ArrayList<EvaluationStep>();
			for (int i = 0; i < templateStepList.size(); i++) {
				if (kindList.get(i) == kind) {
					kindStepList.add(templateStepList.get(i));
				}
			}
			if (kindStepList.isEmpty()) {
				return MessageFormat.format("评标步骤模板中没有{0}步骤，不能评审全部的评审因素！", FACTOR_KIND_NAMES[kind]);
			}
			assignEvaluationFactor(kindStepList, factorList, stepFactorMap);
		}

		// Kept steps are renumbered from 1 in sorted template order; a factor step with no
		// assigned factors hits continue before the increment, so it leaves no gap.
		int sortNo = 1;
		for (int i = 0; i < templateStepList.size(); i++) {
			EvaluationStep evaluationStep = templateStepList.get(i);
			int kind = kindList.get(i);
			evaluationStep.setSortNo(sortNo);
			if (kind >= 0) {
				List<EvaluationFactor> factorList = stepFactorMap.get(evaluationStep);
				if (factorList == null) {
					//没有可评审的因素，不生成该步骤
					continue;
				}
				// Kind 0 (compliance) gets no score or weight; every other kind has both
				// recomputed from the factors assigned to this step.
				if (kind > 0) {
					BigDecimal[] scoreAndWeight = getScoreAndWeight(factorList);
					evaluationStep.setScore(scoreAndWeight[0]);
					evaluationStep.setWeight(scoreAndWeight[1]);
				}
				// The template's evaluation type is read before addEvaluationStep overwrites it
				// with AI or the configured default.
				String templateEvaluationType = evaluationStep.getEvaluationParamByKey("EVALUATION_TYPE", String.class);
				addEvaluationStep(evaluationStep, factorList);
				//没有智能评分的因素时，保留模板中选定的评审方式（非智能评审）
				if (templateEvaluationType != null && !AI_EVALUATION_TYPE.equals(templateEvaluationType)
						&& !AI_EVALUATION_TYPE.equals(evaluationStep.getEvaluationParamByKey("EVALUATION_TYPE"))) {
					// The template's type is restored only when it is not AI and addEvaluationStep
					// found no AI factor. AI factors therefore always win, and a template AI type
					// without AI factors ends up as the configured default.
					evaluationStep.setEvaluationParam("EVALUATION_TYPE", templateEvaluationType);
				}
			} else {
				// Non-factor steps such as sign-in or recommendation are kept exactly as the
				// template defines them, with their params untouched and no links.
				this.evaluationStepList.add(evaluationStep);
			}
			sortNo++;
		}
		return null;
	}

	/**
	 * 一类因素分配到模板中该类的各个步骤
	 * @param kindStepList		该类的步骤
	 * @param factorList		该类的因素
	 * @param stepFactorMap		步骤 → 分配到的因素
	 */
	private void assignEvaluationFactor(List<EvaluationStep> kindStepList, List<EvaluationFactor> factorList,
			Map<EvaluationStep, List<EvaluationFactor>> stepFactorMap) {
		// A single step of the kind takes a copy of all the factors.
		if (kindStepList.size() == 1) {
			stepFactorMap.put(kindStepList.get(0), new ArrayList<EvaluationFactor>(factorList));
			return;
		}
		// Two passes. First, each factor takes the first same-named step that has no factors yet.
		// Then each unmatched factor goes to the first step that is still empty, or else to the
		// last step. Example: with steps A, B and C and factors named A, X, Y and Z, A goes to
		// step A, X to B, Y to C, and Z joins C. A second factor named A cannot reuse step A and
		// is handled in the second pass.
		List<EvaluationFactor> unassignedList = new ArrayList<EvaluationFactor>();
		for (EvaluationFactor factor : factorList) {
			EvaluationStep sameNameStep = null;
			for (EvaluationStep evaluationStep : kindStepList) {
				// The name is compared through getStepName, so a factor whose name is longer than
				// 9 characters matches a step named with its first 9 characters.
				if (!stepFactorMap.containsKey(evaluationStep) && StringUtils.equals(evaluationStep.getStepName(), getStepName(factor))) {
					sameNameStep = evaluationStep;
					break;
				}
			}
			if (sameNameStep != null) {
				stepFactorMap.put(sameNameStep, new ArrayList<EvaluationFactor>(Arrays.asList(factor)));
			} else {
				unassignedList.add(factor);
			}
		}
		for (EvaluationFactor factor : unassignedList) {
			EvaluationStep freeStep = kindStepList.get(kindStepList.size() - 1);
			for (EvaluationStep evaluationStep : kindStepList) {
				if (!stepFactorMap.containsKey(evaluationStep)) {
					freeStep = evaluationStep;
					break;
				}
			}
			stepFactorMap.computeIfAbsent(freeStep, step -> new ArrayList<EvaluationFactor>()).add(factor);
		}
	}

	/**
	 * 步骤评审的因素类别（下标同 getFactorListOfKind），不评审因素的步骤为 -1
	 * @param stepType	步骤类型
	 * @param passType	通过类型：01 通过性评审
	 */
	private int getFactorKind(String stepType, String passType) {
		// The only caller has already rejected an empty stepType, so the switch never sees null.
		// Type 05 splits on passType: 01 gives the pass list (1), anything else gives the score
		// list (2); type 21 also maps to the score list.
		switch (stepType) {
		case "04":
			return 0;
		case "05":
			return "01".equals(passType) ? 1 : 2;
		case "21":
			return 2;
		case "11":
			return 3;
		case "12":
			return 4;
		case "06":
			return 5;
		default:
			return -1;
		}
	}

	/** 某类别的因素 */
	private List<EvaluationFactor> getFactorListOfKind(int kind) {
		// A fresh six-element list is built on each call, in the order compliance, pass, score,
		// bill, credit, price; callers pass only 0 to 5.
		return Arrays.asList(this.complianceEvaluationFactorList, this.scoreFactorByPassList, this.scoreFactorList,
				this.billFactorList, this.creditFactorList, this.priceFactorList).get(kind);
	}

	/**
	 * 生成环节信息
	 * 
	 * @param stepType				环节类型
	 * @param defaultStepName		默认环节名称，为空时取第一个因素的名称
	 * @param defaultEvalBidType	评标类型，为空时按因素的评标类型
	 * @param topFactorList			最上层因素的列表
	 * @param sortNo				排序号
	 * @param isScoreFactor			是否评分因素
	 * @return						评审环节
	 */
	private EvaluationStep createEvaluationStep(String stepType, String defaultStepName, String defaultEvalBidType,
			List<EvaluationFactor> topFactorList, int sortNo, boolean isScoreFactor) {
		// A single factor supplies its own bid type. With several factors, types 01 and 02 both
		// present give 00, only one of them gives that one, and neither leaves null. For example,
		// factors typed 01, 01 and 02 give 00.
		String evalBidType = defaultEvalBidType;
		if (evalBidType == null) {
			if (topFactorList.size() == 1) {
				evalBidType = topFactorList.get(0).getEvalBidType();
			} else {
				//商务、技术因素都有时为全部
				boolean isBusBid = false;
				boolean isTecBid = false;
				for (EvaluationFactor topFactor : topFactorList) {
					isBusBid = isBusBid || "01".equals(topFactor.getEvalBidType());
					isTecBid = isTecBid || "02".equals(topFactor.getEvalBidType());
				}
				if (isBusBid && isTecBid) {
					evalBidType = "00";
				} else if (isBusBid) {
					evalBidType = "01";
				} else if (isTecBid) {
					evalBidType = "02";
				}
			}
		}
		String stepName = defaultStepName != null ? defaultStepName : getStepName(topFactorList.get(0));

		EvaluationStep evaluationStep = EvaluationStep.initEvaluationStep(UuidUtils.getUUID(), stepName, this.tenderProjectEntity.getId(), stepType, sortNo);
		evaluationStep.setEvalBidType(evalBidType);
		// Role 04 is set only when a bid type is known and the newly initialised step's role is
		// neither 01 nor 02.
		if (StringUtils.isNotEmpty(evalBidType) && !"01".equals(evaluationStep.getRoleType()) && !"02".equals(evaluationStep.getRoleType())) {
			//按专家评标类别参评
			evaluationStep.setRoleType("04");
		}
		// Only the compliance step passes false, so it alone has no score or weight.
		if (isScoreFactor) {
			BigDecimal[] scoreAndWeight = getScoreAndWeight(topFactorList);
			evaluationStep.setScore(scoreAndWeight[0]);
			evaluationStep.setWeight(scoreAndWeight[1]);
		}
		return evaluationStep;
	}

	/**
	 * 步骤的分值与比重：一个因素时为其分值与（上级因素的或最终的）比重；多个因素时分值为各因素分值之和，
	 * 比重为有比重的因素（有上级因素时取上级因素的比重，同一上级因素只取一次）按比重折算的分值之和
	 * @return	{分值, 比重}
	 */
	private BigDecimal[] getScoreAndWeight(List<EvaluationFactor> topFactorList) {
		BigDecimal score = null;
		BigDecimal weight = null;
		// With one factor, the weight is its parent's weight when it has a parent, otherwise its
		// own final weight.
		if (topFactorList.size() == 1) {
			EvaluationFactor topFactor = topFactorList.get(0);
			score = topFactor.getFactorScore();
			weight = topFactor.getParentFactor() != null ? topFactor.getParentFactor().getFactorWeight() : topFactor.getFactorFinalWeight();
		} else {
			// With several factors, the first factor seen under each parent uses that parent's
			// weight, and later ones use their own. Example: score 30 with weight 40 and score 20
			// with weight 50, no parents, give score 50 and weight 30×40/100 + 20×50/100 = 22.
			// Factors with a null score add nothing; if every score is null, both results stay
			// null.
			List<String> parentIds = new ArrayList<String>();
			for (EvaluationFactor topFactor : topFactorList) {
				BigDecimal factorScore = topFactor.getFactorScore();
				BigDecimal factorWeight = topFactor.getFactorWeight();
				if (topFactor.getParentFactor() != null && !parentIds.contains(topFactor.getParentFactor().getId())) {
					parentIds.add(topFactor.getParentFactor().getId());
					factorWeight = topFactor.getParentFactor().getFactorWeight();
				}
				if (factorScore != null) {
					score = BigDecimalUtils.add(score, factorScore);
					if (factorWeight != null) {
						weight = BigDecimalUtils.add(weight, BigDecimalUtils.div(BigDecimalUtils.mul(factorScore, factorWeight), new BigDecimal(100)));
					}
				}
			}
		}
		return new BigDecimal[] { score, weight };
	}

	/**
	 * 加入步骤及其与因素（上级因素、各级下级因素、关联因素）的关系；设置步骤的评审方式：有智能评分的因素时为智能评审
	 * @param evaluationStep	评审环节
	 * @param topFactorList		步骤评审的最上层因素
	 */
	private void addEvaluationStep(EvaluationStep evaluationStep, List<EvaluationFactor> topFactorList) {
		// Each parent is added once, before the subtree of its first child, so the links list
		// parent before children. A parent whose scoreType is not -1 is changed to -1, and
		// updateAssignProperty is called for that property.
		List<EvaluationFactor> evaluationFactorList = new ArrayList<EvaluationFactor>();
		for (EvaluationFactor topFactor : topFactorList) {
			EvaluationFactor parentFactor = topFactor.getParentFactor();
			if (parentFactor != null && !evaluationFactorList.contains(parentFactor)) {
				//上级因素只作分类（合定性因素）
				if (!"-1".equals(parentFactor.getScoreType())) {
					parentFactor.setScoreType("-1");
					this.evaluationFactorService.updateAssignProperty(parentFactor, new String[] { "scoreType" });
				}
				evaluationFactorList.add(parentFactor);
			}
			addFactorAndChildren(topFactor, evaluationFactorList);
		}

		// One link with a fresh id is made for each collected factor, in collection order.
		boolean hasAIFactor = false;
		for (EvaluationFactor factor : evaluationFactorList) {
			EvaluationStepFactor stepFactor = new EvaluationStepFactor();
			stepFactor.setId(UuidUtils.getUUID());
			stepFactor.setStepId(evaluationStep.getId());
			stepFactor.setFactorId(factor.getId());
			stepFactor.setTenderId(this.tenderProjectEntity.getId());
			this.evaluationStepFactorList.add(stepFactor);
			// A scoreType of 04 on any collected factor, whether parent, child or contained
			// factor, makes the step an AI step.
			hasAIFactor = hasAIFactor || "04".equals(factor.getScoreType());
		}
		if (hasAIFactor) {
			evaluationStep.setEvaluationParam("EVALUATION_TYPE", AI_EVALUATION_TYPE);
		} else {
			// Without AI factors, the type comes from the defaultEvaluationType property, or
			// EVALUATION_TYPE_COLLECT when that property is absent.
			evaluationStep.setEvaluationParam("EVALUATION_TYPE", PropertiesUtils.getProperty("defaultEvaluationType", "EVALUATION_TYPE_COLLECT"));
		}
		this.evaluationStepList.add(evaluationStep);
	}

	/**
	 * 加入因素及其各级下级因素（不含被关联的因素），末级的特殊因素另加其关联因素
	 */
	private void addFactorAndChildren(EvaluationFactor factor, List<EvaluationFactor> evaluationFactorList) {
		// Depth-first traversal: the factor is added, then its children in list order, skipping
		// factorType 02. Each child's level is set to its parent's level + 1 on the entity itself
		// before recursing. A leaf of type 01 also appends its contained factor.
		evaluationFactorList.add(factor);
		if (factor.getChildFactorList() != null && factor.getChildFactorList().size() > 0) {
			for (EvaluationFactor childFactor : factor.getChildFactorList()) {
				if (ObjectUtils.equals(childFactor.getFactorType(), "02")) {
					continue;
				}
				childFactor.setLevel(factor.getLevel() + 1);
				addFactorAndChildren(childFactor, evaluationFactorList);
			}
		} else if (ObjectUtils.equals(factor.getFactorType(), "01") && factor.getContainFactor() != null) {
			evaluationFactorList.add(factor.getContainFactor());
		}
	}

	/** 按因素名称取的步骤名称 */
	private String getStepName(EvaluationFactor factor) {
		String factorName = ObjectUtils.getObjString(factor.getFactorName());
		// Names longer than 9 characters are cut, so a 12-character name keeps its first 9.
		return factorName.length() > STEP_NAME_LENGTH ? factorName.substring(0, STEP_NAME_LENGTH) : factorName;
	}

	/** 设置元素的子元素的文字，没有时加上 */
	private void setElementText(Element element, String name, String text) {
		// The child is created when missing, so template steps without id, tenderId or stepStatus
		// still receive them.
		Element child = element.element(name);
		if (child == null) {
			child = element.addElement(name);
		}
		child.setText(text);
	}

	private boolean isNotEmpty(List<EvaluationFactor> factorList) {
		// Null and empty lists both count as empty, which lets unset factor lists be skipped.
		return factorList != null && factorList.size() > 0;
	}

	public void setComplianceEvaluationFactorList(List<EvaluationFactor> complianceEvaluationFactorList) {
		this.complianceEvaluationFactorList = complianceEvaluationFactorList;
	}

	public void setScoreFactorList(List<EvaluationFactor> scoreFactorList) {
		this.scoreFactorList = scoreFactorList;
	}

	public void setScoreFactorByPassList(List<EvaluationFactor> scoreFactorByPassList) {
		this.scoreFactorByPassList = scoreFactorByPassList;
	}

	public void setCreditFactorList(List<EvaluationFactor> creditFactorList) {
		this.creditFactorList = creditFactorList;
	}

	public void setPriceFactorList(List<EvaluationFactor> priceFactorList) {
		this.priceFactorList = priceFactorList;
	}

	public void setBillFactorList(List<EvaluationFactor> billFactorList) {
		this.billFactorList = billFactorList;
	}

	/** 生成的评审环节，按排序号 */
	public List<EvaluationStep> getEvaluationStepList() {
		// This is the live list in the order the steps were added, which matches sortNo order; the
		// next generateEvaluationStep call clears it.
		return this.evaluationStepList;
	}

	/** 生成的环节与因素的关系 */
	public List<EvaluationStepFactor> getEvaluationStepFactorList() {
		// This is the live list, in step order and factor collection order within each step.
		return this.evaluationStepFactorList;
	}
}
