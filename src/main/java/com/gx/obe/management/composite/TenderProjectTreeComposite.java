/*
 * Fills a two-column tree grid (number, name) with the current user's tender projects, placing
 * sub-packages under their parent project, and leaves out the entry whose id equals tenderId. Each
 * row stores its TenderProjectEntity under "tenderProjectEntity". A left mouse press and the
 * initial load both pass the selected row's entity to the callback's reflashTemplate. One
 * ImageResolver loads all icons and is released when the widget is disposed.
 */
package com.gx.obe.management.composite;

import com.gx.obe.common.callback.TemplateSelectionCallBack;
import com.gx.obe.components.core.Constants;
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
import org.eclipse.swt.core.ImageResolver;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class TenderProjectTreeComposite extends Composite {
	private Grid projectGrid;
	private GridColumn tenderNoColumn;

	private ImageResolver imageResolver = new ImageResolver();
	private Image projectImage;
	private Image singleProjectImage;
	private Image subPackageImage;
	private TenderProjectService tenderProjectService;
	/**
	 * Loaded lazily the first time any entry has phase type "00".
	 */
	private Image phaseTypeImage;
	private TemplateSelectionCallBack callBack;
	/**
	 * Id of the project or package to leave out; null leaves nothing out.
	 */
	private String tenderId;
	
	public TenderProjectTreeComposite(Composite parent, int style,TemplateSelectionCallBack callBack,String tenderId) {
		super(parent, style);
		LogUtils.logClass(TenderProjectTreeComposite.class);
		this.callBack = callBack;
		this.tenderId = tenderId;
		// Releases every image loaded through imageResolver together with this widget.
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				imageResolver.disposite();
			}
		});
		setLayout(new FillLayout(SWT.HORIZONTAL));

		Composite composite = new Composite(this, SWT.NONE);
		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.verticalSpacing = 0;
		gl_composite.horizontalSpacing = 0;
		gl_composite.marginHeight = 0;
		gl_composite.marginWidth = 0;
		composite.setLayout(gl_composite);

		projectGrid = new Grid(composite, SWT.H_SCROLL | SWT.V_SCROLL);
		projectGrid.setHeaderVisible(true);
		projectGrid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
				1, 1));

		tenderNoColumn = new GridColumn(projectGrid, SWT.NONE);
		tenderNoColumn.setText("编号");
		tenderNoColumn.setWordWrap(true);
		tenderNoColumn.setWidth(50);

		GridColumn gridColumn = new GridColumn(projectGrid, SWT.NONE);
		gridColumn.setText(Messages.Name);
		gridColumn.setWidth(120);
		gridColumn.setWordWrap(true);

		// Must follow column creation, since init turns tenderNoColumn into the tree column.
		init();
	}

	private void init() {
		tenderProjectService = new TenderProjectService();
		projectImage = imageResolver.loadImage("com.gx.obe.common.icons",
				"icons/project_parent.png");
		subPackageImage = imageResolver.loadImage("com.gx.obe.common.icons",
				"icons/project_package.png");
		singleProjectImage = imageResolver.loadImage("com.gx.obe.common.icons",
				"icons/project_project.png");
		projectGrid.setItemHeight(30);
		projectGrid.setAutoWidth(true);
		projectGrid.setAutoHeight(true);
		tenderNoColumn.setShowTreeTogglePic(false);
		// Tree column, so packages indent under their project; the expand toggle picture is
		// hidden.
		tenderNoColumn.setTree(true);
		projectGrid.addListener(SWT.Selection,new GridSelectionListener(){
			@Override
			public void leftMouseButtonDown(GridItem item) {
				selectTenderProjectAction();
			}
		});
		
		refreshTenderProjectTree();
	}
	/**
	 * Outer loop takes only top-level entries, those with an empty parentId; for each, the inner
	 * loop rescans the whole list for its packages. A package whose parent is absent from the list
	 * is never shown.
	 */
	private void refreshTenderProjectTree(){
		List<TenderProjectEntity> tenderProjectList = tenderProjectService.getTenderProjectList(Constants.USER.getId());
		
		if(tenderProjectList != null){
			for(TenderProjectEntity tenderProjectEntity : tenderProjectList){
				if(StringUtils.isEmpty(tenderProjectEntity.getParentId()) && (tenderId == null || !tenderId.equals(tenderProjectEntity.getId()))){
					GridItem gridItem = new GridItem(projectGrid, SWT.NONE);
					gridItem.setText(0, tenderProjectEntity.getTenderNo());
					gridItem.setText(1, tenderProjectEntity.getTenderName());
					if(tenderProjectEntity.getPhaseType() != null && tenderProjectEntity.getPhaseType().equals("00")){
						if(phaseTypeImage == null){
							phaseTypeImage = imageResolver.loadImage("com.gx.obe.common.icons",
									"icons/phase_type.png");
						}
						gridItem.setImage(1, phaseTypeImage);
					}
					int childCount = 0;
					GridItem curTenderItem = null;
					for(TenderProjectEntity subPackage : tenderProjectList){
						if(StringUtils.isNotEmpty(subPackage.getParentId()) && subPackage.getParentId().equals(tenderProjectEntity.getId())){
							GridItem subPackGridItem = new GridItem(gridItem, SWT.NONE);
							subPackGridItem.setText(0, subPackage.getTenderNo());
							subPackGridItem.setData("tenderProjectEntity", subPackage);
							subPackGridItem.setText(1, subPackage.getTenderName());
							childCount++;
							subPackGridItem.setImage(0, subPackageImage);
							// The matching package is remembered and removed only after counting,
							// so childCount still includes it.
							if(tenderId != null && tenderId.equals(subPackage.getId())){
								curTenderItem = subPackGridItem;
							}
							if(subPackage.getPhaseType() != null && subPackage.getPhaseType().equals("00")){
								if(phaseTypeImage == null){
									phaseTypeImage = imageResolver.loadImage("com.gx.obe.common.icons",
											"icons/phase_type.png");
								}
								subPackGridItem.setImage(1, phaseTypeImage);
							}
						}
					}
					// Example: a project with 3 packages, one of them excluded, keeps childCount 3
					// on the entity and shows 2 packages. A project whose only package is excluded
					// has childCount 1, so both rows are disposed and the project disappears.
					tenderProjectEntity.setChildrenCount(childCount);
					gridItem.setData("tenderProjectEntity", tenderProjectEntity);
					if(curTenderItem != null && childCount == 1){
						curTenderItem.dispose();
						gridItem.dispose();
					}else if(curTenderItem != null){
						curTenderItem.dispose();
					}
					// The parent row may already be disposed by the branch above.
					if(!gridItem.isDisposed()){
						if(childCount >0){
							gridItem.setExpanded(true);
							gridItem.setImage(0, projectImage);
						}else{
							gridItem.setImage(0, singleProjectImage);
						}
					}
				}
			}
		}
		// Default selection: if the first project has packages, index 1 is chosen, which with the
		// row expanded is its first package; otherwise the first row itself.
		if(projectGrid.getItemCount() > 0){
			if(projectGrid.getItem(0).getItemCount() > 0){
				projectGrid.setSelection(1);
			}else{
				projectGrid.setSelection(0);
			}
		}
		// Safe on an empty grid, because the method below returns when nothing is selected.
		selectTenderProjectAction();
	}
	/**
	 * Uses only the first selected row and skips the call when no callback was given.
	 */
	private void selectTenderProjectAction(){
		if(projectGrid.getSelectionCount() > 0){
			TenderProjectEntity selectTenderProject = (TenderProjectEntity) projectGrid.getSelection()[0].getData("tenderProjectEntity");
			if(callBack != null){
				callBack.reflashTemplate(selectTenderProject);
			}
		}
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
