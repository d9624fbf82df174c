/*
 * run opens a file-management dialog titled for tender publishing on the shell of the listener's
 * parent composite; it calls neither onLoad nor loadComposite.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.common.dialog.TorrentFileManageDialog;

public class TorrentPublishAction extends Action{

	@Override
	public void run() {
		ActionListener listener = getListener();
		TorrentFileManageDialog dialog = new TorrentFileManageDialog(listener.getParentComposite().getShell());
		dialog.setTitle("标书发布");
		dialog.open();
	}

}
