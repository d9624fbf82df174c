/*
 * Shows a borderless, slightly translucent popup that lists bid prices under a title, with one
 * clickable row for each entry in the supplied list. Clicking a row closes the popup and, if a
 * BidPriceSelection was registered with addBidPriceSelectionListener, passes it that entry's code
 * and name. The rows sit in a vertically scrolling composite. Its minimum size is recomputed after
 * the rows are added, and again if the shell is capped at 250 pixels high. The popup also closes
 * itself whenever it loses activation.
 */
package com.gx.obe.management.shell;

import com.gx.obe.ColorConstants;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.web.entity.price.BidPrice;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.utils.SwtUtils;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * 竞价选择窗口
 * 
 */
public class BidPriceSelectShell extends Shell {
	private Composite composite;
	/** 竞价选择接口 */
	private BidPriceSelection bidPriceSelection;
	/**
	 * May be null, in which case only the title is shown.
	 */
	private List<BidPrice> bidPriceList;
	private ScrolledComposite scrolledComposite;
	/** 标题 */
	private CLabel title;

	/**
	 * 竞价选择接口
	 * 
	 */
	public interface BidPriceSelection {
		/**
		 * 选择后操作
		 * 
		 * @param bidPriceCode
		 * @param bidPriceName
		 */
		public void select(String bidPriceCode, String bidPriceName);
	}

	/**
	 * Create the shell.
	 * @param parent
	 * @param bidPriceList
	 */
	public BidPriceSelectShell(Shell parent, List<BidPrice> bidPriceList) {
		// The one-pixel FillLayout margins let the skin-colored shell background show as a thin
		// border around the scrolled content.
		super(parent, SWT.NO_TRIM | SWT.MIN);
		LogUtils.logClass(BidPriceSelectShell.class);
		this.bidPriceList = bidPriceList;
		setBackground(ColorConstants.SKIN_BG);
		setBackgroundMode(SWT.INHERIT_FORCE);
		FillLayout fillLayout = new FillLayout(SWT.HORIZONTAL);
		fillLayout.marginHeight = 1;
		fillLayout.marginWidth = 1;
		setLayout(fillLayout);
		// An alpha of 230 out of 255 makes the popup slightly see-through, where the platform
		// supports it.
		setAlpha(230);

		scrolledComposite = new ScrolledComposite(this, SWT.V_SCROLL);
		// Expanding both ways makes the content fill the viewport, so the scrollbar appears only
		// when the viewport is smaller than the minimum size set on it.
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);

		composite = new Composite(scrolledComposite, SWT.NONE);
		composite.setBackground(ColorConstants.LIGHT_BACKGROUND_COLOR);
		composite.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/fill_bg.png"));
		composite.setBackgroundMode(SWT.INHERIT_FORCE);
		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.marginHeight = 0;
		gl_composite.marginWidth = 0;
		gl_composite.verticalSpacing = 0;
		gl_composite.horizontalSpacing = 0;
		composite.setLayout(gl_composite);

		title = new CLabel(composite, SWT.NONE);
		title.setLeftMargin(5);
		title.setRightMargin(5);
		title.setTopMargin(5);
		title.setBottomMargin(5);
		title.setBackground(ColorConstants.SKIN_BG);
		title.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		title.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		title.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		title.setText(Messages.BidPrice);

		scrolledComposite.setContent(composite);
		// At this point the minimum size covers only the title, and init() recomputes it after
		// adding the rows.
		scrolledComposite.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		// init must run before createContents so that pack() measures the shell with every row
		// already present.
		init();
		createContents();
	}

	/**
	 * 监听器
	 * 
	 * @param bidPriceSelection
	 */
	public void addBidPriceSelectionListener(BidPriceSelection bidPriceSelection) {
		this.bidPriceSelection = bidPriceSelection;
	}

	private void init() {
		SwtUtils.setMouseDragListener(title);
		if (bidPriceList != null) {
			for (BidPrice bidPrice : bidPriceList) {
				createBidPrice(bidPrice);
			}
			// layout() positions the new rows before their combined size is measured for the
			// scroll minimum.
			composite.layout();
			scrolledComposite.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		}
		// Losing activation, for example when the user clicks another window, closes the popup.
		addListener(SWT.Deactivate, new Listener() {
			@Override
			public void handleEvent(Event event) {
				BidPriceSelectShell.this.close();
			}
		});
	}

	private CLabel createItem() {
		// Each row is preceded by a separator, so the first separator sits between the title and
		// the first row.
		ESepator label_1 = new ESepator(composite, SWT.NONE);
		label_1.setBackground(ColorConstants.SEP_LIGHT_COLOR);
		label_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		CLabel itemLabel = new CLabel(composite, 2);
		itemLabel.setBackground(ColorConstants.LIGHT_BACKGROUND_COLOR);
		itemLabel.setLeftMargin(5);
		itemLabel.setRightMargin(5);
		itemLabel.setTopMargin(5);
		itemLabel.setBottomMargin(5);
		itemLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		itemLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		itemLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/point.png"));
		itemLabel.addMouseTrackListener(new ActionMouseTrackListener(itemLabel));
		return itemLabel;
	}

	/**
	 * Hover highlight for one row: enter switches to the skin color, the green icon and white
	 * text, and exit restores the light background, the plain icon and the default text color.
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

	private void createBidPrice(final BidPrice bidPrice) {
		CLabel itemLabel = createItem();
		itemLabel.setText(bidPrice.getBidPriceName());
		itemLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Closing first means the listener runs with the popup already gone, and with no
				// listener registered a click only closes it.
				BidPriceSelectShell.this.getShell().close();
				if (bidPriceSelection != null) {
					// Code and name come from the BidPrice captured when this row was built.
					bidPriceSelection.select(bidPrice.getBidPriceCode(), bidPrice.getBidPriceName());
				}
			}
		});
	}

	/**
	 * Create contents of the shell.
	 */
	protected void createContents() {
		setText(Messages.BidPrice);
		// pack() on the following lines replaces this size with the preferred size computed from
		// the title and rows.
		setSize(197, 128);
		setMinimumSize(100, 20);
		pack();
		// Height is capped at 250 pixels. For example, rows that pack to 600 pixels high leave the
		// shell at its packed width and 250 high, and the vertical scrollbar reaches the rest.
		if (getBounds().height > 250) {
			setSize(getBounds().width, 250);
			composite.layout();
			// The minimum size is refreshed after the resize so the scrolled area still spans
			// every row.
			scrolledComposite.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		}
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	@Override
	public void close() {
		super.close();
	}
}
