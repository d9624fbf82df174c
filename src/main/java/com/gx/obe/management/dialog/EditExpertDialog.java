/*
 * Builds a dialog that either adds an expert with a new login user to a tender project, or edits
 * an existing expert and its user. The constructor picks the mode from whether an expert was
 * passed. createDialogArea lays out the form and then calls init, which disables the
 * evaluation-type boxes while the project is in progress; refreshForm then prepares the fields for
 * a new entry or fills them from the stored user. Save validates the input, checks that the
 * account and ID card are unique, copies the form into the expert and its AuthUser, and then
 * either inserts both or updates a fixed list of properties. The check link can instead attach an
 * existing user. Both paths pass the expert to the callback and close the shell.
 */
package com.gx.obe.management.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.business.enumeration.ExpertEnum;
import com.gx.obe.common.dialog.SelectUserCommonDialog;
import com.gx.obe.components.core.Constants;
import com.gx.obe.config.utils.InputStreamUtil;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.http.json.JsonUtil;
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
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.UserRoleService;
import com.gx.obe.web.service.UserService;
import com.gx.obe.web.service.expert.ExpertService;
import com.gx.utils.ActionLogUtils;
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
 * 专家信息管理新增编辑对话框
 */
public class EditExpertDialog extends EDialog {
	
	/**
	 * Decodes or loads avatar images, scaled to 102x126 for the avatar button. Both refreshForm
	 * and uploadUserAvatarAction use this one resolver.
	 */
	private ImageResolver imageResolver = new ImageResolver();
	
	private final UserService userService = new UserService();
	private final ExpertService expertService = new ExpertService();
	private final  UserRoleService  userRoleService = new UserRoleService();
	private final TenderProjectService tenderProjectService = new TenderProjectService();
	/**
	 * Filler shown in both password boxes when editing a user who does not have the default
	 * password. The edit-mode update list in saveUserAction names no password property, so this
	 * text does not replace the stored password.
	 */
	private final String DISPLAY_PASSWORD = "00000000";
	/**
	 * Comes from configuration, with 123456 as the fallback. It is written into both password
	 * boxes whenever the default-password box is checked.
	 */
	private final String DEFAULT_PASSWORD = PropertiesUtils.getProperty("defaultPassword", "123456");
	private TenderProjectEntity tenderProjectEntity;
	/**
	 * Null in add mode until initExpert creates one. In edit mode it is the caller's expert, which
	 * the save and check paths change in place.
	 */
	private Expert expert;
	
	private Composite compContent;

	private Text userNameText;
	private ImageButton userAvatorLabel;
	private Text userAccountText;
	private Text passwordText;
	private Text passwordAgainText;
	private Button initialPasswordButton;
	private Composite genderComposite;
	private Text IDCardText;
	private Text phoneText;
	private Text professionalTitleText;
	private Text specialtyText;
	private Text areaCodeText;
	private Text companyText;
	private Composite expertTypeComposite;
	private Button busButton;
	private Button tecButton;
	private Button priceButton;

	/**
	 * Base64 text of the avatar. It is loaded from the user in edit mode, replaced by the uploaded
	 * file's bytes, and copied into the user on every save.
	 */
	private String avatar;
	private boolean isInEvaluationProgress;
	/**
	 * True when the constructor got no expert. It chooses insert or update in every action, and
	 * whether initExpert creates a new expert.
	 */
	private boolean isAdd;
	/**
	 * Becomes true only after an upload succeeds. In edit mode it adds avatar to the properties
	 * that saveUserAction writes.
	 */
	private boolean changeAvatorImage = false;
	
	public EditExpertDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity, Expert expert){
		super(parentShell);
		LogUtils.logClass(EditExpertDialog.class);
		// The mode is fixed here and never changes, even after the check action saves a new
		// expert.
		isAdd= expert==null;
		if(isAdd) {
			setTitle(Messages.Button_add+Messages.Title_expertInfo);
		}else {
			setTitle(Messages.Button_modify+Messages.Title_expertInfo);
		}
		this.tenderProjectEntity = tenderProjectEntity;
		this.expert = expert;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite content = (Composite) super.createDialogArea(parent);
		GridLayout gl_content = new GridLayout(1, false);
		gl_content.verticalSpacing = 0;
		gl_content.horizontalSpacing = 0;
		gl_content.marginHeight = 0;
		gl_content.marginWidth = 0;
		content.setLayout(gl_content);
		content.setBackgroundMode(SWT.INHERIT_FORCE);

		Composite compAll = new Composite(content, SWT.NONE);
		GridLayout gl_compAll = new GridLayout(1, false);
		gl_compAll.marginHeight = 0;
		gl_compAll.marginWidth = 0;
		compAll.setLayout(gl_compAll);
		compAll.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));

		compContent = new Composite(compAll, SWT.NONE);
		// Three columns: the caption, the field, and a third column that the avatar panel fills
		// for the first six rows.
		GridLayout gl_compContent = new GridLayout(3, false);
		gl_compContent.marginWidth = 20;
		compContent.setLayout(gl_compContent);
		compContent.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, true, 1, 1));
		
		CLabel userNameLabel = new CLabel(compContent, SWT.NONE);
		userNameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		userNameLabel.setText(Messages.FullName + "：");
		
		Composite userNameComposite = new Composite(compContent, SWT.NONE);
		userNameComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		GridLayout gl_userNameComposite = new GridLayout(2, false);
		gl_userNameComposite.horizontalSpacing = 0;
		gl_userNameComposite.verticalSpacing = 0;
		gl_userNameComposite.marginWidth = 0;
		gl_userNameComposite.marginHeight = 0;
		userNameComposite.setLayout(gl_userNameComposite);
		
		userNameText = new Text(userNameComposite, SWT.BORDER | SWT.SINGLE);
		userNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		userNameText.setTextLimit(20);
		userNameText.addVerifyListener(new VerifyRequiredListener(userNameText, "姓名不能为空！"));
		
		// Starts disabled in add mode and becomes enabled once the name has more than one
		// character. It is hidden in edit mode.
		link = new ELink(userNameComposite, SWT.NONE);
		link.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				queryUserAction();
			}
		});
		link.setText("检测");
		link.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/query.png"));

		Composite composite_1 = new Composite(compContent, SWT.NONE);
		GridLayout gl_composite_1 = new GridLayout(1, false);
		gl_composite_1.marginHeight = 0;
		composite_1.setLayout(gl_composite_1);
		// Spans six rows of the third column, beside the name, account, password, confirmation,
		// gender and ID card rows. Any row added among these shifts which row needs a filler cell.
		GridData gd_composite_1 = new GridData(SWT.FILL, SWT.TOP, false, true, 1, 6);
		gd_composite_1.widthHint = 150;
		gd_composite_1.heightHint = 180;
		composite_1.setLayoutData(gd_composite_1);
		
		userAvatorLabel = new ImageButton(composite_1, SWT.BORDER | SWT.MAX);
		userAvatorLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		userAvatorLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/male_96.png"));
		userAvatorLabel.setBorderColor(ColorConstants.BORDER_LINE_COLOR);
		
		EButton button_2 = new EButton(composite_1, SWT.NONE);
		button_2.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				uploadUserAvatarAction();
			}
		});
		button_2.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/upload.png"));
		button_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		button_2.setText(Messages.UploadPicture);
		
		CLabel usLoginAccountLabel = new CLabel(compContent, SWT.NONE);
		usLoginAccountLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		usLoginAccountLabel.setText(Messages.Account + "：");
		
		Composite composite = new Composite(compContent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		GridLayout gl_composite = new GridLayout(2, false);
		gl_composite.marginWidth = 0;
		gl_composite.marginHeight = 0;
		gl_composite.horizontalSpacing = 0;
		gl_composite.verticalSpacing = 0;
		composite.setLayout(gl_composite);
		
		userAccountText = new Text(composite, SWT.BORDER);
		userAccountText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		userAccountText.setTextLimit(20);
		// Two verifiers run on every edit. One restricts the kind of characters allowed, and the
		// other flags an empty account so ValidateUtils.checkInput can reject the save.
		userAccountText.addVerifyListener(new VerifyEnNameListener());
		userAccountText.addVerifyListener(new VerifyRequiredListener(userAccountText,"账号不能为空！"));
		
		createAccountLink = new ELink(composite, SWT.NONE);
		createAccountLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				createAccountAction();
			}
		});
		createAccountLink.setText("生成账号");
		createAccountLink.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/pen.png"));

		CLabel passwordLabel = new CLabel(compContent, SWT.NONE);
		passwordLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		passwordLabel.setText(Messages.Password+"：");
		
		Composite passwordCmposite = new Composite(compContent, SWT.NONE);
		GridLayout gl_passwordCmposite = new GridLayout(2, false);
		gl_passwordCmposite.horizontalSpacing = 0;
		gl_passwordCmposite.marginHeight = 0;
		gl_passwordCmposite.marginWidth = 0;
		passwordCmposite.setLayout(gl_passwordCmposite);
		passwordCmposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		
		passwordText = new Text(passwordCmposite, SWT.BORDER | SWT.PASSWORD | SWT.SINGLE);
		passwordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Allows up to 32 characters. The same limit is set on the confirmation box, so a typed
		// password can always be repeated in full.
		passwordText.setTextLimit(32);
		passwordText.addVerifyListener(new VerifyRequiredListener(passwordText, MessageFormat.format(Messages.Tips_required, Messages.Password)));

		CLabel passwordAgainLabel = new CLabel(compContent, SWT.NONE);
		passwordAgainLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		passwordAgainLabel.setText(Messages.PasswordConfirm+"：");
		
		passwordAgainText = new Text(compContent, SWT.BORDER | SWT.PASSWORD | SWT.SINGLE);
		passwordAgainText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		passwordAgainText.addVerifyListener(new VerifyRequiredListener(passwordAgainText, "确认密码不能为空！"));
		passwordAgainText.setTextLimit(32);
		
		// This composite is placed inside the password row's own grid rather than compContent, so
		// the checkbox sits beside the password box without taking a cell of the main three-column
		// grid.
		Composite initialPasswordComposite = new Composite(passwordCmposite, SWT.NONE);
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
		
		Label passwordTips = new Label(passwordCmposite, SWT.WRAP);
		// Spans both columns of the password composite, so the rule text wraps under the password
		// box and its checkbox.
		GridData gd_passwordTips = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd_passwordTips.widthHint = 300;
		passwordTips.setLayoutData(gd_passwordTips);
		passwordTips.setText(VerifyPasswordListener.PASSWOR_TIPS);
		passwordTips.setForeground(ColorConstants.NOTE_TIPS_COLOR);

		CLabel label = new CLabel(compContent, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText(Messages.Gender+"：");
		
		genderComposite = new Composite(compContent, SWT.NONE);
		genderComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		GridLayout gl_genderComposite = new GridLayout(2, false);
		gl_genderComposite.marginHeight = 0;
		genderComposite.setLayout(gl_genderComposite);
		
		Button button = new Button(genderComposite, SWT.RADIO);
		button.setSelection(true);
		// The radio data strings are the gender codes that WidgetUtils reads back on save and
		// matches against the user's gender in refreshForm. A new entry starts with the first one
		// checked.
		button.setData("1");
		button.setText(Messages.Male);
		
		Button button_1 = new Button(genderComposite, SWT.RADIO);
		button_1.setData("0");
		button_1.setText(Messages.Female);

		CLabel IDCardLabel = new CLabel(compContent, SWT.NONE);
		IDCardLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		IDCardLabel.setText(Messages.IDCard+"：");
		
		IDCardText = new Text(compContent, SWT.BORDER | SWT.SINGLE);
		IDCardText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		IDCardText.setTextLimit(18);
		IDCardText.addVerifyListener(new VerifyRequiredListener(IDCardText, MessageFormat.format(Messages.Tips_required, Messages.IDCard)));
		// Two verifiers check the ID card: one for an empty value, one for its format. Together
		// with the 18-character limit they gate the save through checkInput.
		IDCardText.addVerifyListener(new VerifyCardIdListener(MessageFormat.format(Messages.Tips_pleaseEnterTheCorrect, Messages.IDCard)));

		CLabel label_5 = new CLabel(compContent, SWT.NONE);
		label_5.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_5.setText(Messages.LinkerTel+"：");
		
		phoneText = new Text(compContent, SWT.BORDER | SWT.SINGLE);
		phoneText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		phoneText.setTextLimit(20);
		phoneText.addVerifyListener(new VerifyPhoneListener(new String[] {MessageFormat.format(Messages.Tips_pleaseEnterTheValid, Messages.LinkerTel)}));

		// Empty filler for the third column. The phone row is the seventh row, just below the six
		// rows that the avatar panel spans, so without this cell the professional title caption
		// would wrap into the third column.
		new Label(compContent, SWT.NONE);

		CLabel label_1 = new CLabel(compContent, SWT.NONE);
		label_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_1.setText(Messages.ProfessionalTitle);
		
		professionalTitleText = new Text(compContent, SWT.BORDER | SWT.SINGLE);
		GridData gd_professionalTitleText = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd_professionalTitleText.widthHint = 200;
		professionalTitleText.setLayoutData(gd_professionalTitleText);
		professionalTitleText.setTextLimit(50);

		CLabel label_3 = new CLabel(compContent, SWT.NONE);
		label_3.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_3.setText(Messages.Specialty+"：");
		
		specialtyText = new Text(compContent, SWT.BORDER | SWT.SINGLE);
		GridData gd_specialtyText = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd_specialtyText.widthHint = 300;
		specialtyText.setLayoutData(gd_specialtyText);
		specialtyText.setTextLimit(100);

		CLabel label_7 = new CLabel(compContent, SWT.NONE);
		label_7.setText(Messages.AdministrativeCode);
		
		areaCodeText = new Text(compContent, SWT.BORDER | SWT.SINGLE);
		areaCodeText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		areaCodeText.setTextLimit(50);

		CLabel label_4 = new CLabel(compContent, SWT.NONE);
		label_4.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_4.setText(Messages.WorkCompany +"：");
		
		companyText = new Text(compContent, SWT.BORDER | SWT.WRAP | SWT.SINGLE);
		GridData gd_companyText = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd_companyText.widthHint = 400;
		companyText.setLayoutData(gd_companyText);
		companyText.setTextLimit(100);

		CLabel label_6 = new CLabel(compContent, SWT.NONE);
		label_6.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_6.setText(Messages.ExpertType+"：");
		
		expertTypeComposite = new Composite(compContent, SWT.NONE);
		expertTypeComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		GridLayout gl_expertTypeComposite = new GridLayout(2, false);
		gl_expertTypeComposite.marginHeight = 0;
		expertTypeComposite.setLayout(gl_expertTypeComposite);
		
		Button buttonOPerator = new Button(expertTypeComposite, SWT.RADIO);
		// As with gender, these data strings are the expert type codes written to the expert and
		// used to check a radio on edit. The expert option is selected by default.
		buttonOPerator.setData("02");
		buttonOPerator.setText(Messages.BiddingLeader);
		
		Button buttonExpert = new Button(expertTypeComposite, SWT.RADIO);
		buttonExpert.setSelection(true);
		buttonExpert.setData("01");
		buttonExpert.setText(Messages.Expert);

		CLabel label_8 = new CLabel(compContent, SWT.NONE);
		label_8.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_8.setText(Messages.SpecialCategory+"：");
		
		Composite typeComposite = new Composite(compContent, SWT.NONE);
		GridLayout gl_typecomposite = new GridLayout(3, false);
		gl_typecomposite.marginHeight = 0;
		gl_typecomposite.marginWidth = 0;
		typeComposite.setLayout(gl_typecomposite);
		typeComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		// Each box stands for one bit of evalBidType: 2, 4 and 8, the same codes passed here to
		// get their captions.
		busButton = new Button(typeComposite, SWT.CHECK);
		busButton.setText(ExpertEnum.getEvalBidTypeCN(2));
		
		tecButton = new Button(typeComposite, SWT.CHECK);
		tecButton.setText(ExpertEnum.getEvalBidTypeCN(4));
		
		priceButton = new Button(typeComposite, SWT.CHECK);
		priceButton.setText(ExpertEnum.getEvalBidTypeCN(8));
		
		// Added to content rather than compContent, so it runs the full dialog width beneath the
		// centred form.
		ESepator label_2 = new ESepator(content, SWT.SEPARATOR | SWT.HORIZONTAL);
		label_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		label_2.setBackground(ColorConstants.SEP_LIGHT_COLOR);
		
		Composite operateComposite = new Composite(content, SWT.NONE);
		operateComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		operateComposite.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/fill_bg.png"));
		GridLayout gl_operateComposite = new GridLayout(2, false);
		operateComposite.setLayout(gl_operateComposite);
		operateComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		EButton saveUserBtn = new EButton(operateComposite, SWT.NONE);
		saveUserBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				saveUserAction();
			}

		});
		GridData gd_saveUserBtn = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
		gd_saveUserBtn.widthHint = 90;
		saveUserBtn.setLayoutData(gd_saveUserBtn);
		saveUserBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/save.png"));
		saveUserBtn.setText(Messages.Button_save);
		
		EButton cancel_btn = new EButton(operateComposite, SWT.NONE);
		cancel_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				cancelAction();
			}

		});
		GridData gd_cancelBtn = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_cancelBtn.widthHint = 90;
		cancel_btn.setLayoutData(gd_cancelBtn);
		cancel_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/close.png"));
		cancel_btn.setText(Messages.Button_close);
		
		// Runs last because init and refreshForm read, fill and disable widgets that must already
		// exist.
		init();

		return content;
	}

	/**
	 * Checks whether the project is in its evaluation stage. If so, the three evaluation-type
	 * boxes are locked, so the type cannot be changed from here.
	 */
	private void init() {
		isInEvaluationProgress = tenderProjectService.isInProgress(tenderProjectEntity.getId(), null);
		if(isInEvaluationProgress) {
			busButton.setEnabled(false);
			tecButton.setEnabled(false);
			priceButton.setEnabled(false);
		}
		
		refreshForm();
		
		/*重新计算宽高*/
		getShell().pack();
		SwtUtils.setCenter(getShell());
	}

	/**
	 * Prepares the form for the current mode. Add mode starts with defaults and a name-length gate
	 * on the account tools. Edit mode copies the expert's user into read-only or disabled fields.
	 */
	private void refreshForm() {
		if (isAdd) {
			link.setEnabled(false);
			userAccountText.setEnabled(false);
			createAccountLink.setEnabled(false);
			// Only add mode registers this listener. For example, one character keeps the link,
			// account box and generate link disabled, and two characters enable all three;
			// deleting back to one disables them again.
			userNameText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					link.setEnabled(userNameText.getText().length() > 1);
					userAccountText.setEnabled(userNameText.getText().length() > 1);
					createAccountLink.setEnabled(userNameText.getText().length() > 1);
				}
			});
			// A new expert starts with all three evaluation types, so evalBidType would be 14 if
			// saved unchanged.
			busButton.setSelection(true);
			tecButton.setSelection(true);
			priceButton.setSelection(true);
		}else {
			AuthUser user = expert.getUser();
			// If the expert has no user, the fields stay blank and editable. In that case
			// saveUserAction later builds a new AuthUser for this expert.
			if (user == null) {
				return;
			}
			// In edit mode, name and account can be seen but not edited, and the tools that
			// generate or check them are hidden along with the default-password box.
			userNameText.setEditable(false);
			userAccountText.setEditable(false);
			WidgetUtils.setControlVisible(link, false);
			WidgetUtils.setControlVisible(createAccountLink, false);
			WidgetUtils.setControlVisible(initialPasswordButton, false);
			userNameText.setText(ObjectUtils.getObjString(user.getUserName()));
			avatar = user.getAvatar();
			userAvatorLabel.setImage(imageResolver.getImage(Base64.decode(avatar)), 102, 126);
			userAccountText.setText(ObjectUtils.getObjString(user.getUserAccount()));
			// The code "01" marks the default password, the same code saveUserAction writes when
			// the box is checked.
			initialPasswordButton.setSelection("01".equals(user.getDefaultPassword()));
			if (initialPasswordButton.getSelection()) {
				passwordText.setText(DEFAULT_PASSWORD);
				passwordAgainText.setText(DEFAULT_PASSWORD);
			} else {
				passwordText.setText(DISPLAY_PASSWORD);
				passwordAgainText.setText(DISPLAY_PASSWORD);
			}
			// Passwords cannot be changed while editing, and the save path skips all password
			// checks when isAdd is false.
			passwordText.setEnabled(false);
			passwordAgainText.setEnabled(false);
			WidgetUtils.setRadioChecked(genderComposite, user.getGender());
			IDCardText.setText(ObjectUtils.getObjString(user.getUserIdcard()));
			phoneText.setText(ObjectUtils.getObjString(user.getPhone()));
			professionalTitleText.setText(ObjectUtils.getObjString(user.getProfessionalTitle()));
			specialtyText.setText(ObjectUtils.getObjString(user.getSpecialty()));
			areaCodeText.setText(ObjectUtils.getObjString(user.getAreaCode()));
			companyText.setText(ObjectUtils.getObjString(user.getCompany()));
			WidgetUtils.setRadioChecked(expertTypeComposite, expert.getExpertType());
			// Each box tests one bit. For example, a stored value of 10 is 2 plus 8, so the
			// business and price boxes are checked and the technical box is not, because 10 AND 4
			// is 0.
			int evalBidType = expert.getEvalBidTypeNotNull();
			busButton.setSelection((evalBidType & 2) !=0);
			tecButton.setSelection((evalBidType & 4) !=0);
			priceButton.setSelection((evalBidType & 8) !=0);
		}
	}
	
	/**
	 * These fields are assigned in createDialogArea and read by refreshForm and the link actions.
	 */
	private ELink link;
	private ELink createAccountLink;
	
	/**
	 * 创建登陆帐号
	 */
	private void createAccountAction() {
		// Acts only when the link is enabled and the trimmed name has at least two characters,
		// matching the gate in refreshForm. The account text comes from SpellHelper.getEname of
		// that name.
		if(createAccountLink.getEnabled() && userNameText.getText().trim().length() > 1) {
			userAccountText.setText(ObjectUtils.getObjString(SpellHelper.getEname(userNameText.getText().trim())));
		}
	}
	
	/**
	 * 检测是否用户是否存在
	 */
	private void queryUserAction() {
		// Attaches an existing user found by name instead of creating one. The expert is saved and
		// the dialog closes without the normal save path running.
		if(!link.getEnabled()) {
			return;
		}
		String userName = userNameText.getText().trim();
		if(StringUtils.isEmpty(userName)) {
			return;
		}
		// An empty result ends the action quietly, and the user can still fill the form and save
		// normally.
		List<AuthUser> userList = userService.getUserListByUserName(null, userName);
		if(CollectionUtils.isNull(userList)) {
			return;
		}
		// Null in add mode. In edit mode this is the expert's current user id, which is passed to
		// the selection dialog.
		String userId = initUserId();
		SelectUserCommonDialog selectUserDialog = new SelectUserCommonDialog(getShell(), userId,userList);
		selectUserDialog.open();
		
		// Read after open returns. If nothing was chosen, the form is left as it was.
		AuthUser selectUser = selectUserDialog.getSelectUser();
		if(selectUser==null) {
			return;
		}
		
		/*判断用户是否已经存在*/
		List<Expert> expertList = expertService.getExpertList(tenderProjectEntity.getId(), "03");
		if(expertList!=null) {
			// This loop variable shadows the expert field, so the field is untouched here. A match
			// on the selected user's id in any listed expert stops the action with an error.
			for(Expert expert : expertList) {
				if(expert.getUserId().contains(selectUser.getId())) {
					MessageDialog.openError(getShell(), "该用户已经存在！");
					return;
				}
			}
		}
		
		// In add mode this creates a fresh expert before the user is attached. In edit mode it
		// keeps the caller's expert.
		initExpert();
		expert.setUser(selectUser);
		expert.setUserId(selectUser.getId());
		ActionLogUtils.addServerLog(tenderProjectEntity.getId(), "通过选择已有用户添加专家", JsonUtil.jsonObjectToStr(selectUser));
		// A new expert is inserted and replaced by the returned copy. An existing expert only has
		// its userId updated.
		if(isAdd) {
			expert = expertService.saveOrUpdateReturn(expert);
		}else {
			expertService.updateAssignProperty(expert, new String[]{"userId"});
		}
		if (getCallBack() != null) {
			getCallBack().callBackObject(expert);
		}
		getShell().close();
	}
	
	private void uploadUserAvatarAction() {
		// Offers png and jpg files. An empty path means the chooser was cancelled and nothing
		// changes.
		String imagePath = FileDialogUtils.getFileNames(SWT.SINGLE, "选择头像", new String[] { "*.png;*.jpg","*.png", "*.jpg" }, new String[][] {});
		if (StringUtils.isEmpty(imagePath)) {
			return;
		}
		File imageFile = new File(imagePath);
		// Files over 1,024,000 bytes are refused. For example, a 1,100,000-byte photo shows the
		// warning and keeps the current avatar.
		if (imageFile.length() > 1024000) {
			MessageDialog.openWarning(getShell(), "请上传1M以内的头像！");
			return;
		}
		// A null image means the file could not be loaded at 102x126. In that case the avatar text
		// and the change flag are left as they were.
		Image menuImage = imageResolver.loadImage(imageFile, 102, 126);
		if (menuImage != null) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(imageFile);
				userAvatorLabel.setImage(menuImage, 102, 126);
				// Stores the raw file bytes as Base64, not the scaled image, and sets the flag so
				// an edit save includes the avatar.
				avatar = Base64.encode(InputStreamUtil.inputStreamTOByte(in));
				changeAvatorImage =true;
			} catch (FileNotFoundException e) {
			}finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * Checking the box fills both password boxes with the default password and leaves their
	 * enabled state unchanged. Unchecking enables both boxes and keeps whatever text they already
	 * hold.
	 */
	private void initialPasswordSelectedAction() {
		boolean isDefaultPassword = initialPasswordButton.getSelection();
		if(isDefaultPassword) {
			passwordText.setText(DEFAULT_PASSWORD);
			passwordAgainText.setText(DEFAULT_PASSWORD);
		}else {
			passwordText.setEnabled(!isDefaultPassword);
			passwordAgainText.setEnabled(!isDefaultPassword);
		}
	}

	private void saveUserAction() {
		// Checks the verifiers attached to the fields in compContent. Any failure ends the save
		// before anything is read or written.
		if (!ValidateUtils.checkInput(compContent)) {
			// 校验不通过
			return;
		}
		
		String password = passwordText.getText().trim();
		String account = userAccountText.getText().trim();
		// The password rules apply only when adding, in this order: pattern, matching
		// confirmation, then password not equal to account. Each failure warns and stops the save.
		if(isAdd) {
			if (!VerifyPasswordListener.matcher(password)) {
				MessageDialog.openWarning(getShell(), VerifyPasswordListener.PASSWOR_TIPS);
				return;
			}

			if (!passwordAgainText.getText().trim().equals(password)) {
				MessageDialog.openWarning(getShell(), Messages.Tips_matchPassword);
				passwordAgainText.setFocus();
				return;
			}
			
			if(password.equals(account)) {
				MessageDialog.openWarning(getShell(), "账号和密码不能相同，请重新输入！");
				return;
			}
		}
		
		String userId = initUserId();
		// A count above zero means another user already holds this account. In edit mode the
		// current user id is passed along with the account for this check.
		int exist = userService.valAccountAndIdCard(account, userId, null);
		if(exist > 0) {
			MessageDialog.openWarning(getShell(), account + Messages.Tips_AlreadyExistsPleaseRetype);
			userAccountText.setFocus();
			return;
		}
		String IDCard = IDCardText.getText().trim();
		// The same check by ID card, so each ID card maps to one account. Focus moves to the box
		// that conflicts.
		exist = userService.valAccountAndIdCard(null, userId, IDCard);
		if(exist > 0) {
			MessageDialog.openWarning(getShell(), IDCard + "已经存在，每个身份证号只能对应一个账号！");
			IDCardText.setFocus();
			return;
		}
		
		// Must run before the user is read. In add mode the expert is still null until this
		// creates it.
		initExpert(); 
		AuthUser user = expert.getUser();
		if (user == null) {
			user = new AuthUser();
			// A user created here starts with these type and status codes and the current time. In
			// edit mode this branch runs only when the stored expert had no user.
			user.setUserType("02");
			user.setUseStatus("01");
			user.setCreateTime(NowTimeUtils.getNowDate());
			expert.setUser(user);
		}
		
		user.setUserName(userNameText.getText().trim());
		user.setAvatar(avatar);
		user.setUserAccount(account);
		// The MD5 digest of the box text is always set. In edit mode that text is the filler or
		// the default, but the update list below does not include the password.
		user.setUserPassword(MD5Utils.getMD5String(password));
		// Stores "01" or "00", the codes refreshForm reads back when this user is edited.
		user.setDefaultPassword(initialPasswordButton.getSelection() ? "01" : "00");
		user.setGender(ObjectUtils.getObjString(WidgetUtils.getRadioVal(genderComposite)));
		user.setUserIdcard(IDCard);
		user.setPhone(phoneText.getText().trim());
		user.setProfessionalTitle(professionalTitleText.getText().trim());
		user.setSpecialty(specialtyText.getText().trim());
		user.setAreaCode(areaCodeText.getText().trim());
		user.setCompany(companyText.getText().trim());
		/*专家类型*/
		expert.setExpertType(ObjectUtils.getObjString(WidgetUtils.getRadioVal(expertTypeComposite)));
		int busType = busButton.getSelection() ? 2 : 0;
		int tecType = tecButton.getSelection() ? 4 : 0;
		int priceType = priceButton.getSelection() ? 8 : 0;
		// Combines the checked bits. For example, business and technical give 2 OR 4 = 6, and all
		// three give 14.
		expert.setEvalBidType(busType | tecType | priceType);
		
		/*数据入库*/
		if(isAdd) {
			user.setSource("00");
			// 密码摘要不写入服务端日志
			String passwordHash = user.getUserPassword();
			user.setUserPassword(null);
			ActionLogUtils.addServerLog(tenderProjectEntity.getId(), "新增专家", JsonUtil.jsonObjectToStr(user) + JsonUtil.jsonObjectToStr(expert));
			user.setUserPassword(passwordHash);
			// The user is saved first so that its returned id can be set on the expert. Only then
			// is the expert saved and the expert role given to that user.
			user= userService.saveOrUpdateReturn(user);
			expert.setUserId(user.getId());
			expert = expertService.saveOrUpdateReturn(expert);
			userRoleService.initUserRole(user.getId() , "EXPERT");
		}else{
			String[] updateProperties;
			// Avatar is added to the update only after an upload. Otherwise an unchanged edit
			// leaves the stored avatar as it is.
			if(changeAvatorImage) {
				updateProperties = new String[] {"userName", "userAccount", "gender", "userIdcard", "phone", "professionalTitle", "specialty", "areaCode", "company", "avatar"};
			}else {
				updateProperties = new String[] {"userName", "userAccount", "gender", "userIdcard", "phone", "professionalTitle", "specialty", "areaCode", "company"};
			}
			ActionLogUtils.addServerLog(tenderProjectEntity.getId(), "修改专家信息", JsonUtil.jsonObjectToStr(user) + JsonUtil.jsonObjectToStr(expert));
			userService.updateAssignProperty(user, updateProperties);
			// Only the type and evaluation bits of the expert change on edit. The tender, project
			// and vote fields stay as stored.
			expertService.updateAssignProperty(expert, new String[] {"expertType", "evalBidType"});
		}

		if (getCallBack() != null) {
			getCallBack().callBackObject(expert);
		}
		getShell().close();
	}
	
	/**
	 * Only in add mode, this replaces the expert with a new one: a fresh UUID, this tender, the
	 * current user as creator, not a leader, and zero votes. In edit mode it does nothing.
	 */
	private void initExpert() {
		if(isAdd) {
			expert = new Expert();
			expert.setId(UuidUtils.getUUID());
			expert.setTenderId(tenderProjectEntity.getId());
			// Uses the parent id when there is one. For example, a tender with parent P gets
			// project P, and a tender with no parent uses its own id.
			expert.setProjectId(tenderProjectEntity.getParentId()!=null ? tenderProjectEntity.getParentId() : tenderProjectEntity.getId());
			expert.setCreateUserId(Constants.USER.getId());
			expert.setCreateTime(NowTimeUtils.getNowDate());
			expert.setIsLeader("0");
			expert.setVotes(0);
			expert.setVotesNum(0);
		}
	}

	
	private void cancelAction(){
		getShell().close();
	}

	/**
	 * Null in add mode, so the uniqueness checks and the selection dialog see no current user. In
	 * edit mode it is the expert's user id.
	 */
	private String initUserId() {
		return isAdd? null : expert.getUserId();
	}

	
	/**
	 * Only the starting size. init packs the shell to its content afterwards.
	 */
	@Override
	protected Point getInitialSize() {
		return new Point(560, 500);
	}

}
