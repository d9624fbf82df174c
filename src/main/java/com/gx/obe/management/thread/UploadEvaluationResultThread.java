/*
 * Runs an evaluation-result upload on its own thread. The constructor stores the project, report
 * files, attachment files and listener, and run() picks one IUploadEvaluateResult implementation
 * and passes all four to it. Call setWithBlockchain before start(), since run() reads the flag
 * only once.
 */
package com.gx.obe.management.thread;

import com.gx.obe.business.http.UploadListener;
import com.gx.obe.management.webservice.IUploadEvaluateResult;
import com.gx.obe.management.webservice.UploadEvaluationResultAndFile;
import com.gx.obe.management.webservice.UploadEvaluationResultAndFileWithBlockchain;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.entity.tender.TenderProjectEntity;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

public class UploadEvaluationResultThread extends Thread{

	private UploadListener callBack;
	//日志
	private Logger LOG = Logger.getLogger(UploadEvaluationResultThread.class);
	
	private TenderProjectEntity tenderProjectEntity;
	
	private List<File> reportFileList;
	
	private List<File> attachmentFileList;
	
	private Menu menu;
	
	/** 同步上传中招公信链（菜单参数 withBlockChain 为 01 时） */
	private boolean withBlockchain = true;
	
	public UploadEvaluationResultThread(Menu menu,TenderProjectEntity tenderProjectEntity,List<File> reportFileList,List<File> attachmentFileList,UploadListener callBack){
		this.menu = menu;
		this.tenderProjectEntity = tenderProjectEntity;
		this.callBack = callBack;
		this.reportFileList = reportFileList;
		this.attachmentFileList = attachmentFileList;
	}
	
	public void setWithBlockchain(boolean withBlockchain) {
		this.withBlockchain = withBlockchain;
	}
	
	public void run(){
		try{
			IUploadEvaluateResult uploadEvaluateResult = null;
			// Writing the literal first means a missing withBlockChain parameter (null) falls
			// through to the plain upload, as does any value other than "01" or a false flag.
			if(withBlockchain && "01".equals(menu.getParam("withBlockChain"))){
				uploadEvaluateResult = new UploadEvaluationResultAndFileWithBlockchain();
			}else{
				uploadEvaluateResult = new UploadEvaluationResultAndFile();
			}
			uploadEvaluateResult.uploadEvaluateResult(tenderProjectEntity, reportFileList, attachmentFileList, callBack);
		}catch(Exception e){
			// The exception is only logged, with an empty message, and this catch does not notify
			// callBack.
			LOG.error("",e);
		}
		
	}
	
	
	
}
