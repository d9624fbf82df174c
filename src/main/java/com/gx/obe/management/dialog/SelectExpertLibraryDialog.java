/*
 * Modal dialog that asks the user to pick an expert library from a read-only combo and hands the
 * choice back through getExpertLibrary. createDialogArea builds a prompt banner, the combo and an
 * OK/close button row, then calls init. init loads libraries from ExpertLibraryService with the
 * argument "01", fills the combo in list order and preselects the entry whose id matches the id
 * given to the constructor. Combo position and list position stay equal, so completeAction can map
 * the selection index straight back to the list; OK with a selection stores the library and
 * closes, cancel leaves null.
 */
package com.gx.obe.management.dialog;

import com.gx.obe.business.entity.ExpertLibrary;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.service.expert.ExpertLibraryService;
import com.swtdesigner.ResourceManager;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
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

public class SelectExpertLibraryDialog extends EDialog {

	private ExpertLibraryService expertLibraryService;
	/**
	 * Id of the library to preselect; when null or matching no entry, nothing is preselected.
	 */
	private String expertLibId;
	/**
	 * Result read by getExpertLibrary; stays null until OK succeeds with a selection and is reset
	 * to null by cancelAction.
	 */
	private ExpertLibrary expertLibrary;
	private Combo expertLibCombo;
	private EButton save_btn;
	/**
	 * Libraries in the order init loaded them; combo item i is always element i of this list.
	 */
	private List<ExpertLibrary> expertLibraryList;

	/**
	 * Create the dialog.
	 * 
	 * @param parentShell
	 */
	public SelectExpertLibraryDialog(Shell parentShell, String expertLibId) {
		super(parentShell);
		LogUtils.logClass(SelectExpertLibraryDialog.class);
		// System-modal with title, border and close box, but no resize or min/max flags.
		setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.SYSTEM_MODAL);
		this.expertLibId = expertLibId;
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

		Label label_1 = new Label(composite_1, SWT.WRAP);
		label_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		label_1.setText("请先选择专家库！");

		Label sep = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		sep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));

		CLabel label = new CLabel(composite, SWT.NONE);
		label.setText("专家库：");

		// Read-only, so the selection index is either -1 or the position of an item added by init.
		expertLibCombo = new Combo(composite, SWT.READ_ONLY);
		expertLibCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label label_2 = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		label_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		Composite operateComposite = new Composite(container, SWT.NONE);
		operateComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		operateComposite
				.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/fill_bg.png"));
		GridLayout gl_operateComposite = new GridLayout(2, false);
		operateComposite.setLayout(gl_operateComposite);
		operateComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		save_btn = new EButton(operateComposite, SWT.NONE);
		save_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/save.png"));
		// Runs on mouseUp rather than through a selection listener, so completeAction re-checks
		// the enabled state itself.
		save_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				completeAction();
			}
		});
		GridData gd_completeBtn = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
		save_btn.setLayoutData(gd_completeBtn);
		save_btn.setText(Messages.Button_ok);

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

		// Must come after the combo and save_btn exist, because init fills one and may disable the
		// other.
		init();
		return container;
	}

	/**
	 * Each name is added at its loop index, so for three libraries items 0, 1 and 2 match list
	 * positions 0, 1 and 2. select runs on every id match, so if two entries share the id the
	 * later one ends up selected. A null or empty list disables save_btn and leaves the combo
	 * empty.
	 */
	private void init() {
		expertLibraryService = new ExpertLibraryService();
		expertLibraryList = expertLibraryService.getExpertLibraryByOrderByorUseStatus("01");
		if (expertLibraryList != null && expertLibraryList.size() > 0) {
			int index = 0;
			for (ExpertLibrary expertLib : expertLibraryList) {
				expertLibCombo.add(ObjectUtils.getObjString(expertLib.getExpertLibName()), index);
				if (expertLibId != null && expertLibId.equals(expertLib.getId())) {
					expertLibCombo.select(index);
				}
				index++;
			}
		} else {
			save_btn.setEnabled(false);
			return;
		}
	}

	private void completeAction() {
		// A disabled button means init found no libraries, so expertLibraryList must not be
		// indexed.
		if (!save_btn.getEnabled()) {
			return;
		}
		// Example: with the second item chosen the index is 1 and element 1 of the list becomes
		// the result; -1 means nothing is chosen, and the dialog stays open with a warning.
		if (expertLibCombo.getSelectionIndex() != -1) {
			expertLibrary = expertLibraryList.get(expertLibCombo.getSelectionIndex());
			getShell().close();
		} else {
			MessageDialog.openWarning(getShell(), "请先选择专家库！");
		}
	}

	private void cancelAction() {
		getShell().close();
		// Cleared after closing, so getExpertLibrary reports null after cancel even if an earlier
		// OK set a value.
		expertLibrary = null;
	}

	public ExpertLibrary getExpertLibrary() {
		return expertLibrary;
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
