/*
 * Modal dialog that asks the user to choose a transaction server from a read-only combo and
 * returns its id through getTransServerId. createDialogArea lays out a prompt banner, the combo
 * and an OK/close row, then calls init. init loads servers from TransactionServerService with the
 * argument "01", adds each name at its list position, attaches each server id to the combo under
 * the string of that position and selects the first entry. completeAction reads the chosen value
 * through WidgetUtils.getComboSelection into transServerId, and cancelAction clears it.
 * setTransServerId lets a caller seed the value that is kept when OK finds no selection value.
 */
package com.gx.obe.management.dialog;

import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.TransactionServer;
import com.gx.obe.web.service.TransactionServerService;
import com.swtdesigner.ResourceManager;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SelectTranscationServerDialog extends EDialog {

	private TransactionServerService transactionServerService;
	/**
	 * Result field: written by OK, cleared by cancel, and settable from outside through
	 * setTransServerId.
	 */
	private String transServerId;
	private Combo serverCombo;
	/**
	 * Kept as a field so init can disable it and completeAction can read that state.
	 */
	private EButton complate_btn;

	/**
	 * Create the dialog.
	 * 
	 * @param parentShell
	 */
	public SelectTranscationServerDialog(Shell parentShell) {
		super(parentShell);
		// No setShellStyle call here, so the shell style inherited from EDialog is kept.
		LogUtils.logClass(SelectTranscationServerDialog.class);

	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// Zero spacing and margins so banner, separators and button row sit edge to edge.
		GridLayout gl_container = new GridLayout(1, false);
		gl_container.verticalSpacing = 0;
		gl_container.horizontalSpacing = 0;
		gl_container.marginHeight = 0;
		gl_container.marginWidth = 0;
		container.setLayout(gl_container);

		Composite composite_1 = new Composite(container, SWT.NONE);
		composite_1.setBackgroundMode(SWT.INHERIT_FORCE);
		composite_1.setBackgroundImage(
				ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/fill_yellow_bg.png"));
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		composite_1.setLayout(new GridLayout(2, false));

		CLabel label_1 = new CLabel(composite_1, SWT.WRAP);
		label_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		label_1.setText("请先选择执行交易系统！");

		Label label_3 = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		label_3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));

		CLabel label = new CLabel(composite, SWT.NONE);
		label.setText("执行交易系统：");

		// Read-only, so only the server names added by init can be chosen.
		serverCombo = new Combo(composite, SWT.READ_ONLY);
		serverCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label label_2 = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		label_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		Composite operateComposite = new Composite(container, SWT.NONE);
		operateComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		operateComposite
				.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/fill_bg.png"));
		GridLayout gl_operateComposite = new GridLayout(2, false);
		operateComposite.setLayout(gl_operateComposite);
		operateComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		complate_btn = new EButton(operateComposite, SWT.NONE);
		complate_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/save.png"));
		complate_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				completeAction();
			}
		});
		GridData gd_completeBtn = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
		complate_btn.setLayoutData(gd_completeBtn);
		complate_btn.setText(Messages.Button_ok);

		EButton cancel_btn = new EButton(operateComposite, SWT.NONE);
		cancel_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/close.png"));
		cancel_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				cancelAction();
			}
		});
		GridData gd_cancelBtn = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		cancel_btn.setLayoutData(gd_cancelBtn);
		cancel_btn.setText(Messages.Button_close);

		// Must run after serverCombo and complate_btn exist, because init fills one and may
		// disable the other.
		init();

		return container;
	}

	/**
	 * Example: for servers A and B, items 0 and 1 get the names of A and B, and data keys "0" and
	 * "1" hold their ids. Item 0 is always selected when the list is non-empty, so OK has a choice
	 * without any user action. A null or empty list disables complate_btn and adds nothing.
	 */
	private void init() {

		transactionServerService = new TransactionServerService();
		List<TransactionServer> transactionServerList = transactionServerService.getStatusServerOrderBySortNo("01");

		if (transactionServerList != null && transactionServerList.size() > 0) {
			int index = 0;
			for (TransactionServer server : transactionServerList) {
				serverCombo.add(ObjectUtils.getObjString(server.getServerName()), index);
				// Post-increment: the key uses the current index, then index advances for the next
				// item.
				serverCombo.setData(ObjectUtils.getObjString(index++), server.getId());
			}
			serverCombo.select(0);
		} else {
			complate_btn.setEnabled(false);
		}
	}

	private void completeAction() {
		// Guards the empty case left by init, since the mouse listener calls this method whether
		// or not the button is enabled.
		if (!complate_btn.getEnabled()) {
			return;
		}
		// When the helper yields null, transServerId keeps its previous value, null or one set by
		// setTransServerId, and the dialog still closes.
		if (WidgetUtils.getComboSelection(serverCombo) != null) {
			transServerId = WidgetUtils.getComboSelection(serverCombo).toString();
		}
		getShell().close();
	}

	private void cancelAction() {
		// Cleared before closing so the caller sees null after cancel.
		transServerId = null;
		getShell().close();
	}

	public String getTransServerId() {
		return transServerId;
	}

	/**
	 * Presets the result; OK overwrites it whenever a selection value is found, and cancel
	 * discards it.
	 */
	public void setTransServerId(String transServerId) {
		this.transServerId = transServerId;
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		// Fixed size in pixels: 327 wide by 170 high.
		return new Point(327, 170);
	}
}
