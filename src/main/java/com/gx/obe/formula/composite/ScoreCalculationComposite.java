package com.gx.obe.formula.composite;

import com.gx.obe.formula.CalculationParam;
import com.gx.obe.formula.DeviateRateItem;
import com.gx.obe.formula.PriceParam;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * 价格公式第三步：设置价格得分的计算公式
 */
public class ScoreCalculationComposite extends FormulaComposite {

	/**
	 * ITEM_TEXTS and ITEM_VALUES are parallel: the text at each index is shown for the value at
	 * the same index.
	 */
	private static final String[] ITEM_TEXTS = new String[] { "评标价", "基准价" };
	private static final String[] ITEM_VALUES = new String[] { CalculationParam.ITEM_EVALUATION_PRICE, CalculationParam.ITEM_BASE_PRICE };

	private Button[] typeRadios;

	/** 偏差率（差额）的公式 */
	private Composite deviateGroup;
	private Label deviateNameLabel;
	private Combo minuendCombo;
	private Combo subtrahendCombo;
	private Composite divisorComposite;
	private Combo divisorCombo;
	private Text deviateRatePointText;

	/** 偏差范围与加减分 */
	private Composite rangeGroup;
	private Label rangeNameLabel;
	private Text deviateRangeMinText;
	private Text deviateRangeMaxText;
	private Text inDeviateRangeScoreText;
	private Text otherDeviateRangeBaseScoreText;
	private Label higherTitleLabel;
	private ItemListComposite<DeviateRateItem> higherList;
	private Composite lowerComposite;
	private ItemListComposite<DeviateRateItem> lowerList;
	/** 偏差的单位（% 或报价单位）标签 */
	private List<Label> unitLabelList = new ArrayList<Label>();

	/** 比例扣分 */
	private Composite stageGroup;
	private Combo absoluteDeviateCombo;
	private Text defaultMinScoreText;

	/** 性价比 */
	private Composite costPerformanceGroup;
	private Combo xjbScoreTypeCombo;

	private Text priceScorePointText;

	public ScoreCalculationComposite(Composite parent, int style) {
		super(parent, style, "得分计算公式");
		createTitle(this, "选择价格得分的计算方法：");

		typeRadios = new Button[] {
				createRadio(this, "比值法：价格得分=基准价/评标价×价格分值", CalculationParam.CALCULATION_RATIO),
				createRadio(this, "按偏差率加减分（高于、低于基准价分别计）", CalculationParam.CALCULATION_LINEAR_DEVIATE),
				createRadio(this, "按偏差率的绝对值加减分", CalculationParam.CALCULATION_ABSOLUTE),
				createRadio(this, "按与基准价的差额加减分", CalculationParam.CALCULATION_PRICE_DEVIATE),
				createRadio(this, "按偏差率比例扣分：价格得分=价格分值×(1−偏差率)", CalculationParam.CALCULATION_STAGE_DEVIATE),
				createRadio(this, "性价比法：价格得分=性价比/最高性价比×价格分值", CalculationParam.CALCULATION_COST_PERFORMANCE) };
		SelectionAdapter typeListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showCalculationType();
			}
		};
		for (Button radio : typeRadios) {
			radio.addSelectionListener(typeListener);
		}

		deviateGroup = createGroup(this);
		Composite line = createLine(deviateGroup, 0);
		deviateNameLabel = createTitle(line, "偏差率=(");
		minuendCombo = createCombo(line, ITEM_TEXTS, ITEM_VALUES);
		createLabel(line, "−");
		subtrahendCombo = createCombo(line, ITEM_TEXTS, ITEM_VALUES);
		createLabel(line, ")");
		divisorComposite = createLine(line, 0);
		createLabel(divisorComposite, "/");
		divisorCombo = createCombo(divisorComposite, ITEM_TEXTS, ITEM_VALUES);
		createLabel(divisorComposite, "×100%，保留");
		deviateRatePointText = createNumberText(divisorComposite, 40, true);
		createLabel(divisorComposite, "位小数");

		createRangeGroup();

		stageGroup = createGroup(this);
		line = createLine(stageGroup, 0);
		absoluteDeviateCombo = createCombo(line, new String[] { "高于、低于基准价都扣分（偏差率取绝对值）", "只有高于基准价的扣分" },
				new String[] { CalculationParam.ABSOLUTE_BOTH, CalculationParam.ABSOLUTE_HIGHER });
		createLabel(line, "，最低得");
		defaultMinScoreText = createNumberText(line, 50, false);
		createLabel(line, "分");

		costPerformanceGroup = createGroup(this);
		line = createLine(costPerformanceGroup, 0);
		createLabel(line, "性价比=");
		xjbScoreTypeCombo = createCombo(line, new String[] { "评分因素得分", "评分因素与资信得分" },
				new String[] { CalculationParam.XJB_SCORE, CalculationParam.XJB_SCORE_CREDIT });
		createLabel(line, "/评标价");

		line = createLine(this, 0);
		createTitle(line, "价格得分保留");
		priceScorePointText = createNumberText(line, 40, true);
		createLabel(line, "位小数");
	}

	private void createRangeGroup() {
		rangeGroup = createGroup(this);
		Composite line = createLine(rangeGroup, 0);
		rangeNameLabel = createLabel(line, "偏差率在");
		deviateRangeMinText = createNumberText(line, 60, false);
		createUnitLabel(line);
		createLabel(line, "至");
		deviateRangeMaxText = createNumberText(line, 60, false);
		createUnitLabel(line);
		createLabel(line, "之间（含）的得");
		inDeviateRangeScoreText = createNumberText(line, 50, false);
		createLabel(line, "分；超出范围的以");
		otherDeviateRangeBaseScoreText = createNumberText(line, 50, false);
		createLabel(line, "分为基数：");

		higherTitleLabel = createLabel(rangeGroup, "高于基准价的：");
		higherList = new DeviateRateItemList(rangeGroup);
		lowerComposite = createGroup(rangeGroup);
		((GridLayout) lowerComposite.getLayout()).marginLeft = 0;
		createLabel(lowerComposite, "低于基准价的：");
		lowerList = new DeviateRateItemList(lowerComposite);
	}

	/**
	 * Every unit label is recorded so that showCalculationType can switch them between "%" and
	 * priceUnit when the method changes.
	 */
	private Label createUnitLabel(Composite parent) {
		Label label = createLabel(parent, isMoneyType() ? priceUnit : "%");
		unitLabelList.add(label);
		return label;
	}

	/**
	 * 加减分规则的列表：每行“超过…的部分，每…扣（加）…分，最低（高）得…分”
	 */
	private class DeviateRateItemList extends ItemListComposite<DeviateRateItem> {

		DeviateRateItemList(Composite parent) {
			super(parent, "添加加减分规则");
		}

		@Override
		protected DeviateRateItem newItem() {
			return new DeviateRateItem();
		}

		@Override
		protected RowReader<DeviateRateItem> createRow(Composite row, DeviateRateItem item) {
			// The start and step values are shown in money format for the difference method and as
			// plain decimals otherwise.
			final boolean money = isMoneyType();
			createLabel(row, "超过");
			final Text startText = createNumberText(row, 60, false);
			startText.setText(money ? toMoneyText(item.getDeviateRateStart()) : toText(item.getDeviateRateStart()));
			createUnitLabel(row);
			createLabel(row, "的部分，每");
			final Text unitText = createNumberText(row, 60, false);
			unitText.setText(money ? toMoneyText(item.getDeviatePercentUnit()) : toText(item.getDeviatePercentUnit()));
			createUnitLabel(row);
			// "01" means deduct and "00" means add; read() stores reduceScore as
			// "01".equals(value).
			final Combo reduceCombo = createCombo(row, new String[] { "扣", "加" }, new String[] { "01", "00" });
			WidgetUtils.setComboSelection(reduceCombo, item.isReduceScore() ? "01" : "00");
			final Text valueText = createNumberText(row, 50, false);
			valueText.setText(toText(item.getDeviatePercentValue()));
			final Label limitLabel = createLabel(row, item.isReduceScore() ? "分，最低得" : "分，最高得");
			reduceCombo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The limit wording follows the combo: deducting has a floor (最低), adding has
					// a ceiling (最高).
					limitLabel.setText("01".equals(getComboValue(reduceCombo)) ? "分，最低得" : "分，最高得");
				}
			});
			final Text limitText = createNumberText(row, 50, false);
			limitText.setText(toText(item.getDefaultScore()));
			createLabel(row, "分");
			return new RowReader<DeviateRateItem>() {
				@Override
				public DeviateRateItem read() {
					// The type is read again here rather than reusing the value captured when the
					// row was built, because the user may switch to or from the difference method
					// after the row exists.
					boolean money = isMoneyType();
					DeviateRateItem rateItem = new DeviateRateItem();
					rateItem.setDeviateRateStart(money ? readMoney(startText, "加减分的起点", true, BigDecimal.ZERO)
							: readDecimal(startText, "加减分的起点", true, BigDecimal.ZERO, null));
					rateItem.setDeviatePercentUnit(money ? readMoney(unitText, "每次加减分的偏差", true, BigDecimal.ZERO)
							: readDecimal(unitText, "每次加减分的偏差", true, BigDecimal.ZERO, null));
					// A lower bound of zero lets readMoney/readDecimal accept 0, so zero is
					// rejected separately here: the step must be strictly positive.
					if (rateItem.getDeviatePercentUnit().signum() == 0) {
						throw error(unitText, "每次加减分的偏差须大于0！");
					}
					rateItem.setReduceScore("01".equals(getComboValue(reduceCombo)));
					rateItem.setDeviatePercentValue(readScore(valueText, "每次加减的分", true));
					// The limit score is optional, unlike the per-step score.
					rateItem.setDefaultScore(readScore(limitText, "加减分的界限分", false));
					return rateItem;
				}
			};
		}
	}

	/** 是否按差额（金额）计分 */
	private boolean isMoneyType() {
		return CalculationParam.CALCULATION_PRICE_DEVIATE.equals(getRadioValue(typeRadios));
	}

	/**
	 * 只显示选中的计算方法的设置
	 */
	private void showCalculationType() {
		String type = getRadioValue(typeRadios);
		// This is a throwaway parameter, used only to ask isDeviateType() for the selected method.
		CalculationParam param = new CalculationParam();
		param.setCalculationType(type);
		boolean money = isMoneyType();
		boolean absolute = CalculationParam.CALCULATION_ABSOLUTE.equals(type);
		WidgetUtils.setControlVisible(deviateGroup, param.isDeviateType());
		WidgetUtils.setControlVisible(divisorComposite, !money);
		deviateNameLabel.setText(money ? "差额=(" : "偏差率=(");
		// The proportional-deduction method shares the deviation formula but uses its own
		// minimum-score setting instead of the range rules.
		WidgetUtils.setControlVisible(rangeGroup, param.isDeviateType() && !CalculationParam.CALCULATION_STAGE_DEVIATE.equals(type));
		rangeNameLabel.setText(money ? "差额在" : (absolute ? "偏差率的绝对值在" : "偏差率在"));
		higherTitleLabel.setText(absolute ? "超出范围的：" : "高于基准价的：");
		WidgetUtils.setControlVisible(lowerComposite, !absolute);
		for (Label label : unitLabelList) {
			// Rows removed from the lists leave their unit labels in this list. Calling setText on
			// a disposed SWT label throws, so disposed labels are skipped.
			if (!label.isDisposed()) {
				label.setText(money ? priceUnit : "%");
			}
		}
		WidgetUtils.setControlVisible(stageGroup, CalculationParam.CALCULATION_STAGE_DEVIATE.equals(type));
		WidgetUtils.setControlVisible(costPerformanceGroup, CalculationParam.CALCULATION_COST_PERFORMANCE.equals(type));
		refreshLayout(this);
	}

	@Override
	protected void initParam(PriceParam priceParam, TenderProjectRuleEntity projectRule) {
		CalculationParam param = priceParam.getCalculationParam();
		selectRadio(param.getCalculationType(), typeRadios);
		// The range bounds are shown as money only for the difference method, matching how
		// readParam reads them back.
		boolean money = CalculationParam.CALCULATION_PRICE_DEVIATE.equals(param.getCalculationType());
		WidgetUtils.setComboSelection(minuendCombo, param.getMinuend());
		WidgetUtils.setComboSelection(subtrahendCombo, param.getSubtrahend());
		WidgetUtils.setComboSelection(divisorCombo, param.getDivisor());
		deviateRatePointText.setText(toText(param.getDeviateRatePoint()));
		deviateRangeMinText.setText(money ? toMoneyText(param.getDeviateRangeMin()) : toText(param.getDeviateRangeMin()));
		deviateRangeMaxText.setText(money ? toMoneyText(param.getDeviateRangeMax()) : toText(param.getDeviateRangeMax()));
		inDeviateRangeScoreText.setText(toText(param.getInDeviateRangeScore()));
		otherDeviateRangeBaseScoreText.setText(toText(param.getOtherDeviateRangeBaseScore()));
		// The radio is selected before the lists are filled, because createRow asks isMoneyType()
		// to decide whether to format each row as money or as a rate.
		higherList.setItems(param.getHigherDeviateRateList());
		lowerList.setItems(param.getLowerDeviateRateList());
		WidgetUtils.setComboSelection(absoluteDeviateCombo, param.getAbsoluteDeviate());
		defaultMinScoreText.setText(toText(param.getDefaultMinScore()));
		WidgetUtils.setComboSelection(xjbScoreTypeCombo, param.getXjbScoreType());
		Integer priceScorePoint = priceParam.getPriceScorePoint();
		// If the price parameter has no rounding yet, the project rule's score rounding is used as
		// the default.
		priceScorePointText.setText(String.valueOf(priceScorePoint != null ? priceScorePoint : projectRule.getScoreRoundIntVal()));
		// This runs last so the visible groups, the "差额/偏差率" labels and the unit labels match the
		// loaded calculation type.
		showCalculationType();
	}

	@Override
	protected void readParam(PriceParam priceParam) {
		CalculationParam param = new CalculationParam();
		param.setCalculationType(getRadioValue(typeRadios));
		// The value is null when no radio is selected.
		if (param.getCalculationType() == null) {
			throw error(null, "请选择价格得分的计算方法！");
		}
		boolean money = isMoneyType();
		if (param.isDeviateType()) {
			param.setMinuend(getComboValue(minuendCombo));
			param.setSubtrahend(getComboValue(subtrahendCombo));
			// Equal operands would always give a difference of 0.
			if (param.getMinuend().equals(param.getSubtrahend())) {
				throw error(subtrahendCombo, "被减数与减数不能相同！");
			}
			// The difference method uses no divisor and no rate rounding, so those fields stay
			// unset.
			if (!money) {
				param.setDivisor(getComboValue(divisorCombo));
				// The number of decimal places is required and may be at most 6.
				param.setDeviateRatePoint(readInt(deviateRatePointText, "偏差率保留的小数位数", true, 6));
			}
		}
		if (CalculationParam.CALCULATION_STAGE_DEVIATE.equals(param.getCalculationType())) {
			param.setAbsoluteDeviate(getComboValue(absoluteDeviateCombo));
			param.setDefaultMinScore(readScore(defaultMinScoreText, "最低得分", false));
		} else if (CalculationParam.CALCULATION_COST_PERFORMANCE.equals(param.getCalculationType())) {
			param.setXjbScoreType(getComboValue(xjbScoreTypeCombo));
		} else if (param.isDeviateType()) {
			boolean absolute = CalculationParam.CALCULATION_ABSOLUTE.equals(param.getCalculationType());
			// The absolute-value method compares |rate|, so its range bounds may not be negative.
			// The other methods pass no lower bound and accept negative bounds.
			BigDecimal min = absolute ? BigDecimal.ZERO : null;
			param.setDeviateRangeMin(money ? readMoney(deviateRangeMinText, "偏差范围的下限", true, min)
					: readDecimal(deviateRangeMinText, "偏差范围的下限", true, min, null));
			param.setDeviateRangeMax(money ? readMoney(deviateRangeMaxText, "偏差范围的上限", true, min)
					: readDecimal(deviateRangeMaxText, "偏差范围的上限", true, min, null));
			if (param.getDeviateRangeMax().compareTo(param.getDeviateRangeMin()) < 0) {
				throw error(deviateRangeMaxText, "偏差范围的上限不能小于下限！");
			}
			param.setInDeviateRangeScore(readScore(inDeviateRangeScoreText, "偏差范围内的得分", true));
			param.setOtherDeviateRangeBaseScore(readScore(otherDeviateRangeBaseScoreText, "超出范围时的基数分", true));
			param.setHigherDeviateRateList(higherList.getItems());
			// Under the absolute method only the higher list is shown and used (titled "超出范围的").
			// The lower list is left unset.
			if (!absolute) {
				param.setLowerDeviateRateList(lowerList.getItems());
			}
		}
		// Everything is read and validated before priceParam is touched, so any error thrown above
		// leaves the previous settings in priceParam unchanged.
		Integer priceScorePoint = readInt(priceScorePointText, "价格得分保留的小数位数", true, 6);
		priceParam.setCalculationParam(param);
		priceParam.setPriceScorePoint(priceScorePoint);
	}
}
