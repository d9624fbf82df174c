/*
 * Imports a platform project once, then downloads bid files for one of its packages from the
 * platform, from a LAN FTP share and by a published torrent. download runs the worker thread on
 * the test thread and collects callback results marked with a tick or a cross. downloadFromChooser
 * goes through the page's chooser and returns the message window's text. The FTP test serves a
 * temporary directory on a free port and deletes local files so they must be fetched again. It
 * then alters a shared file so that torrent verification fails.
 */
package com.gx.obe.common.file.composite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.TestPlatform;
import com.gx.obe.UiEvents;
import com.gx.obe.business.entity.TorrentFile;
import com.gx.obe.business.http.HttpUtils;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.thread.ImportTenderProjectThread;
import com.gx.obe.util.utils.StringUtil;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.TorrentFileService;
import com.gx.tools.ftp.ApacheFtpServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** 投标文件：网络下载、局域网 FTP 下载、按种子下载并校验 */
public class DownloadDecBidFileCompositeTest {

	private static final String TENDER = "GXTP2026120001B01";

	@RegisterExtension
	static final TestPlatform platform = new TestPlatform();

	/**
	 * An instance extension, so each test gets its own driver for opening pages.
	 */
	@RegisterExtension
	final ScreenDriver driver = new ScreenDriver();

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
		com.gx.obe.components.core.Constants.USER = new com.gx.obe.web.service.UserService().findById("admin");
		// run is called instead of start, so the import finishes before any test begins.
		new ImportTenderProjectThread(HttpUtils.getTransactionServer("GX_PLATFORM"), "admin",
				StringUtil.encodeString("123456"), List.of("GXTP2026120001"), null).run();
	}

	private static Path bidFile(String supplier) {
		return Path.of(FileConstants.getBidFilePath(TENDER, TENDER + supplier) + FileConstants.PSZB_XML);
	}

	/** 以回调运行下载线程，返回它报出的消息 */
	private static List<String> download(int netWork, TorrentFile torrentFile) {
		// A synchronized list, so appends are serialized whichever thread the callback runs on.
		List<String> messages = Collections.synchronizedList(new ArrayList<String>());
		TenderProjectEntity tender = new TenderProjectService().getTenderProjectInfo(TENDER);
		new DownloadDecBidFileComposite.DownloadBidFileThread(tender, netWork, torrentFile, new CallBack() {
			public void callBack(boolean flag, Object object) {
				// A true flag becomes a tick and false a cross, so assertions can tell full
				// success from a partial or failed result by the first character.
				messages.add((flag ? "√" : "×") + object);
			}
		}).run();
		return messages;
	}

	/** 在投标文件页点“下载投标文件”，选方式 item，等消息窗口出现 doneText 后关闭它；返回消息窗口的文字 */
	private String downloadFromChooser(String item, String doneText) {
		DownloadDecBidFileComposite page = (DownloadDecBidFileComposite) driver.open("LoadExpressBidFileAction", TENDER);
		ScreenDriver.click(page, "下载投标文件");
		// The chooser is taken as the newest shell the display holds.
		Shell choose = Display.getDefault().getShells()[Display.getDefault().getShells().length - 1];
		CLabel label = UiEvents.find(choose, CLabel.class).stream().filter(l -> l.getText().contains(item)).findFirst().get();
		// Waits up to 10 seconds for the chosen option to become enabled before firing it.
		UiEvents.pumpUntil(label::getEnabled, 10000);
		List<String> texts = new ArrayList<String>();
		// The handler polls every 100 ms until doneText appears, then records the text and closes
		// the window; it first sends Deactivate to the chooser, which closes on losing focus.
		ScreenDriver.onNextShell(shell -> Display.getDefault().timerExec(100, new Runnable() {
			public void run() {
				if (!choose.isDisposed()) {//消息窗口取得焦点，选择窗口失去焦点而关闭
					choose.notifyListeners(SWT.Deactivate, new Event());
				}
				String text = UiEvents.find(shell, org.eclipse.swt.custom.StyledText.class).get(0).getText();
				if (!text.contains(doneText)) {
					Display.getDefault().timerExec(100, this);
					return;
				}
				texts.add(text);
				shell.close();
			}
		}));
		// The chooser's labels react to MouseUp; texts.get(0) throws if the message window did not
		// finish within this call.
		label.notifyListeners(SWT.MouseUp, new Event());
		return texts.get(0);
	}

	@Test
	void downloadsTheBidFilesFromThePlatform() throws Exception {
		assertTrue(downloadFromChooser("网络下载", "成功下载").contains("成功下载4/4家"));
		// The downloaded file's content must equal the platform's copy for that supplier.
		assertEquals(Files.readString(Path.of("stubs/platform/bidFile", TENDER + "S02", "pszb.xml")), Files.readString(bidFile("S02")));
	}

	@Test
	void downloadsFromTheLanFtpAndByThePublishedTorrent() throws Exception {
		//另一台评标机共享的投标文件目录：项目主键/bid/投标人主键/
		Path share = Files.createTempDirectory("ftp-share");
		// Only S01 and S03 are shared, so an FTP download can fetch at most two of the four.
		for (String supplier : List.of("S01", "S03")) {
			Path file = share.resolve(TENDER + "/bid/" + TENDER + supplier + "/" + FileConstants.PSZB_XML);
			Files.createDirectories(file.getParent());
			Files.copy(Path.of("stubs/platform/bidFile", TENDER + supplier, "pszb.xml"), file);
		}
		int port;
		// Binding port 0 lets the system pick a free port, which is read and released for the FTP
		// server.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		ApacheFtpServer ftpServer = new ApacheFtpServer(port, share.toString());
		try {
			PropertiesUtils.setPropertyValue("ftpIp", "127.0.0.1");
			PropertiesUtils.setPropertyValue("ftpPort", String.valueOf(port));
			// Removing S01 locally shows that the FTP download wrote it.
			Files.deleteIfExists(bidFile("S01"));
			//S02、S04 在 FTP 上没有投标文件
			List<String> messages = download(DownloadDecBidFileComposite.LAN, null);
			// Two of four is a partial result, so it arrives with a cross.
			assertTrue(messages.contains("×成功下载2/4家的投标文件。"), messages.toString());
			assertTrue(Files.exists(bidFile("S01")));

			//发布种子（网络种子为 FTP 共享），再按种子下载：文件与种子一致
			TorrentFile torrent = new TorrentFileService().publish(TENDER, "一包", "ftp://127.0.0.1:" + port + "/" + TENDER + "/bid/");
			Files.delete(bidFile("S03"));
			assertTrue(downloadFromChooser("局域网BT下载", "校验").contains("下载了" + torrent.getFileCount() + "个文件，校验无误"));
			assertTrue(Files.exists(bidFile("S03")));

			//共享的文件被改过：校验不通过
			Files.writeString(share.resolve(TENDER + "/bid/" + TENDER + "S03/" + FileConstants.PSZB_XML), "<packEvalFactors/>");
			// TORRENT mode through download runs the same check without the chooser and reports
			// the mismatch with a cross.
			assertTrue(download(DownloadDecBidFileComposite.TORRENT, torrent).contains("×下载的文件与种子不符"));
		} finally {
			// Stopped in finally so the port is released even when an assertion fails.
			ftpServer.stop();
		}
	}
}
