/*
 * Shows a two-column tree grid (number, name) of the tender projects returned by
 * TenderProjectService.getTenderProjectByExpert and reports the chosen row's entity through a
 * CallBack. Sub-packages are nested under the project whose id matches their parentId. The current
 * project, read from the parent widget's "tenderProjectEntity" data, is left out. After the grid
 * is filled, the first row is selected, or that row's first child if it has children, and each
 * click reports the selection again. Because the tree is built before any callback exists,
 * setCallBack re-sends the current selection.
 */
package com.gx.obe.management.composite;

import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.TenderProjectService;

import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.grid.listener.GridSelectionListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.ImageResolver;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 多项目专家抽取
 */
public class ExpertImportProjectListComposite extends Composite {
	private Grid projectGrid;
	private GridColumn tenderNoColumn;
	/**
	 * Null when the parent carries no such data; then no project is excluded from the tree.
	 */
	private TenderProjectEntity tenderProjectEntity;//当前招标项目实体
	/**
	 * Loads every icon used here; it is released in the dispose listener.
	 */
	private ImageResolver imageResolver = new ImageResolver();
	private Image projectImage;
	private Image singleProjectImage;
	private Image subPackageImage;
	private TenderProjectService tenderProjectService;
	private CallBack callBack;
	private SelectTenderProjectExpertListener addSelectTenderProjectExpertListener;
	/**
	 * Loaded the first time any row has phase type "00", then reused for all later rows.
	 */
	private Image phaseTypeImage;
	

	public ExpertImportProjectListComposite(Composite parent, int style) {
		super(parent, style);
		LogUtils.logClass(ExpertImportProjectListComposite.class);
		// Releases the images loaded through imageResolver when this composite is disposed.
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				imageResolver.disposite();
			}
		});
		setLayout(new FillLayout(SWT.HORIZONTAL));

		// Must be read before init(), because refreshTenderProjectTree uses its id to hide the
		// current project and its row.
		tenderProjectEntity = (TenderProjectEntity) parent.getData("tenderProjectEntity");//获取当前招标项目实体

		Composite composite = new Composite(this, SWT.NONE);
		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.verticalSpacing = 0;
		gl_composite.horizontalSpacing = 0;
		gl_composite.marginHeight = 0;
		gl_composite.marginWidth = 0;
		composite.setLayout(gl_composite);
		
		projectGrid = new Grid(composite, SWT.H_SCROLL | SWT.V_SCROLL);
		projectGrid.setHeaderVisible(true);
		projectGrid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

	    // Column 0 becomes the tree column in init(), so sub-package rows indent under it.
	    tenderNoColumn = new GridColumn(projectGrid, SWT.NONE);
	    tenderNoColumn.setText("编号");//标段编号
	    tenderNoColumn.setWordWrap(true);
	    tenderNoColumn.setWidth(50);
	    
		GridColumn gridColumn = new GridColumn(projectGrid, SWT.NONE);
		gridColumn.setText(Messages.Name);//标段名称
		gridColumn.setWidth(120);
		gridColumn.setWordWrap(true);
		
		// Runs last because it configures tenderNoColumn and adds rows to the grid built above.
		init();
	}

	private void init() {
		tenderProjectService = new TenderProjectService();
		projectImage = imageResolver.loadImage("com.gx.obe.common.icons", "icons/project_parent.png");//总项目icon
		subPackageImage = imageResolver.loadImage("com.gx.obe.common.icons", "icons/project_package.png");//子包项目icon
		singleProjectImage = imageResolver.loadImage("com.gx.obe.common.icons", "icons/project_project.png");//项目icon
		projectGrid.setItemHeight(30);//设置Row的高度    
	    projectGrid.setAutoWidth(true);
	    projectGrid.setAutoHeight(true); 

	    tenderNoColumn.setShowTreeTogglePic(false);
	    tenderNoColumn.setTree(true);//设置树形结构
	    
	    //单击事件
		projectGrid.addListener(SWT.Selection, new GridSelectionListener() {
			@Override
			public void leftMouseButtonDown(GridItem item) {
				selectTenderProjectAction();
			}
		});
		// No callback is set yet, so the selection made inside this call reaches no one until
		// setCallBack runs.
		refreshTenderProjectTree();
	}

	/**
	 * Every listed entity except the current one gets a top-level row, including entities that
	 * also have a parentId. For each row, the whole list is scanned again for children, so the
	 * work grows with the square of the list size.
	 */
	private void refreshTenderProjectTree() {
		String tenderId = tenderProjectEntity!=null?tenderProjectEntity.getId():null;
		List<TenderProjectEntity> tenderProjectList = tenderProjectService.getTenderProjectByExpert();
		if (tenderProjectList != null) {
			int childCount;
			GridItem curTenderItem;
			for (TenderProjectEntity tenderProjectEntity : tenderProjectList) {
				if (tenderId!=null&&tenderId.equals(tenderProjectEntity.getId())) {//若项目id不为空，且与当前项目id相同，则跳过
					continue;
				}
				GridItem gridItem = new GridItem(projectGrid, SWT.NONE);
				
				gridItem.setText(0, tenderProjectEntity.getTenderNo());//项目编号
				gridItem.setText(1, tenderProjectEntity.getTenderName());//项目名称
				if (tenderProjectEntity.getPhaseType()!=null&&tenderProjectEntity.getPhaseType().equals("00")) {
						if (phaseTypeImage==null) {//分期项目，则在项目名称前添加分期图标
							phaseTypeImage = imageResolver.loadImage("com.gx.obe.common.icons", "icons/phase_type.png");
						}
						gridItem.setImage(1, phaseTypeImage);
				}
				// Reset for each top-level row so that counts and the matched current sub-package
				// do not carry over.
				curTenderItem = null;
				childCount = 0;
				for (TenderProjectEntity subPackage : tenderProjectList) {//子包项目
					if (StringUtils.isNotEmpty(subPackage.getParentId()) && subPackage.getParentId().equals(tenderProjectEntity.getId())) {
						GridItem subPackGridItem = new GridItem(gridItem, SWT.NONE);
						subPackGridItem.setText(0, subPackage.getTenderNo());
						// Child rows carry their own entity, so clicking a sub-package reports the
						// sub-package rather than its parent.
						subPackGridItem.setData("tenderProjectEntity",subPackage);
						subPackGridItem.setText(1, subPackage.getTenderName());
						childCount++;
						subPackGridItem.setImage(0, subPackageImage);//子包项目图标
						// Remembers the row of the current project when it is a sub-package, so it
						// can be removed below.
						if (tenderId != null && tenderId.equals(subPackage.getId())) {
							curTenderItem = subPackGridItem;
						}
						if (subPackage.getPhaseType()!=null&&subPackage.getPhaseType().equals("00")) {//分期子包项目，则在子包项目名称前添加分期图标
								if (phaseTypeImage==null) {
									phaseTypeImage = imageResolver.loadImage("com.gx.obe.common.icons", "icons/phase_type.png");
								}
								subPackGridItem.setImage(1, phaseTypeImage);
						}
					}
				}
				// The count includes the current sub-package even though its row is removed below.
				tenderProjectEntity.setChildrenCount(childCount);
				gridItem.setData("tenderProjectEntity",tenderProjectEntity);
				// Example: for a project with two sub-packages, one of which is current,
				// childCount is 2 and only the current row is removed. If the project's only
				// sub-package is current, both that child row and the parent row are removed.
				if (curTenderItem != null && childCount == 1) {
					curTenderItem.dispose();
					gridItem.dispose();
				} else if (curTenderItem != null) {
					curTenderItem.dispose();
				}

				// Skips parent rows disposed above. The icon choice uses childCount, which still
				// counts a removed current sub-package.
				if (!gridItem.isDisposed()) {
					if (childCount > 0) {//项目下存在子包项目，则项目自动展开，且图标变为父项目
						gridItem.setExpanded(true);
						gridItem.setImage(0, projectImage);
					} else {
						gridItem.setImage(0, singleProjectImage);
					}
				}
			}
		}
			
		if (projectGrid.getItemCount()>0) {
			if (projectGrid.getItem(0).getItemCount()>0) {//自动展开后，选中子包项目的第一条
				// The first project was expanded, so index 1 is its first child row.
				projectGrid.setSelection(1);
			}else {
				projectGrid.setSelection(0);//选中项目的第一条
			}
		}
		selectTenderProjectAction();//选中整理项目后的某一项目/子包项目
	}
	
	/**
	 * Sends the entity stored on the first selected row. Nothing is sent when no row is selected
	 * or no callback is set.
	 */
	private void selectTenderProjectAction() {
		if (projectGrid.getSelectionCount() > 0) {
                 GridItem gridItem = projectGrid.getSelection()[0];
                 TenderProjectEntity selectTenderProject = (TenderProjectEntity) gridItem.getData("tenderProjectEntity");
                 if(callBack!=null) {     
                 callBack.callBackObject(selectTenderProject);//通过回调返回被选中的项目
                 }
			
		}
	}
	
	interface SelectTenderProjectExpertListener {
		/**
		 * 选择/去除招标项目
		 * @param selectTenderProjectExpert
		 * @param selected - true:选择 false: 不选择
		 */
		void selectTenderProject(TenderProjectEntity selectTenderProjectExpert, boolean selected);
	}
	
	
	/**
	 * Empty override turns off SWT's subclass check so this class can extend Composite.
	 */
	@Override
	protected void checkSubclass() {
	}

	public CallBack getCallBack() {
		return callBack;
	}

	/**
	 * Sends the selection made during construction to the new callback at once.
	 */
	public void setCallBack(CallBack callBack) {
		this.callBack = callBack;
		selectTenderProjectAction();

	}
}
