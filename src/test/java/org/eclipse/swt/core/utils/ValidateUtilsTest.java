/*
 * Builds a form whose validated inputs sit at different depths: a read-only Combo in a Group and a
 * Text two Composites down. It checks that ValidateUtils.checkInput walks nested containers,
 * reports only the first failure, and looks only inside the container it is given.
 */
package org.eclipse.swt.core.utils;

import static com.gx.obe.UiEvents.takeShortMessages;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.message.Messages;

import java.text.MessageFormat;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.listener.VerifyMaxEqListener;
import org.eclipse.swt.core.listener.VerifyNumberListener;
import org.eclipse.swt.core.listener.VerifyRequiredListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 表单校验：ProjectRuleComposite 保存前的 ValidateUtils.checkInput(composite_1)，
 * 校验的输入框在各级子容器中（下拉框在 Group 里，小数位输入框在两层 Composite 里）
 */
public class ValidateUtilsTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	@Test
	void checksNestedFieldsInOrderAndStopsAtTheFirstFailure() {
		Shell shell = new Shell(Display.getDefault());
		try {
			shell.setLayout(new GridLayout());
			Composite form = new Composite(shell, SWT.NONE);
			form.setLayout(new GridLayout());
			Group group = new Group(form, SWT.NONE);
			group.setLayout(new GridLayout());
			Combo currency = new Combo(group, SWT.READ_ONLY);
			currency.add("人民币");
			currency.addVerifyListener(new VerifyRequiredListener(currency, new String[] { MessageFormat.format(Messages.Tips_pleaseSelect, Messages.Currency) }));
			Composite row = new Composite(form, SWT.NONE);
			row.setLayout(new GridLayout());
			Composite cell = new Composite(row, SWT.NONE);
			cell.setLayout(new GridLayout());
			Text scoreRound = new Text(cell, SWT.BORDER);
			scoreRound.addVerifyListener(new VerifyNumberListener(MessageFormat.format(Messages.Tips_pleaseEnterTheCorrect, Messages.ScoreDecimalDigits)));
			scoreRound.addVerifyListener(new VerifyMaxEqListener(5, MessageFormat.format(Messages.Tips_scoreDecimalDigitsMax, 5)));
			Text memo = new Text(form, SWT.BORDER);
			memo.setText("   ");
			shell.pack();
			shell.open();
			// Drains messages left from building and opening the shell, so the assertions see only
			// checkInput's.
			takeShortMessages();

			scoreRound.setText("9");
			assertFalse(ValidateUtils.checkInput(form));
			// Both the unselected Combo and the 9 fail, but only the Combo's message appears
			// because it is reached first.
			assertEquals(List.of("请选择币种！"), takeShortMessages(), "先查到下拉框，只提示第一处");

			currency.select(0);
			assertFalse(ValidateUtils.checkInput(form));
			assertEquals(List.of("得分小数位不能超过5位！"), takeShortMessages());
			// Checking row alone still finds the bad value in its nested cell.
			assertFalse(ValidateUtils.checkInput(row), "只查给出的容器");
			takeShortMessages();
			// The Group holds only the now-selected Combo, so it passes.
			assertTrue(ValidateUtils.checkInput(group));

			scoreRound.setText("");
			// The empty scoreRound has no required listener, and memo of spaces has no listeners,
			// so both pass.
			assertTrue(ValidateUtils.checkInput(form), "非必填的空输入框和没有校验的输入框都通过");
			assertTrue(takeShortMessages().isEmpty());
		} finally {
			// Drains in finally so messages from a failed assertion cannot reach other tests.
			takeShortMessages();
			shell.dispose();
		}
	}
}
