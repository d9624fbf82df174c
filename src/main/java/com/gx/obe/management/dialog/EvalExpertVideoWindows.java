/*
 * Builds a borderless SWT monitoring window with a custom title bar and a scrollable body holding
 * two collapsible sections, each a grid of gray camera placeholder panels. getInstance creates one
 * instance, whose open builds the widgets, calls init to wire handlers, then runs the event loop
 * until the shell is disposed. When the useCamera property is "01", init receives streams on the
 * configured port and embeds each returned Player as an AWT panel in the camera section. Panel
 * heights, column counts and the scroll range are recomputed together after every resize, zoom or
 * toggle.
 */
package com.gx.obe.management.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.tools.video.IVideo;
import com.gx.tools.video.VideoListener;
import com.gx.tools.video.util.VideoEngineUtil;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.media.Player;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.core.widgets.ELabel;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 评标现场监控窗口。
 */
public class EvalExpertVideoWindows {
	
	{
		// Instance initializer, so logClass runs each time an object is built, before any
		// constructor body.
		LogUtils.logClass(EvalExpertVideoWindows.class);
	}
	
	/** 视像服务 */
	private IVideo video;
	
	/** 当前界面的播放器集合 */
	private List<Player> playerList = new ArrayList<Player>();
	
	/**
	 * Static, so one shell is shared by every instance; getInstance returns it and the handlers
	 * wired in init minimize, close and maximize it.
	 */
	protected static Shell shell;
	
	/** 用于保存当前窗口对象实例 */
	private static EvalExpertVideoWindows expertVideoWindows = null;
	
	/** 是否需要清空待评专家Composite */
	private boolean isCleanComposite = true;
	
	/** 滚动Composite */
	private ScrolledComposite scrolledComposite;
	
	/** 滚动内容面板 */
	private Composite contentComposit;
	
	/** 评标室控制信息面板 */
	private Composite evaluationRoomControlComposite;
	
	/** 机位监控信息面板 */
	private Composite machineControlComposite;
	
	/** 最小化按钮 */
	private ELabel minLabel;
	
	/** 关闭按钮 */
	private ELabel closeLabel;
	
	/** 窗口标题 */
	private CLabel titleLabel;
	
	/** 收缩 展开 评标网室控制台 */
	private ELink hideEvalBidRoomControl;
	
	/** 收缩 展开 机位监控 */
	private ELink hideMachineControl;

	/** 日志记录器 */
	private Logger logger = Logger.getLogger(EvalExpertVideoWindows.class);
	
	/**
	 * 获取当前窗口对象实例
	 * @return 当前窗口对象实例
	 */
	public static Shell getInstance() {
		// Lazy single-instance check; the close button's handler sets expertVideoWindows back to
		// null, so after closing that way the next call builds a fresh window.
		if (expertVideoWindows == null) {
			expertVideoWindows = new EvalExpertVideoWindows();
			// open() runs the event loop and does not return until the shell is disposed, so the
			// first call to getInstance returns only after the window has gone away.
			expertVideoWindows.open();
		}
		return shell;
	}
	
	/**
	 * 打开窗口，主要给当前静态创建窗口调用
	 */
	public void open() {
		// open must run on the UI thread, because createContents builds widgets and the loop below
		// dispatches this display's events.
		final Display display = Display.getDefault();
		createContents();
		shell.open();
		shell.layout();
		// Standard SWT loop: readAndDispatch handles one pending event and returns false when the
		// queue is empty, at which point sleep waits for the next event.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}
	
	/**
	 * 创建窗口，并设置窗口属性
	 */
	protected void createContents() {
		// 1，创建窗口，设置必要属性
		shell = new Shell(SWT.NO_TRIM);
		shell.setText("评标现场监控");
		shell.setBackground(ColorConstants.SKIN_BG);
		// INHERIT_FORCE makes every child draw the skin background unless it sets its own colour
		// or image.
		shell.setBackgroundMode(SWT.INHERIT_FORCE);
		// Initial size only; init later maximizes the shell.
		shell.setSize(750, 504);
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 0;
		gl_shell.marginHeight = 0;
		gl_shell.marginWidth = 0;
		shell.setLayout(gl_shell);
		
		// 2，创建标题面板 2列
		Composite composite = new Composite(shell, SWT.NONE);
		GridLayout gl_composite = new GridLayout(2, false);
		gl_composite.marginHeight = 0;
		gl_composite.marginWidth = 0;
		composite.setLayout(gl_composite);
		// Title row: the label takes the spare width, while the minimize and close buttons keep
		// their natural size at the right.
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// 标题显示
		titleLabel = new CLabel(composite, SWT.NONE);
		titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		titleLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		titleLabel.setFont(SWTResourceManager.getFont("楷体_GB2312", 10, SWT.BOLD));
		titleLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/video.png"));
		titleLabel.setText("评标现场监控");
		// 窗口操作面板 2列
		Composite operatorComposite = new Composite(composite, SWT.NONE);
		operatorComposite.setLayout(new GridLayout(2, true));
		// 最小化
		minLabel = new ELabel(operatorComposite, 1026);
		minLabel.setActiveColor(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		minLabel.setRightMargin(5);
		minLabel.setLeftMargin(5);
		minLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		minLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/min.png"));
		// 关闭
		closeLabel = new ELabel(operatorComposite, 1026);
		closeLabel.setActiveColor(SWTResourceManager.getColor(SWT.COLOR_RED));
		closeLabel.setLeftMargin(5);
		closeLabel.setRightMargin(5);
		closeLabel.setAlpha(100);
		closeLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		closeLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/close.png"));
		
		// 3，滚动内容 1列
		Composite composite_1 = new Composite(shell, SWT.NONE);
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout gl_composite_1 = new GridLayout(1, false);
		gl_composite_1.marginBottom = 2;
		gl_composite_1.marginWidth = 2;
		gl_composite_1.marginHeight = 0;
		composite_1.setLayout(gl_composite_1);
		// Vertical scrolling only; with horizontal expansion the content always takes the viewport
		// width, so panel widths follow the window width.
		scrolledComposite = new ScrolledComposite(composite_1, SWT.V_SCROLL);
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		
		contentComposit = new Composite(scrolledComposite, SWT.NONE);//1列
		// contentComposit stacks, top to bottom: the room header, the room panel grid, a
		// separator, the camera header with zoom links, and the camera panel grid.
		GridLayout gl_contentComposit = new GridLayout(1, false);
		gl_contentComposit.verticalSpacing = 0;
		gl_contentComposit.marginHeight = 0;
		gl_contentComposit.marginWidth = 0;
		contentComposit.setLayout(gl_contentComposit);
		contentComposit.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		contentComposit.setBackgroundMode(SWT.INHERIT_FORCE);
		
		// 评标网室控制
		Composite composite_3 = new Composite(contentComposit, SWT.NONE);
		composite_3.setLayout(new GridLayout(2, false));
		composite_3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		composite_3.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/bg_searchBar.png"));
		composite_3.setBackgroundMode(SWT.INHERIT_FORCE);
		CLabel label_1 = new CLabel(composite_3, SWT.NONE);
		label_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		label_1.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/television.png"));
		label_1.setFont(SWTResourceManager.getFont("宋体", 10, SWT.BOLD));
		label_1.setText("评标现场监控");
		// Toggle link for the room section; showEvalBidRoomControl swaps its arrow image to show
		// whether the section is collapsed.
		hideEvalBidRoomControl = new ELink(composite_3, SWT.NONE);
		hideEvalBidRoomControl.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				showEvalBidRoomControl();
			}
		});
		hideEvalBidRoomControl.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/arrow_up.png"));
		hideEvalBidRoomControl.setShowSubLine(false);
		
		evaluationRoomControlComposite = new Composite(contentComposit, SWT.NONE);
		// Three equal columns; the camera section's resize handler rebuilds this grid as a single
		// placeholder each time it fires.
		evaluationRoomControlComposite.setLayout(new GridLayout(3, true));
		evaluationRoomControlComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Static gray placeholder, replaced on the first resize.
		Composite composite_2 = new Composite(evaluationRoomControlComposite, SWT.NONE);
		composite_2.setLayout(new GridLayout(1, false));
		composite_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		composite_2.setBackground(SWTResourceManager.getColor(169, 169, 169));
		CLabel label = new CLabel(composite_2, SWT.NONE);
		label.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/camera_grey.png"));
		label.setFont(SWTResourceManager.getFont("宋体", 12, SWT.NONE));
		label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
		
		Label label_3 = new Label(contentComposit, SWT.NONE | SWT.H_SCROLL | SWT.SEPARATOR);
		label_3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Composite composite_5 = new Composite(contentComposit, SWT.NONE);
		composite_5.setLayout(new GridLayout(4, false));
		composite_5.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		composite_5.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/bg_searchBar.png"));
		composite_5.setBackgroundMode(SWT.INHERIT_FORCE);
		CLabel label_2 = new CLabel(composite_5, SWT.NONE);
		label_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		label_2.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/administrator.png"));
		label_2.setFont(SWTResourceManager.getFont("宋体", 10, SWT.BOLD));
		label_2.setText("评标机位监控");
		// Zoom-out link: reduceSize adds a column, so each video panel gets narrower and shorter.
		ELink reduceLabel = new ELink(composite_5, SWT.NONE);
		reduceLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/view_min.png"));
		reduceLabel.setText("");
		reduceLabel.setShowSubLine(false);
		reduceLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				reduceSize();
			}
			
		});
		// Zoom-in link: addSize removes a column, so each panel gets larger.
		ELink addSizeLabel = new ELink(composite_5, SWT.NONE);
		addSizeLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/view_max.png"));
		addSizeLabel.setText("");
		addSizeLabel.setShowSubLine(false);
		addSizeLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				addSize();
			}
			
		});
		hideMachineControl = new ELink(composite_5, SWT.NONE);
		hideMachineControl.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				showMachineControl();
			}
		});
		hideMachineControl.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/arrow_up.png"));
		hideMachineControl.setShowSubLine(false);
		
		machineControlComposite = new Composite(contentComposit, SWT.NONE);
		// Starts at 3 columns; addSize and reduceSize keep the count between 2 and 4.
		machineControlComposite.setLayout(new GridLayout(3, true));
		machineControlComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	
		Composite composite_4 = new Composite(machineControlComposite, SWT.NONE);
		composite_4.setBackground(SWTResourceManager.getColor(169, 169, 169));
		composite_4.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		composite_4.setLayout(new GridLayout(1, false));
		CLabel label_4 = new CLabel(composite_4, SWT.NONE);
		label_4.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/camera_grey.png"));
		label_4.setFont(SWTResourceManager.getFont("宋体", 12, SWT.NONE));
		label_4.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
		
		scrolledComposite.setContent(contentComposit);
		// The minimum size tells the scrolled composite how tall the content is; without
		// refreshing it after a layout change the scroll bar keeps the old range, so every method
		// that relayouts contentComposit repeats this call.
		scrolledComposite.setMinSize(contentComposit.computeSize(SWT.DEFAULT,	SWT.DEFAULT));
		
		init();
	}
	
	/**
	 * 初始化控件操作事件
	 */
	private void init() {
		// Minimize and close handlers are attached here rather than where the buttons are built.
		minLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				shell.setMinimized(true);
			}
		});
		closeLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Stops the video receiver for the collected players before closing; video is null
				// when the camera property is off, hence the check.
				if (video != null)
					video.closeReceiver(playerList);
				// Clearing the stored instance lets getInstance create a new window next time.
				expertVideoWindows = null;
				shell.close();
			}
		});
		
		// 窗口尺寸变化时，完成当前视频面板的重排
		shell.setMaximized(true);
		// Panel heights depend on the camera section's width, so they are recomputed on each size
		// change of that section.
		machineControlComposite.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				// The room grid is always reset to one placeholder whose height fits the current
				// width.
				createDefaultComposite(evaluationRoomControlComposite);
				// Once players are shown their panels are kept and only resized; before that the
				// placeholder is rebuilt so it also gets the new height.
				if (isCleanComposite == false) {
					int height = getCompositeHeight(machineControlComposite);
					for (Control control : machineControlComposite.getChildren()) {
						// The casts hold because every child here is a Composite created in this
						// class with GridData layout data.
						Composite composite = (Composite) control;
						GridData gd = (GridData) composite.getLayoutData();
						gd.heightHint = height;
					}
					machineControlComposite.layout();
					contentComposit.layout();
					scrolledComposite.setMinSize(contentComposit.computeSize(SWT.DEFAULT, SWT.DEFAULT));
				} else {
					createDefaultComposite(machineControlComposite);
				}
				
			}
		});
		
		// Cleared before receiving so the list holds only players for this window, which
		// closeReceiver later gets.
		playerList.clear();
		// Video reception starts only when useCamera is exactly "01"; a missing property defaults
		// to "00" and leaves video null.
		if (StringUtils.equals("01", PropertiesUtils.getProperty("useCamera", "00"))) {
			// 主设备播放视频
			int TARGET_PORT = Integer.parseInt(PropertiesUtils.getProperty("videoPort","8000"));
			video = VideoEngineUtil.getInstance();
			video.receiveVideo(TARGET_PORT, new VideoListener() {
				@Override
				public void getPlayer(final Player player) {
					playerList.add(player);
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							showPlayerComposite(player);
						}
					});
					
					player.start();
				}
			});
		}
		
		// 默认收缩 评标室控制台 面板
		evaluationRoomControlComposite.setData("hide", "1");
		((GridData) evaluationRoomControlComposite.getLayoutData()).heightHint = 0;
		// Down arrow marks the collapsed state; with the hide marker and zero height hint set just
		// before, this matches what showEvalBidRoomControl does when collapsing, so the first
		// click expands the section.
		hideEvalBidRoomControl.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/arrow_down.png"));
		// Relayout so the zero height takes effect at once.
		contentComposit.layout();
	}
	
	/**
	 * 创建默认的待评专家Composite。
	 */
	private void createDefaultComposite(Composite parent) {
		// 清除原有面板数据
		for (Control control : parent.getChildren()) {
			// Old children are disposed first, so repeated calls never pile up panels.
			control.dispose();
		}

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		GridData gd_composite = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		// Height comes from the parent's current width and column count.
		gd_composite.heightHint = getCompositeHeight(parent);
		composite.setLayoutData(gd_composite);
		
		composite.setBackground(SWTResourceManager.getColor(169, 169, 169));
		CLabel label = new CLabel(composite, SWT.NONE);
		label.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/camera_grey.png"));
		label.setFont(SWTResourceManager.getFont("宋体", 12, SWT.NONE));
		label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));

		parent.layout();
		contentComposit.layout();
		scrolledComposite.setMinSize(contentComposit.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}
	
	/**
	 * 计算面板高度
	 * @param composite
	 * @return 面板高度
	 */
	private int getCompositeHeight(Composite composite) {
		// Gives each panel a 4:3 width-to-height ratio: width is the parent width divided by the
		// column count, less 10 pixels per column; e.g. a 900-pixel parent with 3 columns gives
		// 900/3 - 30 = 270 wide and floor(270 / 1.333...) = 202 high. Before the parent has a
		// size, x is 0 and the result is negative, e.g. -23 for three columns.
		int column = ((GridLayout) composite.getLayout()).numColumns;
		int width = composite.getSize().x / column - column * 2 * 5;
		int height = (int) Math.floor(width / (1.3333333333333333));
		return height;
	}
	
	/**
	 * 点击增大评标机位监控视频面板尺寸事件处理。<br/>
	 * 最大列数为4，最小列数2。
	 */
	private void addSize() {
		// Fewer columns mean wider, taller panels; at the lower bound of 2 the method returns
		// without change.
		int num = ((GridLayout) machineControlComposite.getLayout()).numColumns;
		num--;
		if (num < 2) {
			return;
		}
		((GridLayout) machineControlComposite.getLayout()).numColumns = num;

		// Every child's height hint is refreshed because the new column count changes the width
		// each panel gets.
		int height = getCompositeHeight(machineControlComposite);
		for (Control control : machineControlComposite.getChildren()) {
			Composite composite = (Composite) control;
			GridData gd = (GridData) composite.getLayoutData();
			gd.heightHint = height;
		}
		machineControlComposite.layout();
		contentComposit.layout();
		scrolledComposite.setMinSize(contentComposit.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}
	
	/**
	 * 点击减小评标机位监控视频面板尺寸按钮时的事件处理。<br/>
	 * 最大列数为4，最小列数为2。
	 */
	private void reduceSize() {
		// More columns mean smaller panels; at the upper bound of 4 the method returns without
		// change.
		int num = ((GridLayout) machineControlComposite.getLayout()).numColumns;
		num++;
		if (num > 4) {
			return;
		}
		((GridLayout) machineControlComposite.getLayout()).numColumns = num;
		int height = getCompositeHeight(machineControlComposite);
		for (Control control : machineControlComposite.getChildren()) {
			Composite composite = (Composite) control;
			GridData gd = (GridData) composite.getLayoutData();
			gd.heightHint = height;
		}
		machineControlComposite.layout();
		contentComposit.layout();
		scrolledComposite.setMinSize(contentComposit.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}
	
	/**
	 * 显示Player加载的数据
	 */
	private void showPlayerComposite(Player player) {
		// The first player replaces the gray placeholders; later players are appended after the
		// panels already shown.
		if (isCleanComposite) {
			for (Control control : machineControlComposite.getChildren()) {
				control.dispose();
			}
			isCleanComposite = false;
		}

		// 嵌入AWT组件需要EMBEDDED样式
		Composite composite = new Composite(machineControlComposite, SWT.EMBEDDED);
		// FillLayout with a 1-pixel margin lets the AWT frame fill the panel while a gray border
		// shows around it.
		FillLayout fillLayout = new FillLayout(SWT.HORIZONTAL);
		fillLayout.marginHeight = 1;
		fillLayout.marginWidth = 1;
		composite.setBackground(SWTResourceManager.getColor(169, 169, 169));
		composite.setLayout(fillLayout);
		GridData gd_composite = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gd_composite.heightHint = getCompositeHeight(machineControlComposite);
		composite.setLayoutData(gd_composite);

		// Prefers the video component; when the player has none, its control panel is shown
		// instead.
		Component comp = player.getVisualComponent();
		if (comp == null) {
			comp = player.getControlPanelComponent();
		}

		if (comp != null) {
			// SWT_AWT.new_Frame creates an AWT Frame inside the embedded composite, and adding the
			// player's component to it makes the AWT output render within the SWT window.
			Frame frame = SWT_AWT.new_Frame(composite);
			frame.add(comp);
			composite.layout();
			logger.info("显示Player加载的数据成功!");
		} else {
			// With no component the panel stays as an empty gray cell, but it still takes a grid
			// slot.
			logger.info("显示Player加载的数据失败!");
		}
		machineControlComposite.layout();
		contentComposit.layout();
		scrolledComposite.setMinSize(contentComposit.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}
	
	/**
	 * 显示 收缩 评标室控制面板 。
	 */
	private void showEvalBidRoomControl() {
		// A null hide marker means expanded, so this click collapses the section by setting its
		// height hint to 0.
		if (evaluationRoomControlComposite.getData("hide") == null) {
			evaluationRoomControlComposite.setData("hide", "1");
			((GridData) evaluationRoomControlComposite.getLayoutData()).heightHint = 0;
			hideEvalBidRoomControl.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/arrow_down.png"));
		} else {
			// Layout before computing the size so the preferred height reflects the current
			// children.
			evaluationRoomControlComposite.layout();
			evaluationRoomControlComposite.setData("hide", null);
			((GridData) evaluationRoomControlComposite.getLayoutData()).heightHint = evaluationRoomControlComposite.computeSize(
					SWT.DEFAULT, SWT.DEFAULT).y;
			hideEvalBidRoomControl.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/arrow_up.png"));
		}

		contentComposit.layout();
		scrolledComposite.setMinSize(contentComposit.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}
	
	/**
	 * 显示 收缩 机位监控面板 
	 */
	private void showMachineControl() {
		// Same toggle scheme for the camera section: the marker, height hint and arrow image
		// change together.
		if (machineControlComposite.getData("hide") == null) {
			machineControlComposite.setData("hide", "1");
			((GridData) machineControlComposite.getLayoutData()).heightHint = 0;
			hideMachineControl.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/arrow_down.png"));
		} else {
			machineControlComposite.setData("hide", null);
			((GridData) machineControlComposite.getLayoutData()).heightHint = machineControlComposite.computeSize(
					SWT.DEFAULT, SWT.DEFAULT).y;
			hideMachineControl.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/arrow_up.png"));
		}

		contentComposit.layout();
		scrolledComposite.setMinSize(contentComposit.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}
	
	/**
	 * 测试窗口
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			// Opens a window directly, bypassing getInstance, so expertVideoWindows stays null;
			// used to run the window on its own.
			EvalExpertVideoWindows window = new EvalExpertVideoWindows();
			window.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
