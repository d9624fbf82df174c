/*
 * Runs the chat client against a local ObeServer. env starts the server with a one-group data
 * file, adds two users, connects the IMClientAdapter singleton as admin, and registers listeners
 * that build ChatWindow shells on the display thread and queue MY_TASK notices. Each test plays
 * the other side either through RawClient, which logs in on the chat port and exchanges
 * tab-separated lines, or by posting to the server's HTTP notice endpoint. Windows are found among
 * the display's shells by title, and their input, history and send controls are found by walking
 * the widget tree. Because windows and messages arrive asynchronously, waitFor and RawClient.read
 * keep dispatching display events while they wait, for up to five seconds.
 */
package com.gx.obe.im.dialog;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.components.core.Constants;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.service.UserService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import im.IChatWindow;
import im.IMClientAdapter;
import im.entity.Employee;
import im.entity.Group;
import im.entity.Message;
import im.listener.ChatListener;
import im.listener.ChatWindowListener;
import im.listener.NoticeListener;
import im.server.GroupService;
import stub.obe.ObeServer;

/**
 * 即时通讯：程序（IMClientAdapter 以管理员登录、ChatWindow）与按协议直接连接的其他用户，经 OBE 服务端替身互发消息与通知
 */
public class ChatWindowTest {

	/**
	 * Started once in env and stopped in close, so users, groups and the adapter connection carry
	 * over from one test to the next.
	 */
	private static ObeServer server;

	/**
	 * The display the chat windows live on; chatWindows, waitFor and RawClient.read all use it, so
	 * env must set it before any test runs.
	 */
	private static Display display;

	/**
	 * Filled from the adapter's notice callback, which may run off the test thread, so the queue
	 * is thread-safe; myTaskNoticeReachesListener takes from it with a timeout.
	 */
	private static final BlockingQueue<String> notices = new LinkedBlockingQueue<String>();

	@BeforeAll
	static void env() throws IOException {
		com.gx.obe.TestEnv.init();
		// The group file gives g1 three members, so a message that admin sends to g1 is expected
		// at userB and userC, the two RawClients in groupMessageReachesOtherMembers.
		File data = Files.createTempDirectory("obe-server").toFile();
		Files.writeString(new File(data, "groups.properties").toPath(),
				"g1.name=测试群\ng1.members=admin,userB,userC\n", StandardCharsets.UTF_8);
		// No port is fixed here; every connection below reads its port back from the server
		// through getServerPort, getChatPort or getHttpPort.
		server = new ObeServer(data, 0, 0, 0);
		server.start();

		UserService userService = new UserService();
		addUser(userService, "userB", "李四");
		addUser(userService, "userC", "王五");
		// Admin becomes the current user; the adapter login and me() both take the id from
		// Constants.USER, so this must come before connectionServer.
		Constants.USER = userService.findById("admin");
		display = Display.getDefault();

		// 与 MainDialog.connectServer 一样连接并注册监听
		IMClientAdapter adapter = IMClientAdapter.getInstance();
		adapter.connectionServer("127.0.0.1", server.getServerPort(), server.getChatPort(), Constants.USER.getId());
		// Both callbacks build and open the window inside syncExec because SWT widgets may only be
		// created on the display thread. When a callback is called from another thread, syncExec
		// waits until this test's thread dispatches events, which waitFor does. The one-element
		// array carries the window out of the lambda.
		adapter.addChatWindowListener(new ChatWindowListener() {
			@Override
			public IChatWindow openWindow(String serverIp, int chatPort, String receiveId, List<Message> messageList,
					ChatListener chatListener) {
				// The receiver's shown name comes from the saved user; for example, userB becomes
				// 李四, which is the title that chatWindow later searches for.
				AuthUser user = userService.findById(receiveId);
				IChatWindow[] window = new IChatWindow[1];
				Display.getDefault().syncExec(() -> {
					Employee receiveUser = new Employee();
					receiveUser.setId(user.getId());
					receiveUser.setEmployeeName(user.getUserName());
					window[0] = new ChatWindow(serverIp, chatPort, me(), receiveUser, messageList, chatListener);
					window[0].open();
				});
				return window[0];
			}

			@Override
			public IChatWindow openGroupWindow(String serverIp, int chatPort, String groupId,
					List<Message> messageList, ChatListener chatListener) {
				Group group = new GroupService().getById(groupId);
				IChatWindow[] window = new IChatWindow[1];
				Display.getDefault().syncExec(() -> {
					window[0] = new ChatWindow(serverIp, chatPort, me(), group, messageList, chatListener);
					window[0].open();
				});
				return window[0];
			}
		});
		adapter.addNoticeListener(new NoticeListener("MY_TASK") {
			@Override
			public void refreshNotice(String notice) {
				notices.add(notice);
			}
		});
	}

	@AfterAll
	static void close() {
		// The adapter logs out before the server shuts down.
		IMClientAdapter.getInstance().quitOut();
		server.stop();
	}

	/** 从联系人打开与李四的会话并发送，李四收到；李四回复，回复进入同一个窗口 */
	@Test
	void sendFromWindowAndReplyIntoSameWindow() throws Exception {
		try (RawClient userB = new RawClient(server.getChatPort(), "userB")) {
			// The window is looked up at once, with no waitFor, so this test relies on the window
			// already being open when openWindow returns.
			IMClientAdapter.getInstance().openWindow("userB");
			ChatWindow window = chatWindow("李四");
			assertNotNull(window, "应打开与李四的会话窗口");

			input(window).setText("你好，李四\n请到三号评标室");
			send(window);

			// Field 0 is MSG, field 1 the conversation kind (USER or GROUP), field 2 the sender,
			// field 3 the receiver and field 5 the content; field 4 is not checked. The newline in
			// the text travels escaped and read restores it, so the two-line text compares equal.
			String[] message = userB.read();
			assertEquals("MSG", message[0]);
			assertEquals("USER", message[1]);
			assertEquals("admin", message[2]);
			assertEquals("userB", message[3]);
			assertEquals("你好，李四\n请到三号评标室", message[5]);
			// A successful send clears the input box and echoes the text into the history.
			assertEquals("", input(window).getText());
			assertTrue(history(window).getText().contains("请到三号评标室"));

			// userB replies with SEND addressed to admin; the reply must land in the window
			// already open, so the count of 李四 windows stays at one.
			userB.send("SEND", "USER", "admin", "收到");
			waitFor(() -> history(window).getText().contains("收到"));
			assertTrue(history(window).getText().contains("李四"));
			assertEquals(1, chatWindows("李四").size(), "回复应进入已打开的窗口");
		}
	}

	/** 王五发来消息而没有打开的窗口：打开与王五的会话窗口并显示该消息 */
	@Test
	void incomingMessageOpensWindow() throws Exception {
		try (RawClient userC = new RawClient(server.getChatPort(), "userC")) {
			// No window for 王五 is open, so the incoming message has to open one; waitFor
			// dispatches events until that shell appears, and then again until the text shows.
			userC.send("SEND", "USER", "admin", "管理员在吗？");
			waitFor(() -> chatWindow("王五") != null);
			ChatWindow window = chatWindow("王五");
			waitFor(() -> history(window).getText().contains("管理员在吗？"));
			assertTrue(history(window).getText().contains("王五"));
			// Once the message is shown in an open window, the adapter must report no pending new
			// message.
			assertTrue(!IMClientAdapter.getInstance().hasNewMessage());
		}
	}

	/** 群窗口里发的消息送到群里的其他成员 */
	@Test
	void groupMessageReachesOtherMembers() throws Exception {
		try (RawClient userB = new RawClient(server.getChatPort(), "userB");
				RawClient userC = new RawClient(server.getChatPort(), "userC")) {
			// The window title comes from the group's name in groups.properties, looked up by the
			// id g1.
			IMClientAdapter.getInstance().openGroupWindow("g1");
			ChatWindow window = chatWindow("测试群");
			assertNotNull(window, "应打开群会话窗口");

			input(window).setText("九点开始评标");
			send(window);

			// Each non-sending member receives its own copy; read waits up to five seconds for
			// each member.
			for (RawClient member : new RawClient[] { userB, userC }) {
				String[] message = member.read();
				assertArrayEquals(new String[] { "MSG", "GROUP", "admin", "g1" },
						new String[] { message[0], message[1], message[2], message[3] });
				assertEquals("九点开始评标", message[5]);
			}
		}
	}

	/** 发到 /notice/ 的 MY_TASK 通知到达程序的 NoticeListener */
	@Test
	void myTaskNoticeReachesListener() throws Exception {
		// The notice is posted as a form body; the test expects a notice of type MY_TASK to reach
		// the listener registered under that name in env, with content as its value.
		HttpURLConnection conn = (HttpURLConnection) new URL(
				"http://127.0.0.1:" + server.getHttpPort() + "/notice/").openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write("type=MY_TASK&userId=admin&content=3".getBytes(StandardCharsets.UTF_8));
		}
		String answer = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The JSON answer must report status true. poll returns null if nothing arrives within
		// five seconds, which then fails the equality.
		assertTrue(answer.contains("\"status\":true"), answer);
		assertEquals("3", notices.poll(5, java.util.concurrent.TimeUnit.SECONDS));
	}

	/** 未连接到服务端时发送失败：输入的内容留在输入框，消息记录里给出提示 */
	@Test
	void sendFailureKeepsInput() {
		Employee receiveUser = new Employee();
		receiveUser.setId("userB");
		receiveUser.setEmployeeName("李四");
		// The window is built directly, never opened and not connected to the adapter; its
		// listener returns null from sendMessage to model a failed send.
		ChatWindow window = new ChatWindow("127.0.0.1", 0, me(), receiveUser, new ArrayList<Message>(),
				new ChatListener() {
					@Override
					public Message sendMessage(String content) {
						return null;
					}

					@Override
					public void closeWindow() {
					}
				});
		try {
			input(window).setText("稍后开会");
			send(window);
			// On failure the input keeps the text for another try, the history shows 发送失败, and the
			// text is not echoed under the sender's name.
			assertEquals("稍后开会", input(window).getText());
			assertTrue(history(window).getText().contains("发送失败"));
			assertFalse(history(window).getText().contains("管理员"));
		} finally {
			// The window is disposed even when an assertion fails, so the shell does not stay
			// among the display's shells for later tests.
			window.dispose();
		}
	}

	/* ---------------- 工具 ---------------- */

	private static void addUser(UserService userService, String id, String name) {
		// The id doubles as the account, so RawClient logins by id and userService.findById
		// resolve the same user.
		AuthUser user = new AuthUser();
		user.setId(id);
		user.setUserAccount(id);
		user.setUserName(name);
		user.setUseStatus("01");
		userService.saveOrUpdate(user);
	}

	/**
	 * Builds the admin side as an Employee, made afresh from Constants.USER for each window.
	 */
	private static Employee me() {
		Employee me = new Employee();
		me.setId(Constants.USER.getId());
		me.setEmployeeName(Constants.USER.getUserName());
		return me;
	}

	/**
	 * Matches undisposed shells whose title contains the name and returns every match, which lets
	 * the first test check that exactly one exists.
	 */
	private static List<ChatWindow> chatWindows(String title) {
		List<ChatWindow> windows = new ArrayList<ChatWindow>();
		for (Shell shell : display.getShells()) {
			if (shell instanceof ChatWindow && !shell.isDisposed() && shell.getText().contains(title)) {
				windows.add((ChatWindow) shell);
			}
		}
		return windows;
	}

	private static ChatWindow chatWindow(String title) {
		List<ChatWindow> windows = chatWindows(title);
		// Returns null when no such window is open, which the waitFor conditions test for.
		return windows.isEmpty() ? null : windows.get(0);
	}

	private static Text input(ChatWindow window) {
		// The first Text in depth-first order is taken as the input box, and history likewise
		// takes the first StyledText, so the window's widget order decides which controls these
		// return.
		return find(window, Text.class, null);
	}

	private static StyledText history(ChatWindow window) {
		return find(window, StyledText.class, null);
	}

	private static void send(ChatWindow window) {
		// Sends MouseDown and then MouseUp with button 1, the pair that a left click produces,
		// straight to the 发送 button's listeners.
		ImageButton button = find(window, ImageButton.class, "发送");
		Event event = new Event();
		event.button = 1;
		button.notifyListeners(SWT.MouseDown, event);
		button.notifyListeners(SWT.MouseUp, event);
	}

	private static <T extends Control> T find(Control control, Class<T> type, String text) {
		// A depth-first search that returns the first match. A non-null text is compared through
		// an ImageButton cast, so text may only be given when type is ImageButton.
		if (type.isInstance(control) && (text == null || text.equals(((ImageButton) control).getText()))) {
			return type.cast(control);
		}
		if (control instanceof org.eclipse.swt.widgets.Composite composite) {
			for (Control child : composite.getChildren()) {
				T found = find(child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** 处理界面事件，直到条件成立（最多 5 秒） */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Every 20 ms it drains all pending display events and then tests the condition. After
		// five seconds the condition is checked once more and asserted, so a timeout fails with
		// 等待超时.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			while (display.readAndDispatch()) {
			}
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean(), "等待超时");
	}

	/** 按行协议直接连接聊天端口的另一个用户 */
	private static class RawClient implements AutoCloseable {

		private final Socket socket;

		private final BufferedReader in;

		private final Writer out;

		RawClient(int port, String userId) throws IOException {
			// The five-second read timeout bounds readLine in read's helper thread, so a missing
			// message ends in an IOException instead of a thread blocked for good.
			socket = new Socket("127.0.0.1", port);
			socket.setSoTimeout(5000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			// The first line after connecting logs in as userId; fields are joined with tabs and
			// each line ends with a newline.
			send("LOGIN", userId);
		}

		void send(String... fields) throws IOException {
			// Flushed at once, so the line leaves before the caller waits for any reply.
			out.write(String.join("\t", fields) + "\n");
			out.flush();
		}

		/** 读一行并拆成字段（还原内容中的换行），同时处理界面事件 */
		String[] read() throws IOException {
			AtomicReference<String> line = new AtomicReference<String>();
			// readLine runs on its own thread so that this thread can keep dispatching display
			// events through waitFor. On an IOException, including the socket timeout, the line
			// becomes empty so the wait ends, and the split then yields one empty field.
			new Thread(() -> {
				try {
					line.set(in.readLine());
				} catch (IOException e) {
					line.set("");
				}
			}).start();
			try {
				waitFor(() -> line.get() != null);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			// Fields are tab-separated; a literal backslash-n inside a field, as in 你好，李四\n请到三号评标室
			// on the wire, is turned back into a real newline.
			String[] split = line.get().split("\t");
			for (int i = 0; i < split.length; i++) {
				split[i] = split[i].replace("\\n", "\n");
			}
			return split;
		}

		@Override
		public void close() throws IOException {
			// Closing the socket also closes the reader and writer built on its streams.
			socket.close();
		}
	}
}
