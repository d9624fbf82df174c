/*
 * Provides a borderless pop-up list of image buttons that reports which entry was clicked. Callers
 * append entries with addItem, each carrying a type string, and register one SelectListener. A
 * mouse-up on an entry passes that type to the listener. The shell does not close itself on a
 * click, only when it loses activation.
 */
package com.gx.obe.management.shell;

import com.gx.obe.ColorConstants;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class SelectShell extends Shell {
	private Composite composite;
	private SelectListener listener;

	public SelectShell(Shell parentShell) {
		super(parentShell, SWT.NO_TRIM | SWT.MIN);
		// This listener is registered first so that the pop-up closes as soon as it stops being
		// the active window.
		addListener(SWT.Deactivate, new Listener() {
			@Override
			public void handleEvent(Event event) {
				close();
			}
		});
		FillLayout fillLayout = new FillLayout(SWT.HORIZONTAL);
		fillLayout.marginHeight = 1;
		fillLayout.marginWidth = 1;
		this.setLayout(fillLayout);
		setBackground(ColorConstants.SKIN_BG);
		setBackgroundMode(SWT.INHERIT_FORCE);
		setAlpha(230);
		composite = new Composite(this, SWT.NONE);
		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.marginHeight = 0;
		gl_composite.marginWidth = 0;
		gl_composite.verticalSpacing = 0;
		gl_composite.horizontalSpacing = 0;
		composite.setLayout(gl_composite);
		composite.setBackground(ColorConstants.LIGHT_BACKGROUND_COLOR);
		composite.setBackgroundImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/fill_bg.png"));
		composite.setBackgroundMode(SWT.INHERIT_FORCE);
	}

	/**
	 * The type string is captured by the click handler and handed back unchanged; a click with no
	 * listener registered does nothing.
	 */
	public void addItem(String name, final String type, Image image) {
		ImageButton itemLabel = new ImageButton(composite, SWT.LEFT);
		itemLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				if (listener != null) {
					listener.selectAction(type);
				}
			}
		});
		itemLabel.setText(name);
		itemLabel.setImage(image);
		itemLabel.setBackground(ColorConstants.LIGHT_BACKGROUND_COLOR);
		itemLabel.setLeftMargin(5);
		itemLabel.setRightMargin(5);
		itemLabel.setTopMargin(5);
		itemLabel.setBottomMargin(5);
		// Each button fills the column width, so the entries form one vertical list in call order.
		itemLabel
				.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		itemLabel.setSurroundMargin(3);
		itemLabel.setActiveSurroundColor(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		itemLabel.setActiveBgColor(ColorConstants.SKIN_BG);
		itemLabel.setActiveForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));

		itemLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		// Re-laying out the composite shows the new button, but the shell's own size is not
		// changed here.
		composite.layout();
	}

	public void addSelectListener(SelectListener listener) {
		// Only one listener is kept, and a later call replaces the earlier one.
		this.listener = listener;
	}

	@Override
	protected void checkSubclass() {
	}

	public interface SelectListener {
		void selectAction(String actionType);
	}
}
