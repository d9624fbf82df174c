/*
 * Covers ActionUtil.getAction, which builds an Action from a menu's class name, and how a top-menu
 * action loads its page into the main window through an ActionListener. getAction gives a new
 * instance on each call and null for a missing class or one that is not an Action. The second test
 * wires a listener shaped like the main window's: onLoad clears the load area, the action adds its
 * page there, and loadComposite lays it out.
 */
package com.gx.obe.action.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.business.enumeration.MenuEnum;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.service.MenuService;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 菜单的 menu_url 创建动作，动作按主窗口（MainDialog.addTopMenu）的接法装载页面
 */
public class ActionUtilTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	/** 像“我的项目”一样装载一个页面的动作 */
	public static class OpenPageAction extends Action {
		@Override
		public void run() {
			ActionListener listener = getListener();
			if (listener != null) {
				listener.onLoad(this);
				Label page = new Label(listener.getParentComposite(), SWT.NONE);
				page.setText(getMenu().getMenuShortName());
				listener.loadComposite(this, listener.getParentComposite());
			}
		}
	}

	@Test
	void menuUrlGivesANewActionOrNull() {
		Action first = ActionUtil.getAction(OpenPageAction.class.getName());
		Action second = ActionUtil.getAction(OpenPageAction.class.getName());
		assertTrue(first instanceof OpenPageAction);
		//每个菜单按钮有自己的动作（各自的数据）
		assertNotSame(first, second);
		assertNull(ActionUtil.getAction("com.gx.obe.management.action.NoSuchAction"));
		//类存在但不是动作：不抛出，菜单只是没有动作
		assertNull(ActionUtil.getAction(String.class.getName()));
	}

	@Test
	void topMenuActionLoadsItsPageLikeMainDialog() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			Composite loadComposite = new Composite(shell, SWT.NONE);
			Label oldPage = new Label(loadComposite, SWT.NONE);
			//主窗口：onLoad 清空装载区
			ActionListener mainDialog = new ActionListener() {
				@Override
				public void onLoad(Action action) {
					for (Control control : loadComposite.getChildren()) {
						control.dispose();
					}
				}

				@Override
				public void loadComposite(Action action, Composite composite) {
					loadComposite.layout();
				}

				@Override
				public Composite getParentComposite() {
					return loadComposite;
				}
			};
			// Takes the first management top menu for the system-manager role; its short name
			// becomes the page caption asserted below.
			List<Menu> menus = new MenuService().getUserRoleMenuList("admin", "ROLE_SYSTEM_MANAGER",
					MenuEnum.MANAGEMENT_TOP_MENU);
			Menu menu = menus.get(0);
			//“我的项目”的动作类尚未编进程序，用同样装载页面的动作代替
			Action action = ActionUtil.getAction(OpenPageAction.class.getName());
			action.setMenu(menu);
			// The menu is kept both as the action's menu and as data under "menu"; the later check
			// confirms the data entry is that same object.
			action.setData("menu", menu);
			action.addActionListener(mainDialog);
			action.run();

			assertTrue(oldPage.isDisposed());
			assertEquals(1, loadComposite.getChildren().length);
			assertEquals("我的项目", ((Label) loadComposite.getChildren()[0]).getText());
			assertSame(menu, action.getData("menu"));
			assertSame(mainDialog, action.getListener());
			// Adding the listener makes it the action's listener without storing it under the
			// topActionListener data key.
			assertNull(action.getData("topActionListener"));
		} finally {
			shell.dispose();
		}
	}
}
