/*
 * UI test for the expert page's "验证专家" dialog against the local platform. The helper check fills
 * the dialog, clicks it, and reads the text from the message window. The test then checks the
 * message text, that no expert record was written, and the short success or failure notice shown
 * on the page after a right and a wrong password.
 */
package com.gx.obe.management.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gx.obe.TestPlatform;
import com.gx.obe.UiEvents;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.expert.ExpertService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * 专家页面“验证专家”：在交易平台（替身）上验证专家的姓名与下载后的登录密码，不保存数据
 */
public class CheckExpertDialogTest {

	/**
	 * Static so one platform serves the whole class.
	 */
	@RegisterExtension
	static final TestPlatform platform = new TestPlatform();

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	/** 在验证框中输入姓名、密码，验证，返回消息框中的消息 */
	private static String check(Composite page, String name, String password) {
		List<String> messages = new ArrayList<String>();
		// Nested handlers: the message window opens only after the check dialog's button is
		// clicked, so its handler is registered inside the dialog handler, before that click.
		ScreenDriver.onNextShell(dialog -> {
			assertEquals("验证专家信息", dialog.getText());
			List<Text> texts = ScreenDriver.find(dialog, Text.class);
			// Text fields 1 and 2 of the dialog take the name and the password.
			texts.get(1).setText(name);
			texts.get(2).setText(password);
			ScreenDriver.onNextShell(messageDialog -> {
				UiEvents.pumpUntil(() -> ScreenDriver.labels(messageDialog).contains("处理结束"), 10000);
				messages.add(ScreenDriver.find(messageDialog, StyledText.class).get(0).getText());
				messageDialog.close();
			});
			ScreenDriver.click(dialog, "验证专家");
		});
		ScreenDriver.click(page, "验证专家");
		return messages.get(0);
	}

	/** 等到专家页显示短消息，读出它们 */
	private static List<String> shortMessages() {
		List<String> messages = new ArrayList<String>();
		// addAll returns true once any short message has been taken, which ends the wait; on
		// timeout the list may be empty and the assert fails.
		UiEvents.pumpUntil(() -> messages.addAll(ScreenDriver.takeShortMessages()), 10000);
		return messages;
	}

	@Test
	void checksTheNameAndPasswordOfAnExpertOnThePlatform() {
		TenderProjectEntity tenderProject = new TenderProjectEntity();
		tenderProject.setId("GXTP2026120001B01");
		tenderProject.setParentId("GXTP2026120001");
		tenderProject.setTenderType("02");
		tenderProject.setTransactionServerId("GX_PLATFORM");
		new TenderProjectService().saveOrUpdate(tenderProject);
		// The page goes into a private shell, disposed in finally, rather than through the
		// ScreenDriver extension.
		Shell shell = new Shell(Display.getDefault());
		try {
			Composite page = ScreenDriver.openPage(new Composite(shell, 0), "LoadExpertAction", tenderProject.getId());

			// The project has no experts yet, so the passing check reports that the expert would
			// be added when downloaded.
			assertEquals("正在向交易平台验证专家【莫志平】，请稍候…\n√ 专家【莫志平】验证通过：广西医科大学第一附属医院 主任医师 评标组长\n"
					+ "该专家尚未加入本项目，下载专家时将加入。\n验证专家结束！", check(page, "莫志平", "123456"));
			//只验证，不保存
			assertEquals(0, new ExpertService().getExpertList(tenderProject.getId(), "03").size());
			//专家页得到验证结果
			assertEquals(List.of("操作成功！"), shortMessages());
			// A wrong password must end in the failure notice.
			check(page, "莫志平", "654321");
			assertEquals(List.of("操作失败！"), shortMessages());
		} finally {
			shell.dispose();
		}
	}
}
