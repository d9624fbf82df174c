/*
 * Checks how MenuFunctionUtils applies a menu's menu_param codes to function controls registered
 * by key. Code 02 hides a control and excludes it from its RowData layout, 03 leaves it visible
 * but disabled, and 01 or no entry leaves it as it is. Setup writes the parameters for two project
 * menus into the database once. Each test then fetches the menu through MenuService, builds
 * controls on a fresh Shell, and calls initFunctionAuthority, or addFunction followed by
 * refreshFunctionAuthority for controls created later.
 */
package com.gx.obe.common.widget.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.business.enumeration.MenuEnum;
import com.gx.obe.common.widget.composite.TitleComposite;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.service.DBHelper;
import com.gx.obe.web.service.MenuService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 菜单参数控制页面的功能按钮："02" 隐藏，"03" 显示但不可用，"01" 或没有时照常
 */
public class MenuFunctionUtilsTest {

	@BeforeAll
	static void env() throws Exception {
		com.gx.obe.TestEnv.init();
		// Keys with no entry here, such as REFRESH, DELETE and TENDER_TYPE, are what the tests use
		// as the unrestricted case.
		setMenuParam("LoadWorkerAction", "DOWNLOAD=02&EDIT=03&ADD=01&RESET_PASSWORD=01");
		setMenuParam("SubPackageLoadAction", "packVisible=00&CREATE_PACKAGE=01&COUNT=02&OPENING_TIME=03");
	}

	private static void setMenuParam(String menuId, String param) throws Exception {
		try (Connection connection = DBHelper.getConnection();
				PreparedStatement statement = connection.prepareStatement("update menu set menu_param = ? where id = ?")) {
			statement.setString(1, param);
			statement.setString(2, menuId);
			// Exactly one row must change, so a menu id missing from the test database fails setup
			// here rather than later showing up as an unrestricted control.
			assertEquals(1, statement.executeUpdate());
		}
	}

	/** 评标管理员在项目工作区的菜单（同 TenderProjectEnterMenuComposite 取菜单） */
	private static Menu projectMenu(String actionName) {
		// Fetches the menus the same query gives an evaluation manager, so the parameters written
		// in env reach MenuFunctionUtils that way. The match is on the URL suffix "." plus the
		// action name, and a missing menu stops the test with an AssertionError.
		List<Menu> menuList = new MenuService().getUserRoleMenuList("admin", "ROLE_EVALUATION_MANAGER", MenuEnum.MANAGEMENT_PROJECT);
		for (Menu menu : menuList) {
			if (menu.getMenuUrl().endsWith("." + actionName)) {
				return menu;
			}
		}
		throw new AssertionError("没有菜单：" + actionName);
	}

	private Shell shell;

	@BeforeEach
	void open() {
		// A new Shell per test keeps one test's controls out of the next; close disposes it
		// together with every widget built on it.
		shell = new Shell(Display.getDefault());
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	private static boolean excluded(ELink link) {
		// The cast assumes the function composite gives its links RowData; exclude true means the
		// layout leaves no gap for the hidden link.
		return ((RowData) link.getLayoutData()).exclude;
	}

	@Test
	void titleButtonsFollowTheMenuParams() {
		//同 WorkerComposite：标题栏的功能按钮
		TitleComposite titleComposite = new TitleComposite(shell, SWT.NONE);
		ELink refreshBtn = titleComposite.addELink("REFRESH");
		ELink downloadBtn = titleComposite.addELink("DOWNLOAD");
		ELink addBtn = titleComposite.addELink("ADD");
		ELink editBtn = titleComposite.addELink("EDIT");
		ELink deleteBtn = titleComposite.addELink("DELETE");

		MenuFunctionUtils menuFunctionUtils = new MenuFunctionUtils();
		// From the LoadWorkerAction parameter: DOWNLOAD=02, EDIT=03, ADD=01; REFRESH and DELETE
		// have no entry.
		menuFunctionUtils.initFunctionAuthority(projectMenu("LoadWorkerAction"), titleComposite.getFunctionComposite());

		//禁止：隐藏并从布局中排除
		assertFalse(downloadBtn.getVisible());
		assertTrue(excluded(downloadBtn));
		//只读：显示但不可用（同 SWT，用户点不动）
		assertTrue(editBtn.getVisible());
		assertFalse(editBtn.getEnabled());
		//允许或没有设置：照常
		for (ELink link : new ELink[] { refreshBtn, addBtn, deleteBtn }) {
			assertTrue(link.getVisible());
			assertTrue(link.getEnabled());
			assertFalse(excluded(link));
		}
		//页面自己判断的功能
		assertEquals("01", menuFunctionUtils.getAuthority("RESET_PASSWORD"));
		assertNull(menuFunctionUtils.getAuthority("DELETE_ALL"));
	}

	@Test
	void rowsAddedLaterAndScreenRulesAreKept() {
		Menu menu = projectMenu("SubPackageLoadAction");
		MenuFunctionUtils menuFunctionUtils = new MenuFunctionUtils();
		//同 SubPackageListComposite：全流程项目先隐藏了“新增标段”，允许（01）不会让它重新显示
		TitleComposite titleComposite = new TitleComposite(shell, SWT.NONE);
		EButton addPackage = titleComposite.addEButton("CREATE_PACKAGE");
		// The control is hidden before the rules are applied; CREATE_PACKAGE=01 must not make it
		// visible again.
		WidgetUtils.setControlVisible(addPackage, false);
		menuFunctionUtils.initFunctionAuthority(menu, titleComposite.getFunctionComposite());
		assertFalse(addPackage.getVisible());

		//同 SubPackageItemComposite：列表行在查询后才建，建好后 refreshFunctionAuthority；翻页时旧行被释放
		Composite row = null;
		for (int page = 1; page <= 2; page++) {
			if (row != null) {
				// The second pass runs after the first page's row, with its registered controls,
				// is disposed. It checks that refreshFunctionAuthority still applies COUNT=02 and
				// OPENING_TIME=03 to the new row.
				row.dispose();
			}
			row = new Composite(shell, SWT.NONE);
			Composite count = new Composite(row, SWT.NONE);
			Composite openingTime = new Composite(row, SWT.NONE);
			Composite tenderType = new Composite(row, SWT.NONE);
			menuFunctionUtils.addFunction(count, "COUNT");
			menuFunctionUtils.addFunction(openingTime, "OPENING_TIME");
			menuFunctionUtils.addFunction(tenderType, "TENDER_TYPE");
			menuFunctionUtils.refreshFunctionAuthority();
			assertFalse(count.getVisible());
			assertTrue(openingTime.getVisible());
			assertFalse(openingTime.getEnabled());
			assertTrue(tenderType.getVisible());
			assertTrue(tenderType.getEnabled());
		}
	}

	@Test
	void withoutMenuNothingIsRestricted() {
		//ProjectRuleComposite 以 null 菜单初始化
		TitleComposite titleComposite = new TitleComposite(shell, SWT.NONE);
		ELink downloadBtn = titleComposite.addELink("DOWNLOAD");
		MenuFunctionUtils menuFunctionUtils = new MenuFunctionUtils();
		menuFunctionUtils.initFunctionAuthority(null, titleComposite.getFunctionComposite());
		// Both overloads are called with null. Neither may restrict the DOWNLOAD link, and
		// getAuthority then reports no code.
		menuFunctionUtils.initFunctionAuthority(null);
		assertTrue(downloadBtn.getVisible());
		assertTrue(downloadBtn.getEnabled());
		assertNull(menuFunctionUtils.getAuthority("DOWNLOAD"));
	}
}
