/*
 * Holds one menu entry, its children for building the tree, and a parameter string that is parsed
 * on first use into an ordered key-value map for lookups and updates.
 */
package com.gx.obe.web.entity.auth;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 菜单：一个菜单对应一个 Action 类（menuUrl 为其类名），按 parentId 组成树
 */
public class Menu {

	/** 主键 */
	private String id;

	/** 上级菜单 */
	private String parentId;

	/** 菜单代码 */
	private String menuCode;

	/** 菜单简称 */
	private String menuShortName;

	/** 菜单名称的多语言代码（见 menu.properties） */
	private String languageCode;

	/** 图标 */
	private String menuIcon;

	/** 对应 Action 的类名 */
	private String menuUrl;

	/** 参数：key=value，以 & 分隔 */
	private String menuParam;

	/** 排序 */
	private Integer sortNo;

	/** 下级菜单 */
	private transient List<Menu> childList = new ArrayList<Menu>();

	/**
	 * Built lazily by params(); null until the first getParam or setParam.
	 */
	private transient Map<String, String> params;

	public String getParam(String key) {
		return params().get(key);
	}

	/**
	 * Updates only the parsed map; menuParam keeps its original text.
	 */
	public void setParam(String key, String value) {
		params().put(key, value);
	}

	private Map<String, String> params() {
		if (params == null) {
			params = new LinkedHashMap<String, String>();
			if (menuParam != null) {
				// Example: "a=1& b = 2 &c&=x&k=p=q" gives a=1, b=2, k=p=q; "c" has no '=' and "=x"
				// has an empty key, so both are dropped. A repeated key keeps its last value. A
				// null menuParam gives an empty map.
				for (String pair : menuParam.split("&")) {
					int index = pair.indexOf('=');
					if (index > 0) {
						params.put(pair.substring(0, index).trim(), pair.substring(index + 1).trim());
					}
				}
			}
		}
		return params;
	}

	public String getId() {
		return id;
	}

	public String getParentId() {
		return parentId;
	}

	public String getMenuCode() {
		return menuCode;
	}

	public String getMenuShortName() {
		return menuShortName;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public String getMenuIcon() {
		return menuIcon;
	}

	public String getMenuUrl() {
		return menuUrl;
	}

	public List<Menu> getChildList() {
		return childList;
	}
}
