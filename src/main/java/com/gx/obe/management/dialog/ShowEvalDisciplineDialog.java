/*
 * Shows a tender project's bid-evaluation discipline and commitment document inside a dialog, and
 * lets the user upload a replacement and have it read aloud. createDialogArea builds a toolbar
 * (title labels, upload, speak and stop icons) over a stack of two panels: the embedded document,
 * or a not-found notice with an import box. init reloads the project from its services, fills the
 * title labels, and either loads a found file or shows the notice. loadOpenPlanAction embeds the
 * document, then a background thread extracts its text into openPlanContent and fires the speak
 * icon on the UI thread to start text-to-speech. Uploading copies the chosen file into the
 * project's folder under a fixed prefix, replacing older copies, and reloads it.
 */
package com.gx.obe.management.dialog;

import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.util.utils.FileUtils;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.BidOpeningRoom;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.BidOpeningRoomService;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.tools.ole.DocumentFactory;
import com.gx.tools.ole.DocumentLoader;
import com.gx.tools.tts.ITTS;
import com.gx.tools.tts.TTSEnginUtil;
import com.gx.utils.PdfPoiUtil;
import com.gx.utils.WordPoiUtil;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.ImageResolver;
import org.eclipse.swt.core.utils.FileDialogUtils;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.core.widgets.ELabel;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 评标纪律
 * 
 */
public class ShowEvalDisciplineDialog extends EDialog {

	/**
	 * Replaced in init by a fresh lookup on its id, so the constructor argument mainly supplies
	 * that id.
	 */
	private TenderProjectEntity tenderProjectEntity;

	/**
	 * Kept non-null: a null from the constructor or from the service is replaced by an empty
	 * entity.
	 */
	private TenderProjectRuleEntity tenderProjectRuleEntity;

	/**
	 * Released by the dispose listener registered in createDialogArea.
	 */
	private ImageResolver imageResolver = new ImageResolver();

	/**
	 * Set to true when the dialog area is disposed.
	 */
	public boolean isDisabled = false;
	private TenderProjectService tenderProjectService;
	private ProjectRuleService projectRuleService;
	private ELabel projectNameLabel;
	private ELabel packageNameLabel;
	private Composite openPlanComposite;
	private Composite noOpenPlanComposite;
	private Composite openPlanContentComposite;
	/**
	 * Its topControl switches between noOpenPlanComposite and openPlanContentComposite.
	 */
	private StackLayout openPlanStaticLayout;
	private Text reviewFilePathText;
	/**
	 * Created lazily by speakTTSAction; stays null while no engine is available.
	 */
	private ITTS tts;
	private Logger LOG = Logger.getLogger(ShowEvalDisciplineDialog.class);
	/**
	 * Written by the extraction thread and read by speakTTSAction on the UI thread; stays null
	 * until extraction finishes, or if the file is neither Word nor PDF.
	 */
	private String openPlanContent = null;
	private ELabel speakBtn;
	private ELabel stopSpeekLabel;
	/**
	 * True from the start of a reading until stopTTS; loadOpenPlanAction checks it to stop a
	 * running reading before showing a new document.
	 */
	private boolean isSpeakTTS;
	private BidOpeningRoomService bidOpeningRoomService;

	public ShowEvalDisciplineDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity,
			TenderProjectRuleEntity tenderProjectRuleEntity) {
		super(parentShell);
		LogUtils.logClass(ShowEvalDisciplineDialog.class);
		setTitle("评标纪律、承诺书");
		setOperator(1088);
		this.tenderProjectEntity = tenderProjectEntity;
		if (null == tenderProjectRuleEntity)
			tenderProjectRuleEntity = new TenderProjectRuleEntity();
		this.tenderProjectRuleEntity = tenderProjectRuleEntity;
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout containerLayout = new GridLayout(1, false);
		containerLayout.verticalSpacing = 0;
		containerLayout.marginHeight = 0;
		containerLayout.marginWidth = 0;
		containerLayout.horizontalSpacing = 0;
		container.setLayout(containerLayout);
		// Stopping the engine here keeps speech from running on after the dialog closes.
		container.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				imageResolver.disposite();
				isDisabled = true;
				if (tts != null) {
					tts.stop();
				}
			}
		});

		// Four columns: the title block, then the upload, speak and stop icons.
		Composite toolbarComposite = new Composite(container, SWT.NONE);
		toolbarComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		toolbarComposite.setLayout(new GridLayout(4, false));

		Composite titleComposite = new Composite(toolbarComposite, SWT.NONE);
		titleComposite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		RowLayout titleRowLayout = new RowLayout(SWT.HORIZONTAL);
		titleRowLayout.marginWidth = 10;
		titleRowLayout.marginHeight = 15;
		titleComposite.setLayout(titleRowLayout);

		projectNameLabel = new ELabel(titleComposite, SWT.WRAP);
		projectNameLabel.setFont(SWTResourceManager.getFont("宋体", 15, SWT.BOLD));
		projectNameLabel.setText("二○一二年国家基础航空航天遥感影像获取项目（二期）");

		// Holds the indent separator and the package name; init disposes this whole row for
		// projects that have no parent.
		Composite packageComposite = new Composite(titleComposite, SWT.NONE);
		GridLayout packageLayout = new GridLayout(2, false);
		packageLayout.horizontalSpacing = 0;
		packageLayout.marginHeight = 0;
		packageLayout.marginWidth = 0;
		packageComposite.setLayout(packageLayout);

		Label packageIndentLabel = new Label(packageComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData indentData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		indentData.widthHint = 30;
		packageIndentLabel.setLayoutData(indentData);

		packageNameLabel = new ELabel(packageComposite, SWT.WRAP);
		packageNameLabel.setFont(SWTResourceManager.getFont("宋体", 12, SWT.NORMAL));
		packageNameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		packageNameLabel.setText("二○一二年国家基础航空航天遥感影像获取项目（A标段）");

		// Runs the same upload action as the import button on the not-found panel.
		CLabel uploadLabel = new CLabel(toolbarComposite, SWT.NONE);
		uploadLabel.addMouseListener(new MouseAdapter() {

			public void mouseUp(MouseEvent e) {
				uploadReviewDisciplineFileAction();
			}
		});
		uploadLabel.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_HAND));
		uploadLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/upload.png"));
		uploadLabel.setText("");

		speakBtn = new ELabel(toolbarComposite, 2);
		speakBtn.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_HAND));
		speakBtn.setTopMargin(0);
		speakBtn.setBottomMargin(0);
		speakBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/sound_24 .png"));

		speakBtn.addMouseListener(new MouseAdapter() {

			public void mouseUp(MouseEvent e) {
				speakTTSAction();
			}
		});
		speakBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		speakBtn.setText("");

		stopSpeekLabel = new ELabel(toolbarComposite, 2);
		stopSpeekLabel.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_HAND));
		stopSpeekLabel.setBottomMargin(0);
		stopSpeekLabel.setTopMargin(0);
		stopSpeekLabel.addMouseListener(new MouseAdapter() {

			public void mouseUp(MouseEvent e) {
				stopTTS();
			}

		});
		stopSpeekLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/dis_sound_24.png"));
		stopSpeekLabel.setText("");

		Label separatorLabel = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		separatorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		// StackLayout shows only one child at a time: the not-found panel or the document host.
		openPlanComposite = new Composite(container, SWT.NONE);
		openPlanComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		openPlanComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		openPlanStaticLayout = new StackLayout();
		openPlanComposite.setLayout(openPlanStaticLayout);
		noOpenPlanComposite = new Composite(openPlanComposite, SWT.NONE);
		noOpenPlanComposite.setLayout(new GridLayout(1, false));

		CLabel noPlanLabel = new CLabel(noOpenPlanComposite, SWT.NONE);
		noPlanLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
		noPlanLabel.setFont(SWTResourceManager.getFont("宋体", 15, SWT.NORMAL));
		noPlanLabel.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM, true, true, 1, 1));
		noPlanLabel.setText("未找到评标纪律、承诺书！");

		Composite searchComposite = new Composite(noOpenPlanComposite, SWT.NONE);
		searchComposite.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, true, true, 1, 1));
		searchComposite.setLayout(new GridLayout(2, false));

		reviewFilePathText = new Text(searchComposite, SWT.BORDER);
		GridData pathData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		pathData.widthHint = 246;
		reviewFilePathText.setLayoutData(pathData);

		EButton importButton = new EButton(searchComposite, SWT.NONE);
		importButton.addMouseListener(new MouseAdapter() {

			public void mouseUp(MouseEvent e) {
				uploadReviewDisciplineFileAction();
			}
		});
		importButton.setText("导入评标纪律、承诺书");
		importButton.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/search.png"));

		// Host for the embedded document; loadOpenPlanAction disposes its children before each
		// load.
		openPlanContentComposite = new Composite(openPlanComposite, SWT.NONE);
		openPlanContentComposite.setLayout(new FillLayout(SWT.HORIZONTAL));
		// Must come after all widgets exist, because init writes the labels and the stack's
		// topControl.
		init();
		return container;
	}

	/**
	 * <p>
	 * 初始化完整组件
	 * </p>
	 * 
	 */
	private void init() {
		projectRuleService = new ProjectRuleService();
		tenderProjectService = new TenderProjectService();
		bidOpeningRoomService = new BidOpeningRoomService();
		setShellStyle(SWT.CLOSE);
		// The body reads services and writes widget text, so it is executed with run() on the
		// calling UI thread instead of being started.
		Thread thread = new Thread() {
			@Override
			public void run() {
				// Reload the project by id so the labels and file folder use current data.
				tenderProjectEntity = tenderProjectService.getById(tenderProjectEntity.getId());
				tenderProjectRuleEntity = projectRuleService.getProjectRule(tenderProjectEntity.getId());
				if (null == tenderProjectRuleEntity)
					tenderProjectRuleEntity = new TenderProjectRuleEntity();
				BidOpeningRoom bidOpeningRoom = bidOpeningRoomService.getBidOpeningRoomById(tenderProjectEntity
						.getBidOpeningRoomId());
				if (null == bidOpeningRoom) {
					bidOpeningRoom = new BidOpeningRoom();
				}
				// A non-empty parent id marks a package: the parent's "[tenderNo]tenderName" goes
				// in the title and the package's own in the second label; for example, parent T1
				// "Road" gives "[T1]Road".
				if (StringUtils.isNotEmpty(tenderProjectEntity.getParentId())) {
					TenderProjectEntity parent = tenderProjectService.getById(tenderProjectEntity.getParentId());
					if (null != parent) {
						projectNameLabel.setText("[" + parent.getTenderNo() + "]" + parent.getTenderName());
					}
					packageNameLabel.setText("[" + tenderProjectEntity.getTenderNo() + "]"
							+ tenderProjectEntity.getTenderName());
				} else {
					projectNameLabel
							.setText("[" + tenderProjectEntity.getTenderNo() + "]" + tenderProjectEntity.getTenderName());
					// Top-level project: only one title is needed, so the package row is removed.
					packageNameLabel.getParent().dispose();
				}

				// Falls back to the not-found panel when neither the project folder nor the
				// product resources hold a file.
				File openPlanFile = getReviewDisciplineFile();
				if (null != openPlanFile) {
					loadOpenPlanAction(openPlanFile);
				} else {
					openPlanStaticLayout.topControl = noOpenPlanComposite;
				}
			}
		};
		// 线程中设置控件的文字，须在界面线程中执行（原先 start 后立即 join，效果相同）
		thread.run();
		// The thread was never started, so join returns at once; the body has already finished
		// inside run().
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Embeds the given file in the document host, then extracts its text in the background and
	 * starts reading it aloud.
	 */
	private void loadOpenPlanAction(final File openPlanFile) {
		// Clearing the host keeps only one embedded document at a time when a new file is
		// uploaded.
		for (Control control : openPlanContentComposite.getChildren()) {
			control.dispose();
		}
		// Both icons stay disabled until extraction completes and speakTTSAction re-evaluates
		// them.
		speakBtn.setEnabled(false);
		this.stopSpeekLabel.setEnabled(false);
		openPlanStaticLayout.topControl = openPlanContentComposite;
		// The PDF viewer type comes from the "pdfActiveType" property, defaulting to "ADOBE_PDF".
		DocumentLoader documentLoader = DocumentFactory.getDocumentLoader(openPlanFile.getAbsolutePath(),
				PropertiesUtils.getProperty("pdfActiveType", "ADOBE_PDF"));
		documentLoader.setShowMenu(false);
		documentLoader.openDocument(openPlanContentComposite, new boolean[] { true, false, false, false, false });
		documentLoader.activate();

		// Re-layout so the stack shows the new top control.
		openPlanComposite.layout();
		// Firing the stop label's listener runs stopTTS, ending the reading of the previous
		// document.
		if (isSpeakTTS) {
			stopSpeekLabel.notifyListeners(SWT.MouseUp, null);
		}
		// 后台提取文档文本，完成后自动开始朗读
		Thread loadFileInfoThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				// The extension is taken from the last dot and lowercased, and ".docx" also starts
				// with ".doc"; for example "Rules.DOCX" gives ".docx" and goes to the Word
				// extractor.
				String fileType = openPlanFile.getName().substring(openPlanFile.getName().lastIndexOf("."))
						.toLowerCase();
				if (fileType.startsWith(".doc")) {
					openPlanContent = WordPoiUtil.getText(openPlanFile.getAbsolutePath());
				} else if (fileType.startsWith(".pdf")) {
					openPlanContent = PdfPoiUtil.getText(openPlanFile.getAbsolutePath());
				}
				// syncExec runs the block on the UI thread; the disposed check covers a dialog
				// closed during extraction.
				Display.getDefault().syncExec(new Runnable() {

					@Override
					public void run() {
						if (!speakBtn.isDisposed()) {
							// Simulating a click runs speakTTSAction, so reading starts
							// automatically once text is ready.
							speakBtn.notifyListeners(SWT.MouseUp, null);
						}
					}
				});
			}
		});
		loadFileInfoThread.start();
	}

	/**
	 * Function:[朗读全文]
	 * 
	 */
	private void speakTTSAction() {
		// If the engine lookup returns null, it is tried again on the next click.
		if (tts == null) {
			tts = TTSEnginUtil.getTTSEngin();
		}
		// The speak icon is enabled only when an engine exists and the text is non-empty;
		// otherwise both icons are disabled and nothing is spoken.
		if (tts != null && openPlanContent != null && openPlanContent.length() > 0) {
			speakBtn.setEnabled(true);
		} else {
			speakBtn.setEnabled(false);
			stopSpeekLabel.setEnabled(false);
		}
		if (!speakBtn.getEnabled()) {
			return;
		}
		isSpeakTTS = true;
		stopSpeekLabel.setEnabled(true);
		// The stop icon is enabled only once speech has actually started.
		tts.speak(openPlanContent);
	}

	/**
	 * Function:[停止朗读全文]
	 * 
	 */
	private void stopTTS() {
		// Also reached from loadOpenPlanAction through the stop label's listener.
		isSpeakTTS = false;
		stopSpeekLabel.setEnabled(false);
		if (tts != null) {
			tts.stop();
		}
	}

	/**
	 * Lets the user pick a Word or PDF file, stores it as the project's discipline file and
	 * displays it.
	 */
	private void uploadReviewDisciplineFileAction() {
		FileDialog fileDialog = new FileDialog(getShell(), 4100);
		fileDialog.setText("请选择评标纪律、承诺书");
		fileDialog.setFilterPath("SystemDrive");
		fileDialog.setFilterExtensions(new String[] { "*.doc;*.docx;*.pdf" });
		fileDialog.setFilterNames(new String[] { "所有评标纪律、承诺书(*.doc;*.docx;*.pdf)" });
		fileDialog.open();
		// A cancelled dialog returns no file names, so nothing changes.
		if (fileDialog.getFileNames().length > 0) {
			// Per-project target folder; getReviewDisciplineFile searches the same folder.
			String openPlanFilePath = FileConstants.getBiddingFilePath(tenderProjectEntity.getId());
			reviewFilePathText.setText(FileDialogUtils.getTransfFilePath(fileDialog.getFilterPath(), fileDialog.getFileNames()));
			File openPlanFile = new File(reviewFilePathText.getText());
			if (null != openPlanFile && openPlanFile.exists()) {
				try {
					// The rename and reload run only when the copy succeeds and the source name
					// does not already start with EVAL_DISCIPLINE.
					if (FileUtils.copyOrCreateFiles(openPlanFile.getAbsolutePath(), openPlanFilePath)
							&& !openPlanFile.getName().startsWith(FileConstants.EVAL_DISCIPLINE)) {
						// Deleting every extension's old copy means the doc, docx, pdf search
						// order cannot pick a stale file of another type.
						for (String fileEndWidth : new String[] { ".doc", ".docx", ".pdf" }) {
							new File(openPlanFilePath + FileConstants.EVAL_DISCIPLINE + fileEndWidth).delete();
						}
						// For example, "rules.pdf" is copied as "rules.pdf", then renamed to
						// EVAL_DISCIPLINE + ".pdf".
						File newOpenPlanFile = new File(openPlanFilePath + FileConstants.EVAL_DISCIPLINE
								+ openPlanFile.getName().substring(openPlanFile.getName().lastIndexOf(".")));
						FileUtils.rename(openPlanFilePath + openPlanFile.getName(), newOpenPlanFile.getAbsolutePath());
						loadOpenPlanAction(newOpenPlanFile);
					}
				} catch (Exception e) {
					// Copy, rename or load failures are only logged; the dialog keeps its current
					// content.
					LOG.error("", e);
				}

			}
		}
	}

	/**
	 * Search order: the project folder's EVAL_DISCIPLINE file as .doc, .docx, then .pdf; then the
	 * product resource REVIEW_DISCIPLINE with the DOC, DOCX and PDF suffixes; null when none
	 * exists.
	 */
	private File getReviewDisciplineFile() {
		String openPlanFilePath = FileConstants.getBiddingFilePath(tenderProjectEntity.getId());
		String[] openPlanFileType = { ".doc", ".docx", ".pdf" };
		File openPlanFile = null;
		for (String fileEndWidth : openPlanFileType) {
			openPlanFile = new File(openPlanFilePath + FileConstants.EVAL_DISCIPLINE + fileEndWidth);
			if (null != openPlanFile && openPlanFile.exists()) {
				return openPlanFile;
			}
		}
		String reviewDisciplineFilePath = FileConstants.PRODUCT_ROOT + File.separator
				+ FileConstants.RESOURCE_FOLDER + File.separator + "REVIEW_DISCIPLINE";
		if (new File(reviewDisciplineFilePath + FileConstants.DOC).exists()) {
			return new File(reviewDisciplineFilePath + FileConstants.DOC);
		}
		if (new File(reviewDisciplineFilePath + FileConstants.DOCX).exists()) {
			return new File(reviewDisciplineFilePath + FileConstants.DOCX);
		}
		if (new File(reviewDisciplineFilePath + FileConstants.PDF).exists()) {
			return new File(reviewDisciplineFilePath + FileConstants.PDF);
		}
		return null;
	}

	@Override
	protected Point getInitialSize() {
		// The dialog opens at the full screen size.
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		int w = d.width;
		int h = d.height;
		return new Point(w, h);
	}
}
