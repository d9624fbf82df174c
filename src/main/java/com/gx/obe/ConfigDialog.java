/*
 * Edits the server, login and product settings kept in the PropertiesUtils.CONFIG properties.
 * createDialogArea registers each input in fields under its property key, in screen order, and
 * init then fills every control from PropertiesUtils by that key. saveAction checks the address
 * and the three ports, writes every field back as a property, saves, and closes only on success;
 * the caller reads isSaveSuccess to decide on a restart. Text fields store their trimmed text,
 * checkboxes store "01" or "00", and the one combo maps through PRODUCT_TYPES. setPortInput and
 * checkPort are also used by ProxyConfigDialog.
 */
package com.gx.obe;

import com.gx.obe.common.widget.utils.DialogLayoutUtils;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.message.Messages;
import com.swtdesigner.SWTResourceManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 系统配置：评标服务端的地址与端口、登录时的各项开关、产品类型。保存后须重新启动。
 */
public class ConfigDialog extends EDialog {

	/** 产品类型的取值与名称 */
	private static final String[] PRODUCT_TYPES = { "", "final", "test" };
	/**
	 * This array runs parallel to PRODUCT_TYPES: combo index i shows PRODUCT_TYPE_NAMES[i] and
	 * saves PRODUCT_TYPES[i]. For example, choosing index 2 stores "test".
	 */
	private static final String[] PRODUCT_TYPE_NAMES = { "未设置", "正式版", "测试版" };

	/** 端口类配置项 */
	private static final String[] PORT_KEYS = { "obeWebServerPort", "serverPort", "chatPort" };

	/**
	 * Stays false when the dialog is closed without a successful save.
	 */
	private boolean saveSuccess = false;

	/** 配置项及其输入控件（按界面顺序） */
	private Map<String, Control> fields = new LinkedHashMap<String, Control>();

	public ConfigDialog(Shell parentShell) {
		super(parentShell);
		setTitle(Messages.System + "配置");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		DialogLayoutUtils.layoutContent(container, 5);
		Composite form = DialogLayoutUtils.createFormComposite(container, 2, 25, 8);

		addTitle(form, "评标服务端");
		addText(form, "obeWebServerUrl", "服务端地址：");
		addText(form, "obeWebServerPort", "服务端端口：");
		addText(form, "serverPort", "通讯端口：");
		addText(form, "chatPort", "即时通讯端口：");

		addTitle(form, "登录");
		addCheck(form, "checkNewVersion", "登录时检查新版本");
		addCheck(form, "useCaLogin", "允许CA（USB Key）登录");
		addCheck(form, "verifyEvalMachineManager", "只允许评标室登记过的机器登录");
		addCheck(form, "useMachineLock", "未登记的机器禁止登录（可申请登记）");

		addTitle(form, "产品");
		addText(form, "managementTitle", "产品标题：");
		createFormLabel(form, "产品类型：");
		Combo productTypeCombo = new Combo(form, SWT.READ_ONLY);
		productTypeCombo.setItems(PRODUCT_TYPE_NAMES);
		GridData gd_productTypeCombo = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_productTypeCombo.widthHint = 120;
		productTypeCombo.setLayoutData(gd_productTypeCombo);
		// The combo is registered directly rather than through addText. It is the only Combo in
		// fields, which is why init and saveAction map any Combo through PRODUCT_TYPES without
		// checking its key.
		fields.put("productType", productTypeCombo);
		addCheck(form, "HIDE_CONFIG", "登录窗口隐藏系统配置按钮（Ctrl+G 显示）");

		// The buttons are added to the composite holding the tips bar, not to container, so they
		// share a row area with the restart notice.
		Composite operateComposite = DialogLayoutUtils.createTipsBar(container, 3, 5, "保存后程序将重新启动").getParent();
		EButton saveBtn = createOperateButton(operateComposite, Messages.Button_save, 90, this::saveAction);
		ColorConstants.setSkinColors(saveBtn);
		createOperateButton(operateComposite, Messages.Button_close, 90, () -> getShell().close());

		// init runs after every field has been registered, because it walks fields only once.
		init();
		return container;
	}

	private void addTitle(Composite form, String title) {
		Label titleLabel = new Label(form, SWT.NONE);
		titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		titleLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		titleLabel.setForeground(ColorConstants.SKIN_BG);
		titleLabel.setText(title);
	}

	private void addText(Composite form, String key, String name) {
		createFormLabel(form, name);
		Text text = createFormText(form, SWT.BORDER | SWT.SINGLE, 260);
		// Port fields are those whose key is in PORT_KEYS: obeWebServerPort, serverPort and
		// chatPort.
		if (isPort(key)) {
			setPortInput(text);
		}
		fields.put(key, text);
	}

	/** 端口输入框：最多 5 位，只能输入数字 */
	static void setPortInput(Text text) {
		text.setTextLimit(5);
		text.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				// The check runs on every insertion, including pasted text. Any text containing a
				// non-digit, such as "8a", is rejected whole. Deletions pass, since the pattern
				// also matches no characters.
				e.doit = e.text.matches("[0-9]*");
			}
		});
	}

	/** 有效的端口（1-65535）；无效时提示 */
	static boolean checkPort(String port) {
		// The length check comes first, so blank input is rejected before parseInt. Because
		// setPortInput allows only up to five digits, parseInt cannot overflow. For example,
		// "70000" fails the upper bound and "0" fails the lower bound.
		if (port.length() == 0 || Integer.parseInt(port) < 1 || Integer.parseInt(port) > 65535) {
			MessageDialog.openShortMessage("请输入有效的端口（1-65535）！");
			return false;
		}
		return true;
	}

	private void addCheck(Composite form, String key, String name) {
		// An empty label fills the left column so the checkbox lines up with the input column.
		new Label(form, SWT.NONE);
		Button check = new Button(form, SWT.CHECK);
		check.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		check.setText(name);
		fields.put(key, check);
	}

	private static boolean isPort(String key) {
		for (String portKey : PORT_KEYS) {
			if (portKey.equals(key)) {
				return true;
			}
		}
		return false;
	}

	/** 显示当前的配置 */
	private void init() {
		for (Map.Entry<String, Control> field : fields.entrySet()) {
			String value = PropertiesUtils.getProperty(field.getKey(), "");
			Control control = field.getValue();
			if (control instanceof Text) {
				((Text) control).setText(value);
			} else if (control instanceof Button) {
				((Button) control).setSelection("01".equals(value));
			} else if (control instanceof Combo) {
				// A missing property reads as "", which matches index 0 and shows the first name.
				// A value not listed in PRODUCT_TYPES leaves the combo unselected.
				for (int i = 0; i < PRODUCT_TYPES.length; i++) {
					if (PRODUCT_TYPES[i].equals(value)) {
						((Combo) control).select(i);
					}
				}
			}
		}
	}

	/** 校验并保存配置 */
	private void saveAction() {
		// Only checks that the address is not blank; its format is not checked.
		if (((Text) fields.get("obeWebServerUrl")).getText().trim().length() == 0) {
			MessageDialog.openShortMessage("请输入评标服务端地址！");
			return;
		}
		for (String key : PORT_KEYS) {
			// Stops at the first bad port and focuses it, so errors are reported one at a time in
			// screen order.
			if (!checkPort(((Text) fields.get(key)).getText().trim())) {
				fields.get(key).setFocus();
				return;
			}
		}

		// The loaded properties are changed only for keys held in fields, so other keys, such as
		// the proxy settings, are left as they were loaded.
		Properties properties = PropertiesUtils.getProperties(PropertiesUtils.CONFIG);
		for (Map.Entry<String, Control> field : fields.entrySet()) {
			Control control = field.getValue();
			String value = "";
			if (control instanceof Text) {
				value = ((Text) control).getText().trim();
			} else if (control instanceof Button) {
				value = ((Button) control).getSelection() ? "01" : "00";
			} else if (control instanceof Combo) {
				int index = ((Combo) control).getSelectionIndex();
				// A combo with no selection saves "" rather than indexing the array with -1.
				value = index < 0 ? "" : PRODUCT_TYPES[index];
			}
			properties.setProperty(field.getKey(), value);
		}
		// On failure the dialog stays open with an error, so the edits are not lost.
		saveSuccess = PropertiesUtils.saveProperties(properties);
		if (saveSuccess) {
			getShell().close();
		} else {
			MessageDialog.openError(getShell(), Messages.Tips_saveFail);
		}
	}

	/** 是否保存成功（保存后调用方重新启动程序） */
	public boolean isSaveSuccess() {
		return saveSuccess;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(480, 560);
	}
}
