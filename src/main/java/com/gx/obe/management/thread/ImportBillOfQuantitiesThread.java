/*
 * Imports bill-of-quantities XML files for a tender project on a background thread: the bidding
 * file plus each supplier's uploaded bid file. run collects the files that exist into a map keyed
 * by absolute path, with a null value for the bidding file, and records missing ones in
 * notFoundList. importBillOfQuantities deletes earlier detail data and runs one AnalyzeBOQThread
 * per file on a single-thread analysis pool. Each task's listener sends its save work to a
 * separate single-thread save pool and records success or failure. When both pools drain, a
 * summary is reported; if stop cleared thread, parsed data is cleared instead.
 */
package com.gx.obe.management.thread;

import com.gx.obe.boq.AnalyzeBOQListener;
import com.gx.obe.boq.AnalyzeBOQThread;
import com.gx.obe.common.file.entity.BidFile;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.util.utils.CollectionUtils;
import com.gx.obe.util.utils.DateUtils;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.SupplierService;
import com.gx.obe.web.service.boq.ConstructProjectService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.utils.MessageCallBack;

/**导入工程量清单线程
 * ClassName:ImportBillOfQuantitiesThread <br/>
 */
public class ImportBillOfQuantitiesThread implements Runnable {

	private SupplierService supplierService = new SupplierService();
	
	private ConstructProjectService constructProjectService = new ConstructProjectService();
	
	private Thread thread;
	
	private TenderProjectEntity tenderProject;
	
	private MessageCallBack messageCallBack;
	
	/**
	 * 解析工程量清单线程池
	 */
	private ExecutorService analyzeBOQThreadPool;
	/**
	 * 保存工程量清单线程池
	 */
	private ExecutorService saveBOQThreadPool;
	/**
	 * 已提交的工程量清单解析任务
	 */
	private List<AnalyzeBOQThread> analyzeBOQThreadList = new ArrayList<AnalyzeBOQThread>();
	
	/**
	 * These lists hold display names for the final summary; the bidding file is listed under a
	 * fixed label rather than a supplier name.
	 */
	private List<String> notFoundList = new ArrayList<String>();
	private List<String> successList = new ArrayList<String>();
	/**
	 * successList and failList are filled by listener callbacks on pool threads. A file can land
	 * in failList twice if both analyzeAfter and saveAfter report failure.
	 */
	private List<String> failList = new ArrayList<String>();
	
	public ImportBillOfQuantitiesThread(TenderProjectEntity tenderProject, CallBack callBack) {
		super();
		this.tenderProject = tenderProject;
		// All messages and the final after() go through this wrapper.
		this.messageCallBack = new MessageCallBack(callBack);
	}

	@Override
	public void run() {
		// Only notFoundList is reset here; the other lists are reset in importBillOfQuantities,
		// which runs only when some file exists.
		notFoundList.clear();
		Map<String, Supplier> map = new HashMap<String, Supplier>();
		// 招标文件是否存在
		File billBiddingFile = new File(FileConstants.getBiddingFilePath(tenderProject.getId()).concat(FileConstants.BILL_XML));
		// The bidding file is mapped to a null supplier, and that null later selects the
		// bidding-file label.
		if(billBiddingFile.exists() && billBiddingFile.isFile()) {
			map.put(billBiddingFile.getAbsolutePath(), null);
		}else {
			notFoundList.add("招标单位");
		}
		
		// 供应商是否存在
		List<Supplier> suppliers = supplierService.getAllSupplierList(tenderProject.getId());
		if(CollectionUtils.isNotNull(suppliers)) {
			for (Supplier supplier : suppliers) {
				// A null or nonexistent file means the supplier has not uploaded its bill.
				File supplierBidFile = BidFile.getSupplierBidBillFile(supplier.getTenderId(), supplier.getId(), FileConstants.XML);
				if(supplierBidFile != null && supplierBidFile.exists()) { //文件存在说明已上传
					// Keys are absolute paths, so two suppliers that resolve to the same path keep
					// only the later entry.
					map.put(supplierBidFile.getAbsolutePath(), supplier);
				}else {
					notFoundList.add(supplier.getSupplierName());
				}
			}
		}
		// When no file is found, only a failure message is sent: nothing is deleted and no summary
		// is shown.
		if(map != null && !map.isEmpty()) {
			importBillOfQuantities(map);
		}else {
			messageCallBack.callBackMsg(false, "没有可解析的工程量清单！");
		}
		// Reached on every path, including a stopped import, because importBillOfQuantities
		// returns normally.
		messageCallBack.after();
	}
	
	/**
	 * importBillOfQuantities:(导入文件内容). 
	 * @param map  --- <appendixPath, supplier>
	 */
	private void importBillOfQuantities(Map<String, Supplier> map) {
		// Both pools are single-threaded, so files are parsed one at a time and saved one at a
		// time. Parsing the next file can overlap with saving the previous one.
		analyzeBOQThreadPool = Executors.newFixedThreadPool(1);
		saveBOQThreadPool= Executors.newFixedThreadPool(1);//为单线程
		
		messageCallBack.callBackMsg("开始解析工程量清单。");
		analyzeBOQThreadList.clear();
		successList.clear();
		failList.clear();
		messageCallBack.callBackMsg("正在删除历史清单数据...");
		long startTime = System.currentTimeMillis();
		// Earlier detail data for the whole project is deleted before any parsing starts.
		int deleteCount = constructProjectService.deleteAllConstructProjectDetail(tenderProject.getId());
		System.out.println("删除 历史清标信息用时：" + DateUtils.timeSpan(System.currentTimeMillis() - startTime));
		messageCallBack.callBackMsg("已删除" + deleteCount + "条历史清单数据！");
		
		// HashMap iteration order decides the order in which files are processed.
		for (String appendixPath : map.keySet()) {
			Supplier supplier = map.get(appendixPath);
			String supplierMessage = (supplier == null) ? "招标文件" : supplier.getSupplierName();
			AnalyzeBOQListener analyzeBOQListener = getAnalyzeBOQListener(supplierMessage, saveBOQThreadPool);
			
			AnalyzeBOQThread thread = new AnalyzeBOQThread(tenderProject, supplier, appendixPath, analyzeBOQListener);
			analyzeBOQThreadPool.submit(thread);
			// Kept so that clearAnalyzeBOQ and stop can reach every submitted task.
			analyzeBOQThreadList.add(thread);
		}
		
		// shutdown lets queued tasks finish, and the wait lasts at most one hour; its result is
		// not checked, so control moves on either way.
		analyzeBOQThreadPool.shutdown(); // 有序关闭 （等任务全部完成）
		try {
			analyzeBOQThreadPool.awaitTermination(1, TimeUnit.HOURS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// stop sets thread to null; at that point parsed data is cleared instead of waiting for
		// saves.
		if(thread ==  null) { // 用户终止
			clearAnalyzeBOQ(); // 清空解析内容
			return;
		}
		
		// The save pool is shut down only after analysis ends, because listeners submit saves to
		// it during analysis. An earlier shutdown would make those submits throw
		// RejectedExecutionException.
		saveBOQThreadPool.shutdown(); // 有序关闭 （等任务全部完成）
		try {
			saveBOQThreadPool.awaitTermination(1, TimeUnit.HOURS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if(thread ==  null) { // 用户终止
			clearAnalyzeBOQ(); // 清空解析内容
			return;
		}
		showMessageResult();
	}
	
	/**
	 * getAnalyzeBOQListener:(工程量清单分析拓展). 
	 *
	 */
	private AnalyzeBOQListener getAnalyzeBOQListener(final String supplierMessage, final ExecutorService saveBOQThreadPool) {
		// One listener is made per file, capturing that file's label; its callbacks run on pool
		// threads and write to the shared lists.
		return new AnalyzeBOQListener() {
		
			@Override
			public void analyzeBefore() {
				messageCallBack.callBackMsg("正在解析["+ supplierMessage +"]清单文件...");
			}
			
			@Override
			public void saveBefore() {
				messageCallBack.callBackMsg("开始导入["+ supplierMessage +"]清单内容...");
			}
			
			@Override
			public void analyzeAfter(boolean isSuccess) {
				if(!isSuccess) {
					failList.add(supplierMessage);
				}
				messageCallBack.callBackMsg(isSuccess, "[" + supplierMessage +"]清单文件解析"+ (isSuccess ? "成功！" : "失败！"));
			}
			
			@Override
			public void saveAfter(boolean isSuccess) {
				if(isSuccess) {
					successList.add(supplierMessage);
				}else {
					failList.add(supplierMessage);
				}
				messageCallBack.callBackMsg(isSuccess, "[" + supplierMessage + "]清单内容导入" + (isSuccess ? "成功！" : "失败！"));
			}

				@Override
				public void save(final AnalyzeBOQThread thread) {
					// Queues the save on the save pool so the analysis thread can move on to the
					// next file.
					saveBOQThreadPool.submit(new Runnable() {
						@Override
						public void run() {
							thread.saveConstructProjectDetail();
						}
					});
				}
		};
	}
	
	/**
	 * Counts come first, then names per group, and empty groups are skipped. Example: the bidding
	 * file and two suppliers import, one supplier file is missing, giving "1 ... not exist" then
	 * "3 ... success".
	 */
	private void showMessageResult() {
		messageCallBack.callBackMsg("\r\n===============================\r\n解析工程量清单任务结束，其中：");
		if(notFoundList.size() > 0) {
			messageCallBack.callBackMsg(notFoundList.size() + "份工程量清单文件不存在；");
		}
		if(successList.size() > 0) {
			messageCallBack.callBackMsg(successList.size() + "份工程量清单导入成功；");
		}
		if(failList.size() > 0) {
			messageCallBack.callBackMsg(failList.size() + "份工程量清单导入失败；");
		}
		if(notFoundList.size() > 0) {
			messageCallBack.callBackMsg("\r\n以下清单文件未找到：");
			for (String notFound : notFoundList) {
				messageCallBack.callBackMsg(false, notFound);
			}
		}
		if(successList.size() > 0) {
			messageCallBack.callBackMsg("\r\n以下清单文件导入成功：");
			for (String success : successList) {
				messageCallBack.callBackMsg(true, success);
			}
		}
		if(failList.size() > 0) {
			messageCallBack.callBackMsg("\r\n以下清单文件导入失败：");
			for (String fail : failList) {
				messageCallBack.callBackMsg(false, fail);
			}
		}
	}
	
	/**
	 * clearAnalyzeBOQ:(清空已解析的内容). 
	 *
	 */
	private void clearAnalyzeBOQ() {
		// clearData is called on every submitted task, including any that never ran.
		for (AnalyzeBOQThread callable : analyzeBOQThreadList) {
			callable.clearData();
		}
	}
	
	/**
	 * start:(启动). 
	 */
	public void start(){
		thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * stop:(终止线程). 
	 */
	public void stop() {
		// A null thread is the signal importBillOfQuantities checks after each wait. shutdownNow
		// interrupts running tasks and drops queued ones, so a pending awaitTermination can return
		// early. The pools are still null if stop is called before the import begins.
		thread = null;
		if(analyzeBOQThreadPool != null) {
			analyzeBOQThreadPool.shutdownNow();
		}
		if(saveBOQThreadPool != null) {
			saveBOQThreadPool.shutdownNow();
		}
		for (AnalyzeBOQThread callable : analyzeBOQThreadList) {
			callable.setCancel(true);
		}
	}

}
