package com.gx.obe.action.bean;

import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.web.entity.auth.Menu;

import java.util.HashMap;
import java.util.Map;

/**
 * 菜单动作：每个菜单（menu_url 为动作的类名）对应一个动作，点击菜单时运行
 */
public abstract class Action {

	/** 动作所属的菜单 */
	private Menu menu;

	/** 动作的监听（装载页面的窗口） */
	private ActionListener listener;

	/** 打开动作的窗口传给动作的数据 */
	private Map<String, Object> dataMap = new HashMap<String, Object>();

	/** 运行动作 */
	public abstract void run();

	public Menu getMenu() {
		return menu;
	}

	public void setMenu(Menu menu) {
		this.menu = menu;
	}

	public Object getData(String key) {
		return dataMap.get(key);
	}

	public void setData(String key, Object value) {
		dataMap.put(key, value);
	}

	public ActionListener getListener() {
		return listener;
	}

	public void addActionListener(ActionListener listener) {
		this.listener = listener;
	}
}
