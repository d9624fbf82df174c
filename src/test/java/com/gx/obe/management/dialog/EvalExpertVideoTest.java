package com.gx.obe.management.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.management.ScreenDriver;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.ELabel;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 评标现场监控（全屏窗口；EvalExpertVideoDialog 的接收、关闭与之相同）：useCamera=01 时在 videoPort 上接收机位视频，关闭时释放端口
 */
public class EvalExpertVideoTest {

	private static int port;

	@BeforeAll
	static void env() throws Exception {
		com.gx.obe.TestEnv.init();
		try (DatagramSocket socket = new DatagramSocket(0)) {
			port = socket.getLocalPort();
		}
		PropertiesUtils.setPropertyValue("videoPort", String.valueOf(port));
	}

	private static boolean portFree() {
		try (DatagramSocket socket = new DatagramSocket(port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	void fullScreenWindowReceivesOnlyWithTheCameraOn() {
		List<String> seen = new ArrayList<String>();
		for (String useCamera : new String[] { "00", "01" }) {
			PropertiesUtils.setPropertyValue("useCamera", useCamera);
			//窗口的事件循环运行后再看、再点关闭
			Display.getDefault().timerExec(300, () -> Display.getDefault().asyncExec(() -> {
				Shell shell = EvalExpertVideoWindows.shell;
				seen.add(shell.getText() + "|" + shell.getMaximized() + "|" + portFree());
				ScreenDriver.find(shell, ELabel.class).get(1).notifyListeners(SWT.MouseUp, null);
			}));
			assertEquals(true, EvalExpertVideoWindows.getInstance().isDisposed());
			assertEquals(true, portFree());
		}
		assertEquals(List.of("评标现场监控|true|true", "评标现场监控|true|false"), seen);
	}
}
