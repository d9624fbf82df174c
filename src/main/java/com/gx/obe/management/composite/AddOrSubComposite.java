/*
 * Lets a user adjust one supplier's bid price by adding or subtracting an entered amount and see
 * the resulting evaluation price before saving it. The constructor builds a three-column grid of
 * captions, the add/subtract combo and the amount field, then init fills the combo and shows the
 * stored evaluation price. Edits to the field and combo selections both run calculationAction,
 * which formats bid price plus or minus the amount; saveEvaluactionPrice repeats that arithmetic,
 * writes it to the entity and persists only the evaluationPrice property.
 */
package com.gx.obe.management.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.components.core.util.MoneyUtils;
import com.gx.obe.management.Lisener.EvaluationPriceModifyListener;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.SupplierOpeningResult;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.SupplierOpeningResultService;
import com.swtdesigner.SWTResourceManager;

import java.math.BigDecimal;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.widgets.ECombo;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class AddOrSubComposite extends Composite implements EvaluationPriceModifyListener{
	private Text value_text;
	private Label EvaluationPrice_label;
	private ECombo combo;
	/**
	 * Combo item texts; calculationPrice tests the selection against addSymbol only, so any other
	 * text, not just subSymbol, subtracts.
	 */
	private String addSymbol="加";
	private String subSymbol="减";
	private TenderProjectRuleEntity TenderProjectRuleEntity;
	private SupplierOpeningResult supplierOpeningResult;
	/**
	 * Created in init and used only by saveEvaluactionPrice.
	 */
	private SupplierOpeningResultService supplierOpeningResultService;
	private Label priceUintCN_label;
	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public AddOrSubComposite(Composite parent, int style,
			TenderProjectRuleEntity TenderProjectRuleEntity,
			SupplierOpeningResult supplierOpeningResult) {
		super(parent,style);
		setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		setLayout(new GridLayout(1, false));
		// Both entities must be non-null before init runs at the end of the constructor, since
		// init dereferences them at once.
		this.TenderProjectRuleEntity=TenderProjectRuleEntity;
		this.supplierOpeningResult=supplierOpeningResult;

		Composite composite = new Composite(this, SWT.NONE);
		composite.setLayout(new GridLayout(3, false));
		GridData gd_composite = new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1);
		gd_composite.heightHint = 180;
		gd_composite.widthHint = 420;
		composite.setLayoutData(gd_composite);

		Label label_3 = new Label(composite, SWT.NONE);
		label_3.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_3.setFont(SWTResourceManager.getFont("微软雅黑", 15, SWT.NORMAL));
		label_3.setText("方式：");

		combo = new ECombo(composite, 40);
		combo.addSelectionListener(new ECombo.ComboSelectoinListener() {
			
			public void itemSelectoin(String text, Object data, int index) {
				// Switching between add and subtract recomputes the label from the amount already
				// typed.
				calculationAction();
			}
		});
		combo.setAlignment(SWT.CENTER);
		combo.setFont(SWTResourceManager.getFont("微软雅黑", 15, SWT.NORMAL));
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Blank label fills the third grid column so the next row starts with the amount caption.
		new Label(composite, SWT.NONE);

		Label label = new Label(composite, SWT.NONE);
		label.setFont(SWTResourceManager.getFont("微软雅黑", 15, SWT.NORMAL));
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("金额：");
		
		value_text = new Text(composite, SWT.BORDER);
		value_text.setFont(SWTResourceManager.getFont("微软雅黑", 15, SWT.NORMAL));
		GridData gd_text  = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_text.heightHint = 30;
		value_text.setLayoutData(gd_text);

		new Label(composite, SWT.NONE);
		value_text.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				// Passes this listener itself so the handler can detach it while clearing the
				// field.
				modifyFactorScoreAction(this);
			}
		});

		Label label_4 = new Label(composite, SWT.NONE);
		label_4.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_4.setFont(SWTResourceManager.getFont("微软雅黑", 15, SWT.NORMAL));
		label_4.setText("评标价：");

		Composite composite_1 = new Composite(composite, SWT.NONE);
		GridLayout gl_composite_1 = new GridLayout(1, false);
		gl_composite_1.verticalSpacing = 0;
		gl_composite_1.horizontalSpacing = 0;
		gl_composite_1.marginHeight = 0;
		gl_composite_1.marginWidth = 0;
		composite_1.setLayout(gl_composite_1);
		GridData gd_composite_1 = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		gd_composite_1.heightHint = 40;
		composite_1.setLayoutData(gd_composite_1);

		EvaluationPrice_label = new Label(composite_1, SWT.NONE);
		EvaluationPrice_label.setAlignment(SWT.CENTER);
		EvaluationPrice_label.setFont(SWTResourceManager.getFont("微软雅黑", 15, SWT.NORMAL));
		// init replaces this text with the formatted stored evaluation price.
		EvaluationPrice_label.setText("23123123");
		EvaluationPrice_label.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, true, 1, 1));

		ESepator sep = new ESepator(composite_1, SWT.NONE);
		sep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		sep.setBackground(ColorConstants.SEP_LIGHT_COLOR);

		// Third column of the evaluation row; init swaps the fixed unit text for the rule's
		// evaluation price unit.
		priceUintCN_label = new Label(composite, SWT.NONE);
		priceUintCN_label.setFont(SWTResourceManager.getFont("微软雅黑", 15, SWT.NORMAL));
		priceUintCN_label.setText("万元");
		init();
	}

	//初始化
	private void init() {
		supplierOpeningResultService=new SupplierOpeningResultService();
		// Item order fixes index 0 as add, so select(0) makes addition the default mode.
		combo.addItem(addSymbol,0);
		combo.addItem(subSymbol,1);
		combo.select(0);
		//设置计算后的评标价
		EvaluationPrice_label.setText(MoneyUtils.getMoneyFormatByUnit(
				ObjectUtils.getObjBigDecimal(supplierOpeningResult.getEvaluationPrice()),
				supplierOpeningResult.getPriceUnitCN(TenderProjectRuleEntity.getEvalPriceUnit())));
		//设置计算单位
		priceUintCN_label.setText(TenderProjectRuleEntity.getEvalPriceUnit());
	}

	/**
	 * 金额录入事件，输入非数字时清空并恢复原评标价
	 */
	@SuppressWarnings("rawtypes")
	private void modifyFactorScoreAction(ModifyListener listener) {
		BigDecimal evaluationPrice = ObjectUtils.getObjBigDecimal(value_text.getText().trim());
		if (evaluationPrice != null) {
			calculationAction();
		}else {
			// The listener is removed before setText so clearing the field does not fire this
			// handler again, then re-attached so later typing is still watched.
			value_text.removeModifyListener(listener);;
			value_text.setText("");
			value_text.addModifyListener(listener);
			EvaluationPrice_label.setText(MoneyUtils.getMoneyFormatByUnit(
					ObjectUtils.getObjBigDecimal(supplierOpeningResult.getEvaluationPrice()),
					supplierOpeningResult.getPriceUnitCN(TenderProjectRuleEntity.getEvalPriceUnit())));
		}
	}
	
	
	
	/**
	 * [金额]文本框录入后计算评标价
	 */
	private void calculationAction( ) {
		String string = value_text.getText().trim();
		// An empty amount leaves the label as it is; a value BigDecimal cannot parse, or a null
		// bid price, lands in the catch and shows an error dialog instead of updating.
		if (!"".equals(string)) {
			try {
				BigDecimal textValue = new BigDecimal(string);
				// Example: bid price 100 with mode add and amount 5 gives 105; with subtract it
				// gives 95. Negative amounts are accepted and reverse the direction.
				textValue=calculationPrice(textValue);
				EvaluationPrice_label.setText(MoneyUtils.getMoneyFormatByUnit(
						ObjectUtils.getObjBigDecimal(textValue),
						supplierOpeningResult.getPriceUnitCN(TenderProjectRuleEntity.getEvalPriceUnit())));
			} catch (Exception e2) {
				MessageDialog.openError(getShell(), "输入数据非法，请重新输入！");
			}
		}
	}

	/**
	 * 按所选方式用投标价加上或减去金额得到评标价
	 */
	private BigDecimal calculationPrice(BigDecimal textValue) {
		if(addSymbol.equals(combo.getText())){
			textValue=supplierOpeningResult.getBidPrice().add(textValue);
		}else{
			textValue=supplierOpeningResult.getBidPrice().subtract(textValue);
		}
		return textValue;
	}

	/**
	 * Empty override turns off SWT's check that rejects subclasses of its widgets.
	 */
	@Override
	protected void checkSubclass() {
	}


	/**
	 * 保存计算得到的评标价
	 */
	@Override
	public boolean saveEvaluactionPrice() {
		// An empty field returns false with no message; parse or persistence failures show the
		// error dialog and also return false.
		String string = value_text.getText().trim();
		if (!"".equals(string)) {
			try {
				BigDecimal textValue = new BigDecimal(string);
				// The entity's evaluation price is set before the update call, and only the
				// evaluationPrice property is named for persistence.
				supplierOpeningResult.setEvaluationPrice(calculationPrice(textValue));
				supplierOpeningResultService.updateAssignProperty(supplierOpeningResult, new String[]{"evaluationPrice"});
				return true;
			} catch (Exception e2) {
				MessageDialog.openError(getShell(), "输入数据非法，请重新输入！");
				return false;
			}
		}
		return false;
	}
}
