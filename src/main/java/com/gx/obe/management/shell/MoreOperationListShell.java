/*
 * Builds a borderless, slightly translucent pop-up titled with the more-operations label that
 * holds one clickable item for clearing the evaluation steps. The constructor styles the shell and
 * adds the header label. init then adds the item and a close-on-deactivate listener, and
 * createContents sizes the window; this order sets the row order in the one-column grid. Clicking
 * the enabled item closes the pop-up and then notifies the registered MoreOperationListener. Every
 * close goes through the overridden close, which first calls disposite on the image resolver.
 */
package com.gx.obe.management.shell;

import com.gx.obe.ColorConstants;
import com.gx.obe.management.Lisener.MoreOperationListener;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.ImageResolver;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * 操作列表弹出框
 */
public class MoreOperationListShell extends Shell {
	private TenderProjectEntity tenderProjectEntity;
	private Composite composite;
	private Rectangle rectangle;
	private ImageResolver imageResolver = new ImageResolver();
	private MoreOperationListener listener;
	/**
	 * When false, the clear item is drawn grey and disabled; it is assigned before init runs so
	 * that clearStepAction sees it.
	 */
	private boolean isClear;
	private Listener deactivateListener;

	public MoreOperationListShell(Shell parent, boolean isClear) {
		// NO_TRIM gives a pop-up with no title bar; the 1-pixel FillLayout margins below let the
		// SKIN_BG shell background show as a thin frame around the composite.
		super(parent, SWT.NO_TRIM | SWT.MIN);
		LogUtils.logClass(MoreOperationListShell.class);
		setBackground(ColorConstants.SKIN_BG);
		setBackgroundMode(SWT.INHERIT_FORCE);
		FillLayout fl_shell = new FillLayout(SWT.HORIZONTAL);
		fl_shell.marginHeight = 1;
		fl_shell.marginWidth = 1;
		setLayout(fl_shell);
		// An alpha of 230 out of 255 keeps the pop-up slightly see-through.
		setAlpha(230);
		this.isClear = isClear;
		composite = new Composite(this, SWT.NONE);
		composite.setBackground(ColorConstants.LIGHT_BACKGROUND_COLOR);
		composite.setBackgroundImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/fill_bg.png"));
		composite.setBackgroundMode(SWT.INHERIT_FORCE);
		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.marginHeight = 0;
		gl_composite.marginWidth = 0;
		gl_composite.verticalSpacing = 0;
		gl_composite.horizontalSpacing = 0;
		composite.setLayout(gl_composite);

		CLabel label = new CLabel(composite, SWT.NONE);
		label.setLeftMargin(5);
		label.setRightMargin(5);
		label.setTopMargin(5);
		label.setBottomMargin(5);
		label.setBackground(ColorConstants.SKIN_BG);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1,
				1));
		label.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		label.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		label.setText(Messages.Button_moreOperate);
		// init must come after the header label so that the item rows appear beneath it in the
		// single grid column.
		init();
		createContents();
	}

	private void init() {
		clearStepAction();// 清空评标步骤

		deactivateListener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				close();
			}
		};
		// Any loss of activation, such as a click elsewhere, closes the pop-up.
		addListener(SWT.Deactivate, deactivateListener);
	}

	/**
	 * Each item is preceded by a thin separator line, and both are appended to composite in
	 * creation order.
	 */
	private CLabel createItem() {
		ESepator separatorEntityE = new ESepator(composite, SWT.NONE);
		separatorEntityE.setBackground(SWTResourceManager.getColor(227, 233,
				238));
		separatorEntityE.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		CLabel itemLabel = new CLabel(composite, SWT.MULTI);
		itemLabel.setBackground(ColorConstants.LIGHT_BACKGROUND_COLOR);
		itemLabel.setLeftMargin(5);
		itemLabel.setRightMargin(5);
		itemLabel.setTopMargin(5);
		itemLabel.setBottomMargin(5);
		itemLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1));
		itemLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		itemLabel.setImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/point.png"));
		itemLabel.addMouseTrackListener(new ActionMouseTrackListener(itemLabel));
		return itemLabel;
	}

	public void setDate(Rectangle rectangle) {
		this.rectangle = rectangle;
	}

	public void addProjectOpListener(MoreOperationListener listener) {
		this.listener = listener;
	}

	/**
	 * While the pointer is over a row, it gets the SKIN_BG highlight, a green point icon and white
	 * text; on exit it returns to the light background, the default text colour and the plain
	 * point icon.
	 */
	class ActionMouseTrackListener extends MouseTrackAdapter {
		private CLabel actionLabel;

		public ActionMouseTrackListener(CLabel actionLabel) {
			this.actionLabel = actionLabel;
		}

		@Override
		public void mouseEnter(MouseEvent e) {
			actionLabel.setBackground(ColorConstants.SKIN_BG);
			actionLabel.setImage(ResourceManager.getPluginImage(
					"com.gx.obe.common.icons", "icons/point_green.png"));
			actionLabel.setForeground(SWTResourceManager
					.getColor(SWT.COLOR_WHITE));
		}

		@Override
		public void mouseExit(MouseEvent e) {
			actionLabel.setBackground(ColorConstants.LIGHT_BACKGROUND_COLOR);
			actionLabel.setForeground(null);
			actionLabel.setImage(ResourceManager.getPluginImage(
					"com.gx.obe.common.icons", "icons/point.png"));
		}
	}

	/**
	 * 清空评标步骤
	 */
	private void clearStepAction() {
		CLabel itemLabel = createItem();
		itemLabel.setText("清空评标步骤");
		// A disabled SWT control receives no mouse events, so when isClear is false neither the
		// click handler nor the hover effect fires for this item.
		if (!isClear) {
			itemLabel.setForeground(SWTResourceManager
					.getColor(SWT.COLOR_GRAY));
			itemLabel.setEnabled(false);
		}
		itemLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// The pop-up is closed before the listener runs; with no listener registered, a
				// click only closes it.
				getShell().close();
				// 若有监听机制，通知之
				if (listener != null) {
					listener.clearEvalNodeActionListener();
				}
			}
		});
	}

	/**
	 * Create contents of the application window.
	 */
	protected void createContents() {
		setText(Messages.Button_moreOperate);
		setSize(197, 128);
		setMinimumSize(100, 20);
		// pack resizes the shell to the preferred size of its children, replacing the 197 by 128
		// set above, and the 100 by 20 minimum still bounds it.
		pack();
	}

	@Override
	public void open() {
		// Packing again on open picks up any change in the contents made since construction.
		pack();
		super.open();
	}

	public TenderProjectEntity getTenderProject() {
		return tenderProjectEntity;
	}

	public void setTenderProject(TenderProjectEntity tenderProjectEntity) {
		this.tenderProjectEntity = tenderProjectEntity;
	}

	@Override
	public void close() {
		// The resolver is released before super.close disposes the shell, whether the close comes
		// from deactivation, an item click or a caller.
		imageResolver.disposite();
		super.close();
	}

	/**
	 * This empty override lets the class extend Shell, which SWT otherwise rejects.
	 */
	@Override
	protected void checkSubclass() {
	}
}
