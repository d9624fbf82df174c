/*
 * A dialog that lists the other tender packs of the same parent project, together with their price
 * factor, lets the user tick some of them, and copies the current factor's computerParams onto the
 * ticked ones. createDialogArea builds the widgets and then calls init. init starts InitThread,
 * which loads tenderPackList and hands control back to the UI thread with syncExec so the grid can
 * be filled. After the rows exist, each row's review status is looked up on a pool of worker
 * threads, and each result updates its row through gridItemMap, which is keyed by factor id.
 * applyToAction sends the ticked factor ids to ApplyToActionThread, and a listener reports the
 * outcome back on the UI thread.
 */
package com.gx.obe.management.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.widget.thread.MyRunnable;
import com.gx.obe.components.core.Constants;
import com.gx.obe.components.core.I18N;
import com.gx.obe.http.json.JsonUtil;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.BigDecimalUtils;
import com.gx.obe.util.utils.CollectionUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.listener.WebBoolearListener;
import com.gx.obe.web.listener.WebListener;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.evaluation.EvaluationFactorService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;
import com.gx.obe.web.vo.TenderPackPriceFactorVo;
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
 * 批量应用
 *
 */
public class ApplyToOtherTenderPackPriceComputerDialog extends EDialog {

	/**
	 * Column 0 is the check column, and each row stores its factor id under the "FACTOR_ID" key,
	 * which applyToAction reads back.
	 */
	private Grid grid;
	private ELabel tipsLabel;
	private TenderProjectEntity tenderProject;
	private EButton applyToBtn;
	private String tenderPackName;
	/**
	 * Maps a factor id to its row so that background status and apply results can find the row to
	 * update; it is rebuilt each time the grid is filled.
	 */
	private Map<String, GridItem> gridItemMap;
	private EvaluationFactor curFactor;
	/**
	 * Written by InitThread and read on the UI thread only after syncExec; once InitThread has run
	 * it is never null.
	 */
	private List<TenderPackPriceFactorVo> tenderPackList;
	/**
	 * Created only when at least one row is shown, so it can stay null; the dispose listener
	 * allows for that.
	 */
	private ExecutorService executorService;
	private TenderProjectService tenderProjectService;
	private EvaluationStepService evaluationStepService;
	private EvaluationFactorService evaluationFactorService;

	/**
	 * @param parentShell
	 * @param tenderProject 标段对象
	 * @param curFactor 被应用的评审因素对象
	 */
	public ApplyToOtherTenderPackPriceComputerDialog(Shell parentShell, TenderProjectEntity tenderProject, EvaluationFactor curFactor) {
		super(parentShell);
		this.setTitle("批量应用价格得分公式");
		this.tenderProject = tenderProject;
		this.curFactor = curFactor;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// Closing the dialog calls shutdownNow, which drops queued status lookups and interrupts
		// running ones, so no further work is posted to rows that are already disposed.
		container.addDisposeListener((e)->{
			if (executorService != null) {
				executorService.shutdownNow();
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
		
		Composite opComposite = new Composite(composite_1, SWT.NONE);
		opComposite.setLayout(new GridLayout(3, false));
		opComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		
		ELink checkAllLink = new ELink(opComposite, SWT.NONE);
		checkAllLink.setText(Messages.Button_selectAll);
		checkAllLink.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/select_all.png"));
		
		checkAllLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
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
		// A click anywhere in a row except the checkbox toggles column 0; when event.detail is
		// SWT.CHECK the grid has already toggled the box itself, and toggling again would undo the
		// click.
		grid.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (event.detail != SWT.CHECK) {
					GridItem item = (GridItem) event.item;
					item.setChecked(0, !item.getChecked(0));
				}
			}
		});
		
		// Column index 0, used by every check call in this class.
		GridColumn checkColumn = new GridColumn(grid, SWT.CHECK);
		checkColumn.setText("选择");
		checkColumn.setWidth(50);
		checkColumn.setMaxmumWidth(50);
		checkColumn.setAlignment(SWT.CENTER);
		
		GridColumn gridColumn = new GridColumn(grid, SWT.NONE);
		gridColumn.setText("标段编号");
		gridColumn.setWidth(50);
		
		GridColumn gridColumn_1 = new GridColumn(grid, SWT.NONE);
		gridColumn_1.setText("标段名称");
		gridColumn_1.setWidth(100);
		
		GridColumn gridColumn_2 = new GridColumn(grid, SWT.NONE);
		gridColumn_2.setText("指标名称");
		gridColumn_2.setWidth(120);
		
		// Columns 4, 5 and 6 show "是"/"否" for same score, formula set and already reviewed, in
		// that order.
		GridColumn gridColumn_3 = new GridColumn(grid, SWT.CENTER);
		gridColumn_3.setText("分值是否相同");
		gridColumn_3.setWidth(90);
		
		GridColumn gridColumn_4 = new GridColumn(grid, SWT.CENTER);
		gridColumn_4.setText("是否已设置公式");
		gridColumn_4.setWidth(80);
		
		GridColumn gridColumn_5 = new GridColumn(grid, SWT.CENTER);
		gridColumn_5.setText("是否已评审");
		gridColumn_5.setWidth(80);
		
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
			@Override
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
			@Override
			public void mouseUp(MouseEvent e) {
				close();
			}
		});
		
		GridData gd_closeBtn = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_closeBtn.widthHint = 90;
		closeBtn.setLayoutData(gd_closeBtn);
		closeBtn.setText(Messages.Button_close);
		
		// Runs after every widget exists, because init writes tipsLabel at once and later fills
		// the grid.
		init();
		
		return container;
	}
	
	private void init() {
		tenderProjectService = new TenderProjectService();
		evaluationStepService = new EvaluationStepService();
		evaluationFactorService = new EvaluationFactorService();
		
		// The localized pack word for this tender type, reused in the tip text and in the
		// empty-selection warning.
		tenderPackName = I18N.getString("subPackage", tenderProject.getTenderType());
		
		tipsLabel.setText(new StringBuilder("将当前")
				.append(tenderPackName).append("的价格得分公式复制到选中的")
				.append(tenderPackName).append("。").toString());
		
		// The listener is called from InitThread's run(); syncExec moves the grid fill onto the UI
		// thread.
		InitThread initThread = new InitThread(new WebListener() {
			
			@Override
			public void run() {
				Display.getDefault().syncExec(new Runnable() {
					
					@Override
					public void run() {
						initTenderPackGridAction();
					}
				});
			}
		});
		initThread.start();
	}
	
	/**
	 * 初始化列表
	 */
	@SuppressWarnings("unchecked")
	private void initTenderPackGridAction() {
		// The dialog may have been closed before loading finished.
		if (grid == null || grid.isDisposed()) {
			return;
		}
		gridItemMap = new HashMap<>();
		List<TenderPackPriceFactorVo> newTenderPackList = new ArrayList<>();
		GridItem gridItem;
		
		// Each entry is kept or skipped by the two filters below; kept entries become rows and are
		// also collected into newTenderPackList.
		for (int i = 0; i < tenderPackList.size(); i++) {
			TenderPackPriceFactorVo tenderPackPriceFactorVo = tenderPackList.get(i);
			String tenderNo = tenderPackPriceFactorVo.getTenderNo();
			// 过滤当前标段
			if (tenderProject.getTenderNo().equals(tenderNo)) {
				continue;
			}
			// 过滤标段重复，指标名称不为当前应用的指标
			int count = CollectionUtils.getCount(tenderPackList, (t)->{
				return ((TenderPackPriceFactorVo)t).getTenderId().equals(tenderPackPriceFactorVo.getTenderId());
			});
			if ((count > 1) && (!ObjectUtils.equals(curFactor.getFactorName(), tenderPackPriceFactorVo.getFactorName()))) {
				continue;
			}
			
			String factorId = tenderPackPriceFactorVo.getFactorId();
			// A row is created only after both filters pass, so every row has a matching entry in
			// newTenderPackList.
			gridItem = new GridItem(grid, SWT.NONE);
			gridItem.setData("FACTOR_ID", factorId);
			
			newTenderPackList.add(tenderPackPriceFactorVo);
			
			// 选择
			gridItem.setChecked(0, false);
			// The row starts unchecked and uncheckable; initTenderPackStep later decides whether
			// it may be ticked.
			gridItem.setCheckable(0, false);
			// 标段编号
			gridItem.setText(1, tenderNo);
			// 标段名称
			gridItem.setText(2, tenderPackPriceFactorVo.getTenderName());
			// 指标名称
			gridItem.setText(3, tenderPackPriceFactorVo.getFactorName());
			// 分值是否相同
			if (BigDecimalUtils.compareTo(curFactor.getFactorScore(), (ObjectUtils.getObjBigDecimal(tenderPackPriceFactorVo.getFactorScore()))) == 0) {
				gridItem.setText(4, "是");
				gridItem.setForeground(4, SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
			} else {
				gridItem.setText(4, "否");
				gridItem.setForeground(4, SWTResourceManager.getColor(SWT.COLOR_RED));
			}
			// 是否已设置公式
			gridItem.setText(5, (tenderPackPriceFactorVo.getComputerParams() == null ? "否" : "是"));
			
			gridItemMap.put(factorId, gridItem);
		}
		
		// Status lookups start only after every row has been put in gridItemMap, so each task can
		// find its row.
		initTenderPackStepStatusAction(newTenderPackList);
	}
	
	private void initTenderPackStepStatusAction(List<TenderPackPriceFactorVo> newTenderPackList) {
		// If there are no rows, no pool is created and executorService stays null.
		if (newTenderPackList.isEmpty()) {
			return;
		}
		// The pool size is the row count capped at 5: 3 rows give 3 threads, and 12 rows give 5
		// threads with the other 7 tasks queued.
		executorService = Executors.newFixedThreadPool((newTenderPackList.size() > 5 ? 5 : newTenderPackList.size()));
		for (TenderPackPriceFactorVo tenderPackPriceFactorVo : newTenderPackList) {
			Runnable dealTask = new Runnable() {
				@Override
				public void run() {
					String factorId = tenderPackPriceFactorVo.getFactorId();
					String tenderId = tenderPackPriceFactorVo.getTenderId();
					// Loads this pack's steps of type "06"; only the first step's status is
					// checked against "02".
					List<EvaluationStep> priceStepList = evaluationStepService.getEvaluationStepListByType(tenderId, "06");
					// If the pack has no such step, it is treated as not yet reviewed.
					if (CollectionUtils.isNull(priceStepList)) {
						initTenderPackStep(tenderPackPriceFactorVo, factorId, false);
					} else {
						initTenderPackStep(tenderPackPriceFactorVo, factorId, "02".equals(priceStepList.get(0).getStepStatus()));
					}
				}
			};
			executorService.submit(dealTask);
		}
		// shutdown only stops new submissions; tasks already queued still run.
		executorService.shutdown();
	}
	
	/**
	 * Runs on the UI thread and sets the row's final check state, with three outcomes. A reviewed
	 * pack gets a red "是" and a hidden box. A pack not yet reviewed with the same score is
	 * pre-ticked and tickable. A pack not yet reviewed with a different score gets a hidden box.
	 * Only the second case can be applied.
	 */
	private void initTenderPackStep(TenderPackPriceFactorVo tenderPackPriceFactorVo, String factorId, boolean isPriceStepComplete) {
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				GridItem gridItem = gridItemMap.get(factorId);
				// The row may already be gone if the dialog closed while the lookup was running.
				if (gridItem == null || gridItem.isDisposed()) {
					return;
				}
				if (isPriceStepComplete) {
					// 是否已评审
					gridItem.setText(6, "是");
					gridItem.setForeground(6, SWTResourceManager.getColor(SWT.COLOR_RED));
					gridItem.setChecked(0, false);
					gridItem.setCheckVisible(0, false);
				} else {
					// 是否已评审
					gridItem.setText(6, "否");
					gridItem.setForeground(6, SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
					if (BigDecimalUtils.compareTo(curFactor.getFactorScore(), (ObjectUtils.getObjBigDecimal(tenderPackPriceFactorVo.getFactorScore()))) == 0) {
						gridItem.setChecked(0, true);
						gridItem.setCheckable(0, true);
					} else {
						gridItem.setCheckVisible(0, false);
					}
				}
			}
		});
	}
	
	private void applyToAction() {
		if (!applyToBtn.getEnabled()) {
			return;
		}
		// Collects the "FACTOR_ID" values of the rows ticked in column 0.
		List<String> factorIdList = GridUtils.getCheckedValues(grid, 0, "FACTOR_ID", true);
		// If nothing is ticked, a short warning is shown and no thread is started.
		if (factorIdList.isEmpty()) {
			MessageDialog.openShortMessage(new StringBuilder("请至少选择一个要应用的").append(tenderPackName).append("！").toString());
			return;
		}
		// The listener is called from the worker with the update result; the row changes are
		// posted to the UI thread.
		ApplyToActionThread applyToActionThread = new ApplyToActionThread(factorIdList, new WebBoolearListener() {
			@Override
			public void run(boolean isOk) {
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						// Each applied row is marked as having a formula and loses its checkbox in
						// favour of a success icon, so it cannot be ticked and applied again.
						if (isOk) {
							for (String factorId : factorIdList) {
								GridItem gridItem = gridItemMap.get(factorId);
								if (gridItem == null || gridItem.isDisposed()) {
									return;
								}
								if (gridItem != null && gridItem.isDisposed()) {
									return;
								}
								// 是否已设置公式
								gridItem.setText(5, "是");
								gridItem.setChecked(0, false);
								gridItem.setCheckVisible(0, false);
								gridItem.setImage(0, ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/success.png"));
							}
							MessageDialog.openShortMessage("应用成功！");
						} else {
							MessageDialog.openError(getShell(), "应用失败！");
						}
					}
				});
			}
		});
		applyToActionThread.start();
	}
	
	@Override
	protected Point getInitialSize() {
		// A fixed starting size of 666 by 470 pixels.
		return new Point(666, 470);
	}
	
	/**
	 * 批量应用多线程
	 */
	class ApplyToActionThread extends MyRunnable {
		/**
		 * Receives true or false from batchUpdateProperty.
		 */
		private WebBoolearListener listener;
		private List<String> factorIdList;
		
		public ApplyToActionThread(List<String> factorIdList, WebBoolearListener listener) {
			super();
			this.factorIdList = factorIdList;
			this.listener = listener;
		}
		
		@Override
		public void run() {
			// Loads the selected factors by id; a null result is shown as a failure, and no log is
			// written and no update is made.
			List<EvaluationFactor> priceFactorList = evaluationFactorService.findIds(factorIdList);
			if (priceFactorList == null) {
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog.openError(getShell(), "应用失败！");
					}
				});
				return;
			}
			for (EvaluationFactor priceFactor : priceFactorList) {
				// Every loaded factor is given the current factor's computerParams value.
				priceFactor.setComputerParams(curFactor.getComputerParams());
			}
			// The server log entry, holding the factor ids as JSON, is written before the update,
			// so it exists whether or not the update succeeds.
			ActionLogUtils.addServerLog(tenderProject.getId(), "将公式批量应用到其他标段", JsonUtil.jsonObjectToStr(factorIdList));
			// Passes only the property names id and computerParams to the batch update.
			boolean isUpdate = evaluationFactorService.batchUpdateProperty(priceFactorList, new String[]{"id", "computerParams"});
			// Passes the update result to the listener, which shows a success or failure message.
			listener.run(isUpdate);
		}
	}
	
	/**
	 * 初始化多线程
	 */
	class InitThread extends MyRunnable {
		/**
		 * Called once loading has finished, to fill the grid.
		 */
		private WebListener listener;
		
		public InitThread(WebListener listener) {
			super();
			this.listener = listener;
		}
		
		@Override
		public void run() {
			// Loads price factor information for every pack under the parent project, including
			// the current pack, which the grid fill then skips.
			tenderPackList = tenderProjectService.getTenderPackPriceFactorInfoList(tenderProject.getParentId(), "02");
			// A null or empty result becomes an empty list, so initTenderPackGridAction can loop
			// without a null check.
			if (CollectionUtils.isNull(tenderPackList)) {
				tenderPackList = new ArrayList<>();
			}
			// The listener is called even when the list is empty, so the grid is still processed
			// and simply shows no rows.
			listener.run();
		}
	}
}
