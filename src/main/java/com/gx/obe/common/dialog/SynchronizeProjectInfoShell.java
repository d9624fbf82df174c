/*
 * Shows a small borderless, always-on-top window at the bottom right of the main window and
 * downloads platform projects from a background thread. getInstance creates, opens and starts a
 * window only when no live one exists. startSynchronize reads the current user's account and
 * encoded password on the calling thread, then runs synchronize on a daemon thread. synchronize
 * resolves the server, queries the project list, runs the importer on that same thread and reports
 * through finish. The background thread reaches the widgets only through Display.asyncExec in
 * showMessage and finish; finish also records the sync time and, on success, closes the window
 * after CLOSE_DELAY.
 */
package com.gx.obe.common.dialog;

import com.alibaba.fastjson.JSONArray;
import com.gx.obe.ColorConstants;
import com.gx.obe.business.http.HttpResponse;
import com.gx.obe.common.widget.utils.DialogLayoutUtils;
import com.gx.obe.components.core.Constants;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.listener.RefreshListener;
import com.gx.obe.thread.ImportTenderProjectThread;
import com.gx.obe.util.utils.DateUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.TransactionServer;
import com.gx.obe.web.service.TransactionServerService;
import com.swtdesigner.SWTResourceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 同步交易平台的项目：在主窗口右下角的小窗中，用当前用户的账号和密码查询交易平台上开标时间在给定时间段内的项目
 * （getProjectList），逐个下载导入（ImportTenderProjectThread）；完成后记下同步时间（配置项 lastDownloadProjectTime），
 * 通知 RefreshListener，几秒后自动关闭。同一时间只有一个同步窗口：正在同步时再调用 getInstance 得到正在进行的那个。
 */
public class SynchronizeProjectInfoShell extends Shell {

	/** 同步完成后窗口停留的时间（毫秒） */
	private static final int CLOSE_DELAY = 3000;

	/**
	 * The live window; getInstance replaces it once it has been disposed.
	 */
	private static SynchronizeProjectInfoShell instance;

	private final Date startDate;

	private final Date endDate;

	private final TransactionServer transactionServer;

	private final RefreshListener refreshListener;

	private Label statusLabel;

	private Text messageText;

	/**
	 * 打开同步窗口并开始同步；已有同步窗口时返回它
	 * @param startDate 开标时间的起
	 * @param endDate 开标时间的止
	 * @param transactionServer 交易平台服务器，为 null 时用第一个启用的
	 * @param refreshListener 同步结束后的通知（在后台线程中调用）
	 */
	public static synchronized SynchronizeProjectInfoShell getInstance(Shell parent, Date startDate, Date endDate,
			TransactionServer transactionServer, RefreshListener refreshListener) {
		// Being synchronized, this check stops two callers from both creating a window; a call
		// made while one is open ignores its dates, server and listener and returns the running
		// window.
		if (instance == null || instance.isDisposed()) {
			instance = new SynchronizeProjectInfoShell(parent, startDate, endDate, transactionServer, refreshListener);
			instance.open();
			instance.startSynchronize();
		}
		return instance;
	}

	private SynchronizeProjectInfoShell(Shell parent, Date startDate, Date endDate, TransactionServer transactionServer,
			RefreshListener refreshListener) {
		// NO_TRIM removes the native title bar; createContents draws its own through
		// DialogLayoutUtils.
		super(parent, SWT.NO_TRIM | SWT.ON_TOP);
		this.startDate = startDate;
		this.endDate = endDate;
		this.transactionServer = transactionServer;
		this.refreshListener = refreshListener;
		createContents(parent);
	}

	private void createContents(Shell parent) {
		DialogLayoutUtils.createShellTitleBar(this, "同步项目", "同步交易平台项目");

		Composite bodyComposite = new Composite(this, SWT.NONE);
		bodyComposite.setBackground(SWTResourceManager.getColor(255, 255, 255));
		bodyComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		bodyComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		bodyComposite.setLayout(new GridLayout(1, false));

		statusLabel = new Label(bodyComposite, SWT.WRAP);
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		statusLabel.setText("正在同步开标时间在" + DateUtils.getFormat(startDate, "MM-dd HH:mm") + "至"
				+ DateUtils.getFormat(endDate, "MM-dd HH:mm") + "的项目…");

		messageText = new Text(bodyComposite, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.WRAP);
		messageText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		messageText.setForeground(ColorConstants.NOTE_TIPS_COLOR);

		// Anchored to the parent's bounds when the parent is visible, otherwise to the primary
		// monitor's client area; the 370 by 230 window sits 10 px in from the right and bottom
		// edges, e.g. an area with x 0 and width 1920 gives x 1540.
		Rectangle area = parent != null && parent.isVisible() ? parent.getBounds()
				: getDisplay().getPrimaryMonitor().getClientArea();
		setBounds(area.x + area.width - 380, area.y + area.height - 240, 370, 230);
	}

	/** 在后台线程中同步 */
	private void startSynchronize() {
		// Read on the calling thread before the worker starts, so the worker uses the user who was
		// logged in at that moment.
		final String userName = Constants.USER.getUserAccount();
		final String password = Constants.USER.getEncodePassWord();
		Thread thread = new Thread(() -> synchronize(userName, password), "SynchronizeProject");
		// As a daemon thread it does not keep the JVM running on exit.
		thread.setDaemon(true);
		thread.start();
	}

	private void synchronize(String userName, String password) {
		TransactionServer server = transactionServer;
		// With no server given, the first one returned for status code "01" is used; an empty
		// result ends the sync as a failure.
		if (server == null) {
			List<TransactionServer> serverList = new TransactionServerService().getStatusServerOrderBySortNo("01");
			server = serverList.isEmpty() ? null : serverList.get(0);
		}
		if (server == null) {
			finish(false, "没有可用的交易平台服务器！");
			return;
		}
		// A null encoded password ends the sync here, before any request is sent.
		if (password == null) {
			finish(false, "当前登录没有账号密码（CA 登录），无法自动同步，请手动下载项目。");
			return;
		}
		HttpResponse response = DownloadProjectDialog.getProjectList(server, userName, password, startDate, endDate, null);
		if (!response.getStatus()) {
			finish(false, "查询交易平台项目失败：" + response.getMsg());
			return;
		}
		// Anything that is not a JSONArray, including a missing value, is treated as an empty
		// list, which ends below as a successful sync with nothing to do.
		JSONArray projectList = response.getParam("projectList") instanceof JSONArray array ? array : new JSONArray();
		List<String> projectIds = new ArrayList<String>();
		for (int i = 0; i < projectList.size(); i++) {
			projectIds.add(projectList.getJSONObject(i).getString("id"));
		}
		if (projectIds.isEmpty()) {
			finish(true, "交易平台上没有要同步的项目。");
			return;
		}
		ImportTenderProjectThread importThread = new ImportTenderProjectThread(server, userName, password, projectIds,
				new CallBack() {
					@Override
					public void callBackString(String message) {
						showMessage(message);
					}

					@Override
					public void callBack(boolean flag, Object message) {
						showMessage((flag ? "√ " : "× ") + ObjectUtils.getObjString(message));
					}
				});
		// run() is called directly, not start(), so the import runs on this worker thread and has
		// finished before getImportCount is read.
		importThread.run();
		int importCount = importThread.getImportCount();
		// Success requires every listed project to be imported: 5 listed and 4 imported is a
		// failure, so no sync time is saved and the window stays open.
		finish(importCount == projectIds.size(), "同步完成：交易平台上有" + projectIds.size() + "个项目，成功同步" + importCount + "个。");
	}

	/** 同步结束：成功时记下同步时间、几秒后关闭窗口（失败的留着给用户看原因），通知刷新 */
	private void finish(boolean success, String message) {
		if (success) {
			// Stores the current time in epoch milliseconds as a string.
			PropertiesUtils.saveProperty("lastDownloadProjectTime", String.valueOf(System.currentTimeMillis()));
		}
		if (refreshListener != null) {
			// Called on the worker thread before the status update is queued, so UI work done by
			// the listener must go through the display itself.
			refreshListener.refresh(success);
		}
		Display.getDefault().asyncExec(() -> {
			// The runnable runs later on the UI thread, by which time the user may already have
			// closed the window.
			if (isDisposed()) {
				return;
			}
			statusLabel.setText(message);
			statusLabel.setForeground(success ? ColorConstants.FONT_BLACK_COLOR : ColorConstants.FONT_RED_COLOR);
			layout(true, true);
			if (success) {
				// Only a successful sync closes on its own; a failed one stays open so its message
				// can be read.
				getDisplay().timerExec(CLOSE_DELAY, () -> {
					if (!isDisposed()) {
						close();
					}
				});
			}
		});
	}

	private void showMessage(final String message) {
		Display.getDefault().asyncExec(() -> {
			if (!messageText.isDisposed()) {
				// Lines are joined with CRLF, with no separator before the first one; each message
				// is trimmed.
				messageText.append((messageText.getCharCount() > 0 ? "\r\n" : "") + message.trim());
			}
		});
	}

	/**
	 * Shell refuses subclasses unless checkSubclass is overridden; this empty override allows this
	 * class to extend it.
	 */
	@Override
	protected void checkSubclass() {
	}
}
