/*
 * Builds and runs an SWT panel for managing the experts assigned to one tender project: a title
 * bar of action links, a grid that lists the experts, and a detail area for the selected expert's
 * profile, CA bindings, login and sign-in state. The project and menu come from the Action passed
 * to the constructor. init caches login records by user id and machines by MAC, then
 * refreshAllExpert reloads the grid. Every row carries its Expert under the data key "expert", and
 * selectExpertAction reads the selected one to fill the detail widgets, set which links are
 * enabled and redraw that row. Actions that change data call a service, then reload the whole grid
 * or redraw only the selection; several first refuse when the project is already in evaluation
 * progress.
 */
package com.gx.obe.management.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.action.bean.Action;
import com.gx.obe.business.entity.ExpertEvaluationStep;
import com.gx.obe.business.entity.ExpertLibrary;
import com.gx.obe.business.entity.Machine;
import com.gx.obe.business.http.HttpUtils;
import com.gx.obe.common.dialog.AssignEvalGroupDialog;
import com.gx.obe.common.dialog.CABindingDialog;
import com.gx.obe.common.dialog.ResetPasswordDialog;
import com.gx.obe.common.widget.composite.TitleComposite;
import com.gx.obe.common.widget.dialog.MessageViewDialog;
import com.gx.obe.common.widget.utils.MenuFunctionUtils;
import com.gx.obe.components.core.Constants;
import com.gx.obe.components.core.I18N;
import com.gx.obe.components.core.enumeration.EvaluationFactorEnum;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.http.util.Base64;
import com.gx.obe.management.Lisener.AddTempExperCallBack;
import com.gx.obe.management.action.DownloadExpertAction;
import com.gx.obe.management.dialog.AddTempExpertNumDialog;
import com.gx.obe.management.dialog.ApplyToOtherTenderPackExpertDialog;
import com.gx.obe.management.dialog.CheckExpertDialog;
import com.gx.obe.management.dialog.EditExpertDialog;
import com.gx.obe.management.dialog.ExpertAvoidDialog;
import com.gx.obe.management.dialog.ImportExpertFromTenderProjectDialog;
import com.gx.obe.management.dialog.UpdateExpertDialog;
import com.gx.obe.management.thread.ExporExpertThread;
import com.gx.obe.message.Messages;
import com.gx.obe.message.menu.MenuMessages;
import com.gx.obe.util.utils.DateUtils;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.MD5Utils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.util.utils.UuidUtils;
import com.gx.obe.web.entity.TransactionServer;
import com.gx.obe.web.entity.auth.AuthLoginRecordEntity;
import com.gx.obe.web.entity.auth.AuthRole;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.auth.AuthUserRole;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.entity.evaluation.EvaluationRoom;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.MachineService;
import com.gx.obe.web.service.RoleService;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.TransactionServerService;
import com.gx.obe.web.service.UserLoginRecordService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;
import com.gx.obe.web.service.expert.ExpertEvaluationStepService;
import com.gx.obe.web.service.expert.ExpertService;
import com.gx.utils.NowTimeUtils;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.grid.listener.GridSelectionListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.ImageResolver;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.utils.FileDialogUtils;
import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.core.widgets.ELabel;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.core.widgets.EMenu;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The detail widgets declared below are shared by every action: selectExpertAction rewrites them
 * from whichever row is selected, so an action that changes an Expert should end by calling it or
 * refreshAllExpert.
 */
public class EvaluationExpertManagerComposite extends Composite {

	private SashForm sashForm;

	private ELink addNewExpertBtn;

	private ELink importExpertBtn;

	private ELink applyToOtherPackBtn;

	private ELink synchronousExpertBtn;

	private ELink updateExpertBtn;

	private ELink delExpertBtn;

	private Label accountLabel;

	private Label expertNameLabel;

	private ImageButton userAvatorLabel;

	private Label genderLabel;

	private Label idCardLabel;

	private Label phoneLabel;

	private Text professionalTitleLabel;

	private Text specialityLabel;

	private Text companyNameLabel;

	private ELabel machineLabel;

	private Label ipLabel;

	private Label loginTimeLabel;

	private Label signTimeLabel;

	private Label isLeaderLabel;

	private ELink logOutBtn;

	private ELink configLeaderBtn;

	private ELink configCaBtn;

	private ELink signBtn;

	private ELink avoidExpertBtn;

	private Label signTypeLabel;

	/**
	 * Decodes avatar bytes into images; the dispose listener releases it together with the panel.
	 */
	private ImageResolver imageResolver = new ImageResolver();

	private Image defaultAvatorImage;

	/**
	 * Experts as last loaded by refreshAllExpert; rows added later through dialog callbacks are
	 * not in this list until the next refresh, and applyToOtherPackAction checks only this list.
	 */
	private List<Expert> expertList;

	private Grid expertGrid;

	/**
	 * Evaluation step with sort number 1, fetched once in init; the sign-in logic uses it when its
	 * type is "01", and saveSignAction changes its status in place so later checks see the new
	 * value.
	 */
	private EvaluationStep signEvaluationStep;

	private UserLoginRecordService loginRecordService;
	private MachineService machineService;

	private ExpertService expertService;

	private TenderProjectService tenderProjectService;

	private EvaluationStepService evaluationStepService = new EvaluationStepService();

	/**
	 * Set to true as soon as a rendered or newly added expert carries leader flag "1".
	 */
	private boolean isExistExpertLeader = false;

	/**
	 * Latest login record per user id, rebuilt by initLoginRecord on each refresh and trimmed by
	 * loginOutExpert; setExpertItemInfo and selectExpertAction read it for the login columns and
	 * details.
	 */
	private Map<String, AuthLoginRecordEntity> loginRecordMap = new HashMap<String, AuthLoginRecordEntity>();

	/**
	 * Project machines keyed by MAC address, filled once in init and looked up with the MAC stored
	 * in a login record.
	 */
	private Map<String, Machine> machineMap = new HashMap<String, Machine>();

	private boolean initLoad = true;

	private ELink add_temp_expert;

	private ELink checkDownExpertBtn;

	private Composite compositeScrolle;

	private ScrolledComposite scrolledComposite;

	private ELink assignEvalGroupLink;

	private Menu menu;

	/**
	 * Maps widgets to function codes such as "CA", "SIGNIN" and "AVOID"; after
	 * initFunctionAuthority applies the menu's rights, getAuthority returns the code string that
	 * the actions compare against "01" or "02".
	 */
	private MenuFunctionUtils menuFunctionUtils = new MenuFunctionUtils();

	private TitleComposite titleComposite;

	private Composite caContentComposite;

	private Action projectAction;

	private GridColumn evalGroupColumn;

	private ExpertEvaluationStepService expertEvaluationStepService = new ExpertEvaluationStepService();

	private GridColumn evalRoomColumn;

	/**
	 * Lays out the title links, then a vertical sash with the expert grid on top and a scrollable
	 * detail area below, and calls init last because init configures widgets created here and
	 * loads the first data.
	 */
	public EvaluationExpertManagerComposite(Composite parent, Action projectAction, int style) {
		super(parent, style);
		LogUtils.logClass(EvaluationExpertManagerComposite.class);
		setBackground(SWTResourceManager.getColor(255, 255, 255));
		// Releases decoded avatar images and drops the cached records when the panel is disposed.
		this.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				imageResolver.disposite();
				machineMap.clear();
				loginRecordMap.clear();
			}
		});
		this.projectAction = projectAction;
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);

		titleComposite = new TitleComposite(this, SWT.NONE);
		titleComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Each title link is registered with titleComposite under a code; init later passes
		// titleComposite.getFunctionComposite() to initFunctionAuthority so the menu's rights can
		// be applied to these links.
		applyToOtherPackBtn = titleComposite.addELink("BATCH_APPLY");
		applyToOtherPackBtn.setText(Messages.Button_applyToOthers);
		applyToOtherPackBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/copy.png"));
		applyToOtherPackBtn.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {
				applyToOtherPackAction();
			}
		});

		assignEvalGroupLink = titleComposite.addELink("ASSIGN_EVAL_GROUP");
		assignEvalGroupLink.setText(Messages.Button_assignEvalGroup);
		assignEvalGroupLink.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/config.png"));
		assignEvalGroupLink.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {
				assignEvalGroupAction();
			}
		});

		ELink refreshBtn = titleComposite.addELink("REFRESH");
		refreshBtn.setText(Messages.Button_refresh);
		refreshBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/refresh.png"));
		refreshBtn.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {
				refreshAllExpert();
			}
		});

		synchronousExpertBtn = titleComposite.addELink("DOWNLOAD");
		synchronousExpertBtn.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {
				synchronousExpertAction();
			}
		});
		synchronousExpertBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/download.png"));
		synchronousExpertBtn.setText(Messages.Button_download);

		importExpertBtn = titleComposite.addELink("IMPORT");
		importExpertBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				importExpertFromProjectAction();
			}
		});
		importExpertBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/import.png"));
		importExpertBtn.setText(Messages.Button_import);

		checkDownExpertBtn = titleComposite.addELink("CHECK");
		checkDownExpertBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				checkDownExpertAction();
			}
		});
		checkDownExpertBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/batch_signature.png"));
		checkDownExpertBtn.setText(Messages.Button_validateExpert);

		addNewExpertBtn = titleComposite.addELink("ADD");
		addNewExpertBtn.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {
				createExpertAction();
			}
		});
		addNewExpertBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add.png"));
		addNewExpertBtn.setText(Messages.Button_add);

		add_temp_expert = titleComposite.addELink("ADD_DEFAULT");
		add_temp_expert.setText(Messages.Button_createTempAccount);
		add_temp_expert.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add.png"));
		add_temp_expert.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {
				addTempExpert();
			}
		});

		updateExpertBtn = titleComposite.addELink("EDIT");
		updateExpertBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/edit.png"));
		updateExpertBtn.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {
				updateExpertAction();
			}
		});
		updateExpertBtn.setText(Messages.Button_modify);

		delExpertBtn = titleComposite.addELink("DELETE");
		delExpertBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/delete.png"));
		delExpertBtn.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {
				delExpertAction();
			}
		});
		delExpertBtn.setText(Messages.Button_delete);

		// The grey background with one-pixel margins shows through as a thin border around the
		// sash.
		Composite sashComposite = new Composite(this, SWT.NONE);
		sashComposite.setBackground(SWTResourceManager.getColor(211, 211, 211));
		sashComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout sashLayout = new GridLayout(1, false);
		sashLayout.verticalSpacing = 1;
		sashLayout.horizontalSpacing = 1;
		sashLayout.marginHeight = 1;
		sashLayout.marginWidth = 1;
		sashComposite.setLayout(sashLayout);

		sashForm = new SashForm(sashComposite, SWT.VERTICAL);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		sashForm.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));

		Composite leftComposite = new Composite(sashForm, SWT.NONE);
		leftComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		GridLayout leftLayout = new GridLayout(1, false);
		leftLayout.verticalSpacing = 0;
		leftLayout.horizontalSpacing = 1;
		leftLayout.marginHeight = 1;
		leftLayout.marginWidth = 1;
		leftComposite.setLayout(leftLayout);

		Composite gridComposite = new Composite(leftComposite, SWT.NONE);
		gridComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout gridContainerLayout = new GridLayout(1, false);
		gridContainerLayout.marginHeight = 0;
		gridContainerLayout.marginWidth = 0;
		gridComposite.setLayout(gridContainerLayout);

		// Column order fixes the indexes setExpertItemInfo writes: 0 number, 1 name, 2 account, 3
		// type and role, 4 sign status, 5 eval group, 6 evaluation room, 7 IP, 8 MAC, 9 login
		// status.
		expertGrid = new Grid(gridComposite, SWT.V_SCROLL | SWT.H_SCROLL);
		expertGrid.setHeaderVisible(true);
		expertGrid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		GridColumn gridNumColumn = new GridColumn(expertGrid, SWT.CENTER);
		gridNumColumn.setText(Messages.Num);
		gridNumColumn.setWidth(40);
		gridNumColumn.setMaxmumWidth(50);

		GridColumn gridColumn = new GridColumn(expertGrid, SWT.CENTER);
		gridColumn.setText(Messages.FullName);
		gridColumn.setWidth(80);

		GridColumn accountColumn = new GridColumn(expertGrid, SWT.CENTER);
		accountColumn.setText(Messages.Account);
		accountColumn.setWidth(80);

		GridColumn typeColumn = new GridColumn(expertGrid, SWT.CENTER);
		typeColumn.setText(Messages.ExpertType);
		typeColumn.setWidth(80);

		GridColumn signedInColumn = new GridColumn(expertGrid, SWT.CENTER);
		signedInColumn.setText(Messages.CheckInStatus);
		signedInColumn.setWidth(80);

		evalGroupColumn = new GridColumn(expertGrid, SWT.CENTER);
		evalGroupColumn.setText(Messages.EvalGroup);
		evalGroupColumn.setWidth(80);

		evalRoomColumn = new GridColumn(expertGrid, SWT.CENTER);
		evalRoomColumn.setText(Messages.EvaluationRoom);
		evalRoomColumn.setWidth(150);

		GridColumn ipColumn = new GridColumn(expertGrid, SWT.CENTER);
		ipColumn.setText(Messages.Login_ip);
		ipColumn.setWidth(80);

		GridColumn macColumn = new GridColumn(expertGrid, SWT.CENTER);
		macColumn.setText(Messages.MachineMark);
		macColumn.setWidth(100);
		// The MAC column stays hidden but is still filled, which keeps index 9 for login status.
		macColumn.setVisible(false);

		GridColumn isLandColumn = new GridColumn(expertGrid, SWT.CENTER);
		isLandColumn.setText(Messages.Login_status);
		isLandColumn.setWidth(55);

		Composite rightComposite = new Composite(sashForm, SWT.NONE);
		rightComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));

		rightComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout rightLayout = new GridLayout(1, false);
		rightLayout.verticalSpacing = 0;
		rightLayout.marginHeight = 0;
		rightLayout.marginWidth = 0;
		rightComposite.setLayout(rightLayout);
		rightComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));

		scrolledComposite = new ScrolledComposite(rightComposite, SWT.H_SCROLL | SWT.V_SCROLL);
		GridData gdScrolledComposite = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gdScrolledComposite.widthHint = 850;
		scrolledComposite.setLayoutData(gdScrolledComposite);
		// Expanding both ways together with setMinSize below makes scroll bars appear only when
		// the details are larger than the visible area.
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);

		compositeScrolle = new Composite(scrolledComposite, SWT.NONE);
		GridLayout scrollLayout = new GridLayout(2, false);
		scrollLayout.marginHeight = 10;
		scrollLayout.marginWidth = 10;
		compositeScrolle.setLayout(scrollLayout);

		Group expertInfoGroup = new Group(compositeScrolle, SWT.NONE);
		expertInfoGroup.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		expertInfoGroup.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		expertInfoGroup.setText(Messages.Title_expertInfo);
		GridData gdExpertInfoGroup = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gdExpertInfoGroup.widthHint = 400;
		expertInfoGroup.setLayoutData(gdExpertInfoGroup);

		// Five columns: the avatar takes the first column over seven rows, leaving four cells per
		// row for two title and value pairs, or for one title with a value spanning three.
		GridLayout expertInfoLayout = new GridLayout(5, false);
		expertInfoLayout.marginHeight = 10;
		expertInfoLayout.verticalSpacing = 8;
		expertInfoGroup.setLayout(expertInfoLayout);

		Composite avatarComposite = new Composite(expertInfoGroup, SWT.NONE);
		GridLayout avatarLayout = new GridLayout(1, false);
		avatarLayout.marginHeight = 0;
		avatarLayout.marginWidth = 0;
		avatarComposite.setLayout(avatarLayout);
		avatarComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 7));
		// The avatar image is replaced on each selection by selectExpertAction and scaled to the
		// default image's size.
		userAvatorLabel = new ImageButton(avatarComposite, SWT.TOGGLE);
		userAvatorLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/male_96.png"));
		userAvatorLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));

		Label fullNameTitle = new Label(expertInfoGroup, SWT.NONE);
		fullNameTitle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		fullNameTitle.setText(new StringBuilder(Messages.FullName).append("：").toString());

		// The initial text of these value widgets is overwritten by selectExpertAction on every
		// selection.
		expertNameLabel = new Label(expertInfoGroup, SWT.NONE);
		GridData gdExpertNameLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gdExpertNameLabel.widthHint = 150;
		expertNameLabel.setLayoutData(gdExpertNameLabel);
		expertNameLabel.setText("张三");

		Label accountTitle = new Label(expertInfoGroup, SWT.NONE);
		accountTitle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		accountTitle.setText(new StringBuilder(Messages.Account).append("：").toString());

		accountLabel = new Label(expertInfoGroup, SWT.NONE);
		GridData gdAccountLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gdAccountLabel.widthHint = 150;
		accountLabel.setLayoutData(gdAccountLabel);
		accountLabel.setText("admin");

		Label phoneTitle = new Label(expertInfoGroup, SWT.NONE);
		phoneTitle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		phoneTitle.setText(new StringBuilder(Messages.LinkerTel).append("：").toString());

		phoneLabel = new Label(expertInfoGroup, SWT.NONE);
		GridData gdPhoneLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gdPhoneLabel.widthHint = 100;
		phoneLabel.setLayoutData(gdPhoneLabel);
		phoneLabel.setText("13800000000");

		Label genderTitle = new Label(expertInfoGroup, SWT.NONE);
		genderTitle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		genderTitle.setText(new StringBuilder(Messages.Gender).append("：").toString());

		genderLabel = new Label(expertInfoGroup, SWT.NONE);
		genderLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		genderLabel.setText("男");

		Label idCardTitle = new Label(expertInfoGroup, SWT.NONE);
		idCardTitle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		idCardTitle.setText(new StringBuilder(Messages.IDCard).append("：").toString());

		idCardLabel = new Label(expertInfoGroup, SWT.WRAP);
		GridData gdIdCardLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		gdIdCardLabel.widthHint = 150;
		idCardLabel.setLayoutData(gdIdCardLabel);
		idCardLabel.setText("110101190001010000");

		Label professionalTitleTitle = new Label(expertInfoGroup, SWT.NONE);
		professionalTitleTitle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		professionalTitleTitle.setText(new StringBuilder(Messages.ProfessionalTitle).append("：").toString());

		professionalTitleLabel = new Text(expertInfoGroup, SWT.READ_ONLY);
		GridData gdProfessionalTitleLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		gdProfessionalTitleLabel.widthHint = 100;
		professionalTitleLabel.setLayoutData(gdProfessionalTitleLabel);
		professionalTitleLabel.setText("软件工程师");

		Label specialityTitle = new Label(expertInfoGroup, SWT.NONE);
		specialityTitle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		specialityTitle.setText(new StringBuilder(Messages.Specialty).append("：").toString());

		specialityLabel = new Text(expertInfoGroup, SWT.READ_ONLY);
		GridData gdSpecialityLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		gdSpecialityLabel.widthHint = 300;
		specialityLabel.setLayoutData(gdSpecialityLabel);
		specialityLabel.setText("");

		Label companyTitle = new Label(expertInfoGroup, SWT.NONE);
		companyTitle.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		companyTitle.setText(new StringBuilder(Messages.WorkCompany).append("：").toString());

		// Multi-line and wrapping so long company names fit; selectExpertAction also puts the full
		// name in the tooltip.
		companyNameLabel = new Text(expertInfoGroup, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY);
		GridData gdCompanyNameLabel = new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1);
		gdCompanyNameLabel.widthHint = 300;
		companyNameLabel.setLayoutData(gdCompanyNameLabel);
		companyNameLabel.setText("");

		CLabel expertTypeTitle = new CLabel(expertInfoGroup, SWT.NONE);
		expertTypeTitle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		expertTypeTitle.setText(new StringBuilder(Messages.ExpertType).append("：").toString());

		isLeaderLabel = new Label(expertInfoGroup, SWT.WRAP);
		GridData gdIsLeaderLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gdIsLeaderLabel.widthHint = 150;
		isLeaderLabel.setLayoutData(gdIsLeaderLabel);
		isLeaderLabel.setText("组员");

		// Its text switches between SetLeader and UndoLeader with the selected expert's flag, and
		// configLeaderAction reads the selection again rather than relying on the text.
		configLeaderBtn = new ELink(expertInfoGroup, SWT.NONE);
		configLeaderBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				configLeaderAction();
			}
		});
		GridData gdConfigLeaderBtn = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		configLeaderBtn.setLayoutData(gdConfigLeaderBtn);
		configLeaderBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/loginTray.png"));
		configLeaderBtn.setText(Messages.SetLeader);

		// CA
		CLabel caTitle = new CLabel(expertInfoGroup, SWT.NONE);
		caTitle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		caTitle.setText("CA：");
		// The CA title, content row and binding link are all registered under "CA", so the menu's
		// rights govern the three together.
		menuFunctionUtils.addFunction(caTitle, "CA");

		// Row of CA labels rebuilt by refreshExpertBindCALabel, which disposes its initial child
		// on the first selection.
		caContentComposite = new Composite(expertInfoGroup, SWT.NONE);
		RowLayout caRowLayout = new RowLayout(SWT.HORIZONTAL);
		caRowLayout.marginBottom = 0;
		caRowLayout.marginTop = 0;
		caContentComposite.setLayout(caRowLayout);
		GridData gdCaContentComposite = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		gdCaContentComposite.widthHint = 200;
		caContentComposite.setLayoutData(gdCaContentComposite);
		menuFunctionUtils.addFunction(caContentComposite, "CA");
		ELabel caLabel = new ELabel(caContentComposite, SWT.NONE);
		caLabel.setText("北京CA");

		configCaBtn = new ELink(expertInfoGroup, SWT.NONE);
		configCaBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				configCaAction();
			}
		});
		configCaBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/key.png"));
		GridData gdConfigCaBtn = new GridData(SWT.CENTER, SWT.CENTER, true, false, 2, 1);
		gdConfigCaBtn.widthHint = 90;
		configCaBtn.setLayoutData(gdConfigCaBtn);
		configCaBtn.setText(Messages.BiddingCa);
		menuFunctionUtils.addFunction(configCaBtn, "CA");
		// CA End

		Group machineInfoGroup = new Group(compositeScrolle, SWT.NONE);
		machineInfoGroup.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		machineInfoGroup.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		machineInfoGroup.setText(Messages.Title_loginInfo);
		GridData gdMachineInfoGroup = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gdMachineInfoGroup.widthHint = 400;
		machineInfoGroup.setLayoutData(gdMachineInfoGroup);
		// Same five-column scheme: the machine icon and logout link share the first column across
		// five rows, and each row after that has a title plus a value spanning three cells.
		GridLayout machineInfoLayout = new GridLayout(5, false);
		machineInfoLayout.marginHeight = 10;
		machineInfoLayout.verticalSpacing = 8;
		machineInfoGroup.setLayout(machineInfoLayout);

		Composite machineComposite = new Composite(machineInfoGroup, SWT.NONE);
		GridLayout machineLayout = new GridLayout(1, false);
		machineLayout.marginHeight = 0;
		machineLayout.marginWidth = 0;
		machineComposite.setLayout(machineLayout);
		machineComposite.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false, 1, 5));

		machineLabel = new ELabel(machineComposite, SWT.BOTTOM);
		machineLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		machineLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/computer.png"));
		
		// Logout deletes the login record that selectExpertAction stores in this link's data.
		logOutBtn = new ELink(machineComposite, SWT.NONE);
		logOutBtn.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {
				loginOutExpert();
			}
		});
		logOutBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/exit.png"));
		logOutBtn.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		logOutBtn.setText(Messages.LogOff);

		Label ipTitle = new Label(machineInfoGroup, SWT.NONE);
		ipTitle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		ipTitle.setText(new StringBuilder(Messages.Login_ip).append("：").toString());

		ipLabel = new Label(machineInfoGroup, SWT.NONE);
		GridData gdIpLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		gdIpLabel.widthHint = 100;
		ipLabel.setLayoutData(gdIpLabel);
		ipLabel.setText("");

		Label loginTimeTitle = new Label(machineInfoGroup, SWT.NONE);
		loginTimeTitle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		loginTimeTitle.setText(new StringBuilder(Messages.Login_time).append("：").toString());

		loginTimeLabel = new Label(machineInfoGroup, SWT.NONE);
		loginTimeLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));

		Label checkInTimeTitle = new Label(machineInfoGroup, SWT.NONE);
		checkInTimeTitle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		checkInTimeTitle.setText(new StringBuilder(Messages.CheckInTime).append("：").toString());

		signTimeLabel = new Label(machineInfoGroup, SWT.NONE);
		signTimeLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));
		signTimeLabel.setText("");

		CLabel checkInStatusTitle = new CLabel(machineInfoGroup, SWT.NONE);
		checkInStatusTitle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		checkInStatusTitle.setText(new StringBuilder(Messages.CheckInStatus).append("：").toString());

		signTypeLabel = new Label(machineInfoGroup, SWT.NONE);
		GridData gdSignTypeLabel = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gdSignTypeLabel.widthHint = 100;
		signTypeLabel.setLayoutData(gdSignTypeLabel);
		signTypeLabel.setText(Messages.SignInStatus_yes);

		Composite signButtonComposite = new Composite(machineInfoGroup, SWT.NONE);
		signButtonComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		// Three columns: the sign-in link, the avoid link, and an empty label that fills the last
		// cell.
		GridLayout signButtonLayout = new GridLayout(3, false);
		signButtonLayout.marginHeight = 0;
		signButtonLayout.marginWidth = 0;
		signButtonComposite.setLayout(signButtonLayout);
		signBtn = new ELink(signButtonComposite, SWT.NONE);
		GridData gdSignBtn = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gdSignBtn.widthHint = 90;
		signBtn.setLayoutData(gdSignBtn);

		signBtn.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {
				signAction();
			}
		});
		signBtn.setText(Messages.Step_signIn);
		signBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/edit.png"));
		// The sign-in and avoid links are registered under "SIGNIN" and "AVOID" respectively, so
		// the menu's rights apply to each one separately.
		menuFunctionUtils.addFunction(signBtn, "SIGNIN");

		avoidExpertBtn = new ELink(signButtonComposite, SWT.NONE);
		GridData gdAvoidExpertBtn = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gdAvoidExpertBtn.widthHint = 90;
		avoidExpertBtn.setLayoutData(gdAvoidExpertBtn);
		avoidExpertBtn.setText(Messages.Button_avoid);
		avoidExpertBtn.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {
				avoidAction();
			}
		});
		avoidExpertBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/waste.png"));
		menuFunctionUtils.addFunction(avoidExpertBtn, "AVOID");

		new Label(signButtonComposite, SWT.NONE);

		// The minimum size is computed only after the content is built, so the scrolled area knows
		// how large the details are.
		scrolledComposite.setContent(compositeScrolle);
		scrolledComposite.setMinSize(compositeScrolle.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		// Weights 4:6 give the grid 40% of the sash height and the details 60%.
		sashForm.setWeights(new int[] { 4, 6 });
		init();
	}

	/**
	 * Sets up services and project data, caches the project's machines, applies menu rights and
	 * project state to the links, then loads the grid; it must run after every widget exists.
	 */
	private void init() {
		expertService = new ExpertService();
		machineService = new MachineService();
		this.tenderProjectEntity = projectAction.getTenderProject();
		this.menu = projectAction.getMenu();
		titleComposite.setTitle(Messages.Expert);
		// The title text is the menu's short name, looked up in MenuMessages with the menu's
		// language code.
		titleComposite.setTitle(ObjectUtils.getObjString(MenuMessages.getValue(menu.getLanguageCode(), menu.getMenuShortName())));
		loginRecordService = new UserLoginRecordService();
		tenderProjectService = new TenderProjectService();
		defaultAvatorImage = ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/male_96.png");
		expertGrid.setItemHeight(Constants.ROW_HIGHT);
		// Looks up the step whose sort number is 1 once; if there is none, the sign-in checks fall
		// back to counting unsigned experts.
		this.signEvaluationStep = evaluationStepService.getEvaluationStepBySortNo(tenderProjectEntity.getId(), 1);
		// A left click updates the details from the new selection; a right click builds the
		// context menu.
		expertGrid.addListener(SWT.Selection, new GridSelectionListener() {

			@Override
			public void leftMouseButtonDown(GridItem item) {
				selectExpertAction();
			}

			@Override
			public void rightMouseButtonDown(GridItem item) {
				mouseRightClickAction();
			}
		});
		// 获取该项目所有用户登陆的机位
		List<Machine> machineList = machineService.getProjectMachineList(tenderProjectEntity.getId(), null, null);

		// A null or empty list leaves the map empty, so no login record will match a machine.
		if (machineList != null && machineList.size() > 0) {
			for (Machine machine : machineList) {
				this.machineMap.put(machine.getMachineMac(), machine);
			}
		}
		// The link text is a pattern filled with the localized sub-package word for the tender
		// type.
		applyToOtherPackBtn.setText(MessageFormat.format(Messages.Button_applyToOthers, I18N.getString("subPackage", tenderProjectEntity.getTenderType())));
		// Shown only when the project has a parent id.
		WidgetUtils.setControlVisible(applyToOtherPackBtn, tenderProjectEntity.getParentId() != null);
		menuFunctionUtils.initFunctionAuthority(menu, titleComposite.getFunctionComposite());
		
		// The two columns use opposite defaults: the eval group column is hidden only when its
		// authority is exactly "02", while the room column is shown only when its authority is
		// exactly "01". A missing authority therefore keeps the group column and hides the room
		// column.
		if ("02".equals(menuFunctionUtils.getAuthority("EVAL_GROUP"))) {
			evalGroupColumn.setVisible(false);
		}
		
		if (!"01".equals(menuFunctionUtils.getAuthority("EVAL_ROOM"))) {
			evalRoomColumn.setVisible(false);
		}
		// Remote status "01" forces the add, edit, temporary-account and delete links visible; for
		// other statuses they keep the visibility the menu rights gave them.
		if ("01".equals(tenderProjectEntity.getRemoteStatus())) {
			WidgetUtils.setControlVisible(addNewExpertBtn, true);
			WidgetUtils.setControlVisible(updateExpertBtn, true);
			WidgetUtils.setControlVisible(add_temp_expert, true);
			WidgetUtils.setControlVisible(delExpertBtn, true);
		}
		// The grid is loaded and the columns resized only after column visibility is settled.
		refreshAllExpert();
		titleComposite.layout();
		expertGrid.resizeColumnWidth();
	}

	private TenderProjectEntity tenderProjectEntity;

	/**
	 * Opens the group assignment dialog; its callback reloads the grid so the eval group column
	 * shows the new groups.
	 */
	private void assignEvalGroupAction() {
		AssignEvalGroupDialog assignEvalGroupDialog = new AssignEvalGroupDialog(getShell(), tenderProjectEntity, new CallBack() {

			@Override
			public void callBack() {
				refreshAllExpert();
			}
		});
		assignEvalGroupDialog.setTitle(Messages.Button_assignEvalGroup);
		assignEvalGroupDialog.open();
	}

	/**
	 * Rebuilds every row from the service: it clears the grid, reloads login records, numbers rows
	 * from 1, then reselects a row and redraws the details. Experts without an AuthUser are
	 * skipped and use up no number, so for A (no user), B and C the rows read B=1 and C=2.
	 */
	private void refreshAllExpert() {
		expertGrid.removeAll();
		expertList = expertService.getExpertList(tenderProjectEntity.getId(), "03");

		if (expertList != null && expertList.size() > 0) {
			// Login records must be rebuilt before the rows because setExpertItemInfo reads
			// loginRecordMap for columns 6 to 9.
			initLoginRecord(expertList);
			int index = 1;
			for (Expert member : expertList) {
				AuthUser user = member.getUser();
				if (user == null) continue;
				GridItem gridItem = new GridItem(expertGrid, SWT.NONE);
				gridItem.setText(0, new StringBuilder().append(index++).toString());
				setExpertItemInfo(gridItem, member);
			}
		}

		// removeAll leaves nothing selected, so whenever rows exist the first one becomes the
		// selection.
		if (expertGrid.getItemCount() > 0) {
			if (expertGrid.getSelectionCount() == 0) {
				expertGrid.setSelection(0);
			}
		}
		// Runs even with an empty grid, which blanks the details and disables the per-expert
		// links.
		selectExpertAction();
		expertGrid.resizeColumnWidth();
	}

	/**
	 * Refills loginRecordMap with recent login records keyed by user id. It asks for records with
	 * a null room id first and falls back to all records only when that returns nothing. Records
	 * without a user id, or logged in before the cutoff, are dropped; when one user has several,
	 * the last in list order wins because put replaces the earlier entry.
	 */
	private void initLoginRecord(List<Expert> expertList) {
		loginRecordMap.clear();
		List<AuthLoginRecordEntity> loginRecordList = loginRecordService.getLoginRecordByEvalBidRoomId(null);
		if (loginRecordList == null || loginRecordList.size() == 0) {
			loginRecordList = loginRecordService.getLoginRecordAllList();
		}

		List<String> userIdList = new ArrayList<String>();
		for (Expert member : expertList) {
			userIdList.add(member.getUserId());
		}
		if (loginRecordList != null && loginRecordList.size() > 0) {
			// 只保留有效期内的登录记录
			Date effectiveTime = DateUtils.add(NowTimeUtils.getNowDate(), 3, -1);
			if (loginRecordList != null && loginRecordList.size() > 0) {
				for (AuthLoginRecordEntity authLoginRecordEntity : loginRecordList) {
					if (authLoginRecordEntity.getUserId() != null && authLoginRecordEntity.getLoginTime().after(effectiveTime)) {
						loginRecordMap.put(authLoginRecordEntity.getUserId(), authLoginRecordEntity);
					}
				}
			}
		}
	}

	/**
	 * Writes one expert into columns 1 to 9 of a row and stores it as the row's "expert" data,
	 * which getSelectionExpert and the actions read back. The expert must have a non-null user.
	 */
	private void setExpertItemInfo(GridItem gridItem, Expert expert) {
		AuthUser user = expert.getUser();
		gridItem.setText(1, user.getUserName());
		gridItem.setText(2, user.getUserAccount());
		if (!isExistExpertLeader && ObjectUtils.equals(expert.getIsLeader(), "1")) {
			isExistExpertLeader = true;
		}

		gridItem.setText(3, expert.getExpertTypeAndRole());
		gridItem.setText(4, expert.getSignTypeCN());
		// getEvalGroup returns an array; when its first element is set, the second supplies the
		// display text, otherwise the cell is blanked.
		String[] evalGroupArray = EvaluationFactorEnum.getEvalGroup(expert.getEvalGroup());
		if (evalGroupArray[0]!=null) {
			gridItem.setText(5, ObjectUtils.getObjString(evalGroupArray[1]));
		}else {
			gridItem.setText(5,"");
		}
		// A matching login record fills the room, IP, MAC and logged-in status; without one these
		// cells are cleared and the status shows not logged in.
		AuthLoginRecordEntity authLoginRecordEntity = loginRecordMap.get(expert.getUserId());
		if (authLoginRecordEntity != null) {
			EvaluationRoom evalBidRool = authLoginRecordEntity.getEvaluationRoom();
			// The room cell is written only when the record has a room.
			if (evalBidRool != null) {
				gridItem.setText(6, ObjectUtils.getObjString(evalBidRool.getEvalRoomName()));
			}
			gridItem.setText(7, ObjectUtils.getObjString(authLoginRecordEntity.getIp()));
			gridItem.setText(8, ObjectUtils.getObjString(authLoginRecordEntity.getMac()));
			gridItem.setText(9, Messages.Logged_in);
		} else {
			gridItem.setText(6, "");
			gridItem.setText(7, "");
			gridItem.setText(8, "");
			gridItem.setText(9, Messages.NotLogged_in);
		}
		gridItem.setData("expert", expert);
	}

	/**
	 * Central refresh for the detail area. It reads the selected row's expert, or uses empty
	 * Expert and AuthUser objects when nothing is selected so the label updates need no null
	 * checks. It then sets the texts, avatar, leader link, CA labels, sign-in and avoid state, and
	 * login details. Last, it rewrites the selected row from the same expert, which is how rows
	 * added by dialogs get their columns filled.
	 */
	private void selectExpertAction() {
		boolean hasAllSign = false;
		Expert expert = new Expert();
		AuthUser user = new AuthUser();
		Expert selectExpert = getSelectionExpert();
		if (selectExpert != null) {
			expert = selectExpert;
			if (selectExpert.getUser() != null) {
				user = selectExpert.getUser();
				// Copies the expert's user id onto the AuthUser object held by the row, so later
				// readers of that object, such as the reset password dialog, see the id.
				user.setId(selectExpert.getUserId());
			}
			// Editing is disabled for accounts with use status "00"; the other per-expert links
			// start enabled here and may be narrowed below.
			updateExpertBtn.setEnabled(!"00".equals(user.getUseStatus()));// 如果是临时专家,则不允许修改专家信息.
			delExpertBtn.setEnabled(true);
			configLeaderBtn.setEnabled(true);
			configCaBtn.setEnabled(true);
		} else {
			// A blank Expert lets the sign-in query below run without a selection.
			selectExpert = new Expert();
			updateExpertBtn.setEnabled(false);
			delExpertBtn.setEnabled(false);
			configLeaderBtn.setEnabled(false);
			configCaBtn.setEnabled(false);
		}
		accountLabel.setText(ObjectUtils.getObjString(user.getUserAccount()));
		expertNameLabel.setText(ObjectUtils.getObjString(user.getUserName()));
		idCardLabel.setText(ObjectUtils.getObjString(user.getUserIdcard()));
		phoneLabel.setText(ObjectUtils.getObjString(user.getPhone()));
		professionalTitleLabel.setText(ObjectUtils.getObjString(user.getProfessionalTitle()));
		specialityLabel.setText(ObjectUtils.getObjString(user.getSpecialty()));
		companyNameLabel.setText(ObjectUtils.getObjString(user.getCompany()));
		companyNameLabel.setToolTipText(ObjectUtils.getObjString(user.getCompany()));

		signTypeLabel.setText(ObjectUtils.getObjString(expert.getSignTypeCN()));
		genderLabel.setText(ObjectUtils.getObjString(user.getUserGenderCN()));
		// The avatar is stored as Base64 text; a decoded image is scaled to the default avatar's
		// width and height, and the default is shown when the resolver returns no image.
		Image image = imageResolver.getImage(Base64.decode(user.getAvatar()));
		if (image != null) {
			userAvatorLabel.setImage(image, defaultAvatorImage.getBounds().width, defaultAvatorImage.getBounds().height);
		} else {
			userAvatorLabel.setImage(defaultAvatorImage);
		}

		// 设置专家组长
		if (selectExpert.getUser() != null && "00".equals(selectExpert.getUser().getUseStatus())) { // 临时账号不能设置为组长
			configLeaderBtn.setEnabled(false);
		} else {
			configLeaderBtn.setEnabled(true);
			if (ObjectUtils.equals(expert.getIsLeader(), "1")) {
				configLeaderBtn.setText(Messages.UndoLeader);
			} else {
				configLeaderBtn.setText(Messages.SetLeader);
			}
		}
		isLeaderLabel.setText(ObjectUtils.getObjString(expert.getExpertTypeAndRole()));
		// Both sign links start disabled and are turned on only by the checks below.
		signBtn.setEnabled(false);
		avoidExpertBtn.setEnabled(false);

		// 设置专家账号绑定CA
		refreshExpertBindCALabel(user);
		// 设置专家账号绑定CA End

		if (!hasAllSign) {
			if (signEvaluationStep != null && "01".equals(signEvaluationStep.getStepType())) {
				if (ObjectUtils.equals(signEvaluationStep.getStepStatus(), "02")) { // 节点已经完成
					hasAllSign = true;
					signBtn.setEnabled(false);
				} else { // 节点未完成
					ExpertEvaluationStep memberEvaluationStep = expertEvaluationStepService.getExpertEvaluationStep(tenderProjectEntity.getId(), signEvaluationStep.getId(), selectExpert.getUserId()); // 专家节点
					if (memberEvaluationStep == null || !ObjectUtils.equals(memberEvaluationStep.getStepStatus(), "02")) {
						signBtn.setEnabled(true);
						avoidExpertBtn.setEnabled(true);
					}
				}
			} else {
				List<Object> objIdsList = expertService.getExpertIdListByTenderIdAndSignTypeisNull(tenderProjectEntity.getId());
				if (objIdsList != null && objIdsList.size() > 0) {
					signBtn.setEnabled(true);
					avoidExpertBtn.setEnabled(true);
				} else {
					hasAllSign = true;
				}
			}
			if (ObjectUtils.equals(expert.getSignType(), "02")) {
				avoidExpertBtn.setEnabled(false);
				signBtn.setEnabled(true);
			}
		}
		// The record goes into the logout link's data for loginOutExpert, and the machine icon and
		// logout link are enabled only when a record exists; otherwise an empty record blanks the
		// IP and login-time labels.
		AuthLoginRecordEntity authLoginRecordEntity = loginRecordMap.get(expert.getUserId());
		EvaluationRoom evaluationRoom = null;
		if (authLoginRecordEntity != null) {
			logOutBtn.setData("loginRecord", authLoginRecordEntity);
			evaluationRoom = authLoginRecordEntity.getEvaluationRoom();
			logOutBtn.setEnabled(true);
			// The machine is looked up in machineMap by the record's MAC; a null MAC skips the
			// lookup.
			Machine machine = authLoginRecordEntity.getMac() != null ? machineMap.get(authLoginRecordEntity.getMac()) : null;
			if (machine != null) {
				if (!initLoad) {
					if (StringUtils.isNotEmpty(authLoginRecordEntity.getIp()) && StringUtils.isNotEmpty(machine.getMachineIp()) && !authLoginRecordEntity.getIp().equals(machine.getMachineIp())) {
						initLoad = false;
						MessageDialog.openWarning(this.getShell(), expertNameLabel.getText() + "登录的IP与评标室机位指定的IP不一致！");
					}
				}
			}
			machineLabel.setEnabled(true);
		} else {
			logOutBtn.setData("loginRecord", null);
			machineLabel.setEnabled(false);
			logOutBtn.setEnabled(false);
			authLoginRecordEntity = new AuthLoginRecordEntity();
		}
		if (evaluationRoom == null) {
			evaluationRoom = new EvaluationRoom();
		}
		ipLabel.setText(ObjectUtils.getObjString(authLoginRecordEntity.getIp()));
		loginTimeLabel.setText(ObjectUtils.getObjString(DateUtils.getTimestampFormat(authLoginRecordEntity.getLoginTime())));
		signTimeLabel.setText(ObjectUtils.getObjString(DateUtils.getTimestampFormat(expert.getSignTime())));

		// Lays out again after the texts change, then recomputes the scroll minimum so the scroll
		// bars match the new content size.
		expertNameLabel.getParent().layout();
		if (expertGrid.getSelectionCount() > 0) {
			// Re-renders the selected row from the expert, keeping the grid in step with edits,
			// sign-ins and logouts made before this call.
			setExpertItemInfo(expertGrid.getSelection()[0], expert);
		}
		machineLabel.getParent().layout();
		compositeScrolle.layout();
		scrolledComposite.setMinSize(compositeScrolle.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	/**
	 * Returns the first selected row's "expert" data, or null when nothing is selected.
	 */
	private Expert getSelectionExpert() {
		Expert selectExpert = null;
		if (expertGrid.getSelectionCount() > 0) {
			selectExpert = (Expert) expertGrid.getSelection()[0].getData("expert");
		}
		return selectExpert;
	}

	/**
	 * Needs at least one expert in the last loaded list; otherwise a short message asks the user
	 * to add experts.
	 */
	private void applyToOtherPackAction() {
		if (expertList != null && expertList.size() > 0) {
			ApplyToOtherTenderPackExpertDialog applyToOtherTenderPackDialog = new ApplyToOtherTenderPackExpertDialog(this.getShell(), tenderProjectEntity);
			applyToOtherTenderPackDialog.open();
		} else {
			MessageDialog.openShortMessage(Messages.Tips_please_add_expert);
		}
	}

	/**
	 * Toggles the leader flag of the selected expert. Making someone leader first demotes the
	 * current leader after a confirmation, and a successful demotion deletes the project's leader
	 * step results; undoing leadership asks for confirmation and deletes those results as well.
	 * Declining any confirmation returns with nothing changed; otherwise the tender's vote fields
	 * are reset at the end.
	 */
	private void configLeaderAction() {
		if (configLeaderBtn.getEnabled()) {
			// Same progress check as isInEvaluationProgress, written inline.
			boolean isInEvaluationProgress = tenderProjectService.isInProgress(tenderProjectEntity.getId(), null);
			if (isInEvaluationProgress) {
				MessageDialog.openInformation(getShell(), Messages.Dialog_warmTips, Messages.Tips_enteredEvaluation);
				return;
			}
			Expert selectExpert = getSelectionExpert();
			if (selectExpert != null) {
				GridItem selectItem = expertGrid.getSelection()[0];
				if (!ObjectUtils.getObjString(selectExpert.getIsLeader()).equals("1")) {
					// Scans every row for a current leader; the loop stops at the first one that
					// is demoted successfully.
					for (GridItem gridItem : expertGrid.getItems()) {
						Expert member = (Expert) gridItem.getData("expert");
						if (member != null && ObjectUtils.getObjString(member.getIsLeader()).equals("1")) { // 更换组长
							// The confirmation names the current leader; declining returns before
							// any flag is changed.
							if (!MessageDialog.openConfirm(getShell(), "更换组长提示", "更换组长将会清空[" + member.getUser().getUserName() + "]作为原组长评审的结果信息，是否确认更换", new String[] { "确认更换组长", Messages.Button_cancel })) {
								return;
							}
							member.setIsLeader("0");
							if (expertService.updateAssignProperty(member, new String[] { "id", "isLeader" })) {
								evaluationStepService.deleteExpertLeaderEvaluationStepResult(tenderProjectEntity.getId());
								gridItem.setData("expert", member);
								gridItem.setText(3, member.getExpertTypeAndRole());
								isLeaderLabel.setText(ObjectUtils.getObjString(selectExpert.getExpertTypeAndRole()));
								break;
							}
						}
					}
					selectExpert.setIsLeader("1");
					isLeaderLabel.setImage(imageResolver.loadImage("com.gx.obe.common.icons", "icons/loginTray.png"));
					// Only id and isLeader are written; on success the row, the type label and the
					// link text follow the new state.
					if (expertService.updateAssignProperty(selectExpert, new String[] { "id", "isLeader" })) {
						selectItem.setData("expert", selectExpert);
						isLeaderLabel.setText(ObjectUtils.getObjString(selectExpert.getExpertTypeAndRole()));
						selectItem.setText(3, selectExpert.getExpertTypeAndRole());
						configLeaderBtn.setText(Messages.UndoLeader);
					}
				} else {
					if (!MessageDialog.openConfirm(getShell(), "撤销组长提示", "撤销组长将会清空[" + selectExpert.getUser().getUserName() + "]作为组长评审的结果信息，是否确认撤销", new String[] { "确认撤销组长", Messages.Button_cancel })) {
						return;
					}
					selectExpert.setIsLeader("0");
					if (expertService.updateAssignProperty(selectExpert, new String[] { "id", "isLeader" })) {
						evaluationStepService.deleteExpertLeaderEvaluationStepResult(tenderProjectEntity.getId());
						selectItem.setData("expert", selectExpert);
						selectItem.setText(3, selectExpert.getExpertTypeAndRole());
						isLeaderLabel.setText(ObjectUtils.getObjString(selectExpert.getExpertTypeAndRole()));
						configLeaderBtn.setText(Messages.SetLeader);
						isLeaderLabel.setImage(null);
					}
				}
				// Runs after either branch once no confirmation was declined, setting the vote
				// fields for the whole tender to 0 and 0.
				expertService.updateVotesAndVotesNumByTenderId(0, 0, tenderProjectEntity.getId());
			}

		}
	}

	/**
	 * Deletes the selected expert after confirmation, removes its row and keeps a nearby row
	 * selected. The progress check runs before the enabled check, so its notice appears even when
	 * the link is disabled. Example: deleting index 2 of 5 leaves 4 rows; since 4 > 2, index 2
	 * stays selected and the rows at 2 and 3 are renumbered "3" and "4". Deleting index 4 of 5
	 * selects index 3 and needs no renumbering.
	 */
	private void delExpertAction() {
		if (isInEvaluationProgress()) return;
		if (delExpertBtn.getEnabled()) {
			Expert selectExpert = getSelectionExpert();
			// The confirmation text is the delete pattern filled with the expert's user name.
			if (selectExpert != null && MessageDialog.openConfirm(getShell(), Messages.Dialog_warmTips, MessageFormat.format(Messages.Tips_deleteObj, ObjectUtils.getObjString(selectExpert.getUser().getUserName())), new String[] { Messages.Button_confirm, Messages.Button_cancel })) {
				if (expertService.deleteExpert(tenderProjectEntity.getId(), selectExpert.getUserId())) {
					// The index is read before the row is disposed, because the selection goes
					// with the row.
					int selectIndex = expertGrid.getSelectionIndex();
					expertGrid.getSelection()[0].dispose();

					if (expertGrid.getItemCount() > 0) {
						if (expertGrid.getItemCount() > selectIndex) { // 没超界
							expertGrid.setSelection(selectIndex);
							for (int i = selectIndex; i < expertGrid.getItemCount(); i++) { // 重新更新下序号
								GridItem gridItem = expertGrid.getItem(i);
								gridItem.setText(0, new StringBuilder().append(i + 1).toString());
							}
						} else {
							expertGrid.setSelection(selectIndex - 1);
						}
					}
					selectExpertAction();
				} else {
					MessageDialog.openWarning(getShell(), Messages.Tips_deleteFail);
				}
			}
		}
	}

	/**
	 * Opens the reset dialog for the selected expert's user; this is offered only from the context
	 * menu.
	 */
	private void reSetPassWordAction() {
		Expert selectExpert = getSelectionExpert();
		if (selectExpert != null) {
			AuthUser user = selectExpert.getUser();
			ResetPasswordDialog resetPasswordDialog = new ResetPasswordDialog(getShell(), user.getUserName(), user.getId());
			resetPasswordDialog.open();
		}
	}

	/**
	 * Opens the edit dialog without an expert to create one. The callback appends a row, stores
	 * the returned expert and selects it; selectExpertAction then fills the row's other columns
	 * through setExpertItemInfo. A null result leaves the grid untouched.
	 */
	private void createExpertAction() {
		if (!addNewExpertBtn.getEnabled()) return;
		if (isInEvaluationProgress()) return;
		EditExpertDialog dialog = new EditExpertDialog(getShell(), tenderProjectEntity, null);
		dialog.setCallBack(new CallBack() {

			@Override
			public void callBackObject(Object obj) {
				if (obj != null) {
					Expert selectEvalExpert = (Expert) obj;
					if (ObjectUtils.equals("1", selectEvalExpert.getIsLeader())) {
						isExistExpertLeader = true;
					}
					GridItem gridItem = new GridItem(expertGrid, SWT.NONE);
					// The item count already includes the new row, so with 4 existing rows it
					// shows 5.
					gridItem.setText(0, ObjectUtils.getObjString(expertGrid.getItemCount()));
					gridItem.setData("expert", selectEvalExpert);
					expertGrid.setSelection(new GridItem[] { gridItem });
					selectExpertAction();
				}
			}
		});
		dialog.open();

	}

	/**
	 * Edits the selected expert unless its account has use status "00". The callback replaces the
	 * row's expert with the returned one, and selectExpertAction redraws the row and details even
	 * when nothing is returned.
	 */
	private void updateExpertAction() {
		if (updateExpertBtn.getEnabled()) {
			Expert selectExpert = getSelectionExpert();
			if (selectExpert.getUser() != null && "00".equals(selectExpert.getUser().getUseStatus())) {
				MessageDialog.openInformation(getShell(), "临时专家不能修改！请专家登陆完善信息");
				return;
			}
			EditExpertDialog dialog = new EditExpertDialog(getShell(), tenderProjectEntity, selectExpert);
			dialog.setCallBack(new CallBack() {

				@Override
				public void callBackObject(Object obj) {
					Expert selectEvalExpert = obj != null ? (Expert) obj : null;
					if (selectEvalExpert != null) {
						GridItem selectItem = expertGrid.getSelection()[0];
						selectItem.setData("expert", selectEvalExpert);
					}
					selectExpertAction();
				}
			});
			dialog.open();
		}
	}

	/**
	 * Sign-in writes sign type "01" with no reason.
	 */
	private void signAction() {
		if (signBtn.getEnabled()) {
			saveSignAction("01", null);
		}
	}

	/**
	 * Records an avoidance as sign type "02" with the reason entered in the dialog. A leader is
	 * refused, so another leader must be assigned first. The dialog's answer is read after open
	 * returns.
	 */
	private void avoidAction() {
		if (avoidExpertBtn.getEnabled()) {
			Expert selectExpert = getSelectionExpert();
			if (selectExpert != null && selectExpert.getUser() != null) {
				if (ObjectUtils.equals(selectExpert.getIsLeader(), "1")) {
					MessageDialog.openInformation(this.getShell(), selectExpert.getUser().getUserName() + "是专家组长，不能回避，请先另指定组长！");
					return;
				}
				ExpertAvoidDialog dialog = new ExpertAvoidDialog(getShell(), selectExpert.getUser());
				dialog.open();
				if (dialog.isAvoidYes()) {
					saveSignAction("02", dialog.getAvoidReason());
				}
			}
		}
	}

	/**
	 * 签到
	 * 
	 * @param signType 签到类型
	 * @param signResult 签到理由
	 */
	private boolean saveSignAction(String signType, String signResult) {
		// Signing needs the project to have evaluation steps; otherwise a warning asks for them to
		// be created. Returns true only when the expert update succeeds.
		boolean hasNode = evaluationStepService.isHasEvaluationStep(tenderProjectEntity.getId());
		if (!hasNode) {
			MessageDialog.openWarning(getShell(), Messages.Tips_creatEvalStep);
			return false;
		}
		Expert selectExpert = getSelectionExpert();
		if (selectExpert != null) {
			if (selectExpert.getUser() == null) return false;
			// Signing in an expert who already avoided ("02") needs a confirmation that shows the
			// stored reason.
			if (ObjectUtils.equals(signType, "01") && ObjectUtils.equals(selectExpert.getSignType(), "02")) {
				if (!MessageDialog.openConfirm(getShell(), selectExpert.getUser().getUserName() + "已经回避，回避原因如下：\r\n" + ObjectUtils.getObjString(selectExpert.getSignResult()) + "\r\n确认要重新进行签到吗？")) {
					return false;
				}
			}
			// Sign type, reason and time are set on the row's expert, and only those fields plus
			// id are written.
			GridItem selectItem = expertGrid.getSelection()[0];
			selectExpert.setSignType(signType);
			selectExpert.setSignResult(signResult);
			selectExpert.setSignTime(NowTimeUtils.getNowDate());
			if (expertService.updateAssignProperty(selectExpert, new String[] { "id", "signType", "signResult", "signTime" })) {
				selectItem.setData("expert", selectExpert);
				// When the sort-1 step has type "01", this expert's own step record is created if
				// missing and marked "02". The shared step then becomes "02" once no expert has a
				// null sign type, or "01" if it was neither. The query runs after this expert's
				// update, so this expert counts as done. Example: three experts, two unsigned, one
				// signs: one remains, so a step in any other status becomes "01".
				if (signEvaluationStep != null && ObjectUtils.equals(signEvaluationStep.getStepType(), "01")) {
					ExpertEvaluationStep memberEvaluationStep = expertEvaluationStepService.getExpertEvaluationStep(tenderProjectEntity.getId(), signEvaluationStep.getId(), selectExpert.getUserId());
					if (memberEvaluationStep == null) {
						memberEvaluationStep = new ExpertEvaluationStep();
						memberEvaluationStep.setStepId(signEvaluationStep.getId());
						memberEvaluationStep.setTenderId(tenderProjectEntity.getId());
						memberEvaluationStep.setUserId(selectExpert.getUserId());
						memberEvaluationStep.setStartTime(NowTimeUtils.getNowDate());
					}
					memberEvaluationStep.setStepStatus("02");
					expertEvaluationStepService.saveOrUpdateNoEmpty(memberEvaluationStep);
					List<Object> objIdsList = expertService.getExpertIdListByTenderIdAndSignTypeisNull(tenderProjectEntity.getId());
					if (objIdsList == null || objIdsList.size() == 0) {
						signEvaluationStep.setStepStatus("02");
						evaluationStepService.updateAssignProperty(signEvaluationStep, new String[] { "stepStatus" });
					} else { // 尚未全部签到，节点既未完成也未进行时置为进行中
						if (!ObjectUtils.equals(signEvaluationStep.getStepStatus(), "02") && !ObjectUtils.equals(signEvaluationStep.getStepStatus(), "01")) {
							signEvaluationStep.setStepStatus("01");
							evaluationStepService.updateAssignProperty(signEvaluationStep, new String[] { "stepStatus" });
						}
					}
				}
				// Redraws the details and the row, which refreshes the sign status and link state.
				selectExpertAction();
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a new context menu on each right click from the links currently visible and from
	 * authorities read through menuFunctionUtils, with list actions, import and export, and
	 * per-expert actions separated into groups.
	 */
	private void mouseRightClickAction() {
		EMenu gmenu = new EMenu(getShell());
		if (addNewExpertBtn.getVisible()) gmenu.addMenuItem(addNewExpertBtn);
		if (updateExpertBtn.getVisible()) gmenu.addMenuItem(updateExpertBtn);
		if (delExpertBtn.getVisible()) gmenu.addMenuItem(delExpertBtn);

		// Delete-all appears only with DELETE_ALL authority "01".
		if ("01".equals(menuFunctionUtils.getAuthority("DELETE_ALL"))) {
			gmenu.addMenuItem(Messages.Button_deleteAll, ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/delete.png"), true, new EMenu.ClickListener() {
				public void click() {
					delAllExpertAction();
				};
			});
		}
		// Password reset is offered only with RESET_PASSWORD authority "01" and when the selected
		// user's source is "00", the source that addTempExpert gives temporary accounts.
		if ("01".equals(menuFunctionUtils.getAuthority("RESET_PASSWORD"))) {
			Expert selectExpert = getSelectionExpert();
			if (selectExpert != null && selectExpert.getUser() != null) {
				AuthUser user = selectExpert.getUser();
				if ("00".equals(user.getSource())) {
					gmenu.addMenuItem(Messages.PasswordReset, ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/reStart.png"), true, new EMenu.ClickListener() {
						public void click() {
							reSetPassWordAction();
						};
					});
				}
			}
		}

		// UPDATE_EXPERT authority "01" adds the single-expert update from the server.
		if ("01".equals(menuFunctionUtils.getAuthority("UPDATE_EXPERT"))) {
			gmenu.addMenuItem("更新专家", ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/download.png"), true, new EMenu.ClickListener() {
				public void click() {
					updateExpertListAction();
				};
			});
		}
		
		gmenu.addSeparator();
		if (synchronousExpertBtn.getVisible()) gmenu.addMenuItem(synchronousExpertBtn);
		// Import and export depend on an explicit authority "01" rather than on link visibility.
		if ("01".equals(menuFunctionUtils.getAuthority("IMPORT"))) {
			gmenu.addMenuItem(importExpertBtn);
		}
		if ("01".equals(menuFunctionUtils.getAuthority("EXPORT"))) {
			gmenu.addMenuItem(Messages.Button_export, ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/export.png"), true, new EMenu.ClickListener() {
				@Override
				public void click() {
					exportExpertAction();
				}
			});
		}

		gmenu.addSeparator();
		if (signBtn.getVisible()) gmenu.addMenuItem(signBtn);
		if (configLeaderBtn.getVisible()) gmenu.addMenuItem(configLeaderBtn);
		if (configCaBtn.getVisible()) gmenu.addMenuItem(configCaBtn);
		if (avoidExpertBtn.getVisible()) gmenu.addMenuItem(avoidExpertBtn);
		if (logOutBtn.getVisible()) gmenu.addMenuItem(logOutBtn);
		if (add_temp_expert.getVisible()) gmenu.addMenuItem(add_temp_expert);
		gmenu.open();
	}

	/**
	 * 同步专家
	 */
	private void updateExpertListAction() {
		// Updates one expert from the transaction server through UpdateExpertDialog. When the
		// download link is enabled, an expert whose record under the first type-"01" step is "02"
		// is refused. The server comes from TransactionServerService here, whereas
		// downExpertFormProject uses HttpUtils; with no server a warning is shown. The dialog's
		// after callback reloads the grid.
		Expert selectExpert = getSelectionExpert();
		if (synchronousExpertBtn.isEnabled()) {
			// 如果已签到，不能同步更新
			List<EvaluationStep> evaluationStepList = evaluationStepService.getEvaluationStepListByType(tenderProjectEntity.getId(), "01");
			EvaluationStep signStep = null;
			if (evaluationStepList != null && evaluationStepList.size() > 0) {
				signStep = evaluationStepList.get(0);
			}
			if (signStep != null) {
				ExpertEvaluationStep expertEvaluationStep = expertEvaluationStepService.getExpertEvaluationStep(tenderProjectEntity.getId(), signStep.getId(), selectExpert.getUserId());
				if (expertEvaluationStep != null && "02".equals(expertEvaluationStep.getStepStatus())) {
					MessageDialog.openInformation(this.getShell(), "当前专家已签到，不能修改！");
					return;
				}
			}
			// 如果已签到，不能同步更新 end
		}

		ExpertLibrary expertLibrary = new ExpertLibrary();
		// 获取项目交易服务器地址
		TransactionServerService transactionServerService = new TransactionServerService();
		TransactionServer transactionServer = transactionServerService.findById(tenderProjectEntity.getTransactionServerId());
		if (transactionServer != null) {
			expertLibrary.setExpertLibAddress(transactionServer.getServerAddress());
			if (selectExpert != null) {
				UpdateExpertDialog dialog = new UpdateExpertDialog(getShell(), tenderProjectEntity, expertLibrary, selectExpert, new CallBack() {

					@Override
					public void after() {
						refreshAllExpert();
					}
				});
				dialog.open();
			}
		} else {
			MessageDialog.openWarning(getShell(), "请配置需下载的服务器地址！");
		}

	}

	/**
	 * 从项目中导入专家
	 */
	private void importExpertFromProjectAction() {
		// The grid is reloaded after the import dialog's open returns, whether or not anything was
		// imported.
		if (importExpertBtn.isEnabled()) {
			if (isInEvaluationProgress()) return;
			ImportExpertFromTenderProjectDialog importExpertFromTenderProjectDialog = new ImportExpertFromTenderProjectDialog(getShell(), tenderProjectEntity);
			importExpertFromTenderProjectDialog.open();
			refreshAllExpert();
		}
	}

	/**
	 * 校验专家
	 */
	private void checkDownExpertAction() {
		// Opens the check dialog. Its callback is passed to the UI thread with syncExec and
		// ignored once the grid is disposed. An expert that already exists reloads the whole grid,
		// a new one is appended and selected as in createExpertAction, and a null expert reports
		// failure.
		if (isInEvaluationProgress()) return;
		if (checkDownExpertBtn.getEnabled()) {

			CheckExpertDialog dialog = new CheckExpertDialog(getShell(), tenderProjectEntity, new CallBack() {

				@Override
				public void callBack(final boolean isExistExpert, final Object expert) {
					Display.getDefault().syncExec(new Runnable() {

						@Override
						public void run() {
							if (!expertGrid.isDisposed()) {
								Expert selectEvalExpert = expert != null ? (Expert) expert : null;
								if (selectEvalExpert != null) {
									if (isExistExpert) { // 如果存在就从数据库中重新加载专家列表
										refreshAllExpert();
									} else {
										if (ObjectUtils.equals("1", selectEvalExpert.getIsLeader())) {
											isExistExpertLeader = true;
										}
										GridItem gridItem = new GridItem(expertGrid, SWT.NONE);
										gridItem.setText(0, ObjectUtils.getObjString(expertGrid.getItemCount()));
										gridItem.setData("expert", selectEvalExpert);
										expertGrid.setSelection(new GridItem[] { gridItem });
									}
									MessageDialog.openShortMessage(Messages.Tips_operateSuccess);
								} else {
									MessageDialog.openShortMessage(Messages.Tips_operateFail);
								}
								selectExpertAction();
							}
						}
					});
				}
			});
			dialog.open();
		}
	}

	/**
	 * 下载专家
	 */
	private void synchronousExpertAction() {
		// Blocks downloads during evaluation and, when the HAS_UPLOAD_OPEN_RESULT authority is
		// "02", until the tender's upload opening result status is "02".
		if (synchronousExpertBtn.isEnabled()) {
			if (isInEvaluationProgress()) return;
			if ("02".equals(menuFunctionUtils.getAuthority("HAS_UPLOAD_OPEN_RESULT"))) {
				if (!"02".equals(tenderProjectEntity.getUploadOpeningResultStatus())) {
					MessageDialog.openInformation(getShell(), Messages.Dialog_warmTips, "请上传开标结果后再下载专家！");
					return;
				}
			}
			downExpertFormProject();
		}
	}

	/**
	 * 从交易服务器下载专家
	 */
	private void downExpertFormProject() {
		// Resolves the project's transaction server and passes its address to the download in an
		// ExpertLibrary; with no server a warning is shown.
		ExpertLibrary expertLibrary = new ExpertLibrary();
		TransactionServer transactionServer = HttpUtils.getTransactionServer(tenderProjectEntity.getTransactionServerId());
		if (transactionServer != null) {
			expertLibrary.setExpertLibAddress(transactionServer.getServerAddress());
			downLoadExpertAtion(expertLibrary);
		} else {
			MessageDialog.openWarning(getShell(), "请配置需下载的服务器地址！");
		}
	}

	/**
	 * Runs the download action with this panel as parent, the project, and the library under the
	 * key "expertLibrary"; its after callback reloads the grid.
	 */
	private void downLoadExpertAtion(ExpertLibrary expertLibrary) {
		DownloadExpertAction downloadExpertAction = new DownloadExpertAction();
		downloadExpertAction.setParent(this);
		downloadExpertAction.setTenderProject(tenderProjectEntity);
		downloadExpertAction.setData("expertLibrary", expertLibrary);
		downloadExpertAction.setCallBack(new CallBack() {

			@Override
			public void after() {
				refreshAllExpert();
			}
		});
		downloadExpertAction.run();
	}

	/**
	 * 配置CA
	 */
	private void configCaAction() {
		// Opens the CA binding dialog for the selected expert's user when the link is enabled.
		if (configCaBtn.isEnabled()) {
			Expert expert = getSelectionExpert();
			if (expert != null && expert.getUser() != null) {
				CABindingDialog dialog = new CABindingDialog(getShell(), expert.getUser());
				dialog.open();
			}
		}
	}

	/**
	 * Rebuilds the CA label row from the user's binding string. Keys are split on ";" and empty
	 * ones skipped; each label shows the text before the first "_" and keeps the whole key as
	 * "caType" data. Example: "A_1;;B_2" gives the labels "A" and "B". A null or empty string
	 * shows a single unbound label instead.
	 */
	private void refreshExpertBindCALabel(AuthUser user) {
		if (caContentComposite != null && !caContentComposite.isDisposed()) {
			for (Control control : caContentComposite.getChildren()) {
				control.dispose();
			}
		}
		String caKeys = user.getBindingCa();
		if (caKeys != null && StringUtils.isNotEmpty(caKeys)) {
			for (String caKey : caKeys.split(";")) {
				if (caKey != null && StringUtils.isNotEmpty(caKey)) {
					CLabel caLabel = new CLabel(caContentComposite, SWT.NONE);
					caLabel.setText(caKey.split("_")[0] != null ? caKey.split("_")[0] : "");
					caLabel.setData("caType", caKey);
				}
			}
		} else {
			ELabel caLabel = new ELabel(caContentComposite, SWT.NONE);
			caLabel.setText(new StringBuilder(Messages.Unbounded).append("CA").toString());
		}
		// The label count and widths change, so both the row and its group are laid out again.
		caContentComposite.layout();
		caContentComposite.getParent().layout();
	}

	/**
	 * Deletes the login record held in the logout link's data. On success the user is removed from
	 * loginRecordMap, and selectExpertAction clears the login details and the row's login columns.
	 */
	private void loginOutExpert() {
		if (logOutBtn.getEnabled()) {
			if (logOutBtn.getData("loginRecord") != null) {
				AuthLoginRecordEntity authLoginRecordEntity = (AuthLoginRecordEntity) logOutBtn.getData("loginRecord");
				if (loginRecordService.deleteById(authLoginRecordEntity.getId())) {
					loginRecordMap.remove(authLoginRecordEntity.getUserId());
					selectExpertAction();
				}
			}
		}
	}

	/**
	 * 导出专家
	 */
	private void exportExpertAction() {
		// Exports to an XML file the user chooses, with a default name of "[tenderNo]tenderName_"
		// plus the localized expert word. The export thread starts before the progress dialog
		// opens and reports through the dialog's callback. With an empty grid an operation-failure
		// notice is shown.
		if (expertGrid.getItemCount() > 0) {
			String projName = new StringBuilder("[").append(tenderProjectEntity.getTenderNo()).append("]").append(tenderProjectEntity.getTenderName()).append("_").append(Messages.Expert).toString();
			String saveFilePath = FileDialogUtils.getFileSavePath(projName, Messages.Button_export, new String[] { "*.xml" }, new String[][] { { "XML(*.xml)" } });
			if (StringUtils.isNotEmpty(saveFilePath)) {
				MessageViewDialog dialog = new MessageViewDialog(getShell(), SWT.DEFAULT);
				ExporExpertThread exporExpertThread = new ExporExpertThread(tenderProjectEntity, saveFilePath, dialog.getCallBack());
				exporExpertThread.start();
				dialog.setTitle(Messages.Button_export);
				dialog.open();
			}
		} else {
			MessageDialog.openInformation(getShell(), Messages.Tips_operateFail);
		}
	}

	/**
	 * 删除全部专家
	 */
	private void delAllExpertAction() {
		// Deletes every expert of the project after confirmation and clears the grid on success.
		// selectExpertAction runs on each path past the progress check, even after cancelling, so
		// the details match the grid.
		if (isInEvaluationProgress()) return;
		if (MessageDialog.openConfirm(getShell(), "确定要删除全部专家吗？")) {
			if (expertService.deleteAllExperts(tenderProjectEntity.getId())) {
				expertGrid.removeAll();
			}
		}
		selectExpertAction();
	}

	// 临时专家
	private void addTempExpert() {
		// Asks for a count and a password, then creates that many temporary accounts through
		// addTempExpert(int, String).
		if (isInEvaluationProgress()) return;
		AddTempExpertNumDialog dialog = new AddTempExpertNumDialog(getShell(), new AddTempExperCallBack() {

			@Override
			public void addTempExper(int number, String password) {
				addTempExpert(number, password);
			}
		});
		dialog.open();
	}

	/**
	 * Creates the given number of temporary expert accounts and reloads the grid once at the end.
	 * The names are the expert word plus 1 to number, and each login account joins the two parts
	 * of the current time formatted as "MMddHHmm-ssSSS" with the index; if the parts are P and Q,
	 * the third account is P+Q+"3". A blank password falls back to the defaultPassword property,
	 * and either is stored as an MD5 hash. Zero or less creates nothing but still refreshes.
	 */
	private void addTempExpert(int number, String password) {
		String[] nowDates = DateUtils.getFormat(NowTimeUtils.getNowDate(), "MMddHHmm-ssSSS").split("-");
		for (int i = 0; i < number; i++) {
			int num = i + 1;
			AuthUser user = new AuthUser();
			user.setId(UuidUtils.getUUID());
			user.setGender("1");
			user.setUserType("02");
			user.setUserAccount(new StringBuilder(nowDates[0]).append(nowDates[1]).append(num).toString());
			user.setUserName(new StringBuilder(Messages.Expert).append(num).toString());
			// Source "00" and use status "00" mark these accounts; other code in this panel checks
			// them to block editing and leadership and to offer password reset.
			user.setSource("00");
			if (StringUtils.hasLength(password)) {
				user.setUserPassword(MD5Utils.getMD5String(password));
			} else {
				user.setUserPassword(MD5Utils.getMD5String(PropertiesUtils.getProperty("defaultPassword", "123456")));
			}
			user.setUseStatus("00");
			// Roles are built per user, so each role row points at this user's new id.
			List<AuthUserRole> userRoleList = getUserRoleList(user);
			saveTemExper(user, userRoleList);
		}
		refreshAllExpert();
	}

	/**
	 * Builds one AuthUserRole linking the user to each role with code EXPERT, recording the
	 * current user as creator; when no such role exists the list is empty.
	 */
	private List<AuthUserRole> getUserRoleList(AuthUser user) {
		List<AuthUserRole> userRoleList = new ArrayList<AuthUserRole>();
		RoleService roleService = new RoleService();
		List<AuthRole> roleList = roleService.getRoleListByRoleCode(new String[] { "EXPERT" });
		if (roleList != null && roleList.size() > 0) {
			for (AuthRole role : roleList) {
				AuthUserRole userRole = new AuthUserRole();
				userRole.setId(UuidUtils.getUUID());
				userRole.setRoleId(role.getId());
				userRole.setUserId(user.getId());
				userRole.setCreateTime(NowTimeUtils.getNowDate());
				userRole.setCreateUserId(Constants.USER.getId());
				userRoleList.add(userRole);
			}
		} else {
			return userRoleList;
		}
		return userRoleList;
	}

	/**
	 * Creates the Expert for a temporary user and saves it together with its roles and user in one
	 * service call. The project id is the parent id when one is set and non-empty, else the
	 * tender's own id; the expert starts with type "01" and leader flag "0".
	 */
	private void saveTemExper(AuthUser user, List<AuthUserRole> userRoleList) {
		Expert expert = new Expert();
		expert.setId(UuidUtils.getUUID());
		expert.setUser(user);
		expert.setTenderId(tenderProjectEntity.getId());
		if (tenderProjectEntity.getParentId() == null || "".equals(tenderProjectEntity.getParentId())) {
			expert.setProjectId(tenderProjectEntity.getId());
		} else {
			expert.setProjectId(tenderProjectEntity.getParentId());
		}
		expert.setExpertType("01");
		expert.setUserId(user.getId());
		expert.setCreateTime(NowTimeUtils.getNowDate());
		expert.setCreateUserId(Constants.USER.getId());
		expert.setIsLeader("0");
		expertService.saveTemExpert(expert, userRoleList, user);
	}

	/**
	 * Returns whether the project is in evaluation progress and shows the standard notice when it
	 * is; callers return early on true.
	 */
	private boolean isInEvaluationProgress() {
		boolean isInEvaluationProgress = tenderProjectService.isInProgress(tenderProjectEntity.getId(), null);
		if (isInEvaluationProgress) {
			MessageDialog.openInformation(getShell(), Messages.Dialog_warmTips, Messages.Tips_enteredEvaluation);
		}
		return isInEvaluationProgress;
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

}
