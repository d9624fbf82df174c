/*
 * Helpers that drive SWT pages from a test without blocking it. As a JUnit extension it gives each
 * test a fresh Shell, disposes that shell afterwards and clears leftover short messages; open
 * loads a menu's page into the shell through openPage, which configures the menu's Action with the
 * tender, its parent project and its rules. Static helpers find controls, read KTable and Grid
 * contents, and click buttons, rows and popup items by sending listener events. Modal dialogs are
 * handled by registering onNextShell or answer before the triggering click: a display timer then
 * polls for the new shell and acts on it inside the dialog's own event loop.
 */
package com.gx.obe.management;

import com.gx.obe.TestEnv;
import com.gx.obe.UiEvents;
import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.action.utils.ActionUtil;
import com.gx.obe.components.core.Constants;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.MenuService;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.UserService;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.model.CommonKtableCModel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * 在测试中不阻塞地操作项目页面（同 common.dialog.DialogDriver）：找控件、点图文按钮和链接、
 * 在模态窗口（确认框、编辑框）打开后操作它、读出短消息。
 * 作为测试类的扩展（@RegisterExtension）时，每个测试有自己的窗口，open 在其中打开页面
 */
public class ScreenDriver implements BeforeEachCallback, AfterEachCallback {

	/** 等模态窗口出现的最长时间（毫秒） */
	private static final long WAIT = 10000;

	/** 本测试的窗口：测试前新建，测试后关闭 */
	private Shell shell;

	/** 测试类的实例（连同其扩展）建立时准备测试环境（TestEnv.init），测试类不必再自己准备 */
	public ScreenDriver() {
		TestEnv.init();
	}

	@Override
	public void beforeEach(ExtensionContext context) {
		// Each test gets a new top-level shell, so pages from different tests never share a
		// parent.
		shell = new Shell(Display.getDefault());
	}

	@Override
	public void afterEach(ExtensionContext context) {
		// The test's shell is disposed first, which also disposes its child shells, before
		// leftover short messages are collected.
		shell.dispose();
		takeShortMessages();// 短消息显示到时，不留给下一个测试
	}

	/** 本测试的窗口 */
	public Shell shell() {
		return shell;
	}

	/**
	 * 在本测试的窗口中打开项目（标段）菜单的页面（见 openPage）；页面只在登录后打开，未登录时以管理员登录
	 * @return 装载的页面
	 */
	public Composite open(String menuId, String tenderId) {
		if (Constants.USER == null) {
			// Logs in as admin only when no user is set; a user the test set itself is kept.
			Constants.USER = new UserService().findById("admin");
		}
		return openPage(new Composite(shell, SWT.NONE), menuId, tenderId);
	}

	/**
	 * 像项目工作区那样打开项目（标段）菜单的页面：按菜单（种子数据中的菜单，主键为动作类名）建动作，
	 * 带上项目（标段）、所属项目和规则，装载到 parent 中
	 * @return 装载的页面
	 */
	public static Composite openPage(final Composite parent, String menuId, String tenderId) {
		Menu menu = new MenuService().findById(menuId);
		// The menu URL names the Action class, and getAction builds the action from it.
		Action action = ActionUtil.getAction(menu.getMenuUrl());
		TenderProjectService tenderProjectService = new TenderProjectService();
		TenderProjectEntity tenderProject = tenderProjectService.getTenderProjectInfo(tenderId);
		action.setMenu(menu);
		action.setData("menu", menu);
		// A package, which has a non-null parentId, also gets its parent project; a tender with no
		// parent gets none.
		if (tenderProject.getParentId() != null) {
			action.setParentProject(tenderProjectService.getTenderProjectInfo(tenderProject.getParentId()));
		}
		action.setTenderProject(tenderProject);
		action.setTenderProjectRule(new ProjectRuleService().getProjectRule(tenderId));
		parent.setLayout(new FillLayout());
		// The listener tells the action where to build: onLoad disposes whatever parent already
		// holds, loadComposite lays parent out again, and getParentComposite hands the action this
		// parent.
		action.addActionListener(new ActionListener() {
			@Override
			public void onLoad(Action action) {
				for (Control control : parent.getChildren()) {
					control.dispose();
				}
			}

			@Override
			public void loadComposite(Action action, Composite composite) {
				parent.layout();
			}

			@Override
			public Composite getParentComposite() {
				return parent;
			}
		});
		// After run, parent must hold at least one child, or the return below throws
		// ArrayIndexOutOfBoundsException.
		action.run();
		//像工作区那样有大小
		Shell shell = parent.getShell();
		if (shell.getLayout() == null) {
			shell.setLayout(new FillLayout());
		}
		// The fixed 1000 by 640 size and a deep layout give the controls real bounds, which
		// position-based helpers such as editCell rely on.
		shell.setSize(1000, 640);
		shell.layout(true, true);
		return (Composite) parent.getChildren()[0];
	}

	/**
	 * 在 KTable 的单元格上单击打开编辑框，输入 value（之后保存时表格结束编辑，值交给模型）
	 */
	public static void editCell(KTable table, int col, int row, String value) {
		Rectangle rect;
		try {
			// getCellRect is private in KTable, so it is reached by reflection; any reflective
			// failure becomes an IllegalStateException.
			Method getCellRect = KTable.class.getDeclaredMethod("getCellRect", int.class, int.class);
			getCellRect.setAccessible(true);
			rect = (Rectangle) getCellRect.invoke(table, col, row);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		Event event = new Event();
		event.button = 1;
		// The click hits the cell's centre: a cell at x 100, y 40, 80 wide and 20 high is clicked
		// at (140, 50).
		event.x = rect.x + rect.width / 2;
		event.y = rect.y + rect.height / 2;
		table.notifyListeners(SWT.MouseDown, event);
		table.notifyListeners(SWT.MouseUp, event);
		List<Text> editors = find(table, Text.class);
		// If no Text appears under the table after the click, the cell opened no editor, and the
		// test fails with the cell's column and row.
		if (editors.isEmpty()) {
			throw new AssertionError("单元格不能编辑：" + col + "," + row);
		}
		editors.get(0).setText(value);
	}

	/** KTable 单元格显示的内容 */
	public static String cell(KTable table, int col, int row) {
		try {
			Field model = KTable.class.getDeclaredField("model");
			model.setAccessible(true);
			// Reads the private model field directly; it must be a CommonKtableCModel or the cast
			// fails. Null content is returned as an empty string.
			Object content = ((CommonKtableCModel) model.get(table)).getContentAt(col, row);
			return content == null ? "" : content.toString();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 页面（或窗口）中的第一个表格 */
	public static Grid grid(Composite parent) {
		// Throws IndexOutOfBoundsException when parent holds no Grid.
		return find(parent, Grid.class).get(0);
	}

	/** 表格的各行：每行是 columns 各列的文字，以“|”分隔 */
	public static List<String> rows(Grid grid, int... columns) {
		List<String> rows = new ArrayList<String>();
		// For example, columns 0 and 1 over a row showing 1 and 莫志平 give 1|莫志平; an empty grid
		// gives an empty list.
		for (GridItem item : grid.getItems()) {
			List<String> texts = new ArrayList<String>();
			for (int column : columns) {
				texts.add(item.getText(column));
			}
			rows.add(String.join("|", texts));
		}
		return rows;
	}

	/** 容器中某类型的控件（按界面上的先后） */
	public static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		return UiEvents.find(parent, type);
	}

	/** 点击文字为 text 的图文按钮或链接（ImageButton、EButton、ELink 都是 CLabel） */
	public static void click(Composite parent, String text) {
		UiEvents.click(parent, text);
	}

	/** 在表格中点中一行：button 1 左键，3 右键 */
	public static void clickRow(Grid grid, int index, int button) {
		// The selection is set first, and then a Selection event carrying the item and the mouse
		// button goes to the grid's listeners, since setSelection alone notifies no listener.
		grid.setSelection(index);
		Event event = new Event();
		event.item = grid.getItem(index);
		event.button = button;
		grid.notifyListeners(SWT.Selection, event);
	}

	/** 点击右键菜单（或任一浮动窗口）中文字为 text 的项 */
	public static void clickMenu(String text) {
		for (Shell shell : allShells()) {
			// Only TOOL-style shells count as popups; the first CLabel with exactly this text gets
			// a bare MouseUp and the search stops.
			if (!shell.isDisposed() && (shell.getStyle() & SWT.TOOL) != 0) {
				for (CLabel label : find(shell, CLabel.class)) {
					if (text.equals(label.getText())) {
						label.notifyListeners(SWT.MouseUp, new Event());
						return;
					}
				}
			}
		}
		throw new AssertionError("没有菜单项：" + text);
	}

	/** 窗口中的文字（标签） */
	public static String labels(Shell shell) {
		StringBuilder text = new StringBuilder();
		for (Label label : find(shell, Label.class)) {
			text.append(label.getText());
		}
		return text.toString();
	}

	/** 点击模态窗口（JFace 消息框）中文字为 text 的按钮 */
	public static void press(Shell shell, String text) {
		for (Button button : find(shell, Button.class)) {
			// The first Button with exactly this text gets a Selection event; when none matches,
			// the error includes the window's label text to show which dialog was open.
			if (text.equals(button.getText())) {
				button.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("没有按钮：" + text + "，窗口：" + labels(shell));
	}

	/**
	 * 下一个新打开的窗口出现时对它执行 action（在其模态循环中执行，不阻塞当前测试）。
	 * 在打开窗口的操作之前调用
	 */
	public static void onNextShell(Consumer<Shell> action) {
		final Display display = Display.getDefault();
		// The shells present now are remembered, so only a shell opened after this call can be
		// picked; this is why the call must come before the triggering click.
		final Set<Shell> before = new HashSet<Shell>(allShells());
		// After ten seconds the poll stops rescheduling itself, and action is never run.
		final long deadline = System.currentTimeMillis() + WAIT;
		Runnable poll = new Runnable() {
			/** 已看到的新窗口：下一次仍在时（已打开完）才操作它 */
			private Shell seen;

			@Override
			public void run() {
				for (Shell shell : allShells()) {
					// A candidate is a new, undisposed, visible shell without the TOOL style, so
					// popup menus are ignored. It is acted on only when the same shell is found
					// again on a later tick: for example, it is seen at 20 ms and handled at 70
					// ms.
					if (!before.contains(shell) && !shell.isDisposed() && shell.isVisible()
							&& (shell.getStyle() & SWT.TOOL) == 0) {
						if (shell == seen) {
							action.accept(shell);
							return;
						}
						seen = shell;
					}
				}
				if (System.currentTimeMillis() < deadline) {
					display.timerExec(50, this);
				}
			}
		};
		// timerExec runs the poll on the display thread, so it fires inside whatever event loop is
		// running, including the modal loop of the dialog the click opened.
		display.timerExec(20, poll);
	}

	/**
	 * 接下来依次出现的消息框：记下每个的文字，依次点击 buttons 中的按钮
	 */
	public static void answer(final List<String> messages, final String... buttons) {
		if (buttons.length == 0) {
			return;
		}
		onNextShell(shell -> {
			// The dialog text is recorded first, and the handler for the remaining buttons is
			// registered before the press, so the next snapshot already contains this dialog and
			// any dialog the press opens is caught. For example, buttons 确定 and 是 answer the first
			// dialog with 确定 and the second with 是.
			messages.add(labels(shell));
			answer(messages, Arrays.copyOfRange(buttons, 1, buttons.length));
			press(shell, buttons[0]);
		});
	}

	/** 当前显示的所有短消息（MessageDialog.openShortMessage 的提示框），读出后关闭它们 */
	public static List<String> takeShortMessages() {
		return UiEvents.takeShortMessages();
	}

	/** 处理完界面上积压的事件 */
	public static void flush() {
		Display display = Display.getDefault();
		// Returns as soon as the event queue is empty; it does not wait for events that arrive
		// later, such as timers.
		while (display.readAndDispatch()) {
			// 继续
		}
	}

	/** 界面上所有的窗口（含子窗口） */
	private static List<Shell> allShells() {
		// Lists the display's current shells in a fixed-size list.
		return Arrays.asList(Display.getDefault().getShells());
	}
}
