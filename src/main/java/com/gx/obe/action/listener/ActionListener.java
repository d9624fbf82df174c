package com.gx.obe.action.listener;

import com.gx.obe.action.bean.Action;

import org.eclipse.swt.widgets.Composite;

/**
 * 菜单动作的监听：由装载页面的窗口（主窗口、项目菜单等）实现，
 * 动作运行时先通知清空装载区，再把新建的页面交回装载区
 */
public interface ActionListener {

	/** 动作开始装载页面：清空装载区 */
	void onLoad(Action action);

	/** 动作的页面已建好：刷新装载区的布局 */
	void loadComposite(Action action, Composite composite);

	/** 装载页面的父容器 */
	Composite getParentComposite();
}
