/*
 * Lists a tender's evaluation video report files in a five-column KTable and lets the user
 * download any of them. The constructor reads the TenderProjectEntity from the parent's
 * "tenderProjectEntity" data, adds title links that open the video configuration and on-site
 * monitoring dialogs, and builds the table container. init then fetches the files synchronously,
 * and creatTable wires content, renderer, editor and alignment callbacks to a model with one
 * header row. Every callback turns a table row into a list index by subtracting the fixed row
 * count. The download button in column 4 passes that index to downloadVideoFile, which saves the
 * file into a chosen folder behind a progress dialog.
 */
package com.gx.obe.management.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.business.entity.VideoFile;
import com.gx.obe.common.file.download.DownloadFileUtill;
import com.gx.obe.common.file.download.infer.DownloadFileListener;
import com.gx.obe.common.file.utils.ComputeUtill;
import com.gx.obe.common.widget.composite.TitleComposite;
import com.gx.obe.common.widget.shell.ProgressMessageDialog;
import com.gx.obe.components.core.Constants;
import com.gx.obe.evaluation.step.composite.StepCompositeUtils;
import com.gx.obe.management.dialog.EvalExpertVideoDialog;
import com.gx.obe.management.dialog.EvaluationVideoConfigDialog;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.DateUtils;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.VideoReportFileService;
import com.swtdesigner.SWTResourceManager;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.editors.KTableCellEditorButton;
import de.kupzog.ktable.model.CommonKtableCModel;
import de.kupzog.ktable.renderers.ButtonCellRenderer;
import de.kupzog.ktable.renderers.CellAlignmentRender;
import de.kupzog.ktable.renderers.CellContentRender;
import de.kupzog.ktable.renderers.CellEditorRender;
import de.kupzog.ktable.renderers.CellEventActionRender;
import de.kupzog.ktable.renderers.CellRender;
import de.kupzog.ktable.renderers.FixedWrapCellRenderer;
import de.kupzog.ktable.renderers.TextWrapCellRenderer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.listener.LoadingAdatper;
import org.eclipse.swt.core.utils.FileDialogUtils;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * 评审视频 信息
 * 
 */
public class EvaluactionVideoComposite  extends Composite {
	private TenderProjectEntity tenderProjectEntity;
	private Composite videoBorderComposite;
	private Composite videoListComposite;
	boolean isUnqualified = false;
	private String tenderId;
	private KTable resultKTable;
	private VideoReportFileService videoReportFileService;
	/**
	 * Never null after init; body row i of the table shows element i of this list.
	 */
	private List<VideoFile>  videoFileList;
	public EvaluactionVideoComposite(Composite parent, int style) {
		super(parent, style);
		// The parent must hold this entity under that key before construction; otherwise the
		// getParentId call below throws a NullPointerException.
		tenderProjectEntity = (TenderProjectEntity) parent.getData("tenderProjectEntity");
		// Uses the parent id when one is set, so an entity with a parent lists the videos stored
		// under that parent; otherwise it uses its own id.
		tenderId =tenderProjectEntity.getParentId()!=null?tenderProjectEntity.getParentId():tenderProjectEntity.getId();
		//构建承载视频文件的容器
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);
		setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		//录播机位配置、本标段的现场监控
		TitleComposite titleComposite = new TitleComposite(this, SWT.NONE);
		titleComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		StepCompositeUtils.addTitleLink(titleComposite, null, "视频配置", "icons/btn/blue/config.png", () -> new EvaluationVideoConfigDialog(getShell()).open());
		StepCompositeUtils.addTitleLink(titleComposite, null, "现场监控", "icons/btn/blue/view.png", () -> new EvalExpertVideoDialog(getShell(), tenderProjectEntity).open());
		videoBorderComposite = new Composite(this, SWT.NONE);
		GridLayout gl_s_bord = new GridLayout(1, false);
		gl_s_bord.verticalSpacing = 0;
		// The one-pixel margins let the border-coloured background show around the white list
		// composite, which draws a thin frame.
		gl_s_bord.marginHeight = 1;
		gl_s_bord.horizontalSpacing = 0;
		gl_s_bord.marginWidth = 1;
		videoBorderComposite.setLayout(gl_s_bord);
		GridData gd_composite_a2 = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_composite_a2.widthHint = 350;
		videoBorderComposite.setLayoutData(gd_composite_a2);
		videoBorderComposite.setBackground(ColorConstants.BORDER_LINE_COLOR);
		videoListComposite= new Composite(videoBorderComposite, SWT.NONE);
		videoListComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		GridLayout gl_composite_4 = new GridLayout(1, false);
		gl_composite_4.verticalSpacing = 0;
		gl_composite_4.horizontalSpacing = 0;
		gl_composite_4.marginHeight = 0;
		gl_composite_4.marginWidth = 0;
		videoListComposite.setLayout(gl_composite_4);
		videoListComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		resultKTable = new KTable(videoListComposite, 1073940224);
		resultKTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		resultKTable.setAutoComputerSurplusWidth(true);
		init();
	}

	private void init(){
		videoReportFileService= new VideoReportFileService();
		// Runs on the UI thread during construction. A null result becomes an empty list, so the
		// table gets zero body rows instead of failing on size().
		videoFileList = videoReportFileService.getReportFile(tenderId);
		if(videoFileList == null){
			videoFileList = new ArrayList<VideoFile>();
		}
		creatTable();
	}
	private void creatTable(){
	
		// One fixed row, no fixed columns, one body row per file and five columns: number, name,
		// size, time and download. Widths are set only for the first three columns.
		final CommonKtableCModel commKTableModel = new CommonKtableCModel(resultKTable,1, 0, videoFileList.size(),5);
		commKTableModel.setContentRowHeight(Constants.ROW_HIGHT);
		commKTableModel.setColumnWidth(0, 20);
		commKTableModel.setColumnMaxWidth(0, 20);
		commKTableModel.setColumnWidth(1, 500);
		commKTableModel.setColumnMaxWidth(1, 1000);
		commKTableModel.setColumnWidth(2, 20);
		commKTableModel.setColumnMaxWidth(2, 40);
		CellContentRender contentRender = new CellContentRender() {
			@Override
			public Object receiveContent(int row, int col) {
				if (row < commKTableModel.getFixedRowCount()) {
					if (col == 0) {
						return Messages.Num;
					}
					if (col == 1) {
						return "视频名称";
					}
					if (col == 2) {
						return "视频大小";
					}
					if (col == 3) {
						return "时间";
					}
					if (col == 4) {
						return "下载";
					}
					return "";
				}
				// Body rows are offset by the header: with one fixed row, table row 3 reads list
				// element 2 and column 0 shows 3.
				VideoFile videoFile =videoFileList.get(row- commKTableModel.getFixedRowCount());
				if (col == 0) {
					return row - commKTableModel.getFixedRowCount() + 1;
				}
				if (col == 1) {
					if (videoFile == null) {
						return "";
					}
					return videoFile.getFileName() == null ? "" : videoFile.getFileName();
				}
				if (col == 2) {
					if (videoFile == null) {
						return "";
					}
					// A size of 0 is shown as blank instead of being formatted by computeSize.
					return 0L == videoFile.getFileSize() ? "" : ComputeUtill.computeSize(videoFile.getFileSize());
				}
				if (col == 3) {
					if (videoFile == null) {
						return "";
					}
					// The creation time is formatted as year, month and day; a null time is shown
					// as blank.
					return videoFile.getCreateTime() == null ? "" : DateUtils.getFormat(videoFile.getCreateTime(), "yyyy年MM月dd日");
				}
				if (col == 4) {
					return "下载";
				}
				return "";
			}
		};
		commKTableModel.setCellContentRender(contentRender);
		final ButtonCellRenderer  buttonCellRenderer  = new ButtonCellRenderer();
		final TextWrapCellRenderer textWrapCellRenderer = new TextWrapCellRenderer();
		CellRender  cellRender= new CellRender() {
			
			@Override
			public Object receiveCellRender(int row, int col) {
				// Header cells get a new FixedWrapCellRenderer on every call. Body cells in column
				// 4 share one button renderer, and all other body cells share one text-wrap
				// renderer.
				if (commKTableModel.isFixedCell(col, row)) {
					return new FixedWrapCellRenderer();
				} else {
					if (col==4) {
						return buttonCellRenderer;
					}
				}
				return textWrapCellRenderer;
			}
		};
		commKTableModel.setCellRender(cellRender);
		
		CellEditorRender  cellEditorRender = new CellEditorRender() {
			
			@Override
			public Object receiveCellEditor(int row, int col) {
				// Only body cells of the download column get an editor; returning null leaves
				// every other cell, headers included, without one.
				if ((row >= commKTableModel.getFixedRowCount())&&col==4) {
					return new KTableCellEditorButton(resultKTable, new CellEventActionRender() {
						
						@Override
						public void receiveAction(int row, int col) {
							// The action receives the table row, which is turned back into a list
							// index the same way as in the content callback.
							downloadVideoFile(row-commKTableModel.getFixedRowCount());
						}
					});
				}
				return null;
			}
		};
		commKTableModel.setCellEditorRender(cellEditorRender);
		CellAlignmentRender cellAlignmentRender = new CellAlignmentRender() {
			@Override
			public int receiveCellAlignment(int row, int col) {
				// Header cells and the number column share one alignment value, and all other
				// cells get another.
				if (row < commKTableModel.getFixedRowCount()) {
					return 55;
				}
				if (col == 0) {
					return 55;
				}
				if (col == 2) {
					return 49;
				}
				return 49;
			}
		};
		commKTableModel.setCellAlignmentRender(cellAlignmentRender);
		resultKTable.setModel(commKTableModel);
	}
	 private void downloadVideoFile(int loc){
		 // loc must be a valid index into videoFileList; it comes from the row of the clicked
		 // download button.
		 VideoFile	videoFile=videoFileList.get(loc);
		 String path=FileDialogUtils.getDirectorySavePath("请选择");
		 // A null path from the directory dialog ends the method before any dialog or transfer is
		 // created.
		 if (path == null) { return; }
		 // The adapter's finish shows the completion message through syncExec, so it works when
		 // invoked from a non-UI thread.
		 final ProgressMessageDialog messageProgress = new ProgressMessageDialog(getShell(),false, 100, new LoadingAdatper(){
	            public void finish(boolean result){
	            	Display.getDefault().syncExec(new Runnable(){
						@Override
						public void run() {
							MessageDialog.openInformation(getShell(), "下载完成");
						}});
	            }});
	        messageProgress.setCountDownTime(3);
		 // Fetches the file from its stored path, under its own name, into the chosen folder. Only
		 // progress and completion are handled: percentages go to setProgress and the status goes
		 // to the dialog's finish, while the other listener callbacks are empty.
		 DownloadFileUtill   downloadFileUtill = new DownloadFileUtill(videoFile.getFilePath(),videoFile.getFileName() ,path, new DownloadFileListener() {
				
				@Override
				public void writeSize(long writeSize) {
				}
				
				@Override
				public void speed(String speed) {
				}
				
				@Override
				public void remainingTime(String time) {
				}
				
				@Override
				public void progress(int percent) {
					messageProgress.setProgress(percent);
				}
				
				@Override
				public void complate(boolean status) {
					messageProgress.finish(status);
				}
				
				@Override
				public void checkMD5(boolean success) {
				}
			});
		 // The download starts before the dialog opens, so progress updates can arrive while the
		 // dialog is being shown.
		 downloadFileUtill.startDownloadFile();
		 messageProgress.setTitle("正在下载文件请稍后...");
	        messageProgress.open();
		
	 }
	@Override
	protected void checkSubclass() {
	}
	 
	
}
