/*
 * A Shell for one chat, either with one user or with one group. Both public constructors call the
 * private one and leave the unused side null. The constructor builds the widgets and replays
 * messageList into the read-only history. Incoming messages arrive through receiveMessage and are
 * queued onto the UI thread; sendAction hands the input text to the ChatListener and shows either
 * the returned message or a failure line. Every line goes through appendLine, which styles it and
 * scrolls to the end, and disposing the window tells the listener through closeWindow.
 */
package com.gx.obe.im.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.service.UserService;
import com.swtdesigner.SWTResourceManager;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import im.IChatWindow;
import im.entity.Employee;
import im.entity.Group;
import im.entity.Message;
import im.listener.ChatListener;

/**
 * 聊天窗口：与一个用户或一个群的会话，上面是消息记录，下面是输入框
 */
public class ChatWindow extends Shell implements IChatWindow {

	private final Employee me;

	/** 会话对方，群会话时为 null */
	private final Employee receiveUser;

	/** 群，个人会话时为 null */
	private final Group group;

	private final ChatListener chatListener;

	private final UserService userService = new UserService();

	/** 发送人编号 → 姓名 */
	private final Map<String, String> names = new HashMap<String, String>();

	/**
	 * Used only on the UI thread: from the constructor, from sendAction and from the asyncExec in
	 * receiveMessage.
	 */
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/** 消息记录 */
	private StyledText history;

	/** 输入框 */
	private Text input;

	/**
	 * Set after the first open, so later opens keep the position the user moved the window to.
	 */
	private boolean centered;

	/**
	 * 与用户的会话
	 */
	public ChatWindow(String serverIp, int chatPort, Employee me, Employee receiveUser, List<Message> messageList,
			ChatListener chatListener) {
		this(me, receiveUser, null, messageList, chatListener);
	}

	/**
	 * 群会话
	 */
	public ChatWindow(String serverIp, int chatPort, Employee me, Group group, List<Message> messageList,
			ChatListener chatListener) {
		this(me, null, group, messageList, chatListener);
	}

	private ChatWindow(Employee me, Employee receiveUser, Group group, List<Message> messageList,
			ChatListener chatListener) {
		super(Display.getDefault(), SWT.SHELL_TRIM);
		this.me = me;
		this.receiveUser = receiveUser;
		this.group = group;
		this.chatListener = chatListener;
		// Seeds the name cache so your own name and the partner's need no lookup; group members
		// are looked up on their first message.
		names.put(me.getId(), me.getEmployeeName());
		if (receiveUser != null) {
			names.put(receiveUser.getId(), receiveUser.getEmployeeName());
		}
		// The widgets must exist before the earlier messages are appended to history.
		createContents();
		for (Message message : messageList) {
			appendMessage(message);
		}
	}

	private void createContents() {
		// The group name is used when a group is set; otherwise receiveUser is non-null, as both
		// public constructors ensure.
		String title = group != null ? group.getGroupName() : receiveUser.getEmployeeName();
		setText(group != null ? "群聊 - " + title : "与 " + title + " 聊天");
		setSize(560, 520);
		setMinimumSize(360, 320);
		CLabel titleLabel = ClientDialog.layoutWithTitleBar(this);
		titleLabel.setText(title + (group != null ? "（" + group.getMemberIds().size() + " 人）" : ""));

		history = new StyledText(this, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		history.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		history.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		history.setForeground(ColorConstants.FONT_BLACK_COLOR);
		history.setMargins(12, 8, 12, 8);
		history.setLineSpacing(3);

		Label sep = new Label(this, SWT.NONE);
		GridData gd_sep = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_sep.heightHint = 1;
		sep.setLayoutData(gd_sep);
		sep.setBackground(ColorConstants.BORDER_LINE_COLOR);

		Composite inputComposite = new Composite(this, SWT.NONE);
		inputComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		inputComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		GridLayout gl_inputComposite = new GridLayout(1, false);
		gl_inputComposite.marginWidth = 12;
		gl_inputComposite.marginHeight = 8;
		inputComposite.setLayout(gl_inputComposite);

		input = new Text(inputComposite, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		GridData gd_input = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gd_input.heightHint = 80;
		input.setLayoutData(gd_input);
		input.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		// 回车发送，Ctrl+回车换行
		input.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// doit = false stops the Enter key from inserting a newline before the text is
				// sent. With Ctrl held, the key goes through to the text field.
				if ((e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) && (e.stateMask & SWT.CTRL) == 0) {
					e.doit = false;
					sendAction();
				}
			}
		});

		Composite buttonComposite = new Composite(this, SWT.NONE);
		buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		buttonComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		// Three columns: the tips label takes the spare width and pushes the two buttons to the
		// right.
		GridLayout gl_buttonComposite = new GridLayout(3, false);
		gl_buttonComposite.marginWidth = 10;
		gl_buttonComposite.marginHeight = 8;
		buttonComposite.setLayout(gl_buttonComposite);

		Label tipsLabel = new Label(buttonComposite, SWT.NONE);
		tipsLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		tipsLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		tipsLabel.setText("回车发送，Ctrl+回车换行");

		ImageButton closeButton = createButton(buttonComposite, "关闭");
		closeButton.setBackground(ColorConstants.SEP_LIGHT_COLOR);
		closeButton.setForeground(ColorConstants.FONT_BLACK_COLOR);
		closeButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				close();
			}
		});

		ImageButton sendButton = createButton(buttonComposite, "发送");
		sendButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				sendAction();
			}
		});

		// Fires for the close button, the window's own close and any other disposal, so the
		// listener always learns that the window is gone.
		addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event event) {
				chatListener.closeWindow();
			}
		});
	}

	private ImageButton createButton(Composite parent, String text) {
		ImageButton button = new ImageButton(parent, SWT.CENTER);
		GridData gd_button = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		gd_button.widthHint = 76;
		gd_button.heightHint = 30;
		button.setLayoutData(gd_button);
		button.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		button.setBackground(ColorConstants.SKIN_BG);
		button.setForeground(ColorConstants.SKIN_FOREGROUND);
		button.setActiveBgColor(ColorConstants.SKIN_ACTIVE_BG);
		button.setActiveForeground(ColorConstants.SKIN_ACTIVE_FOREGROUND);
		button.setArcWidth(6);
		button.setText(text);
		return button;
	}

	/**
	 * 打开窗口，已打开时提到前面
	 */
	@Override
	public void open() {
		if (!centered) {
			Rectangle screen = getDisplay().getPrimaryMonitor().getClientArea();
			Rectangle bounds = getBounds();
			// Centers the window on the primary monitor's client area. For example, a 560-wide
			// window on a 1920-wide area starting at x 0 lands at x 680.
			setLocation(screen.x + (screen.width - bounds.width) / 2, screen.y + (screen.height - bounds.height) / 2);
			centered = true;
		}
		// Restores a minimized window, so reopening an existing window brings it back into view.
		setMinimized(false);
		super.open();
		input.setFocus();
	}

	/**
	 * 收到消息：在界面线程中加到消息记录
	 */
	@Override
	public void receiveMessage(final Message message) {
		// Checked before asyncExec because getDisplay fails on a disposed widget. It is checked
		// again inside because the window may close before the runnable runs.
		if (isDisposed()) {
			return;
		}
		getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (!isDisposed()) {
					appendMessage(message);
				}
			}
		});
	}

	/**
	 * 发送输入框中的消息
	 */
	private void sendAction() {
		String content = input.getText().trim();
		if (content.isEmpty()) {
			return;
		}
		// A null result means the message was not sent; the input is kept so the user can try
		// again.
		Message message = chatListener.sendMessage(content);
		if (message == null) {
			appendLine("发送失败：未连接到评标服务器，请稍后再试。", ColorConstants.FONT_RED_COLOR, SWT.NORMAL);
			return;
		}
		input.setText("");
		appendMessage(message);
	}

	/**
	 * 加一条消息：发送人与时间一行，内容一行
	 */
	private void appendMessage(Message message) {
		boolean mine = me.getId().equals(message.getSendId());
		// With appendLine's own leading newline, this leaves one blank line between messages; the
		// first message starts at the top with no blank line.
		if (history.getCharCount() > 0) {
			history.append("\n");
		}
		// Your own messages get a green header line, and other people's get the skin color.
		appendLine(senderName(message.getSendId()) + "  " + timeFormat.format(message.getSendTime()),
				mine ? SWTResourceManager.getColor(0, 128, 64) : ColorConstants.SKIN_BG, SWT.BOLD);
		appendLine(message.getContent(), null, SWT.NORMAL);
	}

	private void appendLine(String text, Color color, int fontStyle) {
		// start is taken before appending, so the style range covers the leading newline and the
		// new text. A null color keeps the default foreground.
		int start = history.getCharCount();
		history.append((start > 0 ? "\n" : "") + text);
		StyleRange range = new StyleRange();
		range.start = start;
		range.length = history.getCharCount() - start;
		range.foreground = color;
		range.fontStyle = fontStyle;
		history.setStyleRange(range);
		// Scrolls so the last line is visible.
		history.setTopIndex(history.getLineCount() - 1);
	}

	/** 发送人的姓名：群里的其他人从用户表查 */
	private String senderName(String sendId) {
		// A missing name is looked up once and cached, including the fallback to the id when no
		// user is found, so later messages from the same sender skip the lookup.
		String name = names.get(sendId);
		if (name == null) {
			AuthUser user = userService.findById(sendId);
			name = user != null ? user.getUserName() : sendId;
			names.put(sendId, name);
		}
		return name;
	}

	/**
	 * SWT rejects subclasses of Shell by default; overriding this method with an empty body allows
	 * ChatWindow to extend Shell.
	 */
	@Override
	protected void checkSubclass() {
	}
}
