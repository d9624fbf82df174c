package com.gx.obe.common.widget.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.utils.MessageCallBack;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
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

	private static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> list = new ArrayList<T>();
		for (Control control : parent.getChildren()) {
			if (type.isInstance(control)) {
				list.add(type.cast(control));
			}
			if (control instanceof Composite) {
				list.addAll(find((Composite) control, type));
			}
		}
		return list;
	}

	private static void pumpUntil(java.util.function.BooleanSupplier done) {
		pumpUntil(done, 5000);
	}

	private static void pumpUntil(java.util.function.BooleanSupplier done, long millis) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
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
			worker.join();
			dialog.setTitle("下载工作人员");
			dialog.setBlockOnOpen(false);
			dialog.open();
			Shell shell = dialog.getShell();
			StyledText text = find(shell, StyledText.class).get(0);
			pumpUntil(() -> text.getLineCount() == 3);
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
			pumpUntil(() -> text.getLineCount() == 4);
			pumpUntil(() -> find(shell, Label.class).stream().anyMatch(l -> "处理结束".equals(l.getText())));
			assertTrue(find(shell, Label.class).stream().anyMatch(l -> "处理结束".equals(l.getText())));
			assertTrue(text.getText().endsWith("\n下载结束"));

			//关闭后调用方再报告消息（DownloadExpertAction）不出错
			shell.close();
			dialog.showMessage("下载评标专家");
			new Thread(() -> messageCallBack.callBackMsg("迟到的消息")).start();
			pumpUntil(() -> false, 300);
		} finally {
			parent.dispose();
		}
	}
}
