/*
 * Drives ConfigDialog through its SWT widgets the way a user would, then checks what it wrote to
 * config.properties under the product root and whether it closed. The static helpers text, find
 * and click locate controls by their visible caption and fire raw mouse events, and
 * ProxyConfigDialogTest imports them, so their lookup rules are shared. Each test builds the
 * dialog with create() rather than open(), so nothing blocks and the click handlers run
 * synchronously on the test thread.
 */
package com.gx.obe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.config.utils.PropertiesUtils;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 系统配置：保存登录读取的配置项，保存后调用方重新启动
 */
public class ConfigDialogTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	/** 名称标签后面的输入框 */
	static Text text(Control root, String name) {
		// Takes the parent of the first control with a matching caption and walks its children in
		// order, so the input box must be the very next sibling of the label; with no match, find
		// returns null and this line throws NullPointerException rather than the AssertionError
		// below.
		Control[] siblings = find(root, name).getParent().getChildren();
		// Stops one short of the end so siblings[i + 1] always exists; a matching Label in last
		// position falls through to the AssertionError, and a next sibling that is not a Text
		// fails the cast.
		for (int i = 0; i < siblings.length - 1; i++) {
			if (siblings[i] instanceof Label && name.equals(((Label) siblings[i]).getText())) {
				return (Text) siblings[i + 1];
			}
		}
		throw new AssertionError("没有输入框：" + name);
	}

	/** 文字为 text 的标签、复选框或按钮 */
	static Control find(Control control, String text) {
		// Depth-first, pre-order search: the control is tested before its children, and the first
		// match in child order wins, so a duplicated caption resolves to the earliest control.
		if (control instanceof Label && text.equals(((Label) control).getText())
				|| control instanceof Button && text.equals(((Button) control).getText())
				|| control instanceof CLabel && text.equals(((CLabel) control).getText())) {
			return control;
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				Control found = find(child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Sends MouseDown then MouseUp with button 1 straight to the control's listeners, so handlers
	 * on either event fire without a real pointer or event loop; Selection listeners are not
	 * notified.
	 */
	static void click(Control button) {
		Event event = new Event();
		event.button = 1;
		button.notifyListeners(SWT.MouseDown, event);
		button.notifyListeners(SWT.MouseUp, event);
	}

	@Test
	void saveWritesConfigAndAsksForRestart() throws Exception {
		ConfigDialog dialog = new ConfigDialog(new Shell(Display.getDefault()));
		dialog.create();
		Shell shell = dialog.getShell();
		text(shell, "服务端地址：").setText("192.168.1.20");
		text(shell, "服务端端口：").setText("2986");
		((Button) find(shell, "允许CA（USB Key）登录")).setSelection(true);
		((Button) find(shell, "登录时检查新版本")).setSelection(false);

		// Saving runs inside this call, so by the next line the dialog has already validated,
		// written and closed.
		click(find(shell, "保存"));

		assertTrue(dialog.isSaveSuccess());
		assertTrue(shell.isDisposed(), "保存后关闭窗口");
		Properties saved = new Properties();
		// Read back through a UTF-8 Reader; Properties.load(InputStream) would decode the bytes as
		// ISO-8859-1.
		try (Reader in = new InputStreamReader(new FileInputStream(FileConstants.PRODUCT_ROOT + "config.properties"),
				StandardCharsets.UTF_8)) {
			saved.load(in);
		}
		assertEquals("192.168.1.20", saved.getProperty("obeWebServerUrl"));
		assertEquals("2986", saved.getProperty("obeWebServerPort"));
		// Checkboxes are stored as two-character flags: selected gives "01", cleared gives "00".
		assertEquals("01", saved.getProperty("useCaLogin"));
		assertEquals("00", saved.getProperty("checkNewVersion"));
		// serverPort is never edited in this test, so this checks that an untouched field is still
		// present after the save.
		assertEquals("1987", saved.getProperty("serverPort"));
		assertEquals("http://192.168.1.20:2986/connection/", com.gx.obe.components.core.Constants.getServiceUrl("connection/"));
	}

	@Test
	void emptyPortIsNotSaved() {
		// Captured before the dialog opens so the last assertion proves the failed save left the
		// stored value unchanged.
		String port = PropertiesUtils.getProperty("chatPort", "");
		ConfigDialog dialog = new ConfigDialog(new Shell(Display.getDefault()));
		dialog.create();
		// An empty instant-messaging port must fail validation: the result flag stays false and
		// the shell stays open.
		text(dialog.getShell(), "即时通讯端口：").setText("");

		click(find(dialog.getShell(), "保存"));

		assertFalse(dialog.isSaveSuccess());
		assertFalse(dialog.getShell().isDisposed());
		assertEquals(port, PropertiesUtils.getProperty("chatPort", ""));
		// The failed save did not dispose the shell, so the test closes it itself.
		dialog.close();
	}
}
