/*
 * Imports a project from the platform stub and opens the video meeting page for a package that has
 * meeting rooms and for one that has none. It checks the buttons' enabled state and the
 * confirmation prompts. The missing client is reported in transient windows, so a repeating timer
 * gathers every shell's labels into shown[0]. The test then pumps the UI loop until the no-client
 * message shows up there.
 */
package com.gx.obe.management.composite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.TestPlatform;
import com.gx.obe.UiEvents;
import com.gx.obe.components.core.Constants;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.meeting.utils.VideoMeetingUtils;
import com.gx.obe.thread.ImportTenderProjectThread;
import com.gx.obe.web.service.TransactionServerService;
import com.gx.obe.web.service.UserService;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * 视频会议：开标会议、评标会议只在项目有会议室（从交易平台下载时带来）时可进入；进入时先确认，再启动视频会议客户端
 */
public class EnterVideoMeetingCompositeTest {

	@RegisterExtension
	static final TestPlatform platform = new TestPlatform();

	@RegisterExtension
	final ScreenDriver driver = new ScreenDriver();

	@Test
	void onlyTheMeetingWithARoomCanBeEnteredAfterConfirming() throws Exception {
		//交易平台给 01 包开标、评标会议室，02 包没有
		Constants.USER = new UserService().findById("admin");
		new ImportTenderProjectThread(new TransactionServerService().findById("GX_PLATFORM"), "admin",
				Base64.getEncoder().encodeToString("123456".getBytes()), List.of("GXTP2026120001"), new CallBack()).run();
		Composite page = driver.open("VideoMeetingAction", "GXTP2026120001B01");
		List<ImageButton> buttons = ScreenDriver.find(page, ImageButton.class);
		ImageButton eval = buttons.get(1);
		// The buttons become enabled after background loading, so the test waits up to 5000 ms for
		// the evaluation button at index 1; index 0 is the opening meeting.
		UiEvents.pumpUntil(() -> eval.getEnabled(), 5000);
		assertTrue(buttons.get(0).getEnabled());

		//评标会议：确认后启动客户端（本机没有，进度窗口或短消息上说明），按钮恢复可用
		List<String> messages = new ArrayList<String>();
		// A one-element array lets the anonymous Runnable append to a value declared outside it.
		String shown[] = { "" };
		Display.getDefault().timerExec(10, new Runnable() {
			public void run() {
				for (Shell shell : Display.getDefault().getShells()) {
					shown[0] += ScreenDriver.labels(shell);
				}
				// Rescheduling itself makes the timer poll every 10 ms for the rest of the test,
				// which catches windows that close quickly.
				Display.getDefault().timerExec(10, this);
			}
		});
		ScreenDriver.answer(messages, "确定");
		ScreenDriver.click(page, "评标会议");
		UiEvents.pumpUntil(() -> shown[0].contains(VideoMeetingUtils.NO_CLIENT_MESSAGE), 5000);
		assertTrue(shown[0].contains(VideoMeetingUtils.NO_CLIENT_MESSAGE));
		assertEquals(List.of("确定要进入评标视频会议吗？"), messages);
		// The button is usable again after the failed launch.
		assertTrue(eval.getEnabled());

		//没有会议室：点了不问也不启动
		page = driver.open("VideoMeetingAction", "GXTP2026120001B02");
		UiEvents.pump(500);
		// Without rooms the opening button is disabled, so clicking it raises no prompt.
		assertFalse(ScreenDriver.find(page, ImageButton.class).get(0).getEnabled());
		messages.clear();
		ScreenDriver.answer(messages, "确定");
		ScreenDriver.click(page, "开标会议");
		UiEvents.pump(500);
		assertEquals(List.of(), messages);
	}
}
