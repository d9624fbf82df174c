/*
 * A modal dialog collects an expert's name and password for a tender project and shows that
 * project's stage id as read-only text. createDialogArea builds the form, then init fills the
 * stage id, packs and centres the shell. Clicking the validate button checks the inputs and
 * encodes the trimmed password. It then starts a CheckDownExpertThread, handing it a progress
 * MessageViewDialog's callback and the caller's callback, and opens that progress dialog. This
 * dialog closes itself only after the progress dialog's open() returns.
 */
package com.gx.obe.management.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.widget.dialog.MessageViewDialog;
import com.gx.obe.message.Messages;
import com.gx.obe.thread.CheckDownExpertThread;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.StringUtil;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.listener.VerifyEnNameListener;
import org.eclipse.swt.core.listener.VerifyRequiredListener;
import org.eclipse.swt.core.utils.SwtUtils;
import org.eclipse.swt.core.utils.ValidateUtils;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 验证专家的对话框
 *
 */
public class CheckExpertDialog extends EDialog {
	/** 专家姓名输入框 */
	private Text userNameText;
	/** 专家密码输入框 */
	private Text passwordText;
	/** 标包编号输入框 */
	private Text stageIdText;
	/** 验证专家按钮 */
	private EButton saveUserBtn;
	/** 招投标项目 */
	private TenderProjectEntity tenderProjectEntity;
	boolean isNew = true;

	private String expertName;
	private String password;
	private CallBack callback;
	private String idCardString;
	private String resonString;
	/**
	 * Passed unchanged to the validation thread on every attempt, because nothing in this class
	 * reassigns it.
	 */
	private String expertStatus = "00";
	private Composite compContent;
	
	/**
	 * 构造器
	 * 
	 * @param parentShell
	 *            父窗口
	 * @param callback
	 *            回调接口
	 */
	public CheckExpertDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity, CallBack callback) {
		// The callback is only stored here and is never called by this class. It is passed on to
		// the thread, which reports the validation result.
		super(parentShell);
		LogUtils.logClass(CheckExpertDialog.class);
		this.tenderProjectEntity = tenderProjectEntity;
		this.callback = callback;
		setTitle(Messages.Verify_expert_info);
	}

	/**
	 * 生成验证专家对话框
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// The outer layout has zero margins and spacing, so the form, separator and button bar sit
		// flush against the dialog edges.
		Composite content = (Composite) super.createDialogArea(parent);
		content.setBackgroundMode(SWT.INHERIT_FORCE);
		GridLayout gl_content = new GridLayout(1, false);
		gl_content.verticalSpacing = 0;
		gl_content.horizontalSpacing = 0;
		gl_content.marginHeight = 0;
		gl_content.marginWidth = 0;
		content.setLayout(gl_content);

		Composite compAll = new Composite(content, SWT.NONE);
		compAll.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		GridLayout gl_compAll = new GridLayout(1, false);
		gl_compAll.marginHeight = 0;
		gl_compAll.marginWidth = 0;
		compAll.setLayout(gl_compAll);

		// The grid has two columns, a right-aligned label and then its field. The 100 px side
		// margins and the 600 px width hint keep the fields centred in a wide area.
		compContent = new Composite(compAll, SWT.NONE);
		GridLayout gl_compContent = new GridLayout(2, false);
		gl_compContent.verticalSpacing = 30;
		gl_compContent.marginHeight = 50;
		gl_compContent.marginWidth = 100;
		compContent.setLayout(gl_compContent);
		GridData gd_compContent = new GridData(SWT.CENTER, SWT.FILL, true, true, 1, 1);
		gd_compContent.widthHint = 600;
		compContent.setLayoutData(gd_compContent);

		CLabel usLoginAccountLabel = new CLabel(compContent, SWT.NONE);
		usLoginAccountLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		usLoginAccountLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		usLoginAccountLabel.setText(Messages.TenderPackage + Messages.Config_platformCode + " :");

		stageIdText = new Text(compContent, SWT.BORDER);
		stageIdText.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		// The field is disabled, so the stage id can only be shown, not edited. refreshForm fills
		// it once, during init.
		stageIdText.setEnabled(false);
		GridData gd_stageIdText = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_stageIdText.widthHint = 229;
		stageIdText.setLayoutData(gd_stageIdText);

		CLabel userNameLabel = new CLabel(compContent, SWT.NONE);
		userNameLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		userNameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		userNameLabel.setText(Messages.FullName + "：");

		userNameText = new Text(compContent, SWT.BORDER | SWT.SINGLE);
		userNameText.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		// This listener is given the message shown when the name is empty.
		// ValidateUtils.checkInput in saveUserAction runs the actual check when the button is
		// pressed.
		userNameText.addVerifyListener(new VerifyRequiredListener(userNameText, new String[] { "姓名不能为空！" }));
		userNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		userNameText.setTextLimit(20);

		CLabel passwordLabel = new CLabel(compContent, SWT.NONE);
		passwordLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		passwordLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		passwordLabel.setText(Messages.Password + "：");

		passwordText = new Text(compContent, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
		passwordText.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		GridData gd_passwordText = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_passwordText.widthHint = 160;
		passwordText.setLayoutData(gd_passwordText);
		passwordText.setTextLimit(32);
		passwordText.addVerifyListener(new VerifyRequiredListener(passwordText, new String[] { "密码不能为空！" }));
		// Two verify listeners guard the password: it must not be empty and it must pass
		// VerifyEnNameListener's format check. Input is also capped at 32 characters.
		passwordText.addVerifyListener(new VerifyEnNameListener("您输入的密码无效！"));

		ESepator separator = new ESepator(content, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		separator.setBackground(ColorConstants.SEP_LIGHT_COLOR);

		Composite operateComposite = new Composite(content, SWT.NONE);
		operateComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		operateComposite.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/fill_bg.png"));
		GridLayout gl_operateComposite = new GridLayout(2, false);
		operateComposite.setLayout(gl_operateComposite);
		operateComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		saveUserBtn = new EButton(operateComposite, SWT.NONE);
		saveUserBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/save.png"));
		// The action runs on mouse release on the custom EButton, not on an SWT selection event.
		saveUserBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				saveUserAction();
			}
		});
		GridData gd_saveUserBtn = new GridData(SWT.TRAIL, SWT.CENTER, true, false, 1, 1);
		saveUserBtn.setLayoutData(gd_saveUserBtn);
		saveUserBtn.setText(Messages.Button_validateExpert);

		EButton cancel_btn = new EButton(operateComposite, SWT.NONE);
		cancel_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/close.png"));
		cancel_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				cancelAction();
			}
		});
		GridData gd_cancelBtn = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		cancel_btn.setLayoutData(gd_cancelBtn);
		cancel_btn.setText(Messages.Button_close);

		// init must run after stageIdText exists, because refreshForm writes into it.
		init();

		return content;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(494, 320);
	}

	/**
	 * 组件初始化
	 */
	private void init() {
		refreshForm();
		refreshInfo();
		// The shell is packed before it is centred, so SwtUtils centres the shell at its packed
		// size.
		getShell().pack();
		SwtUtils.setCenter(getShell());
	}

	private void refreshInfo() {

	}

	/**
	 * 显示标包编号
	 */
	private void refreshForm() {
		// With no project or a project without an id, the stage field stays empty. A null stage id
		// also leaves it empty, because Text.setText does not accept null.
		if (tenderProjectEntity == null || tenderProjectEntity.getId() == null) {
			return;
		}
		if (tenderProjectEntity.getStageId() != null) {
			stageIdText.setText(tenderProjectEntity.getStageId());
		}
	}

	/**
	 * 校验输入后启动专家验证线程
	 */
	private void saveUserAction() {
		// Each check returns early, with no thread started and the dialog left open, so the user
		// can correct the input.
		if (!ValidateUtils.checkInput(userNameText.getParent())) {
			return;
		}
		if (!ValidateUtils.checkInput(passwordText.getParent())) {
			return;
		}
		this.expertName = userNameText.getText();
		// Only the password is trimmed before encoding; the name is sent exactly as typed. For
		// example, " abc " is encoded as "abc".
		this.password = StringUtil.encodeString(passwordText.getText().trim());

		MessageViewDialog dialog = new MessageViewDialog(getShell(), -1);
		dialog.setTitle(Messages.Button_validateExpert);
		// The thread does the validation off the UI thread. It receives the progress dialog's
		// callback, presumably to update that dialog, and the caller's callback for the final
		// result.
		new CheckDownExpertThread(tenderProjectEntity, expertName, password, idCardString, resonString, expertStatus, dialog.getCallBack(), callback).start();
		// The thread is started before open() is called, so it may already be running while the
		// progress dialog appears.
		dialog.open();
		getShell().close();
	}

	/**
	 * 关闭对话框
	 */
	private void cancelAction() {
		// Closes without notifying the callback, so the caller gets no result when the user
		// cancels.
		getShell().close();
	}
}
