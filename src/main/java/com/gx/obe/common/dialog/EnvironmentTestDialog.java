/*
 * Runs six environment checks and shows a state and a detail line for each. createDialogArea
 * builds one row per entry of ITEMS, stores the state and result labels in arrays indexed the same
 * way, and starts testAction. testAction resets the rows and reads the screen size on the UI
 * thread. It then runs the other checks on a background thread named EnvironmentTest, and each
 * result goes through showResult, which posts the label update back to the UI thread. The testing
 * flag and the disabled retest button allow one run at a time, and disposing the dialog area saves
 * a property.
 */
package com.gx.obe.common.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.common.widget.utils.DialogLayoutUtils;
import com.gx.obe.components.core.Constants;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.NetWorkUtils;
import com.gx.obe.util.utils.ScreenUtils;
import com.gx.obe.web.service.DBHelper;
import com.swtdesigner.SWTResourceManager;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 运行环境检测：Java 版本、操作系统、屏幕分辨率、评标服务端连接、数据库、产品目录是否可写。
 * 首次连接服务端后自动打开一次，关闭后记下 ENVIRONMENT=01 不再自动打开。
 */
public class EnvironmentTestDialog extends EDialog {

	/** 最低 Java 版本 */
	private static final int MIN_JAVA_VERSION = 17;
	/** 最低屏幕分辨率 */
	private static final int MIN_SCREEN_WIDTH = 1024;
	/**
	 * Width and height must both reach the minimum: 1280 × 720 fails on height.
	 */
	private static final int MIN_SCREEN_HEIGHT = 768;

	/**
	 * The order fixes the index passed to showResult: 0 Java, 1 OS, 2 screen, 3 server, 4
	 * database, 5 product folder.
	 */
	private static final String[] ITEMS = { "Java 运行环境", "操作系统", "屏幕分辨率", "评标服务端连接", "数据库", "产品目录" };

	/**
	 * Parallel to ITEMS; a row's state and result labels share its index.
	 */
	private Label[] stateLabels = new Label[ITEMS.length];
	private Label[] resultLabels = new Label[ITEMS.length];
	private EButton retestBtn;
	/**
	 * Set in testAction and cleared in the asyncExec at the end of a run, so it is only changed on
	 * the UI thread.
	 */
	private boolean testing = false;

	public EnvironmentTestDialog(Shell parentShell, int style) {
		super(parentShell);
		// The caller's style bits are added to the default shell style.
		setShellStyle(getShellStyle() | style);
		setTitle(Messages.LoginDialog_environment);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		DialogLayoutUtils.layoutContent(container, 5);
		// Three columns per row: name, state, result.
		Composite itemComposite = DialogLayoutUtils.createFormComposite(container, 3, 20, 12);
		((GridLayout) itemComposite.getLayout()).horizontalSpacing = 12;

		for (int i = 0; i < ITEMS.length; i++) {
			Label nameLabel = new Label(itemComposite, SWT.NONE);
			nameLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
			nameLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
			nameLabel.setText(ITEMS[i]);

			stateLabels[i] = new Label(itemComposite, SWT.NONE);
			GridData gd_stateLabel = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
			gd_stateLabel.widthHint = 50;
			stateLabels[i].setLayoutData(gd_stateLabel);
			stateLabels[i].setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));

			// WRAP with a width hint lets long results wrap; showResult calls requestLayout after
			// changing the text.
			resultLabels[i] = new Label(itemComposite, SWT.WRAP);
			GridData gd_resultLabel = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
			gd_resultLabel.widthHint = 300;
			resultLabels[i].setLayoutData(gd_resultLabel);
			resultLabels[i].setForeground(ColorConstants.NOTE_TIPS_COLOR);
		}

		DialogLayoutUtils.createSeparator(container);
		Composite operateComposite = createOperateComposite(container, 2, 15, 5);
		retestBtn = createOperateButton(operateComposite, "重新检测", 90, this::testAction);
		ColorConstants.setSkinColors(retestBtn);
		createOperateButton(operateComposite, Messages.Button_close, 90, () -> getShell().close());

		// 关闭后不再自动检测
		container.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				// Runs whenever the dialog area is disposed, even if a test run is still in
				// progress.
				PropertiesUtils.saveProperty("ENVIRONMENT", "01");
			}
		});

		// The first run starts as soon as the dialog opens.
		testAction();
		return container;
	}

	/** 检测各项；屏幕在界面线程读取，其余在后台线程检测 */
	private void testAction() {
		// A retest during a run is ignored.
		if (testing) {
			return;
		}
		testing = true;
		retestBtn.setEnabled(false);
		for (int i = 0; i < ITEMS.length; i++) {
			stateLabels[i].setForeground(ColorConstants.NOTE_TIPS_COLOR);
			stateLabels[i].setText("检测中");
			resultLabels[i].setText("");
		}
		ScreenUtils screenUtils = new ScreenUtils();
		final int screenWidth = screenUtils.getScreenWight();
		final int screenHeight = screenUtils.getScreenHight();
		new Thread(new Runnable() {
			public void run() {
				// feature() is the major version: for 17.0.8 it is 17, which passes; for 11 the
				// row is marked failed and the required version is added to the text.
				int javaVersion = Runtime.version().feature();
				showResult(0, javaVersion >= MIN_JAVA_VERSION,
						System.getProperty("java.version") + "（" + System.getProperty("java.vendor") + "）"
								+ (javaVersion >= MIN_JAVA_VERSION ? "" : "，需要 Java " + MIN_JAVA_VERSION + " 或以上版本"));
				// The OS row always reports success; it only displays the name, version and
				// architecture.
				showResult(1, true, System.getProperty("os.name") + " " + System.getProperty("os.version") + "（"
						+ System.getProperty("os.arch") + "）");
				boolean screenOk = screenWidth >= MIN_SCREEN_WIDTH && screenHeight >= MIN_SCREEN_HEIGHT;
				showResult(2, screenOk, screenWidth + " × " + screenHeight
						+ (screenOk ? "" : "，建议 " + MIN_SCREEN_WIDTH + " × " + MIN_SCREEN_HEIGHT + " 或以上"));
				String url = Constants.getServiceUrl("connection/");
				// Checks whether the service URL with "connection/" appended can be reached.
				boolean connected = NetWorkUtils.isConnNet(url);
				showResult(3, connected, (connected ? "已连接 " : "无法连接 ") + url
						+ (connected ? "" : "，请检查网络或系统配置中的服务端地址与端口"));
				String databaseResult = testDatabase();
				showResult(4, databaseResult == null, databaseResult == null ? "可以访问" : databaseResult);
				String folderResult = testProductFolder();
				showResult(5, folderResult == null,
						folderResult == null ? FileConstants.PRODUCT_ROOT + " 可读写" : folderResult);
				// Once the six results are posted, the retest button is enabled again on the UI
				// thread.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						testing = false;
						// The dialog may have closed while the worker was running.
						if (!retestBtn.isDisposed()) {
							retestBtn.setEnabled(true);
						}
					}
				});
			}
		}, "EnvironmentTest").start();
	}

	/** 连接数据库并执行一条查询；正常时为 null，否则为原因 */
	private static String testDatabase() {
		// try-with-resources closes the statement and the connection; an SQLException from
		// connecting, creating the statement or querying becomes the failure text.
		try (Connection conn = DBHelper.getConnection(); Statement st = conn.createStatement()) {
			// Only checks that the query runs; the result set is closed without reading the count.
			st.executeQuery("select count(*) from auth_user").close();
			return null;
		} catch (SQLException e) {
			return "无法访问数据库：" + e.getMessage();
		}
	}

	/** 在产品目录中写一个临时文件；可写时为 null，否则为原因 */
	private static String testProductFolder() {
		File folder = new File(FileConstants.PRODUCT_ROOT);
		try {
			// The mkdirs result is not checked; if the folder cannot be made, createTempFile
			// throws and the folder is reported as not writable.
			folder.mkdirs();
			File file = File.createTempFile("env", ".tmp", folder);
			// A file that was created but could not be deleted gets its own message.
			if (!file.delete()) {
				return FileConstants.PRODUCT_ROOT + " 中的文件无法删除";
			}
			return null;
		} catch (IOException e) {
			return FileConstants.PRODUCT_ROOT + " 不可写：" + e.getMessage();
		}
	}

	private void showResult(final int index, final boolean success, final String result) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				// State and result labels are created in the same loop, so checking one label for
				// disposal covers both.
				if (stateLabels[index].isDisposed()) {
					return;
				}
				// Green for 正常, red for 异常.
				stateLabels[index].setForeground(success ? SWTResourceManager.getColor(0, 150, 60)
						: ColorConstants.FONT_RED_COLOR);
				stateLabels[index].setText(success ? "正常" : "异常");
				resultLabels[index].setText(result);
				resultLabels[index].requestLayout();
			}
		});
	}

	@Override
	protected Point getInitialSize() {
		return new Point(560, 360);
	}
}
