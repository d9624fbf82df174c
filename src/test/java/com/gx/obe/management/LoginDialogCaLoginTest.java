/*
 * Checks that a certificate login chooses the user's role the same way a password login does. The
 * test saves a manager bound to a certificate, inserts a key holding that certificate, puts the CA
 * engine and user service into a LoginDialog, runs its private valCaLoginUser by reflection, and
 * reads the logged-in user from tempUser. The chosen role must then select the management top
 * menu, checked as an exact ordered list.
 */
package com.gx.obe.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.business.enumeration.MenuEnum;
import com.gx.obe.components.core.Constants;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.auth.AuthUserRole;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.service.MenuService;
import com.gx.obe.web.service.UserRoleService;
import com.gx.obe.web.service.UserService;
import com.gx.tools.ca.CACert;
import com.gx.tools.ca.CAEngineFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * CA 登录（LoginDialog.valCaLoginUser）与账号密码登录一样选定本次登录的角色，主窗口按该角色载入顶部菜单
 */
class LoginDialogCaLoginTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	/**
	 * Opens a private LoginDialog field for reading and writing; a renamed field fails the test
	 * with NoSuchFieldException.
	 */
	private static Field field(String name) throws Exception {
		Field field = LoginDialog.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	@Test
	void caLoginChoosesTheRoleThatTheMainWindowReadsMenusWith() throws Exception {
		//CABindingDialog 那样绑定证书：“厂商名称_证书序号”
		UserService userService = new UserService();
		AuthUser user = new AuthUser();
		user.setUserAccount("ca_manager");
		user.setUserName("王五");
		user.setUseStatus("01");
		// The binding joins the vendor name and the certificate serial with an underscore; the
		// cert below carries serial GX0001 and the engine is fetched by the same vendor name, so
		// all three must agree.
		user.setBindingCa("广西CA_GX0001");
		userService.saveOrUpdate(user);
		AuthUserRole userRole = new AuthUserRole();
		// The role is linked by the id the user carries after saving.
		userRole.setUserId(user.getId());
		userRole.setRoleId("ROLE_EVALUATION_MANAGER");
		new UserRoleService().saveOrUpdate(userRole);

		//插入装有该证书的 USB Key，像登录窗口那样读出证书
		CACert cert = new CACert("王五", "GX0001");
		CAEngineFactory.insertUsbKey(cert);
		LoginDialog loginDialog = new LoginDialog();
		// The dialog is never opened, so the engine and the service are put into its private
		// fields by hand.
		field("expertCaEngin").set(loginDialog, CAEngineFactory.getCaIngine("广西CA"));
		field("userService").set(loginDialog, userService);
		// The static certificate slot gets the same cert that was inserted into the key.
		ManagementApplication.EXPERT_CERT = cert;

		//CALoginThread：验证通过后保存登录用户
		Method valCaLoginUser = LoginDialog.class.getDeclaredMethod("valCaLoginUser");
		valCaLoginUser.setAccessible(true);
		// The private method must report success; its Boolean result is unboxed from invoke.
		assertTrue((Boolean) valCaLoginUser.invoke(loginDialog));
		Constants.USER = (AuthUser) field("tempUser").get(loginDialog);

		assertEquals(user.getId(), Constants.USER.getId());
		// Both the chosen role's code and the user type must be EVALUATION_MANAGER, the role
		// linked above.
		assertEquals("EVALUATION_MANAGER", Constants.USER.getAuthRole().getRoleCode());
		assertEquals("EVALUATION_MANAGER", Constants.USER.getUserType());
		//MainDialog.loadTopMenu
		List<String> menuCodes = new ArrayList<String>();
		// The menu query takes the user id, the role selected at login and the management top-menu
		// kind; the expected list is exact and ordered.
		for (Menu menu : new MenuService().getUserRoleMenuList(Constants.USER.getId(),
				Constants.USER.getAuthRole().getId(), MenuEnum.MANAGEMENT_TOP_MENU)) {
			menuCodes.add(menu.getMenuCode());
		}
		assertEquals(List.of("MyProjectAction", "MyAuditAction", "TorrentPublishAction"), menuCodes);
	}
}
