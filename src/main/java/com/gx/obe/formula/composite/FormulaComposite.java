/*
 * Base panel for one tab of the price formula settings: subclasses build their controls in the
 * constructor, fill them in initParam and read them back in readParam. init must run first,
 * because it stores the price factor score and price unit that readScore, readMoney and
 * toMoneyText rely on later. getPriceParam catches the InputError that error() builds after
 * showing its message, so one bad field stops the read and hasError reports it. The static helpers
 * create lines, groups, labels, number fields, combos and radios with shared layout settings, and
 * refreshLayout re-lays the tree after controls are shown or hidden.
 */
package com.gx.obe.formula.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.components.core.util.MoneyUtils;
import com.gx.obe.formula.PriceParam;
import com.gx.obe.util.utils.NumberFormatUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.swtdesigner.SWTResourceManager;

import java.math.BigDecimal;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.listener.VerifyFloatListener;
import org.eclipse.swt.core.listener.VerifyNumberListener;
import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * 价格公式设置对话框中一个标签页的面板：init 显示公式参数，getPriceParam 读出界面的输入并校验，
 * 有错时提示第一个错误、把焦点放到该输入框，hasError 为 true，公式参数不变
 */
public abstract class FormulaComposite extends Composite {

	/** 输入有错（已提示）时中止读取 */
	protected static class InputError extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	/** 标签页的名称（提示错误时放在前面） */
	private final String title;
	/**
	 * Reset to false at the start of every getPriceParam and set when readParam throws InputError,
	 * so it only describes the last read.
	 */
	private boolean hasError;
	/** 价格分值 */
	protected BigDecimal priceFactorScore;
	/** 报价单位（元、万元），金额按它显示和录入 */
	protected String priceUnit;

	public FormulaComposite(Composite parent, int style, String title) {
		super(parent, style);
		this.title = title;
		// A single column, so the radios, groups and lines that subclasses add stack from top to
		// bottom.
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 10;
		gridLayout.verticalSpacing = 6;
		setLayout(gridLayout);
	}

	/**
	 * 显示公式参数
	 */
	public void init(PriceParam priceParam, TenderProjectRuleEntity projectRule) {
		// Both values are stored before initParam runs, because subclasses format and read money
		// in priceUnit and limit scores to priceFactorScore.
		priceFactorScore = priceParam.getPriceFactorScore();
		priceUnit = projectRule.getPriceUnitUseDefault();
		initParam(priceParam, projectRule);
		// Lays out this panel and its ancestors after initParam has filled the controls and shown
		// or hidden them.
		refreshLayout(this);
	}

	/**
	 * 读出界面的输入写入公式参数；有错时公式参数不变，hasError() 为 true
	 * @return 公式参数
	 */
	public PriceParam getPriceParam(PriceParam priceParam) {
		hasError = false;
		try {
			// An InputError ends the read at the first bad field. The dialog has already been
			// shown, so catching it only records the flag. priceParam is returned either way, so
			// callers must check hasError().
			readParam(priceParam);
		} catch (InputError e) {
			hasError = true;
		}
		return priceParam;
	}

	/**
	 * 最近一次 getPriceParam 是否有错
	 */
	public boolean hasError() {
		return hasError;
	}

	protected abstract void initParam(PriceParam priceParam, TenderProjectRuleEntity projectRule);

	/** 校验输入并写入公式参数，有错时抛出 InputError（用 error 提示） */
	protected abstract void readParam(PriceParam priceParam);

	/**
	 * 提示错误并中止读取
	 */
	protected InputError error(Control control, String message) {
		// Prefixes the tab title in 【】 so the user knows which tab failed. control may be null, as
		// when a whole list is empty, and then only the message is shown.
		MessageDialog.openShortMessage("【" + title + "】" + message);
		if (control != null && !control.isDisposed()) {
			control.setFocus();
			if (control instanceof Text) {
				((Text) control).selectAll();
			}
		}
		// Returned rather than thrown, so callers write throw error(...) and the compiler treats
		// the branch as ending there.
		return new InputError();
	}

	/**
	 * 读出数值
	 * @param name 输入项的名称（提示用）
	 * @param required 是否必填
	 * @param min 最小值（含），为空时不限
	 * @param max 最大值（含），为空时不限
	 * @return 数值，未填时为 null
	 */
	protected BigDecimal readDecimal(Text text, String name, boolean required, BigDecimal min, BigDecimal max) {
		// Input that is blank or only spaces counts as not filled.
		String value = text.getText().trim();
		if (value.length() == 0) {
			if (required) {
				throw error(text, "请输入" + name + "！");
			}
			return null;
		}
		// Text that does not parse gives null here and is reported as not a number.
		BigDecimal number = ObjectUtils.getObjBigDecimal(value);
		if (number == null) {
			throw error(text, name + "须为数字！");
		}
		// Both bounds are inclusive: with min 0 and max 100, the value 100 passes and 100.01
		// fails.
		if (min != null && number.compareTo(min) < 0) {
			throw error(text, name + "不能小于" + min.toPlainString() + "！");
		}
		if (max != null && number.compareTo(max) > 0) {
			throw error(text, name + "不能大于" + max.toPlainString() + "！");
		}
		return number;
	}

	/**
	 * 读出整数（不小于 0）
	 * @return 整数，未填且不必填时为 null
	 */
	protected Integer readInt(Text text, String name, boolean required, int max) {
		// The lower bound is always 0 and max is inclusive. intValue drops any fraction, so 3.9
		// would become 3.
		BigDecimal number = readDecimal(text, name, required, BigDecimal.ZERO, new BigDecimal(max));
		return number == null ? null : number.intValue();
	}

	/**
	 * 读出按报价单位录入的金额
	 * @param min 最小值（按录入的数），为空时不限
	 * @return 金额（元），未填时为 null
	 */
	protected BigDecimal readMoney(Text text, String name, boolean required, BigDecimal min) {
		// The range check applies to the number as typed in the price unit, before conversion. For
		// example, with unit 万元 and min 0, typing 1.5 passes and MoneyUtils then converts the text
		// to yuan.
		if (readDecimal(text, name, required, min, null) == null) {
			return null;
		}
		return MoneyUtils.getMoneyFromText(text.getText(), priceUnit);
	}

	/** 金额按报价单位显示的文字 */
	protected String toMoneyText(BigDecimal money) {
		return MoneyUtils.getMoneyFormatByUnit(money, priceUnit);
	}

	/** 读出分值（0 至价格分值） */
	protected BigDecimal readScore(Text text, String name, boolean required) {
		// The upper bound is the score stored by init. If it is null, readDecimal applies no upper
		// limit.
		return readDecimal(text, name, required, BigDecimal.ZERO, priceFactorScore);
	}

	/** 读出百分比（0 至 100） */
	protected BigDecimal readPercent(Text text, String name, boolean required) {
		return readDecimal(text, name, required, BigDecimal.ZERO, new BigDecimal(100));
	}

	/** 一行：横排的文字与输入框（也可放在另一行中，作为可隐藏的一段） */
	protected static Composite createLine(Composite parent, int indent) {
		Composite line = new Composite(parent, SWT.NONE);
		RowLayout rowLayout = new RowLayout(SWT.HORIZONTAL);
		rowLayout.center = true;
		rowLayout.marginTop = 0;
		rowLayout.marginBottom = 0;
		rowLayout.marginLeft = indent;
		rowLayout.spacing = 2;
		line.setLayout(rowLayout);
		// Inside a GridLayout parent the line fills the width and keeps its indent. Inside another
		// line (a RowLayout) it drops its side margins and sits inline as a segment.
		if (parent.getLayout() instanceof GridLayout) {
			line.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		} else {
			rowLayout.marginLeft = 0;
			rowLayout.marginRight = 0;
			line.setLayoutData(new RowData());
		}
		return line;
	}

	/** 一组（一种方法的各项设置），隐藏时不占位置 */
	protected static Composite createGroup(Composite parent) {
		Composite group = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		// marginLeft 20 indents the group under the radio it belongs to.
		gridLayout.marginLeft = 20;
		gridLayout.verticalSpacing = 6;
		group.setLayout(gridLayout);
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		return group;
	}

	/** 标题文字（粗体） */
	protected static Label createTitle(Composite parent, String text) {
		Label label = new Label(parent, SWT.NONE);
		label.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		label.setForeground(ColorConstants.FONT_BLACK_COLOR);
		label.setText(text);
		return label;
	}

	protected static Label createLabel(Composite parent, String text) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		return label;
	}

	/** 说明文字（灰色） */
	protected static Label createTips(Composite parent, String text) {
		Label label = new Label(parent, SWT.WRAP);
		label.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		label.setText(text);
		return label;
	}

	/**
	 * 数字输入框
	 * @param integer 是否只能输入非负整数
	 */
	protected static Text createNumberText(Composite parent, int width, boolean integer) {
		Text text = new Text(parent, SWT.BORDER | SWT.CENTER);
		text.setLayoutData(new RowData(width, SWT.DEFAULT));
		// The verify listeners only filter typing; readDecimal still parses and range-checks the
		// text when it is read.
		if (integer) {
			text.addVerifyListener(new VerifyNumberListener());
		} else {
			text.addVerifyListener(new VerifyFloatListener());
		}
		return text;
	}

	/**
	 * 只读下拉框，第 i 项的值为 values[i]
	 */
	protected static Combo createCombo(Composite parent, String[] texts, String[] values) {
		Combo combo = new Combo(parent, SWT.READ_ONLY);
		// values needs at least texts.length entries. Each value is stored as widget data keyed by
		// the item index as a string, so item 1's value is under the key "1".
		for (int i = 0; i < texts.length; i++) {
			combo.add(texts[i]);
			combo.setData(String.valueOf(i), values[i]);
		}
		// The first item is selected so the combo never starts with no selection.
		combo.select(0);
		return combo;
	}

	/** 单选框，值为 value */
	protected static Button createRadio(Composite parent, String text, String value) {
		Button radio = new Button(parent, SWT.RADIO);
		radio.setText(text);
		radio.setData(value);
		return radio;
	}

	protected static Button createCheck(Composite parent, String text) {
		Button check = new Button(parent, SWT.CHECK);
		check.setText(text);
		return check;
	}

	/** 选中值为 value 的单选框，其余取消 */
	protected static void selectRadio(String value, Button... radios) {
		for (Button radio : radios) {
			// Each radio's selection is set to whether its data matches value, so a value that no
			// radio carries leaves all of them unselected.
			radio.setSelection(ObjectUtils.equals(radio.getData(), value));
		}
	}

	/** 选中的单选框的值，都未选时为 null */
	protected static String getRadioValue(Button... radios) {
		for (Button radio : radios) {
			// Returns the first selected radio in argument order.
			if (radio.getSelection()) {
				return (String) radio.getData();
			}
		}
		return null;
	}

	/** 下拉框选中项的值 */
	protected static String getComboValue(Combo combo) {
		return (String) WidgetUtils.getComboSelection(combo);
	}

	/** 数字在输入框中显示的文字（去掉末尾的 0） */
	protected static String toText(Object number) {
		if (number instanceof BigDecimal) {
			return NumberFormatUtils.trim((BigDecimal) number);
		}
		return ObjectUtils.getObjString(number);
	}

	/**
	 * 显示或隐藏后重新布局，并按内容调整所在滚动面板的大小
	 */
	protected static void refreshLayout(Control control) {
		Composite content = null;
		// Walks up from the control's parent and lays out each ancestor. content tracks the child
		// directly below the first ScrolledComposite found, and that child's preferred size
		// becomes the scroll minimum so the scrollbars match the new content. The walk stops
		// there; if there is no ScrolledComposite, it lays out every ancestor up to the top.
		for (Composite parent = control.getParent(); parent != null; parent = parent.getParent()) {
			parent.layout(true, true);
			if (parent instanceof ScrolledComposite) {
				ScrolledComposite scrolledComposite = (ScrolledComposite) parent;
				// content is still null only when the control's own parent is the
				// ScrolledComposite, and then no minimum size is set.
				if (content != null) {
					scrolledComposite.setMinSize(content.computeSize(SWT.DEFAULT, SWT.DEFAULT));
				}
				return;
			}
			content = parent;
		}
	}
}
