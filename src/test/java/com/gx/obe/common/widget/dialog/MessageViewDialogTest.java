/*
 * Reports messages to a MessageViewDialog from worker threads, through a MessageCallBack that
 * wraps the dialog's callback, both before and after the dialog opens. Events are pumped until the
 * StyledText has the expected line count. The dialog is then checked for the success and failure
 * prefixes and colours, for the 处理结束 label after after(), and for raising nothing when messages
 * arrive after its shell closes.
 */
package com.gx.obe.common.widget.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.UiEvents;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.utils.MessageCallBack;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 后台任务的消息窗口（同 WorkerComposite 下载工作人员：线程先启动，窗口后打开）
 */
public class MessageViewDialogTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	@Test
	void showsEveryMessageOfTheThreadAndItsEnd() throws Exception {
		Shell parent = new Shell(Display.getDefault());
		try {
			MessageViewDialog dialog = new MessageViewDialog(parent, SWT.DEFAULT);
			final MessageCallBack messageCallBack = new MessageCallBack(dialog.getCallBack());
			Thread worker = new Thread(new Runnable() {
				public void run() {
					messageCallBack.callBackMsg("正在下载工作人员，请稍候...");
					messageCallBack.callBackMsg(true, "张三 下载成功");
					messageCallBack.callBackMsg(false, "李四 下载失败");
				}
			});
			worker.start();
			// The worker is joined before open, so all three messages are sent before the window
			// exists and must still appear once it opens.
			worker.join();
			dialog.setTitle("下载工作人员");
			dialog.setBlockOnOpen(false);
			dialog.open();
			Shell shell = dialog.getShell();
			StyledText text = UiEvents.find(shell, StyledText.class).get(0);
			UiEvents.pumpUntil(() -> text.getLineCount() == 3, 5000);
			// The two-argument form prefixes √ for true and × for false, while the one-argument
			// form adds the text unchanged.
			assertEquals("正在下载工作人员，请稍候...\n√ 张三 下载成功\n× 李四 下载失败", text.getText());
			//成功绿色，失败红色
			assertEquals(new RGB(72, 152, 21), text.getStyleRangeAtOffset(text.getText().indexOf("张三")).foreground.getRGB());
			assertEquals(new RGB(230, 40, 40), text.getStyleRangeAtOffset(text.getText().indexOf("李四")).foreground.getRGB());

			Thread finisher = new Thread(() -> {
				messageCallBack.callBackMsg("下载结束");
				messageCallBack.after();
			});
			finisher.start();
			finisher.join();
			UiEvents.pumpUntil(() -> text.getLineCount() == 4, 5000);
			UiEvents.pumpUntil(() -> UiEvents.find(shell, Label.class).stream().anyMatch(l -> "处理结束".equals(l.getText())), 5000);
			assertTrue(UiEvents.find(shell, Label.class).stream().anyMatch(l -> "处理结束".equals(l.getText())));
			assertTrue(text.getText().endsWith("\n下载结束"));

			//关闭后调用方再报告消息（DownloadExpertAction）不出错
			shell.close();
			dialog.showMessage("下载评标专家");
			// The late message comes from another thread after the shell is closed; the 300 ms
			// pump lets any queued UI work run, and the method passes only if nothing throws.
			new Thread(() -> messageCallBack.callBackMsg("迟到的消息")).start();
			UiEvents.pump(300);
		} finally {
			parent.dispose();
		}
	}
}
