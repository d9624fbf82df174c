/*
 * Builds one row that shows a tender package, framed by a dotted border: a numbered badge, the
 * tender number, a clickable name, a bidder count, a status label and an enter link. The
 * constructor lays out the widgets and then calls init, which adds the border painter and one
 * shared mouse listener. refresh fills the row from an entity and links that entity to its parent
 * project. A mouse-up on the name or on the enter link passes the entity from the latest refresh
 * to the listener set through addSelectionTenderPackListener, so both should be set before the
 * user clicks.
 */
package com.gx.obe.management.composite;

import com.gx.obe.common.widget.listener.SelectionTenderPackListener;
import com.gx.obe.components.core.I18N;
import com.gx.obe.message.Messages;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class MyTenderPackageItemComposite extends Composite {

	private Label indexLabel;
	private Label tenderNoLabel;
	private ELink tenderNameLabel;
	private Label supplierCount_label;
	private Label supplierCountValue;
	public static final String FORMAT = "yyyy-MM-dd HH:mm";
	/**
	 * Entity shown by the row; set by refresh and handed to the listener on click.
	 */
	private TenderProjectEntity tenderProjectEntity;
	/**
	 * Single receiver of selections; a later call to addSelectionTenderPackListener replaces the
	 * earlier one.
	 */
	private SelectionTenderPackListener listener;
	private ELink goto_btn;
	private Label statusLabel;

	public MyTenderPackageItemComposite(Composite parent, int style) {
		super(parent, style);
		// Forces every child to draw this composite's background, so the row looks like one
		// surface.
		setBackgroundMode(SWT.INHERIT_FORCE);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 2;
		gridLayout.marginWidth = 2;
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		setLayout(gridLayout);

		Composite composite = new Composite(this, SWT.NONE);
		// Six columns, one for each child added below, in order of creation.
		composite.setLayout(new GridLayout(6, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Composite composite_2 = new Composite(composite, SWT.NONE);
		// Lets the index label take the orange badge colour instead of its own background.
		composite_2.setBackgroundMode(SWT.INHERIT_FORCE);
		composite_2.setBackground(SWTResourceManager.getColor(255, 153, 51));
		composite_2.setLayout(new GridLayout(1, false));

		indexLabel = new Label(composite_2, SWT.NONE);
		indexLabel.setAlignment(SWT.CENTER);
		indexLabel.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.BOLD));
		indexLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		indexLabel.setText("01");

		tenderNoLabel = new Label(composite, SWT.NONE);
		tenderNoLabel.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.NONE));
		tenderNoLabel.setForeground(SWTResourceManager.getColor(100, 100, 100));
		tenderNoLabel.setText("[ZFCG2014Z0021]");

		tenderNameLabel = new ELink(composite, SWT.NONE);
		tenderNameLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
		tenderNameLabel.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.NONE));
		// The name cell is the only one in this row that grabs spare width, so it stretches and
		// pushes the later cells to the right.
		tenderNameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		tenderNameLabel.setText("2014年国家航空航天遥感影像获取项目(三期)");

		// 用于显示供应商数
		Composite subPackCountComposite = new Composite(composite, SWT.NONE);
		subPackCountComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		GridLayout gl_subPackCountComposite = new GridLayout(2, false);
		gl_subPackCountComposite.horizontalSpacing = 0;
		gl_subPackCountComposite.marginWidth = 0;
		gl_subPackCountComposite.marginHeight = 0;
		subPackCountComposite.setLayout(gl_subPackCountComposite);

		supplierCount_label = new Label(subPackCountComposite, SWT.NONE);
		supplierCount_label.setText("投标人数：");

		supplierCountValue = new Label(subPackCountComposite, SWT.NONE);
		supplierCountValue.setForeground(SWTResourceManager.getColor(72, 152, 21));
		supplierCountValue.setText("2个");

		// 用于显示状态

		statusLabel = new Label(composite, SWT.NONE);
		statusLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
		statusLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NONE));
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		statusLabel.setText("");

		// 操作布局
		Composite op_composite = new Composite(composite, SWT.NONE);
		op_composite.setLayout(new GridLayout(1, false));
		// Keeps the enter link at the right edge of the last column.
		op_composite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));

		goto_btn = new ELink(op_composite, SWT.NONE);
		goto_btn.setActiveColor(SWTResourceManager.getColor(255, 153, 0));
		goto_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/evaluation.png"));
		goto_btn.setText(Messages.Enter);
		// Must run after the name link and the enter link exist, because init attaches listeners
		// to them.
		init();
	}

	public void init() {
		addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent event) {
				Rectangle rectangle = getBounds();
				event.gc.setForeground(SWTResourceManager.getColor(200, 200, 200));
				event.gc.setLineWidth(3);
				event.gc.setLineStyle(SWT.LINE_DOT);
				// Subtracting 1 keeps the right and bottom edges inside the control; a 300x40
				// control gets a rectangle from 0,0 with width 299 and height 39.
				event.gc.drawRectangle(0, 0, rectangle.width - 1, rectangle.height - 1);
			}
		});

		// One instance serves both widgets, so both clicks lead to the same selection call.
		EnterListener enterListener = new EnterListener();
		tenderNameLabel.addMouseListener(enterListener);
		goto_btn.addMouseListener(enterListener);

	}

	public void addSelectionTenderPackListener(SelectionTenderPackListener selectionTenderPackListener) {
		listener = selectionTenderPackListener;
	}

	class EnterListener extends MouseAdapter {
		@Override
		public void mouseUp(MouseEvent e) {
			// Reads the entity at click time, so it always reflects the latest refresh.
			listener.selectPack(tenderProjectEntity);
			super.mouseUp(e);
		}
	}

	/**
	 * parentProject and packMap must be non-null; packMap is changed in place, getting the
	 * parent's id, the parent itself and its supplier count.
	 */
	public void refresh(int index, TenderProjectEntity parentProject, TenderProjectEntity packMap) {
		this.tenderProjectEntity = packMap;
		tenderProjectEntity.setParentId(parentProject.getId());
		tenderProjectEntity.setParentProjectEntity(parentProject);
		// Pads to two digits: 7 becomes "07", and 12 stays "12".
		if (index < 10) {
			indexLabel.setText("0" + index);
		} else {
			indexLabel.setText(index + "");
		}
		// The label prefix comes from I18N and depends on the entity's tender type.
		supplierCount_label.setText(I18N.getString("supplierName", tenderProjectEntity.getTenderType()) + "数：");
		int supplierCount = packMap.getSupplierCountIntValue();
		// A count of 3 shows "3" followed by the Messages.SupplierCouns suffix; zero or a negative
		// count shows "无".
		if (supplierCount > 0) {
			supplierCountValue.setText(supplierCount + Messages.SupplierCouns);
		} else {
			supplierCountValue.setText("无");
		}
		tenderProjectEntity.setSupplierCount(supplierCount);
		tenderNoLabel.setText("[" + tenderProjectEntity.getTenderNo() + "]");
		tenderNameLabel.setText(tenderProjectEntity.getTenderName());
		// Lays out the row again, so the cells resize to fit the new text widths.
		statusLabel.getParent().layout();
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
