/*
 * Modal dialog that draws a random whole percentage within a range and hands it to a callback. One
 * button walks a three-state cycle: start checks the range and begins a timer loop that shows a
 * new random value every ROLL_INTERVAL ms. stop draws the final value, shows it and calls back.
 * The next click closes the dialog. State lives in rolling and drawn, and the range is read from
 * the two text fields each time a value is drawn.
 */
package com.gx.obe.common.shell;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.widget.composite.UnderlineText;
import com.gx.obe.common.widget.utils.DialogLayoutUtils;
import com.swtdesigner.SWTResourceManager;

import java.security.SecureRandom;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.utils.SwtUtils;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 随机抽取系数（%）：在抽取范围内滚动数字，点“停 止”时随机定下一个整数，交给回调（callBackObject，Integer），
 * 抽取结果不能重抽，点“确 定”关闭。
 * 调用方给出范围时范围不可改；范围为 Integer.MAX_VALUE（未给出）时由操作员填写范围（0~100）再抽取。
 */
public class RandomRateShell extends Shell {

	/** 数字滚动的间隔（毫秒） */
	private static final int ROLL_INTERVAL = 60;

	/**
	 * Every value, rolling or final, comes from this generator.
	 */
	private final SecureRandom random = new SecureRandom();
	private final CallBack callBack;

	private UnderlineText minText;
	private UnderlineText maxText;
	private Label rateLabel;
	private Label tipsLabel;
	private EButton drawButton;

	/** 正在滚动 */
	private boolean rolling;
	/** 已抽出结果 */
	private boolean drawn;

	/**
	 * @param min 抽取范围的下限（%），Integer.MAX_VALUE 为未给出
	 * @param max 抽取范围的上限（%），Integer.MAX_VALUE 为未给出
	 * @param callBack 抽出结果后 callBackObject(Integer 系数)
	 */
	public RandomRateShell(Shell parent, int min, int max, CallBack callBack) {
		super(parent, SWT.NO_TRIM | SWT.APPLICATION_MODAL);
		this.callBack = callBack;
		createContents();
		// The range is locked only when both ends are given; if either is Integer.MAX_VALUE both
		// fields stay editable.
		if (min != Integer.MAX_VALUE && max != Integer.MAX_VALUE) {
			minText.setIntValue(min);
			maxText.setIntValue(max);
			minText.setEnabled(false);
			maxText.setEnabled(false);
		}
		// Fixed size, set after the contents exist.
		setSize(380, 250);
	}

	private void createContents() {
		// The custom title bar also serves as the drag handle, since the shell has no native title
		// bar.
		SwtUtils.setMouseDragListener(DialogLayoutUtils.createShellTitleBar(this, "随机抽取系数", "随机抽取系数"));

		Composite bodyComposite = new Composite(this, SWT.NONE);
		bodyComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		bodyComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		bodyComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout gl_bodyComposite = new GridLayout(1, false);
		gl_bodyComposite.marginWidth = 15;
		gl_bodyComposite.marginHeight = 10;
		bodyComposite.setLayout(gl_bodyComposite);

		// 抽取范围
		Composite rangeComposite = new Composite(bodyComposite, SWT.NONE);
		rangeComposite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		rangeComposite.setLayout(new RowLayout(SWT.HORIZONTAL));

		Label rangeLabel = new Label(rangeComposite, SWT.NONE);
		rangeLabel.setText("抽取范围：");

		minText = createRangeText(rangeComposite);

		Label toLabel = new Label(rangeComposite, SWT.NONE);
		toLabel.setText("% ～");

		maxText = createRangeText(rangeComposite);

		Label unitLabel = new Label(rangeComposite, SWT.NONE);
		unitLabel.setText("%");

		// 抽取的系数
		rateLabel = new Label(bodyComposite, SWT.CENTER);
		rateLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		rateLabel.setFont(SWTResourceManager.getFont("微软雅黑", 26, SWT.BOLD));
		rateLabel.setForeground(ColorConstants.SKIN_BG);
		rateLabel.setText("--");

		tipsLabel = new Label(bodyComposite, SWT.CENTER | SWT.WRAP);
		tipsLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		tipsLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		tipsLabel.setText("点击“开始抽取”，再点击“停 止”定下系数。");

		drawButton = new EButton(bodyComposite, SWT.NONE);
		GridData gd_drawButton = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
		gd_drawButton.widthHint = 120;
		gd_drawButton.heightHint = 32;
		drawButton.setLayoutData(gd_drawButton);
		ColorConstants.setSkinColors(drawButton);
		drawButton.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		drawButton.setText("开始抽取");
		drawButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				drawAction();
			}
		});
	}

	/** 抽取范围的一端（%） */
	private static UnderlineText createRangeText(Composite parent) {
		UnderlineText rangeText = new UnderlineText(parent, SWT.CENTER);
		rangeText.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		rangeText.setLayoutData(new RowData(40, SWT.DEFAULT));
		rangeText.setCheckIntValue(false);
		return rangeText;
	}

	/** 开始抽取 / 停止 / 确定 */
	private void drawAction() {
		// Checks drawn before rolling, so after stop every click closes the dialog.
		if (drawn) {
			close();
		} else if (rolling) {
			stop();
		} else {
			start();
		}
	}

	/** 校验范围后开始滚动数字 */
	private void start() {
		// The lower bound must be within 0 to 100 and the upper within the lower bound to 100; if
		// a check fails the fields stay editable and nothing starts.
		if (!minText.checkIntIsInRange(0, 100, "抽取范围的下限须在0%~100%之间！")) {
			return;
		}
		if (!maxText.checkIntIsInRange(minText.getIntValue(), 100, "抽取范围的上限不得小于下限或大于100%！")) {
			return;
		}
		// Fields are locked so the range cannot change while values roll or after the result.
		minText.setEnabled(false);
		maxText.setEnabled(false);
		rolling = true;
		drawButton.setText("停 止");
		// Each run schedules the next, so one chain runs until rolling turns false or the shell is
		// disposed.
		getDisplay().timerExec(ROLL_INTERVAL, new Runnable() {
			@Override
			public void run() {
				if (!rolling || isDisposed()) {
					return;
				}
				rateLabel.setText(nextRate() + "%");
				getDisplay().timerExec(ROLL_INTERVAL, this);
			}
		});
	}

	/** 停止滚动，定下抽取结果并回调 */
	private void stop() {
		rolling = false;
		drawn = true;
		// The result is a fresh draw, not the number shown at the moment of the click.
		int rate = nextRate();
		rateLabel.setText(rate + "%");
		tipsLabel.setText("抽取的系数为" + rate + "%。");
		drawButton.setText("确 定");
		// The int is boxed to Integer for the callback.
		callBack.callBackObject(rate);
	}

	/** 范围内的一个随机整数 */
	private int nextRate() {
		int min = minText.getIntValue();
		int max = maxText.getIntValue();
		// With min 10 and max 20, nextInt(11) returns 0 to 10, giving 10 to 20 inclusive.
		return min + random.nextInt(max - min + 1);
	}

	@Override
	protected void checkSubclass() {
	}
}
