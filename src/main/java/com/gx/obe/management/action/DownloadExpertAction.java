/*
 * Action that downloads expert data for the current tender project from the selected expert
 * library on a background thread, with a message dialog showing the progress.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.EAction;
import com.gx.obe.business.entity.ExpertLibrary;
import com.gx.obe.common.widget.dialog.MessageViewDialog;
import com.gx.obe.management.thread.DownloadExpertThread;
import com.gx.obe.message.Messages;
import com.gx.obe.web.entity.tender.TenderProjectEntity;

import java.text.MessageFormat;

/**
 * 
 * 描  述：下载最新的专家数据action
 */
public class DownloadExpertAction extends EAction {
	public void run() { 
		// Does nothing unless a callback is set; the callback's after is called at the end of run.
		if(getCallBack() !=null){
			TenderProjectEntity tenderProjectEntity = getTenderProject();
			// Requires an ExpertLibrary stored under the expertLibrary key; a null here fails on
			// getExpertLibAddress.
			ExpertLibrary expertLibrary = (ExpertLibrary) getData("expertLibrary");
			MessageViewDialog dialog = new MessageViewDialog(getParent().getShell(), -1);
			// The thread starts before the dialog opens and reports through the dialog's callback.
			new DownloadExpertThread(tenderProjectEntity,expertLibrary.getExpertLibAddress(),dialog.getCallBack()).start();
			dialog.setTitle(Messages.Button_download+Messages.Expert);
			dialog.open();
			dialog.showMessage(MessageFormat.format(Messages.Button_downloadFormat, Messages.EvalExpert));
			getCallBack().after();
		} 
	}

}
