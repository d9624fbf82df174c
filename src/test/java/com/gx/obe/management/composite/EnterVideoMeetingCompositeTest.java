package com.gx.obe.management.composite;

import static com.gx.obe.evaluation.step.StepTestDriver.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.UiEvents;
import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.meeting.utils.VideoMeetingUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * 视频会议：开标会议、评标会议只在项目有会议室时可进入；进入时先确认，再启动视频会议客户端
 */
public class EnterVideoMeetingCompositeTest {

	@RegisterExtension
	final ScreenDriver driver = new ScreenDriver();

	@Test
	void onlyTheMeetingWithARoomCanBeEnteredAfterConfirming() throws Exception {
		ExpertData.newProject("VM-1", null);
		sql("update tender_project set evaluation_meeting = ? where id = 'VM-1'", "{\"room_id\":\"8801\",\"room_pwd\":\"654321\"}");
		Composite page = driver.open("VideoMeetingAction", "VM-1");
		List<ImageButton> buttons = ScreenDriver.find(page, ImageButton.class);
		ImageButton eval = buttons.get(1);
		UiEvents.pumpUntil(() -> eval.getEnabled(), 5000);
		assertFalse(buttons.get(0).getEnabled());

		//评标会议：确认后启动客户端（本机没有，进度窗口或短消息上说明），按钮恢复可用
		List<String> messages = new ArrayList<String>();
		String shown[] = { "" };
		Display.getDefault().timerExec(10, new Runnable() {
			public void run() {
				for (Shell shell : Display.getDefault().getShells()) {
					shown[0] += ScreenDriver.labels(shell);
				}
				Display.getDefault().timerExec(10, this);
			}
		});
		ScreenDriver.answer(messages, "确定");
		ScreenDriver.click(page, "评标会议");
		UiEvents.pumpUntil(() -> shown[0].contains(VideoMeetingUtils.NO_CLIENT_MESSAGE), 5000);
		assertTrue(shown[0].contains(VideoMeetingUtils.NO_CLIENT_MESSAGE));
		assertEquals(List.of("确定要进入评标视频会议吗？"), messages);
		assertTrue(eval.getEnabled());

		//没有开标会议室：点了不问也不启动
		messages.clear();
		ScreenDriver.answer(messages, "确定");
		ScreenDriver.click(page, "开标会议");
		UiEvents.pump(500);
		assertEquals(List.of(), messages);
	}
}
