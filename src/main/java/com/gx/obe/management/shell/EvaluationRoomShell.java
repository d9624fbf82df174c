/*
 * Builds a borderless, screen-sized SWT shell that paints a virtual evaluation room. It shows a
 * scaled background with curtain, screen and video frames, a title strip, two blackboards with a
 * running clock and a countdown, and rows of seat figures with pads and name plates around a
 * table. Outside code drives it through the MeetingRoomListener callbacks for seat count, expert
 * list, times and title; each stores state in fields and then asks the UI thread to repaint. The
 * paint listeners installed in init and drawMeetingTalbe read that state at paint time. A clock
 * thread started here and a CountTimeThread feed the two boards, layout positions are fractions of
 * a 1920x1080 design so everything scales with the window, and close() stops the threads and
 * releases images.
 */
package com.gx.obe.management.shell;

import com.gx.obe.components.core.Constants;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.management.Lisener.MeetingRoomListener;
import com.gx.obe.message.Messages;
import com.gx.obe.util.thread.CountTimeThread;
import com.gx.obe.util.utils.ScreenUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.tools.ole.vlc.RtmpVideoWindow;
import com.gx.utils.NowTimeUtils;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.ImageResolver;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class EvaluationRoomShell extends Shell implements MeetingRoomListener {

	/**
	 * Loads most images used by the paint listeners; close() calls disposite() on it, so images
	 * taken from here are only meant for use until the shell closes.
	 */
	private ImageResolver imageResolver = new ImageResolver();

	// 最大化窗口时背景图片.
	private Image zoomBgImage;
	// 标题composite.
	private Composite meetingTitleComposite;

	/**
	 * Kept in a field so init can detach an earlier title listener before adding a new one.
	 */
	private PaintListener titlePaintListener;

	/**
	 * Also the scaling reference for the room: drawMeetingBg reloads it and uses its width to
	 * scale the video frames and their margin to the shell width.
	 */
	private org.eclipse.swt.graphics.Image roomImage = ResourceManager.getPluginImage("com.gx.obe.management",
			"icons/room/bg.jpg");

	/**
	 * Neither timer is created in this class; close() cancels whichever one is non-null.
	 */
	private java.util.Timer decStartTimer;
	private java.util.Timer decEndTimer;

	// 顶部composite.
	private Composite topComposite;
	// 左侧composite.
	private Composite leftComposite;
	// 中间composite.
	private Composite topCenterComposite;
	// 右侧composite.
	private Composite rightComposite;
	// 底部压缩布局composite.
	private Composite bottomComposite;

	// 会议标题.
	private String meetingTitle;
	// 字号.
	private int titleFontHeight = 20;
	// 左侧黑板窗口的画布.
	private Canvas leftBlackborad;
	// 右侧黑板窗口的画布.
	private Canvas rightBlackborad;
	// 时间格式.
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Title of the left board; the clock thread replaces it with the weekday text once per second
	 * through refreshMeetingTime.
	 */
	private String meetingTimeTitle = Messages.BidOpeningTimeOnBoard;
	// 会议时间.
	private Date meetingTime;
	// 右侧黑板窗口的标题.
	private String countDownTimeTitle = Messages.CountdownOnBoard;
	// 是否显示当前时间.
	private boolean showNowTime = false;
	// 倒计时时间.
	private Date countDownTime;
	/**
	 * Eight display slots in HH:mm:ss order; indexes 2 and 5 stay ":" and are drawn as fixed
	 * 5-pixel separators, while the countdown callback writes slots 0, 1, 3, 4, 6 and 7. It is
	 * written from the counting thread and read by the paint code on the UI thread.
	 */
	private String[] countDownTimeStr = new String[] { "8", "8", ":", "8", "8", ":", "8", "8" };
	// 会议室椅子数量.
	private int chairsCount = 0;
	// 是否显示项目经理.
	private boolean hasManager = false;
	// 项目经理是否为女性.
	private boolean managerIsFemale = false;
	/**
	 * Gender flag for the mirrored right seat, kept apart from managerIsFemale so the two seats
	 * can differ.
	 */
	private boolean rightManagerIsFemale = false;
	// 会议室总人数显示.
	private int peopleCount = 0;
	// 专家列表.
	private List<Expert> expertList;

	// 加载区容器.
	private Composite loadComposite;

	// 操作区容器.
	private Composite operatorComposite;

	/**
	 * Kept so init can remove an earlier board listener before adding a new one.
	 */
	private PaintListener leftBlackboardListener;
	private PaintListener rightBlackboardListener;

	/**
	 * At most one counting thread is held: startCountTimeThread stops the previous one, and the
	 * callback clears this field itself when the countdown reaches zero.
	 */
	private CountTimeThread countTimeThread;

	/**
	 * Kept as a field because drawMeetingBg reads its margins to inset the screen backdrop inside
	 * the center column.
	 */
	private GridLayout topCentGridLayout;

	// 左侧主播窗口宽度.
	private final int LEFT_WIDTH = 390;
	// 顶部主播窗口占比.
	private final int TOP_HEIGHT = 108;
	// 背景图片宽度.
	private final int BG_WIDHT = 1920;
	// 背景图片高度.
	private final int BG_HEIGHT = 1080;
	// 底部容器开始位置.
	private final int BOTTOM_HEIGHT = 423;

	// 会议桌高度.
	private final int MEETING_TABLE_HEIGHT = 445;
	// 专家席位置.
	private final int MEETING_TABLE_IN_CHAIR_HEIGHT = 257;
	// 项目经理.
	private final int MEETING_TABLE_MANAGER_HEIGHT = 300;
	// 工作人员席位置.
	private final int MEETING_TABLE_OUT_CHAIR_HEIGHT = 323;
	// 桌面标识.
	private Canvas tableBlackborad;
	// 专家席.
	private Composite chairsInComposite;
	// 工作人员席.
	private Composite chairsOutComposite;
	// 会议桌.
	private Image meetingTableImage;
	// 左项目经理.
	private Canvas leftManager;
	// 右项目经理.
	private Canvas rightManager;
	// 退出按钮.
	private Canvas exitBtn;
	// 项目经理姓名.
	private String managerName;
	// 专家视频.
	private Properties videoProperties;
	// 当前已经打开的专家视频窗口.
	private Map<String, RtmpVideoWindow> rtmpVideoWindowMap = new HashMap<String, RtmpVideoWindow>();

	// 获取系统参数类.
	private ScreenUtils util = new ScreenUtils();

	/**
	 * Create the shell.
	 * 
	 * @param parentShell
	 */
	public EvaluationRoomShell(Shell parentShell) {
		// NO_TRIM gives a window with no title bar or border; moving it is handled by the drag
		// listener on the title area.
		super(parentShell, SWT.NO_TRIM);

		// Disposal also goes through close(), so the threads stop and images are released whether
		// the shell is closed or disposed directly.
		addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				close();
			}
		});

		// 背景属性
		setBackgroundMode(SWT.INHERIT_FORCE);
		setBackgroundImage(roomImage);

		setLayout(new FormLayout());

		// 顶部composite.
		topComposite = new Composite(this, SWT.NONE);
		// Each FormAttachment(n, d, 0) places an edge at n/d of the parent, and the constants are
		// measured on the 1920x1080 background, so the layout scales with the window. Example: on
		// a 1920x1040 shell the top strip ends at 108/1080*1040 = 104 pixels.
		FormData topFormData = new FormData();
		topFormData.top = new FormAttachment(0, 0);
		topFormData.bottom = new FormAttachment(TOP_HEIGHT, BG_HEIGHT, 0);
		topFormData.left = new FormAttachment(0, 0);
		topFormData.right = new FormAttachment(100, 0);
		topComposite.setLayoutData(topFormData);

		// 左侧composite.
		leftComposite = new Composite(this, SWT.NONE);
		FormData leftFormData = new FormData();
		// The left column is 390/1920 of the shell width; on a 1366-wide shell that is 277 pixels.
		leftFormData.right = new FormAttachment(LEFT_WIDTH, BG_WIDHT, 0);
		leftFormData.top = new FormAttachment(TOP_HEIGHT, BG_HEIGHT, 0);
		leftFormData.left = new FormAttachment(0, 0);
		// All three columns end at 657/1080 of the height, below the bottom area's top edge at
		// 635/1080, so the areas overlap and z-order decides what shows there.
		leftFormData.bottom = new FormAttachment(657, BG_HEIGHT, 0);
		leftComposite.setLayoutData(leftFormData);

		leftComposite.setLayout(new FormLayout());

		leftBlackborad = new Canvas(leftComposite, SWT.NONE);
		FormData leftBoardFormData = new FormData();
		// The board uses the column's own 390 width and a 549 height as denominators: 61..223 of
		// 390 across and 80..276 of 549 down the left column.
		leftBoardFormData.left = new FormAttachment(61, LEFT_WIDTH, 0);
		leftBoardFormData.right = new FormAttachment(223, LEFT_WIDTH, 0);
		leftBoardFormData.top = new FormAttachment(80, 549, 0);
		leftBoardFormData.bottom = new FormAttachment(276, 549, 0);
		leftBlackborad.setLayoutData(leftBoardFormData);

		// 中间composite.
		topCenterComposite = new Composite(this, SWT.NONE);
		FormData centFormData = new FormData();
		centFormData.top = new FormAttachment(TOP_HEIGHT, BG_HEIGHT, 0);
		centFormData.left = new FormAttachment(LEFT_WIDTH, BG_WIDHT, 0);
		// The center runs from 390/1920 to 1530/1920, leaving side columns of equal width.
		centFormData.right = new FormAttachment(BG_WIDHT - LEFT_WIDTH, BG_WIDHT, 0);
		centFormData.bottom = new FormAttachment(657, BG_HEIGHT, 0);
		topCenterComposite.setLayoutData(centFormData);

		topCentGridLayout = new GridLayout(1, false);
		topCentGridLayout.verticalSpacing = 0;
		topCentGridLayout.horizontalSpacing = 0;
		// drawMeetingBg reads these margins back to inset the screen backdrop, so changing them
		// moves the backdrop together with the content.
		topCentGridLayout.marginHeight = 8;
		topCentGridLayout.marginWidth = 8;
		topCenterComposite.setLayout(topCentGridLayout);

		{
			// 会议标题.
			meetingTitleComposite = new Composite(topCenterComposite, SWT.NONE);
			GridData gd_project_composite = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			// A fixed 45-pixel title height; drawMeetingTitle centers the text vertically in it
			// and the LED strip is stretched to this height.
			gd_project_composite.heightHint = 45;
			meetingTitleComposite.setLayoutData(gd_project_composite);
			GridLayout gl_project_composite = new GridLayout(1, false);
			meetingTitleComposite.setLayout(gl_project_composite);
		}

		// 主播窗口容器.
		{
			// Fills the rest of the center column and is handed to other code through
			// getLoadParent.
			loadComposite = new Composite(topCenterComposite, SWT.NONE);
			GridLayout gl_loadComposite = new GridLayout(1, false);
			gl_loadComposite.verticalSpacing = 0;
			gl_loadComposite.horizontalSpacing = 0;
			gl_loadComposite.marginHeight = 0;
			gl_loadComposite.marginWidth = 0;
			loadComposite.setLayout(gl_loadComposite);
			loadComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		}

		// 右侧composite.
		rightComposite = new Composite(this, SWT.NONE);
		FormData rightFormData = new FormData();
		rightFormData.left = new FormAttachment(BG_WIDHT - LEFT_WIDTH, BG_WIDHT, 0);
		rightFormData.right = new FormAttachment(100, 0);
		rightFormData.top = new FormAttachment(TOP_HEIGHT, BG_HEIGHT, 0);
		rightFormData.bottom = new FormAttachment(657, BG_HEIGHT, 0);
		rightComposite.setLayoutData(rightFormData);

		rightComposite.setLayout(new FormLayout());

		rightBlackborad = new Canvas(rightComposite, SWT.NONE);
		FormData rightBoardFormData = new FormData();
		// Same 162/390 width and same vertical fractions as the left board, inside a column of the
		// same width, so both boards come out the same size; drawRightBlackboardTitle measures
		// with the left board's bounds.
		rightBoardFormData.left = new FormAttachment(167, LEFT_WIDTH, 0);
		rightBoardFormData.right = new FormAttachment(329, LEFT_WIDTH, 0);
		rightBoardFormData.top = new FormAttachment(80, 549, 0);
		rightBoardFormData.bottom = new FormAttachment(276, 549, 0);
		rightBlackborad.setLayoutData(rightBoardFormData);

		// 底部压缩布局composite.
		bottomComposite = new Composite(this, SWT.TRANSPARENT);
		FormData bottomFormData = new FormData();
		bottomFormData.left = new FormAttachment(0, 0);
		bottomFormData.right = new FormAttachment(100, 0);
		bottomFormData.top = new FormAttachment(635, BG_HEIGHT, 0);
		// The bottom edge is set 10 pixels past the shell's bottom.
		bottomFormData.bottom = new FormAttachment(100, 10);
		bottomComposite.setLayoutData(bottomFormData);
		bottomComposite.setLayout(new FormLayout());

		// 将底部容器前置.
		bottomComposite.moveAbove(topCenterComposite);
		// Raising the bottom area above the center and left columns makes the seats draw over the
		// band where they overlap (635 to 657 of 1080).
		bottomComposite.moveAbove(leftComposite);

		// 椅子内容器.
		chairsInComposite = new Composite(bottomComposite, SWT.TRANSPARENT);

		// The column count of 3 is only a starting value; refreshChairsCount sets numColumns to
		// the number of front seats.
		chairsInComposite.setLayout(new GridLayout(3, false));
		FormData chairsInFormData = new FormData();
		// Inside bottomComposite the vertical denominator is MEETING_TABLE_HEIGHT (445), so the
		// front row fills 0..257/445 of the bottom area's height and 470..1450 of 1920 across.
		chairsInFormData.left = new FormAttachment(470, BG_WIDHT, 0);
		chairsInFormData.right = new FormAttachment(1450, BG_WIDHT, 0);
		chairsInFormData.top = new FormAttachment(0, MEETING_TABLE_HEIGHT, 0);
		chairsInFormData.bottom = new FormAttachment(MEETING_TABLE_IN_CHAIR_HEIGHT, MEETING_TABLE_HEIGHT, 0);
		chairsInComposite.setLayoutData(chairsInFormData);

		// 左项目经理.
		leftManager = new Canvas(bottomComposite, SWT.TRANSPARENT);
		FormData leftManagerFormData = new FormData();
		leftManagerFormData.left = new FormAttachment(180, BG_WIDHT, 0);
		leftManagerFormData.right = new FormAttachment(439, BG_WIDHT, 0);
		// Both manager seats span 45..345 of 445 vertically; the left one is at 180..439 and the
		// right one at 1481..1740 of 1920, mirror positions across the width (180 + 1740 = 1920).
		leftManagerFormData.top = new FormAttachment(45, MEETING_TABLE_HEIGHT, 0);
		leftManagerFormData.bottom = new FormAttachment(345, MEETING_TABLE_HEIGHT, 0);
		leftManager.setLayoutData(leftManagerFormData);

		// 右项目经理.
		rightManager = new Canvas(bottomComposite, SWT.TRANSPARENT);
		FormData rightManagerFormData = new FormData();
		rightManagerFormData.left = new FormAttachment(1481, BG_WIDHT, 0);
		rightManagerFormData.right = new FormAttachment(1740, BG_WIDHT, 0);
		rightManagerFormData.top = new FormAttachment(45, MEETING_TABLE_HEIGHT, 0);
		rightManagerFormData.bottom = new FormAttachment(345, MEETING_TABLE_HEIGHT, 0);
		rightManager.setLayoutData(rightManagerFormData);

		// 桌面标识.
		tableBlackborad = new Canvas(bottomComposite, SWT.TRANSPARENT);
		FormData tableBoardFormData = new FormData();
		// The table spans 300..1620 of 1920 and 90..395 of 445; the table paint maps seat
		// positions into this canvas.
		tableBoardFormData.left = new FormAttachment(300, BG_WIDHT, 0);
		tableBoardFormData.right = new FormAttachment(1620, BG_WIDHT, 0);
		tableBoardFormData.top = new FormAttachment(90, MEETING_TABLE_HEIGHT, 0);
		tableBoardFormData.bottom = new FormAttachment(395, MEETING_TABLE_HEIGHT, 0);
		tableBlackborad.setLayoutData(tableBoardFormData);

		// 工作人员席.
		chairsOutComposite = new Composite(bottomComposite, SWT.TRANSPARENT);
		chairsOutComposite.setLayout(new GridLayout(3, false));

		FormData chairsOutFormData = new FormData();
		chairsOutFormData.left = new FormAttachment(470, BG_WIDHT, 0);
		chairsOutFormData.right = new FormAttachment(1450, BG_WIDHT, 0);
		chairsOutFormData.top = new FormAttachment(112, MEETING_TABLE_HEIGHT, 0);
		// The back row starts at 112/445 and ends at (323 + 112)/445 = 435/445 of the bottom area.
		chairsOutFormData.bottom = new FormAttachment(MEETING_TABLE_OUT_CHAIR_HEIGHT + 112, MEETING_TABLE_HEIGHT, 0);
		chairsOutComposite.setLayoutData(chairsOutFormData);

		// Each call places its control directly above the front row, so the final order is back
		// row, then table, then front row: front-row figures sit behind the table and back-row
		// figures cover it.
		chairsOutComposite.moveAbove(chairsInComposite);
		tableBlackborad.moveAbove(chairsInComposite);

		// 退出按钮canvas.
		exitBtn = new Canvas(this, SWT.TRANSPARENT);
		FormData exitFormData = new FormData();
		// The button is 73 pixels wide and 5 from the right edge; top and bottom are both pinned
		// at 980/1080 of the height with offsets -73 and +20, giving a fixed 93-pixel height whose
		// lowest 20 pixels hold the caption.
		exitFormData.left = new FormAttachment(100, -78);
		exitFormData.right = new FormAttachment(100, -5);
		exitFormData.bottom = new FormAttachment(BG_HEIGHT - 100, BG_HEIGHT, 20);
		exitFormData.top = new FormAttachment(BG_HEIGHT - 100, BG_HEIGHT, -73);
		exitBtn.setLayoutData(exitFormData);

		// Raised above the bottom area so the seats do not hide it.
		exitBtn.moveAbove(bottomComposite);

		// 窗口操作区.
		operatorComposite = new Composite(this, SWT.TRANSPARENT);
		FormData operatorCompositeFormData = new FormData();
		operatorCompositeFormData.left = new FormAttachment(0);
		operatorCompositeFormData.right = new FormAttachment(100);
		operatorCompositeFormData.bottom = new FormAttachment(100);
		// A strip of the bottom 40 pixels across the full width; other code fills it through
		// getOperatorParent.
		operatorCompositeFormData.top = new FormAttachment(100, -40);
		operatorComposite.setLayoutData(operatorCompositeFormData);

		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.marginTop = 0;
		gl_composite.marginHeight = 0;
		gl_composite.marginBottom = 5;
		gl_composite.marginWidth = 5;
		operatorComposite.setLayout(gl_composite);

		// createContents sizes the shell before init runs, because drawMeetingBg in init builds
		// the background image from the shell's bounds.
		createContents();

		init();
	}

	/**
	 * 初始化监听.
	 */
	private void init() {

		// Raised above the bottom area so controls placed in it stay visible over the seats.
		operatorComposite.moveAbove(bottomComposite);

		// 标题composite鼠标移动事件
		MouseDragListener mouseDragListener = new MouseDragListener(this);
		// With no window trim, the title area serves as the drag handle; one listener handles
		// down, move and up.
		meetingTitleComposite.addListener(SWT.MouseDown, mouseDragListener);
		meetingTitleComposite.addListener(SWT.MouseUp, mouseDragListener);
		meetingTitleComposite.addListener(SWT.MouseMove, mouseDragListener);

		// 开启实时时间线程.
		startNowTimeThread();

		// The background and table listeners are set up once here; the resize listener below
		// rebuilds only the background for each new size.
		drawMeetingBg();
		drawMeetingTalbe();

		this.addControlListener(new ControlAdapter() {

			@Override
			public void controlResized(ControlEvent e) {
				// Layout runs first so child bounds are current before drawMeetingBg reads them to
				// place the curtain, screen, LED strip and video frames.
				EvaluationRoomShell.this.layout();
				drawMeetingBg();
			}
		});

		// 会议标题字体.
		meetingTitleComposite.setFont(SWTResourceManager.getFont("微软雅黑", 20, SWT.BOLD));
		meetingTitleComposite.setForeground(SWTResourceManager.getColor(51, 51, 51));

		// These null checks only matter if init runs more than once; they keep a second call from
		// stacking duplicate listeners.
		if (titlePaintListener != null) {
			meetingTitleComposite.removePaintListener(titlePaintListener);
		}

		titlePaintListener = new PaintListener() {

			@Override
			public void paintControl(PaintEvent event) {
				drawMeetingTitle(event.gc);

			}
		};

		meetingTitleComposite.addPaintListener(titlePaintListener);

		meetingTitleComposite.addControlListener(new ControlAdapter() {

			@Override
			public void controlResized(ControlEvent e) {
				// Resetting to 20 on every resize lets drawMeetingTitle shrink again from the full
				// size; otherwise a wider window would keep a font shrunk for a narrower one.
				titleFontHeight = 20;
				meetingTitleComposite.redraw();
			}
		});

		// 显示左侧黑板窗口.
		if (leftBlackboardListener != null) {
			leftBlackborad.removePaintListener(leftBlackboardListener);
		}

		// Loaded once and captured by the listener, so each repaint reuses the same image, which
		// stays owned by imageResolver.
		final Image blackBoardImage = imageResolver.loadImage("com.gx.obe.management", "icons/room/blackboard.png");

		leftBlackboardListener = new PaintListener() {

			@Override
			public void paintControl(PaintEvent event) {

				// The blackboard image is stretched over the whole canvas first; the title and
				// time are then drawn on top of it.
				event.gc.drawImage(blackBoardImage, 0, 0, blackBoardImage.getBounds().width,
						blackBoardImage.getBounds().height, 0, 0, leftBlackborad.getBounds().width,
						leftBlackborad.getBounds().height);

				drawLeftBlackboardTitle(event.gc);
				drawLeftBlackboardTime(event.gc);
			}
		};

		leftBlackborad.addPaintListener(leftBlackboardListener);

		// 显示右侧黑板窗口（开评前倒计时）.
		rightBlackborad.addPaintListener(new PaintListener() {

			@Override
			public void paintControl(PaintEvent event) {
				drawRightBlackborad(event);
			}
		});

		// 添加左项目经理双击事件
		leftManager.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Opens the manager's video only when a manager name is set; the name is passed as
				// the stream account.
				if (managerName != null && managerName.length() > 0) {
					showExpertVideo("项目经理", managerName);
				}
			}
		});

		// 离开会议室按钮图标.
		final org.eclipse.swt.graphics.Image exitBlueImage = imageResolver.loadImage("com.gx.obe.management",
				"icons/room/exit_blue.png");

		final org.eclipse.swt.graphics.Image exitRedImage = imageResolver.loadImage("com.gx.obe.management",
				"icons/room/exit_red.png");

		final String homeStr = Messages.Button_goToHome;

		// 退出按钮Canvas.
		{
			exitBtn.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
			exitBtn.setForeground(SWTResourceManager.getColor(51, 51, 51));

			exitBtn.addPaintListener(new PaintListener() {

				@Override
				public void paintControl(PaintEvent event) {
					// The "mouseEnter" key is set and cleared by the track listener below; while
					// present the red icon is shown, otherwise the blue one, stretched over all
					// but the lowest 20 pixels, which hold the caption.
					if (exitBtn.getData("mouseEnter") != null) {
						event.gc.drawImage(exitRedImage, 0, 0, exitRedImage.getBounds().width,
								exitRedImage.getBounds().height, 0, 0, exitBtn.getBounds().width,
								exitBtn.getBounds().height - 20);
					} else {
						event.gc.drawImage(exitBlueImage, 0, 0, exitBlueImage.getBounds().width,
								exitBlueImage.getBounds().height, 0, 0, exitBtn.getBounds().width,
								exitBtn.getBounds().height - 20);
					}

					// The caption is centered horizontally and aligned to the canvas bottom.
					Point e = event.gc.textExtent(homeStr);
					event.gc.drawText(homeStr, (exitBtn.getBounds().width - e.x) / 2,
							exitBtn.getBounds().height - e.y, true);

				}
			});

			exitBtn.addMouseTrackListener(new MouseTrackAdapter() {

				@Override
				public void mouseEnter(MouseEvent e) {
					exitBtn.setData("mouseEnter", "1");
					exitBtn.redraw();

				}

				@Override
				public void mouseExit(MouseEvent e) {
					exitBtn.setData("mouseEnter", null);
					exitBtn.redraw();
				}
			});

			exitBtn.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseUp(MouseEvent e) {

					// Leaving happens on mouse release over the button, with no confirmation step.
					exitMeetingRoom();

				}
			});
		}

	}

	/**
	 * Moves the borderless shell by dragging the title area: while dragging, the window turns
	 * translucent and shrinks to 800x600, and on release it snaps back to full size at the
	 * top-left corner, so a drag never leaves it elsewhere.
	 */
	public class MouseDragListener implements Listener {

		/**
		 * Non-null only between MouseDown and MouseUp; MouseMove does nothing while it is null.
		 */
		Point origin = null;
		private Shell shell;

		public MouseDragListener(Shell dragShell) {
			this.shell = dragShell;
		}

		public void handleEvent(Event e) {

			switch (e.type) {

			// 鼠标左键按下去，记录当前坐标
			case SWT.MouseDown: {
				// The grab point is later subtracted from the mapped pointer position so the
				// window keeps that point under the pointer.
				origin = new Point(e.x, e.y);
				EvaluationRoomShell.this.setCursor(new Cursor(null, SWT.CURSOR_SIZEALL));
			}
				break;
			// 鼠标左键松开，根据机器环境和设置决定最大化显示位置
			case SWT.MouseUp: {
				EvaluationRoomShell.this.setCursor(new Cursor(null, SWT.CURSOR_ARROW));
				origin = null;
				EvaluationRoomShell.this.setAlpha(255);

				// 全屏模式.
				if (PropertiesUtils.getProperty("evalFullScreen", "00").equals("01")) {
					// "01" for evalFullScreen covers the whole screen; any other value leaves room
					// for the taskbar, matching the sizing in createContents.
					shell.setSize(util.getScreenWight(), util.getScreenHight());
				} else {
					shell.setSize(util.getScreenWight(), util.getScreenHight() - util.getTaskBarHight());
				}
				shell.setLocation(0, 0);
			}
				break;
			// 鼠标左键按下，并拖动窗口，则根据坐标变化来改变窗口位置
			case SWT.MouseMove: {
				if (origin != null) {
					EvaluationRoomShell.this.setAlpha(100);
					EvaluationRoomShell.this.setSize(800, 600);
					// Example: a mapped pointer at (500, 300) with origin (40, 10) moves the
					// window to (460, 290); negative results are clamped to 0 so it cannot go past
					// the top or left edge.
					Point p = Display.getDefault().map(shell, null, e.x, e.y);
					int x = p.x - origin.x;
					int y = p.y - origin.y;
					if (x < 0) {
						x = 0;
					}
					if (y < 0) {
						y = 0;
					}
					shell.setMaximized(false);
					EvaluationRoomShell.this.setLocation(x, y);
				}

			}
				break;
			default:

				break;
			}
		}

	}

	/**
	 * Paints one white digit image chosen by the CLabel's data string at the offset given to the
	 * constructor; null data draws the "0" image.
	 */
	class NumPaintListener implements PaintListener {

		private int x;
		private int y;

		public NumPaintListener(int x, int y) {
			this.x = x;
			this.y = y;
		}

		@Override
		public void paintControl(PaintEvent event) {
			// The event source must be a CLabel whose data is a String, or the casts fail.
			String num = (String) ((CLabel) event.getSource()).getData();

			if (num == null) {
				num = "0";
			}

			event.gc.drawImage(imageResolver.loadImage("com.gx.obe.management", "icons/time/white_" + num + ".png"), x,
					y);

			event.gc.dispose();

		}

	}

	/**
	 * Create contents of the shell.
	 */
	protected void createContents() {

		this.setText("评标工具-虚拟评标室");

		// 全屏.
		if (PropertiesUtils.getProperty("evalFullScreen", "00").equals("01")) {
			// Full-screen mode takes the AWT screen size; otherwise the size comes from
			// ScreenUtils minus the taskbar height, the same rule MouseUp uses.
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize(); // 得到屏幕的尺寸
			int w = d.width;
			int h = d.height;

			this.setSize(w, h);
		} else {
			this.setSize(util.getScreenWight(), util.getScreenHight() - util.getTaskBarHight());
		}

		this.setLocation(0, 0);

	}

	/**
	 * SWT throws when Shell is subclassed unless this check is overridden; the empty body allows
	 * this subclass.
	 */
	@Override
	protected void checkSubclass() {
	}

	/**
	 * 重新绘制会议室背景.
	 */
	private void drawMeetingBg() {

		// Composes the whole room into one shell-sized image: the background stretched, a curtain
		// behind the center column, the screen backdrop below the title, an LED strip over the
		// title and video frames beside the boards; the result becomes the shell background.
		Rectangle rectangle = this.getBounds();

		// Only the width and height of the bounds matter here; the shell position does not affect
		// the image.
		org.eclipse.swt.graphics.Image roomBgImage = new org.eclipse.swt.graphics.Image(Display.getDefault(), rectangle);

		roomImage = ResourceManager.getPluginImage("com.gx.obe.management", "icons/room/bg.jpg");

		GC gc = new GC(roomBgImage);

		gc.drawImage(roomImage, 0, 0, roomImage.getBounds().width, roomImage.getBounds().height, 0, 0,
				roomBgImage.getBounds().width, roomBgImage.getBounds().height);

		// ************************************************幕布背景*******************************************//
		Point centerPoint = topCenterComposite.getLocation();

		org.eclipse.swt.graphics.Image backBgImage = ResourceManager.getPluginImage("com.gx.obe.management",
				"icons/room/room_back.png");

		// 绘制幕布.
		gc.drawImage(backBgImage, 0, 0, backBgImage.getBounds().width, backBgImage.getBounds().height, centerPoint.x,
				centerPoint.y, topCenterComposite.getBounds().width, topCenterComposite.getBounds().height + 1);

		// 绘制幕布内容背景.
		org.eclipse.swt.graphics.Image screenImage = ResourceManager.getPluginImage("com.gx.obe.management",
				"icons/room/bg_01.jpg");

		// The backdrop is inset by the grid margins and starts below the title; its height is
		// clamped to 0 for windows so small that margins and title exceed the column height.
		gc.drawImage(screenImage, 0, 0, screenImage.getBounds().width, screenImage.getBounds().height,
				centerPoint.x + topCentGridLayout.marginWidth,
				centerPoint.y + topCentGridLayout.marginHeight + meetingTitleComposite.getBounds().height,
				topCenterComposite.getBounds().width - (topCentGridLayout.marginWidth * 2),
				Math.max((topCenterComposite.getBounds().height - (topCentGridLayout.marginHeight * 2)
						- meetingTitleComposite.getBounds().height), 0));

		// ************************************************绘制灯带*******************************************//
		org.eclipse.swt.graphics.Image ledImage = ResourceManager.getPluginImage("com.gx.obe.management",
				"icons/room/led.png");

		// The title sits inside topCenterComposite, so its origin is mapped into shell coordinates
		// before drawing on the shell background.
		Point titlePoint = Display.getDefault().map(meetingTitleComposite, this, 0, 0);

		// The LED image is drawn in three slices, fixed 20-pixel left and right caps and a
		// stretched middle, so the ends keep their shape at any title width; the middle needs a
		// title wider than 40 pixels.
		gc.drawImage(ledImage, 0, 0, 20, ledImage.getBounds().height, titlePoint.x, titlePoint.y, 20,
				meetingTitleComposite.getBounds().height);

		gc.drawImage(ledImage, 20, 0, ledImage.getBounds().width - 40, ledImage.getBounds().height, titlePoint.x + 20,
				titlePoint.y, meetingTitleComposite.getBounds().width - 40, meetingTitleComposite.getBounds().height);

		gc.drawImage(ledImage, ledImage.getBounds().width - 20, 0, 20, ledImage.getBounds().height,
				titlePoint.x + meetingTitleComposite.getBounds().width - 20, titlePoint.y, 20,
				meetingTitleComposite.getBounds().height);

		// ************************************************绘制视频背景*******************************************//
		// 左侧视频.
		int videoMargin = (int) (160.0 / roomImage.getBounds().width * rectangle.width);

		org.eclipse.swt.graphics.Image videoImage = ResourceManager.getPluginImage("com.gx.obe.management",
				"icons/room/video.png");

		// Frame width scales by the same shell/background ratio as videoMargin, and height keeps
		// the frame's aspect. Example: a 1920-wide background on a 1280-wide shell gives
		// videoMargin = 160/1920*1280 = 106.
		int videoWidth = (int) (rectangle.width * ((double) videoImage.getBounds().width / roomImage.getBounds().width));
		int videoHeight = (int) (videoWidth / ((double) videoImage.getBounds().width / videoImage.getBounds().height));

		// The left frame starts videoMargin pixels left of the left column's right edge, at the
		// column's top.
		gc.drawImage(videoImage, 0, 0, videoImage.getBounds().width, videoImage.getBounds().height,
				leftComposite.getBounds().width - videoMargin, leftComposite.getBounds().y, videoWidth, videoHeight);

		Transform transform = new Transform(Display.getDefault());

		// Scaling x by -1 mirrors the drawing, so the right frame is drawn at a negative x; its
		// right edge lands videoMargin past the right column's left edge, symmetric with the left
		// frame.
		transform.setElements(-1f, 0, 0, 1, 0, 0);

		gc.setTransform(transform);

		// 右侧视频.
		gc.drawImage(videoImage, 0, 0, videoImage.getBounds().width, videoImage.getBounds().height,
				-1 * (rightComposite.getBounds().x + videoMargin), rightComposite.getBounds().y, videoWidth,
				videoHeight);

		transform.dispose();
		transform = new Transform(Display.getDefault());

		gc.setTransform(transform);

		gc.dispose();
		transform.dispose();

		// The new image is installed before the old one is disposed so the shell never refers to a
		// disposed image; zoomBgImage always holds the one in use, which close() releases.
		Image oldBgImage = zoomBgImage;
		zoomBgImage = roomBgImage;
		this.setBackgroundImage(roomBgImage);
		if (oldBgImage != null) {
			oldBgImage.dispose();
		}
	}

	/**
	 * 绘制会议桌.
	 */
	private void drawMeetingTalbe() {
		// Installs paint listeners for both manager seats and the table. They read hasManager, the
		// gender flags and each seat's "expert" data at paint time, so later state changes only
		// need a redraw.
		final org.eclipse.swt.graphics.Image leftManagerMaleImage = imageResolver.loadImage("com.gx.obe.management",
				"icons/room/left_manager_male.png");
		final org.eclipse.swt.graphics.Image leftManagerFemaleImage = imageResolver.loadImage("com.gx.obe.management",
				"icons/room/left_manager_female.png");

		final org.eclipse.swt.graphics.Image leftManagerEmptyImage = imageResolver.loadImage("com.gx.obe.management",
				"icons/room/left_manager_empty.png");
		// 左侧经理席.
		leftManager.addPaintListener(new PaintListener() {

			@Override
			public void paintControl(PaintEvent event) {
				// The seat image is picked from hasManager and managerIsFemale and stretched over
				// the canvas.
				if (hasManager) {
					// 显示经理.
					if (managerIsFemale) {
						// 女.
						event.gc.drawImage(leftManagerFemaleImage, 0, 0, leftManagerFemaleImage.getBounds().width,
								leftManagerFemaleImage.getBounds().height, 0, 0, leftManager.getBounds().width,
								leftManager.getBounds().height);
					} else {
						// 男.
						event.gc.drawImage(leftManagerMaleImage, 0, 0, leftManagerMaleImage.getBounds().width,
								leftManagerMaleImage.getBounds().height, 0, 0, leftManager.getBounds().width,
								leftManager.getBounds().height);
					}
				} else {
					// 没有经理的时候显示空.
					event.gc.drawImage(leftManagerEmptyImage, 0, 0, leftManagerEmptyImage.getBounds().width,
							leftManagerEmptyImage.getBounds().height, 0, 0, leftManager.getBounds().width,
							leftManager.getBounds().height);
				}
			}

		});

		// 右侧项目经理.
		final org.eclipse.swt.graphics.Image rightManagerImage = leftManagerMaleImage;
		// The right seat reuses the left-seat images, mirrored by the transform in its listener.
		final org.eclipse.swt.graphics.Image rightFemaleManagerImage = leftManagerFemaleImage;

		final org.eclipse.swt.graphics.Image rightManagerEmptyImage = leftManagerEmptyImage;

		rightManager.addPaintListener(new PaintListener() {

			@Override
			public void paintControl(PaintEvent event) {
				// 左右反转.
				Transform transform = new Transform(Display.getDefault());

				// With x flipped, drawing at -width places the mirrored image inside the canvas.
				transform.setElements(-1f, 0, 0, 1, 0, 0);

				event.gc.setTransform(transform);

				if (hasManager) {
					// 显示经理.
					if (rightManagerIsFemale) {
						// 女.
						event.gc.drawImage(rightFemaleManagerImage, 0, 0, rightFemaleManagerImage.getBounds().width,
								rightFemaleManagerImage.getBounds().height, -1 * rightManager.getBounds().width, 0,
								rightManager.getBounds().width, rightManager.getBounds().height);
					} else {
						// 男.
						event.gc.drawImage(rightManagerImage, 0, 0, rightManagerImage.getBounds().width,
								rightManagerImage.getBounds().height, -1 * rightManager.getBounds().width, 0,
								rightManager.getBounds().width, rightManager.getBounds().height);
					}
				} else {
					// 没有经理的时候显示空.
					event.gc.drawImage(rightManagerEmptyImage, 0, 0, rightManagerEmptyImage.getBounds().width,
							rightManagerEmptyImage.getBounds().height, -1 * rightManager.getBounds().width, 0,
							rightManager.getBounds().width, rightManager.getBounds().height);
				}
				transform.dispose();
			}

		});

		// 背景.

		if (meetingTableImage == null) {
			// Loaded only when unset, so later calls keep the same image.
			meetingTableImage = ResourceManager.getPluginImage("com.gx.obe.management",
					"icons/room/meeting_table.png");
		}

		final org.eclipse.swt.graphics.Image padInImage = imageResolver.loadImage("com.gx.obe.management",
				"icons/room/pad_in.png");
		final org.eclipse.swt.graphics.Image padOutImage = imageResolver.loadImage("com.gx.obe.management",
				"icons/room/pad_out.png");

		tableBlackborad.addPaintListener(new PaintListener() {

			@Override
			public void paintControl(PaintEvent event) {
				// tableRate (canvas height over image height) scales the fixed offsets 20, 50 and
				// 70 given in table-image pixels.
				event.gc.drawImage(meetingTableImage, 0, 0, meetingTableImage.getBounds().width,
						meetingTableImage.getBounds().height, 0, 0, tableBlackborad.getBounds().width,
						tableBlackborad.getBounds().height);

				// 画专家席内容.
				double tableRate = (double) tableBlackborad.getBounds().height / meetingTableImage.getBounds().height;

				Control[] inChairs = chairsInComposite.getChildren();

				Point tablePoint = tableBlackborad.getLocation();

				for (int i = 0; i < inChairs.length; i++) {
					Canvas chair = (Canvas) inChairs[i];

					// Seats and table share bottomComposite as a coordinate base, so subtracting
					// the table location gives the seat's x inside the table canvas.
					Point point = Display.getDefault().map(chair, bottomComposite, new Point(0, 0));

					int chairX = point.x - tablePoint.x;

					// Pad width scales with the table's drawn width and height keeps the pad's
					// aspect. Example: a 60-wide pad on a 1320-wide table image drawn 880 wide
					// becomes 40 pixels.
					int padWidth = (int) (padInImage.getBounds().width
							* ((double) tableBlackborad.getBounds().width / meetingTableImage.getBounds().width));

					int padHeight = (int) (((double) padWidth * padInImage.getBounds().height)
							/ padInImage.getBounds().width);

					// Each pad is centered under its seat at the top edge of the table canvas.
					event.gc.drawImage(padInImage, 0, 0, padInImage.getBounds().width, padInImage.getBounds().height,
							chairX + (chair.getBounds().width - padWidth) / 2, 0, padWidth, padHeight);

					// 写人名.
					Expert expert = (Expert) chair.getData("expert");

					String userName = null;

					if (expert != null) {
						AuthUser user = expert.getUser();

						userName = user.getUserName();

						if (userName != null) {

							event.gc.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.NORMAL));

							Point textPoint = event.gc.textExtent(userName);

							// The name plate is at least as wide as the pad and grows for longer
							// names.
							int nameWidth = Math.max(textPoint.x + 4, padWidth);

							int y = point.y + (int) (tableRate * 20);

							event.gc.setBackground(SWTResourceManager.getColor(9, 117, 130));

							event.gc.fillRectangle(chairX + (chair.getBounds().width - nameWidth) / 2, y - 1, nameWidth,
									textPoint.y + 2);

							// The seat of the logged-in user (Constants.USER) gets an orange
							// border around its plate.
							if (expert.getUserId() != null && expert.getUserId().equals(Constants.USER.getId())) {
								event.gc.setForeground(SWTResourceManager.getColor(255, 153, 0));

								event.gc.drawRectangle(chairX + (chair.getBounds().width - nameWidth) / 2, y - 1,
										nameWidth, textPoint.y + 2);
							}

							event.gc.setForeground(SWTResourceManager.getColor(255, 255, 255));

							event.gc.drawText(userName, chairX + (chair.getBounds().width - textPoint.x) / 2 + 2, y,
									true);
						}

					}

				}

				// 画工作人员席内容.
				Control[] outChairs = chairsOutComposite.getChildren();

				for (int i = 0; i < outChairs.length; i++) {
					Canvas chair = (Canvas) outChairs[i];

					Point point = Display.getDefault().map(chair, bottomComposite, new Point(0, 0));

					int chairX = point.x - tablePoint.x;

					int padWidth = (int) (padOutImage.getBounds().width
							* ((double) tableBlackborad.getBounds().width / meetingTableImage.getBounds().width));

					int padHeight = (int) (((double) padWidth * padOutImage.getBounds().height)
							/ padOutImage.getBounds().width);

					// Back-row pads are drawn further down, at 50 scaled units.
					event.gc.drawImage(padOutImage, 0, 0, padOutImage.getBounds().width, padOutImage.getBounds().height,
							chairX + (chair.getBounds().width - padWidth) / 2, (int) (tableRate * 50), padWidth,
							padHeight);
				}

				// 显示项目经理.
				String managerName = Messages.ProjectManager;
				// The local managerName above shadows the field and holds a label text, not the
				// manager's name.
				String supervisor = Messages.Supervisor;

				Point textPoint;
				int textWidth;
				int x;
				int y;

				// Both labels appear only when a manager exists: one at x = 20 and one
				// right-aligned 25 pixels from the right edge, both at 70 scaled units.
				if (hasManager) {
					// 左项目经理.
					event.gc.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.NORMAL));

					textPoint = event.gc.textExtent(managerName);

					textWidth = textPoint.x + 4;

					x = 20;

					y = (int) (70 * tableRate);

					event.gc.setBackground(SWTResourceManager.getColor(9, 117, 130));

					event.gc.fillRectangle(x, y - 1, textWidth, textPoint.y + 2);

					event.gc.setForeground(SWTResourceManager.getColor(255, 255, 255));

					event.gc.drawText(managerName, x + 2, y, true);

					// Resets the GC transform to identity before measuring and drawing the second
					// label.
					event.gc.setTransform(null);

					textPoint = event.gc.textExtent(supervisor);

					textWidth = textPoint.x + 4;

					x = tableBlackborad.getBounds().width - 25 - textWidth;

					event.gc.setBackground(SWTResourceManager.getColor(9, 117, 130));

					event.gc.fillRectangle(x, y - 1, textWidth, textPoint.y + 2);

					event.gc.setForeground(SWTResourceManager.getColor(255, 255, 255));

					event.gc.drawText(supervisor, x + 2, y, true);
				}

				event.gc.dispose();
			}
		});

	}

	/**
	 * 刷新椅子数量回调.
	 */
	@Override
	public void refreshChairsCount(int chairsCount, String manager, boolean managerIsFemale,
			boolean rightManagerIsFemale) {

		// Name and gender flags are stored before the early return, so paint uses them on the next
		// redraw; a change in gender alone triggers no redraw here.
		managerName = manager;

		this.managerIsFemale = managerIsFemale;

		this.rightManagerIsFemale = rightManagerIsFemale;

		boolean newHasManager = manager != null && manager.length() > 0;

		// Seats are rebuilt only when the seat count or the presence of a manager changes.
		if (this.chairsCount == chairsCount && this.hasManager == newHasManager) {
			return;
		}

		this.chairsCount = chairsCount;

		this.hasManager = newHasManager;

		final org.eclipse.swt.graphics.Image expertMaleImage = ResourceManager.getPluginImage("com.gx.obe.management",
				"icons/room/expert_male.png");

		final org.eclipse.swt.graphics.Image expertMaleBackImage = ResourceManager.getPluginImage(
				"com.gx.obe.management", "icons/room/expert_male_back.png");

		final org.eclipse.swt.graphics.Image expertFemaleImage = ResourceManager
				.getPluginImage("com.gx.obe.management", "icons/room/expert_female.png");

		final org.eclipse.swt.graphics.Image expertFemaleBackImage = ResourceManager.getPluginImage(
				"com.gx.obe.management", "icons/room/expert_female_back.png");

		final org.eclipse.swt.graphics.Image chairEmptyImage = ResourceManager
				.getPluginImage("com.gx.obe.management", "icons/room/chair_empty.png");

		final org.eclipse.swt.graphics.Image chairEmptyBackImage = ResourceManager.getPluginImage(
				"com.gx.obe.management", "icons/room/chair_empty_back.png");

		// syncExec runs the rebuild on the UI thread and blocks the caller until it finishes, so
		// the callback may come from any thread.
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {

				if (tableBlackborad.isDisposed()) {
					return;
				}

				leftManager.redraw();

				rightManager.redraw();

				// 一半专家.
				int inExpertCount = chairsCount / 2;

				// The front row takes the larger half: 7 seats give 4 front and 3 back; 6 give 3
				// and 3.
				if (chairsCount % 2 != 0) {
					inExpertCount = inExpertCount + 1;
				}

				((GridLayout) chairsInComposite.getLayout()).numColumns = inExpertCount;

				// Seat width is the expert image's aspect times the front row height, used as
				// widthHint so figures keep their proportions.
				int chairWidth = (int) ((double) expertMaleImage.getBounds().width
						/ expertMaleImage.getBounds().height * chairsInComposite.getBounds().height);

				if (!chairsInComposite.isDisposed()) {
					// Old seats are disposed and new ones created with no expert data, so they
					// show as empty until refreshExpert assigns experts again.
					for (Control control : chairsInComposite.getChildren()) {
						control.dispose();
					}

					for (int i = 0; i < inExpertCount; i++) {
						final Canvas chair = new Canvas(chairsInComposite, SWT.TRANSPARENT);
						GridData gridData = new GridData(SWT.CENTER, SWT.FILL, true, true, 1, 1);
						gridData.widthHint = chairWidth;
						chair.setLayoutData(gridData);

						chair.addPaintListener(new PaintListener() {

							@Override
							public void paintControl(PaintEvent event) {
								Expert expert = (Expert) chair.getData("expert");

								String userName = null;

								if (expert != null) {
									AuthUser user = expert.getUser();

									// Gender "0" selects the female figure; any other value or
									// null selects the male one. Figures are inset by 2 pixels on
									// each side.
									if (user.getGender() != null && user.getGender().equals("0")
											&& expertFemaleImage != null) {
										// 女.
										event.gc.drawImage(expertFemaleImage, 0, 0, expertFemaleImage.getBounds().width,
												expertFemaleImage.getBounds().height, 2, 2, chair.getBounds().width - 4,
												chair.getBounds().height - 4);
									} else {
										// 男.
										event.gc.drawImage(expertMaleImage, 0, 0, expertMaleImage.getBounds().width,
												expertMaleImage.getBounds().height, 2, 2, chair.getBounds().width - 4,
												chair.getBounds().height - 4);
									}
								} else {
									event.gc.drawImage(chairEmptyImage, 0, 0, chairEmptyImage.getBounds().width,
											chairEmptyImage.getBounds().height, 2, 2, chair.getBounds().width - 4,
											chair.getBounds().height - 4);
								}

							}
						});

						chair.addMouseListener(new MouseAdapter() {

							@Override
							public void mouseDoubleClick(MouseEvent e) {
								Expert expert = (Expert) chair.getData("expert");
								if (expert != null) {
									AuthUser user = expert.getUser();

									// Double-click opens the expert's video by account, titled
									// with the user name or, if that is null, the account.
									if (user != null && user.getUserAccount() != null) {
										showExpertVideo(user.getUserName() != null ? user.getUserName()
												: user.getUserAccount(), user.getUserAccount());
									}
								}

							}
						});
					}
					chairsInComposite.layout();
				}

				// 一半工作人员和领导.
				if (!chairsOutComposite.isDisposed()) {
					for (Control control : chairsOutComposite.getChildren()) {
						control.dispose();
					}

					// The back row takes the smaller half (floor of the count).
					int outExpertCount = chairsCount / 2;

					((GridLayout) chairsOutComposite.getLayout()).numColumns = outExpertCount;

					chairWidth = (int) ((double) expertMaleBackImage.getBounds().width
							/ expertMaleBackImage.getBounds().height * chairsOutComposite.getBounds().height);

					for (int i = 0; i < outExpertCount; i++) {
						Canvas chair = new Canvas(chairsOutComposite, SWT.TRANSPARENT);

						GridData gridData = new GridData(SWT.CENTER, SWT.FILL, true, true, 1, 1);
						gridData.widthHint = chairWidth;

						chair.setLayoutData(gridData);

						// The seat font is used for the name plate drawn through the paint GC.
						chair.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.NORMAL));

						chair.addPaintListener(new PaintListener() {

							@Override
							public void paintControl(PaintEvent event) {
								Expert expert = (Expert) chair.getData("expert");

								String userName = null;

								boolean showName = false;

								if (expert != null) {
									AuthUser user = expert.getUser();

									userName = user.getUserName();

									// "back" is set while the pointer is over the seat, showing
									// the front-facing figure; otherwise the back view is drawn.
									if (chair.getData("back") != null) {
										// 鼠标悬停时显示正面.

										if (user.getGender() != null && user.getGender().equals("0")
												&& expertFemaleImage != null) {
											// 女.
											event.gc.drawImage(expertFemaleImage, 0, 0,
													expertFemaleImage.getBounds().width,
													expertFemaleImage.getBounds().height, 2, 2,
													chair.getBounds().width - 4, chair.getBounds().height - 4);
										} else {
											// 男.
											event.gc.drawImage(expertMaleImage, 0, 0,
													expertMaleImage.getBounds().width,
													expertMaleImage.getBounds().height, 2, 2,
													chair.getBounds().width - 4, chair.getBounds().height - 4);
										}
									} else {
										if (user.getGender() != null && user.getGender().equals("0")
												&& expertFemaleImage != null) {

											// 女.
											event.gc.drawImage(expertFemaleBackImage, 0, 0,
													expertFemaleBackImage.getBounds().width,
													expertFemaleBackImage.getBounds().height, 2, 2,
													chair.getBounds().width - 4, chair.getBounds().height - 4);
										} else {
											// 男.
											event.gc.drawImage(expertMaleBackImage, 0, 0,
													expertMaleBackImage.getBounds().width,
													expertMaleBackImage.getBounds().height, 2, 2,
													chair.getBounds().width - 4, chair.getBounds().height - 4);
										}
									}

									if (userName != null) {
										Point textPoint = event.gc.textExtent(userName);

										// Plate width is text width plus 4, capped at the seat
										// width and at least half the seat width; y is 130
										// back-image pixels scaled by the seat's height.
										int textWidth = event.gc.textExtent(userName).x + 4;

										if (textWidth > chair.getBounds().width) {
											textWidth = chair.getBounds().width;
										}

										int nameWidth = Math.max(textWidth, (int) (chair.getBounds().width * 0.5));

										int y = (int) (((double) chair.getBounds().height / expertMaleBackImage
												.getBounds().height) * 130);

										event.gc.setBackground(SWTResourceManager.getColor(9, 117, 130));

										event.gc.fillRectangle((chair.getBounds().width - nameWidth) / 2, y - 1,
												nameWidth, textPoint.y + 2);

										if (expert.getUserId() != null
												&& expert.getUserId().equals(Constants.USER.getId())) {
											event.gc.setForeground(SWTResourceManager.getColor(255, 153, 0));

											event.gc.drawRectangle((chair.getBounds().width - nameWidth) / 2, y - 1,
													nameWidth, textPoint.y + 2);
										}

										event.gc.setForeground(SWTResourceManager.getColor(255, 255, 255));

										event.gc.drawText(userName, (chair.getBounds().width - textWidth) / 2 + 2, y,
												true);
									}

								} else {
									event.gc.drawImage(chairEmptyBackImage, 0, 0,
											chairEmptyBackImage.getBounds().width,
											chairEmptyBackImage.getBounds().height, 2, 2, chair.getBounds().width - 4,
											chair.getBounds().height - 4);
								}

							}
						});

						chair.addMouseListener(new MouseAdapter() {

							@Override
							public void mouseDoubleClick(MouseEvent e) {
								Expert expert = (Expert) chair.getData("expert");
								if (expert != null) {
									AuthUser user = expert.getUser();
									if (user != null && user.getUserAccount() != null) {
										showExpertVideo(user.getUserName() != null ? user.getUserName()
												: user.getUserAccount(), user.getUserAccount());
									}
								}

							}
						});

						// Hover only toggles the view for occupied seats; empty seats keep the
						// empty-chair image.
						chair.addMouseTrackListener(new MouseTrackAdapter() {

							@Override
							public void mouseEnter(MouseEvent e) {

								Expert expert = (Expert) chair.getData("expert");

								if (expert != null) {
									chair.setData("back", "1");

									chair.redraw();
								}

							}

							@Override
							public void mouseExit(MouseEvent e) {
								Expert expert = (Expert) chair.getData("expert");

								if (expert != null) {
									chair.setData("back", null);

									chair.redraw();
								}

							}
						});
					}

				}

				// The table is redrawn last so its pads and name plates use the new seat positions
				// after layout.
				chairsOutComposite.layout();

				tableBlackborad.redraw();
			}
		});

	}

	/**
	 * Opens or restores a live video window for an account; the URL is the "livingAddressHead"
	 * value from videoConfig.properties followed by the account, and open windows are looked up by
	 * URL.
	 */
	private void showExpertVideo(String videoName, String account) {

		String videoLiveUrl = "";

		String livingName = account;

		// The properties are loaded on first use; if they cannot be loaded the URL stays empty and
		// the method returns.
		if (videoProperties == null) {
			videoProperties = PropertiesUtils.getProperties("videoConfig.properties");
		}

		if (videoProperties != null) {
			videoLiveUrl = videoProperties.getProperty("livingAddressHead") + livingName;
		}

		if (videoLiveUrl == null || videoLiveUrl.length() == 0) {
			return;
		}

		RtmpVideoWindow rtmpVideoWindow = rtmpVideoWindowMap.get(videoLiveUrl);

		// A window whose shell is still alive is reused: un-minimized, shown and raised.
		if (rtmpVideoWindow != null && rtmpVideoWindow.getShell() != null
				&& !rtmpVideoWindow.getShell().isDisposed()) {

			rtmpVideoWindow.getShell().setMinimized(false);

			rtmpVideoWindow.getShell().setVisible(true);

			rtmpVideoWindow.getShell().open();
		} else {

			// A new window is registered under its URL only for the duration of open() and removed
			// once open() returns.
			rtmpVideoWindow = new RtmpVideoWindow(videoName, videoLiveUrl);

			rtmpVideoWindowMap.put(videoLiveUrl, rtmpVideoWindow);

			rtmpVideoWindow.open();

			rtmpVideoWindowMap.remove(videoLiveUrl);
		}

	}

	/**
	 * 刷新专家列表回调.
	 */
	@Override
	public void refreshExpert(List<Expert> newExpertList) {

		// Experts are assigned by list index: front seats first, then back seats continuing where
		// the front row ended. Example: 4 front, 3 back and 5 experts fill front seats with 0–3,
		// the first back seat with 4, and leave two seats empty.
		expertList = newExpertList;

		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {

				if (!chairsInComposite.isDisposed()) {
					int expertIndex = 0;

					Control[] inChairs = chairsInComposite.getChildren();

					boolean redraw = redrawExpertChair(inChairs, expertIndex);

					expertIndex = expertIndex + inChairs.length;

					Control[] outChairs = chairsOutComposite.getChildren();

					redrawExpertChair(outChairs, expertIndex);

					// Only front-seat changes redraw the table, since their name plates are drawn
					// on it; back-seat changes repaint just those seats.
					if (redraw) {
						tableBlackborad.redraw();
					}
				}

			}
		});

	}

	/**
	 * Sets each seat's "expert" and "ID" data from the list starting at expertIndex, using null
	 * once the list runs out, and returns whether any seat's id changed.
	 */
	private boolean redrawExpertChair(Control[] expertChairs, int expertIndex) {

		boolean redraw = false;

		for (int i = 0; i < expertChairs.length; i++) {
			Canvas chair = (Canvas) expertChairs[i];

			String oldExpertId = (String) chair.getData("ID");

			Expert curExpert = null;

			String curExpertId = null;

			if (expertList != null && expertIndex < expertList.size()) {
				curExpert = expertList.get(expertIndex);

				if (curExpert != null) {
					curExpertId = curExpert.getId();
				}
			}

			// A seat is repainted when its id goes from null to a value, from a value to null, or
			// to a different value; the same id with a new Expert object updates the data without
			// a repaint.
			chair.setData("expert", curExpert);

			chair.setData("ID", curExpertId);

			// 如果前值后值不一样，就重新绘制.
			if (oldExpertId == null) {
				if (curExpertId != null) {
					chair.redraw();

					redraw = true;
				}
			} else if (curExpertId == null || (curExpertId != null && !curExpertId.equals(oldExpertId))) {

				chair.redraw();

				redraw = true;
			}

			expertIndex = expertIndex + 1;
		}

		return redraw;
	}

	/**
	 * 刷新会议时间回调.
	 */
	@Override
	public void refreshMeetingTime(String meetingTimeTitle, Date meetingTime) {
		// Called once a second by the clock thread; syncExec blocks that thread until the redraw
		// request has run.
		this.meetingTimeTitle = meetingTimeTitle;
		// 会议时间.
		this.meetingTime = meetingTime;

		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				if (!leftBlackborad.isDisposed()) {
					leftBlackborad.redraw();
				}

			}
		});
	}

	/**
	 * 绘制左侧黑板标题.
	 * 
	 * @param gc
	 */
	private void drawLeftBlackboardTitle(GC gc) {

		// Any exception is swallowed, so a failure leaves the board with whatever was drawn before
		// it.
		try {
			Rectangle leftBlackboardRectangle = leftBlackborad.getBounds();

			// 标题左边距.
			double leftBlackboardWidth = leftBlackboardRectangle.width * (50 / 900.0);

			// The left margin is 50/900 of the board width; the usable width subtracts that margin
			// and 10 more pixels.
			double rectangleWidth = leftBlackboardRectangle.width - leftBlackboardWidth - 10;

			gc.setFont(SWTResourceManager.getFont("微软雅黑", 25, SWT.BOLD));

			// The first character's extent is the size reference; a fixed one-character sample is
			// measured when the title is empty.
			Point e = gc.textExtent(StringUtils.hasLength(meetingTimeTitle) ? meetingTimeTitle.substring(0, 1) : "郭");

			double maxFontHeight = e.y;

			double maxFongWidth = e.x;

			double totalSize = maxFongWidth;

			// Estimates the row width with each character 90% of the previous one. Example: three
			// characters, the first 30 wide, give 30 + 27 + 24.3 = 81.3.
			for (int i = 1; i < meetingTimeTitle.length(); i++) {
				maxFongWidth = maxFongWidth * 0.90;

				totalSize += maxFongWidth;
			}

			maxFongWidth = e.x;

			double sep = 0;

			// Too wide: the first width is scaled by usable/total so the shrinking row fits.
			// Otherwise the leftover is spread as equal gaps, e.g. 100 usable gives (100 - 81.3)/2
			// = 9.35 between characters.
			if (totalSize > rectangleWidth) {
				double fontRate = maxFongWidth * rectangleWidth / totalSize;

				maxFongWidth = fontRate;

				totalSize = rectangleWidth;
			} else {
				sep = (rectangleWidth - totalSize) / (meetingTimeTitle.length() - 1);
			}

			double x = leftBlackboardWidth + 5;

			Transform transform = new Transform(Display.getDefault());

			// Shear with y' = 0.25x + y, so the row slopes downward to the right, matching the
			// shrinking characters.
			transform.setElements(1f, 0.25f, 0, 1, 0, 0);

			gc.setTransform(transform);

			Color fontColor = SWTResourceManager.getColor(231, 22, 52);

			for (int i = 0; i < meetingTimeTitle.length(); i++) {
				String str = meetingTimeTitle.substring(i, i + 1);

				// Each character is rendered to its own image, stretched into its box, then
				// disposed; width and height shrink by 0.9 per character.
				Image strImage = drawImage(gc, str, 0f, gc.getFont(), fontColor);

				gc.drawImage(strImage, 0, 0, strImage.getBounds().width, strImage.getBounds().height, (int) x,
						(int) ((leftBlackboardRectangle.height / 2 - maxFontHeight) / 2.0), (int) (maxFongWidth),
						(int) maxFontHeight);

				strImage.dispose();

				x += maxFongWidth;
				x += sep;
				maxFongWidth = (maxFongWidth * 0.9);
				maxFontHeight = (maxFontHeight * 0.9);
			}

			transform.dispose();

		} catch (Exception e) {

		}

	}

	/**
	 * 绘制左侧黑板时间.
	 * 
	 * @param gc
	 */
	private void drawLeftBlackboardTime(GC gc) {

		try {
			Rectangle leftBlackboardRectangle = leftBlackborad.getBounds();

			// 标题左边距.
			double leftBlackboardWidth = leftBlackboardRectangle.width * (50 / 900.0);

			double rectangleWidth = leftBlackboardRectangle.width - leftBlackboardWidth - 10;

			Transform transform = new Transform(Display.getDefault());

			// A gentler 0.18 shear than the title, in the same direction.
			transform.setElements(1f, 0.18f, 0, 1, 0, 0);

			gc.setTransform(transform);

			// The red "8" image serves as the size reference for every digit.
			Image numImage = imageResolver.loadImage("com.gx.obe.management", "icons/time/red_8.png");

			double numSize = numImage.getBounds().width;

			double numWidth = numImage.getBounds().width;

			double maxNumHeight = numImage.getBounds().height;

			double maxNumWidth = numImage.getBounds().width;

			// Six digits each 0.95 of the previous plus 10 for the two 5-pixel separators.
			// Example: a 40-wide reference gives about 211.9 + 10 = 221.9.
			for (int i = 1; i < 6; i++) {
				numWidth = numWidth * 0.95;

				numSize += numWidth;
			}

			numSize += 10;

			double vacantSize = 0;

			// Too wide: the first digit width is scaled by usable/total and the height follows
			// from the image aspect stretched by 1.2.
			if (numSize > rectangleWidth) {
				double numRate = maxNumWidth * rectangleWidth / numSize;

				maxNumWidth = numRate;

				maxNumHeight = maxNumWidth * numImage.getBounds().height * 1.20 / numImage.getBounds().width;

				numSize = rectangleWidth;
			} else {
				vacantSize = (rectangleWidth - numSize) / 2.0;
			}

			int borderWidth = (int) (leftBlackboardRectangle.width * (50 / 900.0));

			// Places the digits in the lower half of the board, raised by 72/882 of its height.
			int bottomOffSet = leftBlackboardRectangle.height / 2
					- (int) (leftBlackboardRectangle.height * (72 / 882.0));

			// The row is centered in the space to the right of the border.
			int x = borderWidth + (int) (leftBlackboardRectangle.width - borderWidth - numSize) / 2;

			// Shown as zeros until the first time arrives.
			String meetingTimeStr = "00:00:00";

			if (meetingTime != null) {
				meetingTimeStr = timeFormat.format(meetingTime);
			}

			for (int i = 0; i < meetingTimeStr.length(); i++) {
				String str = meetingTimeStr.substring(i, i + 1);

				Image drawImage = null;

				if (str.equals(":")) {
					drawImage = imageResolver.loadImage("com.gx.obe.management", "icons/time/red_sep.png");
				} else {
					drawImage = imageResolver.loadImage("com.gx.obe.management", "icons/time/red_" + str + ".png");
				}

				if (drawImage != null) {
					// Positions 2 and 5 are the colons of HH:mm:ss, drawn 5 wide without
					// shrinking; digits shrink by 0.95 each, truncated to whole pixels.
					gc.drawImage(drawImage, 0, 0, drawImage.getBounds().width, drawImage.getBounds().height, x,
							bottomOffSet + (int) (leftBlackboardRectangle.height / 2 - maxNumHeight) / 2,
							(i == 2 || i == 5) ? 5 : (int) maxNumWidth, (int) maxNumHeight);
				}

				if (i != 2 && i != 5) {
					x = (int) (x + maxNumWidth);

					maxNumHeight = (int) (maxNumHeight * 0.95);

					maxNumWidth = (int) (maxNumWidth * 0.95);
				} else {
					x += 5;
				}
			}

			transform.dispose();

		} catch (Exception e) {

		}

	}

	/**
	 * 绘制右侧黑板.
	 * 
	 * @param gc
	 */
	private void drawRightBlackboardTitle(GC gc) {
		// Measures with the left board's bounds; the layout gives both boards the same size.
		Rectangle rightBlackboardRectangle = leftBlackborad.getBounds();

		// 标题左边距.
		double rightBorderWidth = rightBlackboardRectangle.width * (50 / 900.0);

		double rectangleWidth = rightBlackboardRectangle.width - rightBorderWidth - 10;

		gc.setFont(SWTResourceManager.getFont("微软雅黑", 25, SWT.BOLD));

		Point e = gc.textExtent(StringUtils.hasLength(countDownTimeTitle) ? meetingTimeTitle.substring(0, 1) : "郭");

		double maxFontHeight = e.y;

		double maxFongWidth = e.x;

		double totalSize = maxFongWidth;

		// Unlike the left title, width and height both shrink here, and the loop leaves them at
		// the last, smallest character; drawing then starts at that size and grows by 1/0.9 per
		// character, mirroring the left board's perspective.
		for (int i = 1; i < countDownTimeTitle.length(); i++) {
			maxFongWidth = maxFongWidth * 0.9;

			maxFontHeight = maxFontHeight * 0.9;

			totalSize += maxFongWidth;
		}

		double strRate = 0;
		double sep = 0;

		// Too wide: sizes are divided by total/usable and the height is recomputed from the
		// reference character's aspect.
		if (totalSize > rectangleWidth) {
			strRate = totalSize / rectangleWidth;

			maxFongWidth = maxFongWidth / strRate;

			totalSize = rectangleWidth;

			maxFontHeight = maxFongWidth / ((double) e.x / e.y);
		} else {
			sep = (rectangleWidth - totalSize) / (countDownTimeTitle.length() - 1);
		}

		double topOffSet = rightBlackboardRectangle.height * (234.0 / 882);
		double x = 5;

		Transform transform = new Transform(Display.getDefault());

		// The opposite shear makes the row rise to the right, and the downward offset of a quarter
		// of the starting height keeps the first character from being pushed up.
		transform.setElements(1f, -0.25f, 0, 1, 0, (float) (maxFontHeight * 0.25));

		gc.setTransform(transform);

		Color fontColor = SWTResourceManager.getColor(231, 22, 52);

		for (int i = 0; i < countDownTimeTitle.length(); i++) {
			String str = countDownTimeTitle.substring(i, i + 1);

			Image strImage = drawImage(gc, str, 0f, gc.getFont(), fontColor);

			// Characters are vertically centered in a band from the top to half the height plus
			// 234/882 of the height.
			gc.drawImage(strImage, 0, 0, strImage.getBounds().width, strImage.getBounds().height, (int) x,
					(int) ((topOffSet + rightBlackboardRectangle.height / 2 - maxFontHeight) / 2.0), (int) (maxFongWidth),
					(int) maxFontHeight);

			strImage.dispose();

			x += maxFongWidth;

			// The int casts truncate each grown size to whole pixels.
			maxFongWidth = (int) (maxFongWidth / 0.9);

			maxFontHeight = (int) (maxFontHeight / 0.9);

			x += sep;
		}

		transform.dispose();

	}

	/**
	 * 绘制右侧时间.
	 * 
	 * @param gc
	 */
	private Image drawRightBlackboardTime(GC gc) {
		// Same layout scheme as the left clock but in int arithmetic, with sizes running from
		// smallest to largest.
		Rectangle rightBlackboardRectangle = rightBlackborad.getBounds();

		Image numImage = imageResolver.loadImage("com.gx.obe.management", "icons/time/red_8.png");

		int numTotalLength = numImage.getBounds().width;

		int firstNumHeight = numImage.getBounds().height;

		int firstNumWidth = numImage.getBounds().width;

		// After the loop the sizes belong to the smallest, sixth digit. Example: a 40-wide
		// reference gives widths 38, 36, 34, 32, 30 and a total of 40 + 38 + 36 + 34 + 32 + 30 +
		// 10 = 220.
		for (int i = 1; i < 6; i++) {
			firstNumHeight = (int) (firstNumHeight * 0.92);

			firstNumWidth = (int) (firstNumWidth * 0.95);

			numTotalLength += firstNumWidth;
		}

		numTotalLength += 10;

		double numRate = 0;

		// If the row is wider than the board minus 10, the smallest digit is scaled down and its
		// height follows from the image aspect stretched by 1.2.
		if (numTotalLength > rightBlackboardRectangle.width - 10) {
			numRate = (double) numTotalLength / (rightBlackboardRectangle.width - 10);

			numTotalLength = rightBlackboardRectangle.width - 10;

			firstNumWidth = (int) (firstNumWidth / numRate);

			firstNumHeight = (int) ((firstNumWidth / ((double) numImage.getBounds().width / numImage.getBounds().height))
					* 1.2);
		}

		// 标题左边距.
		int rightBorderWidth = 0;

		int topOffSet = (int) (rightBlackboardRectangle.height * 0.82 / 2);

		int x = (rightBlackboardRectangle.width - rightBorderWidth - numTotalLength) / 2;

		Transform transform = new Transform(Display.getDefault());

		// Rising shear, offset down by 0.82 of the starting digit height.
		transform.setElements(1f, -0.18f, 0, 1, 0, firstNumHeight * 0.82f);

		gc.setTransform(transform);

		// Separators are drawn 5 wide and do not grow; each digit grows by 1/0.95 in width and
		// 1/0.92 in height.
		for (int i = 0; i < countDownTimeStr.length; i++) {
			String str = countDownTimeStr[i];

			Image drawImage = null;

			if (str.equals(":")) {
				drawImage = imageResolver.loadImage("com.gx.obe.management", "icons/time/red_sep.png");
			} else {
				drawImage = imageResolver.loadImage("com.gx.obe.management", "icons/time/red_" + str + ".png");
			}

			if (drawImage != null) {
				gc.drawImage(drawImage, 0, 0, drawImage.getBounds().width, drawImage.getBounds().height, x,
						topOffSet + (int) (rightBlackboardRectangle.height / 2 - firstNumHeight) / 2,
						(i == 2 || i == 5) ? 5 : firstNumWidth, firstNumHeight);
			}

			if (i != 2 && i != 5) {
				x += firstNumWidth;

				firstNumWidth = (int) (firstNumWidth / 0.95);

				firstNumHeight = (int) (firstNumHeight / 0.92);
			} else {
				x += 5;
			}
		}

		transform.dispose();
		// The return value is always null and the caller ignores it.
		return null;

	}

	/**
	 * 启动动态取时间线程.
	 */
	private void startNowTimeThread() {

		// Set before the thread starts; close() clears it to end the loop.
		showNowTime = true;

		new Thread(new Runnable() {

			@Override
			public void run() {

				// The weekday text is read once and used as the left board title for the whole
				// life of the thread.
				String weak = NowTimeUtils.getWeakDay();

				long millis = NowTimeUtils.getNowDate().getTime();

				Calendar calendar = Calendar.getInstance();

				calendar.setTimeInMillis(millis);

				while (showNowTime) {
					// Time comes from a single starting reading advanced by exactly 1000 ms per
					// loop, not re-read from the time source; an interrupt during sleep is
					// ignored.
					calendar.setTimeInMillis(millis);

					refreshMeetingTime(weak, calendar.getTime());

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					millis += 1000;
				}

			}
		}).start();

	}

	/**
	 * 刷新开展前倒计时回调.
	 */
	@Override
	public void refreshCountDownTime(String countDownTimeTitle, Date countDownTime) {
		this.countDownTimeTitle = countDownTimeTitle;
		this.countDownTime = countDownTime;

		// Every call restarts counting from now toward the new target.
		startCountTimeThread(countDownTime);

		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				if (!rightBlackborad.isDisposed()) {
					rightBlackborad.redraw();
				}
			}
		});
	}

	private void drawRightBlackborad(PaintEvent event) {

		Transform transform = new Transform(Display.getDefault());

		// A fresh Transform is the identity, clearing any transform left on the GC before the
		// title and time set their own.
		event.gc.setTransform(transform);

		event.gc.setFont(SWTResourceManager.getFont("微软雅黑", 25, SWT.BOLD));

		// An empty or null title falls back to the default countdown label.
		if (countDownTimeTitle == null || countDownTimeTitle.length() == 0) {
			countDownTimeTitle = Messages.CountdownOnBoard;
		}

		drawRightBlackboardTitle(event.gc);

		drawRightBlackboardTime(event.gc);

		transform.dispose();

		event.gc.dispose();
	}

	/**
	 * 刷新会议室总人数回调.
	 */
	@Override
	public void refreshPeopleCount(int peopleCount) {
		// Redraws only when the count actually changes.
		if (this.peopleCount != peopleCount) {
			this.peopleCount = peopleCount;

			Display.getDefault().syncExec(new Runnable() {

				@Override
				public void run() {
					if (!bottomComposite.isDisposed()) {
						bottomComposite.redraw();
					}

				}
			});
		}
	}

	/**
	 * 刷会议室标题回调.
	 */
	@Override
	public void refreshMeetingTitle(String meetingTitle) {
		// A null title is ignored and the previous title stays.
		if (meetingTitle == null) {
			return;
		}

		// Only a changed title resets the font size and redraws.
		if (this.meetingTitle == null || !this.meetingTitle.equals(meetingTitle)) {
			this.meetingTitle = meetingTitle;

			// 会议标题字号复原.
			titleFontHeight = 20;

			Display.getDefault().syncExec(new Runnable() {

				@Override
				public void run() {
					if (!meetingTitleComposite.isDisposed()) {
						meetingTitleComposite.redraw();
					}
				}
			});
		}
	}

	private void drawMeetingTitle(GC gc) {

		// The color is set even when there is no title to draw.
		gc.setForeground(SWTResourceManager.getColor(231, 22, 52));

		if (meetingTitle == null || meetingTitle.length() <= 0) {
			return;
		}

		gc.setFont(SWTResourceManager.getFont("微软雅黑", titleFontHeight, SWT.BOLD));

		// Flag 15 combines SWT.DRAW_TRANSPARENT, DRAW_DELIMITER, DRAW_TAB and DRAW_MNEMONIC, so
		// the measured width matches how drawText lays the string out.
		Point e = gc.textExtent(meetingTitle, 15);

		// Shrinks one point at a time until the text fits the width minus 10; titleFontHeight
		// keeps the result across paints until a resize or new title resets it to 20.
		while (e.x > meetingTitleComposite.getBounds().width - 10) {
			titleFontHeight--;
			gc.setFont(SWTResourceManager.getFont("微软雅黑", titleFontHeight, SWT.BOLD));

			e = gc.textExtent(meetingTitle, 15);
		}

		// 会议标题居中显示.
		int x = (meetingTitleComposite.getBounds().width - e.x) / 2;

		int y = (meetingTitleComposite.getBounds().height - e.y) / 2;

		gc.setAlpha(250);

		// 绘制会议标题.
		gc.drawText(meetingTitle, x, y, true);
	}

	/**
	 * Renders a string into a new image sized to its extent in the GC's current font, drawn with
	 * the given font and color; the caller owns and disposes the image.
	 */
	private Image drawImage(GC gc, String string, float rotate, org.eclipse.swt.graphics.Font font,
			org.eclipse.swt.graphics.Color fontColor) {
		// 获取文字的高宽
		org.eclipse.swt.graphics.Point e = gc.textExtent(string);

		// 创建图片
		java.awt.image.BufferedImage bufferedImage = new java.awt.image.BufferedImage(e.x, e.y,
				java.awt.image.BufferedImage.TYPE_INT_RGB);

		PaletteData palette = new PaletteData(0x00, 0x00, 0x00);

		// The BufferedImage is used only to supply a pixel depth for the ImageData.
		ImageData imageData = new ImageData(e.x, e.y, bufferedImage.getColorModel().getPixelSize(), palette);

		// The black pixel value is marked transparent, so only the glyphs show when the image is
		// drawn onto a board.
		imageData.transparentPixel = imageData.palette.getPixel(new RGB(0, 0, 0));

		Image strImage = new Image(Display.getDefault(), imageData);

		GC imageGc = new GC(strImage);

		Transform transform = new Transform(Display.getDefault());

		// A shear is applied only for a non-zero rotate; callers here pass 0, so the transform
		// stays the identity.
		if (rotate != 0) {
			transform.setElements(1f, rotate, 0, 1, 0, 0);
		}

		imageGc.setTransform(transform);

		imageGc.setFont(font);

		imageGc.setForeground(fontColor);

		imageGc.setBackground(fontColor);
		imageGc.drawText(string, 0, 0, true);

		imageGc.dispose();

		transform.dispose();

		return strImage;
	}

	/**
	 * 获取主播区容器.
	 * 
	 * @return
	 */
	@Override
	public org.eclipse.swt.widgets.Composite getLoadParent() {
		// Container handed to outside code for the main content area in the center column.
		return loadComposite;
	}

	/**
	 * 获取操作区容器.
	 * 
	 * @return
	 */
	@Override
	public Composite getOperatorParent() {
		// Container handed to outside code for the bottom operation strip.
		return operatorComposite;
	}

	/**
	 * 刷新操作区.
	 */
	@Override
	public void refreshOperator() {

		// Lays out the strip after outside code has changed its children.
		operatorComposite.layout();
	}

	private void startCountTimeThread(Date countDownTime) {

		// The previous thread is stopped first so only one thread writes countDownTimeStr.
		if (countTimeThread != null) {

			countTimeThread.stop();

			countTimeThread = null;
		}

		countTimeThread = new CountTimeThread(NowTimeUtils.getNowDate(), countDownTime,
				new CountTimeThread.CountTime() {

					Runnable drawRunnable = new Runnable() {

						@Override
						public void run() {
							if (!rightBlackborad.isDisposed()) {
								rightBlackborad.redraw();
							}
						}
					};

					@Override
					public void countTime(long day, long hour, long minute, long second) {

						// More than a day left shows "88" in the hour slots, because a day count
						// does not fit the display.
						if (day > 0) {
							countDownTimeStr[0] = "8";
							countDownTimeStr[1] = "8";
						} else if (hour > 9) {
							// Two-digit values are split into characters, e.g. hour 23 gives "2"
							// and "3"; single digits get a leading "0", e.g. 7 gives "0" and "7".
							// Minutes and seconds follow the same rule.
							countDownTimeStr[0] = String.valueOf(hour).substring(0, 1);
							countDownTimeStr[1] = String.valueOf(hour).substring(1);
						} else {
							countDownTimeStr[0] = "0";
							countDownTimeStr[1] = String.valueOf(hour);
						}

						if (minute > 9) {
							countDownTimeStr[3] = String.valueOf(minute).substring(0, 1);
							countDownTimeStr[4] = String.valueOf(minute).substring(1);
						} else {
							countDownTimeStr[3] = "0";
							countDownTimeStr[4] = String.valueOf(minute);
						}

						if (second > 9) {
							countDownTimeStr[6] = String.valueOf(second).substring(0, 1);
							countDownTimeStr[7] = String.valueOf(second).substring(1);
						} else {
							countDownTimeStr[6] = "0";
							countDownTimeStr[7] = String.valueOf(second);
						}

						// asyncExec lets the counting thread continue without waiting for the UI;
						// the same runnable is reused for every tick.
						Display.getDefault().asyncExec(drawRunnable);

						// At zero the thread stops itself and clears the field, so a later start
						// does not stop it again.
						if (day == 0 && hour == 0 && minute == 0 && second == 0 && countTimeThread != null) {
							countTimeThread.stop();
							countTimeThread = null;
						}

					}
				});

		countTimeThread.start();
	}

	@Override
	public void clearOperator() {

	}

	/**
	 * 退出会议室.
	 */
	@Override
	public void exitMeetingRoom() {

		close();
	}

	@Override
	public void close() {
		// Ends the clock loop, stops the countdown, then releases the background and resolver
		// images before the shell closes.
		showNowTime = false;
		if (countTimeThread != null) {
			countTimeThread.stop();
			countTimeThread = null;
		}
		if (zoomBgImage != null) {
			zoomBgImage.dispose();
		}
		if (decStartTimer != null) {
			decStartTimer.cancel();
		}
		if (decEndTimer != null) {
			decEndTimer.cancel();
		}
		if (imageResolver != null) {
			imageResolver.disposite();
		}
		super.close();
	}
}
