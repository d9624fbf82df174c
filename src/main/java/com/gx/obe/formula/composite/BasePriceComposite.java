/*
 * Second step of the price-formula editor: an SWT panel with three radios for the base-price
 * method, a settings group per method, and a shared decimal-places field. initParam copies the
 * PriceParam's BenchmarkPriceParam into the widgets, then calls showBasePriceType to hide the
 * groups of the methods not selected. readParam builds a new BenchmarkPriceParam from the selected
 * method's widgets only. It rejects bad input by throwing what error(...) returns, and only after
 * every read succeeds does it store the result and the decimal places back into the PriceParam.
 */
package com.gx.obe.formula.composite;

import com.gx.obe.formula.AvgFloatRangeItem;
import com.gx.obe.formula.BenchmarkPriceParam;
import com.gx.obe.formula.PriceParam;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;

import java.math.BigDecimal;
import java.util.List;

import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * 价格公式第二步：设置基准价的计算公式
 */
public class BasePriceComposite extends FormulaComposite {

	/**
	 * FLOAT_TEXTS and FLOAT_VALUES are parallel arrays: "下浮" maps to "01", which means downFloat
	 * true, and "上浮" maps to "00". All three float combos use this pair and read it back by
	 * comparing with "01".
	 */
	private static final String[] FLOAT_TEXTS = new String[] { "下浮", "上浮" };
	private static final String[] FLOAT_VALUES = new String[] { "01", "00" };

	private Button evaluationPriceRadio;
	private Button avgPriceRadio;
	private Button avgFloatRangeRadio;
	private Composite evaluationPriceGroup;
	private Composite avgPriceGroup;
	private Composite avgFloatRangeGroup;

	private Combo evaluationPriceCombo;

	private Combo floatCombo;
	private Text basePriceFloatText;
	private Button useMinPriceCheck;
	private Text supplierNumText;
	private Text belowFloatText;
	private Button underMinEvalPriceCheck;
	private Button underMinPriceCheck;

	private ItemListComposite<AvgFloatRangeItem> rangeList;
	private Combo outRangeFloatCombo;
	private Text outRangeFloatText;

	private Text basePricePointText;

	public BasePriceComposite(Composite parent, int style) {
		super(parent, style, "基准价计算公式");
		createTitle(this, "选择基准价的计算方法：");

		// One listener is shared by the three radios, so choosing any method re-runs
		// showBasePriceType.
		SelectionAdapter typeListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showBasePriceType();
			}
		};
		// Each radio is created with its BenchmarkPriceParam type code, the same code initParam
		// selects by and readParam reads back.
		evaluationPriceRadio = createRadio(this, "以样本中的评标价为基准价", BenchmarkPriceParam.BASE_EVALUATION_PRICE);
		evaluationPriceRadio.addSelectionListener(typeListener);
		evaluationPriceGroup = createGroup(this);
		Composite line = createLine(evaluationPriceGroup, 0);
		createLabel(line, "基准价=样本中的");
		// The combo values are the evaluation-price codes, so getComboValue gives "01" or "02"
		// straight into evaluationPriceType.
		evaluationPriceCombo = createCombo(line, new String[] { "最低评标价", "次低评标价" },
				new String[] { BenchmarkPriceParam.EVALUATION_PRICE_MIN, BenchmarkPriceParam.EVALUATION_PRICE_SECOND_MIN });

		avgPriceRadio = createRadio(this, "以样本评标价的算术平均值为基准价", BenchmarkPriceParam.BASE_AVG_PRICE);
		avgPriceRadio.addSelectionListener(typeListener);
		createAvgPriceGroup();

		avgFloatRangeRadio = createRadio(this, "算术平均值按有效报价数量的区间浮动", BenchmarkPriceParam.BASE_AVG_FLOAT_RANGE);
		avgFloatRangeRadio.addSelectionListener(typeListener);
		createAvgFloatRangeGroup();

		line = createLine(this, 0);
		createTitle(line, "基准价保留");
		basePricePointText = createNumberText(line, 40, true);
		createLabel(line, "位小数");
	}

	private void createAvgPriceGroup() {
		avgPriceGroup = createGroup(this);
		Composite line = createLine(avgPriceGroup, 0);
		createLabel(line, "基准价=算术平均值");
		floatCombo = createCombo(line, FLOAT_TEXTS, FLOAT_VALUES);
		basePriceFloatText = createNumberText(line, 50, false);
		createLabel(line, "%");
		createTips(line, "（不填时不浮动）");

		line = createLine(avgPriceGroup, 0);
		// readParam reads the sample count and the float to its right only when this box is
		// ticked; otherwise they stay unset.
		useMinPriceCheck = createCheck(line, "样本数量少于");
		supplierNumText = createNumberText(line, 40, true);
		createLabel(line, "家时，以最低评标价下浮");
		belowFloatText = createNumberText(line, 50, false);
		createLabel(line, "%为基准价");

		underMinEvalPriceCheck = createCheck(avgPriceGroup, "基准价低于最低评标价时，以最低评标价为基准价");
		underMinPriceCheck = createCheck(avgPriceGroup, "基准价低于最低报价时，以最低报价为基准价");
	}

	private void createAvgFloatRangeGroup() {
		avgFloatRangeGroup = createGroup(this);
		// newItem supplies a blank row item. createRow builds that row's widgets and returns a
		// RowReader that keeps them as final locals, so read() can validate them later.
		rangeList = new ItemListComposite<AvgFloatRangeItem>(avgFloatRangeGroup, "添加区间") {
			@Override
			protected AvgFloatRangeItem newItem() {
				return new AvgFloatRangeItem();
			}

			@Override
			protected RowReader<AvgFloatRangeItem> createRow(Composite row, AvgFloatRangeItem item) {
				createLabel(row, "有效报价数量在");
				final Text minText = createNumberText(row, 40, true);
				minText.setText(toText(item.getFloatRangeMin()));
				createLabel(row, "家");
				final Button includeMinCheck = createCheck(row, "含");
				includeMinCheck.setSelection(item.isIncludeFloatRangeMin());
				createLabel(row, "至");
				final Text maxText = createNumberText(row, 40, true);
				maxText.setText(toText(item.getFloatRangeMax()));
				createLabel(row, "家");
				final Button includeMaxCheck = createCheck(row, "含");
				includeMaxCheck.setSelection(item.isIncludeFloatRangeMax());
				createLabel(row, "之间时，算术平均值");
				final Combo downCombo = createCombo(row, FLOAT_TEXTS, FLOAT_VALUES);
				WidgetUtils.setComboSelection(downCombo, item.isDownFloat() ? "01" : "00");
				final Text floatText = createNumberText(row, 50, false);
				floatText.setText(toText(item.getAvgFloat()));
				createLabel(row, "%");
				return new RowReader<AvgFloatRangeItem>() {
					@Override
					public AvgFloatRangeItem read() {
						// read always builds a new item from the widgets instead of changing the
						// item the row was created from.
						AvgFloatRangeItem rangeItem = new AvgFloatRangeItem();
						// The end count may come back null; in that case the ordering check below
						// is skipped.
						rangeItem.setFloatRangeMin(readDecimal(minText, "区间的起始家数", true, BigDecimal.ZERO, null));
						rangeItem.setIncludeFloatRangeMin(includeMinCheck.getSelection());
						rangeItem.setFloatRangeMax(readDecimal(maxText, "区间的截止家数", false, BigDecimal.ZERO, null));
						rangeItem.setIncludeFloatRangeMax(includeMaxCheck.getSelection());
						if (rangeItem.getFloatRangeMax() != null) {
							int compare = rangeItem.getFloatRangeMax().compareTo(rangeItem.getFloatRangeMin());
							// The end must be above the start, or equal only when both ends are
							// inclusive. For example, 3 to 3 with both "含" boxes ticked passes; 3
							// to 3 with one box unticked fails because no count fits; 5 to 3
							// always fails.
							if (compare < 0 || (compare == 0 && !(rangeItem.isIncludeFloatRangeMin() && rangeItem.isIncludeFloatRangeMax()))) {
								throw error(maxText, "区间的截止家数须大于起始家数！");
							}
						}
						rangeItem.setDownFloat("01".equals(getComboValue(downCombo)));
						rangeItem.setAvgFloat(readPercent(floatText, "浮动百分比", true));
						return rangeItem;
					}
				};
			}
		};
		Composite line = createLine(avgFloatRangeGroup, 0);
		createLabel(line, "不在以上区间时，算术平均值");
		outRangeFloatCombo = createCombo(line, FLOAT_TEXTS, FLOAT_VALUES);
		outRangeFloatText = createNumberText(line, 50, false);
		createLabel(line, "%");
		createTips(line, "（不填时不浮动）");
	}

	/**
	 * 只显示选中的基准价计算方法的设置
	 */
	private void showBasePriceType() {
		// Each group is visible only while its radio is selected; the layout is refreshed
		// afterwards because the visible content changes.
		WidgetUtils.setControlVisible(evaluationPriceGroup, evaluationPriceRadio.getSelection());
		WidgetUtils.setControlVisible(avgPriceGroup, avgPriceRadio.getSelection());
		WidgetUtils.setControlVisible(avgFloatRangeGroup, avgFloatRangeRadio.getSelection());
		refreshLayout(this);
	}

	@Override
	protected void initParam(PriceParam priceParam, TenderProjectRuleEntity projectRule) {
		BenchmarkPriceParam param = priceParam.getBasePriceParam();
		selectRadio(param.getBasePriceType(), evaluationPriceRadio, avgPriceRadio, avgFloatRangeRadio);
		WidgetUtils.setComboSelection(evaluationPriceCombo, param.getEvaluationPriceType());
		WidgetUtils.setComboSelection(floatCombo, param.isDownFloat() ? "01" : "00");
		basePriceFloatText.setText(toText(param.getBasePriceFloat()));
		useMinPriceCheck.setSelection(param.isUseMinPriceCondition());
		supplierNumText.setText(toText(param.getSupplierNum()));
		belowFloatText.setText(toText(param.getBelowFloat()));
		underMinEvalPriceCheck.setSelection(param.isBasePriceUnderMinEvalPrice());
		underMinPriceCheck.setSelection(param.isBasePriceUnderMinPrice());
		rangeList.setItems(param.getAvgFloatRangeItemList());
		WidgetUtils.setComboSelection(outRangeFloatCombo, param.isOutRangeFolatDownFloat() ? "01" : "00");
		outRangeFloatText.setText(toText(param.getOutRangeFolat()));
		basePricePointText.setText(toText(priceParam.getBasePricePoint()));
		// Called directly because setting a radio's selection from code does not fire its
		// SelectionListener in SWT, so the groups would otherwise keep their old visibility.
		showBasePriceType();
	}

	@Override
	protected void readParam(PriceParam priceParam) {
		// A new object starts from the defaults, so the fields of methods not selected never pick
		// up stale widget values.
		BenchmarkPriceParam param = new BenchmarkPriceParam();
		param.setBasePriceType(getRadioValue(evaluationPriceRadio, avgPriceRadio, avgFloatRangeRadio));
		if (BenchmarkPriceParam.BASE_AVG_PRICE.equals(param.getBasePriceType())) {
			param.setDownFloat("01".equals(getComboValue(floatCombo)));
			param.setBasePriceFloat(readPercent(basePriceFloatText, "算术平均值浮动的百分比", false));
			param.setUseMinPriceCondition(useMinPriceCheck.getSelection());
			if (param.isUseMinPriceCondition()) {
				// The sample count is capped at 10000 and the decimal places further down at 6,
				// through the last argument of readInt.
				param.setSupplierNum(readInt(supplierNumText, "样本家数", true, 10000));
				param.setBelowFloat(readPercent(belowFloatText, "最低评标价下浮的百分比", false));
			}
			param.setBasePriceUnderMinEvalPrice(underMinEvalPriceCheck.getSelection());
			param.setBasePriceUnderMinPrice(underMinPriceCheck.getSelection());
		} else if (BenchmarkPriceParam.BASE_AVG_FLOAT_RANGE.equals(param.getBasePriceType())) {
			List<AvgFloatRangeItem> rangeItemList = rangeList.getItems();
			// An empty range list is rejected with no control to focus, since it has no text field
			// of its own.
			if (rangeItemList.isEmpty()) {
				throw error(null, "请添加算术平均值浮动的区间！");
			}
			param.setAvgFloatRangeItemList(rangeItemList);
			param.setOutRangeFolatDownFloat("01".equals(getComboValue(outRangeFloatCombo)));
			param.setOutRangeFolat(readPercent(outRangeFloatText, "不在区间时浮动的百分比", false));
		} else {
			param.setEvaluationPriceType(getComboValue(evaluationPriceCombo));
		}
		// Every read happens before any setter on priceParam, so a validation failure leaves the
		// passed PriceParam unchanged.
		Integer basePricePoint = readInt(basePricePointText, "基准价保留的小数位数", true, 6);
		priceParam.setBasePriceParam(param);
		priceParam.setBasePricePoint(basePricePoint);
	}
}
