/*
 * Builds the panel where a user picks evaluation report files and extra attachments, then uploads
 * them as the evaluation result or exports them as a zip. The constructor lays out the widgets and
 * ends by calling init, which reloads the project, works out the report and attachment folders,
 * fills both grids and sets the upload status. uploadAction disables the editing controls and
 * hands the checked files to UploadEvaluationResultThread. That thread reports back through the
 * shared callBack, whose finish method re-enables the controls on the UI thread. Once the project
 * holds a blockchain address, the bottom bar shows it as a link, and clicking it queries the
 * stored chain record on a background thread.
 */
package com.gx.obe.management.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.action.bean.Action;
import com.gx.obe.business.http.UploadListener;
import com.gx.obe.common.dialog.GxqklDialog;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.common.widget.button.ImageCheckBox;
import com.gx.obe.common.widget.composite.TitleComposite;
import com.gx.obe.common.widget.dialog.ProgressDialog;
import com.gx.obe.management.thread.UploadEvaluationResultThread;
import com.gx.obe.management.webservice.QueryTxSourceThread;
import com.gx.obe.management.webservice.UploadEvaluationResultAndFile;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.FileUtils;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.RuntimeUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.util.utils.UuidUtils;
import com.gx.obe.web.entity.Chain;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.ChainService;
import com.gx.obe.web.service.TenderProjectService;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.listener.RoundBorderLineListener;
import org.eclipse.swt.core.utils.FileDialogUtils;
import org.eclipse.swt.core.utils.GridUtils;
import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.core.widgets.EMenu;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 *
 * 类描述：我的报告和附件
 */
public class UploadEvaluationResultBlockchainComposite extends Composite {
	protected Object result;
	private Text messageText;
	private TenderProjectEntity tenderProjectEntity;
	/**
	 * Folder holding copies of the manually added attachments, built in init as TEMP_PATH, then
	 * the project id, then "upload" with a trailing separator. Every add and delete on the
	 * attachment grid acts on this folder.
	 */
	private String filePath;
	private ELink selectAllAutoBtn;
	private ELink disSelectAllAutoBtn;
	private ELink delAllBtn;
	private ELink delBtn;
	private ELink addNewBtn;
	private EButton upload_result_btn;
	private ProgressBar progressBar;
	private ELink saveAsEvalResultGLink;
	/**
	 * Report folder for the project, taken from FileConstants in init; only the files directly
	 * inside it are listed in the report grid.
	 */
	private String reportFilePath;
	/**
	 * Zip built by the export thread in saveAsUploadEvalResult before it is copied to the path the
	 * user chose.
	 */
	private File zipFile;
	/**
	 * Listener created in init and shared by the upload thread and the zip builder: info appends a
	 * line to the message area, and finish restores the controls that uploadAction disabled.
	 */
	private UploadListener callBack;
	private Grid myReportGrid;
	private Grid attachmentGrid;
	private CLabel topRightLabel;
	private ImageButton autoReportBtn;;
	/**
	 * Keys passed to loadReportAction to choose which page the stack layout shows.
	 */
	protected String AUTO_REPORT="AUTO_REPORT";//自动生成
	protected String HAND_REPORT="HAND_REPORT";//手动添加
	/**
	 * Tab button currently marked selected, kept so loadReportAction can unselect it before
	 * selecting the new one.
	 */
	private ImageButton curReportBtn;
	private ImageButton handReportBtn;
	private Composite load_composite;
	/**
	 * Shows exactly one of autoComposite or handComposite inside load_composite, depending on its
	 * topControl.
	 */
	private final StackLayout topStackLayout = new StackLayout();
	private Composite autoComposite;
	private Composite handComposite;
	private Composite toolComposite1;
	private Composite messageComposite;
	private Composite blockchainComposite;
	private Button button;
	private ImageCheckBox uploadBlockchainBtn;
	/**
	 * Shows the stored blockchain address; refreshUploadStatus shows it and hides
	 * blockchainComposite whenever the project has a non-empty address.
	 */
	private Composite blockchainComplateComposite;
	private Composite bottomComposite;
	private ELink uploadBlockchainSuccessLink;
	private TenderProjectService tenderProjectService = new TenderProjectService();

	private Menu menu;
	private Action projectAction;
	/**
	 * Chain record of type "evaluationResultRegister" for this project, reloaded on each
	 * refreshUploadStatus; openInfoAction does nothing while it is null.
	 */
	private Chain chain;
	/**
	 * Progress dialog shown while the chain query runs; the query callback closes it.
	 */
	private ProgressDialog synchShellInfo;
	private QueryTxSourceThread queryTxSourceThread;
	private ChainService chainService;

	/**
	 * 构造函数
	 *
	 *
	 * @param parent 父容器
	 * @param projectAction 操作句柄
	 * @param style 样式
	 */
	public UploadEvaluationResultBlockchainComposite(Composite parent,Action projectAction,int style) {
		super(parent, style);
		LogUtils.logClass(UploadEvaluationResultBlockchainComposite.class);
		setBackground(SWTResourceManager.getColor(255, 255, 255));
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
			}
		});

		this.projectAction=projectAction;
		// The parent must carry the project under the data key "tenderProjectEntity" before this
		// constructor runs, because init dereferences its id and would fail on null.
		tenderProjectEntity=(TenderProjectEntity)parent.getData("tenderProjectEntity");
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);

		Composite container = new Composite(this, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout gl_container = new GridLayout(1, false);
		gl_container.marginHeight = 0;
		gl_container.marginWidth = 0;
		container.setLayout(gl_container);

		// Tab bar laid out in four columns: the two tab buttons, the status label, then a
		// separator spanning three columns on the next row.
		toolComposite1 = new Composite(container, SWT.NONE);
		toolComposite1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		GridLayout gl_composite_22 = new GridLayout(4, false);
		gl_composite_22.marginWidth = 0;
		gl_composite_22.marginHeight = 0;
		gl_composite_22.verticalSpacing = 0;
		toolComposite1.setLayout(gl_composite_22);

		autoReportBtn = new ImageButton(toolComposite1, SWT.NONE);
		autoReportBtn.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));
		autoReportBtn.setLeftMargin(20);
		autoReportBtn.setRightMargin(20);
		autoReportBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				loadReportAction(AUTO_REPORT);
			}
		});
		autoReportBtn.setText(Messages.MyReport);
		// The report tab starts as the current button so the first loadReportAction call has one
		// to unselect.
		curReportBtn=autoReportBtn;
		setanswerBtnCss(autoReportBtn);

		handReportBtn = new ImageButton(toolComposite1, SWT.NONE);
		handReportBtn.setLeftMargin(20);
		handReportBtn.setRightMargin(20);
		handReportBtn.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 1, 1));
		handReportBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				loadReportAction(HAND_REPORT);
			}
		});
		handReportBtn.setText(Messages.Button_addAttachment);
		setanswerBtnCss(handReportBtn);

		topRightLabel= new CLabel(toolComposite1, SWT.NONE);
		topRightLabel.setLeftMargin(10);

		ESepator sep_1 = new ESepator(toolComposite1, SWT.NONE);
		sep_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		sep_1.setBackground(ColorConstants.SKIN_BG);
		sep_1.setLineWidth(2);

		// Stack container for the two pages; a round border is painted around whichever page is on
		// top.
		load_composite = new Composite(container, SWT.NONE);
		topStackLayout.marginHeight=1;
		topStackLayout.marginWidth=1;
		load_composite.setLayout(topStackLayout);
		load_composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		load_composite.addPaintListener(new RoundBorderLineListener(ColorConstants.BORDER_LINE_COLOR));

		autoComposite = new Composite(load_composite, SWT.NONE);
		GridLayout gl_composite_2 = new GridLayout(1, false);
		gl_composite_2.verticalSpacing = 0;
		gl_composite_2.marginHeight = 0;
		gl_composite_2.marginWidth = 0;
		autoComposite.setLayout(gl_composite_2);

			TitleComposite composite_6 = new TitleComposite(autoComposite, SWT.NONE);
			composite_6.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
			composite_6.setTitle("只有选中的评标报告、报表才会上传！");
			selectAllAutoBtn = composite_6.addELink();
			selectAllAutoBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/select_all.png"));
			selectAllAutoBtn.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent e) {
					selectAllMyReportAction(true);
				}
			});
			selectAllAutoBtn.setText(Messages.Button_selectAll);
			disSelectAllAutoBtn = composite_6.addELink();
			disSelectAllAutoBtn.setText(Messages.Button_deselected);
			disSelectAllAutoBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/disselect_all.png"));

			disSelectAllAutoBtn.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent e) {
					selectAllMyReportAction(false);;
				}
			});

			ESepator sep1 = new ESepator(autoComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
			sep1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
			sep1.setBackground(ColorConstants.SEP_LIGHT_COLOR);

			myReportGrid = new Grid(autoComposite,SWT.V_SCROLL);
			myReportGrid.setTreeLinesVisible(false);
			myReportGrid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			myReportGrid.setHeaderVisible(true);

			GridColumn gridColumn_1 = new GridColumn(myReportGrid, SWT.CENTER);
			gridColumn_1.setText(Messages.Num);
			gridColumn_1.setWidth(50);
			gridColumn_1.setMaxmumWidth(100);

			// Check column at index 1; uploadAction and the export only send reports whose box
			// here is checked.
			GridColumn gridColumn = new GridColumn(myReportGrid, SWT.CHECK);
			gridColumn.setText(Messages.ReportName);
			gridColumn.setWidth(500);

		handComposite = new Composite(load_composite, SWT.NONE);
		GridLayout gl_composite_12 = new GridLayout(1, false);
		gl_composite_12.verticalSpacing = 0;
		gl_composite_12.marginHeight = 0;
		gl_composite_12.marginWidth = 0;
		handComposite.setLayout(gl_composite_12);

			TitleComposite composite_5 = new TitleComposite(handComposite, SWT.NONE);
			composite_5.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			composite_5.setTitle("可以手动添加评标过程中所用到的任何附件！");

			delAllBtn = composite_5.addELink();
			delAllBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/delete.png"));
			delAllBtn.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent e) {
					delAllAttachmentAction();
				}
			});
			delAllBtn.setText(Messages.Button_deleteAll);
			delBtn = composite_5.addELink();
			delBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/delete.png"));
			delBtn.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent e) {
					delAttachmentAction();
				}
			});
			delBtn.setText(Messages.Button_delete);

			addNewBtn = composite_5.addELink();
			addNewBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add.png"));
			addNewBtn.setText(Messages.Button_addAttachment);
			addNewBtn.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent e) {
					addAttachmentAction();
				}
			});

			ESepator sep4 = new ESepator(handComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
			sep4.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
			sep4.setBackground(ColorConstants.SEP_LIGHT_COLOR);
			attachmentGrid = new Grid(handComposite,SWT.V_SCROLL);
			attachmentGrid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			// Clicking the attachment grid can change the selection, so the delete buttons are
			// re-evaluated after every click.
			attachmentGrid.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent e) {
					refreshAttachemntTableBtn();
				}
			});
			attachmentGrid.setHeaderVisible(true);

			GridColumn gridColumn_3 = new GridColumn(attachmentGrid, SWT.CENTER);
			gridColumn_3.setText(Messages.Num);
			gridColumn_3.setWidth(50);
			gridColumn_3.setMaxmumWidth(100);

			GridColumn gridColumn_2 = new GridColumn(attachmentGrid, SWT.CHECK);
			gridColumn_2.setText(Messages.AttachmentName);
			gridColumn_2.setWidth(500);

		messageComposite = new Composite(container, SWT.NONE);
		GridLayout gl_composite_1 = new GridLayout(1, false);
		gl_composite_1.marginWidth = 1;
		gl_composite_1.marginHeight = 1;
		messageComposite.setLayout(gl_composite_1);
		GridData gd_composite_1 = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		gd_composite_1.heightHint = 100;
		messageComposite.setLayoutData(gd_composite_1);
		messageComposite.addPaintListener(new RoundBorderLineListener(ColorConstants.BORDER_LINE_COLOR));

		messageText = new Text(messageComposite, SWT.V_SCROLL | SWT.READ_ONLY);
		messageText.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		messageText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		messageText.setText("");

		// Indeterminate bar that only signals activity; init hides it, and uploadAction and the
		// export show it while they run.
		progressBar = new ProgressBar(messageComposite, SWT.SMOOTH | SWT.INDETERMINATE);
		GridData gd_progressBar = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_progressBar.heightHint = 2;
		progressBar.setLayoutData(gd_progressBar);
		
		bottomComposite = new Composite(container, SWT.NONE);
		bottomComposite.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, false, 1, 1));
		GridLayout gl_composite = new GridLayout(4, false);
		bottomComposite.setLayout(gl_composite);
		
		blockchainComplateComposite = new Composite(bottomComposite, SWT.NONE);
		blockchainComplateComposite.setLayout(new GridLayout(2, false));
		blockchainComplateComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		
		CLabel uploadBlockchainSuccessLabel = new CLabel(blockchainComplateComposite, SWT.SHADOW_NONE);
		uploadBlockchainSuccessLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		uploadBlockchainSuccessLabel.setText("已上传至中招公信链：");
		uploadBlockchainSuccessLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		uploadBlockchainSuccessLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons",
				"icons/btn/blue/lan.png"));
		uploadBlockchainSuccessLink = new ELink(blockchainComplateComposite, SWT.NONE);
		uploadBlockchainSuccessLink.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		uploadBlockchainSuccessLink.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		// Random text shown until refreshUploadStatus writes the project's blockchain address
		// here.
		uploadBlockchainSuccessLink.setText(UuidUtils.getUUID());
		uploadBlockchainSuccessLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				openInfoAction();
			}
		});
		
		blockchainComposite = new Composite(bottomComposite, SWT.NONE);
		blockchainComposite.setLayout(new GridLayout(2, false));
		blockchainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		
		// Its selection is passed to the upload thread through setWithBlockchain; init checks it
		// by default.
		uploadBlockchainBtn = new ImageCheckBox(blockchainComposite, SWT.CHECK);
		uploadBlockchainBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		uploadBlockchainBtn.setText("同步上传中招公信链");
		uploadBlockchainBtn.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		uploadBlockchainBtn.setImageSize(20);

		ELink blockchainHelpLink = new ELink(blockchainComposite, SWT.NONE);
		blockchainHelpLink.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		blockchainHelpLink.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		blockchainHelpLink.setText("");
		blockchainHelpLink.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/warning.png"));
		blockchainHelpLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				MessageDialog.openInformation(getShell(), "中招公信链", "使用区块链存证，证信息真实可信！");
			}
		});
		
		// Main upload button; init may disable it based on the project's status fields, and
		// uploadAction ignores clicks while it is disabled.
		upload_result_btn = new EButton(bottomComposite, SWT.NONE);
		upload_result_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/white/upload.png"));;
		upload_result_btn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				uploadAction();
			}
		});
		upload_result_btn.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		upload_result_btn.setBackground(ColorConstants.SKIN_BG);
		upload_result_btn.setForeground(ColorConstants.SKIN_FOREGROUND);
		upload_result_btn.setActiveBorderColor(ColorConstants.SKIN_ACTIVE_BG);
		upload_result_btn.setActiveBgColor(ColorConstants.SKIN_ACTIVE_BG);
		upload_result_btn.setActiveForeground(ColorConstants.SKIN_ACTIVE_FOREGROUND);
		upload_result_btn.setArcWidth(6);
		
		GridData gd_confirmBtn = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_confirmBtn.widthHint = 200;
		gd_confirmBtn.heightHint = 35;
		upload_result_btn.setLayoutData(gd_confirmBtn);
		upload_result_btn.setText(Messages.Button_uploadEvaluationResult);
		
		// Opens the menu from moreOpAction, which holds the export to zip entry.
		saveAsEvalResultGLink = new ELink(bottomComposite, SWT.NONE);
		saveAsEvalResultGLink.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		saveAsEvalResultGLink.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		saveAsEvalResultGLink.setText("");
		saveAsEvalResultGLink.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/arrow_down.png"));
		saveAsEvalResultGLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				moreOpAction();
			}
		});

		// Called last because init reads and configures the widgets built above.
		init();
	}

	/**
	 * 打开区块链信息
	 */
	private void openInfoAction() {
		// The link has to be enabled and a chain record loaded; otherwise the click is ignored.
		if(uploadBlockchainSuccessLink.isEnabled() && chain!=null){
			synchShellInfo = new ProgressDialog(getShell(), "正在查询区块头信息...");
			// The query thread calls back on its own thread, so the result is handed to the UI
			// thread with syncExec before any dialog is touched. The progress dialog is closed
			// first, whether the query succeeded or failed.
			queryTxSourceThread = new QueryTxSourceThread(tenderProjectEntity, chain, new CallBack() {
				public void callBack(final boolean bool, final Object obj) {
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							if (synchShellInfo != null) {
								synchShellInfo.close();
							}

							if (bool) {
								GxqklDialog dialog = new GxqklDialog(getShell(), tenderProjectEntity, chain, obj);
								dialog.open();
							} else {
								MessageDialog.openWarning(getShell(), "区块头信息查询失败！");
							}
						}
					});
				}
			});
			// The query thread starts before the progress dialog opens, so the callback can close
			// the dialog once the query ends.
			queryTxSourceThread.start();
			synchShellInfo.open();
		}

	}
	private void init(){
		chainService=new ChainService();
		// Reloads the project by id so status fields such as the upload status and blockchain
		// address come from the service, not from the copy the parent passed in.
		tenderProjectEntity= tenderProjectService.getById(tenderProjectEntity.getId());

		menu = projectAction.getMenu();
		reportFilePath=FileConstants.getReportFilePath(tenderProjectEntity.getId());
		// For example, with TEMP_PATH "/tmp/" and id "P1" this gives "/tmp/P1/upload/", the folder
		// refreshAttachmentTable lists.
		filePath=new StringBuilder(String.valueOf(FileConstants.TEMP_PATH))
				.append(tenderProjectEntity.getId())
				.append(File.separator)
				.append("upload")
				.append(File.separator).toString();

		myReportGrid.setItemHeight(25);
		attachmentGrid.setItemHeight(25);
		// Starts on the report page, then fills both grids and shows the current upload status.
		loadReportAction(AUTO_REPORT);
		refeshMyReportTable();
		refreshAttachmentTable();
		refreshUploadStatus();
		topRightLabel.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 1, 1));

		progressBar.setVisible(false);
		// Upload stays disabled while the project has no transaction server id, whether it is null
		// or empty.
		if(tenderProjectEntity.getTransactionServerId()==null||"".equals(tenderProjectEntity.getTransactionServerId())){
			upload_result_btn.setEnabled(false);
		}

		// Also disabled unless the completion status is "02" or the effective type is "02";
		// uploadAction repeats these checks to choose its confirmation text.
		if(!ObjectUtils.equals(tenderProjectEntity.getComplateStatus(), "02")
				&& !ObjectUtils.equals("02", tenderProjectEntity.getEffectiveType())){
			upload_result_btn.setEnabled(false);
		}
		// finish arrives on the upload thread, so its work runs in syncExec. The disposal check
		// skips everything if the panel has already been closed.
		callBack=new UploadListener() {

			public void info(String info) {
				showMessage(info);
			}
			public void finish(boolean uploadFlag) {
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						if (upload_result_btn != null && !upload_result_btn.isDisposed()) {
							 selectAllAutoBtn.setEnabled(true);
							 disSelectAllAutoBtn.setEnabled(true);
							 delAllBtn.setEnabled(true);
							 addNewBtn.setEnabled(true);
							 delBtn.setEnabled(true);
							 upload_result_btn.setEnabled(true);
							 saveAsEvalResultGLink.setEnabled(true);
							 progressBar.setVisible(false);
							 refreshUploadStatus();
							 refreshAttachemntTableBtn();
							 bottomComposite.setEnabled(true);
						}
					}
				});

			}
		};
		// Message area stays hidden until an upload or export starts.
		WidgetUtils.setControlVisible(messageComposite,false);
		uploadBlockchainBtn.setSelection(true);
	}

	/**
	 * Sets the status label and button text from the upload status: "02" means uploaded (green
	 * label, button reads re-upload), "04" means failed (red label), and any other value clears
	 * the label.
	 */
	private void refreshUploadStatus() {

		if ("02".equals(tenderProjectEntity.getUploadEvaluationResultStatus())) {
			topRightLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
			topRightLabel.setText("已上传评标结果！");
			upload_result_btn.setText("重新上传评标结果");
		} else{
			WidgetUtils.setControlVisible(blockchainComplateComposite, false);
			upload_result_btn.setText(Messages.Button_uploadEvaluationResult);
			if ("04".equals(tenderProjectEntity.getUploadEvaluationResultStatus())) {
				topRightLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
				topRightLabel.setText("评标结果上传失败！");

			} else {
				topRightLabel.setText("");
			}
		}
		
		// Fetched on every refresh so that, after an upload, openInfoAction sees any newly written
		// chain record.
		chain = chainService.getChainByTenderIdAndType(tenderProjectEntity.getId(), "evaluationResultRegister");
		
		// A non-empty address swaps the opt-in checkbox for the address link. An empty or null
		// address shows the checkbox again, which overrides the earlier hide in the else branch
		// above.
		if(tenderProjectEntity.getEvaluationResultBlockchainAddress()!=null && tenderProjectEntity.getEvaluationResultBlockchainAddress().length()>0){
			WidgetUtils.setControlVisible(blockchainComplateComposite, true);
			WidgetUtils.setControlVisible(blockchainComposite, false);
			uploadBlockchainSuccessLink.setText(tenderProjectEntity.getEvaluationResultBlockchainAddress());
		}else{
			WidgetUtils.setControlVisible(blockchainComplateComposite, false);
			WidgetUtils.setControlVisible(blockchainComposite, true);
		}
		// Both the bar and its parent are re-laid out so the composites just shown or hidden take
		// up or give back space.
		bottomComposite.layout();
		bottomComposite.getParent().layout();
	}

	/**
	 * Switches the stacked page and moves the selected look between the two tab buttons. A type
	 * matching neither key leaves the page unchanged and reselects the previous button.
	 */
	private void loadReportAction(String type) {
		// Keeps the project on the stack container under the same data key the constructor reads
		// from its parent.
		load_composite.setData("tenderProjectEntity", tenderProjectEntity);
		if (curReportBtn!=null && !curReportBtn.isDisposed()) {
			curReportBtn.setSelection(false);
		}
		if (type.equals(AUTO_REPORT)) {
			topStackLayout.topControl = autoComposite;
			load_composite.layout();
			curReportBtn = autoReportBtn;
		} else if (type.equals(HAND_REPORT)) {
			topStackLayout.topControl = handComposite;
			load_composite.layout();
			curReportBtn = handReportBtn;
		}
		curReportBtn.setSelection(true);
		load_composite.layout();
	}

	/**
	 * Later setter calls override earlier ones, so the margins that take effect are left 20, right
	 * 10, top 5 and bottom 5, replacing the 20/20 the constructor set.
	 */
	private void setanswerBtnCss(ImageButton reportBtn) {
		// 报告切换按钮样式
		reportBtn.setRightMargin(10);
		reportBtn.setLeftMargin(10);
		reportBtn.setTopMargin(5);
		reportBtn.setBottomMargin(5);
		reportBtn.setRightMargin(20);
		reportBtn.setLeftMargin(20);
		reportBtn.setTopMargin(5);
		reportBtn.setBottomMargin(5);
		reportBtn.setRightMargin(10);
		reportBtn.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));

		reportBtn.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		reportBtn.setBackgroundColor(SWTResourceManager.getColor(245, 245, 245));
		reportBtn.setActiveForeground(ColorConstants.SKIN_ACTIVE_FOREGROUND);
		reportBtn.setActiveBackgroundColor(ColorConstants.SKIN_ACTIVE_BG);
		reportBtn.setSelectionForeground(ColorConstants.SKIN_SELECTOIN_FOREGROUND);
		reportBtn.setSelectionBgColor(ColorConstants.SKIN_BG);
	}
	/**
	 * Lists only the regular files directly in the report folder, without descending into
	 * subfolders. An empty path, a missing folder or a path that isn't a directory gives an empty
	 * list, so the result is never null.
	 */
	private List<File> getMyReportFileList(){
		List<File> reportFileList=new ArrayList<File>();

		if (StringUtils.isNotEmpty(reportFilePath)) {
			File[] myFiles=new File(reportFilePath).listFiles();
			if(myFiles!=null){
				for (File file : myFiles) {//这里只循环报告文件夹所在的文件，不循环文件夹内的。
					  if(file.isFile())
						  reportFileList.add(file);
				}
				return reportFileList;
			}
		}
		return reportFileList;
	}
	/**
	 * Called only from init and never clears the grid first. Each file becomes a checked row
	 * numbered from 1.
	 */
	private void refeshMyReportTable(){
		List<File> autoFileList=getMyReportFileList();

		if(autoFileList!=null && autoFileList.size()>0){
			int fileCount=1;
			for(File file: autoFileList){
				// Names holding both "~" and "$", such as "~$report.docx", are skipped, and the
				// row number only counts rows actually added.
				if (file.getName().contains("~") && file.getName().contains("$")) {
					continue;
				}
				GridItem gridItem = new GridItem(myReportGrid, SWT.NONE);
				gridItem.setText(0, fileCount+"");
				gridItem.setText(1, file.getName());
				gridItem.setChecked(1, true);
				gridItem.setData("file", file);
				fileCount++;
			}
		}
	}
	/**
	 * Rebuilds the attachment grid from the files in filePath, skipping names with both "~" and
	 * "$" as the report grid does.
	 */
	private void refreshAttachmentTable(){
		attachmentGrid.removeAll();
		List<File> fileList=FileUtils.listFilesByIsFile(filePath);
		if(fileList!=null && fileList.size()>0){
			int fileCount=1;
			for(File uploadFile:fileList){

				if (uploadFile.getName().contains("~") && uploadFile.getName().contains("$")) {
					continue;
				}
				if(uploadFile.isFile()){
					GridItem gridItem = new GridItem(attachmentGrid, SWT.NONE);
					gridItem.setText(0, fileCount+"");
					gridItem.setText(1, uploadFile.getName());
					// The box is checked but hidden, so the user cannot uncheck an attachment and
					// every listed attachment is included by getRealCheckedValues.
					gridItem.setChecked(1, true);
					gridItem.setCheckVisible(1, false);
					gridItem.setData("file", uploadFile);
					fileCount++;
				}
			}
		}
		refreshAttachemntTableBtn();
	}

	/**
	 * Checks or unchecks every report box in column 1; a disabled link, as during an upload, makes
	 * this a no-op.
	 */
	private void selectAllMyReportAction(boolean slectAll) {
		if(selectAllAutoBtn.getEnabled()){
			GridUtils.checkAll(myReportGrid, 1, slectAll);
		}
	}
	/**
	 * Deletes every file in the attachment folder from disk, not just the grid rows, then disables
	 * both delete links since nothing is left.
	 */
	private void delAllAttachmentAction() {
		if(delAllBtn.getEnabled()){
			FileUtils.delAllFile(filePath);
			attachmentGrid.removeAll();
			delAllBtn.setEnabled(false);
			delBtn.setEnabled(false);
		}
	}
	/**
	 * Delete all needs at least one row; delete also needs a selected row.
	 */
	private void refreshAttachemntTableBtn(){
		if(attachmentGrid.getItemCount()>0){
			delAllBtn.setEnabled(true);
			if(attachmentGrid.getSelectionCount()>0){
				delBtn.setEnabled(true);
			}else{
				delBtn.setEnabled(false);
			}
		}else{
			delAllBtn.setEnabled(false);
			delBtn.setEnabled(false);
		}
	}
	/**
	 * Removes the first selected row and deletes its file from disk. Then it selects the row
	 * before it and renumbers what is left. Example: deleting the third row (index 2) of four
	 * selects index 1, and the three remaining rows become 1, 2, 3.
	 */
	private void delAttachmentAction() {
		if(delBtn.getEnabled()){
			int selectIndex=0;
			if(attachmentGrid.getSelectionCount()>0){
				GridItem item=attachmentGrid.getSelection()[0];
				selectIndex=attachmentGrid.getSelectionIndex();
				File file=(File)item.getData("file");
				if (file != null && file.exists()) {
					file.delete();
				}
				item.dispose();
			}
			if(attachmentGrid.getItemCount()>0 && selectIndex<=attachmentGrid.getItemCount()){
				attachmentGrid.setSelection(selectIndex-1);
			}
			int fileCount=1;
			for (GridItem item : attachmentGrid.getItems()) {
				item.setText(0, (fileCount++)+"");
			}
		}
		refreshAttachemntTableBtn();
	}
	/**
	 * Copies the files picked in a multi-select dialog into the attachment folder, then rebuilds
	 * the grid from disk so the new rows show.
	 */
	private void addAttachmentAction() {
		if(addNewBtn.getEnabled()){
			String selectFiles=FileDialogUtils.getFileNames(SWT.MULTI, Messages.Button_addAttachment,  new String[]{"*.*"}, new String[][]{});
			FileUtils.copyOrCreateFiles(selectFiles,filePath);
			refreshAttachmentTable();
			refreshAttachemntTableBtn();
		}
	}
	/**
	 * The confirmation text depends on the status: completion status "02" asks a plain question,
	 * effective type "02" warns that the project was voided, and anything else warns that
	 * evaluation is unfinished. Cancelling returns before any control is changed.
	 */
	private void uploadAction() {
		if(!upload_result_btn.getEnabled()){
			return;
		}

		if(tenderProjectEntity.getComplateStatus()!=null && tenderProjectEntity.getComplateStatus().equals("02")){
			if(!MessageDialog.openConfirm(getShell(), "确认要上传评标结果吗？")){
				return ;
			}
		}else{
			if(ObjectUtils.equals(tenderProjectEntity.getEffectiveType(), "02")){
				if(!MessageDialog.openConfirm(new Shell(), "当前项目已废标，确认要上传评标结果吗？")){
					return ;
				}
			}else{
				if(!MessageDialog.openConfirm(getShell(), "当前项目未完成评标，确认要上传评标结果吗？")){
					return ;
				}
			}
		}
		// Editing is locked while the upload runs; callBack.finish re-enables these same controls
		// and refreshes the status.
		selectAllAutoBtn.setEnabled(false);
		disSelectAllAutoBtn.setEnabled(false);
		delAllBtn.setEnabled(false);
		addNewBtn.setEnabled(false);
		delBtn.setEnabled(false);
		upload_result_btn.setEnabled(false);
		saveAsEvalResultGLink.setEnabled(false);
		messageText.setText("");
		// Reports are limited to checked rows, while attachments cover every row, because their
		// check boxes are hidden and checked.
		List<File> reportFileList=GridUtils.getRealCheckedValues(myReportGrid,1,"file");
		List<File> uploadFileList=GridUtils.getRealCheckedValues(attachmentGrid,1,"file");
		progressBar.setVisible(true);
		WidgetUtils.setControlVisible(messageComposite,true);
		messageComposite.getParent().layout();
		// Goes through callBack.info, so the text appears in the message area with a two-space
		// indent.
		callBackMsg(MessageFormat.format(Messages.Tips_prepareTo, Messages.Button_uploadEvaluationResult));
		bottomComposite.setEnabled(false);
		UploadEvaluationResultThread uploadThread = new UploadEvaluationResultThread(menu,tenderProjectEntity,reportFileList,uploadFileList,callBack);
		// The blockchain choice is read when the upload starts; changing the checkbox later has no
		// effect on the running thread.
		uploadThread.setWithBlockchain(uploadBlockchainBtn.getSelection());
		uploadThread.start();

	}
	/**
	 * Exports the checked reports and all attachments as a zip at a path the user picks, which
	 * defaults to "[tender number]tender name" plus the result suffix. Cancelling the dialog
	 * leaves an empty path and nothing happens.
	 */
	private void saveAsUploadEvalResult(){
		if(!saveAsEvalResultGLink.getEnabled()){
			return;
		}
		final List<File> templateFileList=GridUtils.getRealCheckedValues(myReportGrid,1,"file");
		final List<File> uploadFileList=GridUtils.getRealCheckedValues(attachmentGrid,1,"file");
		final String saveFilePath=FileDialogUtils.getFileSavePath("["+tenderProjectEntity.getTenderNo()+"]"+tenderProjectEntity.getTenderName()+"评标结果",
				Messages.Button_saveAs,  new String[]{"*.zip"}, new String[][]{{"zip文件(*.zip)"}});
		
		if(StringUtils.isNotEmpty(saveFilePath)){
			((GridData) messageComposite.getLayoutData()).exclude=false;
			messageComposite.setVisible(true);
			messageComposite.getParent().layout();
			progressBar.setVisible(true);
			showMessage(MessageFormat.format(Messages.Tips_loadingSth, Messages.BidEvaluationResult));
			// Runs on a plain thread, so every widget update inside it goes through showMessage or
			// syncExec.
			class UploadFileThread implements Runnable {
				public void run() {
					UploadEvaluationResultAndFile uploadEvaluateResult=new UploadEvaluationResultAndFile();
					// Builds the zip through the shared callBack, so progress lines from the
					// builder appear in the message area too.
					zipFile=uploadEvaluateResult.getZipFile(tenderProjectEntity,templateFileList,uploadFileList,callBack);
					if (zipFile!=null && zipFile.exists() && saveFilePath!=null && !"".equals(saveFilePath)) {
						 // Copies the finished zip to the chosen path; a false result is reported
						 // as an export failure.
						 if(FileUtils.copy(zipFile.getAbsolutePath(), saveFilePath)){
							 showMessage("√"+MessageFormat.format(Messages.Tips_exportSuccessFormat, Messages.BidEvaluationResult));
							 showMessage("√保存位置"+saveFilePath);
							 // The open-folder prompt is a dialog, so it has to run on the UI
							 // thread; choosing open reveals the saved file in its folder.
							 Display.getDefault().syncExec(new Runnable() {
									@Override
									public void run() {
										if(MessageDialog.openConfirm(getShell(), 
												Messages.Button_openDirectory, Messages.Tips_exportAndOpenDirectory,
												new String[]{Messages.Button_open,Messages.Button_close})){
												progressBar.setVisible(false);
												RuntimeUtils.openDirectorAndSelect(saveFilePath);
										 }
									}
							 });

						 }else{
							 showMessage("×导出评标结果失败！");
						 }
					 }
				}
			}
		  new Thread(new UploadFileThread()).start();
		}//end if
	}
	/**
	 * 显示消息提示信息
	 * @param msg
	 */
	private void showMessage(final String msg) {
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				if(messageText!=null && !messageText.isDisposed()){
					messageText.setText(messageText.getText() + "\r\n" + msg);
					messageText.update();
					messageText.setSelection(messageText.getText().length());
				}
			}
		});
	}
	/**
	 * Routes through the upload listener so status lines share one formatting path. Before init
	 * creates callBack the message is dropped.
	 */
	private void callBackMsg(String msg){
		if(callBack!=null){
			callBack.info("  "+msg);
		}
	}
	/**
	 * Opens a popup menu with one export entry; the entry is enabled only while
	 * saveAsEvalResultGLink is enabled, so it stays greyed out during an upload.
	 */
	private void moreOpAction(){
		EMenu gmenu = new EMenu(getShell());
		gmenu.addMenuItem(
				MessageFormat.format(Messages.Button_exportFormat,Messages.BidEvaluationResult),
				ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/export.png"),
				saveAsEvalResultGLink.getEnabled(), new EMenu.ClickListener() {
					public void click(){
						saveAsUploadEvalResult();
					}
				});
		gmenu.open();
	}

	/**
	 * Empty override that turns off SWT's subclass check so this class can extend Composite.
	 */
	@Override
	protected void checkSubclass() {}

}
