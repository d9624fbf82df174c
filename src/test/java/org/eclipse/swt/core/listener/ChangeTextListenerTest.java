/*
 * Drives ChangeTextListener with synthetic double-click, Esc and Deactivate events on real SWT
 * widgets. It finds the popup Text among the test shell's child shells. One shell is reused for a
 * Label, an ELink and an empty Label, so each step relies on the previous popup being disposed
 * before the next search.
 */
package org.eclipse.swt.core.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.UiEvents;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 双击项目编号、名称可复制（TenderProjectEnterMenuComposite、SubPackageMenuEnterComposite 的标题）
 */
public class ChangeTextListenerTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	/** 窗口上弹出的输入框 */
	private static Text popupText(Shell shell) {
		// Only child shells are scanned, and disposed ones are skipped, so a closed popup is not
		// found again; null means no popup was opened.
		for (Shell popup : shell.getShells()) {
			if (!popup.isDisposed()) {
				for (Control control : popup.getChildren()) {
					if (control instanceof Text) {
						return (Text) control;
					}
				}
			}
		}
		return null;
	}

	private static void doubleClick(Control control) {
		// notifyListeners delivers the bare Event synchronously, so any popup already exists when
		// the call returns.
		control.notifyListeners(SWT.MouseDoubleClick, new Event());
	}

	@Test
	void doubleClickShowsSelectedCopyableText() {
		Shell shell = new Shell(Display.getDefault());
		try {
			shell.setLayout(new GridLayout(2, false));
			Label tenderNoLabel = new Label(shell, SWT.NONE);
			tenderNoLabel.setText("[ZB-2024-001]");
			tenderNoLabel.addMouseListener(new ChangeTextListener());
			ELink tenderNameLabel = new ELink(shell, SWT.NONE);
			tenderNameLabel.setText("办公楼改造工程");
			tenderNameLabel.addMouseListener(new ChangeTextListener());
			Label emptyLabel = new Label(shell, SWT.NONE);
			emptyLabel.addMouseListener(new ChangeTextListener());
			shell.setSize(400, 120);
			shell.open();
			// Lets the shell be laid out and shown before screen positions from toDisplay are
			// compared.
			UiEvents.pump(300);

			doubleClick(tenderNoLabel);
			Text text = popupText(shell);
			assertNotNull(text);
			assertEquals("[ZB-2024-001]", text.getText());
			// (0, 13) covers all 13 characters of "[ZB-2024-001]", so the whole value is selected
			// for copying.
			assertEquals(new Point(0, 13), text.getSelection());
			assertTrue(!text.getEditable());
			//盖在标签的位置上
			assertEquals(tenderNoLabel.toDisplay(0, 0).x, text.getShell().getLocation().x);
			//Esc 恢复为标签
			Event esc = new Event();
			esc.keyCode = SWT.ESC;
			text.notifyListeners(SWT.KeyDown, esc);
			assertTrue(text.isDisposed());
			assertEquals("[ZB-2024-001]", tenderNoLabel.getText());

			doubleClick(tenderNameLabel);
			text = popupText(shell);
			assertEquals("办公楼改造工程", text.getText());
			//点到别处恢复
			text.getShell().notifyListeners(SWT.Deactivate, new Event());
			// The Deactivate event goes to the popup's shell to stand for a click elsewhere; it
			// must close the popup just as Esc did.
			assertTrue(text.isDisposed());

			//没有文字的标签不弹出
			doubleClick(emptyLabel);
			assertNull(popupText(shell));
		} finally {
			shell.dispose();
		}
	}
}
