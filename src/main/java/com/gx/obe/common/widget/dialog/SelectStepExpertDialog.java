/*
 * Lists the experts of one tender in a grid with a check box on each row, and pre-checks those
 * already assigned to the step, matching them by user id. The select-all and invert links act on
 * the check column. Confirm collects the Expert objects stored on the checked rows, closes the
 * window, and passes the list to the listener. The grid is filled once, when the dialog area is
 * built.
 */
package com.gx.obe.common.widget.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.widget.listener.SelectExpertListener;
import com.gx.obe.common.widget.utils.DialogLayoutUtils;
import com.gx.obe.components.core.Constants;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.service.expert.ExpertService;
import com.swtdesigner.ResourceManager;

import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.utils.GridUtils;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 选择评标步骤的参评专家（步骤的专家为“指定专家”时）：勾选项目（标段）的专家，
 * 打开时勾选已指定的专家；确定后把勾选的专家交给 SelectExpertListener
 */
public class SelectStepExpertDialog extends EDialog {

	private String tenderId;

	/** 已指定的专家，可为 null */
	private List<Expert> stepExpertList;

	/**
	 * It is called only from confirmAction, so closing the window any other way leaves it
	 * uncalled.
	 */
	private SelectExpertListener listener;

	private Grid grid;

	/**
	 * @param tenderId 项目（标段）主键
	 * @param stepExpertList 已指定的专家（按用户对应），可为 null
	 * @param listener 确定时收到勾选的专家
	 */
	public SelectStepExpertDialog(Shell parentShell, String tenderId, List<Expert> stepExpertList,
			SelectExpertListener listener) {
		super(parentShell);
		this.tenderId = tenderId;
		this.stepExpertList = stepExpertList;
		this.listener = listener;
		setTitle("选择评审专家");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = DialogLayoutUtils.layoutContent((Composite) super.createDialogArea(parent));

		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		composite.setLayout(new GridLayout(1, false));

		Composite opComposite = new Composite(composite, SWT.NONE);
		opComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		opComposite.setLayout(new GridLayout(3, false));

		Label tipsLabel = new Label(opComposite, SWT.NONE);
		tipsLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		tipsLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		tipsLabel.setText("请勾选参加本步骤评审的专家：");

		// These lambdas read the grid field only when a link is clicked, so it does not matter
		// that the grid is created further down.
		createLink(opComposite, Messages.Button_selectAll, "icons/btn/blue/select_all.png", () -> GridUtils.checkAll(grid, 0, true));
		createLink(opComposite, Messages.Button_selectInvert, "icons/btn/blue/switch.png", () -> GridUtils.checkAllBack(grid, 0));

		grid = new Grid(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		grid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grid.setHeaderVisible(true);
		grid.setItemHeight(Constants.ROW_HIGHT);
		// The check box sits in the number column, index 0, which both the links and confirmAction
		// use.
		createColumn(SWT.CHECK, Messages.Num, 70);
		createColumn(SWT.NONE, Messages.FullName, 120);
		createColumn(SWT.NONE, Messages.Account, 120);
		createColumn(SWT.CENTER, Messages.ExpertType, 120);

		createBottomBar(container, Messages.Button_confirm, "icons/btn/blue/save.png", this::confirmAction, Messages.Button_cancel,
				"icons/btn/blue/close.png");

		listExpert();
		return container;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(500, 420);
	}

	/** 带图标的链接按钮，抬起鼠标时执行 action */
	private static void createLink(Composite parent, String text, String icon, Runnable action) {
		ELink link = new ELink(parent, SWT.NONE);
		link.setText(text);
		link.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", icon));
		link.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				action.run();
			}
		});
	}

	private void createColumn(int style, String text, int width) {
		GridColumn column = new GridColumn(grid, style);
		column.setText(text);
		column.setWidth(width);
	}

	/** 列出项目（标段）的专家，勾选已指定的 */
	private void listExpert() {
		int num = 1;
		for (Expert expert : new ExpertService().getExpertByTenderId(tenderId)) {
			// Experts without a user are skipped, because their name and account cells come from
			// the user.
			if (expert.getUser() == null) {
				continue;
			}
			GridItem item = new GridItem(grid, SWT.NONE);
			// The Expert is kept on the row under the key "expert" so that confirmAction can
			// collect it.
			item.setData("expert", expert);
			// num grows only for rows that are shown, so the numbering stays contiguous when
			// experts are skipped.
			item.setText(0, String.valueOf(num++));
			item.setText(1, ObjectUtils.getObjString(expert.getUser().getUserName()));
			item.setText(2, ObjectUtils.getObjString(expert.getUser().getUserAccount()));
			item.setText(3, expert.getExpertTypeAndRole());
			item.setChecked(0, isStepExpert(expert));
		}
	}

	/** 是否已指定为步骤的专家 */
	private boolean isStepExpert(Expert expert) {
		// A null list means no expert is pre-checked.
		if (stepExpertList != null) {
			for (Expert stepExpert : stepExpertList) {
				// Matching is by user id, not by object identity, so Expert instances loaded
				// separately still count as assigned; null entries in the list are skipped.
				if (stepExpert != null && ObjectUtils.equals(stepExpert.getUserId(), expert.getUserId())) {
					return true;
				}
			}
		}
		return false;
	}

	/** 关闭并把勾选的专家交给调用方 */
	private void confirmAction() {
		List<Expert> expertList = GridUtils.getCheckedValues(grid, 0, "expert", false);
		// The window is closed before the listener runs, so the listener does its work after the
		// dialog is gone.
		getShell().close();
		listener.setExpertList(expertList);
	}
}
