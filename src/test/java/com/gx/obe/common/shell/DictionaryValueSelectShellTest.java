/*
 * Builds a DictionaryValueSelectShell for the CA_TYPE dictionary with a current code, then checks
 * the listed item texts, which item is selected, and that the shell is already sized before it
 * opens. It also checks that a mouse-up on an item reports that value through the
 * DictionaryValueSelected callback and disposes the shell. The callback only appends to a local
 * list, so the list size counts how often it fired.
 */
package com.gx.obe.common.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.web.entity.DictionaryValue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 登录框的钥匙图标：选择 CA 厂商（字典 CA_TYPE）
 */
class DictionaryValueSelectShellTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	@Test
	void listsCaTypesWithTheCurrentOneSelectedAndCallsBackTheChoice() {
		Shell parent = new Shell(Display.getDefault());
		final List<DictionaryValue> selected = new ArrayList<DictionaryValue>();
		DictionaryValueSelectShell shell = new DictionaryValueSelectShell(parent,
				new DictionaryValueSelectShell.DictionaryValueSelected() {
					public void selected(DictionaryValue dictionaryValue) {
						selected.add(dictionaryValue);
					}
				});
		shell.listDicValue("CA_TYPE", "BJCA");
		shell.setTitle("选择CA厂商");

		// Child index 1 of the shell is taken to be the composite holding one ImageButton per
		// dictionary value, in listing order; items[1] being selected matches the current code
		// passed to listDicValue.
		Control[] items = ((Composite) shell.getChildren()[1]).getChildren();
		List<String> names = new ArrayList<String>();
		for (Control item : items) {
			names.add(((ImageButton) item).getText());
		}
		assertEquals(List.of("广西CA", "北京CA", "中国金融认证中心"), names);
		assertFalse(((ImageButton) items[0]).getSelection());
		assertTrue(((ImageButton) items[1]).getSelection());
		// 打开前已有合适的大小，登录框据此摆放
		assertTrue(shell.getSize().x >= shell.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
		assertTrue(shell.getSize().y >= 4 * 20);

		shell.open();
		items[2].notifyListeners(SWT.MouseUp, new Event());
		assertEquals(1, selected.size());
		assertEquals("CFCA", selected.get(0).getDictValueCode());
		assertTrue(shell.isDisposed());
		parent.dispose();
	}
}
