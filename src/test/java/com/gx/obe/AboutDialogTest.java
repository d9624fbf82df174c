/*
 * Builds the about dialog in the test environment. It then checks the combined label and text
 * contents for the product name, the version, this machine's sequence from CertValidator and the
 * message shown when no valid licence is installed.
 */
package com.gx.obe;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.security.CertValidator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 关于：产品、版本、本机序列号（申请授权用）、授权状态
 */
public class AboutDialogTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	@Test
	void showsProductVersionSequenceAndLicenceState() {
		AboutDialog dialog = new AboutDialog(new Shell(Display.getDefault()), SWT.NONE);
		dialog.create();

		String texts = UiTexts.labelsAndTexts(dialog.getShell());
		assertTrue(texts.contains("评标管理\n"), texts);
		assertTrue(texts.contains("版本：\nV4.0\n"), texts);
		assertTrue(texts.contains("本机序列号：\n" + CertValidator.getInstance().getSequence() + "\n"), texts);
		assertTrue(texts.contains("未授权或授权证书无效"), texts);
		dialog.close();
	}
}
