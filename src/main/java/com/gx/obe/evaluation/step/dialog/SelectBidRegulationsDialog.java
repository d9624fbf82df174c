/*
 * Lets the user tick the veto clauses stored for one tender project and hands the ticked clauses
 * to a listener as one block of text, one clause per line. createDialogArea loads the clause list
 * once through BidRegulationsService and fills a two-column grid: the first column holds the check
 * box and the row number, and each row keeps its clause content under the "content" key.
 * confirmAction reads those stored values back from the ticked rows, refuses an empty selection,
 * closes the shell and only then calls the listener.
 */
package com.gx.obe.evaluation.step.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.widget.utils.DialogLayoutUtils;
import com.gx.obe.evaluation.step.listener.BidRegulationsListener;
import com.gx.obe.message.Messages;
import com.gx.obe.web.entity.evaluation.BidRegulations;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.evaluation.BidRegulationsService;

import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.utils.GridUtils;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 选择否决条款：勾选项目（标段）的否决条款（BidRegulationsConfigDialog 配置的），
 * 确定后把所选条款的内容（每条一行）交给 BidRegulationsListener
 */
public class SelectBidRegulationsDialog extends EDialog {

	/**
	 * Project whose id selects the clauses; it is read only in createDialogArea.
	 */
	private TenderProjectEntity tenderProjectEntity;

	/**
	 * Receives the joined clause text once, after the shell has been closed.
	 */
	private BidRegulationsListener listener;

	/**
	 * Built in createDialogArea and read by confirmAction, so confirming works only once the
	 * dialog area exists.
	 */
	private Grid grid;

	public SelectBidRegulationsDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity, BidRegulationsListener listener) {
		super(parentShell);
		this.tenderProjectEntity = tenderProjectEntity;
		this.listener = listener;
		setTitle(Messages.Button_votoClause);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = DialogLayoutUtils.layoutContent((Composite) super.createDialogArea(parent));

		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		composite.setLayout(new GridLayout(1, false));

		// The same list drives both the tip text and the rows, so an empty list shows the
		// configuration prompt over an empty grid, and confirming then always warns.
		List<BidRegulations> bidRegulationsList = new BidRegulationsService().getBidRegulationsList(tenderProjectEntity.getId());
		Label tipsLabel = new Label(composite, SWT.WRAP);
		tipsLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		tipsLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		tipsLabel.setText(bidRegulationsList.isEmpty() ? "项目还没有否决条款，请先在评标因素中配置否决条款。" : "请勾选否决的依据：");

		grid = new Grid(composite, SWT.BORDER | SWT.V_SCROLL);
		grid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grid.setHeaderVisible(true);
		grid.setAutoHeight(true);
		// The check box sits on column 0, the column that confirmAction passes to
		// GridUtils.getCheckedValues.
		GridColumn numColumn = new GridColumn(grid, SWT.CHECK);
		numColumn.setText(Messages.Num);
		numColumn.setWidth(70);
		GridColumn contentColumn = new GridColumn(grid, SWT.NONE);
		contentColumn.setText("条款");
		contentColumn.setWidth(435);
		contentColumn.setWordWrap(true);
		// Rows are numbered from 1 in list order; for example, three clauses show 1, 2 and 3.
		int num = 1;
		for (BidRegulations bidRegulations : bidRegulationsList) {
			GridItem item = new GridItem(grid, SWT.NONE);
			// The content is kept as item data as well as cell text, so confirmAction reads it
			// through the "content" key and not from the displayed cell.
			item.setData("content", bidRegulations.getContent());
			item.setText(0, String.valueOf(num++));
			item.setText(1, bidRegulations.getContent());
		}

		createBottomBar(container, Messages.Button_confirm, "icons/btn/blue/save.png", this::confirmAction, Messages.Button_cancel,
				"icons/btn/blue/close.png");
		return container;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(540, 420);
	}

	/** 关闭并把勾选的条款交给调用方 */
	private void confirmAction() {
		// Collects the "content" values of the rows ticked in column 0, in grid order.
		List<String> contentList = GridUtils.getCheckedValues(grid, 0, "content", false);
		if (contentList.isEmpty()) {
			MessageDialog.openShortMessage("请勾选否决条款！");
			return;
		}
		// The shell closes before the listener runs, and the contents are joined with CRLF; for
		// example, clauses "A" and "B" arrive as "A\r\nB".
		getShell().close();
		listener.selectBidRegulations(String.join("\r\n", contentList));
	}
}
