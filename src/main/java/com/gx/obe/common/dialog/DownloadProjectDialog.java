/*
 * Lists the projects a platform user has on a transaction server, lets the user tick rows, and
 * imports the ticked projects on a background thread. createDialogArea builds a query bar, a
 * checkable table and a message log, then runs queryProjectList right away. queryProjectList posts
 * getProjectList under a busy cursor and adds one row per returned project, keeping the project id
 * as the row's data. refreshStatus checks each id against the local store to fill the status
 * column. downloadAction passes the ticked ids to ImportTenderProjectThread, whose callbacks go
 * through Display.asyncExec before they update widgets or the downLoad flag.
 */
package com.gx.obe.common.dialog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gx.obe.business.http.HttpResponse;
import com.gx.obe.business.http.HttpUrl;
import com.gx.obe.business.http.HttpUtils;
import com.gx.obe.common.widget.utils.DialogLayoutUtils;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.thread.ImportTenderProjectThread;
import com.gx.obe.util.utils.DateUtils;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.TransactionServer;
import com.gx.obe.web.service.TenderProjectService;
import com.swtdesigner.ResourceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.listener.KeyEnterListener;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * 下载项目：列出已登录的平台用户在交易平台上的项目（getProjectList），勾选后下载导入（ImportTenderProjectThread）。
 * 本地已有的项目标为“已下载”，再次下载时更新其平台上的信息。
 */
public class DownloadProjectDialog extends EDialog {

	/**
	 * refreshStatus uses this to tell whether a project id already exists locally.
	 */
	private final TenderProjectService tenderProjectService = new TenderProjectService();

	/**
	 * Appears in the header label and is sent with every query and import.
	 */
	private final TransactionServer transactionServer;

	/**
	 * Shown next to the server name and sent, with the password, on each request.
	 */
	private final String userName;

	/** 平台用户的密码（Base64） */
	private final String password;

	/** 是否下载了项目 */
	private boolean downLoad;

	private Text keyWordText;

	/**
	 * Checkable table: each TableItem's data holds the project id string, and column 5 holds the
	 * status text.
	 */
	private Table projectTable;

	/**
	 * Read-only log that showMessage appends to, one line per message.
	 */
	private Text messageText;

	/**
	 * Disabled while an import thread runs and enabled again in its after() callback;
	 * downloadAction returns early while it is disabled.
	 */
	private EButton download_btn;

	/**
	 * @param password 平台用户的密码（Base64，ServerAuthenticationDialog 验证过的）
	 */
	public DownloadProjectDialog(Shell parentShell, TransactionServer transactionServer, String userName, String password) {
		super(parentShell);
		LogUtils.logClass(DownloadProjectDialog.class);
		this.transactionServer = transactionServer;
		this.userName = userName;
		this.password = password;
		setTitle("下载项目");
		setOperator(SWT.MAX | SWT.CLOSE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		DialogLayoutUtils.layoutContent(container);

		// Four cells in order: server label, keyword label, keyword box, query button.
		Composite queryComposite = DialogParts.createTipsComposite(container, 4);

		CLabel serverLabel = new CLabel(queryComposite, SWT.NONE);
		serverLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		serverLabel.setText(ObjectUtils.getObjString(transactionServer.getServerName()) + "（" + userName + "）");

		CLabel keyWordLabel = new CLabel(queryComposite, SWT.NONE);
		keyWordLabel.setText("项目编号/名称：");
		keyWordText = new Text(queryComposite, SWT.BORDER);
		GridData gd_keyWordText = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_keyWordText.widthHint = 180;
		keyWordText.setLayoutData(gd_keyWordText);

		EButton query_btn = new EButton(queryComposite, SWT.NONE);
		query_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/query.png"));
		query_btn.setText("查询");
		query_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// The query button and the Enter key in the keyword box run the same query.
				queryProjectList();
			}
		});
		new KeyEnterListener(keyWordText, new CallBack() {
			@Override
			public void callBack() {
				queryProjectList();
			}
		});

		// The check style gives each row a box, and downloadAction collects the ticked rows.
		projectTable = new Table(container, SWT.BORDER | SWT.CHECK | SWT.FULL_SELECTION);
		projectTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		projectTable.setHeaderVisible(true);
		projectTable.setLinesVisible(true);
		// Titles and widths pair by index; status is the sixth column (index 5), which
		// refreshStatus writes.
		String[] titles = { "项目编号", "项目名称", "采购人（招标人）", "开标时间", "标段数", "状态" };
		int[] widths = { 230, 330, 200, 150, 55, 60 };
		for (int i = 0; i < titles.length; i++) {
			TableColumn column = new TableColumn(projectTable, SWT.NONE);
			column.setText(titles[i]);
			column.setWidth(widths[i]);
		}

		messageText = new Text(container, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.WRAP);
		GridData gd_messageText = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gd_messageText.heightHint = 90;
		messageText.setLayoutData(gd_messageText);

		// The operate bar's button runs downloadAction and is kept so its enabled state can be
		// toggled.
		download_btn = DialogParts.createOperateBar(container, "下载", "icons/btn/blue/download.png", this::downloadAction);

		// The list loads as soon as the dialog opens, with an empty keyword.
		queryProjectList();
		return container;
	}

	/**
	 * 平台用户在交易平台上的项目
	 * @param startTime 开标时间的起，为空不限
	 * @param endTime 开标时间的止，为空不限
	 * @param keyWord 项目编号或名称中的文字，为空不限
	 */
	static HttpResponse getProjectList(TransactionServer transactionServer, String userName, String password,
			Date startTime, Date endTime, String keyWord) {
		// The server address and the configured getProjectList path form the URL; the credentials
		// and the three filters are sent as request attributes.
		HttpUrl httpUrl = new HttpUrl(HttpUtils.getMethodUrl(transactionServer,
				PropertiesUtils.getWebserviceProperty("getProjectList", "tenderProjectInfoHS.do?getProjectList")));
		httpUrl.setName("查询交易平台项目");
		httpUrl.setAttribute("userName", userName);
		httpUrl.setAttribute("passWord", password);
		// queryProjectList passes null for both times, and the formatted values are sent as they
		// are.
		httpUrl.setAttribute("startTime", DateUtils.getTimestampFormat(startTime));
		httpUrl.setAttribute("endTime", DateUtils.getTimestampFormat(endTime));
		httpUrl.setAttribute("keyWord", keyWord);
		return HttpUtils.doPost(httpUrl);
	}

	/** 查询交易平台上的项目并列出 */
	private void queryProjectList() {
		final String keyWord = keyWordText.getText().trim();
		// A one-element array lets the lambda run by BusyIndicator hand the response back to this
		// method.
		final HttpResponse[] response = new HttpResponse[1];
		// showWhile runs the request on the calling UI thread and shows a busy cursor until it
		// returns.
		BusyIndicator.showWhile(getParentShell().getDisplay(),
				() -> response[0] = getProjectList(transactionServer, userName, password, null, null, keyWord));
		// The table is cleared before the status check, so a failed query leaves it empty.
		projectTable.removeAll();
		if (!response[0].getStatus()) {
			showMessage(false, "查询交易平台项目失败：" + response[0].getMsg());
			return;
		}
		// If projectList is missing or is not a JSON array, an empty array is used, so the table
		// stays empty and the message reports 0 projects.
		JSONArray projectList = response[0].getParam("projectList") instanceof JSONArray array ? array : new JSONArray();
		for (int i = 0; i < projectList.size(); i++) {
			JSONObject project = projectList.getJSONObject(i);
			TableItem item = new TableItem(projectTable, SWT.NONE);
			// refreshStatus and downloadAction read this id back from the row.
			item.setData(project.getString("id"));
			item.setText(new String[] { ObjectUtils.getObjString(project.get("tenderNo")),
					ObjectUtils.getObjString(project.get("tenderName")), ObjectUtils.getObjString(project.get("purchaserName")),
					ObjectUtils.getObjString(project.get("bidOpeningStartTime")), ObjectUtils.getObjString(project.get("packCount")),
					"" });
		}
		refreshStatus();
		showMessage(true, "交易平台上有" + projectList.size() + "个项目。");
	}

	/** 标出本地已有的项目 */
	private void refreshStatus() {
		// One local lookup per row: 已下载 when the id is found, 未下载 otherwise.
		for (TableItem item : projectTable.getItems()) {
			item.setText(5, tenderProjectService.getById((String) item.getData()) != null ? "已下载" : "未下载");
		}
	}

	/** 下载勾选的项目 */
	private void downloadAction() {
		// A second click is ignored while an earlier import is still running.
		if (!download_btn.getEnabled()) {
			return;
		}
		// Ids of the ticked rows, in table order.
		List<String> projectIds = new ArrayList<String>();
		for (TableItem item : projectTable.getItems()) {
			if (item.getChecked()) {
				projectIds.add((String) item.getData());
			}
		}
		if (projectIds.isEmpty()) {
			MessageDialog.openShortMessage("请勾选要下载的项目！");
			return;
		}
		// Stays disabled until the thread's after() callback enables it again.
		download_btn.setEnabled(false);
		// The holder lets the after() callback reach the thread object created in this same
		// statement.
		final ImportTenderProjectThread[] thread = new ImportTenderProjectThread[1];
		thread[0] = new ImportTenderProjectThread(transactionServer, userName, password, projectIds, new CallBack() {
			@Override
			public void callBackString(String message) {
				// Progress text has no success flag, so showMessage adds no prefix.
				showMessageAsync(null, message);
			}

			@Override
			public void callBack(boolean flag, Object message) {
				showMessageAsync(flag, ObjectUtils.getObjString(message));
			}

			@Override
			public void after() {
				// The callback moves to the UI thread before it reads the import count or touches
				// widgets.
				Display.getDefault().asyncExec(() -> {
					// Combined with OR across runs: if the first download imports 2 projects the
					// flag becomes true, and a later run that imports 0 leaves it true.
					downLoad |= thread[0].getImportCount() > 0;
					// The dialog may have been closed during the import; then only the flag is
					// updated.
					if (!projectTable.isDisposed()) {
						refreshStatus();
						download_btn.setEnabled(true);
					}
				});
			}
		});
		thread[0].start();
	}

	/**
	 * Can be called from any thread; the append runs later on the UI thread.
	 */
	private void showMessageAsync(final Boolean success, final String message) {
		Display.getDefault().asyncExec(() -> showMessage(success, message));
	}

	/** 在消息区加一行：成功的前面加 √，失败的加 × */
	private void showMessage(Boolean success, String message) {
		if (messageText.isDisposed()) {
			return;
		}
		// null gives no prefix, true gives "√ ", false gives "× ".
		String prefix = success == null ? "" : success ? "√ " : "× ";
		// A line break is added only when the log already has text, so the first line has no blank
		// line above it.
		messageText.append((messageText.getCharCount() > 0 ? "\r\n" : "") + prefix + message.trim());
	}

	/** 是否下载了项目（调用方据此刷新项目列表） */
	public boolean isDownLoad() {
		return downLoad;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(1060, 560);
	}
}
