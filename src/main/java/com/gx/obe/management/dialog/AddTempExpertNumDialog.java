/*
 * Shows a dialog that asks for a one-digit number of temporary expert accounts and an initial
 * password, and hands both to a callback. The constructor stores the callback and sets the title.
 * createDialogArea builds the form, adds input checks and then calls init, which fills in the
 * default password and sets up the show/hide toggle. Clicking the button runs save, which checks
 * the count and the password fields, calls the callback and closes the shell.
 */
package com.gx.obe.management.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.management.Lisener.AddTempExperCallBack;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.text.MessageFormat;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.listener.VerifyPasswordListener;
import org.eclipse.swt.core.listener.VerifyRequiredListener;
import org.eclipse.swt.core.utils.ValidateUtils;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 添加临时专家号对话框
 */
public class AddTempExpertNumDialog extends EDialog  {
	private Logger LOG = Logger.getLogger(AddTempExpertNumDialog.class);
	private Text text;
	/**
	 * Receives the account count and trimmed password from save; it is used only after both pass
	 * their checks.
	 */
	private AddTempExperCallBack addTempExperCallBack;
	/** 临时号密码文本框 */
	private Text password_text;
	/** 显示/隐藏密码 **/
	private ELink showPassword;
	
	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public AddTempExpertNumDialog(Shell parentShell,AddTempExperCallBack addTempExperCallBack) {
		super(parentShell);

		LogUtils.logClass(AddTempExpertNumDialog.class);
		this.setTitle(Messages.Button_createTempAccount);
		this.addTempExperCallBack=addTempExperCallBack;
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite topContainer = (Composite) super.createDialogArea(parent);
		
		GridLayout gl_topContainer = new GridLayout(1, false);
		gl_topContainer.marginWidth = 15;
		gl_topContainer.marginHeight = 15;
		topContainer.setLayout(gl_topContainer);
		
		Composite composite_1 = new Composite(topContainer, SWT.NONE);
		composite_1.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
		// Three columns: label, field, side widget. Labels and side widgets span two rows, so each
		// separator added after a field drops into the middle column under it and works as that
		// field's underline.
		GridLayout gl_composite_1 = new GridLayout(3, false);
		composite_1.setLayout(gl_composite_1);
		
		Label label_1 = new Label(composite_1, SWT.NONE);
		label_1.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 2));
		label_1.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		label_1.setText(Messages.Account_temp+"：");
		
		text = new Text(composite_1, SWT.CENTER);
		text.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		GridData gd_text = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
		gd_text.widthHint = 40;
		text.setLayoutData(gd_text);
		// A limit of one character keeps the count in the range 1 to 9.
		text.setTextLimit(1);
		
		// 只允许输入数字，且首位不能为0
		text.addVerifyListener(new VerifyListener() {
			
			@Override
			public void verifyText(VerifyEvent e) {
				// A zero typed into an empty field is rejected, so the count cannot start with 0.
				// Deletions arrive with an empty e.text, whose indexOf is 0, so they are still
				// allowed.
				if(text.getText().length()==0&&"0".equals(e.text)){
					e.doit=false;
				}else{
					e.doit="0123456789".indexOf(e.text)>=0;
				}
			}
		});
		
		Label numLabel = new Label(composite_1, SWT.NONE);
		numLabel.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, false, 1, 2));
		
		ESepator label_2 = new ESepator(composite_1, SWT.NONE);
		label_2.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, false, 1, 1));
		label_2.setBackground(ColorConstants.BORDER_LINE_COLOR);
		
		Label label_password = new Label(composite_1, SWT.NONE);
		label_password.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 2));
		label_password.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		label_password.setText(Messages.Initialize_password+"：");
		
		password_text = new Text(composite_1, SWT.CENTER);
		password_text.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		GridData gd_password_text = new GridData(SWT.FILL, SWT.BOTTOM, false, true, 1, 1);
		gd_password_text.widthHint=150;
		password_text.setLayoutData(gd_password_text);
		//不能为空
		password_text.addVerifyListener(new VerifyRequiredListener(password_text, new String[]{MessageFormat.format(Messages.Tips_required, Messages.Initialize_password)}));
		//密码难度
		password_text.addVerifyListener(new VerifyPasswordListener());
		password_text.setTextLimit(20);
		
		//密码显示开关
		showPassword=new ELink(composite_1,SWT.NONE);
		showPassword.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 2));
		showPassword.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseUp(MouseEvent e) {
				showOrHiddenPassword();
			}
			
		});
		// This icon is replaced at once, because init calls showOrHiddenPassword.
		showPassword.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/pwd_hidden.png"));
		
		ESepator sep_password = new ESepator(composite_1, SWT.NONE);
		sep_password.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		sep_password.setBackground(ColorConstants.BORDER_LINE_COLOR);
		
		Label passwordTips=new Label(topContainer,SWT.WRAP);
		passwordTips.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		passwordTips.setText(VerifyPasswordListener.PASSWOR_TIPS);
		passwordTips.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		
		EButton button = new EButton(topContainer,SWT.NONE);
		
		button.setBackground(ColorConstants.SKIN_BG);
		button.setForeground(ColorConstants.SKIN_FOREGROUND);
		button.setActiveBorderColor(ColorConstants.SKIN_ACTIVE_BG);
		button.setActiveBgColor(ColorConstants.SKIN_ACTIVE_BG);
		button.setActiveForeground(ColorConstants.SKIN_ACTIVE_FOREGROUND);
		
		button.setArcWidth(6);
		
		button.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		button.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				save();
			}
		});
		
		button.setText(Messages.Button_ok);
		
		
		init();
		return topContainer;
	}

	private void init() {
		// Uses the "defaultPassword" property and falls back to a built-in value when the property
		// is not set.
		password_text.setText(PropertiesUtils.getProperty("defaultPassword", "123456"));
		// Setting the flag and the '*' echo before the toggle sends it into its masking branch.
		// That clears the flag, so the dialog opens masked with the "view" icon.
		showPassword.setData("HIDE","01");
		password_text.setEchoChar('*');
		showOrHiddenPassword();
	}

	
	
	/*
	 * 显示/隐藏密码
	 */
	private void showOrHiddenPassword(){
		// The "HIDE" data entry is the toggle state: set means the password is visible, null means
		// it is masked. Each click flips it and shows the icon for the opposite action.
		if(showPassword.getData("HIDE")==null){
			showPassword.setData("HIDE","01");
			// The count field was created without a password style, so its echo char is SWT's
			// "none" value, which shows the password as plain text.
			password_text.setEchoChar(text.getEchoChar());
			password_text.redraw();
			showPassword.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/pwd_hidden.png"));
		}else{
			password_text.setEchoChar('*');
			showPassword.setData("HIDE",null);
			showPassword.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/pwd_view.png"));
		}
		
	}
	
	
	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		// The size is fixed in pixels and sized for the form and the tip line below it.
		return new Point(424, 238);
	}

	/**
	 * 保存
	 */
	private void save() {
		String value=text.getText().trim();
		int num=ObjectUtils.getIntValue(value, 0);
		// A count that is not above zero shows a message and leaves the dialog open. For example,
		// "3" becomes 3 and moves on to the password check.
		if(num>0){
			// If the password checks fail, the dialog stays open and the callback is not called.
			if(!ValidateUtils.checkInput(password_text.getParent())) return;
			addTempExperCallBack.addTempExper(num,password_text.getText().trim());
			// The shell is closed only after the callback returns, so an exception in the callback
			// leaves the dialog open.
			getShell().close();	
		}else{
			MessageDialog.openShortMessage("请输入有效的临时账号数！");
		}
	}
	
	
}
