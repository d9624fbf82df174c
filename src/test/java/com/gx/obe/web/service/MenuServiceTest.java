/*
 * Checks MenuService.getUserRoleMenuList for the top menus. Each of admin's two roles should see
 * the same three menus in the same order, with their urls and params. Removing one role-menu row
 * must hide that menu from that role only. The expert role should get no top menu at all.
 */
package com.gx.obe.web.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.business.enumeration.MenuEnum;
import com.gx.obe.web.entity.auth.AuthRole;
import com.gx.obe.web.entity.auth.Menu;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 主窗口按角色载入顶部菜单（MainDialog.loadTopMenu）
 */
public class MenuServiceTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	/**
	 * Keeps the menu order, so the assertions check the order as well as the set of codes.
	 */
	private static List<String> codes(List<Menu> menus) {
		List<String> codes = new ArrayList<String>();
		for (Menu menu : menus) {
			codes.add(menu.getMenuCode());
		}
		return codes;
	}

	@Test
	void adminTopMenusOfEachRole() {
		//管理员登录时可选的角色（LoginDialog.getAuthRole）
		List<AuthRole> roles = new UserService().getUserRoleList("00", "admin", "SYSTEM_MANAGER");
		assertEquals(2, roles.size());
		MenuService menuService = new MenuService();
		for (AuthRole role : roles) {
			List<Menu> menus = menuService.getUserRoleMenuList("admin", role.getId(), MenuEnum.MANAGEMENT_TOP_MENU);
			// The role's id, not its code, is what is passed as the role argument.
			assertEquals(List.of("MyProjectAction", "MyAuditAction", "TorrentPublishAction"), codes(menus));
			//自动点开的第一个菜单与“我的任务”角标
			assertEquals("01", menus.get(0).getParam("firstMenu"));
			assertEquals("my_task", menus.get(1).getParam("menu_type"));
			assertEquals(null, menus.get(2).getParam("firstMenu"));
			assertEquals("com.gx.obe.management.action.MyProjectAction", menus.get(0).getMenuUrl());
		}
	}

	@Test
	void roleSeesOnlyItsOwnMenus() throws Exception {
		try (Connection conn = DBHelper.getConnection(); Statement st = conn.createStatement()) {
			// The row is put back in finally with the same id, role and menu, so the database ends
			// as it started even when an assertion fails.
			st.execute("delete from auth_role_menu where id = 'ROLE_EVALUATION_MANAGER_TorrentPublishAction'");
			try {
				MenuService menuService = new MenuService();
				assertEquals(List.of("MyProjectAction", "MyAuditAction"), codes(
						menuService.getUserRoleMenuList("admin", "ROLE_EVALUATION_MANAGER", MenuEnum.MANAGEMENT_TOP_MENU)));
				// The system manager role still sees all three menus, since the deleted row
				// belonged to the other role.
				assertEquals(3, menuService.getUserRoleMenuList("admin", "ROLE_SYSTEM_MANAGER", MenuEnum.MANAGEMENT_TOP_MENU).size());
				//专家角色属于专家评标系统，在评标管理中没有菜单
				assertTrue(menuService.getUserRoleMenuList("admin", "ROLE_EXPERT", MenuEnum.MANAGEMENT_TOP_MENU).isEmpty());
			} finally {
				st.execute("insert into auth_role_menu (id, role_id, menu_id) values "
						+ "('ROLE_EVALUATION_MANAGER_TorrentPublishAction', 'ROLE_EVALUATION_MANAGER', 'TorrentPublishAction')");
			}
		}
	}
}
