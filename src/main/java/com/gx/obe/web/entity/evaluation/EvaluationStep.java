/*
 * Holds one evaluation step with its stored settings, plus a JSON parameter text that is read and
 * written by key. initEvaluationStep builds a draft step whose default role depends on the step
 * type. The typed getters convert parameters through fastjson's TypeUtils, and setEvaluationParam
 * rewrites the whole text, so every read sees the latest write.
 */
package com.gx.obe.web.entity.evaluation;

import java.math.BigDecimal;

import com.alibaba.fastjson.util.TypeUtils;
import com.gx.obe.util.utils.JsonParamsUtils;

/**
 * 项目（标段）的评标步骤（环节）：签到、符合性审查、详细评审、价格评审、推荐中标候选人 ...
 */
public class EvaluationStep {

	/** 主键 */
	private String id;

	/** 项目（标段）主键 */
	private String tenderId;

	/** 步骤名称 */
	private String stepName;

	/**
	 * 步骤类型：01 专家签到，02 特征码检查，03 清标，04 符合性审查，05 详细评审，06 价格评审，07 推荐中标候选人，
	 * 08 限价评审，09 推荐排序，10 否决投标，11 清单评审，12 信用评审，13 多轮报价，14 废标，15 总价评审，
	 * 16 预审，17 修正报价，18 商务否决，21 详细评审（分组），22 天眼查检查
	 */
	private String stepType;

	/** 步骤状态：00 草稿（未开始），01 进行中，02 已结束 */
	private String stepStatus;

	/** 控制状态：05 已重新授权（评标进度中重新授权后设置） */
	private String controlStatus;

	/** 排序号 */
	private Integer sortNo;

	/** 参评专家：00 所有专家，01 仅组长，02 操作员（专家不参与），03 指定专家，04 按专家评标类别，05 按评审小组 */
	private String roleType;

	/** 评标类别：00 全部，01 商务，02 技术，03 价格 */
	private String evalBidType;

	/** 汇总方式：00 所有专家平均，01 去掉最高最低，02 按专家剔除预警范围外，03 按指标去掉最高最低，04 通过性评审，05 按组点评 */
	private String summaryType;

	/** 入围类型：00 不入围筛选，01 入围筛选 */
	private String filterType;

	/** 通过类型：00 打分，01 通过性评审 */
	private String passType;

	/** 入围数量 */
	private Integer finalistNumber;

	/** 步骤总分 */
	private BigDecimal score;

	/** 步骤比重（%） */
	private BigDecimal weight;

	/** 步骤备注 */
	private String stepMemo;

	/** 是否暗标评审：01 是 */
	private String darkEvaluation;

	/**
	 * 步骤参数：一个 JSON 对象的文本，键为参数名（EVALUATION_TYPE、PARAM_FILTER_SCORE、PARAM_WARNING_RANGE、EXPERT_SCORE_ROUND、
	 * PARAM_SEALED_BID、BidPriceSource ...），值为字符串、数值或布尔；由 getEvaluationParamByKey / setEvaluationParam 按键读写
	 */
	private String params;

	/**
	 * 新建一个步骤：草稿状态，不做入围筛选、按打分评审；参评专家按步骤类型：
	 * 价格类步骤（06、08、13、15、17）由操作员进行（02），推荐中标候选人（07）由组长进行（01），其余为所有专家（00）
	 */
	public static EvaluationStep initEvaluationStep(String id, String stepName, String tenderId, String stepType, int sortNo) {
		// Fields not set here, such as evalBidType, summaryType, score, weight and params, start
		// as null.
		EvaluationStep evaluationStep = new EvaluationStep();
		evaluationStep.id = id;
		evaluationStep.stepName = stepName;
		evaluationStep.tenderId = tenderId;
		evaluationStep.stepType = stepType;
		evaluationStep.sortNo = sortNo;
		// A new step always starts as a draft, with no finalist filtering and scored review,
		// whatever its type.
		evaluationStep.stepStatus = "00";
		evaluationStep.filterType = "00";
		evaluationStep.passType = "00";
		// Examples: stepType "13" gives role "02", "07" gives "01", and "05" or a null type gives
		// "00"; the checks call equals on the constant, so a null type does not throw.
		if ("06".equals(stepType) || "08".equals(stepType) || "13".equals(stepType) || "15".equals(stepType)
				|| "17".equals(stepType)) {
			evaluationStep.roleType = "02";
		} else if ("07".equals(stepType)) {
			evaluationStep.roleType = "01";
		} else {
			evaluationStep.roleType = "00";
		}
		return evaluationStep;
	}

	/** 按键取步骤参数：字符串、数值（Integer、BigDecimal ...）或布尔；没有时为 null */
	public Object getEvaluationParamByKey(String key) {
		// Parses the params text on every call, so no parsed copy is cached and reads after
		// setEvaluationParam see the new value.
		return JsonParamsUtils.toJSONObject(params).get(key);
	}

	/** 按键取步骤参数并转为 type；没有时为 null，Boolean 没有时为 false（未勾选的开关） */
	public <T> T getEvaluationParamByKey(String key, Class<T> type) {
		// Example: an absent key read as Boolean.class yields FALSE, while the same key read as
		// Integer.class yields null.
		T value = TypeUtils.castToJavaBean(getEvaluationParamByKey(key), type);
		// The check compares with Boolean.class itself, so only the wrapper type gets the false
		// default.
		if (value == null && type == Boolean.class) {
			return type.cast(Boolean.FALSE);
		}
		return value;
	}

	/** 按键取步骤参数并转为 type；没有时为 defaultValue */
	public <T> T getEvaluationParamByKey(String key, Class<T> type, T defaultValue) {
		// Any case where conversion yields null gives defaultValue, not only a missing key.
		T value = TypeUtils.castToJavaBean(getEvaluationParamByKey(key), type);
		return value == null ? defaultValue : value;
	}

	/** 设置一个步骤参数（值为字符串、数值或布尔；null 删除该键），写回 params */
	public void setEvaluationParam(String key, Object value) {
		// Replaces the whole params text with the returned text; a key set here shows up on the
		// next getEvaluationParamByKey.
		params = JsonParamsUtils.put(params, key, value);
	}

	/** 入围数量，未设置时为 0 */
	public Integer getFinalistNumber() {
		// The field itself stays null, so setFinalistNumber(null) also reads back as 0.
		return finalistNumber == null ? Integer.valueOf(0) : finalistNumber;
	}

	public String getId() {
		return id;
	}

	public String getTenderId() {
		return tenderId;
	}

	public void setTenderId(String tenderId) {
		this.tenderId = tenderId;
	}

	public String getStepName() {
		return stepName;
	}

	public void setStepName(String stepName) {
		this.stepName = stepName;
	}

	public String getStepType() {
		return stepType;
	}

	public void setStepType(String stepType) {
		this.stepType = stepType;
	}

	public String getStepStatus() {
		return stepStatus;
	}

	public void setStepStatus(String stepStatus) {
		this.stepStatus = stepStatus;
	}

	public String getControlStatus() {
		return controlStatus;
	}

	public void setControlStatus(String controlStatus) {
		this.controlStatus = controlStatus;
	}

	/**
	 * Boxed; initEvaluationStep boxes the int it is given, so steps built there never hold null.
	 */
	public Integer getSortNo() {
		return sortNo;
	}

	public void setSortNo(Integer sortNo) {
		this.sortNo = sortNo;
	}

	public String getRoleType() {
		return roleType;
	}

	public void setRoleType(String roleType) {
		this.roleType = roleType;
	}

	public String getEvalBidType() {
		return evalBidType;
	}

	public void setEvalBidType(String evalBidType) {
		this.evalBidType = evalBidType;
	}

	public String getSummaryType() {
		return summaryType;
	}

	public void setSummaryType(String summaryType) {
		this.summaryType = summaryType;
	}

	/**
	 * There is no getter for filterType or passType; they are set here and by initEvaluationStep.
	 */
	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	public void setPassType(String passType) {
		this.passType = passType;
	}

	public void setFinalistNumber(Integer finalistNumber) {
		this.finalistNumber = finalistNumber;
	}

	public BigDecimal getScore() {
		return score;
	}

	public void setScore(BigDecimal score) {
		this.score = score;
	}

	public BigDecimal getWeight() {
		return weight;
	}

	public void setWeight(BigDecimal weight) {
		this.weight = weight;
	}

	public String getStepMemo() {
		return stepMemo;
	}

	public void setStepMemo(String stepMemo) {
		this.stepMemo = stepMemo;
	}

	/**
	 * Returns the raw code, so callers compare it with "01" to test for dark evaluation.
	 */
	public String getDarkEvaluation() {
		return darkEvaluation;
	}
}
