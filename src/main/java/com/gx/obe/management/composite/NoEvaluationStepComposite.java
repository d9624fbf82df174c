/*
 * Fills its area with one label that shows an error icon and a notice that no evaluation steps are
 * configured.
 */
package com.gx.obe.management.composite;

import com.swtdesigner.ResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class NoEvaluationStepComposite extends Composite {

	public NoEvaluationStepComposite(Composite parent, int style) {
		super(parent, style);
		setLayout(new GridLayout(1, false));

		CLabel label = new CLabel(this, SWT.NONE);
		label.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/tips_error.png"));
		// Centring and grabbing space in both directions keeps the label in the middle, however
		// large the parent makes this composite.
		label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
		label.setText("未配置评标步骤！");

	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
