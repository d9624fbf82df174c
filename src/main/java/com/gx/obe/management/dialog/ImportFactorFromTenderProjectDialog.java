/*
 * Shows a dialog for replacing the current tender project's evaluation factors with factors taken
 * from a local file or from another project in the project library. Switching tabs runs
 * selectTabItemAction. On a tab's first visit it builds that tab's picker composite. On later
 * visits it reuses the factor list or project id cached in the tab item's data. Picker callbacks
 * and revisits go through refreshFactorTree, which fills the factor tree and enables the import
 * button when the tree has factors. Importing collects the tree's factors by type, deletes the
 * project's existing factors and saves the new ones, restoring the saved old data if the save
 * fails.
 */
package com.gx.obe.management.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.business.entity.EvaluationStepFactor;
import com.gx.obe.common.composite.SelectTenderProjectComposite;
import com.gx.obe.management.composite.EvaluationFactorTreeComposite;
import com.gx.obe.management.composite.SelectLocalFactorFileComposite;
import com.gx.obe.message.Messages;
import com.gx.obe.thread.CreateEvaluationStepThread;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.evaluation.EvaluationFactorService;
import com.gx.obe.web.service.evaluation.EvaluationStepFactorService;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.ImageResolver;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 从项目库中导入指标对话框
 */
public class ImportFactorFromTenderProjectDialog extends EDialog {
	/**
	 * Content of the project-library tab; it carries the current project as data under the key
	 * "tenderProjectEntity".
	 */
	private Composite composite;
	/** 主面板 */
	private Composite contentComposite;
	/** 数事项目实体对象 */
	private TenderProjectEntity tenderProjectEntity;
	/** 提示信息面板 */
	private Label messageLabel;
	/** 导入按钮 */
	private EButton importBtn;
	/**
	 * Shared by the library lookup in getEvalFactorList and by the delete, import and restore
	 * steps in importFactorAction.
	 */
	private EvaluationFactorService evaluationFactorService = new EvaluationFactorService();
	/** 动态加载的指标列表 */
	private List<EvaluationFactor> evaluationFactorList = new ArrayList<EvaluationFactor>();
	/** 回调 */
	private CallBack callBack;
	/** 嵌套的tab面板 */
	private CTabFolder tabFolder;
	/** 指标树 */
	private EvaluationFactorTreeComposite factorTree;
	/** 资源加载 */
	private ImageResolver imageResolver = new ImageResolver();

	/**
	 * Create the dialog.
	 * 
	 * @param parentShell
	 */
	public ImportFactorFromTenderProjectDialog(Shell parentShell,
			TenderProjectEntity tenderProjectEntity) {
		super(parentShell);
		LogUtils.logClass(ImportFactorFromTenderProjectDialog.class);
		setTitle("导入指标");
		// A null project makes init return early, so no tab content is loaded and the import
		// button is never enabled by refreshFactorTree.
		this.tenderProjectEntity = tenderProjectEntity;
	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new FillLayout(SWT.HORIZONTAL));
		// Images obtained through imageResolver are released when the dialog area is disposed.
		container.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				imageResolver.disposite();
			}
		});
		Composite composite_1 = new Composite(container, SWT.NONE);
		GridLayout gl_composite_1 = new GridLayout(1, false);
		gl_composite_1.verticalSpacing = 0;
		gl_composite_1.horizontalSpacing = 0;
		gl_composite_1.marginHeight = 0;
		gl_composite_1.marginWidth = 0;
		composite_1.setLayout(gl_composite_1);
		contentComposite = new Composite(composite_1, SWT.NONE);
		// Three columns in this order: the tab folder, a vertical separator, then the factor tree.
		GridLayout gl_contentComposite = new GridLayout(3, false);
		gl_contentComposite.verticalSpacing = 0;
		gl_contentComposite.horizontalSpacing = 0;
		gl_contentComposite.marginHeight = 0;
		gl_contentComposite.marginWidth = 0;
		contentComposite.setLayout(gl_contentComposite);
		contentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true, 2, 1));
		tabFolder = new CTabFolder(contentComposite, SWT.FLAT);
		GridData gd_tabFolder = new GridData(SWT.FILL, SWT.FILL, true, true, 1,
				1);
		gd_tabFolder.widthHint = 200;
		tabFolder.setLayoutData(gd_tabFolder);
		tabFolder.setSelectionBackground(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/bg_searchBar.png"));
		tabFolder.setUnselectedImageVisible(true);
		// 本地导入选项卡
		CTabItem tabItem_1 = new CTabItem(tabFolder, SWT.NONE);
		tabItem_1.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons",
				"icons/drive_user.png"));
		tabItem_1.setText("本地导入");
		// The local tab gets its content composite up front, so selectTabItemAction finds a live
		// control and reuses it rather than creating one.
		Composite composite_2 = new Composite(tabFolder, SWT.NONE);
		tabItem_1.setControl(composite_2);
		composite_2.setLayout(new FillLayout(SWT.HORIZONTAL));
		// 项目库导入选项卡
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText("项目库导入");
		tabItem.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons",
				"icons/archives.png"));
		composite = new Composite(tabFolder, SWT.NONE);
		tabItem.setControl(composite);
		composite.setLayout(new FillLayout(SWT.HORIZONTAL));
		// Same data key that selectTabItemAction sets on whichever tab content is selected.
		composite.setData("tenderProjectEntity", tenderProjectEntity);
		ESepator label = new ESepator(contentComposite, SWT.SEPARATOR
				| SWT.VERTICAL);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1));
		label.setBackground(ColorConstants.SEP_LIGHT_COLOR);
		factorTree = new EvaluationFactorTreeComposite(contentComposite,
				SWT.NONE);
		GridData gd_factorTree = new GridData(SWT.FILL, SWT.FILL, true, true, 1,
				1);
		gd_factorTree.widthHint = 300;
		factorTree.setLayoutData(gd_factorTree);
		// 操作面板
		ESepator label_1 = new ESepator(composite_1, SWT.SEPARATOR
				| SWT.HORIZONTAL);
		label_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false,
				1, 1));
		label_1.setBackground(ColorConstants.SEP_LIGHT_COLOR);
		Composite operateComposite = new Composite(composite_1, SWT.NONE);
		operateComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		operateComposite.setBackgroundImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/fill_bg.png"));
		operateComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 2, 1));
		// Three columns: the message label, which takes the spare width, then the import and close
		// buttons.
		GridLayout gl_operateComposite = new GridLayout(3, false);
		operateComposite.setLayout(gl_operateComposite);
		messageLabel = new Label(operateComposite, SWT.WRAP);
		messageLabel.setForeground(SWTResourceManager
				.getColor(SWT.COLOR_DARK_GRAY));
		messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		// A single space gives the label a line of height until init writes the project text.
		messageLabel.setText(" ");
		// 导入按钮
		importBtn = new EButton(operateComposite, SWT.NONE);
		// The mouse-up handler calls importFactorAction, which checks the button's enabled state
		// itself before doing anything.
		importBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				importFactorAction();
			}
		});
		GridData gd_importBtn = new GridData(SWT.LEFT, SWT.BOTTOM, false,
				false, 1, 1);
		importBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons",
				"icons/btn/blue/import.png"));
		importBtn.setLayoutData(gd_importBtn);
		importBtn.setText(Messages.Button_import);
		EButton close_btn = new EButton(operateComposite, SWT.NONE);
		close_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons",
				"icons/btn/blue/close.png"));
		close_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				getShell().close();
			}
		});
		GridData gd_button_1 = new GridData(SWT.LEFT, SWT.BOTTOM, false, false,
				1, 1);
		close_btn.setLayoutData(gd_button_1);
		close_btn.setText(Messages.Button_close);
		// Must run last, because init and the methods it calls use tabFolder, messageLabel,
		// importBtn and factorTree, which are all created above.
		init();
		return container;
	}

	/**
	 * 初始化
	 */
	private void init() {
		// Without a project there is no tab listener and no loaded tab, and the message label
		// keeps its placeholder space.
		if (tenderProjectEntity == null) {
			return;
		}
		tabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectTabItemAction();
			}
		});
		// Setting the selection in code does not fire the selection listener in SWT, so the first
		// tab is loaded by the explicit call that follows.
		tabFolder.setSelection(0);
		selectTabItemAction();
		messageLabel.setText(new StringBuilder("为[").append(
				tenderProjectEntity.getTenderNo()).append("]").append(
				tenderProjectEntity.getTenderName()).append("导入指标")
				.toString());
	}

	/**
	 * 选项卡事件
	 */
	private void selectTabItemAction() {
		// A fresh empty list, so a tab with no cached factors shows an empty tree.
		evaluationFactorList = new ArrayList<EvaluationFactor>();
		final CTabItem selectTabItem = tabFolder.getSelection();
		Control tabItemContent = selectTabItem.getControl();
		Composite parentComposite = null;
		// A tab with no live content composite gets a new fill-layout composite to host its
		// picker.
		if (tabItemContent == null || tabItemContent.isDisposed()) {
			parentComposite = new Composite(tabFolder, SWT.NONE);
			parentComposite.setLayout(new FillLayout(SWT.HORIZONTAL));
			selectTabItem.setControl(parentComposite);
		} else {
			parentComposite = (Composite) tabItemContent;
		}
		// 把项目对象赋给当前选项卡面板
		parentComposite.setData("tenderProjectEntity", tenderProjectEntity);
		// Index 0 is the local-file tab and index 1 is the project-library tab.
		if (tabFolder.getSelectionIndex() == 0) {
			// 本地文件导入
			if (selectTabItem.getData("load") == null) {
				SelectLocalFactorFileComposite selectLocalFactorFileComposite = new SelectLocalFactorFileComposite(
						parentComposite, SWT.NONE);
				selectLocalFactorFileComposite
						.setTenderProject(tenderProjectEntity);
				selectLocalFactorFileComposite.setCallBack(new CallBack() {

					@Override
					public void callBackObject(Object obj) {
						// The picked list goes into both the field and the tab's data, so
						// returning to this tab shows it again; isValue false means no database
						// lookup is done.
						evaluationFactorList = (List<EvaluationFactor>) obj;
						selectTabItem.setData("factorList", obj);
						refreshFactorTree(null, false);
					}
				});
			} else {
				// If no file has been picked yet, the list stays empty, so the tree is cleared and
				// the import button is disabled.
				if (selectTabItem.getData("factorList") != null) {
					evaluationFactorList = (List<EvaluationFactor>) selectTabItem
							.getData("factorList");
				}
				refreshFactorTree(null, false);
			}
		} else if (tabFolder.getSelectionIndex() == 1) {
			// 项目库导入
			if (selectTabItem.getData("load") == null) {
				SelectTenderProjectComposite selectTenderProjectComposite = new SelectTenderProjectComposite(
						parentComposite, SWT.NONE);
				selectTenderProjectComposite.setCallBack(new CallBack() {

					@Override
					public void callBackObject(Object obj) {
						TenderProjectEntity selectTenderProject = (TenderProjectEntity) obj;
						String tenderId = null;
						// A null selection keeps any earlier cached tenderId and refreshes the
						// tree by looking up factors with a null id.
						if (selectTenderProject != null) {
							tenderId = selectTenderProject.getId();
							selectTabItem.setData("tenderId", tenderId);
						}
						refreshFactorTree(tenderId, true);
					}
				});
			} else {
				// Revisiting the library tab queries the database again with the cached project id
				// rather than caching the factor list.
				refreshFactorTree(ObjectUtils.getObjString(selectTabItem
						.getData("tenderId")), true);
			}
		}
		// Marks the tab as visited, so later switches take the cached branches above.
		selectTabItem.setData("load", "load");
		// Lays out again so a newly created picker composite is sized and shown.
		parentComposite.layout();
	}

	/**
	 * 刷新指标树
	 */
	private void refreshFactorTree(String id, boolean isValue) {
		// True means the factors are loaded from the library for the given id; false means the
		// list already in evaluationFactorList is shown.
		if (isValue) {
			evaluationFactorList = getEvalFactorList(id);
		}
		int factorCount = factorTree.refreshFactorTree(evaluationFactorList);
		// The tree returns how many factors it shows. For example, an empty list gives 0, which
		// disables the import button.
		if (factorCount > 0) {
			importBtn.setEnabled(true);
		} else {
			importBtn.setEnabled(false);
		}
	}

	/**
	 * 获取指定的指标列表
	 * 
	 * @param tenderId
	 * @return
	 */
	private List<EvaluationFactor> getEvalFactorList(String tenderId) {
		// Builds one list in the order compliance "00", detail "01", credit "04", price "02", bill
		// "03", skipping any type whose service call returns null.
		List<EvaluationFactor> evalFactorList = new ArrayList<EvaluationFactor>();
		// 符合性评审指标
		List<EvaluationFactor> complianceFactorList = evaluationFactorService
				.getAllEvaluationFactorList(tenderId, "00");
		if (complianceFactorList != null && complianceFactorList.size() > 0) {
			evalFactorList.addAll(complianceFactorList);
		}
		// 详细评审指标
		List<EvaluationFactor> detailFactorList = evaluationFactorService
				.getAllEvaluationFactorList(tenderId, "01");
		if (detailFactorList != null && detailFactorList.size() > 0) {
			evalFactorList.addAll(detailFactorList);
		}
		// 信用评审指标
		List<EvaluationFactor> creditFactorList = evaluationFactorService
				.getAllEvaluationFactorList(tenderId, "04");
		if (creditFactorList != null && creditFactorList.size() > 0) {
			evalFactorList.addAll(creditFactorList);
		}
		// 价格指标
		List<EvaluationFactor> priceFactorList = evaluationFactorService
				.getAllEvaluationFactorList(tenderId, "02");
		if (priceFactorList != null) {
			evalFactorList.addAll(priceFactorList);
		}
		// 清单报价指标
		List<EvaluationFactor> billFactorList = evaluationFactorService
				.getAllEvaluationFactorList(tenderId, "03");
		if (billFactorList != null) {
			evalFactorList.addAll(billFactorList);
		}
		return evalFactorList;
	}

	/**
	 * 导入指标操作
	 */
	private void importFactorAction() {
		// Also guards the mouse-up path, which reaches this method even when the button is
		// disabled.
		if (!importBtn.getEnabled()) {
			return;
		}
		if (MessageDialog.openConfirm(getShell(), "导入的指标会覆盖已有的指标， 是否继续？")) {
			// 分离树控件上的指标
			// 符合性评审指标
			List<EvaluationFactor> complianceFactorList = factorTree
					.getEvaluationFactorListByType("00");
			// 详细评审指标
			List<EvaluationFactor> detailFactorList = factorTree
					.getEvaluationFactorListByType("01");
			// 信用评审指标
			List<EvaluationFactor> creditFactorList = factorTree
					.getEvaluationFactorListByType("04");
			// Credit factors are appended to the detail list because the import call takes only
			// four lists; they are kept only when the detail list is non-null.
			if (creditFactorList != null && creditFactorList.size() > 0) {
				// 信用评审指标并入详细评审指标
				if (detailFactorList != null) {
					detailFactorList.addAll(creditFactorList);
				}
			}
			// 价格指标
			List<EvaluationFactor> priceFactorList = factorTree
					.getEvaluationFactorListByType("02");
			// 清单报价指标
			List<EvaluationFactor> billFactorList = factorTree
					.getEvaluationFactorListByType("03");
			// Counts what will be saved, treating null lists as 0. For example, 2 compliance, 3
			// detail (one of them credit), 1 price and 0 bill gives 6.
			int importCount = (complianceFactorList != null ? complianceFactorList
					.size()
					: 0)
					+ (detailFactorList != null ? detailFactorList.size() : 0)
					+ (priceFactorList != null ? priceFactorList.size() : 0)
					+ (billFactorList != null ? billFactorList.size() : 0);
			// Nothing to save, so the method returns before any existing data is deleted.
			if (importCount == 0) {
				MessageDialog.openWarning(getShell(), "请选择要导入的指标！");
				return;
			}
			// 删除已有的指标（导入失败时恢复）
			List<EvaluationFactor> oldFactorList = evaluationFactorService.findIds(evaluationFactorService
					.getFactorIdList(tenderProjectEntity.getId(), null));
			EvaluationStepFactorService evaluationStepFactorService = new EvaluationStepFactorService();
			List<EvaluationStepFactor> oldStepFactorList = evaluationStepFactorService.getStepFactorList(tenderProjectEntity.getId());
			evaluationFactorService.delAllEvaluationFactor(tenderProjectEntity
					.getId());
			// 保存到数据库
			boolean importFlag = evaluationFactorService
					.importEvaluationFactor(tenderProjectEntity.getId(),
							complianceFactorList, detailFactorList,
							priceFactorList, billFactorList);
			// On success, step generation runs on its own thread with an empty callback; the
			// dialog does not wait for it before calling its callback and closing.
			if (importFlag) {
				// 生成评审步骤
				CreateEvaluationStepThread createEvaluationStepThread = new CreateEvaluationStepThread(
						tenderProjectEntity, null, new CallBack() {
							@Override
							public void callBack(boolean flag, Object message) {
							}
						});
				createEvaluationStepThread.start();
				if (callBack != null) {
					callBack.callBack();
				}
				getShell().close();
			} else {
				// Restores the old factors and step factors read before the delete, then reports
				// the failure with the project's number and name.
				evaluationFactorService.saveDownloadEvaluationFactor(tenderProjectEntity.getId(), oldFactorList);
				evaluationStepFactorService.batchSave(oldStepFactorList);
				MessageDialog.openWarning(getShell(), new StringBuilder("为[")
						.append(tenderProjectEntity.getTenderNo()).append("]")
						.append(tenderProjectEntity.getTenderName())
						.append("导入指标失败！").toString());
			}
		}
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		// Fixed opening size of 684 by 475 pixels.
		return new Point(684, 475);
	}

	/**
	 * Returns the callback that runs, with no arguments, after a successful import.
	 */
	@Override
	public CallBack getCallBack() {
		return callBack;
	}

	/**
	 * Set by the caller before the dialog opens if it needs to know when an import has succeeded.
	 */
	@Override
	public void setCallBack(CallBack callBack) {
		this.callBack = callBack;
	}
}
