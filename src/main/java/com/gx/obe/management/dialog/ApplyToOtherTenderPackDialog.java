/*
 * Shows the packs returned for the current project's parent id and its own id, and lets the user
 * tick packs to receive a copy of the current pack's evaluation step model. createDialogArea
 * builds the widgets and then calls init, which loads one grid row per pack and records each row
 * in tenderPackItemMap by tender id. applyToAction writes the step list to a temporary XML file on
 * a background thread and runs one CreateEvaluationStepThread per ticked pack through a pool of at
 * most five workers. Each result comes back through setComplate, which marks the matching row on
 * the UI thread. close shuts the pool down.
 */
package com.gx.obe.management.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.common.widget.dialog.ProgressDialog;
import com.gx.obe.components.core.Constants;
import com.gx.obe.components.core.I18N;
import com.gx.obe.message.Messages;
import com.gx.obe.thread.CreateEvaluationStepThread;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.XmlUtils;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.utils.XmlBeanUtils;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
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
 * 应用到其他招标包件
 *
 */
public class ApplyToOtherTenderPackDialog extends EDialog {

	/**
	 * Column 0 holds both the check box and the status icon, and each row keeps its tender id as
	 * item data under "TENDER_ID", which GridUtils.getCheckedValues reads back.
	 */
	private Grid grid;
	private TenderProjectEntity tenderProjectEntity;
	private List<EvaluationStep> evaluationStepList;
	private TenderProjectService tenderProjectService;
	private EButton applyToBtn;
	private Label tipsLabel;
	/**
	 * Placeholder label that init replaces with the I18N text for the tender type; it is inserted
	 * into the tips label, prompts and progress text.
	 */
	private String tenderPackName="包件";
	
	/**
	 * Created afresh inside each apply run's background thread and shut down by close; it stays
	 * null until the first run writes its XML file.
	 */
	private ThreadPoolExecutor threadPoolExecutor;
	
	/**
	 * Lets setComplate, called from worker threads, find a row by tender id; if two rows share an
	 * id, the later row wins.
	 */
	private Map<String, GridItem> tenderPackItemMap = new HashMap<>();
	
	/**
	 * A null step list is kept as given, and applyToAction then returns without doing anything.
	 */
	public ApplyToOtherTenderPackDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity, List<EvaluationStep> evaluationStepList) {
		super(parentShell);
		this.tenderProjectEntity = tenderProjectEntity;
		this.evaluationStepList = evaluationStepList;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// Zero spacing and margins let the separator and button bar span the full dialog width.
		GridLayout containerLayout = new GridLayout(1, false);
		containerLayout.verticalSpacing = 0;
		containerLayout.horizontalSpacing = 0;
		containerLayout.marginHeight = 0;
		containerLayout.marginWidth = 0;
		container.setLayout(containerLayout);
		
		Composite contentComposite = new Composite(container, SWT.NONE);
		GridLayout compositeLayout = new GridLayout(1, false);
		compositeLayout.verticalSpacing = 0;
		contentComposite.setLayout(compositeLayout);
		contentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		Composite opComposite = new Composite(contentComposite, SWT.NONE);
		opComposite.setLayout(new GridLayout(3, false));
		opComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, true, false, 1, 1));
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
		
		grid = new Grid(contentComposite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		grid.setHeaderVisible(true);
		grid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		// SWT.CHECK puts the selection box in the number column, so every check helper and
		// setComplate work on column index 0.
		GridColumn codeColumn = new GridColumn(grid, SWT.CHECK);
		codeColumn.setText("编号");
		codeColumn.setWidth(100);
		codeColumn.setWordWrap(true);
		
		GridColumn nameColumn = new GridColumn(grid, SWT.NONE);
		nameColumn.setText(Messages.Name);
		nameColumn.setWidth(150);
		nameColumn.setWordWrap(true);
		
		GridColumn factorCountColumn = new GridColumn(grid, SWT.CENTER);
		factorCountColumn.setText("评标指标个数");
		factorCountColumn.setWidth(110);
		factorCountColumn.setMaxmumWidth(110);
		
		GridColumn evaluatedColumn = new GridColumn(grid, SWT.CENTER);
		evaluatedColumn.setText("是否已评审");
		evaluatedColumn.setWidth(90);
		evaluatedColumn.setMaxmumWidth(90);
		
		ESepator separator = new ESepator(container, SWT.NONE);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		separator.setBackground(ColorConstants.SEP_LIGHT_COLOR);
		
		Composite buttonComposite = new Composite(container, SWT.NONE);
		buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		buttonComposite.setLayout(new GridLayout(3, false));
		buttonComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		buttonComposite.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/fill_bg.png"));
		
		tipsLabel = new Label(buttonComposite, SWT.NONE);
		tipsLabel.setFont(SWTResourceManager.getFont("微软雅黑", 9, SWT.NONE));
		tipsLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		tipsLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		tipsLabel.setText("");
		
		applyToBtn = new EButton(buttonComposite, SWT.NONE);
		applyToBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				applyToAction();
			}
		});
		GridData applyButtonData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		applyButtonData.widthHint = 90;
		applyToBtn.setLayoutData(applyButtonData);
		applyToBtn.setText(Messages.Button_confirm);
		applyToBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/save.png"));
		
		EButton closeButton = new EButton(buttonComposite, SWT.NONE);
		GridData closeButtonData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		closeButtonData.widthHint = 90;
		closeButton.setLayoutData(closeButtonData);
		closeButton.setText(Messages.Button_close);
		closeButton.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/close.png"));
		closeButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				getShell().close();
			}
		});
		
		// Runs after every widget exists, because it writes tipsLabel and may disable applyToBtn.
		init();
		
		return container;
	}

	private void init(){
		tenderProjectService = new TenderProjectService();
		
		this.tenderPackName=I18N.getString("subPackage", tenderProjectEntity.getTenderType());
		
		this.setTitle("批量复制评标步骤模型");
		this.tipsLabel.setText(new StringBuilder("将当前")
										.append(this.tenderPackName)
										.append("的评标步骤模型复制到选中的")
										.append(this.tenderPackName)
										.append("。")
										.toString()
		);
		// Automatic row sizing works together with the word-wrap set on the number and name
		// columns.
		grid.setAutoHeight(true);
		grid.setAutoWidth(true);
		grid.setItemHeight(Constants.ROW_HIGHT);
		
		getTenderPackList();
	}
	
	private void getTenderPackList(){
		// Each row arrives as a map keyed by upper-case names such as TENDER_ID, FACTOR_COUNT and
		// EVALUATION_COUNT.
		List<Map<String, Object>> tenderPackList = tenderProjectService.getTenderPackEvaluationInfoList(tenderProjectEntity.getParentId(), tenderProjectEntity.getId());
		if(tenderPackList!=null&&tenderPackList.size()>0){
			GridItem gridItem;
			for (Map<String, Object> tenderPackMap : tenderPackList) {
				gridItem = new GridItem(grid, SWT.NONE);
				String tenderId = ObjectUtils.getObjString(tenderPackMap.get("TENDER_ID"));
				gridItem.setData("TENDER_ID", tenderId);
				gridItem.setText(0, ObjectUtils.getObjString(tenderPackMap.get("TENDER_NO")));
				gridItem.setText(1, ObjectUtils.getObjString(tenderPackMap.get("TENDER_NAME")));
				// The second argument 0 is the fallback count used by getIntValue.
				int factorCount = ObjectUtils.getIntValue(tenderPackMap.get("FACTOR_COUNT"), 0);
				int evaluationCount = ObjectUtils.getIntValue(tenderPackMap.get("EVALUATION_COUNT"), 0);
				gridItem.setText(2, new StringBuilder().append(factorCount).toString());// 评标指标个数
				gridItem.setText(3, evaluationCount>0?"已评审":"未评审");// 是否已评审
				
				// Rows start ticked and are unticked and hidden below when they cannot receive a
				// copy. For example, factorCount 3 with evaluationCount 0 stays ticked. Either
				// factorCount 0, or factorCount 3 with evaluationCount 2, is hidden.
				gridItem.setChecked(0, true);
				
				if(factorCount==0 || evaluationCount>0){// 评标指标个数=0，或者评标已完成，则不允许复制
					gridItem.setCheckVisible(0, false);
					gridItem.setChecked(0, false);
				}
				tenderPackItemMap.put(tenderId, gridItem);
			}
		}else{
			// With no rows the button stays disabled, and applyToAction's first check then returns
			// at once.
			applyToBtn.setEnabled(false);
		}
	}
	
	private void applyToAction(){
		// The button's enabled state also guards against starting a second run while one is in
		// progress, since it is disabled here and re-enabled only when the worker finishes.
		if(!applyToBtn.getEnabled() || evaluationStepList==null){
			return;
		}
		applyToBtn.setEnabled(false);
		List<String> tenderIdList = GridUtils.getCheckedValues(grid, 0,"TENDER_ID",true);
		if(tenderIdList.size()<=0){
			MessageDialog.openShortMessage(new StringBuilder("请至少选择一个要应用的")
					.append(this.tenderPackName)
					.append("！")
					.toString());
			applyToBtn.setEnabled(true);
			return;
		}
		
		// Built here but opened only at the end of the method, after the worker thread starts; the
		// worker closes it through syncExec.
		final ProgressDialog progressDialog = new ProgressDialog(this.getShell(),new StringBuilder("正在复制到其他").append(this.tenderPackName).append("...").toString());
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<Future<TenderProjectEntity>> futureList=new ArrayList<Future<TenderProjectEntity>>();
				if(evaluationStepList!=null&&evaluationStepList.size()>0){
					// The root evaluationStepModel gets one child element per step. It is written
					// to a temp file named after the current pack's id, and every copy task reads
					// that same file.
					Document  document = DocumentHelper.createDocument();
					Element rootElement = document.addElement("evaluationStepModel");
					for (EvaluationStep evaluationStep : evaluationStepList) {
						rootElement.add(XmlBeanUtils.objectToElement(evaluationStep));
					}
					final File xmlFile=new File(FileConstants.TEMP_FOLDER.concat(tenderProjectEntity.getId()).concat("_evaluationStep.xml"));
					if(XmlUtils.createXmlFile(document, xmlFile.getAbsolutePath(),"UTF-8")){
						// The pool size is the smaller of the ticked count and 5. For example, 8
						// ticked packs give 5 threads and 3 give 3. With an unbounded queue, extra
						// tasks wait instead of being rejected.
						int maxThreadPoolCount = tenderIdList.size()>5?5:tenderIdList.size();
						threadPoolExecutor=new ThreadPoolExecutor(
								maxThreadPoolCount, maxThreadPoolCount, 3,
								TimeUnit.SECONDS, 
								new LinkedBlockingQueue<Runnable>(),
								new ThreadPoolExecutor.CallerRunsPolicy());
						
						for (String tenderId : tenderIdList) {
							// The lookup runs on this background thread; a pack that is not found
							// is marked failed at once and gets no task.
							final TenderProjectEntity tenderPack=tenderProjectService.getById(tenderId);
							if (tenderPack == null) {
								setComplate(tenderId, false);
								continue;
							}
							futureList.add(threadPoolExecutor.submit(new Callable<TenderProjectEntity>() {
									@Override
									public TenderProjectEntity call()
											throws Exception {
											
											// Each task starts the copy thread and joins it, so a
											// pool thread stays busy until its copy ends and no
											// more than pool-size copies run together. The
											// callback's flag drives the row status.
											CreateEvaluationStepThread createEvaluationStepThread=new CreateEvaluationStepThread(tenderPack, xmlFile.getAbsolutePath(), new CallBack() {
												@Override
												public void callBack(boolean flag, Object message) {
													setComplate(tenderPack.getId(), flag);
												}
											});
											createEvaluationStepThread.start();
											createEvaluationStepThread.join();
										return tenderPack;
									}
								})
							);
						}
						// Queued tasks still run after shutdown, but no new ones are accepted.
						threadPoolExecutor.shutdown();
						// Waiting on every future makes sure all copies have ended before the
						// shared XML file is deleted. Failures are swallowed here, so row status
						// comes only from the callbacks and the missing-pack branch.
						for (Future<TenderProjectEntity> future : futureList) {
							try {
								future.get();
							} catch (InterruptedException | ExecutionException e) {
								
							}
						}
						
						if(xmlFile.exists()){
							xmlFile.delete();
						}
					}
				}
				// Runs even when the step list is empty or the XML file could not be written, so
				// the progress dialog always closes and the button comes back. The isDisposed
				// check covers a dialog closed during the run.
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						if(progressDialog!=null){
							progressDialog.close();
						}
						if(!applyToBtn.isDisposed()){
							applyToBtn.setEnabled(true);
						}
					}
				});
			}
		}).start();
		progressDialog.open();
		
	}

	/**
	 * Called from worker threads; syncExec runs the update on the UI thread and blocks the caller
	 * until it is done.
	 */
	private void setComplate(final String tenderId,final boolean flag){
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				GridItem gridItem=tenderPackItemMap.get(tenderId);
				// Skips ids that have no row and rows already disposed because the dialog closed.
				if(gridItem==null||gridItem.isDisposed()){
					return ;
				}
				if(flag){
					gridItem.setImage(0,ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/complate.png"));
					// A successful pack is unticked and its box hidden, so running again will not
					// copy to it twice. A failed pack keeps its tick and can be retried.
					gridItem.setCheckVisible(0, false);
					gridItem.setChecked(0, false);
				}else{
					gridItem.setImage(0, ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/error_circle.png"));
				}
			}
		});
	}
	
	@Override
	public boolean close() {
		if(threadPoolExecutor!=null){
			// shutdownNow drops queued tasks and interrupts pool threads, including tasks waiting
			// in join.
			threadPoolExecutor.shutdownNow();
		}
		return super.close();
	}
	
	@Override
	protected Point getInitialSize() {
		// The dialog opens at a fixed size of 664 by 458 pixels.
		return new Point(664, 458);
	}
}
