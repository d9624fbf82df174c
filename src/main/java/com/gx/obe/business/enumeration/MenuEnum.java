package com.gx.obe.business.enumeration;

/**
 * 菜单树的根菜单代码
 */
public enum MenuEnum {
	/** 评标管理的顶部菜单 */
	MANAGEMENT_TOP_MENU,
	/** 项目工作区的菜单 */
	MANAGEMENT_PROJECT,
	/** 评标结果的菜单 */
	EVALUATION_RESULT
}
