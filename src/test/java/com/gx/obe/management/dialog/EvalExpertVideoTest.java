/*
 * Checks two video monitor windows and whether they hold the UDP videoPort while open. env picks a
 * free UDP port by binding port 0, then releases it and stores it as videoPort. portFree probes
 * that port by binding it again. The first test opens the evaluation room's full-screen window
 * twice, with useCamera set to 00 and then 01, and samples its state from a timer that runs inside
 * the window's own event loop. The second test opens the monitor dialog from the video page. Both
 * tests require the port to be free again after the window closes.
 */
package com.gx.obe.management.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gx.obe.UiEvents;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.ELabel;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * 评标现场监控（会审室的全屏窗口）与评标室现场监控（评标视频页的窗口）：useCamera=01 时全屏窗口在 videoPort 上接收机位视频，
 * 评标视频页的窗口总是接收；关闭时释放端口
 */
public class EvalExpertVideoTest {

	/**
	 * Set once in env and shared by both tests and by portFree.
	 */
	private static int port;

	@RegisterExtension
	final ScreenDriver driver = new ScreenDriver();

	@BeforeAll
	static void env() throws Exception {
		com.gx.obe.TestEnv.init();
		// Port 0 lets the operating system choose a free port; try-with-resources closes the
		// socket at once, so the window under test can bind it.
		try (DatagramSocket socket = new DatagramSocket(0)) {
			port = socket.getLocalPort();
		}
		PropertiesUtils.setPropertyValue("videoPort", String.valueOf(port));
	}

	/**
	 * Returns true when a fresh bind succeeds and false on any exception, which is the case while
	 * a window holds the port; the probe's own socket is closed before returning, so it never
	 * keeps the port.
	 */
	private static boolean portFree() {
		try (DatagramSocket socket = new DatagramSocket(port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	void fullScreenWindowFromTheHallReceivesOnlyWithTheCameraOn() {
		ExpertData.newProject("EVW", null);
		driver.open("EvaluationRoomAction", "EVW");
		Shell room = driver.shell().getShells()[0];
		// Waits up to 5000 ms for the monitor label to appear in the room before clicking it.
		UiEvents.pumpUntil(() -> UiEvents.find(room, CLabel.class).stream().anyMatch(b -> "评标现场监控".equals(b.getText())), 5000);
		List<String> seen = new ArrayList<String>();
		for (String useCamera : new String[] { "00", "01" }) {
			PropertiesUtils.setPropertyValue("useCamera", useCamera);
			//窗口的事件循环运行后再看、再点关闭
			Display.getDefault().timerExec(300, () -> Display.getDefault().asyncExec(() -> {
				Shell shell = EvalExpertVideoWindows.shell;
				seen.add(shell.getText() + "|" + shell.getMaximized() + "|" + portFree());
				ScreenDriver.find(shell, ELabel.class).get(1).notifyListeners(SWT.MouseUp, null);
			}));
			UiEvents.click(room, "评标现场监控");
			assertEquals(true, EvalExpertVideoWindows.shell.isDisposed());
			assertEquals(true, portFree());
		}
		// With useCamera 00 the port stays free while the window is open; with 01 it is bound.
		// Both times the window is maximized.
		assertEquals(List.of("评标现场监控|true|true", "评标现场监控|true|false"), seen);
	}

	@Test
	void packageMonitorFromTheVideoPageReceivesUntilClosed() {
		ExpertData.newProject("EVD", null);
		List<String> seen = new ArrayList<String>();
		ScreenDriver.onNextShell(dialog -> {
			// The video page's window binds the port whatever the camera setting, so the probe
			// reports false while it is open.
			seen.add(UiEvents.find(dialog, CLabel.class).stream().anyMatch(l -> "评标室现场监控".equals(l.getText())) + "|" + portFree());
			dialog.close();
		});
		ScreenDriver.click(driver.open("EvaluationVideoAction", "EVD"), "现场监控");
		assertEquals(List.of("true|false"), seen);
		assertEquals(true, portFree());
	}
}
