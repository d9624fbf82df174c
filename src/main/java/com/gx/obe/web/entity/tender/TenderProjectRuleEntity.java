/*
 * Holds the evaluation rule of one tender or pack: opening and evaluation times, the method,
 * currencies and price units, score rounding, visibility flags and progress control. It adds a
 * params JSON text for extra rules. Values are written with fastjson class names so that objects
 * come back as their own classes, and reads go through a parser config that accepts class names
 * under the program's own package prefix. getParamByKey and setParam must use the same config and
 * format for such round trips to keep their types.
 */
package com.gx.obe.web.entity.tender;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.gx.obe.util.utils.JsonParamsUtils;

/**
 * 项目（标段）的评标规则，一个项目或标段一条（tenderId）
 */
public class TenderProjectRuleEntity {

	/** 读 params 时只认程序自己的类 */
	private static final ParserConfig PARAMS_CONFIG = new ParserConfig();

	static {
		// Adds the com.gx. prefix to this config's autoType accept list, so when params text
		// carries a class name under that prefix fastjson may build that class. Using a private
		// ParserConfig keeps the setting out of fastjson's global config.
		PARAMS_CONFIG.addAccept("com.gx.");
	}

	/** 默认报价单位 */
	private static final String DEFAULT_PRICE_UNIT = "元";

	/** 主键 */
	private String id;

	/** 项目（标段）主键 */
	private String tenderId;

	/** 开标时间 */
	private Date bidOpeningStartTime;

	/** 评标开始时间 */
	private Date bidEvaluationStartTime;

	/** 开标阶段：01 分阶段开标（先技术后价格） */
	private String bidOpeningStage;

	/** 评标办法类型：01 最低价法，04 不看报价的评审 ... */
	private String evalMethodType;

	/** 评标办法名称 */
	private String evalMethodName;

	/** 评审方式：00、01（见 TenderProjectEnum.getEvalWayCn） */
	private String evalWay;

	/** 投标报价币种代码，如 CNY */
	private String currencyCode;

	/** 投标报价币种名称，如 人民币 */
	private String currencyName;

	/** 投标报价单位：元、万元 */
	private String priceUnit;

	/** 评标币种代码 */
	private String evalCurrencyCode;

	/** 评标币种名称 */
	private String evalCurrencyName;

	/** 评标价单位：元、万元 */
	private String evalPriceUnit;

	/** 得分保留的小数位数 */
	private Integer scoreRound;

	/** 专家能否查看投标报价：01 能，00 不能 */
	private String viewBidPrice;

	/** 专家能否查看报价得分：01 能，00 不能 */
	private String viewPriceScore;

	/** 是否显示投标报价：01 是，00 否 */
	private String showBidPrice;

	/** 评标进度控制：01 整体推进，04 有限自由，02 自主自由，03 手动控制（由管理员逐步开始） */
	private String orderReview;

	/** 是否需要更正报价：01 是 */
	private String correctPrice;

	/** 是否需要确认评标价：01 是 */
	private String confirmPrice;

	/**
	 * 其他规则参数：一个 JSON 对象的文本，键为参数名（如 exchangeRate 汇率）；
	 * 程序自己的对象带类名写入（JSON.toJSONString(map, SerializerFeature.WriteClassName)），getParamByKey 读回为该类的对象
	 */
	private String params;

	/**
	 * 按键取规则参数（params 中的值）：带类名写入的对象还原为该类（如 ExchangeRate），其余为 String、数值或 Map；没有时为 null
	 */
	public Object getParamByKey(String key) {
		// Parsing uses PARAMS_CONFIG, so an object stored by setParam with its class name, such as
		// an exchange rate, comes back as that class rather than as a Map.
		return JsonParamsUtils.get(params, PARAMS_CONFIG, key);
	}

	/**
	 * 设置规则参数（value 为 null 时删除该键）：带类名写入，getParamByKey 读回为原来的类（如 ExchangeRate）
	 */
	public void setParam(String key, Object value) {
		// A LinkedHashMap keeps the existing key order, so rewriting one key does not reshuffle
		// the others in the stored text.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		// Only an object at the top level is carried over. Null params or any non-object JSON
		// starts from an empty map, and that old content is replaced on write.
		if (JsonParamsUtils.parse(params, PARAMS_CONFIG) instanceof Map<?, ?> old) {
			for (Map.Entry<?, ?> entry : old.entrySet()) {
				// Keys are turned into strings so the rebuilt map is keyed consistently with the
				// String key used below.
				map.put(String.valueOf(entry.getKey()), entry.getValue());
			}
		}
		if (value == null) {
			map.remove(key);
		} else {
			map.put(key, value);
		}
		// WriteClassName embeds a class name for each object so getParamByKey can rebuild it. An
		// empty map stores null rather than "{}". For example, removing exchangeRate when it is
		// the only key leaves params null.
		params = map.isEmpty() ? null : JSON.toJSONString(map, SerializerFeature.WriteClassName);
	}

	/** 报价单位，未设置时为默认的“元” */
	public String getPriceUnitUseDefault() {
		// Text of only spaces counts as unset, so " " gives "元" and "万元" stays "万元".
		return priceUnit == null || priceUnit.trim().length() == 0 ? DEFAULT_PRICE_UNIT : priceUnit;
	}

	/** 得分保留的小数位数，未设置时为 0 */
	public int getScoreRoundIntVal() {
		// A null setting counts as 0 decimal places, so callers can round without a null check.
		return scoreRound == null ? 0 : scoreRound.intValue();
	}

	public String getTenderId() {
		return tenderId;
	}

	public void setTenderId(String tenderId) {
		this.tenderId = tenderId;
	}

	public Date getBidOpeningStartTime() {
		return bidOpeningStartTime;
	}

	public void setBidOpeningStartTime(Date bidOpeningStartTime) {
		this.bidOpeningStartTime = bidOpeningStartTime;
	}

	public Date getBidEvaluationStartTime() {
		return bidEvaluationStartTime;
	}

	public void setBidEvaluationStartTime(Date bidEvaluationStartTime) {
		this.bidEvaluationStartTime = bidEvaluationStartTime;
	}

	public String getBidOpeningStage() {
		return bidOpeningStage;
	}

	public String getEvalMethodType() {
		return evalMethodType;
	}

	public void setEvalMethodType(String evalMethodType) {
		this.evalMethodType = evalMethodType;
	}

	public String getEvalMethodName() {
		return evalMethodName;
	}

	public void setEvalMethodName(String evalMethodName) {
		this.evalMethodName = evalMethodName;
	}

	public String getEvalWay() {
		return evalWay;
	}

	public void setEvalWay(String evalWay) {
		this.evalWay = evalWay;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public String getCurrencyName() {
		return currencyName;
	}

	public String getPriceUnit() {
		return priceUnit;
	}

	public String getEvalCurrencyCode() {
		return evalCurrencyCode;
	}

	public void setEvalCurrencyCode(String evalCurrencyCode) {
		this.evalCurrencyCode = evalCurrencyCode;
	}

	public String getEvalCurrencyName() {
		return evalCurrencyName;
	}

	public void setEvalCurrencyName(String evalCurrencyName) {
		this.evalCurrencyName = evalCurrencyName;
	}

	public String getEvalPriceUnit() {
		return evalPriceUnit;
	}

	public void setEvalPriceUnit(String evalPriceUnit) {
		this.evalPriceUnit = evalPriceUnit;
	}

	public Integer getScoreRound() {
		return scoreRound;
	}

	public void setScoreRound(Integer scoreRound) {
		this.scoreRound = scoreRound;
	}

	public String getViewBidPrice() {
		return viewBidPrice;
	}

	public void setViewBidPrice(String viewBidPrice) {
		this.viewBidPrice = viewBidPrice;
	}

	public String getViewPriceScore() {
		return viewPriceScore;
	}

	public void setViewPriceScore(String viewPriceScore) {
		this.viewPriceScore = viewPriceScore;
	}

	public void setShowBidPrice(String showBidPrice) {
		this.showBidPrice = showBidPrice;
	}

	public String getOrderReview() {
		return orderReview;
	}

	public void setOrderReview(String orderReview) {
		this.orderReview = orderReview;
	}

	public String getCorrectPrice() {
		return correctPrice;
	}

	public String getConfirmPrice() {
		return confirmPrice;
	}
}
