/*
 * Maps codes of four kinds (project type, tender method, evaluation way and phase type) to Chinese
 * names. Each lookup scans the constants of one type and falls back to a default name.
 */
package com.gx.obe.components.core.enumeration;

/**
 * 招标项目的代码及其中文名称：项目类型（tenderType）、招标方式（tenderMethod）、评审方式（evalWay）、分期类型（phaseType）
 */
public enum TenderProjectEnum {

	/** 项目类型 01：建设工程 */
	PROJECT_TYPE_CONSTRUCTION("projectType", "01", "建设工程"),
	/** 项目类型 02：政府采购（货物） */
	PROJECT_TYPE_GOODS("projectType", "02", "政府采购（货物）"),
	/** 项目类型 03：政府采购（服务） */
	PROJECT_TYPE_SERVICE("projectType", "03", "政府采购（服务）"),
	/** 项目类型 04：建设工程（有工程量清单评审） */
	PROJECT_TYPE_BILL("projectType", "04", "建设工程（清单评审）"),
	/** 项目类型 05：企业采购 */
	PROJECT_TYPE_ENTERPRISE("projectType", "05", "企业采购"),

	/** 招标方式 01：公开招标 */
	TENDER_METHOD_OPEN("tenderMethod", "01", "公开招标"),
	/** 招标方式 02：邀请招标 */
	TENDER_METHOD_INVITE("tenderMethod", "02", "邀请招标"),
	/** 招标方式 03：竞争性谈判 */
	TENDER_METHOD_NEGOTIATION("tenderMethod", "03", "竞争性谈判"),
	/** 招标方式 04：竞争性磋商 */
	TENDER_METHOD_CONSULTATION("tenderMethod", "04", "竞争性磋商"),
	/** 招标方式 05：询价 */
	TENDER_METHOD_INQUIRY("tenderMethod", "05", "询价"),
	/** 招标方式 06：单一来源 */
	TENDER_METHOD_SINGLE("tenderMethod", "06", "单一来源"),

	/** 评审方式 00：明标评审 */
	EVAL_WAY_OPEN("evalWay", "00", "明标评审"),
	/** 评审方式 01：暗标评审 */
	EVAL_WAY_ANONYMOUS("evalWay", "01", "暗标评审"),

	/** 分期类型 00：分期（阶段）项目，按期开启 */
	PHASE_TYPE_PHASE("openBid", "00", "分期开标");

	/** 代码的类别 */
	private final String type;

	/** 代码 */
	private final String code;

	/** 中文名称 */
	private final String name;

	private TenderProjectEnum(String type, String code, String name) {
		this.type = type;
		this.code = code;
		this.name = name;
	}

	/** 项目类型的中文名称，未知时为“-” */
	public static String getProjectTypeCN(String tenderType) {
		// Codes repeat across kinds, e.g. "01" is construction under projectType but open tender
		// under tenderMethod, so each lookup passes its type.
		return getName("projectType", tenderType, "-");
	}

	/** 招标方式的中文名称，未知时为“-” */
	public static String getTenderMethodCN(String tenderMethod) {
		return getName("tenderMethod", tenderMethod, "-");
	}

	/** 评审方式的中文名称，未知时为“-” */
	public static String getEvalWayCn(String evalWay) {
		return getName("evalWay", evalWay, "-");
	}

	/** 开标环节的称呼：分期项目为“分期开标”，其他为“开标” */
	public static String getOpenBidEnum(String phaseType) {
		// Only code "00" exists for this kind, so "00" gives “分期开标” and any other value, null
		// included, gives “开标”.
		return getName("openBid", phaseType, "开标");
	}

	private static String getName(String type, String code, String defaultName) {
		for (TenderProjectEnum value : values()) {
			// equals is called on the constant's code, so a null code finds nothing and returns
			// the default.
			if (value.type.equals(type) && value.code.equals(code)) {
				return value.name;
			}
		}
		return defaultName;
	}
}
