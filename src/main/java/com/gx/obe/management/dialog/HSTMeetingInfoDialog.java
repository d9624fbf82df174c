/*
 * Shows a video meeting's room number and password as two read-only text fields, using the values
 * passed to the constructor. The constructor stores both values and sets the title. The dialog
 * framework then calls createDialogArea to build the rows and getInitialSize to size the window.
 * An image resolver owned by the dialog is released when the dialog area is disposed.
 */
package com.gx.obe.management.dialog;

import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.ObjectUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.ImageResolver;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class HSTMeetingInfoDialog extends EDialog{
	private String roomId;
	private String pwd;
	
	/**
	 * Held per dialog instance and released by the dispose listener added in createDialogArea.
	 */
	private ImageResolver imageResolver = new ImageResolver();
	public HSTMeetingInfoDialog(Shell parentShell,String roomId,String pwd) {
		super(parentShell);
		LogUtils.logClass(HSTMeetingInfoDialog.class);
		this.roomId = roomId;
		this.pwd = pwd;
		setTitle("视频会议信息");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite topContainer = (Composite) super.createDialogArea(parent);
		// Cleanup is tied to the container's disposal, so it runs when the dialog's widgets are
		// destroyed rather than at some separate close step.
		topContainer.addDisposeListener(new DisposeListener(){

			@Override
			public void widgetDisposed(DisposeEvent e) {
				imageResolver.disposite();
			}
		});
		// The outer grid has two columns with zero margins and spacing, but only one child is
		// added. The inner composite therefore supplies the visible padding.
		GridLayout gl_topContainer = new GridLayout(2,false);
		gl_topContainer.verticalSpacing = 0;
		gl_topContainer.horizontalSpacing = 0;
		gl_topContainer.marginHeight = 0;
		gl_topContainer.marginWidth = 0;		
		topContainer.setLayout(gl_topContainer);		
		Composite composite = new Composite(topContainer, SWT.NONE);
		// Each label and its field share one row of this two-column grid.
		composite.setLayout(new GridLayout(2,false));
		composite.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,1,1));
		
		
		Label acountLabel= new Label(composite, SWT.NONE);
		acountLabel.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false,1,1));
		acountLabel.setText("会议室号：");
		
		Text text = new Text(composite, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false,1,1));
		text.setText(ObjectUtils.getObjString(roomId));
		// The field is filled once and made read-only, so the value is shown but cannot be edited.
		text.setEditable(false);
		
		Label pwdLabel= new Label(composite, SWT.NONE);
		pwdLabel.setLayoutData(new GridData(SWT.RIGHT,SWT.FILL,false,false,1,1));
		pwdLabel.setText("会议室密码：");
		Text pwdtext = new Text(composite, SWT.BORDER);
		pwdtext.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false,1,1));
		pwdtext.setText(ObjectUtils.getObjString(pwd));
		pwdtext.setEditable(false);
		return topContainer;
	}
	
	@Override
	protected Point getInitialSize() {
		// Fixed starting size of 200 by 100 pixels, used instead of the computed preferred size.
		return new Point(200, 100);
	}

}
