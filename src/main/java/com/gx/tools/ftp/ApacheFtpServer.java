/*
 * Starts an Apache FtpServer in the constructor, so creating the object both configures and runs
 * it: one listener on the given port, anonymous login enabled, and one user named anonymous whose
 * home is the shared directory. stop() stops a running server; later calls do nothing because
 * isStopped() is then true.
 */
package com.gx.tools.ftp;

import java.io.File;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.log4j.Logger;

/**
 * 本机的 FTP 服务（Apache FtpServer）：在指定端口上以匿名只读方式共享一个目录
 */
public class ApacheFtpServer {

	private static final Logger LOG = Logger.getLogger(ApacheFtpServer.class);

	private FtpServer server;

	/** 在端口 port 上启动 FTP 服务，共享目录 homeDirectory */
	public ApacheFtpServer(int port, String homeDirectory) throws FtpException {
		// Creates the shared directory and any missing parents; an existing directory is left as
		// it is.
		new File(homeDirectory).mkdirs();
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setPort(port);
		serverFactory.addListener("default", listenerFactory.createListener());

		ConnectionConfigFactory connectionConfigFactory = new ConnectionConfigFactory();
		connectionConfigFactory.setAnonymousLoginEnabled(true);
		serverFactory.setConnectionConfig(connectionConfigFactory.createConnectionConfig());

		// No users file is set on the factory; the anonymous user saved below is the account this
		// code adds.
		UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
		BaseUser anonymous = new BaseUser();
		anonymous.setName("anonymous");
		anonymous.setHomeDirectory(homeDirectory);
		userManager.save(anonymous);
		serverFactory.setUserManager(userManager);

		server = serverFactory.createServer();
		server.start();
		LOG.info("FTP 服务已启动，端口：" + port + "，目录：" + homeDirectory);
	}

	/** 停止 FTP 服务 */
	public void stop() {
		if (server != null && !server.isStopped()) {
			server.stop();
			LOG.info("FTP 服务已停止");
		}
	}
}
