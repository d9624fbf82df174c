/*
 * Attaches the project's verify and key listeners to Texts the way several screens do. It then
 * checks what setText leaves after filtering, and what ValidateUtils.checkInput(form) returns
 * along with its short message. Messages are read through UiEvents.takeShortMessages, which the
 * tests drain before and after each check. A fresh shell and form are built for every test.
 */
package org.eclipse.swt.core.listener;

import static com.gx.obe.UiEvents.takeShortMessages;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.message.Messages;

import java.text.MessageFormat;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.utils.ValidateUtils;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 输入校验监听：按各界面加监听的方式（ProjectRuleComposite 的得分小数位、EditWorkerDialog 的身份证号和电话、
 * ScoreItemDialog 的分值、ScoreFactorsManagerComposite 的权重），输入时的过滤和保存前 ValidateUtils.checkInput 的结果与提示
 */
public class VerifyListenersTest {

	private Shell shell;
	/**
	 * Every input goes into this Composite, and check validates only it.
	 */
	private Composite form;

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	@BeforeEach
	void open() {
		shell = new Shell(Display.getDefault());
		shell.setLayout(new GridLayout());
		form = new Composite(shell, SWT.NONE);
		form.setLayout(new GridLayout());
	}

	@AfterEach
	void close() {
		// Drains messages a test did not read, so they cannot reach the next test.
		takeShortMessages();
		shell.dispose();
	}

	/** 检查表单，返回提示（通过时为 null） */
	private String check() {
		// Drains first so the list read after checkInput holds only this check's messages.
		takeShortMessages();
		boolean valid = ValidateUtils.checkInput(form);
		List<String> messages = takeShortMessages();
		// A pass must raise no message and a failure at least one; only the first is returned.
		assertEquals(valid, messages.isEmpty(), "不通过时才有提示：" + messages);
		return valid ? null : messages.get(0);
	}

	@Test
	void scoreDecimalDigitsFrom0To5() {
		Text scoreRound = new Text(form, SWT.BORDER);
		scoreRound.addVerifyListener(new VerifyNumberListener(MessageFormat.format(Messages.Tips_pleaseEnterTheCorrect, Messages.ScoreDecimalDigits)));
		scoreRound.addVerifyListener(new VerifyMaxEqListener(5, MessageFormat.format(Messages.Tips_scoreDecimalDigitsMax, 5)));
		scoreRound.addVerifyListener(new VerifyMinEqListener(0, MessageFormat.format(Messages.Tips_pleaseEnterTheCorrect, Messages.ScoreDecimalDigits)));

		scoreRound.setText("2a");
		// setText passes through the verify listeners, so rejected input leaves the previous text,
		// here empty.
		assertEquals("", scoreRound.getText(), "只能输入数字");
		scoreRound.setText("6");
		// 6 passes the digit filter but exceeds the inclusive limit of 5, so checkInput fails.
		assertEquals("得分小数位不能超过5位！", check());
		scoreRound.setText("5");
		assertEquals(null, check());
		scoreRound.setText("0");
		assertEquals(null, check());
	}

	@Test
	void idCardWithCheckDigitAndPhone() {
		Text idCard = new Text(form, SWT.BORDER);
		idCard.setTextLimit(18);
		idCard.addVerifyListener(new VerifyRequiredListener(idCard, MessageFormat.format(Messages.Tips_required, Messages.IDCard)));
		idCard.addVerifyListener(new VerifyCardIdListener(MessageFormat.format(Messages.Tips_pleaseEnterTheCorrect, Messages.IDCard)));
		Text phone = new Text(form, SWT.BORDER);
		phone.addVerifyListener(new VerifyPhoneListener(MessageFormat.format(Messages.Tips_pleaseEnterTheValid, Messages.LinkerTel)));
		String wrongIdCard = "请输入正确的身份证号！";

		// Both Texts start empty; only the required ID card is reported, not the optional phone.
		assertEquals("身份证号不能为空！", check());
		idCard.setText("11010519491231002X");
		assertEquals(null, check(), "电话可以不填");
		idCard.setText("11010519491231002x");
		assertEquals(null, check(), "校验码 x 小写也可以");
		idCard.setText("110105194912310021");
		assertEquals(wrongIdCard, check(), "校验码不对");
		idCard.setText("11010519491231002");
		assertEquals(wrongIdCard, check(), "不足 18 位");
		idCard.setText("110105194902300020");
		// The check digit is right here, so the failure comes from the impossible birth date 0230.
		assertEquals(wrongIdCard, check(), "出生日期 2 月 30 日不存在（校验码是对的）");
		idCard.setText("身份证");
		// Rejected input keeps the previous value, so the last accepted ID remains.
		assertEquals("110105194902300020", idCard.getText(), "只能输入数字和 X");

		idCard.setText("11010519491231002X");
		phone.setText("12345");
		assertEquals("请输入有效的联系电话！", check());
		phone.setText("13812345678");
		assertEquals(null, check());
		phone.setText("010-12345678");
		assertEquals(null, check());
		phone.setText("电话");
		assertEquals("010-12345678", phone.getText());
	}

	@Test
	void scoreGreaterThanMinusOne() {
		Text score = new Text(form, SWT.BORDER);
		score.addVerifyListener(new VerifyRequiredListener(score, new String[] { MessageFormat.format(Messages.Tips_required, Messages.Score) }));
		score.addVerifyListener(new VerifyFloatListener(MessageFormat.format(Messages.Tips_pleaseEnterTheCorrect, Messages.Score)));
		score.addVerifyListener(new VerifyMinListener(-1, MessageFormat.format(Messages.Tips_pleaseEnterTheCorrect, Messages.Score)));

		score.setText("-1");
		// The minimum is exclusive: -1 itself fails while -0.5 passes.
		assertEquals("请输入正确的分值！", check(), "须大于 -1");
		score.setText("-0.5");
		assertEquals(null, check());
		score.setText("2.5");
		assertEquals(null, check());
		score.setText("2.5.1");
		assertEquals("2.5", score.getText(), "只能有一个小数点");
	}

	@Test
	void passwordRuleAcceptsTheDefaultPassword() {
		assertTrue(VerifyPasswordListener.matcher("123456"), "默认密码（defaultPassword）须合规则，否则勾选默认密码无法保存");
		assertTrue(VerifyPasswordListener.matcher("Abc@2024"));
		assertFalse(VerifyPasswordListener.matcher("12345"));
		assertFalse(VerifyPasswordListener.matcher("abc 1234"));
		assertFalse(VerifyPasswordListener.matcher("密码123456"));

		Text account = new Text(form, SWT.BORDER);
		account.addVerifyListener(new VerifyEnNameListener());
		account.setText("zhang san");
		assertEquals("", account.getText(), "账号不能有空格");
		account.setText("zhangsan_01");
		assertEquals("zhangsan_01", account.getText());
	}

	@Test
	void weightKeyInputStaysWithin0To100() {
		Text weight = new Text(form, SWT.BORDER);
		FloatInputListener listener = new FloatInputListener();
		listener.addMinCheck(0.0, Messages.Tips_pleaseEnterValidWeight);
		listener.addMaxCheck(100.0, Messages.Tips_pleaseEnterValidWeight);
		weight.addKeyListener(listener);

		// Each type call starts from what the previous one left, so a rejected value reverts to
		// the last accepted text.
		type(weight, "10");
		type(weight, "100");
		assertEquals("100", weight.getText(), "可以等于 100");
		type(weight, "1000");
		assertEquals("100", weight.getText(), "超过 100 时恢复");
		assertEquals(List.of("请输入0～100之间的权重！"), takeShortMessages());
		type(weight, "10a");
		assertEquals("100", weight.getText(), "不是数值时恢复");
		// Non-numeric input reverts without a message; only range failures raise one.
		assertTrue(takeShortMessages().isEmpty());
		type(weight, "-");
		type(weight, "-5");
		// "-" alone is kept as an unfinished number, but -5 is below the minimum 0, so it reverts
		// to "-" with one message.
		assertEquals("-", weight.getText(), "负数低于最小值时恢复");
		assertEquals(1, takeShortMessages().size());

		FloatInputListener maxScore = new FloatInputListener();
		Text factorScore = new Text(form, SWT.BORDER);
		factorScore.setText("20");
		// The maximum is read from another Text, here 20, instead of a fixed number.
		maxScore.addMaxCheck(factorScore, Messages.Tips_pleaseEnterValidRange);
		Text max = new Text(form, SWT.BORDER);
		max.addKeyListener(maxScore);
		type(max, "20");
		type(max, "205");
		assertEquals("20", max.getText(), "不能大于另一输入框的分值");
	}

	/** 模拟按一个键：按下时记下原文字，松开时输入框已是 value */
	private static void type(Text text, String value) {
		// Delivered synchronously around setText, so the listener sees the old and new text
		// without real key presses.
		text.notifyListeners(SWT.KeyDown, new Event());
		text.setText(value);
		text.notifyListeners(SWT.KeyUp, new Event());
	}
}
