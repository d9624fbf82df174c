/*
 * Shows a dialog that lists tender packs fetched by the current pack's parent id and own id, with
 * each pack's expert count and review state, and copies the current pack's experts onto the packs
 * the user checks. createDialogArea builds the widgets and then calls init, which loads the rows.
 * It keeps each row's data map on its grid item and indexes the item by TENDER_ID. The confirm
 * button runs applyToAction, which copies on a background thread while a progress dialog is shown.
 * Each pack's result is written back to the grid through setComplate on the display thread, and
 * the progress dialog is closed in a finally block.
 */
package com.gx.obe.management.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.widget.dialog.ProgressDialog;
import com.gx.obe.components.core.Constants;
import com.gx.obe.components.core.I18N;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.UuidUtils;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.expert.ExpertService;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.utils.GridUtils;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 复制到其他包件
 */
public class ApplyToOtherTenderPackExpertDialog extends EDialog {
	/**
	 * Column 0 holds each row's checkbox, and each row carries its source map under the key
	 * "tenderPack"; applyToAction reads the checked maps back from here.
	 */
	private Grid grid;
	/** 包件 */
	private TenderProjectEntity tenderProjectEntity;
	private TenderProjectService tenderProjectService;
	private ExpertService expertService;
	private EButton applyToBtn;
	private Label tipsLabel;
	/** 标段/包件 */
	private String tenderPackName = "包件";
	/**
	 * Lets setComplate find a row by TENDER_ID after copying; a duplicate id overwrites the
	 * earlier entry, so only the last such row would be updated.
	 */
	private Map<String, GridItem> tenderPackItemMap = new HashMap<String, GridItem>();

	public ApplyToOtherTenderPackExpertDialog(Shell parentShell,
			TenderProjectEntity tenderProjectEntity) {
		super(parentShell);
		// Must be non-null, because init and the copy thread read its id, parent id and tender
		// type.
		this.tenderProjectEntity = tenderProjectEntity;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gl_container = new GridLayout(1, false);
		gl_container.verticalSpacing = 0;
		gl_container.horizontalSpacing = 0;
		gl_container.marginHeight = 0;
		gl_container.marginWidth = 0;
		container.setLayout(gl_container);

		Composite composite = new Composite(container, SWT.NONE);
		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.verticalSpacing = 0;
		composite.setLayout(gl_composite);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1,
				1));

		Composite opComposite = new Composite(composite, SWT.NONE);
		// Three columns, one for each of the select-all, invert and clear links.
		opComposite.setLayout(new GridLayout(3, false));
		opComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, true, false,
				1, 1));

		ELink checkAllLink = new ELink(opComposite, SWT.NONE);
		checkAllLink.setText(Messages.Button_selectAll);
		checkAllLink.setImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/btn/blue/select_all.png"));
		checkAllLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Passes column 0 and true, so the checkboxes in the check column are set to
				// checked.
				GridUtils.checkAll(grid, 0, true);
			}
		});

		ELink checkBackLink = new ELink(opComposite, SWT.NONE);
		checkBackLink.setText(Messages.Button_selectInvert);
		checkBackLink.setImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/btn/blue/switch.png"));
		checkBackLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				GridUtils.checkAllBack(grid, 0);
			}
		});

		ELink cancelLink = new ELink(opComposite, SWT.NONE);
		cancelLink.setText(Messages.Button_cancel);
		cancelLink.setImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons",
				"icons/btn/blue/disselect_all.png"));
		cancelLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Passes false for the same column, which clears every row's check.
				GridUtils.checkAll(grid, 0, false);
			}
		});

		grid = new Grid(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		grid.setHeaderVisible(true);
		grid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// Check column whose text shows TENDER_NO; its checkboxes decide which packs receive the
		// experts.
		GridColumn gridColumn_1 = new GridColumn(grid, SWT.CHECK);
		gridColumn_1.setText("编号");
		gridColumn_1.setWidth(100);
		gridColumn_1.setWordWrap(true);

		GridColumn gridColumn_2 = new GridColumn(grid, SWT.NONE);
		gridColumn_2.setText(Messages.Name);
		gridColumn_2.setWidth(150);
		gridColumn_2.setWordWrap(true);

		GridColumn gridColumn_3 = new GridColumn(grid, SWT.CENTER);
		gridColumn_3.setText("专家个数");
		gridColumn_3.setWidth(110);
		gridColumn_3.setMaxmumWidth(110);

		GridColumn gridColumn = new GridColumn(grid, SWT.CENTER);
		gridColumn.setText("是否已评审");
		gridColumn.setWidth(90);
		gridColumn.setMaxmumWidth(90);

		ESepator label = new ESepator(container, SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1,
				1));
		label.setBackground(ColorConstants.SEP_LIGHT_COLOR);

		Composite composite_1 = new Composite(container, SWT.NONE);
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		// Bottom bar: the tips label takes the spare width, followed by the confirm button and the
		// close button.
		composite_1.setLayout(new GridLayout(3, false));
		composite_1.setBackgroundMode(2);
		composite_1.setBackgroundImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/fill_bg.png"));

		tipsLabel = new Label(composite_1, SWT.NONE);
		tipsLabel.setFont(SWTResourceManager.getFont("微软雅黑", 9, SWT.NORMAL));
		tipsLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1));
		tipsLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		tipsLabel.setText("");

		applyToBtn = new EButton(composite_1, SWT.NONE);
		applyToBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				applyToAction();
			}
		});
		GridData gd_button = new GridData(SWT.FILL, SWT.CENTER, false, false,
				1, 1);
		gd_button.widthHint = 90;
		applyToBtn.setLayoutData(gd_button);
		applyToBtn.setText(Messages.Button_confirm);
		applyToBtn.setImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/btn/blue/save.png"));

		EButton button = new EButton(composite_1, SWT.NONE);
		GridData gd_close_button = new GridData(SWT.LEFT, SWT.CENTER, false,
				false, 1, 1);
		gd_close_button.widthHint = 90;
		button.setLayoutData(gd_close_button);
		button.setText(Messages.Button_close);
		button.setImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/btn/blue/close.png"));
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				getShell().close();
			}
		});
		// Runs last because init writes to tipsLabel and grid, and getTenderPackList may disable
		// applyToBtn, so all three must already exist.
		init();

		return container;
	}

	/**
	 * 初始化组件数据
	 */
	private void init() {
		expertService = new ExpertService();
		tenderProjectService = new TenderProjectService();
		// The tender type selects the localized "subPackage" word that appears in the texts below.
		tenderPackName = I18N.getString("subPackage",
				tenderProjectEntity.getTenderType());
		setTitle("批量复制评标专家");
		tipsLabel.setText(new StringBuilder("将当前").append(tenderPackName)
				.append("的评标专家复制到选中的").append(tenderPackName).append("。")
				.toString());
		grid.setAutoHeight(true);
		grid.setAutoWidth(true);
		grid.setItemHeight(Constants.ROW_HIGHT);
		getTenderPackList();
	}

	/**
	 * 获取标段或者包件的专家信息并填充表格
	 */
	private void getTenderPackList() {
		// Each map holds one pack's columns; the keys read below are TENDER_ID, TENDER_NO,
		// TENDER_NAME, EXPERT_COUNT and EVALUATION_COUNT.
		List<Map<String, Object>> tenderPackList = tenderProjectService
				.getTenderPackExpertInfoList(tenderProjectEntity.getParentId(),
						tenderProjectEntity.getId());
		// When the list is null or empty, the grid stays blank and the confirm button is disabled.
		if (tenderPackList != null && tenderPackList.size() > 0) {
			for (Map<String, Object> tenderPackMap : tenderPackList) {
				GridItem gridItem = new GridItem(grid, SWT.NONE);
				String tenderId = ObjectUtils.getObjString(tenderPackMap
						.get("TENDER_ID"));
				gridItem.setData("tenderPack", tenderPackMap);
				gridItem.setText(0,
						ObjectUtils.getObjString(tenderPackMap
								.get("TENDER_NO")));
				gridItem.setText(1,
						ObjectUtils.getObjString(tenderPackMap
								.get("TENDER_NAME")));
				int expertCount = ObjectUtils.getIntValue(
						tenderPackMap.get("EXPERT_COUNT"), 0);
				int evaluationCount = ObjectUtils.getIntValue(
						tenderPackMap.get("EVALUATION_COUNT"), 0);
				gridItem.setText(2, new StringBuilder(String.valueOf(
						expertCount)).toString());
				gridItem.setText(3, evaluationCount > 0 ? "已评审" : "未评审");
				// Rows start checked. A pack with EVALUATION_COUNT above zero, e.g. 2, shows
				// "已评审", and its checkbox is hidden and cleared so it cannot be chosen as a
				// target.
				gridItem.setChecked(0, true);
				if (evaluationCount > 0) {
					gridItem.setCheckVisible(0, false);
					gridItem.setChecked(0, false);
				}
				tenderPackItemMap.put(tenderId, gridItem);
			}

		} else {
			applyToBtn.setEnabled(false);
		}
	}

	/**
	 * 保存按钮事件
	 */
	private void applyToAction() {
		// Collects the "tenderPack" maps of rows checked in column 0; these are the load-time
		// maps, so their EXPERT_COUNT is the count from when the dialog opened.
		final List<Map<String, Object>> tenderPackList = GridUtils
				.getCheckedValues(grid, 0, "tenderPack", true);
		if (tenderPackList.size() > 0) {
			// Created before the thread starts so that the thread's finally block can close it.
			final ProgressDialog progressDialog = new ProgressDialog(getShell(),
					new StringBuilder("正在复制到其他").append(tenderPackName)
							.append("...").toString());
			// The service calls run off the UI thread; every widget update from here goes through
			// Display.syncExec.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
					// Loads the current pack's experts once, passing "03" as given, and reuses
					// them for every target pack.
					List<Expert> expertList = expertService.getExpertList(
							tenderProjectEntity.getId(), "03");
					if (expertList != null && expertList.size() > 0) {
						for (Map<String, Object> tenderPackMap : tenderPackList) {
							String tenderId = ObjectUtils
									.getObjString(tenderPackMap
											.get("TENDER_ID"));
							int expertCount = ObjectUtils.getIntValue(tenderPackMap
									.get("EXPERT_COUNT"), 0);
							// A target that already had experts when the dialog loaded is cleared
							// first; a target with a count of zero skips the delete.
							if(expertCount>0){
								//如果存在则全部删除
								expertService.deleteAllExperts(tenderId);
							}
							// The same Expert objects are retargeted for each pack. A fresh UUID
							// each pass keeps every batchSave inserting new ids, and the sign
							// fields are nulled so the copies start unsigned.
							for (Expert expert : expertList) {
								expert.setId(UuidUtils.getUUID());
								expert.setTenderId(tenderId);
								expert.setSignTime(null);
								expert.setSignType(null);
								expert.setSignResult(null);
							}
							// Success means every expert was saved. For example, 5 experts with a
							// return of 5 marks the row complete and unchecks it, while a return
							// of 3 shows the error icon and leaves the row checked.
							expertCount = expertService.batchSave(expertList);
							setComplate(tenderId, expertCount, (expertCount == expertList
									.size()));
						}
					}
					} finally {
					// Closes the progress dialog on the UI thread whether the copy finished, found
					// no experts, or threw an exception.
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							if (progressDialog != null) {
								progressDialog.close();
							}
						}
					});
					}
				}
			}).start();
			// Opened after the worker starts; the worker's finally block closes it.
			progressDialog.open();
		} else {
			// With no rows checked, nothing is copied and a short prompt asks for at least one
			// pack.
			MessageDialog.openShortMessage(new StringBuilder("请至少选择一个")
					.append(tenderPackName).append("！").toString());
		}
	}

	/**
	 * 复制完成作相应的操作，比如：修改专家个数，修改图标显示
	 */
	private void setComplate(final String tenderId, final int expertCount,
			final boolean flag) {
		// syncExec makes the worker wait until this row update is done, so updates apply in the
		// order the packs are processed.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				GridItem gridItem = tenderPackItemMap.get(tenderId);
				// A missing or disposed row is skipped; otherwise the count column takes the saved
				// count, e.g. 5.
				if (gridItem != null && !gridItem.isDisposed()) {
					gridItem.setText(2, new StringBuilder(String
							.valueOf(expertCount)).toString());
					if (flag) {
						gridItem.setImage(0, ResourceManager.getPluginImage(
								"com.gx.obe.common.icons", "icons/complate.png"));
						gridItem.setCheckVisible(0, false);
						gridItem.setChecked(0, false);
					} else {
						gridItem.setImage(0, ResourceManager.getPluginImage(
								"com.gx.obe.common.icons", "icons/error_circle.png"));
					}
				}
			}
		});
	}

	@Override
	protected Point getInitialSize() {
		// Fixed starting size of 664 by 458 pixels.
		return new Point(664, 458);
	}

}
