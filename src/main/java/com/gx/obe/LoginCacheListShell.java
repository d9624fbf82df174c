package com.gx.obe;

import com.gx.obe.thread.LoginCacheThread;
import com.swtdesigner.SWTResourceManager;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * 登录历史弹出框：列出本机登录过的账号，点击后回填账号
 */
public class LoginCacheListShell extends Shell {

	private CallBack callBack;

	public LoginCacheListShell(Shell parent, CallBack callBack) {
		super(parent, SWT.NO_TRIM);
		this.callBack = callBack;
		addListener(SWT.Deactivate, new Listener() {
			@Override
			public void handleEvent(Event event) {
				close();
			}
		});
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 1;
		gridLayout.marginHeight = 1;
		gridLayout.verticalSpacing = 0;
		setLayout(gridLayout);
		setBackground(ColorConstants.LIGHT_BACKGROUND_COLOR);
		setBackgroundMode(SWT.INHERIT_FORCE);
	}

	/** 列出登录过的账号，最近登录的在前 */
	public void listUserCache() {
		List<String> accountList = LoginCacheThread.getUserCacheList();
		for (final String account : accountList) {
			ImageButton itemLabel = new ImageButton(this, SWT.LEFT);
			itemLabel.setText(account);
			itemLabel.setLeftMargin(10);
			itemLabel.setTopMargin(6);
			itemLabel.setBottomMargin(6);
			itemLabel.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.NORMAL));
			itemLabel.setForeground(ColorConstants.FONT_BLACK_COLOR);
			itemLabel.setActiveBgColor(ColorConstants.SKIN_BG);
			itemLabel.setActiveForeground(ColorConstants.SKIN_FOREGROUND);
			itemLabel.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_HAND));
			itemLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			itemLabel.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent e) {
					callBack.callBackString(account);
					close();
				}
			});
		}
		if (accountList.isEmpty()) {
			CLabel emptyLabel = new CLabel(this, SWT.CENTER);
			emptyLabel.setText("暂无登录记录");
			emptyLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
			emptyLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);
			GridData gd_emptyLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			gd_emptyLabel.heightHint = 48;
			emptyLabel.setLayoutData(gd_emptyLabel);
		}
		layout();
	}

	@Override
	protected void checkSubclass() {
	}
}
