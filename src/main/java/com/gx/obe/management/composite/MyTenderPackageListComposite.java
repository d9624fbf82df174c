/*
 * Shows the sub-packages of one parent tender project as a scrollable list of rows, with a pager
 * below it, and reloads the list when the pager changes page or a refresh event arrives. Each load
 * runs on a background thread in three steps. First, a UI-thread step clears the rows and works
 * out how many rows fit. Next, the service fetches that page off the UI thread. Last, a second
 * UI-thread step builds the rows, updates the pager and shows it only when there is more than one
 * page. A sequence counter makes every load except the newest return without touching widgets.
 * PAGE_SIZE and CUR_PAGE_NO are static, so all instances share them.
 */
package com.gx.obe.management.composite;

import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.common.widget.composite.PageNumComposite;
import com.gx.obe.common.widget.dialog.InputDialog;
import com.gx.obe.common.widget.listener.PageListener;
import com.gx.obe.common.widget.listener.SelectionTenderPackListener;
import com.gx.obe.components.core.I18N;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.listener.EvaluationRoomListener;
import com.gx.obe.web.entity.Page;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.TenderProjectService;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class MyTenderPackageListComposite extends Composite implements EvaluationRoomListener {
	private TenderProjectService tenderProjectService;
	private ScrolledComposite scrolledComposite;
	private Composite contentComposite;
	private PageNumComposite pageFoodComposite;
	private TenderProjectEntity parentProject;
	private ActionListener topActionListener;
	private SelectionTenderPackListener selectionTenderPackListener;
	public static int PAGE_SIZE = 10;
	public static int CUR_PAGE_NO = 1;
	private String packageName;
	private GridLayout gl_contentComposite;
	/**
	 * Scratch value for the rows' available height; each load overwrites it, and 45 is the fixed
	 * row height used in the fit calculation.
	 */
	private int itemHeight = 45;
	/**
	 * Bumped once per load; a load's UI steps run only while their number is still the latest.
	 */
	private final AtomicInteger querySequence = new AtomicInteger();

	public MyTenderPackageListComposite(Composite parent, TenderProjectEntity parentProject, SelectionTenderPackListener selectionTenderPackListener, int style) {
		super(parent, style);
		this.parentProject = parentProject;
		this.selectionTenderPackListener = selectionTenderPackListener;
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);

		scrolledComposite = new ScrolledComposite(this, SWT.H_SCROLL | SWT.V_SCROLL);
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);

		contentComposite = new Composite(scrolledComposite, SWT.NONE);
		gl_contentComposite = new GridLayout(1, false);
		contentComposite.setLayout(gl_contentComposite);
		scrolledComposite.setContent(contentComposite);
		// Content is empty here, so this minimum is provisional; each finished load sets it again.
		scrolledComposite.setMinSize(contentComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		pageFoodComposite = new PageNumComposite(this, SWT.NONE);
		pageFoodComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		init();

	}

	private void init() {
		tenderProjectService = new TenderProjectService();
		packageName = I18N.getString("subPackage", parentProject.getTenderType());
		pageFoodComposite.addPageListener(new PageListener() {
			@Override
			public void changed(int pageNo, int pageSize) {
				queryProjectPage(pageNo);
			}
		});

		// 初始化每页多少条
		PAGE_SIZE = Integer.parseInt(PropertiesUtils.getProperty("projectPageSize", "5"));
		// The loaded size from properties is only the starting value, because the first UI step
		// recomputes PAGE_SIZE from the visible height.
		queryProjectPage(CUR_PAGE_NO);
		scrolledComposite.getVerticalBar().setIncrement(10);
		scrolledComposite.forceFocus();
		// Each time the scrolled area is activated, it takes the focus back.
		scrolledComposite.addListener(SWT.Activate, new Listener() {
			@Override
			public void handleEvent(Event e) {
				scrolledComposite.setFocus();
			}
		});

	}

	/**
	 * 配置每页显示多少条
	 */
	private void configPage() {

		// The dialog is prefilled with the current page size.
		InputDialog dialog = new InputDialog(getShell(), "请输入每页显示" + packageName + "数", PAGE_SIZE + "");
		dialog.open();
		String pageSizeStr = dialog.getInputValue();
		try {
			// A cancelled or non-numeric entry makes parseInt throw, and the catch below ignores
			// it.
			int pageSize = Integer.parseInt(pageSizeStr);
			// Zero, negative or unchanged sizes leave everything as is; a new size reloads from
			// page 1 and is then saved.
			if (pageSize != PAGE_SIZE && pageSize > 0) {
				PAGE_SIZE = pageSize;
				queryProjectPage(1);
				PropertiesUtils.saveProperty("projectPageSize", PAGE_SIZE + "");
			}
		} catch (NumberFormatException e) {
		}

	}

	private void queryProjectPage(final int pageNo) {
		CUR_PAGE_NO = pageNo;
		final int querySeq = querySequence.incrementAndGet();
		// A one-element array lets the UI-thread step hand its computed size back to the worker
		// thread, since captured locals must be effectively final.
		final int[] querySize = { PAGE_SIZE };
		new Thread(new Runnable() {
			@Override
			public void run() {
				// syncExec blocks the worker until this step has run on the UI thread, so
				// querySize is set before the fetch.
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						if (contentComposite.isDisposed() || querySeq != querySequence.get()) {
							return;
						}
						// The row count is taken before disposal so the next check can tell a
						// first or empty load.
						int existItemSize = contentComposite.getChildren().length;
						for (Control control : contentComposite.getChildren()) {
							control.dispose();
						}
						itemHeight = scrolledComposite.getBounds().height - gl_contentComposite.marginHeight * 2 - gl_contentComposite.marginTop - gl_contentComposite.marginBottom;
						// For example, with a 520 px viewport and default margins (5) and spacing
						// (5), the height is 520 - 10 = 510 and the size is 510 / 50 = 10 rows.
						PAGE_SIZE = itemHeight / (45 + gl_contentComposite.verticalSpacing);
						// If the list was empty or the pager shows, at least 31 px is kept for it,
						// so in the example 479 / 50 = 9 rows.
						if (existItemSize == 0 || pageFoodComposite.getVisible()) {
							itemHeight -= Math.max(pageFoodComposite.getBounds().height, 31);
							PAGE_SIZE = itemHeight / (45 + gl_contentComposite.verticalSpacing);
						}
						querySize[0] = PAGE_SIZE;
					}
				});
				// This runs on the worker thread; if the first step returned early, querySize
				// still holds the size from the time of the call.
				final Page<TenderProjectEntity> projectPage = tenderProjectService.getSubPackagePageList(parentProject.getId(), pageNo, querySize[0]);
				Display.getDefault().syncExec(new Runnable() {

					@Override
					public void run() {
						if (contentComposite.isDisposed() || querySeq != querySequence.get()) {
							return;
						}
						if (projectPage != null && projectPage.getRecords() != null) {
							int index = 1;
							MyTenderPackageItemComposite trComposite;
							for (TenderProjectEntity tenderProject : projectPage.getRecords()) {
								trComposite = new MyTenderPackageItemComposite(contentComposite, SWT.NONE);
								trComposite.addSelectionTenderPackListener(selectionTenderPackListener);
								// Rows are numbered from 1 on each page, not across pages.
								trComposite.refresh(index++, parentProject, tenderProject);
								GridData gd_trComposite = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
								trComposite.setLayoutData(gd_trComposite);
							}

							pageFoodComposite.refreshPages(projectPage);
						}
						boolean oldVisible = pageFoodComposite.getVisible();

						// The layout exclude flag changes together with visibility so that a
						// hidden pager takes up no space in the grid.
						if (projectPage != null && projectPage.getPages() > 1) {
							if (!oldVisible) {
								((GridData) pageFoodComposite.getLayoutData()).exclude = false;
								pageFoodComposite.setVisible(true);
							}

						} else {
							if (oldVisible) {
								((GridData) pageFoodComposite.getLayoutData()).exclude = true;
								pageFoodComposite.setVisible(false);
							}
						}

						// The outer layout runs first so the scrolled area has its height, then
						// the content, then the minimum size so the scrollbars match the new rows.
						layout();
						contentComposite.layout();
						scrolledComposite.setMinSize(contentComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
						scrolledComposite.forceFocus();
					}
				});
			}
		}).start();

	}

	/**
	 * Only one listener is kept; a later call replaces the earlier one.
	 */
	public void addTopActionListener(ActionListener actionListener) {
		this.topActionListener = actionListener;
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	public static interface PackageOpListener {
		void configPageSize();

		void enterPackage(TenderProjectEntity packEntity);
	}

	/**
	 * Any refresh event reloads from page 1; the entity passed in is not used.
	 */
	@Override
	public void refresh(TenderProjectEntity tenderProjectEntity) {
		queryProjectPage(1);

	}

}
