/*
 * Shows a single fixed rule, with no inputs: the second-lowest total bid price becomes the base
 * price. The same sentence is returned as its formula text.
 */
package com.gx.obe.management.composite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 *  次低价
 *
 *
 */
public class RationalSubLowPriceComposite extends BasePriceManager{

	public RationalSubLowPriceComposite(Composite parent, int style) {
		super(parent, style);
		
		Composite composite = new Composite(this, SWT.NONE);
		composite.setLayout(new RowLayout(SWT.HORIZONTAL));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label label = new Label(composite, SWT.NONE);
		label.setText("投标总价次低的报价为评分基准价。");

	}

	@Override
	public String getFormulaContent() {
		// This text must match the label set in the constructor.
		return "投标总价次低的报价为评分基准价。";
	}

}
