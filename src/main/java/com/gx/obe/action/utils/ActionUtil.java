/*
 * Builds a menu action from a class name by reflection, using the class's public no-argument
 * constructor.
 */
package com.gx.obe.action.utils;

import com.gx.obe.action.bean.Action;

import org.apache.log4j.Logger;

/**
 * 按菜单的 menu_url（动作的类名）创建动作
 */
public class ActionUtil {

	private static final Logger LOG = Logger.getLogger(ActionUtil.class);

	/**
	 * 创建类名为 className 的动作；类不存在或不是动作时返回 null。
	 * 用本插件的类加载器加载（在 Equinox 中线程的上下文类加载器看不到本插件的类）
	 */
	public static Action getAction(String className) {
		try {
			// Loads through this class's own class loader, so classes of this plugin can be found;
			// the true argument also runs the class's static initializers.
			Class<?> actionClass = Class.forName(className, true, ActionUtil.class.getClassLoader());
			return (Action) actionClass.getDeclaredConstructor().newInstance();
		} catch (Exception | LinkageError e) {
			LOG.error("创建菜单动作失败：" + className + "，" + e);
			// Every failure ends here as null, so callers must check the result. This covers a
			// missing class, no no-argument constructor, a throwing constructor, or a class that
			// is not an Action.
			return null;
		}
	}
}
