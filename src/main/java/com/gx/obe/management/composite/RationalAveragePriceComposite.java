/*
 * Displays the average-price scoring formula as a column of labelled rows and lets the user set
 * its inputs: the ceiling price B, two drawn coefficients C1 and C2, and two weights Q1 and Q2.
 * refresh copies values from the inherited tender project, project rule and base-price calculation
 * objects into the widgets. save checks every widget in turn and writes back to those objects only
 * after all checks pass. getFormulaContent renders the formula as text with the current values. C1
 * and C2 can be set only through a random draw dialog, and each link locks once its coefficient
 * has a value.
 */
package com.gx.obe.management.composite;

import com.gx.obe.common.shell.RandomRateShell;
import com.gx.obe.common.widget.composite.UnderlineText;
import com.gx.obe.components.core.util.MoneyUtils;
import com.gx.obe.util.utils.BigDecimalUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.math.BigDecimal;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.utils.SwtUtils;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * 平均价格法:评分基准价=AxC1xQ1+BxC2xQ2
 * 
 *
 */
public class RationalAveragePriceComposite extends BasePriceManager {

	/**
	 * Ceiling price B, shown and parsed in the project's evaluation price unit.
	 */
	private UnderlineText limitPriceText;
	/**
	 * Shows the unit name after B; its text is set only in refresh.
	 */
	private Label priceUintLabel;
	/**
	 * C1 percentage; the field is disabled for typing, so it is filled only by refresh or by the
	 * draw callback.
	 */
	private UnderlineText extractPercentageC1Text;
	private UnderlineText extractPercentageC2Text;
	/**
	 * Opens the C1 draw; it is enabled only while C1 is empty.
	 */
	private ELink extractRatioC1Link;
	private ELink extractRatioC2Link;
	/**
	 * Weights entered by hand; save requires each to lie in 30..100 and their sum to be exactly
	 * 100.
	 */
	private UnderlineText weightPercentageQ1Text;
	private UnderlineText weightPercentageQ2Text;
	
	
	/**
	 * Builds one full-width row per formula line, in the same order and wording that
	 * getFormulaContent writes out, so a wording change here needs the same change there.
	 */
	public RationalAveragePriceComposite(Composite parent, int style) {
		super(parent, style);
		
		Composite composite = new Composite(this, SWT.NONE);
		composite.setLayout(new RowLayout(SWT.HORIZONTAL));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label label_2 = new Label(composite, SWT.NONE);
		label_2.setText("评分基准价=A×C1×Q1+B×C2×Q2。");
		
		Composite composite_3 = new Composite(this, SWT.NONE);
		composite_3.setLayout(new RowLayout(SWT.HORIZONTAL));
		composite_3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label label_3 = new Label(composite_3, SWT.NONE);
		label_3.setText("A：部分有效投标总价的算术平均值（保留两位小数）。");
		
		Composite composite_8 = new Composite(this, SWT.NONE);
		composite_8.setLayout(new RowLayout(SWT.HORIZONTAL));
		composite_8.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label label_6 = new Label(composite_8, SWT.NONE);
		label_6.setText("    有效投标家数＜20家时，全部参与算数平均值A的计算；");
		
		Composite composite_9 = new Composite(this, SWT.NONE);
		GridLayout gridLayout_7 = new GridLayout(1, false);
		gridLayout_7.marginHeight = 0;
		gridLayout_7.marginWidth = 3;
		composite_9.setLayout(gridLayout_7);
		composite_9.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// This row uses a wrapping label inside a one-column grid instead of a RowLayout, so the
		// long sentence can wrap to the available width.
		Label lblNewLabel = new Label(composite_9, SWT.WRAP);
		lblNewLabel.setText("    有效投标家数≥20家时，去掉20%最高报价和20%最低报价（取整，不四舍五入），计算算术平均值A。");
		GridData gd_lblNewLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		lblNewLabel.setLayoutData(gd_lblNewLabel);
		
		Composite composite_18 = new Composite(this, SWT.NONE);
		composite_18.setLayout(new RowLayout(SWT.HORIZONTAL));
		composite_18.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label label_9 = new Label(composite_18, SWT.NONE);
		label_9.setText("B：");
		
		// B is shown and typed in the money format of the evaluation unit; refresh fills it and
		// save parses it back with that same unit.
		limitPriceText = new UnderlineText(composite_18, SWT.CENTER);
		limitPriceText.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		limitPriceText.setLayoutData(new RowData(120, SWT.DEFAULT));
		limitPriceText.setCheckBigDecimal(false);
		
		priceUintLabel = new Label(composite_18, SWT.NONE);
		
		Label label_17 = new Label(composite_18, SWT.NONE);
		label_17.setText("（最高限价）。");
		
		Composite composite_14 = new Composite(this, SWT.NONE);
		composite_14.setLayout(new RowLayout(SWT.HORIZONTAL));
		composite_14.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label label_11 = new Label(composite_14, SWT.NONE);
		label_11.setText("C：抽取的系数。");
		
		Composite composite_13 = new Composite(this, SWT.NONE);
		composite_13.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		GridLayout gridLayout_5 = new GridLayout(2, false);
		gridLayout_5.marginHeight = 0;
		gridLayout_5.marginWidth = 0;
		composite_13.setLayout(gridLayout_5);
		
		Composite composite_15 = new Composite(composite_13, SWT.NONE);
		composite_15.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		composite_15.setLayout(new RowLayout(SWT.HORIZONTAL));
		
		Label label_14 = new Label(composite_15, SWT.NONE);
		label_14.setText("	C1：");
		
		extractPercentageC1Text = new UnderlineText(composite_15, SWT.CENTER);
		extractPercentageC1Text.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		extractPercentageC1Text.setLayoutData(new RowData(40, SWT.DEFAULT));
		extractPercentageC1Text.setCheckIntValue(false);
		// With typing blocked, C1 gets a value only from refresh or from the draw callback.
		extractPercentageC1Text.setEnabled(false);
		
		Label label_13 = new Label(composite_15, SWT.NONE);
		label_13.setText("%");
		
		// The link sits in the second column of the two-column grid, to the right of the C1 field.
		extractRatioC1Link = new ELink(composite_13, SWT.NONE);
		extractRatioC1Link.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				extractRatioC1Action();
			}
		});
		extractRatioC1Link.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/switch.png"));
		extractRatioC1Link.setText("随机抽取系数");
		
		Composite composite_16 = new Composite(this, SWT.NONE);
		composite_16.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		GridLayout gridLayout_6 = new GridLayout(2, false);
		gridLayout_6.marginHeight = 0;
		gridLayout_6.marginWidth = 0;
		composite_16.setLayout(gridLayout_6);
		
		Composite composite_17 = new Composite(composite_16, SWT.NONE);
		composite_17.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		composite_17.setLayout(new RowLayout(SWT.HORIZONTAL));
		
		Label label_16 = new Label(composite_17, SWT.NONE);
		label_16.setText("	C2：");
		
		extractPercentageC2Text = new UnderlineText(composite_17, SWT.CENTER);
		extractPercentageC2Text.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		extractPercentageC2Text.setLayoutData(new RowData(40, SWT.DEFAULT));
		extractPercentageC2Text.setCheckIntValue(false);
		extractPercentageC2Text.setEnabled(false);
		
		Label label_15 = new Label(composite_17, SWT.NONE);
		label_15.setText("%");
		
		extractRatioC2Link = new ELink(composite_16, SWT.NONE);
		extractRatioC2Link.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				extractRatioC2Action();
			}
		});
		extractRatioC2Link.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/switch.png"));
		extractRatioC2Link.setText("随机抽取系数");
		
		Composite composite_1 = new Composite(this, SWT.NONE);
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		composite_1.setLayout(new RowLayout(SWT.HORIZONTAL));
		
		Label label_8 = new Label(composite_1, SWT.NONE);
		label_8.setText("Q：权重比例Q1+Q2=100%； Q1、Q2取值均应≥30%。");
		
		Composite composite_4 = new Composite(this, SWT.NONE);
		composite_4.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		composite_4.setLayout(new RowLayout(SWT.HORIZONTAL));
		
		Label label_4 = new Label(composite_4, SWT.NONE);
		label_4.setText("	Q1：");
		
		weightPercentageQ1Text = new UnderlineText(composite_4, SWT.CENTER);
		weightPercentageQ1Text.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		weightPercentageQ1Text.setLayoutData(new RowData(40, SWT.DEFAULT));
		weightPercentageQ1Text.setCheckBigDecimal(false);
		
		Label label_10 = new Label(composite_4, SWT.NONE);
		label_10.setText("%");
		
		Composite composite_12 = new Composite(this, SWT.NONE);
		composite_12.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		composite_12.setLayout(new RowLayout(SWT.HORIZONTAL));
		
		Label label_12 = new Label(composite_12, SWT.NONE);
		label_12.setText("	Q2：");
		
		weightPercentageQ2Text = new UnderlineText(composite_12, SWT.CENTER);
		weightPercentageQ2Text.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		weightPercentageQ2Text.setLayoutData(new RowData(40, SWT.DEFAULT));
		weightPercentageQ2Text.setCheckBigDecimal(false);
		
		Label label_18 = new Label(composite_12, SWT.NONE);
		label_18.setText("%");
	}
	
	//随机抽取系数C1
	private void extractRatioC1Action() {
		// After a draw has filled C1 the link is disabled, and this check stops a later mouse-up
		// from opening a second draw.
		if(!extractRatioC1Link.isEnabled()){
			return;
		}
		// The draw dialog is given 95 and 99 for C1, together with a callback that fills C1 from
		// the object the dialog passes back.
		RandomRateShell randomRateShell = new RandomRateShell(getShell(),95,99,
				new CallBack() {
			@Override
			public void callBackObject(Object obj) {
				extractPercentageC1Text.setIntValue(ObjectUtils.getIntValue(obj,Integer.MAX_VALUE));
				// Disabling the link locks C1 to the drawn value until refresh runs again; refresh
				// re-enables the link only if the stored C1 is empty.
				extractRatioC1Link.setEnabled(false);
			}
		});
		SwtUtils.setCenter(randomRateShell);
		randomRateShell.open();
	}
	
	//随机抽取系数C2
	private void extractRatioC2Action() {
		if(!extractRatioC2Link.isEnabled()){
			return;
		}
		// This follows the same flow as C1, with its own values passed to the dialog and with C2's
		// field and link.
		RandomRateShell randomRateShell = new RandomRateShell(getShell(),Integer.MAX_VALUE,Integer.MAX_VALUE,
				new CallBack() {
			@Override
			public void callBackObject(Object obj) {
				extractPercentageC2Text.setIntValue(ObjectUtils.getIntValue(obj,Integer.MAX_VALUE));
				extractRatioC2Link.setEnabled(false);
			}
		});
		SwtUtils.setCenter(randomRateShell);
		randomRateShell.open();
	}

	

	@Override
	protected void refresh() {
		// Formats the stored ceiling price in the evaluation unit, the same unit that save uses to
		// parse it back.
		limitPriceText.setText(MoneyUtils.getMoneyFormatByUnit(tenderProject.getBidPriceLimit(), projectRule.getEvalPriceUnit()));
		priceUintLabel.setText(ObjectUtils.getObjString(projectRule.getEvalPriceUnit()));
		// The unit text can change length, so the row is laid out again to size the label to the
		// new text.
		priceUintLabel.getParent().layout();
		extractPercentageC1Text.setIntValue(basePriceCalculation.getExtractPercentageC1());
		extractPercentageC2Text.setIntValue(basePriceCalculation.getExtractPercentageC2());
		// A stored coefficient therefore cannot be drawn again, which matches the link being
		// disabled in the draw callback.
		extractRatioC1Link.setEnabled(extractPercentageC1Text.getText().isEmpty());//非空则禁用
		extractRatioC2Link.setEnabled(extractPercentageC2Text.getText().isEmpty());
		weightPercentageQ1Text.setBigDecimalValue(basePriceCalculation.getWeightPercentageQ1());
		weightPercentageQ2Text.setBigDecimalValue(basePriceCalculation.getWeightPercentageQ2());
	}

	@Override
	public boolean save() {
		// Checks run in display order and stop at the first failure, so the user sees one message
		// at a time and nothing is written to the model objects unless every check passes.
		if(!limitPriceText.checkBigDecimalIsNull("最高限价不能为空！")){
			return false;
		}
		if(!extractPercentageC1Text.checkIntIsNull("抽取系数C1不能为空！")){
			return false;
		}
		// C1 and C2 only need to lie in 0..100 here; the values passed to the draw dialog are not
		// checked again.
		if(!extractPercentageC1Text.checkIntIsInRange(0, 100, "抽取系数C1不得小于0%或大于100%！")){
			return false;
		}
		if(!extractPercentageC2Text.checkIntIsNull("抽取系数C2不能为空！")){
			return false;
		}
		
		if(!extractPercentageC2Text.checkIntIsInRange(0, 100, "抽取系数C2不得小于0%或大于100%！")){
			return false;
		}
		if(!weightPercentageQ1Text.checkBigDecimalIsNull("权重比例Q1不能为空！")){
			return false;
		}
		// Each weight must lie in 30..100, but together with the sum rule below each is
		// effectively capped at 70. For example, Q1=75 passes this check, yet it would need Q2=25,
		// which fails.
		if(!weightPercentageQ1Text.checkBigDecimalIsInRange(BigDecimal.valueOf(30), BigDecimal.valueOf(100), "权重比例Q1不得小于30%或大于100%！")){
			return false;
		}
		if(!weightPercentageQ2Text.checkBigDecimalIsNull("权重比例Q2不能为空！")){
			return false;
		}
		if(!weightPercentageQ2Text.checkBigDecimalIsInRange(BigDecimal.valueOf(30), BigDecimal.valueOf(100), "权重比例Q2不得小于30%或大于100%！")){
			return false;
		}
		// compareTo ignores scale, so 40.5 + 59.50 = 100.00 is accepted as 100. By contrast, 40 +
		// 59.5 = 99.5 is rejected and focus moves to Q1.
		BigDecimal weightPercentage= BigDecimalUtils.add(weightPercentageQ1Text.getBigDecimalValue(),weightPercentageQ2Text.getBigDecimalValue());
		if(weightPercentage.compareTo( BigDecimal.valueOf(100))!=0){
			MessageDialog.openWarning(getShell(), "权重比例Q1+Q2不等于100%！");
			weightPercentageQ1Text.setFocus();
			return false;
		}
		// The field text is trimmed and converted from the evaluation unit back to the stored
		// amount.
		tenderProject.setBidPriceLimit(MoneyUtils.getMoneyFromText(limitPriceText.getText().trim(),projectRule.getEvalPriceUnit()));	
		basePriceCalculation.setExtractPercentageC1(extractPercentageC1Text.getIntValue());
		basePriceCalculation.setExtractPercentageC2(extractPercentageC2Text.getIntValue());
		basePriceCalculation.setWeightPercentageQ1(weightPercentageQ1Text.getBigDecimalValue());
		basePriceCalculation.setWeightPercentageQ2(weightPercentageQ2Text.getBigDecimalValue());
		return true;
	}

	@Override
	public String getFormulaContent() {
		StringBuilder contentBuilder = new StringBuilder();
		// Lines end with CRLF. C1 and C2 share one line separated by tabs, as do Q1 and Q2, and
		// the last line has no line break.
		contentBuilder.append("评分基准价=A×C1×Q1+B×C2×Q2。").append("\r\n");
		contentBuilder.append("A：部分有效投标总价的算术平均值（保留两位小数）。").append("\r\n");
		contentBuilder.append("	有效投标家数＜20家时，全部参与算数平均值A的计算；").append("\r\n");
		contentBuilder.append("	有效投标家数≥20家时，去掉20%最高报价和20%最低报价（取整，不四舍五入），计算算术平均值A。").append("\r\n");
		// B comes from the stored project value with its unit, while C and Q below are read
		// straight from the widgets.
		contentBuilder.append("B：").append(MoneyUtils.getMoneyWidthUnit(tenderProject.getBidPriceLimit(), projectRule.getEvalPriceUnit())).append("（最高限价）。").append("\r\n");
		contentBuilder.append("C：抽取的系数。").append("\r\n");
		contentBuilder.append("	C1：").append(extractPercentageC1Text.getIntValue()).append("%");
		contentBuilder.append("	C2：").append(extractPercentageC2Text.getIntValue()).append("%").append("\r\n");
		contentBuilder.append("Q：权重比例Q1+Q2=100%； Q1、Q2取值均应≥30%。").append("\r\n");
		contentBuilder.append("	Q1：").append(weightPercentageQ1Text.getBigDecimalValue()).append("%");
		contentBuilder.append("	Q2：").append(weightPercentageQ2Text.getBigDecimalValue()).append("%");
		return contentBuilder.toString();
	}
}
