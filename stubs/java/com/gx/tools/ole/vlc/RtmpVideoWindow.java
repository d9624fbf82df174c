/*
 * 替身（stand-in）：代替厂商库中基于 VLC 的 RTMP 直播流播放窗口 com.gx.tools.ole.vlc.RtmpVideoWindow。
 * VLC 与专家的直播流在此无法获得：替身打开同样的窗口（标题为视频名称），窗口中不放画面，只写出要播放的流地址和“未能连接视频流”，
 * open() 与原窗口一样等到窗口关闭才返回。
 */
package com.gx.tools.ole.vlc;

import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 直播流播放窗口
 */
public class RtmpVideoWindow {

	private final String videoName;
	private final String videoUrl;
	private Shell shell;

	/**
	 * @param videoName 视频名称（窗口标题）
	 * @param videoUrl 直播流地址
	 */
	public RtmpVideoWindow(String videoName, String videoUrl) {
		this.videoName = videoName;
		this.videoUrl = videoUrl;
	}

	public Shell getShell() {
		return shell;
	}

	/** 打开播放窗口，窗口关闭后返回 */
	public void open() {
		Display display = Display.getDefault();
		shell = new Shell(display, SWT.SHELL_TRIM);
		shell.setText(videoName);
		shell.setSize(640, 400);
		shell.setBackground(SWTResourceManager.getColor(0, 0, 0));
		shell.setLayout(new GridLayout(1, false));
		Label urlLabel = new Label(shell, SWT.CENTER | SWT.WRAP);
		urlLabel.setLayoutData(new GridData(SWT.FILL, SWT.END, true, true));
		urlLabel.setBackground(SWTResourceManager.getColor(0, 0, 0));
		urlLabel.setForeground(SWTResourceManager.getColor(200, 200, 200));
		urlLabel.setText(videoUrl);
		Label tipsLabel = new Label(shell, SWT.CENTER);
		tipsLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, true));
		tipsLabel.setBackground(SWTResourceManager.getColor(0, 0, 0));
		tipsLabel.setForeground(SWTResourceManager.getColor(255, 255, 255));
		tipsLabel.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NONE));
		tipsLabel.setText("未能连接视频流");
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
}
