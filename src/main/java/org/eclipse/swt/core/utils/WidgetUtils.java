/*
 * Reads and writes values of Combo and radio Button controls through the setData conventions in
 * the class comment, and shows or hides controls within their layouts. The combo helpers look up
 * per-item data keyed by the index as a string; the radio helpers search a composite and its
 * nested composites child by child.
 */
package org.eclipse.swt.core.utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 下拉框、单选框和控件显示的常用操作。
 * 下拉框约定：第 i 项的值放在 combo.setData(String.valueOf(i), 值)；
 * 单选框约定：值放在 button.setData(值) 或 button.setData(key, 值)。
 */
public class WidgetUtils {

	/**
	 * 下拉框当前选中项的值，未选时返回 null
	 */
	public static Object getComboSelection(Combo combo) {
		int index = combo.getSelectionIndex();
		if (index < 0) {
			return null;
		}
		// Example: selection index 2 reads combo.getData("2"); it is null when no value was stored
		// for that item.
		return combo.getData(String.valueOf(index));
	}

	/**
	 * 选中值为 value 的下拉项（找不到值时按文字匹配，再找不到则清除选择）
	 */
	public static void setComboSelection(Combo combo, String value) {
		int count = combo.getItemCount();
		for (int i = 0; i < count; i++) {
			Object data = combo.getData(String.valueOf(i));
			// Values are compared as strings, so a stored Integer 5 matches "5".
			if (data != null && String.valueOf(data).equals(value)) {
				combo.select(i);
				return;
			}
		}
		// A null value never matches data or text, so it always ends in deselectAll.
		int index = value == null ? -1 : combo.indexOf(value);
		if (index >= 0) {
			combo.select(index);
		} else {
			combo.deselectAll();
		}
	}

	/**
	 * 容器中选中的单选框的值（button.getData()），都未选时返回 null
	 */
	public static Object getRadioVal(Composite composite) {
		return getRadioVal(composite, null);
	}

	/**
	 * 容器中选中的单选框的值（button.getData(key)），都未选时返回 null
	 */
	public static Object getRadioVal(Composite composite, String key) {
		for (Control control : composite.getChildren()) {
			// The first selected radio in child order wins, and it is checked before descending
			// into nested composites.
			if (isRadio(control) && ((Button) control).getSelection()) {
				return key == null ? control.getData() : control.getData(key);
			}
			if (control instanceof Composite && !(control instanceof Button)) {
				Object value = getRadioVal((Composite) control, key);
				// A null from a nested composite, whether none was selected or the selected radio
				// holds no value, lets the search continue in later children.
				if (value != null) {
					return value;
				}
			}
		}
		return null;
	}

	/**
	 * 选中值为 value 的单选框（值取 button.getData()），其余取消
	 */
	public static void setRadioChecked(Composite composite, String value) {
		setRadioChecked(composite, value, null);
	}

	/**
	 * 选中值为 value 的单选框（值取 button.getData(key)），其余取消
	 */
	public static void setRadioChecked(Composite composite, String value, String key) {
		for (Control control : composite.getChildren()) {
			if (isRadio(control)) {
				// Every radio is written, so all non-matching ones are deselected; a null value
				// deselects all.
				Object data = key == null ? control.getData() : control.getData(key);
				((Button) control).setSelection(data != null && String.valueOf(data).equals(value));
			} else if (control instanceof Composite) {
				setRadioChecked((Composite) control, value, key);
			}
		}
	}

	/**
	 * 显示或隐藏控件；隐藏时同时从布局中排除（GridData/RowData 的 exclude），并请求重新布局
	 */
	public static void setControlVisible(Control control, boolean visible) {
		if (control == null || control.isDisposed()) {
			return;
		}
		Object layoutData = control.getLayoutData();
		// Only GridData and RowData have exclude; with other layout data a hidden control still
		// takes its space.
		if (layoutData instanceof GridData) {
			((GridData) layoutData).exclude = !visible;
		} else if (layoutData instanceof RowData) {
			((RowData) layoutData).exclude = !visible;
		}
		control.setVisible(visible);
		// The parent must lay out again for the excluded space to be reclaimed or restored.
		control.requestLayout();
	}

	private static boolean isRadio(Control control) {
		return control instanceof Button && (control.getStyle() & SWT.RADIO) != 0;
	}
}
