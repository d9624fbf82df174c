/*
 * run calls the listener's onLoad, then creates the video meeting entry composite inside the
 * listener's parent composite, giving it this action, and passes the new composite to
 * loadComposite.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.management.composite.EnterVideoMeetingComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * 进入视频会议
 */
public class VideoMeetingAction extends Action{

	@Override
	public void run() {
		ActionListener listener = getListener();
		listener.onLoad(this);
		Composite parent = listener.getParentComposite();
		EnterVideoMeetingComposite enterVideoMeetingComposite = new EnterVideoMeetingComposite(parent, this, SWT.NONE);
		listener.loadComposite(this, enterVideoMeetingComposite);
	}

}
