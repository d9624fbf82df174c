/*
 * Dialog that checks for a new client version, downloads the update package and unpacks it into
 * the host's plugins folder. createDialogArea builds the widgets and starts the check on a
 * CheckUpdateThread. Its callback is passed to the UI thread through asyncExec, and showVersion
 * stores the url, size and force flag and enables the button. updateAction runs download and unzip
 * on a separate thread, posting progress back with asyncExec. getUpdateType tells the caller what
 * to do after the dialog closes.
 */
package com.gx.obe.update.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.listener.CheckUpdateVersionListener;
import com.gx.obe.message.Messages;
import com.gx.obe.thread.CheckUpdateThread;
import com.swtdesigner.SWTResourceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.function.IntConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;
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
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 版本更新：向评标服务端查询新版本，下载更新包到 产品根目录/update/，核对大小后解压到宿主的 plugins 目录，
 * 完成后须重新启动。
 */
public class UpdateDialog extends EDialog {

	private static final Logger LOG = Logger.getLogger(UpdateDialog.class);

	/** 0 未更新，1 退出程序，2 重新启动 */
	private int updateType = 0;

	private boolean forceUpdate;
	/**
	 * Empty until showVersion runs, and empty when there is no new version. closeAction relies on
	 * that to avoid forcing an exit.
	 */
	private String downUrl = "";
	private long fileSize;
	/** 更新包已装好 */
	private boolean installed = false;
	/** 正在下载 */
	private boolean downloading = false;

	private Label versionLabel;
	private Text memoText;
	private ProgressBar progressBar;
	private Label messageLabel;
	private EButton updateBtn;

	public UpdateDialog(Shell parentShell) {
		super(parentShell);
		setTitle(Messages.LoginDialog_updateTitle);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gl_container = new GridLayout(1, false);
		gl_container.marginWidth = 20;
		gl_container.marginHeight = 15;
		gl_container.verticalSpacing = 10;
		container.setLayout(gl_container);

		versionLabel = new Label(container, SWT.NONE);
		versionLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		versionLabel.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.BOLD));
		versionLabel.setForeground(ColorConstants.FONT_BLACK_COLOR);
		versionLabel.setText("当前版本：" + PropertiesUtils.getProperty("version", "V4.0") + "，正在检查新版本…");

		Label memoLabel = new Label(container, SWT.NONE);
		memoLabel.setText("更新说明：");

		memoText = new Text(container, SWT.BORDER | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.MULTI);
		memoText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		progressBar = new ProgressBar(container, SWT.SMOOTH);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		progressBar.setMinimum(0);
		progressBar.setMaximum(100);

		messageLabel = new Label(container, SWT.WRAP);
		GridData gd_messageLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_messageLabel.heightHint = 40;
		messageLabel.setLayoutData(gd_messageLabel);
		messageLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);

		Composite operateComposite = createOperateComposite(container, 2, 0, 0);
		updateBtn = createOperateButton(operateComposite, "立即更新", 100, () -> {
			// After installation the same button reads restart and only closes the shell. The
			// caller then sees updateType 2.
			if (installed) {
				getShell().close();
			} else {
				updateAction();
			}
		});
		ColorConstants.setSkinColors(updateBtn);
		// Disabled until showVersion finds a download url.
		updateBtn.setEnabled(false);
		createOperateButton(operateComposite, Messages.Button_close, 100, () -> getShell().close());

		// Running on dispose catches closing by either button or by the window frame.
		container.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				closeAction();
			}
		});

		// Started last, so that all widgets exist when the callback arrives.
		checkVersion();
		return container;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(520, 400);
	}

	/** 0 未更新，1 退出程序（必须更新而未更新），2 已装好更新，须重新启动 */
	public int getUpdateType() {
		return updateType;
	}

	/** 询问服务端的新版本 */
	private void checkVersion() {
		new CheckUpdateThread(new CheckUpdateVersionListener() {
			@Override
			public void updateVersion(final String version, final boolean forceUpdate, final String downUrl,
					final long fileSize, final String memo) {
				// SWT widgets may only be touched on the UI thread, so the result is posted there.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						showVersion(version, forceUpdate, downUrl, fileSize, memo);
					}
				});
			}
		}).start();
	}

	private void showVersion(String version, boolean forceUpdate, String downUrl, long fileSize, String memo) {
		// The dialog may have been closed before the check finished.
		if (versionLabel.isDisposed()) {
			return;
		}
		this.forceUpdate = forceUpdate;
		this.downUrl = downUrl == null ? "" : downUrl;
		this.fileSize = fileSize;
		String current = PropertiesUtils.getProperty("version", "V4.0");
		// An empty url means no update. The button stays disabled, and forceUpdate cannot cause an
		// exit.
		if (this.downUrl.length() == 0) {
			versionLabel.setText("当前版本：" + current + "，已是最新版本。");
			memoText.setText(memo == null ? "" : memo);
			return;
		}
		versionLabel.setText("发现新版本：" + version + "（当前版本：" + current + "）" + (forceUpdate ? "，必须更新" : ""));
		memoText.setText(memo == null ? "" : memo);
		showMessage("更新包大小：" + formatSize(fileSize) + "。更新后须重新启动程序。", false);
		updateBtn.setEnabled(true);
	}

	/** 下载并安装更新包 */
	private void updateAction() {
		if (downloading) {
			return;
		}
		// Checked before anything starts, so running outside an installed host only shows an
		// error.
		final File pluginsFolder = getPluginsFolder();
		if (pluginsFolder == null) {
			showMessage("当前运行环境没有安装目录，无法在此安装更新。", true);
			return;
		}
		downloading = true;
		updateBtn.setEnabled(false);
		showMessage("正在下载更新包…", false);
		// Copied into finals for the worker thread.
		final String url = downUrl;
		final long size = fileSize;
		new Thread(new Runnable() {
			public void run() {
				try {
					File zipFile = download(url, size, new File(FileConstants.PRODUCT_ROOT + "update"),
							new IntConsumer() {
								public void accept(final int percent) {
									Display.getDefault().asyncExec(new Runnable() {
										public void run() {
											if (!progressBar.isDisposed()) {
												progressBar.setSelection(percent);
											}
										}
									});
								}
							});
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							showMessage("下载完成，正在安装…", false);
						}
					});
					// Unpacking runs on the worker thread, so the dialog stays responsive.
					unzip(zipFile, pluginsFolder);
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							installed();
						}
					});
				} catch (final IOException e) {
					LOG.error("更新失败", e);
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							downloading = false;
							if (!updateBtn.isDisposed()) {
								updateBtn.setEnabled(true);
								showMessage("更新失败：" + e.getMessage(), true);
							}
						}
					});
				}
			}
		}, "UpdateDownload").start();
	}

	private void installed() {
		downloading = false;
		installed = true;
		updateType = 2;
		// The flags are set even if the widgets are already gone.
		if (!updateBtn.isDisposed()) {
			progressBar.setSelection(100);
			showMessage("更新已安装，重新启动后生效。", false);
			updateBtn.setText("重新启动");
			updateBtn.setEnabled(true);
		}
	}

	/** 关闭窗口：必须更新而没有装好时退出程序 */
	private void closeAction() {
		// Cancelling a forced update that has a url and is not installed gives 1. Cancelling an
		// optional one leaves 0.
		if (!installed && forceUpdate && downUrl.length() > 0) {
			updateType = 1;
		}
	}

	private void showMessage(String message, boolean error) {
		if (messageLabel.isDisposed()) {
			return;
		}
		messageLabel.setForeground(error ? ColorConstants.FONT_RED_COLOR : ColorConstants.NOTE_TIPS_COLOR);
		messageLabel.setText(message);
	}

	/** 宿主（Equinox）的 plugins 目录；不在宿主中运行、或宿主没有安装目录时为 null */
	static File getPluginsFolder() {
		// Outside a running OSGi platform there is no install location.
		if (!Platform.isRunning()) {
			return null;
		}
		Location location = Platform.getInstallLocation();
		// Only a file: install location maps to a folder on disk.
		if (location == null || location.getURL() == null || !"file".equals(location.getURL().getProtocol())) {
			return null;
		}
		return new File(new File(location.getURL().getPath()), "plugins");
	}

	/**
	 * 下载更新包到 folder，核对大小
	 * 
	 * @param progress
	 *            下载进度（百分比）
	 * @return 下载的文件
	 */
	static File download(String downUrl, long fileSize, File folder, IntConsumer progress) throws IOException {
		String path = new URL(downUrl).getPath();
		// The file name is the last path segment, URL-decoded. A url path ending in / gives an
		// empty name and falls back to update.zip.
		String fileName = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8");
		if (fileName.length() == 0) {
			fileName = "update.zip";
		}
		folder.mkdirs();
		File file = new File(folder, fileName);
		HttpURLConnection conn = (HttpURLConnection) new URL(downUrl).openConnection();
		// 5 s to connect and 30 s between reads. A stall throws SocketTimeoutException, an
		// IOException, which ends in the dialog's failure message.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(30000);
		try {
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("下载地址应答 HTTP " + code);
			}
			// The size from the version check wins. Otherwise Content-Length is used, which is -1
			// when unknown, and then no progress is reported.
			long total = fileSize > 0 ? fileSize : conn.getContentLengthLong();
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				long done = 0;
				int lastPercent = -1;
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					done += len;
					if (total > 0) {
						// Example: total 2,000,000 and done 8,192 gives 0, and done 1,000,000
						// gives 50. Capped at 100 in case more bytes arrive than expected.
						int percent = (int) Math.min(100, done * 100 / total);
						// Reports only when the percent changes, so the UI gets at most 101 posts
						// rather than one per buffer.
						if (percent != lastPercent) {
							lastPercent = percent;
							progress.accept(percent);
						}
					}
				}
			}
		} finally {
			// Disconnects even if reading fails.
			conn.disconnect();
		}
		// A length mismatch deletes the file, so a retry starts clean. The check is skipped when
		// no size was given.
		if (fileSize > 0 && file.length() != fileSize) {
			long length = file.length();
			Files.deleteIfExists(file.toPath());
			throw new IOException("更新包不完整（应为 " + fileSize + " 字节，实际下载 " + length + " 字节），请重试。");
		}
		return file;
	}

	/** 把 zip 中的文件解压到 folder（覆盖同名文件） */
	static void unzip(File zipFile, File folder) throws IOException {
		// The trailing separator makes the prefix test exact, so a sibling such as plugins2 does
		// not count as inside plugins.
		String root = folder.getCanonicalPath() + File.separator;
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zipFile.toPath()))) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File target = new File(folder, entry.getName());
				// An entry whose canonical path leaves the folder, such as ../x.jar, stops the
				// whole unpack with an error. Entries before it are already written.
				if (!target.getCanonicalPath().startsWith(root)) {
					throw new IOException("更新包中的文件路径不正确：" + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					// Parent folders are created because a zip need not list directory entries
					// before files.
					target.getParentFile().mkdirs();
					try (OutputStream out = new FileOutputStream(target)) {
						byte[] buffer = new byte[8192];
						int len;
						// in.read returns only the current entry's data and gives -1 at its end.
						while ((len = in.read(buffer)) != -1) {
							out.write(buffer, 0, len);
						}
					}
				}
			}
		}
	}

	private static String formatSize(long size) {
		// 1,572,864 bytes gives 1.5 MB, and 512 bytes gives 0.5 KB.
		if (size >= 1024 * 1024) {
			return String.format("%.1f MB", size / 1024.0 / 1024.0);
		}
		return String.format("%.1f KB", size / 1024.0);
	}
}
