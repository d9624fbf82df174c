/*
 * A borderless, semi-transparent popup lets the user pick where to download a tender project from:
 * LAN FTP, LAN BT (torrent) or online HTTP. createItem builds each entry from a flag. Flags 1 and
 * 2 start disabled, and a background thread enables them through Display.syncExec once an FTP
 * login probe or a server reachability check succeeds. Flag 3 looks up a stored torrent at once
 * and attaches it to the widget. Clicking an enabled entry closes the shell and then calls the
 * matching SelectNetWorkListener method. Losing activation also closes it, and close releases the
 * image resolver.
 */
package com.gx.obe.management.shell;

import com.gx.obe.ColorConstants;
import com.gx.obe.business.entity.TorrentFile;
import com.gx.obe.business.http.HttpUtils;
import com.gx.obe.common.widget.utils.MenuFunctionUtils;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.management.Lisener.SelectNetWorkListener;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.NetWorkUtils;
import com.gx.obe.web.entity.TransactionServer;
import com.gx.obe.web.entity.auth.AuthLoginRecordEntity;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.TorrentFileService;
import com.gx.obe.web.service.UserLoginRecordService;
import com.gx.security.SystemTool;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.ImageResolver;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class ChooseNetWorkToDownLoadShell extends Shell{
	private Composite composite;
	private ImageResolver imageResolver=new ImageResolver();
	private TenderProjectEntity tenderProjectEntity;
	/**
	 * One client shared by every connectionFTP probe; the finally block there disconnects it so
	 * the next probe starts from a closed client.
	 */
	private FTPClient ftp = new FTPClient();
	/**
	 * Control-channel encoding and fallback port applied to the FTP client before each connect.
	 */
	private static String  DEAFULT_REMOTE_CHARSET = "GBK"; 
	private static int DEAFULT_REMOTE_PORT = 21;
	private Logger LOG = Logger.getLogger(ChooseNetWorkToDownLoadShell.class);
	/**
	 * Key under which the torrent entry stores its TorrentFile via setData, read back by its click
	 * handler.
	 */
	private String  torrentFile="torrentFile";
	private MenuFunctionUtils menuFunctionUtils= new MenuFunctionUtils();
	private Menu menu;

	public ChooseNetWorkToDownLoadShell(Shell parent,Menu menu,TenderProjectEntity tenderProjectEntity, final SelectNetWorkListener selectNetWorkListener) {
		super(parent, SWT.NO_TRIM  | SWT.MIN );
		LogUtils.logClass(ChooseNetWorkToDownLoadShell.class);
		this.menu=menu;
		setBackground(ColorConstants.SKIN_BG);
		setBackgroundMode(SWT.INHERIT_FORCE);
		FillLayout fl_shell = new FillLayout(SWT.HORIZONTAL);
		fl_shell.marginHeight=1;
		fl_shell.marginWidth=1;
		setLayout(fl_shell);
		setAlpha(230);
		this.tenderProjectEntity=tenderProjectEntity;
		
		composite = new Composite(this, SWT.NONE);
		composite.setBackground(ColorConstants.LIGHT_BACKGROUND_COLOR);
		composite.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/fill_bg.png"));
		composite.setBackgroundMode(SWT.INHERIT_FORCE);
		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.marginHeight = 0;
		gl_composite.marginWidth = 0;
		gl_composite.verticalSpacing = 0;
		gl_composite.horizontalSpacing = 0;
		composite.setLayout(gl_composite);
		
		
		// Entries are created with flags 1, 3, 2, so the grid shows FTP, then BT, then online
		// download, with separators between them.
		final CLabel LANDownLoad=createItem(1);
		LANDownLoad.setText(" 局域网FTP下载");
		LANDownLoad.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// A disabled entry ignores clicks, so the user cannot pick FTP before its probe
				// has succeeded; the shell is closed before the listener runs.
				if(LANDownLoad.getEnabled()){
					getShell().close();
					selectNetWorkListener.selectLAN();
				}
			}
		});
		// Each entry and its separator are registered under a function code before
		// initFunctionAuthority(menu) is called below.
		menuFunctionUtils.addFunction(LANDownLoad,"FTP_DOWNLOAD");
		
		ESepator label_1 = new ESepator(composite, SWT.NONE);
		label_1.setBackground(SWTResourceManager.getColor(227, 233, 238));
		label_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		menuFunctionUtils.addFunction(label_1,"FTP_DOWNLOAD");
		
		final CLabel torrentFileItem=createItem(3);
		torrentFileItem.setText(" 局域网BT下载");
		torrentFileItem.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				if(torrentFileItem.getEnabled()){
					// Data is attached only in the branch of createItem that also enables this
					// entry, so an enabled entry carries the TorrentFile found there.
					TorrentFile torrent = (TorrentFile)torrentFileItem.getData(torrentFile);
					getShell().close();
					selectNetWorkListener.selectTorrent(torrent);
				}
			}
		});
		menuFunctionUtils.addFunction(torrentFileItem,"BT_DOWNLOAD");
		
		ESepator label_2 = new ESepator(composite, SWT.NONE);
		label_2.setBackground(SWTResourceManager.getColor(227, 233, 238));
		label_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		menuFunctionUtils.addFunction(label_2,"BT_DOWNLOAD");
		
		
		
		final CLabel itemLabel=this.createItem(2);
		itemLabel.setText(" 网络下载");
		itemLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				if(itemLabel.getEnabled()){
					getShell().close();
					selectNetWorkListener.selectOnline();
				}
			}
		});
		menuFunctionUtils.addFunction(itemLabel,"HTTP_DOWNLOAD");
		
		// Clicking anywhere outside the popup deactivates it, and that closes it.
		Listener deactivateListener = new Listener() {
			public void handleEvent(final Event event) {
				close();
			}
		};
		addListener(SWT.Deactivate, deactivateListener);
		menuFunctionUtils.initFunctionAuthority(menu);
		createContents();
	}

	/**
	 * Returns the address of the project's transaction server, or "" when the server id is null or
	 * empty, no server is returned, or its address is null; it is called from the flag-2
	 * background thread.
	 */
	private String getProjectServerURL(){
		if(tenderProjectEntity.getTransactionServerId()!=null&&!"".equals(tenderProjectEntity.getTransactionServerId())){
			TransactionServer transactionServer=HttpUtils.getTransactionServer(tenderProjectEntity.getTransactionServerId());
			
			if(transactionServer!=null&&transactionServer.getServerAddress()!=null){
				return transactionServer.getServerAddress();
			}
		}
		
		return "";
	}
	/**
	 * Builds one styled ImageButton; flag 1 probes FTP, flag 2 probes the project server, flag 3
	 * checks for a stored torrent, and any other flag gives a plain entry with the LAN icon.
	 */
	private CLabel createItem(final int flag) {
		final ImageButton itemLabel = new ImageButton(composite, SWT.LEFT );
		itemLabel.setBackground(ColorConstants.LIGHT_BACKGROUND_COLOR);
		itemLabel.setLeftMargin(5);
		itemLabel.setRightMargin(5);
		itemLabel.setTopMargin(5);
		itemLabel.setBottomMargin(5);
		itemLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		itemLabel.setSurroundMargin(3);
		itemLabel.setActiveSurroundColor(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		itemLabel.setActiveBgColor(ColorConstants.SKIN_BG);
		itemLabel.setActiveForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		itemLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		itemLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/lan.png"));
		if(flag==2){
			itemLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/wifi.png"));
			itemLabel.setEnabled(false);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The network check runs off the UI thread; syncExec moves the enable back
					// onto it, and the isDisposed check covers a popup closed while the check ran.
					// If the check fails the entry stays disabled.
					boolean connect=NetWorkUtils.isConnNet(getProjectServerURL());
					if(connect){
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								if(!itemLabel.isDisposed()){
	                               itemLabel.setEnabled(true);
								}
							}
						});
					}
				}
			}).start();
		}else if(flag==1){
			itemLabel.setEnabled(false);
			new Thread(new Runnable() {
				@Override
				public void run() {
					 boolean connect=connection();
					 if(connect){
						 Display.getDefault().syncExec(new Runnable() {
								public void run() {
									if(!itemLabel.isDisposed()){
	                                   itemLabel.setEnabled(true);
									}
								}
							});
					 }
				}
			}).start();
		}else if(flag==3){
			// Unlike the other flags, this lookup runs synchronously on the UI thread while the
			// popup is being built.
			TorrentFileService torrentFileService =new TorrentFileService();
			TorrentFile torrentFile=torrentFileService.getTorrentFileByTenderId(tenderProjectEntity.getId());
			// The entry is enabled only when a record exists with both a tender id and file bytes.
			if(torrentFile==null||torrentFile.getTenderId()==null||torrentFile.getFileBite()==null){
				itemLabel.setEnabled(false);
			}else{
				itemLabel.setEnabled(true);
				itemLabel.setData(this.torrentFile,torrentFile);
			}
		}
		
		return itemLabel;
	}
	
	/**
	 * Host comes from the ftpIp property, falling back to the IP in the tender's login record;
	 * port comes from ftpPort, with an unparsable value keeping 21. Username defaults to anonymous
	 * and password to null when their properties are absent.
	 */
	private boolean connection(){
		int port=21;
		String hostname=PropertiesUtils.getProperty("ftpIp","");
		try {
            port=Integer.parseInt(PropertiesUtils.getProperty("ftpPort", "21"));
		} catch (NumberFormatException e) {
		}
		if(hostname==null||hostname.length()==0){
			UserLoginRecordService service=new UserLoginRecordService();
		    AuthLoginRecordEntity loginRecord=	service.getLoginRecordByTenderId(tenderProjectEntity.getId());
		    if(loginRecord!=null&&(loginRecord.getIp()!=null&&loginRecord.getIp().trim().length()>0)){
		    	   hostname=loginRecord.getIp();
		    }
		}
		if(hostname==null||hostname.length()==0){
			LOG.error("未设置FTP服务器IP");
			return false;
		}
		String username="anonymous";
		String password=null;
		username=PropertiesUtils.getProperty("ftpUsername", username);
		password=PropertiesUtils.getProperty("ftpPassword", password);
		// A configured host equal to this machine's own IP is reported as unavailable without
		// attempting a connection.
		if(hostname.equals(SystemTool.getIp())){
			return false;
		}
		return this.connectionFTP(hostname, username, password, port);
	}
	/**
	 * 尝试连接并登录FTP服务器，结束后断开连接。
	 *  
	 * @param hostname
	 * @param username
	 * @param password
	 * @param port
	 * @return 是否连接成功
	 */   
	private boolean connectionFTP(String hostname,String username,String password,int port){
		// The inner try records whether the socket connected; the outer try turns IOExceptions
		// from the reply check and login into false; the finally block disconnects. The result is
		// true only if connect succeeded and login did not return false.
		boolean connection=false;
		try {
		try {
			/**
			 * 设置数据传输超时时间。
			 */
			ftp.setDataTimeout(2 * 60 * 60);
			/**
			 * 设置控制连接的字符编码方式。
			 */
			ftp.setControlEncoding(DEAFULT_REMOTE_CHARSET);
			/**
			 * 设置FTP连接服务器的默认端口。
			 */
			ftp.setDefaultPort(DEAFULT_REMOTE_PORT);

			/**
			 * 不显示隐藏目录和文件，也就是以 "." 开头的目录和文件。
			 */
			ftp.setListHiddenFiles(false);
			// A port of 0 or below, e.g. ftpPort=0, falls back to connect(hostname), which uses
			// the default port set above.
			if (port > 0) {
				ftp.connect(hostname, port);
			}else{
				ftp.connect(hostname);
			}
			connection=true;
		} catch(ConnectException e) {
			LOG.error("FTP服务器连接失败：" + ftp.getReplyString() + ftp.getReplyCode(),e);
		} catch (SocketException e) {
			LOG.error("FTP服务器连接失败：" + ftp.getReplyString() + ftp.getReplyCode(),e);
		} catch (IOException e) {
			LOG.error("FTP服务器连接失败：" + ftp.getReplyString() + ftp.getReplyCode(),e);
		}
		if (connection) {
			// FTPReply.isPositiveCompletion accepts only 2xx reply codes from the greeting.
			int reply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftp.disconnect();
			}
			// A rejected login marks the probe as failed, so the FTP entry stays disabled.
			if (!ftp.login(username,
					password)) {
				ftp.quit();
				ftp.disconnect();
				LOG.error(new StringBuilder("连接FTP服务器用户或者密码失败：").append(ftp.getReplyString()).toString());
				connection=false;
			}
			if(LOG.isDebugEnabled()){
				LOG.info("成功登录FTP服务器："+hostname+" 端口："+port);
			}
			/**
			 * 设置文件传输类型为二进制。
			 */
			ftp.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
			/**
			 * 采用被动模式进行数据传输。
			 */
			ftp.enterLocalPassiveMode();

			/**
			 * 设置文件传输类型为二进制。
			 */
			ftp.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
		}else{
			connection=false;
		}
		} catch (IOException e) {
			connection=false;
			LOG.error(new StringBuilder("登录FTP服务器失败：").append(hostname).append(" 端口：").append(port).toString());
		}finally{
			// Runs on every path, success included, so a probe only tests reachability and never
			// leaves the shared client connected.
			if (ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch (IOException ioe) {
				}
			}
			
		}
		return connection;

	}
	/**
	 * Hover effect for a CLabel: entering paints the skin background, a green point icon and white
	 * text, and exiting restores the light background, default foreground and plain point icon.
	 */
	class ActionMouseTrackListener extends MouseTrackAdapter{
		private CLabel actionLabel;
		public ActionMouseTrackListener(CLabel actionLabel)
		{
			this.actionLabel=actionLabel;
		}
		@Override
		public void mouseEnter(MouseEvent e) {
			actionLabel.setBackground(ColorConstants.SKIN_BG);
			actionLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/point_green.png"));
			actionLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		}

		@Override
		public void mouseExit(MouseEvent e) {
			actionLabel.setBackground(ColorConstants.LIGHT_BACKGROUND_COLOR);
			actionLabel.setForeground(null);
			actionLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/point.png"));
		}

	}
	/**
	 * Create contents of the shell.
	 */
	protected void createContents() {
		// pack() then resizes the shell to its contents' preferred size, replacing the 197x128 set
		// just before.
		setSize(197, 128);
		setMinimumSize(100, 20);
		this.pack();
	}

	/**
	 * Left empty because SWT's default checkSubclass throws when Shell is subclassed outside its
	 * own package.
	 */
	@Override
	protected void checkSubclass() {
	}

	/**
	 * Item clicks call getShell().close(), which is this shell, and the deactivate listener calls
	 * close() too, so both paths release the image resolver here.
	 */
	@Override
	public void close() {
		imageResolver.disposite();
		super.close();
	}
	
}
