/*
 * Tests the expert check against the experts a trading platform lists for a tender pack. check
 * runs CheckDownExpertThread on the test thread with the encoded password and returns the callback
 * output. Results are marked √ or ×, and only callBackString lines starting with 该专家 are kept. The
 * test covers an expert not yet in the project, one already linked to it, a wrong password, and a
 * name the platform does not list.
 */
package com.gx.obe.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gx.obe.TestPlatform;
import com.gx.obe.components.core.Constants;
import com.gx.obe.util.utils.StringUtil;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.UserService;
import com.gx.obe.web.service.expert.ExpertService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.core.CallBack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * 专家页的“验证专家”：按交易平台上标段的专家验证姓名与密码（下载后的密码：平台没给时为默认密码 123456）
 */
public class CheckDownExpertThreadTest {

	@RegisterExtension
	static final TestPlatform platform = new TestPlatform();

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
		Constants.USER = new UserService().findById("admin");
	}

	/** 验证一位专家，返回报给窗口的带结果的消息 */
	private static List<String> check(TenderProjectEntity tenderPack, String name, String password) {
		List<String> lines = new ArrayList<String>();
		// The password is passed through StringUtil.encodeString before the thread receives it,
		// and "00" is the audit type.
		new CheckDownExpertThread(tenderPack, name, StringUtil.encodeString(password), null, null, "00", new CallBack() {
			@Override
			public void callBack(boolean flag, Object message) {
				lines.add((flag ? "√" : "×") + message);
			}

			@Override
			public void callBackString(String message) {
				// Other progress strings are dropped, so each result holds only the verdict and
				// the membership note.
				if (message.startsWith("该专家")) {
					lines.add(message);
				}
			}
		}, null).run();
		return lines;
	}

	@Test
	void checksNameAndPasswordAgainstThePlatformsExperts() {
		TenderProjectEntity tenderPack = new TenderProjectEntity();
		tenderPack.setId("GXTP2026120001B01");
		tenderPack.setParentId("GXTP2026120001");
		tenderPack.setTenderName("01包");
		tenderPack.setTransactionServerId("GX_PLATFORM");
		// The pack must be saved with its parent id and platform id before the thread can look up
		// its experts.
		new TenderProjectService().saveOrUpdate(tenderPack);

		// The padded name still matches, and the message shows it without the spaces.
		assertEquals(List.of("√专家【莫志平】验证通过：广西医科大学第一附属医院 主任医师 评标组长", "该专家尚未加入本项目，下载专家时将加入。"),
				check(tenderPack, " 莫志平 ", "123456"));

		//下载过的专家：下载时更新
		AuthUser user = new AuthUser();
		user.setId("U-MO");
		user.setUserAccount("mozhiping");
		user.setUserName("莫志平");
		new UserService().createUserInfo(user);
		// Links an expert to the pack through userId U-MO, which turns the membership note into
		// the update message.
		Expert expert = new Expert();
		expert.setId("E-MO");
		expert.setTenderId("GXTP2026120001B01");
		expert.setUserId("U-MO");
		new ExpertService().saveOrUpdate(expert);
		assertEquals("该专家已在本项目中，下载专家时将更新其信息。", check(tenderPack, "莫志平", "123456").get(1));

		assertEquals(List.of("×专家【覃丽华】的密码不正确！"), check(tenderPack, "覃丽华", "654321"));
		// An unknown name yields only the failure line, which reports how many experts the
		// platform lists.
		assertEquals(List.of("×交易平台上本项目的5位专家中没有【吴鹏】！"), check(tenderPack, "吴鹏", "123456"));
	}
}
