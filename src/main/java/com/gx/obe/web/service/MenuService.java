/*
 * Loads a menu tree starting from the root found by menu code, filling each node's child list
 * recursively. The tree is optionally restricted to the menus granted to a role through
 * auth_role_menu.
 */
package com.gx.obe.web.service;

import com.gx.obe.business.enumeration.MenuEnum;
import com.gx.obe.web.entity.auth.Menu;

import java.util.List;

/**
 * 菜单：菜单树的根由 MenuEnum 的代码标出，角色通过 auth_role_menu 拥有菜单
 */
public class MenuService extends BaseService<Menu> {

	public MenuService() {
		super(Menu.class);
	}

	/** 根菜单及其全部下级菜单 */
	public Menu getMenutByMenuCode(MenuEnum menuCode) {
		Menu menu = get("menu_code = ?", menuCode.name());
		if (menu != null) {
			fillChildren(menu, null);
		}
		return menu;
	}

	/** 角色在某根菜单下拥有的菜单（含各自拥有的下级菜单） */
	public List<Menu> getUserRoleMenuList(String userId, String roleId, MenuEnum rootMenu) {
		Menu root = get("menu_code = ?", rootMenu.name());
		if (root == null) {
			// A missing root gives null rather than an empty list.
			return null;
		}
		fillChildren(root, roleId);
		return root.getChildList();
	}

	/**
	 * Depth-first: children are filled before being attached, and the node's existing list is
	 * cleared so that repeated loads do not duplicate entries. With a roleId, a child not granted
	 * to the role is dropped together with its whole subtree.
	 */
	private void fillChildren(Menu menu, String roleId) {
		List<Menu> children = roleId == null ? list("parent_id = ? order by sort_no", menu.getId())
				: list("parent_id = ? and id in (select menu_id from auth_role_menu where role_id = ?) order by sort_no",
						menu.getId(), roleId);
		for (Menu child : children) {
			fillChildren(child, roleId);
		}
		menu.getChildList().clear();
		menu.getChildList().addAll(children);
	}
}
