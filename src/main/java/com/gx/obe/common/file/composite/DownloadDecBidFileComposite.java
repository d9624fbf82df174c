/*
 * Lists each bidder's bid files on this machine for a project and downloads bid files by one of
 * three routes. The constructor builds a titled KTable and fills it through refresh; when asked,
 * it opens the download-method popup after construction. A route picked in
 * ChooseNetWorkToDownLoadShell calls download, which starts DownloadBidFileThread and opens a
 * MessageViewDialog fed through the thread's callback. The table is refreshed after that dialog
 * returns. The thread tries one of three routes: platform requests per bidder, FTP per bidder, or
 * FTP fetch of a torrent's files followed by a check.
 */
package com.gx.obe.common.file.composite;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gx.obe.business.entity.TorrentFile;
import com.gx.obe.business.http.HttpResponse;
import com.gx.obe.business.http.HttpUrl;
import com.gx.obe.business.http.HttpUtils;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.common.file.utils.ComputeUtill;
import com.gx.obe.common.widget.composite.TitleComposite;
import com.gx.obe.common.widget.dialog.MessageViewDialog;
import com.gx.obe.components.core.Constants;
import com.gx.obe.components.core.I18N;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.evaluation.step.composite.StepCompositeUtils;
import com.gx.obe.management.Lisener.SelectNetWorkListener;
import com.gx.obe.management.shell.ChooseNetWorkToDownLoadShell;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.FileUtils;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.auth.AuthLoginRecordEntity;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.SupplierService;
import com.gx.obe.web.service.TorrentFileService;
import com.gx.obe.web.service.UserLoginRecordService;
import com.gx.utils.ActionLogUtils;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.model.CommonKtableCModel;
import de.kupzog.ktable.renderers.CellAlignmentRender;
import de.kupzog.ktable.renderers.CellContentRender;
import de.kupzog.ktable.renderers.CellRender;
import de.kupzog.ktable.renderers.FixedCellRenderer;
import de.kupzog.ktable.renderers.TextCellRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.utils.MessageCallBack;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

/**
 * 下载投标文件：列出项目（标段）各投标人在本机的投标文件（文件数、大小），
 * 选择下载方式（局域网 FTP、局域网 BT、网络下载）把投标人解密后的投标文件下载到投标人的投标文件目录
 */
public class DownloadDecBidFileComposite extends Composite {

	/**
	 * Used by the download thread to record save, FTP and torrent failures.
	 */
	private static final Logger LOG = Logger.getLogger(DownloadDecBidFileComposite.class);

	/** 下载方式：局域网 FTP */
	static final int LAN = 1;
	/** 下载方式：网络下载（交易平台） */
	static final int ONLINE = 2;
	/** 下载方式：局域网 BT（种子） */
	static final int TORRENT = 3;

	/**
	 * Its id keys the bidder query and every local folder path.
	 */
	private TenderProjectEntity tenderProjectEntity;
	/**
	 * Reloaded by each refresh; the table model keeps the list it was given at that time.
	 */
	private List<Supplier> supplierList;
	private KTable fileKTable;
	/**
	 * Bidder label chosen by tender type and used as the second column header.
	 */
	private String supplierName;
	/** “下载投标文件”链接，下载方式在其下弹出 */
	private ELink downloadLink;

	/**
	 * @param autoDownload 为 true 时打开后即选择下载方式
	 */
	public DownloadDecBidFileComposite(Composite parent, TenderProjectEntity tenderProjectEntity, boolean autoDownload, int style) {
		super(parent, style);
		LogUtils.logClass(DownloadDecBidFileComposite.class);
		this.tenderProjectEntity = tenderProjectEntity;
		supplierName = I18N.getString("supplierName", tenderProjectEntity.getTenderType());
		TitleComposite titleComposite = StepCompositeUtils.createTitleComposite(this);
		titleComposite.setTitle("投标文件");
		downloadLink = StepCompositeUtils.addTitleLink(titleComposite, null, Messages.Button_downloadBidFile, "icons/btn/blue/download.png",
				this::chooseNetWork);
		StepCompositeUtils.addRefreshLink(titleComposite, null, this::refresh);

		fileKTable = StepCompositeUtils.createBorderKTable(this);
		// The table is filled before any download can start.
		refresh();
		if (autoDownload) {
			// Deferred to a later turn of the UI event loop so construction finishes first; the
			// dispose check skips the popup if the page closed in between.
			getDisplay().asyncExec(() -> {
				if (!downloadLink.isDisposed()) {
					chooseNetWork();
				}
			});
		}
	}

	/** 重新读出投标人及其在本机的投标文件 */
	public void refresh() {
		// Bidders are queried again each time, so bidders added since the last call appear.
		supplierList = new SupplierService().getSupplierList(tenderProjectEntity.getId());
		setBidFileModel(fileKTable, tenderProjectEntity.getId(), supplierName, supplierList);
	}

	/**
	 * 投标人投标文件表（上传投标文件页也用）：序号、投标人、本机投标文件目录中的文件数与大小、状态
	 * @param supplierName 投标人的称谓（表头）
	 */
	public static void setBidFileModel(KTable table, final String tenderId, final String supplierName, final List<Supplier> supplierList) {
		// One fixed header row, no fixed columns, one row per bidder and five columns.
		final CommonKtableCModel commKTableModel = new CommonKtableCModel(table, 1, 0, supplierList.size(), 5);
		commKTableModel.setContentRowHeight(Constants.ROW_HIGHT);
		commKTableModel.setColumnWidth(0, 50);
		commKTableModel.setColumnMaxWidth(0, 50);
		commKTableModel.setColumnWidth(1, 300);
		commKTableModel.setColumnWidth(2, 80);
		commKTableModel.setColumnWidth(3, 100);
		commKTableModel.setColumnWidth(4, 100);
		commKTableModel.setCellContentRender(new CellContentRender() {
			public Object receiveContent(int row, int col) {
				// Row 0 is the header; data row r maps to list index r - 1, and column 0 shows r
				// itself, so numbering starts at 1.
				if (row < commKTableModel.getFixedRowCount()) {
					String[] heads = { Messages.Num, supplierName, "文件数", "大小", "状态" };
					return heads[col];
				}
				Supplier supplier = supplierList.get(row - commKTableModel.getFixedRowCount());
				// The folder is listed again for every cell drawn, so counts and sizes follow the
				// disk on each repaint; for example, files of 1000 and 500 bytes give a total of
				// 1500 for ComputeUtill to format.
				List<File> files = FileUtils.listFilesByIsFile(FileConstants.getBidFilePath(tenderId, supplier.getId()));
				long size = 0;
				for (File file : files) {
					size += file.length();
				}
				switch (col) {
				case 0:
					return row + "";
				case 1:
					return ObjectUtils.getObjString(supplier.getSupplierName());
				case 2:
					return files.size() + "";
				case 3:
					// An empty folder shows a blank size and the "no bid files" status rather than
					// zero.
					return files.isEmpty() ? "" : ComputeUtill.computeSize(size);
				default:
					return files.isEmpty() ? "无投标文件" : "已有投标文件";
				}
			}
		});
		commKTableModel.setCellRender(new CellRender() {
			public Object receiveCellRender(int row, int col) {
				return commKTableModel.isFixedCell(col, row) ? new FixedCellRenderer() : new TextCellRenderer();
			}
		});
		commKTableModel.setCellAlignmentRender(new CellAlignmentRender() {
			public int receiveCellAlignment(int row, int col) {
				// Bidder names in data rows get a different alignment value from every other cell,
				// including the header.
				return row >= commKTableModel.getFixedRowCount() && col == 1 ? 49 : 55;
			}
		});
		table.setModel(commKTableModel);
	}

	/** 在“下载投标文件”下弹出下载方式 */
	private void chooseNetWork() {
		ChooseNetWorkToDownLoadShell shell = new ChooseNetWorkToDownLoadShell(getShell(), null, tenderProjectEntity,
				new SelectNetWorkListener() {
					public void selectLAN() {
						download(LAN, null);
					}

					public void selectOnline() {
						download(ONLINE, null);
					}

					public void selectTorrent(TorrentFile torrentFile) {
						download(TORRENT, torrentFile);
					}
				});
		// The popup's top-left corner is placed at the link's bottom-left corner in display
		// coordinates, so it drops below the link.
		Point location = downloadLink.toDisplay(0, downloadLink.getSize().y);
		shell.setLocation(location);
		shell.open();
	}

	/** 以一种方式下载投标文件，在消息窗口中显示过程，结束后刷新 */
	void download(int netWork, TorrentFile torrentFile) {
		MessageViewDialog dialog = new MessageViewDialog(getShell(), SWT.DEFAULT);
		dialog.setTitle(Messages.Button_downloadBidFile);
		// The thread starts before the dialog opens, so its first messages can arrive while the
		// dialog is being shown.
		new DownloadBidFileThread(tenderProjectEntity, netWork, torrentFile, dialog.getCallBack()).start();
		dialog.open();
		// refresh runs after open returns, and only if this composite still exists.
		if (!isDisposed()) {
			refresh();
		}
	}

	@Override
	protected void checkSubclass() {
	}

	/**
	 * 下载投标文件的线程：网络下载向交易平台逐个投标人请求（downloadBidFile，supplierId）；
	 * 局域网 FTP 从 FTP 服务器（ftpIp，未设置时为项目登录记录的 IP）的 项目主键/bid/投标人主键/ 下载；
	 * 局域网 BT 从种子的网络种子地址（FTP）下载种子中的文件，再按种子校验。消息报给回调，结束时回调 after
	 */
	static class DownloadBidFileThread extends Thread {

		/**
		 * Fills the {0} placeholder in the start and finish messages and appears in the summary
		 * lines.
		 */
		private static final String BID_FILE = "投标文件";

		private TenderProjectEntity tenderProjectEntity;
		private int netWork;
		private TorrentFile torrentFile;
		/**
		 * Wraps the dialog's callback; every progress line and the final after() go through it.
		 */
		private MessageCallBack messageCallBack;

		DownloadBidFileThread(TenderProjectEntity tenderProjectEntity, int netWork, TorrentFile torrentFile, CallBack callBack) {
			this.tenderProjectEntity = tenderProjectEntity;
			this.netWork = netWork;
			this.torrentFile = torrentFile;
			this.messageCallBack = new MessageCallBack(callBack);
		}

		@Override
		public void run() {
			messageCallBack.callBackMsg(MessageFormat.format(Messages.Tips_downloadingAndWaitFormat, BID_FILE));
			boolean success;
			// Any value other than ONLINE or LAN, including TORRENT, takes the torrent route.
			if (netWork == ONLINE) {
				success = downloadOnline();
			} else if (netWork == LAN) {
				success = downloadLAN();
			} else {
				success = downloadTorrent();
			}
			// The outcome is logged to the server as the string "true" or "false".
			ActionLogUtils.addServerLog(tenderProjectEntity.getId(), Messages.Button_downloadBidFile, String.valueOf(success));
			messageCallBack.callBackMsg(MessageFormat.format(Messages.Tips_downloadFinishedFormat, BID_FILE));
			// after() is the last call, made once the chosen route has returned.
			messageCallBack.after();
		}

		/** 网络下载：逐个投标人向交易平台请求其投标文件 */
		private boolean downloadOnline() {
			List<Supplier> supplierList = new SupplierService().getSupplierList(tenderProjectEntity.getId());
			int count = 0;
			for (Supplier supplier : supplierList) {
				// The "downloadBidFile" property can override the default request path; a new URL
				// is built for each bidder.
				HttpUrl httpUrl = HttpUtils.getProjectHttpUrl(tenderProjectEntity,
						PropertiesUtils.getWebserviceProperty("downloadBidFile", "tenderProjectInfoHS.do?getBidFile"));
				httpUrl.setAttribute("supplierId", supplier.getId());
				httpUrl.setName(Messages.Button_downloadBidFile);
				HttpResponse httpResponse = HttpUtils.doPost(httpUrl);
				// A failed request reports the platform's message and moves to the next bidder
				// without counting it.
				if (!httpResponse.getStatus()) {
					messageCallBack.callBackMsg(false, "【" + supplier.getSupplierName() + "】交易平台消息：" + httpResponse.getMsg());
					continue;
				}
				// A missing or non-array "fileList" is treated as empty, so that bidder still
				// counts as saved with 0 files.
				JSONArray fileList = httpResponse.getParam("fileList") instanceof JSONArray array ? array : new JSONArray();
				File folder = new File(FileConstants.getBidFilePath(tenderProjectEntity.getId(), supplier.getId()));
				folder.mkdirs();
				boolean saved = true;
				for (int i = 0; i < fileList.size(); i++) {
					JSONObject file = fileList.getJSONObject(i);
					try {
						// 只取文件名，不写到投标人的目录以外
						Files.write(new File(folder, new File(file.getString("fileName")).getName()).toPath(),
								Base64.getDecoder().decode(file.getString("fileContent")));
					} catch (IOException | RuntimeException e) {
						// The RuntimeException branch also covers bad Base64 content; one failed
						// file marks the bidder as failed, but the remaining files are still
						// written.
						LOG.error("保存投标文件失败：" + file.getString("fileName"), e);
						saved = false;
					}
				}
				messageCallBack.callBackMsg(saved, "【" + supplier.getSupplierName() + "】" + (saved ? "下载了" + fileList.size() + "个文件" : "保存失败"));
				count += saved ? 1 : 0;
			}
			// Success requires every bidder; for example, 3 of 4 reports "3/4" and returns false,
			// while no bidders gives 0 == 0 and true.
			messageCallBack.callBackMsg(count == supplierList.size(), "成功下载" + count + "/" + supplierList.size() + "家的" + BID_FILE + "。");
			return count == supplierList.size();
		}

		/** 局域网 FTP：逐个投标人下载 FTP 上 项目主键/bid/投标人主键/ 中的文件 */
		private boolean downloadLAN() {
			// The "ftpIp" property comes first; if it is blank, the trimmed IP of the project's
			// login record is used, and if both are blank nothing connects.
			String hostname = PropertiesUtils.getProperty("ftpIp", "");
			if (hostname == null || hostname.length() == 0) {
				AuthLoginRecordEntity loginRecord = new UserLoginRecordService().getLoginRecordByTenderId(tenderProjectEntity.getId());
				hostname = loginRecord != null && loginRecord.getIp() != null ? loginRecord.getIp().trim() : "";
			}
			if (hostname.length() == 0) {
				messageCallBack.callBackMsg(false, "未设置FTP服务器IP");
				return false;
			}
			int port = 21;
			try {
				// An unparseable "ftpPort" leaves the default of 21.
				port = Integer.parseInt(PropertiesUtils.getProperty("ftpPort", "21"));
			} catch (NumberFormatException e) {
			}
			List<Supplier> supplierList = new SupplierService().getSupplierList(tenderProjectEntity.getId());
			FTPClient ftp = new FTPClient();
			int count = 0;
			try {
				// A connect or login failure throws into the catch below with count still 0.
				login(ftp, hostname, port);
				for (Supplier supplier : supplierList) {
					String remoteFolder = tenderProjectEntity.getId() + "/bid/" + supplier.getId() + "/";
					FTPFile[] files = ftp.listFiles(remoteFolder);
					int fileCount = 0;
					for (FTPFile file : files) {
						if (file.isFile() && retrieve(ftp, remoteFolder + file.getName(),
								new File(FileConstants.getBidFilePath(tenderProjectEntity.getId(), supplier.getId()), file.getName()))) {
							fileCount++;
						}
					}
					// A bidder counts only if the remote listing is non-empty and every entry was
					// retrieved; directories count toward files.length, so 3 files plus one folder
					// gives 3 of 4 and no success.
					boolean success = files.length > 0 && fileCount == files.length;
					messageCallBack.callBackMsg(success, "【" + supplier.getSupplierName() + "】"
							+ (files.length == 0 ? "FTP上没有" + BID_FILE : "下载了" + fileCount + "个文件"));
					count += success ? 1 : 0;
				}
			} catch (IOException e) {
				LOG.error("从FTP服务器下载投标文件失败：" + hostname + ":" + port, e);
				messageCallBack.callBackMsg(false, "FTP服务器连接失败：" + hostname + ":" + port);
			} finally {
				// Runs on both the normal and the failure path.
				disconnect(ftp);
			}
			messageCallBack.callBackMsg(count == supplierList.size(), "成功下载" + count + "/" + supplierList.size() + "家的" + BID_FILE + "。");
			return count == supplierList.size();
		}

		/** 局域网 BT：从种子的网络种子地址下载种子中的各文件，再按种子的分块散列校验 */
		private boolean downloadTorrent() {
			FTPClient ftp = new FTPClient();
			try {
				// A malformed seed address throws IllegalArgumentException, which is caught below;
				// a URI without a port reports -1, so port 21 is used.
				URI webSeed = URI.create(TorrentFileService.getWebSeed(torrentFile));
				List<String[]> pathList = TorrentFileService.getPathList(torrentFile);
				login(ftp, webSeed.getHost(), webSeed.getPort() > 0 ? webSeed.getPort() : 21);
				// The path is normalised, so "/seed" and "/seed/" both become "/seed/" before
				// path[0]/path[1] is appended.
				String remoteFolder = webSeed.getPath().endsWith("/") ? webSeed.getPath() : webSeed.getPath() + "/";
				File folder = TorrentFileService.getBidFolder(tenderProjectEntity.getId());
				for (String[] path : pathList) {
					if (!retrieve(ftp, remoteFolder + path[0] + "/" + path[1], new File(folder, path[0] + File.separator + path[1]))) {
						// A failed file is reported, but the loop continues to the next one.
						messageCallBack.callBackMsg(false, "下载失败：" + path[0] + "/" + path[1]);
					}
				}
				// The result rests only on the torrent check of the folder, not on the per-file
				// results above.
				boolean success = TorrentFileService.check(torrentFile, folder);
				messageCallBack.callBackMsg(success, success ? "下载了" + pathList.size() + "个文件，校验无误" : "下载的文件与种子不符");
				return success;
			} catch (IOException | IllegalArgumentException e) {
				LOG.error("按种子下载投标文件失败", e);
				messageCallBack.callBackMsg(false, "按种子下载失败：" + e.getMessage());
				return false;
			} finally {
				disconnect(ftp);
			}
		}

		/** 连接并登录 FTP 服务器（ftpUsername、ftpPassword，默认匿名），二进制被动模式，GBK */
		private static void login(FTPClient ftp, String hostname, int port) throws IOException {
			// The control encoding is set before connect so that commands and file names are
			// exchanged in GBK.
			ftp.setControlEncoding("GBK");
			ftp.setConnectTimeout(10000);
			ftp.connect(hostname, port);
			// The reply code from connect is checked before logging in; the username defaults to
			// "anonymous" and the password to an empty string.
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())
					|| !ftp.login(PropertiesUtils.getProperty("ftpUsername", "anonymous"), PropertiesUtils.getProperty("ftpPassword", ""))) {
				throw new IOException("FTP服务器登录失败：" + ftp.getReplyString());
			}
			// Binary mode keeps file bytes unchanged, and passive mode makes the client open the
			// data connections.
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			ftp.enterLocalPassiveMode();
		}

		/** 下载一个文件，覆盖本机的同名文件 */
		private static boolean retrieve(FTPClient ftp, String remote, File local) throws IOException {
			// Opening the stream truncates any existing local file, so a failed transfer deletes
			// the partial file instead of keeping the old one.
			local.getParentFile().mkdirs();
			boolean success;
			try (OutputStream out = new FileOutputStream(local)) {
				success = ftp.retrieveFile(remote, out);
			}
			if (!success) {
				local.delete();
			}
			return success;
		}

		private static void disconnect(FTPClient ftp) {
			// Calls only when still connected, and errors from logout or disconnect are swallowed,
			// so this never throws out of a finally block.
			if (ftp.isConnected()) {
				try {
					ftp.logout();
					ftp.disconnect();
				} catch (IOException e) {
				}
			}
		}
	}
}
