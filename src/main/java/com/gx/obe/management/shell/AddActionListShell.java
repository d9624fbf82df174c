/*
 * Shows a borderless popup with two clickable rows that ask the caller to add a template, either
 * from the template library or from an existing project. Each row closes the popup and then calls
 * the callback's AddTemplate, passing false for the library row and true for the project row. A
 * shared hover listener changes a row's background, icon and text color while the pointer is over
 * it. open() packs the shell and starts a CloseShellThread tied to the given rectangle before
 * showing it. close() disposes the image resolver before closing.
 */
package com.gx.obe.management.shell;

import com.gx.obe.ColorConstants;
import com.gx.obe.management.Lisener.AddTemplateCallBackAdapter;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CloseShellThread;
import org.eclipse.swt.core.ImageResolver;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * 添加操作列表shell
 * 
 */
public class AddActionListShell extends Shell {
	/**
	 * The constructor does not set this field, so it stays null until setTenderProject stores a
	 * value.
	 */
	private TenderProjectEntity tenderProjectEntity;
	private Rectangle rectangle;
	private ImageResolver imageResolver = new ImageResolver();
	private AddTemplateCallBackAdapter callBack;

	/**
	 * Create the shell.
	 */
	@SuppressWarnings("deprecation")
	public AddActionListShell(Shell parent, TenderProjectEntity tenderProjectEntity, Rectangle rectangle, AddTemplateCallBackAdapter callBack) {
		// NO_TRIM makes the popup borderless, with no title bar.
		super(parent, SWT.NO_TRIM | SWT.MIN);
		LogUtils.logClass(AddActionListShell.class);
		setBackground(SWTResourceManager.getColor(128, 128, 128));
		this.callBack = callBack;
		this.rectangle = rectangle;
		FillLayout fillLayout = new FillLayout(SWT.HORIZONTAL);
		setLayout(fillLayout);

		Composite composite = new Composite(this, SWT.NONE);
		// INHERIT_FORCE makes children take the composite's white background unless they set their
		// own, and both labels do set their own.
		composite.setBackgroundMode(SWT.INHERIT_FORCE);
		composite.setBackground(SWTResourceManager.getColor(255, 255, 255));
		// One column with zero spacing and margins stacks the two rows flush against each other.
		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.verticalSpacing = 0;
		gl_composite.horizontalSpacing = 0;
		gl_composite.marginHeight = 0;
		gl_composite.marginWidth = 0;
		composite.setLayout(gl_composite);

		CLabel lblNewLabel = new CLabel(composite, 2);
		GridData gd_lblNewLabel = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		// A width hint of 117 gives both rows the same width, whatever the length of their text.
		gd_lblNewLabel.widthHint = 117;
		lblNewLabel.setLayoutData(gd_lblNewLabel);
		lblNewLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Closing first means the popup is already gone by the time AddTemplate runs.
				AddActionListShell.this.getShell().close();
				// false picks the template-library source, and the second row passes true for the
				// existing-project source.
				callBack.AddTemplate(false);
			}
		});
		lblNewLabel.setText("从模板库添加");
		lblNewLabel.setBackground(ColorConstants.LIGHT_BACKGROUND_COLOR);
		// A null foreground restores the label's default text color, which mouseExit also does to
		// undo the white hover text.
		lblNewLabel.setForeground(null);
		lblNewLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/point.png"));
		lblNewLabel.addMouseTrackListener(new ActionMouseTrackListener(lblNewLabel));

		CLabel lblNewLabel_1 = new CLabel(composite, 2);
		GridData gd_lblNewLabel_1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lblNewLabel_1.widthHint = 117;
		lblNewLabel_1.setLayoutData(gd_lblNewLabel_1);
		lblNewLabel_1.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				AddActionListShell.this.getShell().close();
				callBack.AddTemplate(true);
			}
		});
		lblNewLabel_1.setBackground(ColorConstants.LIGHT_BACKGROUND_COLOR);
		lblNewLabel_1.setForeground(null);
		lblNewLabel_1.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/point.png"));
		lblNewLabel_1.setText("从已有项目添加");
		lblNewLabel_1.addMouseTrackListener(new ActionMouseTrackListener(lblNewLabel_1));
		createContents();
	}

	/**
	 * Create contents of the shell.
	 */
	protected void createContents() {
		setText(Messages.Button_moreOperate);
		setSize(132, 53);
		setMinimumSize(70, 20);
		pack();
	}

	/**
	 * Each row gets its own instance bound to its label. Enter switches to the skin color, the
	 * green icon and white text, and exit restores the light background, the plain icon and the
	 * default color.
	 */
	class ActionMouseTrackListener extends MouseTrackAdapter {
		private CLabel actionLabel;

		public ActionMouseTrackListener(CLabel actionLabel) {
			this.actionLabel = actionLabel;
		}

		@Override
		public void mouseEnter(MouseEvent e) {
			actionLabel.setBackground(ColorConstants.SKIN_BG);
			actionLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/point_green.png"));
			actionLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		}

		@Override
		public void mouseExit(MouseEvent e) {
			actionLabel.setBackground(ColorConstants.LIGHT_BACKGROUND_COLOR);
			actionLabel.setForeground(null);
			actionLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/point.png"));
		}
	}

	@Override
	public void open() {
		pack();
		// rectangle must be non-null here. The thread gets this shell and rectangle.height - 20
		// (80 for a 100-pixel-high rectangle), and the rectangle is then registered with it
		// through addContainsRectangle.
		CloseShellThread closeShellThread = new CloseShellThread(this, rectangle.height - 20);
		closeShellThread.addContainsRectangle(rectangle);
		// The thread is started before super.open() makes the shell visible.
		closeShellThread.start();
		super.open();
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	public TenderProjectEntity getTenderProject() {
		return tenderProjectEntity;
	}

	public void setTenderProject(TenderProjectEntity tenderProjectEntity) {
		this.tenderProjectEntity = tenderProjectEntity;
	}

	@Override
	public void close() {
		// The image resolver is released before the shell itself closes.
		imageResolver.disposite();
		super.close();
	}
}
