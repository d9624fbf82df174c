/*
 * Exercises ProgressMessageDialog, which is built with an auto-close flag, a number and a
 * LoadingAdatper that hears finish. Worker threads call showMessage, setProgress and finish while
 * the calling thread pumps events and reads the progress bar and labels. The three tests cover a
 * timed close after success, an auto-close after a failure reported before opening, and a dialog
 * without auto-close that waits for its close button.
 */
package com.gx.obe.common.widget.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.UiEvents;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.core.listener.LoadingAdatper;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 进度窗口：后台线程报告进度和消息，结束时通知调用方（同 EvaluactionVideoComposite 下载视频、TenderProjectEnterMenuComposite 启动视频会议）
 */
public class ProgressMessageDialogTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	private Shell parent;
	/** LoadingAdatper 收到的结束通知，及通知所在的线程 */
	private final List<Boolean> finished = new ArrayList<Boolean>();
	private final List<Thread> finishThreads = new ArrayList<Thread>();

	@BeforeEach
	void open() {
		parent = new Shell(Display.getDefault());
	}

	@AfterEach
	void close() {
		parent.dispose();
	}

	/**
	 * The adapter appends under a lock on finished because finish may run on a worker thread; it
	 * also records that thread for a later check.
	 */
	private LoadingAdatper adatper() {
		return new LoadingAdatper() {
			@Override
			public void finish(boolean success) {
				synchronized (finished) {
					finished.add(success);
					finishThreads.add(Thread.currentThread());
				}
			}
		};
	}

	/**
	 * The message is taken to be the second Label in the shell, index 1.
	 */
	private static String message(Shell shell) {
		return UiEvents.find(shell, Label.class).get(1).getText();
	}

	@Test
	void workerReportsProgressThenCountsDownAndCloses() throws Exception {
		final ProgressMessageDialog dialog = new ProgressMessageDialog(parent, false, 100, adatper());
		// A count-down of one second gives the final text 处理完成！ 1 秒后自动关闭.
		dialog.setCountDownTime(1);
		final Thread worker = new Thread(new Runnable() {
			public void run() {
				dialog.showMessage("正在下载视频文件...");
				dialog.setProgress(40);
			}
		});
		//线程在窗口打开前就开始报告
		worker.start();
		worker.join();
		dialog.setTitle("正在下载文件请稍后...");
		dialog.setBlockOnOpen(false);
		dialog.open();
		Shell shell = dialog.getShell();
		ProgressBar progressBar = UiEvents.find(shell, ProgressBar.class).get(0);
		// A report made before open shows only once events are pumped; the percentage label
		// follows the bar, so 40 gives 40%.
		UiEvents.pumpUntil(() -> progressBar.getSelection() == 40, 5000);
		assertEquals(40, progressBar.getSelection());
		assertEquals("正在下载视频文件...", message(shell));
		assertTrue(UiEvents.find(shell, Label.class).stream().anyMatch(l -> "40%".equals(l.getText())));

		Thread progressWorker = new Thread(() -> dialog.setProgress(75));
		progressWorker.start();
		progressWorker.join();
		UiEvents.pumpUntil(() -> progressBar.getSelection() == 75, 5000);
		assertTrue(UiEvents.find(shell, Label.class).stream().anyMatch(l -> "75%".equals(l.getText())));

		Thread finisher = new Thread(() -> dialog.finish(true));
		finisher.start();
		finisher.join();
		//通知在报告结束的线程中，不在界面线程
		assertEquals(List.of(true), finished);
		// finished is read right after join with no pumping, so the callback has already run, on
		// the finisher thread.
		assertNotSame(Thread.currentThread(), finishThreads.get(0));
		UiEvents.pumpUntil(() -> message(shell).contains("秒后自动关闭"), 5000);
		// Success moves the bar to 100, and the shell stays open until the count-down has passed.
		assertEquals(100, progressBar.getSelection());
		assertEquals("处理完成！ 1 秒后自动关闭", message(shell));
		assertFalse(shell.isDisposed());
		UiEvents.pumpUntil(shell::isDisposed, 5000);
		assertTrue(shell.isDisposed());
	}

	@Test
	void autoCloseDialogClosesWhenTheTaskFailsEvenBeforeItOpened() throws Exception {
		final ProgressMessageDialog dialog = new ProgressMessageDialog(parent, true, -1, adatper());
		Thread worker = new Thread(() -> dialog.finish(false));
		worker.start();
		worker.join();
		// The adapter hears false before the dialog has any shell, and opening afterwards still
		// ends with the shell disposing itself.
		assertEquals(List.of(false), finished);
		dialog.setTitle("正在启动视频会议");
		dialog.setOperateVisible(false);
		dialog.setBlockOnOpen(false);
		dialog.open();
		Shell shell = dialog.getShell();
		UiEvents.pumpUntil(shell::isDisposed, 5000);
		assertTrue(shell.isDisposed());
	}

	@Test
	void withoutAutoCloseTheUserClosesIt() throws Exception {
		final ProgressMessageDialog dialog = new ProgressMessageDialog(parent, false, -1, null);
		dialog.setOperateVisible(false);
		dialog.setBlockOnOpen(false);
		dialog.open();
		Shell shell = dialog.getShell();
		EButton closeBtn = UiEvents.find(shell, EButton.class).get(0);
		// The close button's parent starts hidden and becomes visible only after finish.
		assertFalse(closeBtn.getParent().getVisible());

		Thread worker = new Thread(() -> dialog.finish(false));
		worker.start();
		worker.join();
		UiEvents.pumpUntil(() -> closeBtn.getParent().getVisible(), 5000);
		assertEquals("处理失败！", message(shell));
		// Pumping for 500 ms shows that a failure without auto-close leaves the shell open until
		// the button's mouse-up disposes it.
		UiEvents.pump(500);
		assertFalse(shell.isDisposed());
		closeBtn.notifyListeners(org.eclipse.swt.SWT.MouseUp, new org.eclipse.swt.widgets.Event());
		assertTrue(shell.isDisposed());
	}
}
