/*
 * Lets the user pick a CA vendor, lists the certificates that vendor's engine reads, and writes
 * the chosen certificate into the user's binding string. One engine is cached in a field:
 * readCertAction creates it from the selected vendor when missing, a vendor change releases it
 * before reading again, and disposing the content area releases it at the end. bindingAction
 * rebuilds the binding string, stores it through a partial update, and only then copies it to the
 * user and redraws the bound list.
 */
package com.gx.obe.common.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.widget.utils.DialogLayoutUtils;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.DictionaryValue;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.service.DictionaryValueService;
import com.gx.obe.web.service.UserService;
import com.gx.tools.ca.CACert;
import com.gx.tools.ca.CAEngineFactory;
import com.gx.tools.ca.ICAEngine;
import com.swtdesigner.ResourceManager;

import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 专家绑定CA：选择CA厂商，读取USB Key中的证书，把选中的证书绑定到专家账号。
 * 绑定信息存于用户的 bindingCa：每个厂商一项“厂商名称_证书序号”，多项以“;”分隔
 */
public class CABindingDialog extends EDialog {

	private AuthUser user;

	private UserService userService = new UserService();

	private Combo caTypeCombo;

	private Grid certGrid;

	/** 已绑定的CA */
	private Label bindingLabel;

	/** 读取证书的结果提示 */
	private Label certTipsLabel;

	/**
	 * Cached between reads; it stays null when the factory gives no engine for the selected
	 * vendor, and releaseEngine releases and clears it.
	 */
	private ICAEngine caEngine;

	public CABindingDialog(Shell parentShell, AuthUser user) {
		super(parentShell);
		this.user = user;
		setTitle(Messages.BiddingCa);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite content = (Composite) super.createDialogArea(parent);
		DialogLayoutUtils.layoutContent(content);
		// Releases the engine whenever the dialog area is disposed, however the dialog closes.
		content.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				releaseEngine();
			}
		});

		//表单三列：名称、内容、“读取证书”；证书表格和提示占满三列
		Composite formComposite = new Composite(content, SWT.NONE);
		GridLayout gl_formComposite = new GridLayout(3, false);
		gl_formComposite.marginWidth = 15;
		gl_formComposite.marginHeight = 10;
		gl_formComposite.verticalSpacing = 8;
		formComposite.setLayout(gl_formComposite);
		formComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		DialogParts.createFormCLabel(formComposite, Messages.Expert);
		Label userNameLabel = new Label(formComposite, SWT.NONE);
		userNameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		userNameLabel.setText(ObjectUtils.getObjString(user.getUserName()) + "（" + ObjectUtils.getObjString(user.getUserAccount()) + "）");

		DialogParts.createFormCLabel(formComposite, "已绑定CA");
		bindingLabel = new Label(formComposite, SWT.WRAP);
		bindingLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		DialogParts.createFormCLabel(formComposite, "CA厂商");
		caTypeCombo = new Combo(formComposite, SWT.READ_ONLY);
		GridData gd_caTypeCombo = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_caTypeCombo.widthHint = 180;
		caTypeCombo.setLayoutData(gd_caTypeCombo);
		caTypeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The cached engine belongs to the previous vendor, so it is released before
				// reading with the new one.
				releaseEngine();
				readCertAction();
			}
		});

		EButton readButton = createOperateButton(formComposite, "读取证书", 100, this::readCertAction);
		readButton.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/refresh.png"));

		certGrid = new Grid(formComposite, SWT.V_SCROLL | SWT.BORDER);
		certGrid.setHeaderVisible(true);
		certGrid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		GridColumn authorColumn = new GridColumn(certGrid, SWT.CENTER);
		authorColumn.setText("证书持有人");
		authorColumn.setWidth(150);
		GridColumn certIdColumn = new GridColumn(certGrid, SWT.CENTER);
		certIdColumn.setText("证书序号");
		certIdColumn.setWidth(290);

		certTipsLabel = new Label(formComposite, SWT.WRAP);
		certTipsLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		certTipsLabel.setForeground(ColorConstants.FONT_RED_COLOR);

		createBottomBar(content, "绑定", "icons/btn/blue/key.png", this::bindingAction);

		// Runs after all widgets exist, since it fills the bound label, the combo and the grid.
		init();
		return content;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(480, 380);
	}

	private void init() {
		refreshBindingLabel();
		// This local string is the configured vendor code used to preselect the combo; it is
		// separate from the engine field.
		String caEngine = PropertiesUtils.getProperty("caEngine", "");
		List<DictionaryValue> caTypeList = new DictionaryValueService().getDictionaryValueList("CA_TYPE");
		for (int i = 0; i < caTypeList.size(); i++) {
			DictionaryValue caType = caTypeList.get(i);
			caTypeCombo.add(caType.getDictValueName(), i);
			// The dictionary code stored under the item index is what the combo selection yields
			// and what the engine factory receives.
			caTypeCombo.setData(String.valueOf(i), caType.getDictValueCode());
		}
		WidgetUtils.setComboSelection(caTypeCombo, caEngine);
		// If the configured vendor is not in the list, the first vendor is chosen; with no vendors
		// the combo stays empty.
		if (caTypeCombo.getSelectionIndex() < 0 && caTypeCombo.getItemCount() > 0) {
			caTypeCombo.select(0);
		}
		readCertAction();
	}

	private void refreshBindingLabel() {
		StringBuilder bindings = new StringBuilder();
		// Each entry splits only at its first underscore into vendor and certificate number.
		// Example: X_111;Y_222 shows X（111） and Y（222） on two lines; an entry without an
		// underscore shows its vendor alone.
		String caKeys = user.getBindingCa();
		if (StringUtils.isNotEmpty(caKeys)) {
			for (String caKey : caKeys.split(";")) {
				if (StringUtils.isNotEmpty(caKey)) {
					String[] caKeyArray = caKey.split("_", 2);
					bindings.append(bindings.length() > 0 ? "\n" : "").append(caKeyArray[0]);
					if (caKeyArray.length > 1) {
						bindings.append("（").append(caKeyArray[1]).append("）");
					}
				}
			}
		}
		bindingLabel.setText(bindings.length() > 0 ? bindings.toString() : Messages.Unbounded + "CA");
		// The wrapped label's height may change, so the form is laid out again.
		bindingLabel.getParent().layout();
	}

	/**
	 * 用所选厂商的CA引擎读取USB Key中的证书
	 */
	private void readCertAction() {
		certGrid.removeAll();
		certTipsLabel.setText("");
		// Reuses the cached engine; a new one is made only on the first read or after a release.
		if (caEngine == null) {
			caEngine = CAEngineFactory.getCaIngine((String) WidgetUtils.getComboSelection(caTypeCombo));
		}
		List<CACert> caCertList = caEngine != null ? caEngine.readCaCertList() : null;
		// No engine, a null list and an empty list all give the same prompt and leave the grid
		// empty.
		if (caCertList == null || caCertList.isEmpty()) {
			certTipsLabel.setText("未检测到证书，请插入您的USB Key");
			return;
		}
		for (CACert cert : caCertList) {
			GridItem gridItem = new GridItem(certGrid, SWT.NONE);
			gridItem.setText(0, ObjectUtils.getObjString(cert.getAuthor()));
			gridItem.setText(1, ObjectUtils.getObjString(cert.getCertId()));
			gridItem.setData("cert", cert);
		}
		// Preselects the first certificate so binding works without an extra click.
		certGrid.setSelection(0);
	}

	/**
	 * 把选中的证书绑定到专家账号：替换该厂商已绑定的证书
	 */
	private void bindingAction() {
		if (certGrid.getSelectionCount() == 0) {
			MessageDialog.openShortMessage("请先读取并选择要绑定的证书！");
			return;
		}
		CACert cert = (CACert) certGrid.getSelection()[0].getData("cert");
		String caTypeName = caTypeCombo.getText();
		StringBuilder caKeys = new StringBuilder();
		if (StringUtils.isNotEmpty(user.getBindingCa())) {
			for (String caKey : user.getBindingCa().split(";")) {
				// Keeps entries of other vendors and drops the one whose part before the first
				// underscore equals the selected vendor name. Example: binding vendor Y with
				// certificate 333 over X_111;Y_222 gives X_111;Y_333.
				if (StringUtils.isNotEmpty(caKey) && !caKey.split("_")[0].equals(caTypeName)) {
					caKeys.append(caKey).append(";");
				}
			}
		}
		caKeys.append(caTypeName).append("_").append(cert.getCertId());
		// Only the id and bindingCa go into the update, and the in-memory user changes only after
		// it succeeds.
		AuthUser bindingUser = new AuthUser();
		bindingUser.setId(user.getId());
		bindingUser.setBindingCa(caKeys.toString());
		if (userService.updateAssignProperty(bindingUser, new String[] { "bindingCa" })) {
			user.setBindingCa(bindingUser.getBindingCa());
			refreshBindingLabel();
			MessageDialog.openShortMessage(Messages.Tips_operateSuccess);
		} else {
			MessageDialog.openError(getShell(), Messages.Dialog_warmTips, Messages.Tips_operateFail);
		}
	}

	private void releaseEngine() {
		if (caEngine != null) {
			caEngine.releaseCa();
			caEngine = null;
		}
	}
}
