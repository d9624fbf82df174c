/*
 * Tests the CA-binding dialog opened from the expert page when no USB Key is present. Reading
 * certificates after switching vendor finds none, binding then only warns, and the user record
 * stays without a bound certificate. The dialog handler collects its title, labels, certificate
 * count and messages into lists, and the assertions run after the click returns.
 */
package com.gx.obe.common.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.web.service.UserService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 专家页面“绑定CA”：读取所选厂商 USB Key 中的证书；没有 USB Key 时提示插入，不能绑定
 */
public class CABindingDialogTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	@Test
	void withoutAUsbKeyNoCertificateCanBeBound() {
		String tenderId = ExpertData.newProject("CA-01", null).getId();
		ExpertData.addExpert(tenderId, "ca01a", "莫志平", "mozhiping", 6, "1");
		Shell shell = new Shell(Display.getDefault());
		try {
			Composite page = ScreenDriver.openPage(new Composite(shell, 0), "LoadExpertAction", tenderId);
			List<String> texts = new ArrayList<String>();
			List<Integer> certCounts = new ArrayList<Integer>();
			List<String> messages = new ArrayList<String>();
			ScreenDriver.onNextShell(dialog -> {
				texts.add(dialog.getText());
				//换一个厂商再读取
				ScreenDriver.find(dialog, org.eclipse.swt.widgets.Combo.class).get(0).select(1);
				ScreenDriver.click(dialog, "读取证书");
				texts.add(ScreenDriver.labels(dialog));
				// The certificate grid stays empty because no key is attached.
				certCounts.add(ScreenDriver.find(dialog, Grid.class).get(0).getItemCount());
				// With an empty grid nothing is selected, so binding only raises the warning
				// checked below.
				ScreenDriver.click(dialog, "绑定");
				messages.addAll(ScreenDriver.takeShortMessages());
				ScreenDriver.click(dialog, "关闭");
			});
			ScreenDriver.click(page, "绑定CA");

			assertEquals("绑定CA", texts.get(0));
			assertTrue(texts.get(1).contains("莫志平（mozhiping）未绑定CA"), texts.get(1));
			assertTrue(texts.get(1).endsWith("未检测到证书，请插入您的USB Key"), texts.get(1));
			assertEquals(List.of(0), certCounts);
			assertEquals(List.of("请先读取并选择要绑定的证书！"), messages);
			// The expert's user record, found by the expert id, keeps a null binding after the
			// refused bind.
			assertNull(new UserService().findById("ca01a").getBindingCa());
		} finally {
			shell.dispose();
		}
	}
}
