/*
 * Checks that the step operator bar hands each button's operation to the registered
 * EvaluationStepListener and then disposes itself, while a disabled button does nothing. A dynamic
 * proxy records each listener call as method name plus step name, and after every click the
 * shell's disposed flag is added to the same list. The clear command in the more-operations list
 * is recorded too, so one ordered assertion covers every case.
 */
package com.gx.obe.management.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gx.obe.UiEvents;
import com.gx.obe.management.Lisener.MoreOperationListener;
import com.gx.obe.web.entity.evaluation.EvaluationStep;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 步骤的操作条：前移、修改（已开始的为查看）、删除、后移交给页面后关闭，不可用的点不动；更多操作中的清空步骤同样
 */
public class EvaluationStepOperatorShellTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	@Test
	void handsTheChosenOperationToThePage() {
		Shell parent = new Shell(Display.getDefault());
		EvaluationStep step = EvaluationStep.initEvaluationStep("st-1", "详细评审", "OP-01", "05", 1);
		List<Object> calls = new ArrayList<Object>();
		try {
			for (String button : List.of("前移", "修改", "删除", "后移", "查看")) {
				// For 查看 the step gets status "01", under which the edit button reads 查看 but still
				// calls edit, as the last edit entry shows.
				step.setStepStatus("查看".equals(button) ? "01" : "00");
				EvaluationStepOperatorShell shell = new EvaluationStepOperatorShell(parent, step);
				// The previous button is disabled, so clicking 前移 records no call and leaves the
				// shell open, which gives the leading false.
				shell.setPreBtnEnable(false);
				shell.addEvaluationStepListener((EvaluationStepOperatorShell.EvaluationStepListener) Proxy.newProxyInstance(
						getClass().getClassLoader(), new Class<?>[] { EvaluationStepOperatorShell.EvaluationStepListener.class },
						(proxy, method, args) -> calls.add(method.getName() + ((EvaluationStep) args[0]).getStepName())));
				shell.open();
				UiEvents.click(shell, button);
				calls.add(shell.isDisposed());
			}
			MoreOperationListShell more = new MoreOperationListShell(parent, true);
			more.addProjectOpListener(new MoreOperationListener() {
				public void clearEvalNodeActionListener() {
					calls.add("clear");
				}
			});
			more.open();
			UiEvents.click(more, "清空评标步骤");
			assertEquals(List.of(false, "edit详细评审", true, "delete详细评审", true, "moveNext详细评审", true, "edit详细评审",
					true, "clear"), calls);
		} finally {
			parent.dispose();
		}
	}
}
