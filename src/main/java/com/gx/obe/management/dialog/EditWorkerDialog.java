/*
 * Provides a modal form for creating or editing a user who works on a tender project, either as a
 * supervisor (type "00") or as a worker (type "01"). Opening the dialog builds the widgets, then
 * init loads the linked AuthUser and refreshForm fills and locks fields. Saving first writes the
 * AuthUser, then the Worker row that links it to the tender, then the matching role. The check
 * link can instead attach an existing user found by name, and either path hands the worker to the
 * callback and closes the shell.
 */
package com.gx.obe.management.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.business.entity.Worker;
import com.gx.obe.common.dialog.SelectUserCommonDialog;
import com.gx.obe.config.utils.InputStreamUtil;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.http.util.Base64;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.CollectionUtils;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.MD5Utils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.SpellHelper;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.util.utils.UuidUtils;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.UserRoleService;
import com.gx.obe.web.service.UserService;
import com.gx.obe.web.service.WorkerService;
import com.gx.utils.NowTimeUtils;
import com.swtdesigner.ResourceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.ImageResolver;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.listener.VerifyCardIdListener;
import org.eclipse.swt.core.listener.VerifyEnNameListener;
import org.eclipse.swt.core.listener.VerifyPasswordListener;
import org.eclipse.swt.core.listener.VerifyPhoneListener;
import org.eclipse.swt.core.listener.VerifyRequiredListener;
import org.eclipse.swt.core.utils.FileDialogUtils;
import org.eclipse.swt.core.utils.SwtUtils;
import org.eclipse.swt.core.utils.ValidateUtils;
import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The dialog shares the worker and user fields across its actions: refreshForm ensures both are
 * non-null, and the save and check actions later reassign worker to what the service returns.
 */
public class EditWorkerDialog extends EDialog {
	private UserService userService;
	private UserRoleService userRoleService;
	private WorkerService workerService;
	/**
	 * Set from the constructor, replaced by a new Worker in refreshForm when null, and replaced
	 * again by the service result after a save or link.
	 */
	private Worker worker;

	/**
	 * Loaded by id in init for an existing worker. Otherwise refreshForm creates an empty
	 * AuthUser, and a null id on it marks every later step as the create path.
	 */
	private AuthUser user;

	/**
	 * Set only after a new picture loads, so an update writes the avatar column only when the
	 * picture changed.
	 */
	private boolean changeAvatorImage = false;
	
	private ImageResolver imageResolver = new ImageResolver();

	/**
	 * Also supplies the width and height used to scale a stored avatar in refreshForm.
	 */
	private Image defaultAvatorImage;

	
	/**
	 * Holds the two gender radios, whose data values "1" and "0" are read and set through
	 * WidgetUtils.
	 */
	private Composite genderComposite;
	
	private ImageButton userAvatorLabel;
	private Text userNameText;
	private Text passwordText;
	private Text passwordAgainText;
	private Text IDCardText;
	private Text professionalTitleText;
	private Text companyText;
	private Text specialtyText;
	private Text phoneText;
	private Text userAccountText;
	private Text areaCodeText;
	private EButton saveUserBtn;
	
	private TenderProjectEntity tenderProjectEntity;
	
	/**
	 * "00" maps to user type "03", role EVALUATION_MONITOR and monitor type "00". "01" maps to
	 * user type "04" and role EVALUATOIN_WORKER. Any other value sets no user type, no title and
	 * no role.
	 */
	private String workerType;
	private ELink link;
	private ELink createAccountLink;
	
	private Button initialPasswordButton;
	/**
	 * Read from configuration under "defaultPassword", with a built-in fallback when that property
	 * is absent.
	 */
	private final String DEFAULT_PASSWORD = PropertiesUtils.getProperty("defaultPassword", "123456"); 
	
	/**
	 * Only stores the inputs and creates two services. The worker service is created later in
	 * init, so widget actions depend on createDialogArea having run.
	 */
	public EditWorkerDialog(Shell parentShell,TenderProjectEntity tenderProjectEntity,Worker worker,String workerType) {
		super(parentShell);
		LogUtils.logClass(EditWorkerDialog.class);
		this.tenderProjectEntity = tenderProjectEntity;
		this.worker = worker;
		this.workerType = workerType;
		this.userService = new UserService();
		this.userRoleService = new UserRoleService();
	}

	/**
	 * Lays the form out in a three-column grid: label, field, then an avatar column spanning the
	 * first six rows. Action buttons sit below a separator, and init runs last because it fills
	 * widgets that must already exist.
	 */
	@Override
	protected Control createDialogArea(final Composite parent) {
		final Composite content = (Composite) super.createDialogArea(parent);
		content.setBackgroundMode(SWT.INHERIT_FORCE);
		final GridLayout gl_content = new GridLayout(1, false);
		gl_content.verticalSpacing = 0;
		gl_content.horizontalSpacing = 0;
		gl_content.marginHeight = 0;
		gl_content.marginWidth = 0;
		content.setLayout(gl_content);

		final Composite compAll = new Composite(content, SWT.NONE);
		compAll.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		final GridLayout gl_compAll = new GridLayout(1, false);
		gl_compAll.marginHeight = 0;
		gl_compAll.marginWidth = 0;
		compAll.setLayout(gl_compAll);

		final Composite compContent = new Composite(compAll, SWT.NONE);
		// Columns are label, input and avatar, so rows after the avatar span either pad the third
		// cell or span two columns.
		final GridLayout gl_compContent = new GridLayout(3, false);
		gl_compContent.marginWidth = 20;
		compContent.setLayout(gl_compContent);
		compContent.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, true, 1, 1));

		final CLabel userNameLabel = new CLabel(compContent, SWT.NONE);
		userNameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		userNameLabel.setText(Messages.FullName + "：");

		final Composite userNameComposite = new Composite(compContent, SWT.NONE);
		userNameComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		final GridLayout gl_userNameComposite = new GridLayout(2, false);
		gl_userNameComposite.horizontalSpacing = 0;
		gl_userNameComposite.verticalSpacing = 0;
		gl_userNameComposite.marginWidth = 0;
		gl_userNameComposite.marginHeight = 0;
		userNameComposite.setLayout(gl_userNameComposite);

		userNameText = new Text(userNameComposite, SWT.BORDER | SWT.SINGLE);
		userNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Text limits here and below cap typed input only; values set in code through refreshForm
		// are not verified by these listeners.
		userNameText.setTextLimit(20);
		userNameText.addVerifyListener(new VerifyRequiredListener(userNameText,"姓名不能为空！"));

		link = new ELink(userNameComposite, SWT.NONE);
		// Mouse-up triggers a search of existing users by the typed name.
		link.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				queryUserAction();
			}
		});
        link.setText("检测");
        link.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/query.png"));

		final Composite avatarComposite = new Composite(compContent, SWT.NONE);
		final GridLayout gl_avatarComposite = new GridLayout(1, false);
		gl_avatarComposite.marginHeight = 0;
		avatarComposite.setLayout(gl_avatarComposite);
		// Spans six rows so the picture sits beside the name, account, password, confirm, gender
		// and ID card rows.
		final GridData gd_avatarComposite = new GridData(SWT.FILL, SWT.TOP, false, true, 1, 6);
		gd_avatarComposite.widthHint = 150;
		gd_avatarComposite.heightHint = 180;
		avatarComposite.setLayoutData(gd_avatarComposite);

		userAvatorLabel = new ImageButton(avatarComposite, 3072);
		userAvatorLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		userAvatorLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/male_96.png"));
		userAvatorLabel.setBorderColor(ColorConstants.BORDER_LINE_COLOR);

		final EButton uploadAvatarButton = new EButton(avatarComposite, SWT.NONE);
		uploadAvatarButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				uploadUserAvatarAction();
			}
		});
		uploadAvatarButton.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/upload.png"));
		uploadAvatarButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		uploadAvatarButton.setText(Messages.UploadPicture);

		final CLabel usLoginAccountLabel = new CLabel(compContent, SWT.NONE);
		usLoginAccountLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		usLoginAccountLabel.setText(Messages.Account + "：");

		final Composite accountComposite = new Composite(compContent, SWT.NONE);
		accountComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		final GridLayout gl_accountComposite = new GridLayout(2, false);
		gl_accountComposite.marginWidth = 0;
		gl_accountComposite.marginHeight = 0;
		gl_accountComposite.horizontalSpacing = 0;
		gl_accountComposite.verticalSpacing = 0;
		accountComposite.setLayout(gl_accountComposite);

		userAccountText = new Text(accountComposite, SWT.BORDER);
		userAccountText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		userAccountText.setTextLimit(20);
		//校验英文字母和数字
		userAccountText.addVerifyListener(new VerifyEnNameListener());
		userAccountText.addVerifyListener(new VerifyRequiredListener(userAccountText,"账号不能为空！"));

		createAccountLink = new ELink(accountComposite, SWT.NONE);
		createAccountLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				createAccountAction();
			}
		});
        createAccountLink.setText("生成账号");
        createAccountLink.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/pen.png"));

		final CLabel passwordLabel = new CLabel(compContent, SWT.NONE);
		passwordLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		passwordLabel.setText(Messages.Password + "：");

		final Composite passwordComposite = new Composite(compContent, SWT.NONE);
		final GridLayout gl_passwordComposite = new GridLayout(2, false);
		gl_passwordComposite.horizontalSpacing = 0;
		gl_passwordComposite.marginHeight = 0;
		gl_passwordComposite.marginWidth = 0;
		passwordComposite.setLayout(gl_passwordComposite);
		passwordComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		
		passwordText = new Text(passwordComposite, SWT.PASSWORD | SWT.BORDER | SWT.SINGLE);
		passwordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The same 32-character cap applies to the confirm field, so the two can match at full
		// length.
		passwordText.setTextLimit(32);
		passwordText.addVerifyListener(new VerifyRequiredListener(passwordText,MessageFormat.format(Messages.Tips_required, Messages.Password)));
		
		final CLabel passwordAgainLabel = new CLabel(compContent, SWT.NONE);
		passwordAgainLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		passwordAgainLabel.setText(Messages.PasswordConfirm + "：");
		
		passwordAgainText = new Text(compContent, SWT.PASSWORD | SWT.BORDER | SWT.SINGLE);
		passwordAgainText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		passwordAgainText.addVerifyListener(new VerifyRequiredListener(passwordAgainText,"确认密码不能为空！"));
		passwordAgainText.setTextLimit(32);
		
		
		// Sits in the password row's second column, so the checkbox appears to the right of the
		// password input.
		Composite initialPasswordComposite = new Composite(passwordComposite, SWT.NONE);
		GridLayout gl_initialPasswordComposite = new GridLayout(1, false);
		gl_initialPasswordComposite.marginHeight = 0;
		initialPasswordComposite.setLayout(gl_initialPasswordComposite);
		initialPasswordComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
		
		initialPasswordButton = new Button(initialPasswordComposite, SWT.CHECK);
		initialPasswordButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				initialPasswordSelectedAction();
			}
		});
		initialPasswordButton.setText(Messages.DefaultPassword);
		
		
		Label passwordTips = new Label(passwordComposite, SWT.WRAP);
		// Spans both columns of the password row, so the rule text wraps under the input and
		// checkbox.
		GridData gd_passwordTips = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd_passwordTips.widthHint = 300;
		passwordTips.setLayoutData(gd_passwordTips);
		passwordTips.setText(VerifyPasswordListener.PASSWOR_TIPS);
		passwordTips.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		
		final CLabel genderLabel = new CLabel(compContent, SWT.NONE);
		genderLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		genderLabel.setText(Messages.Gender + "：");
		
		genderComposite = new Composite(compContent, SWT.NONE);
		genderComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		GridLayout gl_genderComposite = new GridLayout(2, false);
		gl_genderComposite.marginHeight = 0;
		genderComposite.setLayout(gl_genderComposite);
		
		// Male starts selected, and refreshForm then sets the radio matching user.getGender(); a
		// new user gets "1", which keeps male.
		Button maleButton = new Button(genderComposite, SWT.RADIO);
		maleButton.setSelection(true);
		maleButton.setData("1");
		maleButton.setText(Messages.Male);
		
		Button femaleButton = new Button(genderComposite, SWT.RADIO);
		femaleButton.setData("0");
		femaleButton.setText(Messages.Female);

		final CLabel IDCardLabel = new CLabel(compContent, SWT.NONE);
		IDCardLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		IDCardLabel.setText(Messages.IDCard + "：");
		
		IDCardText = new Text(compContent, SWT.BORDER | SWT.SINGLE);
		IDCardText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		IDCardText.setTextLimit(18);
		IDCardText.addVerifyListener(new VerifyRequiredListener(IDCardText,MessageFormat.format(Messages.Tips_required, Messages.IDCard)));
		// Two listeners run here: one for required input, one for ID card format. Both must pass
		// for the field to validate.
		IDCardText.addVerifyListener(new VerifyCardIdListener(MessageFormat.format(Messages.Tips_pleaseEnterTheCorrect, Messages.IDCard)));

		final CLabel linkerTelLabel = new CLabel(compContent, SWT.NONE);
		linkerTelLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		linkerTelLabel.setText(Messages.LinkerTel + "：");

		phoneText = new Text(compContent, SWT.BORDER | SWT.SINGLE);
		phoneText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		phoneText.setTextLimit(20);
		phoneText.addVerifyListener(new VerifyPhoneListener(MessageFormat.format(Messages.Tips_pleaseEnterTheValid, Messages.LinkerTel)));

		// Empty filler for the third column on the phone row, the first row after the six-row
		// avatar span ends.
		new Label(compContent, SWT.NONE);
		
		final CLabel professionalTitleLabel = new CLabel(compContent, SWT.NONE);
		professionalTitleLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		professionalTitleLabel.setText(Messages.ProfessionalTitle);
		
		professionalTitleText = new Text(compContent, SWT.BORDER | SWT.SINGLE);
		GridData gd_professionalTitleText = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd_professionalTitleText.widthHint = 200;
		professionalTitleText.setLayoutData(gd_professionalTitleText);
		professionalTitleText.setTextLimit(50);

		final CLabel specialtyLabel = new CLabel(compContent, SWT.NONE);
		specialtyLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		specialtyLabel.setText(Messages.Specialty + "：");
		
		specialtyText = new Text(compContent, SWT.BORDER | SWT.SINGLE);
		specialtyText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		specialtyText.setTextLimit(100);

		final CLabel areaCodeLabel = new CLabel(compContent, SWT.NONE);
		areaCodeLabel.setText(Messages.AdministrativeCode);
		
		areaCodeText = new Text(compContent, SWT.BORDER | SWT.SINGLE);
		areaCodeText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		areaCodeText.setTextLimit(50);

		final CLabel companyLabel = new CLabel(compContent, SWT.NONE);
		companyLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		companyLabel.setText(Messages.WorkCompany + "：");
		
		companyText = new Text(compContent, SWT.BORDER | SWT.WRAP | SWT.SINGLE);
		companyText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		companyText.setTextLimit(100);

		// Attached to the outer content rather than the form grid, so it spans the full dialog
		// width.
		final ESepator separator = new ESepator(content, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		separator.setBackground(ColorConstants.SEP_LIGHT_COLOR);

		final Composite operateComposite = new Composite(content, SWT.NONE);
		operateComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		operateComposite.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/fill_bg.png"));
		final GridLayout gl_operateComposite = new GridLayout(2, false);
		operateComposite.setLayout(gl_operateComposite);
		operateComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		saveUserBtn = new EButton(operateComposite, SWT.NONE);
		saveUserBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/save.png"));
		saveUserBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				saveWorkerAction();
			}
		});
		final GridData gd_saveUserBtn = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
		gd_saveUserBtn.widthHint = 90;
		saveUserBtn.setLayoutData(gd_saveUserBtn);
		saveUserBtn.setText(Messages.Button_save);

		final EButton cancelBtn = new EButton(operateComposite, SWT.NONE);
		cancelBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/close.png"));
		cancelBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				cancelAction();
			}
		});
		final GridData gd_cancelBtn = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_cancelBtn.widthHint = 90;
		cancelBtn.setLayoutData(gd_cancelBtn);
		cancelBtn.setText(Messages.Button_close);

		// Must run after every widget above exists, because refreshForm writes to and locks them.
		init();
		
		return content;
	}

	/**
	 * Starting size before init calls pack and centers the shell on the packed size.
	 */
	protected Point getInitialSize() {
		return new Point(542, 474);
	}

	/**
	 * Creates the worker service, loads the linked user only when the worker carries a user id,
	 * then fills the form. The shell is packed and centered after filling so the size fits the
	 * loaded content.
	 */
	private void init() {
		workerService = new WorkerService();
		
		defaultAvatorImage = ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/male_96.png");
		
		// A null worker or one without a user id leaves user null, which refreshForm turns into
		// the new-user path.
		if (worker != null && worker.getUserId() != null) {
			user = userService.findById(worker.getUserId());
		}
		refreshForm();
		getShell().pack();
		
		SwtUtils.setCenter(getShell());
	}
	
	
	/**
	 * When checked, both password fields receive the default password. When unchecked, the fields
	 * are enabled again (the negation of false is true) and the text already in them stays.
	 */
	private void initialPasswordSelectedAction() {
		boolean isDefaultPassword = initialPasswordButton.getSelection();

		if (isDefaultPassword) {
			passwordText.setText(DEFAULT_PASSWORD);
			passwordAgainText.setText(DEFAULT_PASSWORD);
		} else {
			passwordText.setEnabled(!isDefaultPassword);
			passwordAgainText.setEnabled(!isDefaultPassword);
		}
	}
	
	
	/**
	 * Decides between edit and create mode from whether user has an id, then sets the title,
	 * copies the user's values into the fields and shows the stored avatar or the default one.
	 */
	private void refreshForm() {
		if (worker == null) {
			worker = new Worker();
		}
		// Edit mode: name, account and passwords are locked, and the check, generate and
		// default-password controls are hidden, because the update later writes none of those
		// fields.
		if(user != null && user.getId() != null){
			userNameText.setEditable(false);
			userAccountText.setEditable(false);
			passwordText.setEnabled(false);
			passwordAgainText.setEnabled(false);
			WidgetUtils.setControlVisible(link, false);
			WidgetUtils.setControlVisible(createAccountLink, false);
			WidgetUtils.setControlVisible(initialPasswordButton, false);
			
		}else{
			// Create mode: the account field and both links start disabled until the name is long
			// enough.
			passwordText.addVerifyListener(new VerifyRequiredListener(passwordText,MessageFormat.format(Messages.Tips_required, Messages.Password)));
			user = new AuthUser();
			user.setGender("1");
			link.setEnabled(false);
			userAccountText.setEnabled(false);
			createAccountLink.setEnabled(false);

			userNameText.addModifyListener(new ModifyListener() {
				
				@Override
				public void modifyText(ModifyEvent e) {
					// Enables the account controls only for names of two or more characters: "A"
					// (length 1) keeps them disabled, "Ab" (length 2) enables them.
					link.setEnabled(userNameText.getText().length() > 1);
					userAccountText.setEnabled(userNameText.getText().length() > 1);
					createAccountLink.setEnabled(userNameText.getText().length() > 1);
				}
			});
		}
		
		// Title is Add or Modify depending on the user id. The user type is set here on the user
		// object and saved with it on create.
		if ("00".equals(workerType)) {
			user.setUserType("03");
			setTitle((user.getId() == null ? Messages.Button_add : Messages.Button_modify)+ Messages.Supervisor);
		} else if ("01".equals(workerType)) {
			this.setTitle((user.getId() == null ? Messages.Button_add : Messages.Button_modify)+ Messages.Worker);
			user.setUserType("04");
		}

		// getObjString turns null properties into text for the fields. For a new user this also
		// fills the password fields from the empty user.
		userAccountText.setText(ObjectUtils.getObjString(user.getUserAccount()));
		userNameText.setText(ObjectUtils.getObjString(user.getUserName()));
		IDCardText.setText(ObjectUtils.getObjString(user.getUserIdcard()));
		phoneText.setText(ObjectUtils.getObjString(user.getPhone()));
		professionalTitleText.setText(ObjectUtils.getObjString(user.getProfessionalTitle()));
		specialtyText.setText(ObjectUtils.getObjString(user.getSpecialty()));
		areaCodeText.setText(ObjectUtils.getObjString(user.getAreaCode()));
		companyText.setText(ObjectUtils.getObjString(user.getCompany()));
		passwordText.setText(ObjectUtils.getObjString(user.getUserPassword()));
		passwordAgainText.setText(ObjectUtils.getObjString(user.getUserPassword()));
		
		WidgetUtils.setRadioChecked(genderComposite, user.getGender());

		// A stored avatar is Base64-decoded and scaled to the default image's bounds; if decoding
		// yields no image, the default is shown instead.
		Image image = null;
		if (user.getAvatar() != null) {
			image = imageResolver.getImage(Base64.decode(user.getAvatar()));
		}
		if (image != null) {
			userAvatorLabel.setImage(image, defaultAvatorImage.getBounds().width, defaultAvatorImage.getBounds().height);
		} else {
			userAvatorLabel.setImage(defaultAvatorImage);
		}
		// Re-enables saving, since saveWorkerAction returns early while the button is disabled.
		saveUserBtn.setEnabled(true);
	}
	

	/**
	 * Runs validation, writes the user (create or partial update) and then the worker link, and
	 * grants the role. Any failure shows a message and leaves the dialog open.
	 */
	private void saveWorkerAction() {
		saveUserBtn.forceFocus();
		// A disabled button still receives mouse events, so this guard keeps a disabled save from
		// running.
		if (!saveUserBtn.getEnabled()) {
			return;
		}
		// Validates the input controls under the account field's container; if it returns false,
		// nothing is saved.
		if (!ValidateUtils.checkInput(userAccountText.getParent())) {
			return;
		}
		String password = passwordText.getText().trim();
		String account = userAccountText.getText().trim();
		
		// Password rules apply only when creating. In order: the pattern check, then a match with
		// the confirmation, then a refusal when the password equals the account, for example
		// account "abc" with password "abc".
		if (user == null || user.getId() == null) {
			if (!VerifyPasswordListener.matcher(password)) {
				MessageDialog.openWarning(getShell(), VerifyPasswordListener.PASSWOR_TIPS);
				return;
			}
			if (!passwordAgainText.getText().trim().equals(password)) {
				MessageDialog.openWarning(getShell(),Messages.Tips_matchPassword);
				passwordAgainText.setFocus();
				return;
			}
			if(password.equals(account)){
				MessageDialog.openWarning(getShell(), "账号和密码不能相同，请重新输入！");
				return;
			}
		}
		
		// Form values are copied onto user before the uniqueness check, because
		// valAccountAndIdCard reads them from user.
		user.setUserName(userNameText.getText().trim());
		user.setUserAccount(userAccountText.getText().trim());
		user.setUserIdcard(IDCardText.getText().trim());
		// Stores "01" when the default-password box is checked, otherwise "00".
		user.setDefaultPassword(initialPasswordButton.getSelection() ? "01" : "00");
		user.setGender(ObjectUtils.getObjString(WidgetUtils.getRadioVal(genderComposite)));
		user.setSpecialty(specialtyText.getText().trim());
		user.setPhone(phoneText.getText().trim());
		user.setProfessionalTitle(professionalTitleText.getText().trim());
		user.setCompany(companyText.getText().trim());
		user.setAreaCode(areaCodeText.getText().trim());
		
		// Stops before any write if the account or ID card already belongs to another user.
		if(!valAccountAndIdCard()){
			return;
		}

		boolean saveFlag = false;
		// The project id is the tender's parent id when present, else the tender's own id. A
		// sub-tender T under P gets project P and tender T; a top-level tender T gets T for both.
		worker.setProjectId(tenderProjectEntity.getParentId() != null ? tenderProjectEntity.getParentId() : tenderProjectEntity.getId());
		worker.setTenderId(tenderProjectEntity.getId());
		worker.setMemberType(workerType);
		
		if (user.getId() != null) {
			// The update writes only these columns, so the account and password stay as stored for
			// an existing user.
			String[] updateProperties = {"userName","gender","userIdcard","phone","professionalTitle","specialty","areaCode","company"};
			
			// Grows the list from 8 to 9 names, putting "avatar" at index 8, only when a new
			// picture was loaded.
			if(changeAvatorImage){
				String[] newUpdateProperties = new String[updateProperties.length+1];
				newUpdateProperties[updateProperties.length] = "avatar";
				System.arraycopy(updateProperties, 0, newUpdateProperties, 0, updateProperties.length);
				updateProperties = newUpdateProperties;
			}
			
			saveFlag = userService.updateAssignProperty(user, updateProperties);
		} else {
			user.setCreateTime(NowTimeUtils.getNowDate());
			// New users get an MD5 hash of the trimmed password, status "01" and a fresh UUID as
			// id, set before the create call.
			user.setUserPassword(MD5Utils.getMD5String(passwordText.getText().trim()));
			user.setUseStatus("01");
			user.setId( UuidUtils.getUUID() );
			saveFlag = userService.createUserInfo(user) != null;
			// The id is cleared on failure, so a second click still takes the create path instead
			// of updating a missing row.
			if (!saveFlag) {
				user.setId(null);
			}
		}
		
		if (!saveFlag) {
			MessageDialog.openError(getShell(), Messages.Dialog_warmTips, Messages.Tips_saveFail);
			return;
		}
		
		worker.setUser(user);
		worker.setMemberType(workerType);
		worker.setTenderId(tenderProjectEntity.getId());
		worker.setUserId(user.getId());
		if ("00".equals(workerType)) {
			worker.setMonitorType("00");
		}

		// The service result replaces worker. A null id afterwards leads to an insert under a new
		// UUID, where a zero row count counts as failure and clears the id again.
		worker = workerService.saveOrUpdateReturn(worker);
		if (worker.getId() == null) {
			worker.setId( UuidUtils.getUUID() );
			saveFlag = workerService.insert(worker) > 0;
			if (!saveFlag) {
				worker.setId(null);
			}
		} else {
			// A worker that came back with an id is saved through saveOrUpdate, and its boolean
			// decides success.
			saveFlag = workerService.saveOrUpdate(worker);
		}

		if (!saveFlag) {
			MessageDialog.openError(getShell(), Messages.Dialog_warmTips, Messages.Tips_saveFail);
			return;
		}

		// The role is granted only after both the user and the worker are saved, and uses the same
		// type codes as the title and user type.
		if ("00".equals(workerType)) {
			userRoleService.initUserRole(user.getId(), "EVALUATION_MONITOR");
		} else if ("01".equals(workerType)) {
			userRoleService.initUserRole(user.getId(), "EVALUATOIN_WORKER");
		}


		// The caller receives the saved worker before the shell closes. Without a callback the
		// dialog just closes.
		if(getCallBack() != null){
			getCallBack().callBackObject(worker);
		}
		getShell().close();
	}
	
	/**
	 * Lets the user pick one image file, caps it by size, shows a scaled preview and stores the
	 * file as Base64 on user. If anything fails, the previous avatar or the default is shown
	 * again.
	 */
	private void uploadUserAvatarAction(){
		//打开文件对话框，选择图片文件
		String imagePath = FileDialogUtils.getFileNames(SWT.SINGLE, "选择头像", new String[]{"*.png", "*.jpg", "*.*"}, new String[][]{});
		
		// The path from the file dialog is used as returned; a path that does not exist skips
		// straight to restoring the previous picture.
		File imageFile = new File(imagePath);
		//如果图片文件存在，检测其大小，若大小不超过1M，则上传
		if (imageFile.exists()) {
			//若图片文件大于1M，弹出提示，不执行上传
			if (imageFile.length() > 1024 * 1000) {
				// The limit is 1024 × 1000 = 1,024,000 bytes, so a 1,048,576-byte file is
				// rejected.
				MessageDialog.openWarning(getShell(), "请上传1M以内的头像！");
				return;
			}
			
			//加载用户选择的新头像图片
			Image menuImage = imageResolver.loadImage(imageFile, 102, 126);
			
			//如果得到的图片不为空，更变 changeAvatorImage 状态为true，代表要修改头像；更变user的avatar为新的数据，界面重新显示新头像
			if (menuImage != null) {
				try {
					changeAvatorImage = true;
					// The avatar is first set from the loaded image's bytes. The stream read just
					// below then replaces it, so the stored value is the raw file content in
					// Base64.
					user.setAvatar(Base64.encode(ImageResolver.getImageBytes(menuImage)));
					
			        // The preview is 102 × 126 pixels while the stored bytes are the unscaled
			        // file. The early return skips the restore below.
			        FileInputStream in = new FileInputStream(imageFile);

			        user.setAvatar(Base64.encode(InputStreamUtil.inputStreamTOByte(in)));
			        
					userAvatorLabel.setImage(menuImage, 102, 126);
					
					in.close();
					
					return ;
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
			}
		}
		//如果图片加载不成功，先恢复之前状态
		if (user.getAvatar() != null) {
			//user的avatar不为空，查询得到过图片，界面显示图片
			userAvatorLabel.setImage(imageResolver.getImage(Base64.decode(user.getAvatar()), 102, 126));
		} else {
			//user的avatar为空，没有得到过图片，界面显示默认头像
			userAvatorLabel.setImage(defaultAvatorImage);
		}
	}
	
	
	/**
	 * Fills the account field from the trimmed name through SpellHelper.getEname; it does nothing
	 * while the link is disabled or the name is shorter than two characters.
	 */
	private void createAccountAction(){
		 if(!createAccountLink.getEnabled()){
			 return;
		 }
		 if(userNameText.getText().trim().length() > 1){
			 userAccountText.setText(ObjectUtils.getObjString(SpellHelper.getEname(userNameText.getText().trim())));
		 }
	}
	
	
	/**
	 * Links an existing user instead of creating one. It searches by name, lets the user pick from
	 * the matches and rejects a user already on this tender, then saves the worker and role and
	 * closes.
	 */
	private void queryUserAction() {
		String userName = userNameText.getText().trim();
		if (StringUtils.isEmpty(userName)) {
			return;
		}
		// Passes null as the first argument and the trimmed name; an empty name or no matches
		// returns without opening the chooser.
		List<AuthUser> userList = userService.getUserListByUserName(null, userName);
		if (CollectionUtils.isNull(userList)) {
			return;
		}
		// The current user's id goes to the chooser as well; it is null when the form holds no
		// user.
		String userId = user != null ? user.getId() : null;
		
		SelectUserCommonDialog selectUserDialog = new SelectUserCommonDialog(getShell(), userId, userList);
		selectUserDialog.open();
		
		AuthUser selectUser = selectUserDialog.getSelectUser();
		
		if (selectUser == null) {
			return;
		}
		
		// The duplicate test is a contains check on each listed worker's user id, for workers of
		// this tender and type.
		List<Worker> workerList = workerService.getWorkerList(false, this.tenderProjectEntity.getId(), workerType);
		if (workerList != null) {
			for (Worker worker : workerList) {
				if (worker.getUserId().contains(selectUser.getId())) {
					MessageDialog.openError(getShell(), " 该用户已经存在！");
					return;
				}
			}
		}

		// Reuses the existing worker row when there is one, so editing a worker only re-points its
		// userId.
		if (this.worker == null) {
			this.worker = new Worker();
		}
		this.worker.setUser(selectUser);
		this.worker.setMemberType(workerType);
		this.worker.setProjectId(this.tenderProjectEntity.getParentId() != null ? this.tenderProjectEntity.getParentId() : this.tenderProjectEntity.getId());
		this.worker.setTenderId(this.tenderProjectEntity.getId());
		this.worker.setMemberType(workerType);
		this.worker.setUserId(selectUser.getId());
		if ("00".equals(workerType)) {
			this.worker.setMonitorType("00");
		}

		// A new worker is persisted through saveOrUpdateReturn, while an existing one updates only
		// the userId column. No success flag is checked here.
		if (this.worker.getId() == null) {
			this.worker = this.workerService.saveOrUpdateReturn(this.worker);
		} else {
			this.workerService.updateAssignProperty(this.worker, new String[]{"userId"});
		}
		if ("00".equals(workerType)) {
			this.userRoleService.initUserRole(selectUser.getId(), "EVALUATION_MONITOR");	
		}else if ("01".equals(workerType)) {
			this.userRoleService.initUserRole(selectUser.getId(), "EVALUATOIN_WORKER");
		}
		
		// As with a save, the caller receives the worker and the dialog closes.
		if(this.getCallBack() != null){
			this.getCallBack().callBackObject(this.worker);
		}
		this.getShell().close();
	}
	
	/**
	 * Returns false and focuses the offending field when another user already has this account or
	 * this ID card. The ID card is checked only when non-empty.
	 */
	private boolean valAccountAndIdCard(){
		if(user != null){
			// Passes the user's own id so the user's own record is not counted. A count above zero
			// means another user holds the account.
			int existingAccountNo = userService.valAccountAndIdCard(user.getUserAccount(), user.getId(), null);
			if(existingAccountNo > 0){
				MessageDialog.openWarning(getShell(), user.getUserAccount()+Messages.Tips_existing_inputAgain);
				userAccountText.setFocus();
				return false;
			}
			if(user.getUserIdcard() != null && user.getUserIdcard().length() > 0){
				int existingIDCardNo = userService.valAccountAndIdCard(null, user.getId(), user.getUserIdcard());
				if(existingIDCardNo > 0){
					MessageDialog.openWarning(getShell(), user.getUserIdcard()+"已经存在，每个身份证号只能对应一个账号！");
					this.IDCardText.setFocus();
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Closes without saving; any changes already made to worker or user stay only in memory.
	 */
	private void cancelAction() {
		this.getShell().close();
	}
}
