/*
 * Copies the current evaluation factor's price-score formula (computerParams) to other factors the
 * user checks in a tree grid. When the dialog area is built, factors are loaded on a background
 * thread with the "02" argument, and the grid is then filled on the UI thread. The current factor
 * is skipped, and only leaf factors whose score equals the current factor's score can be checked.
 * Leaf rows are indexed by factor id in gridItemMap. Confirming submits one update per checked id
 * to a pool of at most five threads, and each result is posted back to the UI thread to mark its
 * row.
 */
package com.gx.obe.management.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.widget.thread.MyRunnable;
import com.gx.obe.common.widget.thread.SyncThread;
import com.gx.obe.components.core.Constants;
import com.gx.obe.components.core.I18N;
import com.gx.obe.http.json.JsonUtil;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.BigDecimalUtils;
import com.gx.obe.util.utils.CollectionUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.listener.WebBoolearListener;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.evaluation.EvaluationFactorService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;
import com.gx.utils.ActionLogUtils;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.utils.GridUtils;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.core.widgets.ELabel;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * 
 * 批量应用价格得分公式
 *
 */
public class ApplyToOtherFactorComputerDialog extends EDialog {
	private Grid       grid;
	private ELabel     tipsLabel;
	private EButton    applyToBtn;
	// 招标项目
	private TenderProjectEntity   tenderProject;
	/**
	 * Supplies the formula that is copied and the score every leaf row is compared against; its id
	 * is excluded from the grid at every tree level.
	 */
	private EvaluationFactor      curFactor;//当前指标
	private List<EvaluationFactor> evaluationFactorList;
	/**
	 * Maps each leaf factor id to its row; it is built while filling the grid and read inside
	 * syncExec blocks by the update tasks to find the row to mark.
	 */
	private Map<String,GridItem> gridItemMap;
	// 标段名称
	private String     tenderPackName;
	/**
	 * Created anew on each confirm; the dispose listener stops it if the dialog closes while
	 * updates are still running.
	 */
	private ExecutorService        executorService;
	private TenderProjectService   tenderProjectService;
	private EvaluationStepService  evaluationStepService;
	private EvaluationFactorService evaluationFactorService;

	/**
	 * Only stores the arguments; the widgets and the data load come later, when createDialogArea
	 * runs.
	 */
	public ApplyToOtherFactorComputerDialog(Shell parentShell, TenderProjectEntity tenderProject, EvaluationFactor curFactor) {
		super(parentShell);
		setTitle("批量应用价格得分公式");
		this.tenderProject = tenderProject;
		this.curFactor     = curFactor;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				// The pool is null until the user confirms at least once, so nothing is stopped in
				// that case; shutdownNow interrupts running tasks and drops queued ones.
				if(executorService != null){
					executorService.shutdownNow();
				}
			}
		});
		GridLayout gl_container = new GridLayout(1, false);
		gl_container.marginHeight = 0;
		gl_container.marginWidth = 0;
		container.setLayout(gl_container);

		Composite composite = new Composite(container, SWT.NONE);
		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.marginWidth = 0;
		gl_composite.marginHeight = 0;
		gl_composite.verticalSpacing = 0;
		composite.setLayout(gl_composite);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Composite composite_1 = new Composite(composite, SWT.NONE);
		GridLayout gl_composite_1 = new GridLayout(1, false);
		gl_composite_1.verticalSpacing = 0;
		composite_1.setLayout(gl_composite_1);
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));	

		// Holds the select-all, invert and clear links in one row of three columns, aligned to the
		// right above the grid.
		Composite opComposite  = new Composite(composite_1, SWT.NONE);
		opComposite.setLayout(new GridLayout(3, false));
		opComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));

		ELink checkAllLink = new ELink(opComposite, SWT.NONE);
		checkAllLink.setText(Messages.Button_selectAll);
		checkAllLink.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/select_all.png"));
		checkAllLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Column 0 is the check column; the boolean is the checked state written to the
				// rows.
				GridUtils.checkAll(grid, 0, true);
			}
		});

		ELink checkBackLink = new ELink(opComposite, SWT.NONE);
		checkBackLink.setText(Messages.Button_selectInvert);
		checkBackLink.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/switch.png"));
		checkBackLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				GridUtils.checkAllBack(grid, 0);
			}
		});

		ELink cancelLink = new ELink(opComposite, SWT.NONE);
		cancelLink.setText(Messages.Button_cancel);
		cancelLink.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/disselect_all.png"));
		cancelLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				GridUtils.checkAll(grid, 0, false);
			}
		});

		//table
		Composite composite_4 = new Composite(composite_1, SWT.NONE);
		GridLayout gl_composite_4 = new GridLayout(1, false);
		gl_composite_4.marginHeight = 0;
		gl_composite_4.marginWidth = 0;
		composite_4.setLayout(gl_composite_4);
		composite_4.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grid = new Grid(composite_4, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		grid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grid.setHeaderVisible(true);
		grid.setAutoHeight(true);
		grid.setAutoWidth(true);
		grid.setItemHeight(Constants.ROW_HIGHT);
		// A click on the check box itself (detail SWT.CHECK) is left to the grid; a click anywhere
		// else on the row flips column 0, so the whole row acts as the toggle.
		grid.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event){
				if(event.detail != SWT.CHECK){ //不是点的checked
					GridItem item = (GridItem)event.item;
					item.setChecked(0, !item.getChecked(0));
				}
			}
		});
		// Column order is fixed: 0 check, 1 factor name (tree column), 2 same score, 3 formula
		// already set; the rest of the class addresses cells by these indexes.
		GridColumn checkColumn = new GridColumn(grid, SWT.CHECK);
		checkColumn.setText("选择");
		checkColumn.setWidth(50);
		checkColumn.setMaxmumWidth(50);
		checkColumn.setAlignment(SWT.CENTER);
		GridColumn gridColumn_2 = new GridColumn(grid, SWT.NONE);
		gridColumn_2.setTree(true);
		gridColumn_2.setText("指标名称");
		gridColumn_2.setWidth(120);
		GridColumn gridColumn_3 = new GridColumn(grid, SWT.CENTER);
		gridColumn_3.setText("分值是否相同");
		gridColumn_3.setWidth(80);
		GridColumn gridColumn_4 = new GridColumn(grid, SWT.CENTER);
		gridColumn_4.setText("是否已设置公式");
		gridColumn_4.setWidth(80);

		ESepator sepator = new ESepator(composite, SWT.NONE);
		sepator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		sepator.setBackground(ColorConstants.SEP_LIGHT_COLOR);

		Composite composite_2 = new Composite(composite, SWT.NONE);
		composite_2.setLayout(new GridLayout(3, false));
		composite_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		composite_2.setBackgroundMode(SWT.INHERIT_FORCE);
		composite_2.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/fill_bg.png"));

		tipsLabel = new ELabel(composite_2, SWT.NONE);
		tipsLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		applyToBtn = new EButton(composite_2, SWT.NONE);
		applyToBtn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				applyToAction();
			}
		});
		GridData gd_applyToBtn = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_applyToBtn.widthHint = 90;
		applyToBtn.setLayoutData(gd_applyToBtn);
		applyToBtn.setText(Messages.Button_confirm);

		EButton closeBtn = new EButton(composite_2, SWT.NONE);
		closeBtn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				close();
			}
		});
		GridData gd_closeBtn = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_closeBtn.widthHint = 90;
		closeBtn.setLayoutData(gd_closeBtn);
		closeBtn.setText(Messages.Button_close);

		// Must run after the grid and tipsLabel exist, because init writes to both and the load it
		// starts fills the grid.
		init();

		return container;
	}

	/**
	 * 初始化
	 */
	private void init(){
		grid.setTreeLinesVisible(false); //不显示树结构连线
		tenderProjectService   = new TenderProjectService();
		evaluationFactorService = new EvaluationFactorService();

		tenderPackName = I18N.getString("subPackage", tenderProject.getTenderType());
		this.tipsLabel.setText("将当前指标的价格得分公式复制到选中的其他指标。");

		//创建线程 -- 加载指标信息
		new SyncThread(new SyncThread.Runnable() {
			@Override
			public void run() {
				evaluationFactorList = evaluationFactorService.getAllEvaluationFactorList(tenderProject.getId(), "02");
				// When CollectionUtils.isNull reports the result as null, an empty list is used,
				// so the grid simply stays empty.
				if(CollectionUtils.isNull(evaluationFactorList)){
					evaluationFactorList = new ArrayList<EvaluationFactor>();
				}

				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						initTenderPackGridAction();
					}
				});
			}
		}).start();
	}

	/**
	 * 创建指标列表
	 */
	private void initTenderPackGridAction() {
		// The dialog may be closed before the background load finishes, leaving a disposed grid
		// that must not be filled.
		if(grid == null || grid.isDisposed()){
			return;
		}
		this.gridItemMap = new HashMap<String,GridItem>();
		for(EvaluationFactor factor : evaluationFactorList){   
			// Skips the current factor at the top level; initChildGridItem applies the same test
			// to children.
			if(factor.getId().equals(curFactor.getId())){//当前指标跳过
				continue;
			}
			GridItem gridItem = new GridItem(grid, SWT.NONE);
			this.initChildGridItem(factor, gridItem);
		}
	}
	
	//指标信息赋值
	private void initChildGridItem(EvaluationFactor factor, GridItem gridItem){
		// Every row starts unchecked and uncheckable; only a leaf with an equal score is made
		// checkable below.
		gridItem.setChecked(0, false);
		gridItem.setCheckable(0, false);
		
		// A factor with children becomes a group row: its children are added recursively and
		// expanded, its name spans columns 1 to 3, and its check box is hidden. It gets no
		// FACTOR_ID and no gridItemMap entry.
		if (factor.getChildFactorList() != null && factor.getChildFactorList().size() > 0) {
			for (EvaluationFactor childFactor : factor.getChildFactorList()) {
				if(childFactor.getId().equals(curFactor.getId())){//当前指标跳过(同级)
					continue;
				}
				GridItem childItem = new GridItem(gridItem, SWT.NONE);
				initChildGridItem(childFactor, childItem);
			}
			gridItem.setExpanded(true);
			gridItem.setText(1, ObjectUtils.getObjString(factor.getFactorName()));
			gridItem.setColumnSpan(1, 3);
			gridItem.setCheckVisible(0, false);
		}else{
			// FACTOR_ID is the data key that applyToAction reads through
			// GridUtils.getCheckedValues to collect the ids to update.
			gridItem.setData("FACTOR_ID", factor.getId());
			gridItem.setText(1, ObjectUtils.getObjString(factor.getFactorName()));
			//设置分值是否相同
			if(BigDecimalUtils.compareTo(this.curFactor.getFactorScore(),
										  ObjectUtils.getObjBigDecimal(factor.getFactorScore())) == 0){
				gridItem.setText(2, "是");
				gridItem.setChecked(0, true);
				gridItem.setCheckable(0, true);
				gridItem.setForeground(2, SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
			}else{
				gridItem.setText(2, "否");
				gridItem.setCheckable(0, false);
				gridItem.setForeground(2, SWTResourceManager.getColor(SWT.COLOR_RED));
			}
			// An existing formula is shown in red because applying writes the current formula over
			// it.
			if(null != factor.getComputerParams()) {
				gridItem.setForeground(3, SWTResourceManager.getColor(SWT.COLOR_RED));
			}
			gridItem.setText(3, factor.getComputerParams() == null ? "否":"是");
			gridItemMap.put(factor.getId(), gridItem);
		}
	}

	/**
	 * 批量应用价格得分公式
	 */
	private void applyToAction(){
		// Does nothing while the confirm button is disabled.
		if(!applyToBtn.getEnabled()){
			return;
		}
		List<String> factorIdList = GridUtils.getCheckedValues(grid, 0, "FACTOR_ID", true);
		if(factorIdList.isEmpty()){
			MessageDialog.openShortMessage("请至少选择一个要应用的指标！");
			return;
		}
		
		// The pool size is the number of ids, capped at 5. For example, 3 ids give 3 threads,
		// while 12 ids give 5 threads, with the remaining 7 tasks waiting in the queue.
		final int threadCount = factorIdList.size() > 5 ? 5 : factorIdList.size() ;
		
		executorService = Executors.newFixedThreadPool(threadCount);
		// The checked ids are logged to the server once, as JSON, before any update starts.
		ActionLogUtils.addServerLog(tenderProject.getId(), "将公式批量应用到其他指标", JsonUtil.jsonObjectToStr(factorIdList));
		
		for(final String factorId : factorIdList){
			//创建线程 -- 批量应用价格得分公式
			executorService.submit(new Runnable() {
				public void run() {
					// A bare entity carrying only the id and the copied formula is sent, and the
					// property list names only computerParams as the field to update.
					EvaluationFactor factor = new EvaluationFactor();
					factor.setId(factorId);
					factor.setComputerParams(curFactor.getComputerParams());//公式
					
					boolean flag = evaluationFactorService.updateAssignProperty(factor, new String[] {"computerParams"});
					// The result is applied on the UI thread; the row is looked up by id and
					// skipped if it is missing or already disposed, for example after the dialog
					// closed.
					Display.getDefault().syncExec(new Runnable() {
						public void run() {
							GridItem gridItem = gridItemMap.get(factorId);
							if(gridItem == null || gridItem.isDisposed()){
								return;
							}
							// On success, column 3 becomes "是" and the check box is cleared and
							// hidden, so a later confirm does not send that id again. On failure
							// the row keeps its check and only shows a different icon.
							if(flag){
								gridItem.setText(3, "是");
								gridItem.setChecked(0, false);
								gridItem.setCheckVisible(0, false);
								gridItem.setImage(0, ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/success.png"));
							}else{
								gridItem.setImage(0, ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/tray_close.png"));
							}
						}
					});
				}
			});
		}
		// The pool stops accepting tasks but lets the submitted updates run to completion, after
		// which its threads end.
		executorService.shutdown();
	}

	/**
	 * 批量应用线程
	 */
	class ApplyToActionThread extends MyRunnable{
		private WebBoolearListener listener;
		private List<String> factorIdList;
		public ApplyToActionThread(List<String> factorIdList, WebBoolearListener listener){
			this.factorIdList = factorIdList;
			this.listener     = listener;
		}
		@Override
		public void run() {
			List<EvaluationFactor> priceFactorList = evaluationFactorService.findIds(factorIdList);
			if(priceFactorList == null){
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						MessageDialog.openError(getShell(), "应用失败！");
					}
				});
				return;
			}
			for(EvaluationFactor priceFactor : priceFactorList){
				priceFactor.setComputerParams(curFactor.getComputerParams());
			}
			
			// Logs the id list to the server before the batch update.
			ActionLogUtils.addServerLog(tenderProject.getId(), "将公式批量应用到其他标段",  JsonUtil.jsonObjectToStr(factorIdList));
			
			boolean isUpdate = evaluationFactorService.batchUpdateProperty(priceFactorList, new String[]{"id", "computerParams"});
			//更新完毕
			listener.run(isUpdate);
		}
	}

	@Override
	protected Point getInitialSize() {
		// Fixed initial size of 666 by 470 pixels.
		return new Point(666, 470);
	}
}
