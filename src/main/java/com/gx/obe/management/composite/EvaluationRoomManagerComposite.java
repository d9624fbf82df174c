/*
 * Shows the evaluation rooms assigned to one tender project in a Grid and offers three link
 * actions: manage rooms through a dialog, delete the selected room, and mark the selected room as
 * the primary one. The tender id is read once from the parent's "tenderProjectEntity" data, and
 * every service call is keyed by it or by the selected room's id. Each grid row carries its
 * ProjectEvaluationRoom under the data key "projectEvaluationRoom". Selecting a row copies that
 * entity into curEvaluationRoom and turns the delete and set-primary links on or off, and the
 * action methods check those states before doing anything. Changes are saved through
 * ProjectEvaluationRoomService and then shown in the rows.
 */
package com.gx.obe.management.composite;

import com.gx.obe.business.entity.ProjectEvaluationRoom;
import com.gx.obe.components.core.Constants;
import com.gx.obe.management.dialog.SetEvalBidRoomDialog;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.evaluation.EvaluationRoom;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.ProjectEvaluationRoomService;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridColumnGroup;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.grid.listener.GridSelectionListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.ImageResolver;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 评标室设置主区域面板
 * 
 */
public class EvaluationRoomManagerComposite extends Composite {
	/**
	 * Created in init, which runs at the end of the constructor after the grid exists; the first
	 * refreshEvaluationRoom call depends on it being set.
	 */
	private ProjectEvaluationRoomService projectEvaluationRoomService;
	/**
	 * Empty string when the parent has no "tenderProjectEntity" data; it is passed unchanged to
	 * the list query and to the manage dialog.
	 */
	private String tenderId;
	/**
	 * Entity of the selected row, recomputed by selectEvaluationAction on each selection; null
	 * means no row is selected, which the delete and set-primary actions treat as nothing to do.
	 */
	private ProjectEvaluationRoom curEvaluationRoom;
	private Grid evaluationRoom; // 评标室列表
	private ELink add_evaluation; // 添加评标室
	private ELink del_evaluation; // 删除评标室
	private ELink config_main; // 设置主评标室
	/**
	 * Keeps the images it loads for rows, such as the primary-room marker, until disposite is
	 * called when this composite is disposed.
	 */
	private ImageResolver imageResolver = new ImageResolver(); // 主评标室标识图标
	
	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public EvaluationRoomManagerComposite(Composite parent, int style) {
		super(parent, style);
		LogUtils.logClass(EvaluationRoomManagerComposite.class);
		// Releasing the resolver here ties the lifetime of every row image to this composite, so
		// marker images stay valid while rows show them.
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				// 资源释放
				imageResolver.disposite();
			}
		});
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.verticalSpacing = 0;
		setLayout(gridLayout);
		
		// Read before init so that refreshEvaluationRoom can query by it; a missing entity gives
		// "" rather than null.
		this.tenderId = parent.getData("tenderProjectEntity") != null ? ((TenderProjectEntity) parent.getData("tenderProjectEntity"))
				.getId()
				: "";
		Composite composite = new Composite(this, SWT.NONE);
		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.marginHeight = 0;
		gl_composite.marginWidth = 0;
		composite.setLayout(gl_composite);
		composite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false,
				1, 1));
		composite.setBackgroundImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/bg_searchBar.png"));
		composite.setBackgroundMode(SWT.INHERIT_FORCE);

		Composite composite_2 = new Composite(composite, SWT.NONE);
		composite_2.setBackground(SWTResourceManager.getColor(255, 255, 255));
		composite_2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
				false, 1, 1));
		// Three equal-width columns, one for each action link.
		composite_2.setLayout(new GridLayout(3, true));
		// 管理评标室
		add_evaluation =new ELink(composite_2, SWT.NONE);
		add_evaluation.setImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/btn/blue/add.png"));
		add_evaluation.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		// Actions fire on mouse up; each handler checks its own link's enabled state, so clicking
		// a disabled link does nothing.
		add_evaluation.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				addEvaluationRoom();
			}
		});
		add_evaluation.setText("管理评标室");
		// 删除评标室
		del_evaluation = new ELink(composite_2, SWT.NONE);
		del_evaluation.setImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/btn/blue/delete.png"));
		del_evaluation.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		del_evaluation.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				deleteEvaluationRoom();
			}
		});
		del_evaluation.setText("删除评标室");
		// 设置主评标室
		config_main = new ELink(composite_2, SWT.NONE);
		config_main.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		config_main.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				setMainArea();
			}
		});
		config_main.setText("设置主评标室");

		Composite composite_1 = new Composite(this, SWT.NONE);
		GridLayout gl_composite_1 = new GridLayout(1, false);
		gl_composite_1.marginHeight = 1;
		gl_composite_1.marginWidth = 1;
		composite_1.setLayout(gl_composite_1);
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
				1, 1));
		// The gray outer composite with a 1-pixel margin around the white inner one draws a thin
		// border around the grid.
		composite_1.setBackground(SWTResourceManager.getColor(211, 211, 211));

		Composite composite_3 = new Composite(composite_1, SWT.NONE);
		GridLayout gl_composite_3 = new GridLayout(1, false);
		gl_composite_3.marginHeight = 1;
		gl_composite_3.marginWidth = 1;
		composite_3.setLayout(gl_composite_3);
		composite_3.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
				1, 1));
		composite_3.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));

		evaluationRoom = new Grid(composite_3, SWT.V_SCROLL | SWT.H_SCROLL);
		evaluationRoom.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
				1, 1));
		evaluationRoom.setHeaderVisible(true);

		// Column indexes used by setText and setImage: 0 is the row number, 1 the room name plus
		// primary marker image, 2 the room type.
		GridColumn gridColumn = new GridColumn(evaluationRoom, SWT.CENTER);
		gridColumn.setText("编号");
		gridColumn.setMaxmumWidth(50);
		gridColumn.setMinimumWidth(40);

		GridColumn gridColumn_1 = new GridColumn(evaluationRoom, SWT.NONE);
		gridColumn_1.setText("评标室名称");
		gridColumn_1.setMinimumWidth(100);
		gridColumn_1.setMaxmumWidth(200);
		gridColumn_1.setWordWrap(true);

		GridColumn gridColumn_2 = new GridColumn(evaluationRoom, SWT.CENTER);
		gridColumn_2.setText("评标室类型");
		gridColumn_2.setWidth(80);
		gridColumn_2.setMaxmumWidth(80);

		GridColumn gridColumn_3 = new GridColumn(evaluationRoom, SWT.CENTER);
		gridColumn_3.setText("评标区名称");
		gridColumn_3.setMaxmumWidth(250);
		gridColumn_3.setMinimumWidth(100);
		gridColumn_3.setWordWrap(true);
		
		GridColumn gridColumn_4 = new GridColumn(evaluationRoom, SWT.NONE);
		gridColumn_4.setText("评标区地址");
		gridColumn_4.setMinimumWidth(150);
		gridColumn_4.setWordWrap(true);

		// Groups the two access-control columns, which end up at indexes 5 and 6.
		GridColumnGroup gridColumnGroup_1 = new GridColumnGroup(evaluationRoom,
				SWT.NONE);
		gridColumnGroup_1.setText("门禁系统");

		GridColumn gridColumn_5 = new GridColumn(gridColumnGroup_1, SWT.CENTER);
		gridColumn_5.setText("IP");
		gridColumn_5.setWidth(120);
		gridColumn_5.setMaxmumWidth(120);

		GridColumn gridColumn_6 = new GridColumn(gridColumnGroup_1, SWT.CENTER);
		gridColumn_6.setText("端口");
		gridColumn_6.setWidth(50);
		gridColumn_6.setMaxmumWidth(60);
		
		// This empty row lasts only until init calls refreshEvaluationRoom, whose removeAll clears
		// it.
		GridItem gridItem = new GridItem(evaluationRoom, SWT.NONE);
		gridItem.setText("");
		
		// Trailing column at index 7 with an empty header.
		GridColumn gridColumnNull = new GridColumn(evaluationRoom, SWT.NONE);
		gridColumnNull.setText("");
		gridColumnNull.setMinimumWidth(150);
		gridColumnNull.setWordWrap(true);
		
		// Must run last, because init fills and wires the grid built above.
		this.init();
	}

	/**
	 * 初始化
	 */
	private void init(){
		this.projectEvaluationRoomService = new ProjectEvaluationRoomService();
		this.evaluationRoom.setItemHeight(Constants.ROW_HIGHT);
		this.evaluationRoom.setAutoHeight(true);
		this.evaluationRoom.setAutoWidth(true);
		// 加载评标室列表
		this.refreshEvaluationRoom();
		// 点击评标室事件监听
		this.evaluationRoom.addListener(SWT.Selection, new GridSelectionListener(){
			@Override
			public void leftMouseButtonDown(GridItem item) {
				selectEvaluationAction();
			}
		});
	}
	
	/**
	 * 加载评标室列表
	 */
	private void refreshEvaluationRoom(){
		// Clearing first makes each call rebuild the list instead of appending to it; a null or
		// empty result from the service leaves the grid empty.
		this.evaluationRoom.removeAll();
		List<ProjectEvaluationRoom> projectEvaluationRoomList = this.projectEvaluationRoomService.getProjectEvalRoomList(tenderId);
		if(projectEvaluationRoomList != null && projectEvaluationRoomList.size() > 0){
			// Row numbers are 1-based and follow the service's list order, e.g. three rooms are
			// numbered 1, 2, 3.
			int index = 1;
			for(ProjectEvaluationRoom projectEvaluationRoom : projectEvaluationRoomList){
				GridItem gridItem = new GridItem(this.evaluationRoom, SWT.NONE);
				gridItem.setText(0, ObjectUtils.getObjString(index));
				this.setEvaluationRoomInfo(gridItem, projectEvaluationRoom);
				index++;
			}
		}
	}

	/**
	 * 设置评标室信息
	 * @param gridItem
	 * @param projectEvaluationRoom
	 */
	private void setEvaluationRoomInfo(GridItem gridItem, ProjectEvaluationRoom projectEvaluationRoom){
		// Only the name, type and primary marker are written. When the entity has no EvalBidRoom
		// those cells stay blank, but the row still stores the entity, so it can be selected,
		// deleted or made primary.
		EvaluationRoom evaluationRoom = projectEvaluationRoom.getEvalBidRoom(); // 评标室
		if(evaluationRoom != null){
			gridItem.setText(1, ObjectUtils.getObjString(evaluationRoom.getEvalRoomName())); // 评标室名称
			// 评标室类型
			gridItem.setText(2, ObjectUtils.equals(evaluationRoom.getEvalRoomType(), "00") ? "异地" : "本地");
			// 是否主评标室
			if(StringUtils.equals("1", projectEvaluationRoom.getIsPrimaryRoom())){
				gridItem.setImage(1, this.imageResolver.loadImage("com.gx.obe.common.icons", "icons/video.png"));
			}else{
				gridItem.setImage(1, null);
			}
		}
		gridItem.setData("projectEvaluationRoom", projectEvaluationRoom);
	}
	
	/**
	 * 选择事件处理方法
	 */
	private void selectEvaluationAction(){
		// Cleared first so that an empty selection or a disposed grid leaves no stale entity
		// behind.
		this.curEvaluationRoom = null;
		if(this.evaluationRoom != null && !this.evaluationRoom.isDisposed() && this.evaluationRoom.getSelectionCount() > 0){
			this.curEvaluationRoom = (ProjectEvaluationRoom)this.evaluationRoom.getSelection()[0].getData("projectEvaluationRoom");
		}
		// Both links are disabled and then re-enabled by rule: delete for any selected row,
		// set-primary only when the row's isPrimaryRoom is exactly "0", so null or "1" keeps it
		// off.
		this.del_evaluation.setEnabled(false);
		this.config_main.setEnabled(false);
		if(this.curEvaluationRoom != null){
			this.del_evaluation.setEnabled(true);
			if(ObjectUtils.equals(this.curEvaluationRoom.getIsPrimaryRoom(), "0")){
				this.config_main.setEnabled(true);
			}
		}
	}
	
	/**
	 * 添加评标室
	 */
	private void addEvaluationRoom(){
		if(!this.add_evaluation.getEnabled()){return;}
		SetEvalBidRoomDialog dialog = new SetEvalBidRoomDialog(this.getShell(), this.tenderId);
		dialog.setTitle("管理评标室");
		dialog.open();
		// Reloads from the service once open returns, so changes made through the dialog appear in
		// the grid.
		this.refreshEvaluationRoom();
	}
	
	/**
	 * 删除评标室
	 */
	private void deleteEvaluationRoom(){
		if(!this.del_evaluation.getEnabled()){return;}
		if(this.curEvaluationRoom == null){return;}
		boolean confirmDelete = MessageDialog.openConfirm(this
				.getShell(), "确认要删除当前评标室吗？");
		if(confirmDelete){
			// The row is removed only when the service reports success; a refused delete leaves
			// the grid, selection and curEvaluationRoom as they were.
			boolean isDeleted = this.projectEvaluationRoomService.deleteById(this.curEvaluationRoom.getId());
			if(isDeleted){
				GridItem gridItem = this.evaluationRoom.getSelection()[0];
				gridItem.dispose();
				int selectIndex = this.evaluationRoom.getSelectionIndex(); // 选中行行号
				int index = 1;
				
				// When the deleted row was the last one, the grid is left empty and the call below
				// disables both links. Otherwise the remaining rows are renumbered from 1 and then
				// rebuilt from the service.
				if(this.evaluationRoom.getItemCount() > 0){
					if(selectIndex <= this.evaluationRoom.getItemCount()){ // 选中最底部一行
						this.evaluationRoom.setSelection(this.evaluationRoom.getItemCount() - 1);
					}else{ // 仍选中原行号
						this.evaluationRoom.setSelection(selectIndex);
					}
					// 更新编号
					for(GridItem item : this.evaluationRoom.getItems()){
						item.setText(0, ObjectUtils.getObjString(index++));
					}
					this.refreshEvaluationRoom();
				}
				// Recomputes curEvaluationRoom and both links' states from whatever row is now
				// selected.
				this.selectEvaluationAction();
			}
		}
	}
	
	/**
	 * 设置主评标室
	 */
	private void setMainArea(){
		if(!this.config_main.getEnabled()){return;}
		if(this.curEvaluationRoom == null) return;
		if (ObjectUtils.equals(this.curEvaluationRoom.getIsPrimaryRoom(), "0")){
			boolean isSuccess = false;
			GridItem selectItem = this.evaluationRoom.getSelection()[0];
			// 清除原主评标室信息
			for(GridItem gridItem : this.evaluationRoom.getItems()){
				ProjectEvaluationRoom projectEvaluationRoom = (ProjectEvaluationRoom)gridItem.getData("projectEvaluationRoom");
				if(projectEvaluationRoom != null && ObjectUtils.equals(projectEvaluationRoom.getIsPrimaryRoom(), "1")){
					projectEvaluationRoom.setIsPrimaryRoom("0");
					isSuccess = this.projectEvaluationRoomService.updateAssignProperty(
							projectEvaluationRoom,	new String[] { "id", "isPrimaryRoom" });
					if (isSuccess){
						gridItem.setData("projectEvaluationRoom", projectEvaluationRoom);
						gridItem.setImage(1, null);
						break;
					}
				}
			}
			// Promotes the selected room the same way, saving only id and isPrimaryRoom. isSuccess
			// is overwritten here, so only this save decides whether the row shows the marker and
			// set-primary is turned off.
			this.curEvaluationRoom.setIsPrimaryRoom("1");
			isSuccess = this.projectEvaluationRoomService.updateAssignProperty(
					this.curEvaluationRoom,	new String[] { "id", "isPrimaryRoom" });
			if (isSuccess){
				selectItem.setData("projectEvaluationRoom", this.curEvaluationRoom);
				selectItem.setImage(1, this.imageResolver.loadImage("com.gx.obe.common.icons", "icons/video.png"));
				this.config_main.setEnabled(false);
			}
		}
	}
	
	
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	
}
