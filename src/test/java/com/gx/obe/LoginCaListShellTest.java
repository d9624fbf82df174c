/*
 * Checks LoginCaListShell, the popup that lists certificates read by the CA engine and reports the
 * clicked one through a CallBack. With no certificate it shows a single message row that ignores
 * clicks; with certificates it shows one CLabel per entry in list order, and a MouseUp on a row
 * passes that CACert to callBackObject and disposes the shell.
 */
package com.gx.obe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.tools.ca.CACert;
import com.gx.tools.ca.CAEngineFactory;
import com.gx.tools.ca.ICAEngine;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * CA 登录：本机没有 USB Key，引擎读不到证书，证书列表显示“未检测到证书”
 */
class LoginCaListShellTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	@Test
	void noUsbKeyShowsTheNoCertificateLine() {
		ICAEngine engine = CAEngineFactory.getCaIngine(null);
		List<CACert> certList = engine.readCaCertList();
		assertTrue(certList.isEmpty());

		Shell parent = new Shell(Display.getDefault());
		// A one-element array lets the anonymous callback record its argument; the "none" sentinel
		// proves the callback was never called.
		final Object[] chosen = { "none" };
		LoginCaListShell shell = new LoginCaListShell(parent, new CallBack() {
			@Override
			public void callBackObject(Object caObj) {
				chosen[0] = caObj;
			}
		});
		shell.listCACert(certList);
		assertEquals(1, shell.getChildren().length);
		assertEquals("未检测到证书，请插入您的USB Key", ((CLabel) shell.getChildren()[0]).getText());
		// The message row must still give the shell a usable height: at least 40 pixels at width
		// 300.
		assertTrue(shell.computeSize(300, SWT.DEFAULT).y >= 40);
		shell.getChildren()[0].notifyListeners(SWT.MouseUp, new Event());
		assertEquals("none", chosen[0]);
		parent.dispose();
	}

	@Test
	void clickingACertificateChoosesIt() {
		Shell parent = new Shell(Display.getDefault());
		final Object[] chosen = { null };
		LoginCaListShell shell = new LoginCaListShell(parent, new CallBack() {
			@Override
			public void callBackObject(Object caObj) {
				chosen[0] = caObj;
			}
		});
		CACert cert = new CACert("李四", "0002");
		shell.listCACert(List.of(new CACert("张三", "0001"), cert));
		// Rows follow the list order, so index 1 is the second certificate's label.
		assertEquals("李四", ((CLabel) shell.getChildren()[1]).getText());
		shell.getChildren()[1].notifyListeners(SWT.MouseUp, new Event());
		assertSame(cert, chosen[0]);
		assertTrue(shell.isDisposed());
		parent.dispose();
	}
}
