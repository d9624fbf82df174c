/*
 * SWT dialog that assigns evaluation rooms to one tender by moving rooms between two single-column
 * grids: rooms of the chosen area not yet assigned on the left, rooms already assigned to the
 * tender on the right. Choosing an area in the combo runs three steps in order: load the assigned
 * rooms (which also fills existEvalRoomIdList), load the area's rooms minus those ids, then
 * recompute which move buttons are enabled. Each add or delete action writes through
 * ProjectEvaluationRoomService and moves the grid row, carrying the EvaluationRoom object on each
 * GridItem under the key "evaluationRoom". Every action ends with refreshBtnStatus, and each one
 * first checks its own button's enabled flag, so clicks on a disabled button do nothing.
 */
package com.gx.obe.management.dialog;

import com.gx.obe.business.entity.ProjectEvaluationRoom;
import com.gx.obe.components.core.Constants;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.DictionaryValue;
import com.gx.obe.web.entity.evaluation.EvaluationRoom;
import com.gx.obe.web.service.DictionaryValueService;
import com.gx.obe.web.service.ProjectEvaluationRoomService;
import com.gx.obe.web.service.evaluation.EvaluationRoomService;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 
 * 设置评标室
 * 
 *
 */
public class SetEvalBidRoomDialog extends EDialog {
	
	/**
	 * Created in init, not in the constructor, so it is null until createDialogArea has run.
	 */
	private EvaluationRoomService evaluationRoomService; 
	
	/**
	 * Also created in init; it performs the per-room saves, the batch save and the deletes of
	 * tender-to-room links.
	 */
	private ProjectEvaluationRoomService projectEvaluationRoomService;
	
	/**
	 * Tender key passed in by the caller; every assigned-room query, save and delete is scoped to
	 * it.
	 */
	private String tenderId;
	
	/**
	 * Dictionary code of the selected area, read from the combo's data; null until the user picks
	 * an area, which is why the new-room button checks it before opening a dialog.
	 */
	private String selectEvaluationAreaId;
	
	/**
	 * Rebuilt only when the assigned list is reloaded from the service; the add and delete actions
	 * move grid rows without touching it, so it reflects the last reload.
	 */
	private List<String> existEvalRoomIdList = new ArrayList<String>(); // 已分配评标室集合id
	
	
	private Combo evaluationAreaCombo; // 评标区
	private Grid evaluationRoomGrid; // 未分配评标室
	private Grid existEvalBidRoomGrid; // 已分配评标室
	private EButton addBtn; // 添加
	private EButton delBtn; // 删除
	private EButton addAllBtn; // 全部添加
	private EButton delAllBtn; // 全部删除
	/**
	 * Closes the dialog; assignments are already stored as each action runs, so closing needs no
	 * save step.
	 */
	private EButton complate_btn;

	/**
	 * Create the dialog.
	 * 
	 * @param parentShell
	 */
	public SetEvalBidRoomDialog(Shell parentShell,String tenderId) {
		super(parentShell);
		
		LogUtils.logClass(SetEvalBidRoomDialog.class);
		
		// Stored before the dialog area is built, because the first area selection already queries
		// by this tender.
		this.tenderId = tenderId;
	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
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
		composite.setBackgroundMode(SWT.INHERIT_FORCE);
		// Header row of three cells: caption, area combo (takes spare width) and a grey hint
		// label.
		composite.setLayout(new GridLayout(3, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		CLabel cLabel = new CLabel(composite, SWT.NONE);
		cLabel.setText("评标区：");
		
		evaluationAreaCombo = new Combo(composite, SWT.READ_ONLY);
		evaluationAreaCombo.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		evaluationAreaCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label label_4 = new Label(composite, SWT.WRAP);
		label_4.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
		label_4.setText("请先选择评标区，再选择添加评标室！");
		
		Label label = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		Composite composite_2 = new Composite(container, SWT.NONE);
		// Body grid of five columns: left panel, vertical separator, button column, vertical
		// separator, right panel. The separators and the button column span three rows, so the
		// left and right columns each stack a title bar, a horizontal rule and a grid.
		GridLayout gl_composite_2 = new GridLayout(5, false);
		gl_composite_2.verticalSpacing = 0;
		gl_composite_2.horizontalSpacing = 0;
		gl_composite_2.marginHeight = 0;
		gl_composite_2.marginWidth = 0;
		composite_2.setLayout(gl_composite_2);
		composite_2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		Composite composite_3 = new Composite(composite_2, SWT.NONE);
		composite_3.setBackgroundMode(SWT.INHERIT_FORCE);
		composite_3.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/fill_bg.png"));
		composite_3.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		composite_3.setLayout(new GridLayout(2, false));
		
		CLabel cLabel_1 = new CLabel(composite_3, SWT.NONE);
		cLabel_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		cLabel_1.setText("未分配评标室");
		cLabel_1.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/edit_input.png"));
		cLabel_1.setFont(SWTResourceManager.getFont("宋体", 10, SWT.BOLD));
		
		Label label_1 = new Label(composite_2, SWT.SEPARATOR | SWT.VERTICAL);
		label_1.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 3));
		
		Composite composite_1 = new Composite(composite_2, SWT.NONE);
		composite_1.setLayout(new GridLayout(1, false));
		composite_1.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 3));
		
		addBtn = new EButton(composite_1, SWT.NONE);
		// Actions are bound to mouseUp rather than selection events, so each action does its own
		// enabled check.
		addBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				addEvalBidRoomAction();
			}
		});
		addBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		addBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/control.png"));
		addBtn.setText("添加>");
		
		delBtn = new EButton(composite_1, SWT.NONE);
		delBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				delEvalBidRoomAction();
			}
		});
		delBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		delBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/control-180.png"));
		delBtn.setText("<删除");
		
		addAllBtn = new EButton(composite_1, SWT.NONE);
		addAllBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		addAllBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				addAllEvalBidRoomAction();
			}
		});
		addAllBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/control-double.png"));
		addAllBtn.setText("全部添加>>");
		
		delAllBtn = new EButton(composite_1, SWT.NONE);
		delAllBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		delAllBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				delAllEvalBidRoomAction();
			}
		});
		delAllBtn.setText("<<全部删除");
		
		// 新增评标室（所选评标区中）
		EButton newRoomBtn = new EButton(composite_1, SWT.NONE);
		newRoomBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		newRoomBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add.png"));
		newRoomBtn.setText("新增评标室");
		newRoomBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Does nothing until an area is chosen, since the new room must belong to an area.
				if (selectEvaluationAreaId != null && !selectEvaluationAreaId.isEmpty()) {
					EvaluationRoomDialog dialog = new EvaluationRoomDialog(getShell(), selectEvaluationAreaId, null, new CallBack() {
						@Override
						public void callBackObject(Object object) {
							// After the child dialog reports back, runs the same three steps as an
							// area selection, so a new room that is not assigned appears in the
							// left grid.
							getEvalBidRoomListByAreaId();
							refreshEvalBidRoom();
							refreshBtnStatus();
						}
					});
					dialog.setTitle("新增评标室");
					dialog.open();
				}
			}
		});
		
		complate_btn = new EButton(composite_1, SWT.NONE);
		complate_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/close.png"));
		complate_btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		complate_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				closeAction();
			}
		});
		complate_btn.setText(Messages.Button_close);
		
		Label label_2 = new Label(composite_2, SWT.SEPARATOR | SWT.VERTICAL);
		label_2.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 3));
		
		Composite composite_4 = new Composite(composite_2, SWT.NONE);
		composite_4.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/fill_bg.png"));
		composite_4.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		composite_4.setLayout(new GridLayout(1, false));
		
		CLabel lblNewLabel = new CLabel(composite_4, SWT.NONE);
		lblNewLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblNewLabel.setText("已分配评标室");
		lblNewLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/edit_input.png"));
		lblNewLabel.setFont(SWTResourceManager.getFont("宋体", 10, SWT.BOLD));
		
		Label label_6 = new Label(composite_2, SWT.SEPARATOR | SWT.HORIZONTAL);
		label_6.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label label_7 = new Label(composite_2, SWT.SEPARATOR | SWT.HORIZONTAL);
		label_7.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Composite composite_5 = new Composite(composite_2, SWT.NONE);
		composite_5.setLayout(new FillLayout(SWT.HORIZONTAL));
		composite_5.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		// Rows show only the room name in column 0; the EvaluationRoom itself is kept as item
		// data.
		evaluationRoomGrid = new Grid(composite_5, SWT.V_SCROLL);
		
		GridColumn gridColumn1 = new GridColumn(evaluationRoomGrid, SWT.NONE);
		gridColumn1.setText("New Column");
		gridColumn1.setWidth(150);
		
		Composite composite_6 = new Composite(composite_2, SWT.NONE);
		composite_6.setLayout(new FillLayout(SWT.HORIZONTAL));
		composite_6.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		existEvalBidRoomGrid = new Grid(composite_6, SWT.V_SCROLL);
		
		GridColumn gridColumn2 = new GridColumn(existEvalBidRoomGrid, SWT.NONE);
		gridColumn2.setText("New Column");
		gridColumn2.setWidth(150);

		// Must run after both grids and the combo exist, because init sets their row height and
		// fills the combo.
		init();
		return container;
	}

	private void init() {
		projectEvaluationRoomService = new ProjectEvaluationRoomService();
		evaluationRoomService = new EvaluationRoomService();
		
		evaluationRoomGrid.setItemHeight(Constants.ROW_HIGHT);
		existEvalBidRoomGrid.setItemHeight(Constants.ROW_HIGHT);
		// 评标区（数据字典 EVALUATION_AREA：值为评标区主键，名称为评标区名称）
		for (DictionaryValue area : new DictionaryValueService().getDictionaryValueList("EVALUATION_AREA")) {
			// The data key is the index the item is about to take: with two areas already added,
			// getItemCount is 2, so the code is stored under "2" and the next add creates item 2.
			// Setting the data before add keeps key and index equal.
			evaluationAreaCombo.setData(String.valueOf(evaluationAreaCombo.getItemCount()), area.getDictValueCode());
			evaluationAreaCombo.add(area.getDictValueName());
		}
		
		// 选择评标区
		evaluationAreaCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectEvaluationAreaAction();
			}
		});
		
	}
	
	/**
	 * 选择评标区
	 */
	private void selectEvaluationAreaAction() {
		// Order matters: the assigned list must load first because refreshEvalBidRoom filters by
		// the ids it collects.
		selectEvaluationAreaId = ObjectUtils.getObjString(WidgetUtils.getComboSelection(evaluationAreaCombo));
		getEvalBidRoomListByAreaId();
		refreshEvalBidRoom();
		refreshBtnStatus();
	}
	
	/**
	 * 获取已存在的评标室数据
	 */
	private void getEvalBidRoomListByAreaId() {
		// Both the grid and the id list are cleared so a switch between areas leaves no rows or
		// ids from the previous area.
		existEvalBidRoomGrid.removeAll();
		existEvalRoomIdList.clear();
		// Returns rooms already linked to this tender within the selected area; null or empty
		// leaves the right grid blank.
		List<EvaluationRoom> existEvalBidRoomList = evaluationRoomService.getProjectEvaluationRoomList(tenderId, selectEvaluationAreaId);
		if(existEvalBidRoomList != null && existEvalBidRoomList.size() > 0) {
			for(EvaluationRoom evaluationRoom : existEvalBidRoomList) {
				GridItem gridItem = new GridItem(existEvalBidRoomGrid, SWT.NONE);
				gridItem.setText(0, ObjectUtils.getObjString(evaluationRoom.getEvalRoomName()));
				gridItem.setData("evaluationRoom", evaluationRoom);
				existEvalRoomIdList.add(evaluationRoom.getId());
			}
			// Selecting the first row lets refreshBtnStatus enable the single delete button right
			// away.
			existEvalBidRoomGrid.select(0);
		}
	}
	
	/**
	 *  刷新未分配评标室列表
	 */
	private void refreshEvalBidRoom() {
		evaluationRoomGrid.removeAll();
		// The left grid is every room in the area minus assigned ids: area rooms A, B, C with B
		// assigned gives rows A and C.
		List<EvaluationRoom> evaluationRoomList = evaluationRoomService.getEvaluatoinRoomList(selectEvaluationAreaId);
		if (evaluationRoomList != null && evaluationRoomList.size() > 0) {
			for(EvaluationRoom evaluationRoom : evaluationRoomList) {
				if(existEvalRoomIdList != null && existEvalRoomIdList.contains(evaluationRoom.getId())) {
					continue;
				}
				GridItem gridItem = new GridItem(evaluationRoomGrid, SWT.NONE);
				gridItem.setText(0, ObjectUtils.getObjString(evaluationRoom.getEvalRoomName()));
				gridItem.setData("evaluationRoom", evaluationRoom);
			}
			// Preselects the first row so the single add button can be enabled; if every room was
			// filtered out, no row exists to select.
			evaluationRoomGrid.select(0);
		}
	}
	
	/**
	 * 添加评标室
	 */
	private void addEvalBidRoomAction() {
		if(!addBtn.getEnabled()) {
			return;
		}
		// Rooms are saved one at a time; a row moves to the right grid only when its save returns
		// true, so a failed save leaves it on the left.
		for(GridItem item : evaluationRoomGrid.getSelection()) {
			EvaluationRoom evaluationRoom = (EvaluationRoom) item.getData("evaluationRoom");
			if(evaluationRoom != null) {
				// 添加评标室
				ProjectEvaluationRoom projectEvaluationRoom = new ProjectEvaluationRoom();
				projectEvaluationRoom.setTenderId(tenderId);
				projectEvaluationRoom.setEvaluationRoomId(evaluationRoom.getId());
				
				if(projectEvaluationRoomService.saveOrUpdate(projectEvaluationRoom)) {
					projectEvaluationRoom.setIsPrimaryRoom("0");
					
					// 创建评标室节点
					GridItem gridItem = new GridItem(existEvalBidRoomGrid, SWT.NONE);
					gridItem.setText(item.getText());
					gridItem.setData("evaluationRoom", evaluationRoom);
					// The right grid's selection ends on the last room moved, so the delete button
					// can act on it next.
					existEvalBidRoomGrid.setSelection(new GridItem[]{gridItem});
					
					// Disposing the source row removes it from the left grid; the iteration goes
					// over the selection array returned before the loop.
					item.dispose();
				}
			}
		}
		
		// Reselects the first remaining left row so repeated adds work without a new click.
		if(evaluationRoomGrid.getItemCount() > 0) {
			evaluationRoomGrid.setSelection(0);
		}
		refreshBtnStatus();
	}
	
	/**
	 * 删除评标室
	 */
	private void delEvalBidRoomAction() {
		if(!delBtn.getEnabled()){
			return;
		}
		for(GridItem item : existEvalBidRoomGrid.getSelection()) {
			EvaluationRoom evaluationRoom = (EvaluationRoom) item.getData("evaluationRoom");
			if(evaluationRoom != null) {
				// The row moves back to the left only when the delete reports at least one removed
				// record; a count of zero leaves it assigned.
				if(projectEvaluationRoomService.deleteByTenderIdAndEvaluationRoomId(tenderId, evaluationRoom.getId()) > 0) {
					GridItem gridItem = new GridItem(evaluationRoomGrid, SWT.NONE);
					gridItem.setText(item.getText());
					gridItem.setData("evaluationRoom", evaluationRoom);
					evaluationRoomGrid.setSelection(new GridItem[]{gridItem});
					
					item.dispose();
				}
			}
		}
		
		// Keeps a right-side selection so the delete button stays enabled while rows remain.
		if(existEvalBidRoomGrid.getItemCount() > 0) {
			existEvalBidRoomGrid.setSelection(0);
		}
		refreshBtnStatus();
	}
	
	/**
	 * 全部添加评标室
	 */
	private void addAllEvalBidRoomAction() {
		if(!addAllBtn.getEnabled()) {
			return;
		}
		// 批量插入项目评标室记录
		List<ProjectEvaluationRoom> projectEvaluationRoomList = new ArrayList<ProjectEvaluationRoom>();
		for(GridItem item : evaluationRoomGrid.getItems()) {
			EvaluationRoom evaluationRoom = (EvaluationRoom) item.getData("evaluationRoom");
			if(evaluationRoom != null) {
				// 创建已添加的评标室节点
				GridItem gridItem = new GridItem(existEvalBidRoomGrid, SWT.NONE);
				gridItem.setText(item.getText());
				gridItem.setData("evaluationRoom", evaluationRoom);
				existEvalBidRoomGrid.setSelection(new GridItem[]{gridItem});
				
				 // 在项目评标室对象为批量添加做准备
				 ProjectEvaluationRoom projectEvaluationRoom = new ProjectEvaluationRoom();
				 projectEvaluationRoom.setTenderId(tenderId);
				 projectEvaluationRoom.setEvaluationRoomId(evaluationRoom.getId());
				 projectEvaluationRoomList.add(projectEvaluationRoom);
				 projectEvaluationRoom.setIsPrimaryRoom("0");
					
				 item.dispose();
			}
		}
		// 批量对象集合插入
		if(projectEvaluationRoomList.size() > 0) {
			projectEvaluationRoomService.batchSave(projectEvaluationRoomList);
		}
		
		refreshBtnStatus();
	}
	
	/**
	 * 全部删除评标室
	 */
	private void delAllEvalBidRoomAction() {
		if(!delAllBtn.getEnabled()) {
			return;
		}
		// Goes over every assigned row with one delete per room; rows whose delete returns zero
		// stay in the right grid.
		for(GridItem item : existEvalBidRoomGrid.getItems()) {
			EvaluationRoom evaluationRoom = (EvaluationRoom) item.getData("evaluationRoom");
			if(evaluationRoom != null) {
				if(projectEvaluationRoomService.deleteByTenderIdAndEvaluationRoomId(tenderId, evaluationRoom.getId()) > 0) {
					GridItem gridItem = new GridItem(evaluationRoomGrid, SWT.NONE);
					gridItem.setText(item.getText());
					gridItem.setData("evaluationRoom", evaluationRoom);
					evaluationRoomGrid.setSelection(new GridItem[]{gridItem});
					
					item.dispose();
				}
			}
		}
		refreshBtnStatus();
	}
	
	/**
	 * Starts with all four move buttons off, then enables them by grid state: a grid with rows
	 * enables its move-all button, and the single move needs a selected row too. With three left
	 * rows and none selected, add-all is on and add is off.
	 */
	private void refreshBtnStatus() {
		addAllBtn.setEnabled(false);
		addBtn.setEnabled(false);
		delBtn.setEnabled(false);
		delAllBtn.setEnabled(false);
		if(evaluationRoomGrid.getItemCount() > 0) {
			addAllBtn.setEnabled(true);
			if(evaluationRoomGrid.getSelectionCount() > 0) {
				addBtn.setEnabled(true);
			}
		}
		if(existEvalBidRoomGrid.getItemCount() > 0) {
			delAllBtn.setEnabled(true);
			if(existEvalBidRoomGrid.getSelectionCount() > 0) {
				delBtn.setEnabled(true);
			}
		}
	}
	
	/**
	 * Closing the shell ends the dialog; nothing is held back for saving.
	 */
	private void closeAction() {
		this.getShell().close();
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		// Fixed starting size in pixels, width then height.
		return new Point(557, 446);
	}
}
