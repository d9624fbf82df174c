package im;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import im.entity.Message;
import im.listener.ChatListener;
import im.listener.ChatWindowListener;
import im.listener.NoticeListener;
import stub.obe.ObeServer;

/**
 * 替身：即时通讯客户端库 im 的客户端（真正的 im 库无法获得）。
 * 连接 OBE 服务端（替身 stub.obe.ObeServer，协议见该类的说明）的通知端口与聊天端口，以用户编号登录，断开后每 5 秒重连；
 * 收到的消息送进打开的会话窗口，没有打开的窗口时请 ChatWindowListener 打开一个；收到的通知交给同类型的 NoticeListener。
 */
public class IMClientAdapter {

	private static final Logger LOG = Logger.getLogger(IMClientAdapter.class);

	/** 连接超时（毫秒） */
	private static final int CONNECT_TIMEOUT = 3000;

	/** 查询的读超时（毫秒） */
	private static final int READ_TIMEOUT = 5000;

	/** 重连间隔（毫秒） */
	private static final long RECONNECT_INTERVAL = 5000;

	private static IMClientAdapter instance;

	private String serverIp;

	private int serverPort;

	private int chatPort;

	private String userId;

	/** 通知连接 */
	private Link noticeLink;

	/** 聊天连接 */
	private Link chatLink;

	private ChatWindowListener chatWindowListener;

	private final List<NoticeListener> noticeListeners = new CopyOnWriteArrayList<NoticeListener>();

	/** 打开的会话窗口：类型:编号 → 窗口 */
	private final Map<String, IChatWindow> windows = new HashMap<String, IChatWindow>();

	/** 正在打开的会话窗口 */
	private final Set<String> opening = new HashSet<String>();

	/** 还没有窗口显示的消息：类型:编号 → 消息 */
	private final Map<String, List<Message>> newMessages = new LinkedHashMap<String, List<Message>>();

	private IMClientAdapter() {
	}

	public static synchronized IMClientAdapter getInstance() {
		if (instance == null) {
			instance = new IMClientAdapter();
		}
		return instance;
	}

	/**
	 * 连接服务端并以 userId 登录
	 * @param serverIp 服务端地址
	 * @param serverPort 通知端口
	 * @param chatPort 聊天端口
	 * @param userId 当前用户编号
	 */
	public void connectionServer(String serverIp, int serverPort, int chatPort, String userId) {
		stopLinks();
		synchronized (this) {
			this.serverIp = serverIp;
			this.serverPort = serverPort;
			this.chatPort = chatPort;
			this.userId = userId;
			noticeLink = new Link("im-notice", serverPort) {
				@Override
				void receive(String[] fields) {
					receiveNotice(fields);
				}
			};
			chatLink = new Link("im-chat", chatPort) {
				@Override
				void receive(String[] fields) {
					receiveMessage(fields);
				}
			};
		}
		noticeLink.start();
		chatLink.start();
	}

	public synchronized void addChatWindowListener(ChatWindowListener chatWindowListener) {
		this.chatWindowListener = chatWindowListener;
	}

	public void addNoticeListener(NoticeListener noticeListener) {
		noticeListeners.add(noticeListener);
	}

	/** 断开连接，不再接收消息与通知 */
	public void quitOut() {
		stopLinks();
		noticeListeners.clear();
		synchronized (this) {
			chatWindowListener = null;
			windows.clear();
			newMessages.clear();
		}
	}

	/** 是否有未显示的个人消息 */
	public synchronized boolean hasNewMessage() {
		return hasNew(Message.TYPE_USER);
	}

	/** 为未显示的个人消息打开会话窗口 */
	public void showNewMessage() {
		showNew(Message.TYPE_USER);
	}

	/** 是否有未显示的群消息 */
	public synchronized boolean hasNewGroupMessage() {
		return hasNew(Message.TYPE_GROUP);
	}

	/** 为未显示的群消息打开会话窗口 */
	public void showNewGroupMessage() {
		showNew(Message.TYPE_GROUP);
	}

	/** 打开与用户的会话窗口，已打开时把它提到前面（在界面线程中调用） */
	public void openWindow(String receiveId) {
		openWindow(Message.TYPE_USER, receiveId, true);
	}

	/** 打开群的会话窗口，已打开时把它提到前面（在界面线程中调用） */
	public void openGroupWindow(String groupId) {
		openWindow(Message.TYPE_GROUP, groupId, true);
	}

	/**
	 * 向服务端的通知端口发一个请求，读回应答的各行（到 END 为止），每行拆成字段；失败时为空（供 GroupService 查询群组）
	 */
	public List<String[]> query(String... request) {
		List<String[]> lines = new ArrayList<String[]>();
		String ip;
		int port;
		synchronized (this) {
			ip = serverIp;
			port = serverPort;
		}
		if (ip == null) {
			LOG.warn("尚未连接即时通讯服务端");
			return lines;
		}
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
			socket.setSoTimeout(READ_TIMEOUT);
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			out.write(ObeServer.line(request) + "\n");
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String text;
			while ((text = in.readLine()) != null && !"END".equals(text)) {
				lines.add(ObeServer.split(text));
			}
		} catch (IOException e) {
			LOG.error("请求即时通讯服务端失败：" + ObeServer.line(request), e);
		}
		return lines;
	}

	/* ---------------- 收到的消息与通知 ---------------- */

	/** NOTICE 类型 内容 */
	private void receiveNotice(String[] fields) {
		if (!"NOTICE".equals(fields[0]) || fields.length < 3) {
			return;
		}
		for (NoticeListener listener : noticeListeners) {
			if (fields[1].equals(listener.getNoticeType())) {
				try {
					listener.refreshNotice(fields[2]);
				} catch (RuntimeException e) {
					LOG.error("处理通知失败：" + fields[1], e);
				}
			}
		}
	}

	/** MSG 类型 发送人 接收人或群 时间 内容 */
	private void receiveMessage(String[] fields) {
		if (!"MSG".equals(fields[0]) || fields.length < 6) {
			return;
		}
		Message message = new Message();
		message.setType(fields[1]);
		message.setSendId(fields[2]);
		message.setReceiveId(fields[3]);
		message.setSendTime(new Date(Long.parseLong(fields[4])));
		message.setContent(fields[5]);
		// 个人消息的会话对方是发送人，群消息的会话是群
		String id = Message.TYPE_GROUP.equals(message.getType()) ? message.getReceiveId() : message.getSendId();
		String key = message.getType() + ":" + id;
		IChatWindow window;
		synchronized (this) {
			window = windows.get(key);
			if (window == null) {
				newMessages.computeIfAbsent(key, k -> new ArrayList<Message>()).add(message);
			}
		}
		if (window != null) {
			window.receiveMessage(message);
		} else {
			openWindow(message.getType(), id, false);
		}
	}

	private boolean hasNew(String type) {
		for (String key : newMessages.keySet()) {
			if (key.startsWith(type + ":")) {
				return true;
			}
		}
		return false;
	}

	private void showNew(String type) {
		List<String> keys = new ArrayList<String>();
		synchronized (this) {
			for (String key : newMessages.keySet()) {
				if (key.startsWith(type + ":")) {
					keys.add(key);
				}
			}
		}
		for (String key : keys) {
			openWindow(type, key.substring(type.length() + 1), false);
		}
	}

	/** 请 ChatWindowListener 打开会话窗口，带上还没显示的消息；打开期间到达的消息随后送进窗口 */
	private void openWindow(String type, String id, boolean toFront) {
		String key = type + ":" + id;
		ChatWindowListener listener;
		IChatWindow window;
		List<Message> pending;
		synchronized (this) {
			listener = chatWindowListener;
			window = windows.get(key);
			if (window == null && (listener == null || !opening.add(key))) {
				return;
			}
			pending = new ArrayList<Message>(newMessages.getOrDefault(key, Collections.<Message> emptyList()));
		}
		if (window != null) {
			if (toFront) {
				window.open();
			}
			return;
		}
		IChatWindow opened = null;
		try {
			ChatListener chatListener = new Conversation(type, id);
			opened = Message.TYPE_GROUP.equals(type)
					? listener.openGroupWindow(serverIp, chatPort, id, pending, chatListener)
					: listener.openWindow(serverIp, chatPort, id, pending, chatListener);
		} catch (RuntimeException e) {
			LOG.error("打开会话窗口失败：" + key, e);
		}
		List<Message> rest = Collections.emptyList();
		synchronized (this) {
			opening.remove(key);
			if (opened == null) {
				return;
			}
			windows.put(key, opened);
			List<Message> all = newMessages.remove(key);
			if (all != null) {
				rest = new ArrayList<Message>(all.subList(pending.size(), all.size()));
			}
		}
		for (Message message : rest) {
			opened.receiveMessage(message);
		}
	}

	/** 一个会话：窗口发送与关闭时调用 */
	private class Conversation implements ChatListener {

		private final String type;

		private final String id;

		Conversation(String type, String id) {
			this.type = type;
			this.id = id;
		}

		@Override
		public Message sendMessage(String content) {
			Link link;
			String sendId;
			synchronized (IMClientAdapter.this) {
				link = chatLink;
				sendId = userId;
			}
			if (link == null || !link.send(ObeServer.line("SEND", type, id, content))) {
				return null;
			}
			Message message = new Message();
			message.setType(type);
			message.setSendId(sendId);
			message.setReceiveId(id);
			message.setContent(content);
			message.setSendTime(new Date());
			return message;
		}

		@Override
		public void closeWindow() {
			synchronized (IMClientAdapter.this) {
				windows.remove(type + ":" + id);
			}
		}
	}

	/* ---------------- 连接 ---------------- */

	private void stopLinks() {
		Link notice;
		Link chat;
		synchronized (this) {
			notice = noticeLink;
			chat = chatLink;
			noticeLink = null;
			chatLink = null;
		}
		if (notice != null) {
			notice.stop();
		}
		if (chat != null) {
			chat.stop();
		}
	}

	/** 到服务端一个端口的连接：登录后逐行接收，断开后重连 */
	private abstract class Link implements Runnable {

		private final String name;

		private final String host;

		private final int port;

		private final String loginId;

		private volatile boolean running = true;

		private Socket socket;

		private Writer out;

		private Thread thread;

		Link(String name, int port) {
			this.name = name;
			this.host = serverIp;
			this.port = port;
			this.loginId = userId;
		}

		/** 处理收到的一行 */
		abstract void receive(String[] fields);

		/** 先同步连接一次，再在后台线程中接收 */
		void start() {
			connect();
			thread = new Thread(this, name);
			thread.setDaemon(true);
			thread.start();
		}

		void stop() {
			running = false;
			close();
			if (thread != null) {
				thread.interrupt();
			}
		}

		private synchronized boolean connect() {
			try {
				socket = new Socket();
				socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
				out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
				out.write(ObeServer.line("LOGIN", loginId) + "\n");
				out.flush();
				return true;
			} catch (IOException e) {
				LOG.warn("连接即时通讯服务端失败：" + host + ":" + port + "，" + e.getMessage());
				close();
				return false;
			}
		}

		synchronized boolean send(String line) {
			if (out == null) {
				return false;
			}
			try {
				out.write(line + "\n");
				out.flush();
				return true;
			} catch (IOException e) {
				LOG.warn("发送失败：" + e.getMessage());
				return false;
			}
		}

		private synchronized void close() {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					// 已关闭
				}
			}
			socket = null;
			out = null;
		}

		private synchronized Socket current() {
			return socket;
		}

		@Override
		public void run() {
			while (running) {
				Socket current = current();
				if (current == null && connect()) {
					current = current();
				}
				if (current != null) {
					try {
						BufferedReader in = new BufferedReader(
								new InputStreamReader(current.getInputStream(), StandardCharsets.UTF_8));
						String text;
						while ((text = in.readLine()) != null) {
							receive(ObeServer.split(text));
						}
					} catch (IOException e) {
						// 连接断开
					}
					close();
				}
				if (running) {
					try {
						Thread.sleep(RECONNECT_INTERVAL);
					} catch (InterruptedException e) {
						// 已停止
					}
				}
			}
		}
	}
}
