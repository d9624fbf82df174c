/*
 * Lets the user choose which offers feed the base price: all valid offers with an optional
 * ceiling, dropping the highest and lowest by count, dropping by dispersion, or keeping offers
 * within a deviation range of the average. Each option radio is followed by its own group, and
 * showSpecimenType shows only the selected group. initParam fills every group from the stored
 * specimen param whatever type is selected, while readParam reads only the selected type's fields,
 * plus the score for excluded offers, into a new BasePriceRangeParam. That new param replaces the
 * stored one only at the end, so a failed read leaves the stored one unchanged.
 */
package com.gx.obe.formula.composite;

import com.gx.obe.formula.BasePriceRangeParam;
import com.gx.obe.formula.FilterCountConditionItem;
import com.gx.obe.formula.PriceParam;
import com.gx.obe.formula.SpecimenFilterConditionItem;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;

import java.math.BigDecimal;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * 价格公式第一步：选择参与基准价计算的报价（样本范围）
 */
public class SpecimenRangeComposite extends FormulaComposite {

	/**
	 * Each radio carries its specimen type as data, which selectRadio and getRadioValue match
	 * against.
	 */
	private Button allRadio;
	private Button countRadio;
	private Button dispersionRadio;
	private Button dispersionRangeRadio;
	/**
	 * Shown one at a time by showSpecimenType, following the selected radio.
	 */
	private Composite allGroup;
	private Composite countGroup;
	private Composite dispersionGroup;
	private Composite dispersionRangeGroup;

	/** 全部有效报价：报价上限 */
	private Composite ceilingComposite;
	/**
	 * Shown and entered in the project's price unit; readMoney converts the input back to yuan.
	 */
	private Text priceCeilingText;
	/**
	 * Set to the price unit in initParam so the label matches the amount.
	 */
	private Label priceUnitLabel;
	/**
	 * This field, dispersionSupplierNumText and rangeSupplierNumText all edit the one supplierNum.
	 * initParam fills all three from it, and readParam reads only the one for the chosen type.
	 */
	private Text ceilingSupplierNumText;
	private Text priceCeilingPercentText;
	private Text effectiveSupplierNumText;

	/** 按数量 */
	private ItemListComposite<FilterCountConditionItem> countList;

	/** 按离散度 */
	private Text dispersionSupplierNumText;
	private Text heigerSecondPercentText;
	private Text lessThanSecondPercentText;

	/** 按偏差范围 */
	private Text rangeSupplierNumText;
	private Text minRangeText;
	private Button includeMinRangeCheck;
	private Text maxRangeText;
	private Button includeMaxRangeCheck;
	private Text heightSecondFirstText;
	private Button includeHeightSecondFirstCheck;
	private Text heightAvgText;
	private Button includeHeightAvgCheck;
	private ItemListComposite<SpecimenFilterConditionItem> filterConditionList;

	/**
	 * Read for every type. It may be left blank, which stores null.
	 */
	private Text priceScoreText;

	public SpecimenRangeComposite(Composite parent, int style) {
		super(parent, style, "基准价计算范围");
		createTitle(this, "选择参与基准价计算的有效报价（样本）：");

		// One listener serves all four radios, so any change of type shows the matching group
		// again.
		SelectionAdapter typeListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showSpecimenType();
			}
		};
		// Each radio is created just before its group, so each group appears under the option it
		// belongs to.
		allRadio = createRadio(this, "全部有效报价", BasePriceRangeParam.SPECIMEN_ALL);
		allRadio.addSelectionListener(typeListener);
		createAllGroup();
		countRadio = createRadio(this, "按有效报价数量去掉最高、最低报价", BasePriceRangeParam.SPECIMEN_COUNT);
		countRadio.addSelectionListener(typeListener);
		createCountGroup();
		dispersionRadio = createRadio(this, "按离散度剔除最高、最低报价", BasePriceRangeParam.SPECIMEN_DISPERSION);
		dispersionRadio.addSelectionListener(typeListener);
		createDispersionGroup();
		dispersionRangeRadio = createRadio(this, "按与算术平均值的偏差范围筛选", BasePriceRangeParam.SPECIMEN_DISPERSION_RANGE);
		dispersionRangeRadio.addSelectionListener(typeListener);
		createDispersionRangeGroup();

		Composite scoreLine = createLine(this, 0);
		createTitle(scoreLine, "不参与计算的报价得");
		priceScoreText = createNumberText(scoreLine, 50, false);
		createLabel(scoreLine, "分");
		createTips(scoreLine, "（不填时也按得分公式计算）");
	}

	private void createAllGroup() {
		allGroup = createGroup(this);
		createLabel(allGroup, "报价上限：");
		ceilingComposite = new Composite(allGroup, SWT.NONE);
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		ceilingComposite.setLayout(gridLayout);
		ceilingComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// The ceiling panel has two columns: each radio has no text and is followed by the label
		// or line it selects, so radio and text sit side by side. The radios carry the ceiling
		// types as data, and initParam and readParam set and read them through ceilingComposite.
		createRadio(ceilingComposite, "", BasePriceRangeParam.CEILING_NONE);
		createLabel(ceilingComposite, "不设上限");

		createRadio(ceilingComposite, "", BasePriceRangeParam.CEILING_PRICE);
		Composite priceLine = createLine(ceilingComposite, 0);
		createLabel(priceLine, "报价高于最高限价");
		priceCeilingText = createNumberText(priceLine, 120, false);
		priceUnitLabel = createLabel(priceLine, "元");
		createLabel(priceLine, "的不参与计算");

		createRadio(ceilingComposite, "", BasePriceRangeParam.CEILING_PERCENT);
		Composite percentLine = createLine(ceilingComposite, 0);
		createLabel(percentLine, "有效报价不少于");
		ceilingSupplierNumText = createNumberText(percentLine, 40, true);
		createLabel(percentLine, "家时，报价高于全部有效报价算术平均值");
		priceCeilingPercentText = createNumberText(percentLine, 50, false);
		createLabel(percentLine, "%的不参与计算，剔除后至少保留");
		effectiveSupplierNumText = createNumberText(percentLine, 40, true);
		createLabel(percentLine, "家");
	}

	private void createCountGroup() {
		countGroup = createGroup(this);
		countList = new ItemListComposite<FilterCountConditionItem>(countGroup, "添加条件") {
			@Override
			protected FilterCountConditionItem newItem() {
				FilterCountConditionItem item = new FilterCountConditionItem();
				// New rows default to 大于等于.
				item.setInclude(true);
				return item;
			}

			@Override
			protected RowReader<FilterCountConditionItem> createRow(Composite row, FilterCountConditionItem item) {
				createLabel(row, "有效报价数量");
				final Combo includeCombo = createCombo(row, new String[] { "大于等于", "大于" }, new String[] { "01", "00" });
				// Combo value 01 means the count is inclusive and 00 means strict; read maps it
				// back the same way.
				WidgetUtils.setComboSelection(includeCombo, item.isInclude() ? "01" : "00");
				final Text countText = createNumberText(row, 40, true);
				// A count of 0 or less is shown blank, and the field is required when read.
				countText.setText(item.getMorethanCount() > 0 ? String.valueOf(item.getMorethanCount()) : "");
				createLabel(row, "家时，去掉");
				final Text highestText = createNumberText(row, 40, true);
				highestText.setText(String.valueOf(item.getFilterHighest()));
				createLabel(row, "个最高价和");
				final Text lowestText = createNumberText(row, 40, true);
				lowestText.setText(String.valueOf(item.getFilterLowest()));
				createLabel(row, "个最低价");
				return new RowReader<FilterCountConditionItem>() {
					@Override
					public FilterCountConditionItem read() {
						FilterCountConditionItem condition = new FilterCountConditionItem();
						condition.setInclude("01".equals(getComboValue(includeCombo)));
						// All three are required whole numbers from 0 to 10000.
						condition.setMorethanCount(readInt(countText, "有效报价数量", true, 10000));
						condition.setFilterHighest(readInt(highestText, "去掉的最高价个数", true, 10000));
						condition.setFilterLowest(readInt(lowestText, "去掉的最低价个数", true, 10000));
						//去掉后至少留下一家
						int leastCount = condition.getMorethanCount() + (condition.isInclude() ? 0 : 1);
						// leastCount is the smallest number of offers this row applies to: for
						// 大于等于 5 it is 5, for 大于 5 it is 6. The number removed must stay below it.
						// For 大于等于 5, removing 2 highest and 2 lowest passes, but removing 2 and 3
						// fails.
						if (condition.getFilterHighest() + condition.getFilterLowest() >= leastCount) {
							throw error(highestText, "去掉的最高价、最低价个数之和须少于" + leastCount + "家！");
						}
						return condition;
					}
				};
			}
		};
	}

	private void createDispersionGroup() {
		dispersionGroup = createGroup(this);
		Composite line = createLine(dispersionGroup, 0);
		createLabel(line, "有效报价不少于");
		dispersionSupplierNumText = createNumberText(line, 40, true);
		createLabel(line, "家时：");
		line = createLine(dispersionGroup, 0);
		createLabel(line, "最高报价高于次高报价");
		heigerSecondPercentText = createNumberText(line, 50, false);
		createLabel(line, "%的，剔除最高报价；");
		line = createLine(dispersionGroup, 0);
		createLabel(line, "最低报价低于次低报价");
		lessThanSecondPercentText = createNumberText(line, 50, false);
		createLabel(line, "%的，剔除最低报价。");
	}

	private void createDispersionRangeGroup() {
		dispersionRangeGroup = createGroup(this);
		Composite line = createLine(dispersionRangeGroup, 0);
		createLabel(line, "有效报价不少于");
		rangeSupplierNumText = createNumberText(line, 40, true);
		createLabel(line, "家时，报价在算术平均值下浮");
		minRangeText = createNumberText(line, 50, false);
		createLabel(line, "%");
		includeMinRangeCheck = createCheck(line, "含");
		createLabel(line, "至上浮");
		maxRangeText = createNumberText(line, 50, false);
		createLabel(line, "%");
		includeMaxRangeCheck = createCheck(line, "含");
		createLabel(line, "范围内的参与计算；");

		line = createLine(dispersionRangeGroup, 0);
		createLabel(line, "最高报价高于次高报价");
		heightSecondFirstText = createNumberText(line, 50, false);
		createLabel(line, "%");
		includeHeightSecondFirstCheck = createCheck(line, "含");
		createLabel(line, "的，剔除最高报价；");
		createTips(line, "（不填时不判断）");

		line = createLine(dispersionRangeGroup, 0);
		createLabel(line, "最高报价高于算术平均值");
		heightAvgText = createNumberText(line, 50, false);
		createLabel(line, "%");
		includeHeightAvgCheck = createCheck(line, "含");
		createLabel(line, "的，剔除最高报价；");
		createTips(line, "（不填时不判断）");

		filterConditionList = new ItemListComposite<SpecimenFilterConditionItem>(dispersionRangeGroup, "添加剔除条件") {
			@Override
			protected SpecimenFilterConditionItem newItem() {
				SpecimenFilterConditionItem item = new SpecimenFilterConditionItem();
				// New rows default to removing the lowest offer.
				item.setRemoveLow(true);
				return item;
			}

			@Override
			protected RowReader<SpecimenFilterConditionItem> createRow(Composite row, SpecimenFilterConditionItem item) {
				// 01 means remove the low offer and 00 the high one; read maps this back through
				// setRemoveLow.
				final Combo priceCombo = createCombo(row, new String[] { "最低报价低于", "最高报价高于" }, new String[] { "01", "00" });
				WidgetUtils.setComboSelection(priceCombo, item.isRemoveLow() ? "01" : "00");
				final Combo compareCombo = createCombo(row, new String[] { "次低（次高）报价", "算术平均值" },
						new String[] { SpecimenFilterConditionItem.COMPARE_ADJACENT, SpecimenFilterConditionItem.COMPARE_AVG });
				WidgetUtils.setComboSelection(compareCombo, item.getCompareType());
				final Text percentText = createNumberText(row, 50, false);
				percentText.setText(toText(item.getDeviationPercent()));
				createLabel(row, "%");
				final Button includeCheck = createCheck(row, "含");
				includeCheck.setSelection(item.isInclude());
				createLabel(row, "的，剔除该报价");
				return new RowReader<SpecimenFilterConditionItem>() {
					@Override
					public SpecimenFilterConditionItem read() {
						SpecimenFilterConditionItem condition = new SpecimenFilterConditionItem();
						condition.setRemoveLow("01".equals(getComboValue(priceCombo)));
						condition.setCompareType(getComboValue(compareCombo));
						// The deviation percent is required and must be from 0 to 100.
						condition.setDeviationPercent(readPercent(percentText, "剔除条件的偏差百分比", true));
						condition.setInclude(includeCheck.getSelection());
						return condition;
					}
				};
			}
		};
	}

	/**
	 * 只显示选中的样本类型的设置
	 */
	private void showSpecimenType() {
		// Each group's visibility follows its radio, so all four are hidden if none is selected;
		// the panel and its scroll area are then re-laid.
		WidgetUtils.setControlVisible(allGroup, allRadio.getSelection());
		WidgetUtils.setControlVisible(countGroup, countRadio.getSelection());
		WidgetUtils.setControlVisible(dispersionGroup, dispersionRadio.getSelection());
		WidgetUtils.setControlVisible(dispersionRangeGroup, dispersionRangeRadio.getSelection());
		refreshLayout(this);
	}

	@Override
	protected void initParam(PriceParam priceParam, TenderProjectRuleEntity projectRule) {
		BasePriceRangeParam param = priceParam.getSpecimenParam();
		// Selects the radio whose data equals the stored type. An unknown type leaves none
		// selected, and then every group is hidden.
		selectRadio(param.getSpecimenType(), allRadio, countRadio, dispersionRadio, dispersionRangeRadio);
		WidgetUtils.setRadioChecked(ceilingComposite, param.getCeilingType());
		// Formatted in the project's price unit, matching what readMoney expects back.
		priceCeilingText.setText(toMoneyText(param.getPriceCeiling()));
		priceUnitLabel.setText(priceUnit);
		priceCeilingPercentText.setText(toText(param.getPriceCeilingPercent()));
		effectiveSupplierNumText.setText(toText(param.getEffectiveSupplierNum()));
		countList.setItems(param.getFilterCountConditionList());
		heigerSecondPercentText.setText(toText(param.getHeigerSecondPercent()));
		lessThanSecondPercentText.setText(toText(param.getLessThanSecondPercent()));
		minRangeText.setText(toText(param.getDispersionFilterMinRange()));
		includeMinRangeCheck.setSelection(param.isIncludeDispersionFilterMinRange());
		maxRangeText.setText(toText(param.getDispersionFilterMaxRange()));
		includeMaxRangeCheck.setSelection(param.isIncludeDispersionFilterMaxRange());
		heightSecondFirstText.setText(toText(param.getHeightSecondFirstDeviationPercent()));
		includeHeightSecondFirstCheck.setSelection(param.isIncludeHeightSecondFirstDeviationPercent());
		heightAvgText.setText(toText(param.getHeightAvgDeviationPercent()));
		includeHeightAvgCheck.setSelection(param.isIncludeHeightAvgDeviationPercent());
		filterConditionList.setItems(param.getSpecimenFilterConditionItemList());
		// A supplier count of 0 or less shows blank in all three fields.
		String supplierNum = param.getSupplierNum() > 0 ? String.valueOf(param.getSupplierNum()) : "";
		ceilingSupplierNumText.setText(supplierNum);
		dispersionSupplierNumText.setText(supplierNum);
		rangeSupplierNumText.setText(supplierNum);
		priceScoreText.setText(toText(param.getPriceScore()));
		// Called last so visibility matches the radio selected above.
		showSpecimenType();
	}

	@Override
	protected void readParam(PriceParam priceParam) {
		BasePriceRangeParam param = new BasePriceRangeParam();
		// Null when no radio is selected. That case falls into the final else and is read the same
		// way as 全部有效报价.
		param.setSpecimenType(getRadioValue(allRadio, countRadio, dispersionRadio, dispersionRangeRadio));
		// Carries the stored ceiling price into the new param so it is kept when another type or
		// ceiling option is chosen; only the CEILING_PRICE branch overwrites it.
		param.setPriceCeiling(priceParam.getSpecimenParam().getPriceCeiling());
		if (BasePriceRangeParam.SPECIMEN_COUNT.equals(param.getSpecimenType())) {
			List<FilterCountConditionItem> conditionList = countList.getItems();
			// getItems validates every row first. An empty list is reported with no field to
			// focus.
			if (conditionList.isEmpty()) {
				throw error(null, "请添加去掉最高、最低报价的条件！");
			}
			param.setFilterCountConditionList(conditionList);
		} else if (BasePriceRangeParam.SPECIMEN_DISPERSION.equals(param.getSpecimenType())) {
			param.setSupplierNum(readInt(dispersionSupplierNumText, "有效报价家数", true, 10000));
			// Both dispersion percentages are required and must be from 0 to 100.
			param.setHeigerSecondPercent(readPercent(heigerSecondPercentText, "最高报价高于次高报价的百分比", true));
			param.setLessThanSecondPercent(readPercent(lessThanSecondPercentText, "最低报价低于次低报价的百分比", true));
		} else if (BasePriceRangeParam.SPECIMEN_DISPERSION_RANGE.equals(param.getSpecimenType())) {
			param.setSupplierNum(readInt(rangeSupplierNumText, "有效报价家数", true, 10000));
			// The downward float is capped at 100, but the upward float only has to be 0 or more,
			// so 150, for example, passes.
			param.setDispersionFilterMinRange(readPercent(minRangeText, "下浮百分比", true));
			param.setIncludeDispersionFilterMinRange(includeMinRangeCheck.getSelection());
			param.setDispersionFilterMaxRange(readDecimal(maxRangeText, "上浮百分比", true, BigDecimal.ZERO, null));
			param.setIncludeDispersionFilterMaxRange(includeMaxRangeCheck.getSelection());
			// These two are optional. Blank stores null, the case the tips mark as not checked.
			param.setHeightSecondFirstDeviationPercent(readDecimal(heightSecondFirstText, "最高报价高于次高报价的百分比", false, BigDecimal.ZERO, null));
			param.setIncludeHeightSecondFirstDeviationPercent(includeHeightSecondFirstCheck.getSelection());
			param.setHeightAvgDeviationPercent(readDecimal(heightAvgText, "最高报价高于算术平均值的百分比", false, BigDecimal.ZERO, null));
			param.setIncludeHeightAvgDeviationPercent(includeHeightAvgCheck.getSelection());
			// Unlike the count list, this list may be empty.
			param.setSpecimenFilterConditionItemList(filterConditionList.getItems());
		} else {
			// Ceiling fields are read only for the chosen ceiling option. With no ceiling, or none
			// selected, only the carried-over price ceiling and the score are set.
			param.setCeilingType((String) WidgetUtils.getRadioVal(ceilingComposite));
			if (BasePriceRangeParam.CEILING_PRICE.equals(param.getCeilingType())) {
				// Must be 0 or more as typed, and is stored in yuan.
				param.setPriceCeiling(readMoney(priceCeilingText, "最高限价", true, BigDecimal.ZERO));
			} else if (BasePriceRangeParam.CEILING_PERCENT.equals(param.getCeilingType())) {
				param.setSupplierNum(readInt(ceilingSupplierNumText, "有效报价家数", true, 10000));
				param.setPriceCeilingPercent(readDecimal(priceCeilingPercentText, "高于算术平均值的百分比", true, BigDecimal.ZERO, null));
				// Optional; blank stores null.
				param.setEffectiveSupplierNum(readInt(effectiveSupplierNumText, "至少保留的家数", false, 10000));
			}
		}
		// Optional; must be from 0 to the price factor score stored by init.
		param.setPriceScore(readScore(priceScoreText, "不参与计算的报价得分", false));
		// Reached only when every read above has succeeded, so an InputError leaves the stored
		// specimen param unchanged.
		priceParam.setSpecimenParam(param);
	}
}
