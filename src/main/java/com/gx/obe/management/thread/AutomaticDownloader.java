/*
 * Runs background downloads of expert, worker and monitor data for a tender project, but only when
 * the isUseAutomaticDownload property is "01". start builds a Key from the tender id and download
 * type and, under the map lock, skips keys already present. Otherwise it records the key and
 * submits a task to a lazily created pool of five threads. Each task loads the project, starts the
 * matching download thread and waits for it, then removes its key so the same download can be
 * started again. shutdownNow clears the map and stops the pool, and the next start builds a new
 * pool.
 */
package com.gx.obe.management.thread;

import com.gx.obe.business.entity.ExpertLibrary;
import com.gx.obe.business.http.HttpUtils;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.thread.DownloadMonitorsThread;
import com.gx.obe.thread.DownloadWorkersThread;
import com.gx.obe.web.entity.TransactionServer;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.TenderProjectService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AutomaticDownloader implements Runnable {
	/**
	 * Holds the keys of queued or running downloads, and synchronizing on it also guards
	 * executorService.
	 */
	private static final Map<Key, Thread> map = new HashMap<Key, Thread>();
	/**
	 * Read once when the class loads, and the default "00" keeps automatic downloads off.
	 */
	private static final String isUseAutomaticDownload = PropertiesUtils.getProperty(
			"isUseAutomaticDownload", "00");
	private static final TenderProjectService tenderProjectService = new TenderProjectService();
	private final Key key;
	private static ExecutorService executorService;

	private AutomaticDownloader(Key key) {
		this.key = key;
	}

	public static void start(String tenderId) {
		// Each type is tried on its own, so an exception for one type does not stop the others.
		for (DownType downType : DownType.values()) {
			try {
				start(tenderId, downType);
			} catch (Exception e) {
			}
		}
	}

	public static void start(String tenderId, DownType downType) throws Exception {
		if (!"01".equals(isUseAutomaticDownload))// 配置不是01时不执行自动下载线程
			return;
		if (tenderId == null)
			throw new Exception("tenderId is null");
		if (downType == null)
			throw new Exception("downType is null");
		synchronized (map) {
		Key key = new Key(tenderId, downType);
		// 正在下载的不再重复下载
		if (map.containsKey(key)) {
			return;
		}
		Thread thread = new Thread(new AutomaticDownloader(key));
		map.put(key, thread);
		// Null on first use and after shutdownNow, so a new pool is made in either case.
		if (executorService == null) {
			executorService = Executors.newFixedThreadPool(5);
		}
		// The pool runs the Thread as a plain Runnable, whose run calls this downloader's run.
		executorService.submit(thread);
		}
	}

	public static void shutdownNow() {
		synchronized (map) {
		map.clear();
		if (executorService != null) {
			// Interrupts running tasks, so their join calls return early.
			executorService.shutdownNow();
			executorService = null;
		}
		}
	}

	@Override
	public void run() {
		try {
		TenderProjectEntity tenderProject = tenderProjectService.getById(key.tenderId);
		switch (key.downType) {
		case expert:
			downloadExpert(tenderProject);
			break;
		case worker:
			downloadWorker(tenderProject);
			break;
		case monitor:
			downloadMonitor(tenderProject);
			break;
		default:
			break;
		}
		} finally {
			// Runs even if loading or downloading throws, so a failed download does not block
			// later starts of the same key.
			synchronized (map) {
				map.remove(key);// 删除已下载的线程,下次如果需要下载就再重新下载
			}
		}
	}

	private void downloadExpert(TenderProjectEntity tenderProject) {
		TransactionServer transactionServer = HttpUtils.getTransactionServer(tenderProject
				.getTransactionServerId());
		// With no transaction server for the project there is no address to download experts from.
		if (transactionServer == null)
			return;
		ExpertLibrary expertLibrary = new ExpertLibrary();
		expertLibrary.setExpertLibAddress(transactionServer.getServerAddress());
		DownloadExpertThread thread = new DownloadExpertThread(tenderProject,
				expertLibrary.getExpertLibAddress(), null);
		thread.start();
		try {
			// Joining keeps the pool thread and the map key taken until the download thread ends.
			thread.join();
		} catch (InterruptedException e) {
		}
	}

	private void downloadWorker(TenderProjectEntity tenderProject) {
		DownloadWorkersThread workersThread = new DownloadWorkersThread(tenderProject,
				null);
		workersThread.start();
		try {
			workersThread.join();
		} catch (InterruptedException e) {
		}
	}

	private void downloadMonitor(TenderProjectEntity tenderProject) {
		DownloadMonitorsThread monitorsThread = new DownloadMonitorsThread(tenderProject,
				null);
		monitorsThread.start();
		try {
			monitorsThread.join();
		} catch (InterruptedException e) {
		}
	}

	public enum DownType {
		expert, worker, monitor
	}

	static class Key {
		String tenderId;
		DownType downType;

		public Key(String tenderId, DownType downType) {
			super();
			this.tenderId = tenderId;
			this.downType = downType;
		}

		@Override
		public int hashCode() {
			// Keys with equal tenderId and downType give the same sum, which matches equals.
			return tenderId.hashCode() + downType.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			Key key = (Key) obj;
			if (tenderId.equals(key.tenderId) && downType.equals(key.downType))
				return true;
			return false;
		}
	}
}
