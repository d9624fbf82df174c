/*
 * Builds an SWT panel for one tender project that lists evaluation report files from the project's
 * report directory and hand-added attachments held in a temp upload directory, then uploads the
 * checked files or exports them as a zip. Two tab-like buttons switch a stack layout between the
 * two lists. init reads the project and menu from the action and decides whether uploading is
 * allowed. uploadAction locks the editing controls and starts UploadEvaluationResultThread with a
 * shared UploadListener, whose finish callback unlocks them on the UI thread. Export builds the
 * zip on a plain background thread, and messages from any thread reach the read-only text through
 * showMessage.
 */
package com.gx.obe.management.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.action.bean.Action;
import com.gx.obe.business.http.HttpResponse;
import com.gx.obe.business.http.HttpUrl;
import com.gx.obe.business.http.HttpUtils;
import com.gx.obe.business.http.UploadListener;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.common.widget.composite.TitleComposite;
import com.gx.obe.common.widget.utils.MenuFunctionUtils;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.management.thread.UploadEvaluationResultThread;
import com.gx.obe.management.webservice.UploadEvaluationResultAndFile;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.FileUtils;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.RuntimeUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.utils.NowTimeUtils;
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
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.listener.RoundBorderLineListener;
import org.eclipse.swt.core.utils.FileDialogUtils;
import org.eclipse.swt.core.utils.GridUtils;
import org.eclipse.swt.core.widgets.BigButton;
import org.eclipse.swt.core.widgets.ELink;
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * <p>Title: 上传评标结果</p>
 */
public class UploadEvaluationResultComposite extends Composite {

	protected Object result;
	// 显示信息
	private Text messageText;
	/**
	 * Loaded in init from the action; every path, status check and request attribute below reads
	 * from this one instance.
	 */
	private TenderProjectEntity tenderProjectEntity;
	/**
	 * Temp directory for manual attachments, built in init as TEMP_PATH + project id + "upload"
	 * plus a trailing separator; add, delete and delete-all all act on it.
	 */
	private String filePath;
	/**
	 * These five links are disabled while an upload runs and re-enabled together by the listener's
	 * finish callback.
	 */
	private ELink selectAllAutoBtn;
	private ELink disSelectAllAutoBtn;
	private ELink delAllBtn;
	private ELink delBtn;
	private ELink addNewBtn;
	// 开始上传按钮
	private BigButton upload_result_btn;
	/**
	 * Indeterminate progress bar, hidden by init and shown while an upload or export is running.
	 */
	private ProgressBar progressBar;
	// 保存按钮
	private BigButton saveAsEvalResultGLink;
	/**
	 * Report directory for the project id; when it is empty or not a readable directory, the
	 * report grid stays empty.
	 */
	private String reportFilePath;
	/**
	 * Set by the export thread to the zip built from the checked files, then copied to the chosen
	 * path.
	 */
	private File zipFile;
	/**
	 * Created in init and shared by the upload thread and the zip builder; it is null before init,
	 * which is why callBackMsg checks it.
	 */
	private UploadListener callBack;
	// 	自带系统的评标报告表格(自动)
	private Grid myReportGrid;
	// 手工上传附件表格(手动)
	private Grid attachmentGrid;
	/**
	 * Shows the upload status text that init and the finish callback choose.
	 */
	private CLabel topRightLabel;
	private TenderProjectService tenderProjectService = new TenderProjectService();
	private Menu menu;
	/**
	 * Holds the function codes for the two big buttons; init applies the menu's permissions
	 * through it, and uploadAction asks it for the NEED_PDF_REPORT authority.
	 */
	private MenuFunctionUtils menuFunctionUtils = new MenuFunctionUtils();
	private ImageButton autoReportBtn;
	// 自动报告
	protected String AUTO_REPORT = "AUTO_REPORT";
	// 手动报告
	protected String HAND_REPORT = "HAND_REPORT";
	// 当前选择报告按钮
	private ImageButton curReportBtn;
	/**
	 * load_composite holds both autoComposite and handComposite, and topStackLayout shows only the
	 * one set as topControl.
	 */
	private ImageButton handReportBtn;
	private Composite load_composite;
	private StackLayout topStackLayout = new StackLayout();
	// 自动
	private Composite autoComposite;
	// 手动
	private Composite handComposite;
	private Composite toolComposite1;
	/**
	 * Excluded from layout and hidden until an upload or export starts, so the grids can use its
	 * space.
	 */
	private Composite messageComposite;
	/**
	 * Supplies the refreshed project and the menu that init reads.
	 */
	private Action projectAction;

	/**
	 * Builds the whole widget tree top-down and only then calls init, because init fills the grids
	 * and reads widgets created here.
	 */
	public UploadEvaluationResultComposite(Composite parent, Action projectAction, int style) {
		super(parent, style);
		LogUtils.logClass(UploadEvaluationResultComposite.class);
		setBackground(SWTResourceManager.getColor(255, 255, 255));
		addDisposeListener(new DisposeListener(){
			@Override
			public void widgetDisposed(DisposeEvent e) {
			}
		});
		this.projectAction = projectAction;

		// 主布局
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
		{// 工具栏
			toolComposite1 = new Composite(container, SWT.NONE);
			toolComposite1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
			// Four columns: the two report buttons and the status label take one cell each, and
			// the separator asks for three cells.
			GridLayout gl_composite_22 = new GridLayout(4, false);
			gl_composite_22.marginWidth = 0;
			gl_composite_22.marginHeight = 0;
			gl_composite_22.verticalSpacing = 0;
			toolComposite1.setLayout(gl_composite_22);
			autoReportBtn = new ImageButton(toolComposite1, SWT.NONE);
			autoReportBtn.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));
			autoReportBtn.setLeftMargin(20);
			autoReportBtn.setRightMargin(20);
			autoReportBtn.addMouseListener(new MouseAdapter(){
				@Override
				public void mouseUp(MouseEvent e) {
					loadReportAction(AUTO_REPORT);
				}
			});
			autoReportBtn.setText(Messages.MyReport);
			// curReportBtn must be set before the first loadReportAction so that call has a button
			// to clear.
			curReportBtn = autoReportBtn;
			setanswerBtnCss(autoReportBtn);
			handReportBtn = new ImageButton(toolComposite1, SWT.NONE);
			handReportBtn.setLeftMargin(20);
			handReportBtn.setRightMargin(20);
			// Only this button grabs horizontal space, which pushes the status label to the right.
			handReportBtn.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 1, 1));
			handReportBtn.addMouseListener(new MouseAdapter(){
				@Override
				public void mouseUp(MouseEvent e) {
					loadReportAction(HAND_REPORT);
				}
			});
			handReportBtn.setText(Messages.Button_addAttachment);
			setanswerBtnCss(handReportBtn);
			topRightLabel = new CLabel(toolComposite1, SWT.NONE);
			topRightLabel.setLeftMargin(10);
			ESepator sep_1 = new ESepator(toolComposite1, SWT.NONE);
			sep_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
			sep_1.setBackground(ColorConstants.SKIN_BG);
			sep_1.setLineWidth(2);
		}
		{// 自带系统的评标报告/手工上传附件
			// Stack of the two list panels; loadReportAction picks which one is on top.
			load_composite = new Composite(container, SWT.NONE);
			topStackLayout.marginHeight = 1;
			topStackLayout.marginWidth = 1;
			load_composite.setLayout(topStackLayout);
			load_composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			load_composite.addPaintListener(new RoundBorderLineListener(ColorConstants.BORDER_LINE_COLOR));
		}
		{// 自带系统的评标报告
			autoComposite = new Composite(load_composite, SWT.NONE);
			GridLayout gl_composite_2 = new GridLayout(1, false);
			gl_composite_2.verticalSpacing = 0;
			gl_composite_2.marginHeight = 0;
			gl_composite_2.marginWidth = 0;
			autoComposite.setLayout(gl_composite_2);
			TitleComposite composite_6 = new TitleComposite(autoComposite, SWT.NONE);
			composite_6.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
			composite_6.setTitle(Messages.Tips_uploadReport);

			selectAllAutoBtn = composite_6.addELink();
			selectAllAutoBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/select_all.png"));
			selectAllAutoBtn.addMouseListener(new MouseAdapter(){
				@Override
				public void mouseUp(MouseEvent e) {
					selectAllMyReportAction(true);
				}
			});
			selectAllAutoBtn.setText(Messages.Button_selectAll);

			disSelectAllAutoBtn = composite_6.addELink();
			disSelectAllAutoBtn.setText(Messages.Button_deselected);
			disSelectAllAutoBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/disselect_all.png"));
			disSelectAllAutoBtn.addMouseListener(new MouseAdapter(){
				@Override
				public void mouseUp(MouseEvent e) {
					selectAllMyReportAction(false);
				}
			});

			ESepator sep1 = new ESepator(autoComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
			sep1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
			sep1.setBackground(ColorConstants.SEP_LIGHT_COLOR);

			// Column 0 holds the running number and column 1 is the checkbox column, so select-all
			// and the upload and export reads all use column index 1 and the "file" data key.
			myReportGrid = new Grid(autoComposite, SWT.V_SCROLL);
			myReportGrid.setTreeLinesVisible(false);
			myReportGrid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			myReportGrid.setHeaderVisible(true);
			GridColumn gridColumn_1 = new GridColumn(myReportGrid, SWT.CENTER);
			gridColumn_1.setText(Messages.Num);
			gridColumn_1.setWidth(50);
			gridColumn_1.setMaxmumWidth(100);
			GridColumn gridColumn = new GridColumn(myReportGrid, SWT.CHECK);
			gridColumn.setText(Messages.ReportName);
			gridColumn.setWidth(500);
		}
		{// 手动上传附件
			handComposite = new Composite(load_composite, SWT.NONE);
			GridLayout gl_composite_12 = new GridLayout(1, false);
			gl_composite_12.verticalSpacing = 0;
			gl_composite_12.marginHeight = 0;
			gl_composite_12.marginWidth = 0;
			handComposite.setLayout(gl_composite_12);
			TitleComposite composite_5 = new TitleComposite(handComposite, SWT.NONE);
			composite_5.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			composite_5.setTitle(Messages.Tips_uploadAttachment);

			delAllBtn = composite_5.addELink();
			delAllBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/delete.png"));
			delAllBtn.addMouseListener(new MouseAdapter(){
				@Override
				public void mouseUp(MouseEvent e) {
					delAllAttachmentAction();
				}
			});
			delAllBtn.setText(Messages.Button_deleteAll);

			delBtn = composite_5.addELink();
			delBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/delete.png"));
			delBtn.addMouseListener(new MouseAdapter(){
				@Override
				public void mouseUp(MouseEvent e) {
					delAttachmentAction();
				}
			});
			delBtn.setText(Messages.Button_delete);

			addNewBtn = composite_5.addELink();
			addNewBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add.png"));
			addNewBtn.setText(Messages.Button_addAttachment);
			addNewBtn.addMouseListener(new MouseAdapter(){
				@Override
				public void mouseUp(MouseEvent e) {
					addAttachmentAction();
				}
			});
			
			ESepator sep4 = new ESepator(handComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
			sep4.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
			sep4.setBackground(ColorConstants.SEP_LIGHT_COLOR);
			
			// Same two-column shape as the report grid, but refreshAttachmentTable hides each
			// row's checkbox.
			attachmentGrid = new Grid(handComposite, SWT.V_SCROLL);
			attachmentGrid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			// Any click may change the selection, and the delete button depends on it, so the
			// button states are recomputed here.
			attachmentGrid.addMouseListener(new MouseAdapter(){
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
		}
		{
			messageComposite = new Composite(container, SWT.NONE);
			GridLayout gl_composite_1 = new GridLayout(1, false);
			gl_composite_1.marginWidth = 1;
			gl_composite_1.marginHeight = 1;
			messageComposite.setLayout(gl_composite_1);
			GridData gd_composite_1 = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
			// Fixed 80-pixel height for the message area whenever it is included in the layout.
			gd_composite_1.heightHint = 80;
			messageComposite.setLayoutData(gd_composite_1);
			messageComposite.addPaintListener(new RoundBorderLineListener(ColorConstants.BORDER_LINE_COLOR));
			messageText = new Text(messageComposite, SWT.V_SCROLL | SWT.READ_ONLY);
			messageText.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
			messageText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			messageText.setText("");
			// A 2-pixel indeterminate bar under the text, used only as a busy marker.
			progressBar = new ProgressBar(messageComposite, SWT.SMOOTH | SWT.INDETERMINATE);
			GridData gd_progressBar = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
			gd_progressBar.heightHint = 2;
			progressBar.setLayoutData(gd_progressBar);
		}
		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, false, 1, 1));
		GridLayout gl_composite = new GridLayout(2, false);
		composite.setLayout(gl_composite);
		{// 保存上传结果按钮
			saveAsEvalResultGLink = new BigButton(composite, SWT.NONE);
			saveAsEvalResultGLink.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
			GridData gd_saveBtn = new GridData(SWT.FILL, SWT.BOTTOM, false, false, 1, 1);
			saveAsEvalResultGLink.setLayoutData(gd_saveBtn);
			saveAsEvalResultGLink.addMouseListener(new MouseAdapter(){
				@Override
				public void mouseUp(MouseEvent e) {
					saveAsUploadEvalResult();
				}
			});
			saveAsEvalResultGLink.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/white/export.png"));
			saveAsEvalResultGLink.setText(MessageFormat.format(Messages.Button_exportFormat, Messages.BidEvaluationResult));
			// The function code lets initFunctionAuthority in init enable or disable this button
			// by permission.
			menuFunctionUtils.addFunction(saveAsEvalResultGLink, "EXPORT_RESULT");
		}
		{
			upload_result_btn = new BigButton(composite, SWT.NONE);
			upload_result_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/white/upload.png"));
			upload_result_btn.addMouseListener(new MouseAdapter(){
				@Override
				public void mouseUp(MouseEvent e) {
					uploadAction();
				}
			});
			upload_result_btn.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
			GridData gd_confirmBtn = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
			upload_result_btn.setLayoutData(gd_confirmBtn);
			upload_result_btn.setText(Messages.Button_uploadEvaluationResult);
			menuFunctionUtils.addFunction(upload_result_btn, "UPLOAD_RESULT");
		}
		// Runs last, because it needs every widget above.
		init();
	}

	/**
	 * 初始化
	 */
	private void init() {
		// The refreshed project's id drives both the report path and the temp upload path below.
		tenderProjectEntity = projectAction.refreshTenderProject();
		menu = projectAction.getMenu();
		reportFilePath = FileConstants.getReportFilePath(tenderProjectEntity.getId());
		// Ends with a separator so it can be used directly as a target directory.
		filePath = FileConstants.TEMP_PATH + tenderProjectEntity.getId() + File.separator + "upload" + File.separator;

		myReportGrid.setItemHeight(25);
		attachmentGrid.setItemHeight(25);

		// The automatic report list is shown first.
		loadReportAction(AUTO_REPORT);
		// Appends one row per report file; the report grid is filled only here.
		refeshMyReportTable();
		refreshAttachmentTable();

		// 判断评标结果的上传状态
		if(ObjectUtils.equals(tenderProjectEntity.getUploadEvaluationResultStatus(), "02")) {
			topRightLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
			topRightLabel.setText("评标结果已上传！");
			upload_result_btn.setEnabled(false);
		} else if(ObjectUtils.equals(tenderProjectEntity.getUploadEvaluationResultStatus(), "04")) {
			topRightLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
			topRightLabel.setText("评标结果上传失败！");
		}
		topRightLabel.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 1, 1));

		progressBar.setVisible(false);
		// 如果没有取到项目在线交易系统项目的快照ID，则不能上传
		if (tenderProjectEntity.getTransactionServerId() == null || "".equals(tenderProjectEntity.getTransactionServerId())) {
			upload_result_btn.setEnabled(false);
		}
		// 未完成评标且未废标时不能上传
		if(ObjectUtils.equals(tenderProjectEntity.getComplateStatus(), "02") || ObjectUtils.equals("02", tenderProjectEntity.getEffectiveType()) ){
		} else {
			upload_result_btn.setEnabled(false);
		}
		// 功能权限初始化
		menuFunctionUtils.initFunctionAuthority(menu, upload_result_btn.getParent());
		// Receives progress text and the final result from the upload work.
		callBack = new UploadListener() {

			@Override
			public void info(String info) {
				showMessage(info);
			}

			@Override
			public void finish(final boolean uploadFlag) {
				Display.getDefault().syncExec(new Runnable() {

					@Override
					public void run() {
						if (upload_result_btn != null && !upload_result_btn.isDisposed()) {
							selectAllAutoBtn.setEnabled(true);
							disSelectAllAutoBtn.setEnabled(true);
							delAllBtn.setEnabled(true);
							addNewBtn.setEnabled(true);
							delBtn.setEnabled(true);
							// The upload button is re-enabled whatever the result, including after
							// a successful upload.
							upload_result_btn.setEnabled(true);
							saveAsEvalResultGLink.setEnabled(true);
							progressBar.setVisible(false);
							// 上传成功，文字提示
							if (uploadFlag) {
								topRightLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
								topRightLabel.setText("评标结果已上传！");
							} else if (ObjectUtils.equals(tenderProjectEntity.getUploadEvaluationResultStatus(), "04")) {
								topRightLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
								topRightLabel.setText("评标结果上传失败！");
							}
							// The lines above enabled both delete links blindly, so this call
							// recomputes them from the row count and the selection.
							refreshAttachemntTableBtn();
						}
					}
				});
			}
		};
		((GridData) messageComposite.getLayoutData()).exclude = true;
		messageComposite.setVisible(false);
	}

	/**
	 * 加载报告列表操作
	 * 
	 * @param type
	 */
	private void loadReportAction(String type) {
		// Stores the project on the stack composite under the key "tenderProjectEntity" each time
		// the view switches.
		load_composite.setData("tenderProjectEntity", tenderProjectEntity);
		// Clears the old tab's highlight before the new tab is chosen.
		if (curReportBtn != null && !curReportBtn.isDisposed()) {
			curReportBtn.setSelection(false);
		}
		// Any type other than the two constants keeps the current top control and re-selects the
		// previous button.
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
	 * 按钮样式设置
	 */
	private void setanswerBtnCss(ImageButton reportBtn) {
		// Margins are set more than once, and the last call wins: right 10, left 20, top 5, bottom
		// 5. This also overrides the 20-pixel right margin set in the constructor.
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
	 * @return 评标报告目录下的文件列表
	 */
	private List<File> getMyReportFileList() {
		// Returns an empty list, never null, when the path is empty, when listFiles gives null
		// (not a directory or unreadable), or when there are no regular files. Subdirectories are
		// skipped.
		List<File> reportFileList = new ArrayList<File>();
		if (StringUtils.isNotEmpty(reportFilePath)) {
			File[] myFiles = new File(reportFilePath).listFiles();
			if (myFiles != null) {
				for (File file : myFiles) {
					if (file.isFile()) {
						reportFileList.add(file);
					}
				}
				return reportFileList;
			}
		}
		return reportFileList;
	}

	/**
	 * 刷新自带系统的评标报告列表
	 */
	private void refeshMyReportTable() {
		List<File> autoFileList = getMyReportFileList();
		// With no files the grid is left as it is.
		if (autoFileList == null || autoFileList.size() <= 0) {
			return;
		}
		int fileCount = 1;
		for (File file : autoFileList) {
			// Names containing both "~" and "$" are skipped and do not use up a number. For
			// example, a.pdf, ~$b.docx and c.pdf become rows 1 a.pdf and 2 c.pdf.
			if (file.getName().contains("~") && file.getName().contains("$")) {
				continue;
			}
			GridItem gridItem = new GridItem(myReportGrid, SWT.NONE);
			gridItem.setText(0, fileCount + "");
			gridItem.setText(1, file.getName());
			// Every report starts checked, so all of them are uploaded unless the user unchecks
			// some.
			gridItem.setChecked(1, true);
			gridItem.setData("file", file);
			fileCount++;
		}
	}

	/**
	 * 刷新手工上传附件列表
	 */
	private void refreshAttachmentTable() {
		// Clears the grid first so each call rebuilds it from the directory contents.
		attachmentGrid.removeAll();
		List<File> fileList = FileUtils.listFilesByIsFile(filePath);
		if (fileList != null && fileList.size() > 0) {
			int fileCount = 1;
			for (File uploadFile : fileList) {
				// Skips the same "~" plus "$" names as the report list, and also anything that is
				// not a regular file.
				if ((uploadFile.getName().contains("~") && uploadFile.getName().contains("$")) || !uploadFile.isFile()) {
					continue;
				}
				GridItem gridItem = new GridItem(attachmentGrid, SWT.NONE);
				gridItem.setText(0, fileCount + "");
				gridItem.setText(1, uploadFile.getName());
				// Each attachment is checked and its checkbox is hidden, so the user cannot
				// uncheck it and every listed attachment is included.
				gridItem.setChecked(1, true);
				gridItem.setCheckVisible(1, false);
				gridItem.setData("file", uploadFile);
				fileCount++;
			}
		}
		// Delete-link states follow the new row count.
		refreshAttachemntTableBtn();
	}

	/**
	 * 自带评标报告的全选操作
	 * 
	 * @param slectAll
	 */
	private void selectAllMyReportAction(boolean slectAll) {
		// Does nothing while the link is disabled, which is the case during an upload.
		if(selectAllAutoBtn.getEnabled()) {
			GridUtils.checkAll(myReportGrid, 1, slectAll);
		}
	}

	/**
	 * 清空上传附件按钮
	 */
	private void delAllAttachmentAction() {
		if(delAllBtn.getEnabled()) {
			// Removes the files in the temp upload directory first, then the rows, then disables
			// both delete links because nothing is left.
			FileUtils.delAllFile(filePath);
			attachmentGrid.removeAll();
			delAllBtn.setEnabled(false);
			delBtn.setEnabled(false);
		}
	}

	/**
	 * 手动组件按钮刷新
	 */
	private void refreshAttachemntTableBtn() {
		// 删除按钮处理
		if (attachmentGrid.getItemCount() > 0) {
			delAllBtn.setEnabled(true);
			if (attachmentGrid.getSelectionCount() > 0) {
				delBtn.setEnabled(true);
			} else {
				delBtn.setEnabled(false);
			}
		} else {
			delAllBtn.setEnabled(false);
			delBtn.setEnabled(false);
		}
	}

	/**
	 * 删除附件按钮
	 */
	private void delAttachmentAction() {
		if(delBtn.getEnabled()) {
			// Only the first selected row is removed; the grid is created without SWT.MULTI.
			int selectIndex = 0;
			if (attachmentGrid.getSelectionCount() > 0) {
				GridItem item = attachmentGrid.getSelection()[0];
				// 记录当前被删除按钮的当前指针
				selectIndex = attachmentGrid.getSelectionIndex();
				File file = (File) item.getData("file");
				if (file != null && file.exists()) {
					// The file is deleted from disk only if it still exists, and the row is
					// disposed either way.
					file.delete();
				}
				item.dispose();
			}
			// Moves the selection to the row before the deleted one. For example, deleting index 2
			// of four rows leaves three rows and selects index 1.
			if (attachmentGrid.getItemCount() > 0 && selectIndex <= attachmentGrid.getItemCount()) {
				attachmentGrid.setSelection(selectIndex - 1);
			}
			// 重新排列文件序号
			int fileCount = 1;
			for (GridItem item : attachmentGrid.getItems()) {
				item.setText(0, (fileCount++) + "");
			}
		}
		// 刷新按钮状态
		refreshAttachemntTableBtn();
	}

	/**
	 * 添加附件按钮
	 */
	private void addAttachmentAction() {
		if(addNewBtn.getEnabled()) {
			// Multi-select file dialog with an "*.*" filter; the chosen files are copied into the
			// temp upload directory, and the grid is then rebuilt from disk.
			String selectFiles = FileDialogUtils.getFileNames(SWT.MULTI, Messages.Button_addAttachment, new String[] { "*.*" }, new String[][] {});
			FileUtils.copyOrCreateFiles(selectFiles, filePath);
			refreshAttachmentTable();
			refreshAttachemntTableBtn();
		}
	}

	/**
	 * 开始上传按钮
	 */
	private void uploadAction() {
		// Returns at once when the button is disabled by status, permission or a running upload.
		if(!upload_result_btn.getEnabled()) {
			return;
		}
		// Asks for confirmation with one of three texts: a completed evaluation, a scrapped
		// project (effective type "02"), or an unfinished evaluation.
		if (tenderProjectEntity.getComplateStatus() != null && tenderProjectEntity.getComplateStatus().equals("02") ) {
			if(!MessageDialog.openConfirm(getShell(), MessageFormat.format(Messages.Tips_confirmOperate, Messages.Button_uploadEvaluationResult))) {
				return;
			}
		}else if( ObjectUtils.equals(tenderProjectEntity.getEffectiveType(), "02") ) {
			// 废标时确认后上传评标结果
			if(!MessageDialog.openConfirm(new Shell(), "当前项目已废标，确认要上传评标结果吗？")) {
				return;
			}
		} else {
			if (!MessageDialog.openConfirm(getShell(), "当前项目未完成评标，确认要上传评标结果吗？")) {
				return;
			}
		}

		// When NEED_PDF_REPORT is "01", at least one checked file in either grid must end in .pdf
		// (any letter case) and contain "报告" in its name. For example, "评标报告.PDF" passes but
		// "result.pdf" blocks the upload.
		if ("01".equals(menuFunctionUtils.getAuthority("NEED_PDF_REPORT"))) {
			boolean isHesReport = false;
			List<File> reportFileList = GridUtils.getRealCheckedValues(myReportGrid, 1, "file");
			List<File> uploadFileList = GridUtils.getRealCheckedValues(attachmentGrid, 1, "file");
			for (File file : reportFileList) {
				if (file.getName().toLowerCase().endsWith(".pdf") && file.getName().contains("报告")) {
					isHesReport = true;
					break;
				}
			}
			if (!isHesReport) {
				for (File file : uploadFileList) {
					if (file.getName().toLowerCase().endsWith(".pdf") && file.getName().contains("报告")) {
						isHesReport = true;
						break;
					}
				}
			}
			if (!isHesReport) {
				MessageDialog.openWarning(getShell(), "必须含有pdf格式的评标/谈判报告的签字扫描文件才可以上传！");
				return;
			}
		}

		// Locks the editing controls until the finish callback releases them.
		selectAllAutoBtn.setEnabled(false);
		disSelectAllAutoBtn.setEnabled(false);
		delAllBtn.setEnabled(false);
		addNewBtn.setEnabled(false);
		delBtn.setEnabled(false);
		saveAsEvalResultGLink.setEnabled(false);
		messageText.setText("");

		// Reads the checked files after the confirmation dialogs, so these are the lists handed to
		// the thread.
		List<File> reportFileList = GridUtils.getRealCheckedValues(myReportGrid, 1, "file");
		List<File> uploadFileList = GridUtils.getRealCheckedValues(attachmentGrid, 1, "file");
		progressBar.setVisible(true);
		((GridData) messageComposite.getLayoutData()).exclude = false;
		messageComposite.setVisible(true);
		messageComposite.getParent().layout();

		// Goes through the listener, so the text gets the two-space prefix and is appended like
		// the thread's own messages.
		callBackMsg(MessageFormat.format(Messages.Tips_prepareTo, Messages.Button_uploadEvaluationResult));
		// The thread receives the shared listener; its finish call unlocks the panel.
		new UploadEvaluationResultThread(menu, tenderProjectEntity, reportFileList, uploadFileList, callBack).start();
		// 推送上传评标结果的时间
		uploadTime();
	}

	/**
	 * 推送上传评标结果的时间
	 */
	private boolean uploadTime(){
		// Posts to the URL from webservice property "pushDateToVedioPlatForm" (default empty) with
		// pushType "02", the tender and stage identifiers, an empty stageType and the current
		// time.
		HttpUrl	httpUrl = HttpUtils.getProjectHttpUrl(tenderProjectEntity, PropertiesUtils.getWebserviceProperty("pushDateToVedioPlatForm", ""));
		httpUrl.setName("上传评标结果时间");
		httpUrl.setAttribute("pushType", "02");
		httpUrl.setAttribute("tenderNo", tenderProjectEntity.getTenderNo());//标段编号tenderNo
		httpUrl.setAttribute("stageType", "");//阶段类型
		httpUrl.setAttribute("stageId", tenderProjectEntity.getStageId());//分段ID
		httpUrl.setAttribute("tenderNoNumber", tenderProjectEntity.getTenderNumber());//招标编号
		httpUrl.setAttribute("dateTime", NowTimeUtils.getDateTime());//更改时间
		HttpResponse httpResponse = HttpUtils.doPost(httpUrl);
		// Returns the response's status flag.
		if(httpResponse.getStatus()){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 导出评标结果
	 */
	private void saveAsUploadEvalResult() {
		if (!saveAsEvalResultGLink.getEnabled()) {
			return;
		}
		// Captured as final so the background export thread can read them.
		final List<File> templateFileList = GridUtils.getRealCheckedValues(myReportGrid, 1, "file");
		final List<File> uploadFileList = GridUtils.getRealCheckedValues(attachmentGrid, 1, "file");
		// The suggested file name is "[" + tender number + "]" + tender name + "评标结果", with a zip
		// filter.
		final String saveFilePath = FileDialogUtils.getFileSavePath("[" + tenderProjectEntity.getTenderNo() + "]" + tenderProjectEntity.getTenderName() + "评标结果", Messages.Button_saveAs, new String[] { "*.zip" },
				new String[][] { { "zip文件(*.zip)" } });
		// An empty path, as when the dialog is cancelled, skips the whole export.
		if (StringUtils.isNotEmpty(saveFilePath)) {
			((GridData) messageComposite.getLayoutData()).exclude = false;
			messageComposite.setVisible(true);
			messageComposite.getParent().layout();
			progressBar.setVisible(true);
			showMessage(MessageFormat.format(Messages.Tips_loadingSth, Messages.BidEvaluationResult));
			// Runs off the UI thread, so widgets are touched only through showMessage and
			// syncExec.
			class UploadFileThread implements Runnable {

				@Override
				public void run() {
					UploadEvaluationResultAndFile uploadEvaluateResult = new UploadEvaluationResultAndFile();
					// Builds the zip from the checked reports and attachments and reports progress
					// through the shared listener.
					zipFile = uploadEvaluateResult.getZipFile(tenderProjectEntity, templateFileList, uploadFileList, callBack);
					// 复制文件到拷贝目录
					if (zipFile != null && zipFile.exists() && saveFilePath != null && !"".equals(saveFilePath)) {
						if (FileUtils.copy(zipFile.getAbsolutePath(), saveFilePath)) {
							showMessage("√" + MessageFormat.format(Messages.Tips_exportSuccessFormat, Messages.BidEvaluationResult));
							// The open-directory dialog must run on the UI thread, so it goes
							// through syncExec.
							Display.getDefault().syncExec(new Runnable() {

								@Override
								public void run() {
									if (MessageDialog.openConfirm(getShell(), Messages.Button_openDirectory, MessageFormat.format(Messages.Tips_exportAndOpenDirectoryFormat, Messages.BidEvaluationResult), new String[] { Messages.Button_open,
											Messages.Button_close })) {
										// On "open", the bar is hidden and the saved file is
										// selected in its folder.
										progressBar.setVisible(false);
										RuntimeUtils.openDirectorAndSelect(saveFilePath);
									}
								}
							});
						} else {
							showMessage("×导出评标结果失败！");
						}
					}
				}
			}
			new Thread(new UploadFileThread()).start();
		}
	}

	/**
	 * 信息显示
	 * @param msg
	 */
	private void showMessage(final String msg) {
		// syncExec blocks the calling thread until the text is updated, so messages keep their
		// order.
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				if (messageText != null && !messageText.isDisposed()) {
					// Each message goes after a CRLF, so the first line after a clear is blank.
					messageText.setText(messageText.getText() + "\r\n" + msg);
					messageText.update();
					// Moving the caret to the end keeps the newest message scrolled into view.
					messageText.setSelection(messageText.getText().length());
				}
			}
		});
	}

	/**
	 * 信息回调显示
	 * @param msg
	 */
	private void callBackMsg(String msg) {
		// Before init creates the listener, messages are dropped.
		if (callBack != null) {
			callBack.info("  " + msg);
		}
	}

	@Override
	protected void checkSubclass() {
	}
}
