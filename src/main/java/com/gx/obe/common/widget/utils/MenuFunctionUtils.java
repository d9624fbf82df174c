/*
 * Applies a page's function permissions, read from a Menu's parameters, to controls. Pages
 * register (control, code) pairs directly or by scanning a composite's children tagged with
 * FUNCTION_CODE. Each refresh hides controls whose code maps to "02" and disables those mapped to
 * "03". initFunctionAuthority stores the menu that every later refresh reads.
 */
package com.gx.obe.common.widget.utils;

import com.gx.obe.web.entity.auth.Menu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 页面的功能权限：由页面所属菜单的参数（menu_param，如 "DOWNLOAD=02&EDIT=03"）控制功能按钮。
 * 功能代码的值：
 * <ul>
 * <li>"01" 允许：按钮照常显示（页面自己的显示规则不变）；部分功能只有为 "01" 时才提供（页面用 getAuthority 判断）；</li>
 * <li>"02" 禁止：按钮隐藏并从布局中排除；</li>
 * <li>"03" 只读：按钮显示但不可用。</li>
 * </ul>
 * 菜单中没有该功能代码时按钮不受影响。功能权限只收紧不放宽：页面已隐藏或禁用的按钮不会因 "01" 而重新显示。
 */
public class MenuFunctionUtils {

	/** 控件上保存功能代码的键（TitleComposite 加入的按钮用它标出功能代码） */
	public static final String FUNCTION_CODE = "functionCode";

	/** 禁止：隐藏 */
	private static final String DENY = "02";
	/** 只读：显示但不可用 */
	private static final String READ_ONLY = "03";

	private Menu menu;
	/**
	 * Parallel with codeList: entry i of each list forms one pair, so both lists are always added
	 * to and removed from together.
	 */
	private final List<Control> controlList = new ArrayList<Control>();
	private final List<String> codeList = new ArrayList<String>();

	/**
	 * 登记一个受功能权限控制的控件（同一控件可登记多个功能代码，任一禁止即隐藏）。
	 * 在 initFunctionAuthority 之前登记的控件在其中生效，之后登记的在 refreshFunctionAuthority 中生效。
	 */
	public void addFunction(Control control, String functionCode) {
		controlList.add(control);
		codeList.add(functionCode);
	}

	/** 按菜单参数控制已登记的控件 */
	public void initFunctionAuthority(Menu menu) {
		this.menu = menu;
		refreshFunctionAuthority();
	}

	/**
	 * 登记容器中带功能代码的控件（TitleComposite 的功能区），按菜单参数控制全部已登记的控件，再重新布局该容器
	 */
	public void initFunctionAuthority(Menu menu, Composite composite) {
		this.menu = menu;
		if (composite != null && !composite.isDisposed()) {
			for (Control control : composite.getChildren()) {
				Object code = control.getData(FUNCTION_CODE);
				// The duplicate check keeps repeated calls for the same composite from registering
				// a child twice.
				if (code instanceof String && !isAdded(control, (String) code)) {
					addFunction(control, (String) code);
				}
			}
		}
		refreshFunctionAuthority();
		if (composite != null && !composite.isDisposed()) {
			// The relayout lets the composite reflow after buttons have been hidden.
			composite.requestLayout();
		}
	}

	/** 按菜单参数重新控制已登记的控件（已释放的控件不再登记） */
	public void refreshFunctionAuthority() {
		Iterator<Control> controls = controlList.iterator();
		Iterator<String> codes = codeList.iterator();
		// Both iterators advance in step, so removing a disposed control keeps the two lists
		// aligned.
		while (controls.hasNext()) {
			Control control = controls.next();
			String code = codes.next();
			if (control == null || control.isDisposed()) {
				controls.remove();
				codes.remove();
				continue;
			}
			String authority = getAuthority(code);
			// No branch re-shows or re-enables a control, so a later "01" leaves a hidden or
			// disabled control as it is.
			if (DENY.equals(authority)) {
				WidgetUtils.setControlVisible(control, false);
			} else if (READ_ONLY.equals(authority)) {
				control.setEnabled(false);
			}
		}
	}

	/**
	 * 功能代码在菜单参数中的值："01" 允许，"02" 禁止，"03" 只读；没有菜单或菜单中没有该代码时为 null
	 */
	public String getAuthority(String functionCode) {
		if (menu == null || functionCode == null) {
			return null;
		}
		return menu.getParam(functionCode);
	}

	private boolean isAdded(Control control, String functionCode) {
		for (int i = 0; i < controlList.size(); i++) {
			if (controlList.get(i) == control && functionCode.equals(codeList.get(i))) {
				return true;
			}
		}
		return false;
	}
}
