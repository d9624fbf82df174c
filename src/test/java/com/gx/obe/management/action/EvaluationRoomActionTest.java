/*
 * Drives the evaluation-room menu action for a new project and counts the open EvaluationRoomShell
 * windows. Opening the page should show one manager composite and one hall. Clicking the
 * enter-hall button should add a second hall. halls() is the shared probe, and the test disposes
 * every hall it found so that later tests start with none.
 */
package com.gx.obe.management.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.management.composite.EvaluationRoomManagerComposite;
import com.gx.obe.management.shell.EvaluationRoomShell;
import com.gx.obe.message.Messages;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.extension.RegisterExtension;

/** 评标室菜单：页面有进入会审室的按钮和项目的评标室，并立即打开会审室；按钮再打开一个 */
public class EvaluationRoomActionTest {

	@RegisterExtension
	ScreenDriver driver = new ScreenDriver();

	private static List<Shell> halls() {
		// Counts only live EvaluationRoomShell instances, so halls disposed earlier do not inflate
		// the counts asserted below.
		return Arrays.stream(Display.getDefault().getShells()).filter(s -> s instanceof EvaluationRoomShell && !s.isDisposed()).toList();
	}

	@Test
	void opensTheHallAndAgainFromTheButton() {
		ExpertData.newProject("H", null);
		Composite page = driver.open("EvaluationRoomAction", "H");
		assertEquals(1, ScreenDriver.find(page, EvaluationRoomManagerComposite.class).size());
		assertEquals(1, halls().size());
		ScreenDriver.click(page, Messages.Button_enterEvaluationHall);
		assertEquals(2, halls().size());
		// These are top-level shells, so they are disposed here to keep them out of later tests'
		// shell counts.
		halls().forEach(Shell::dispose);
	}
}
