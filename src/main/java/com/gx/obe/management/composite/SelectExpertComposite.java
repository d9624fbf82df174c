/*
 * Builds a three-column panel for choosing the experts of one tender project. The left list shows
 * system users who are not yet on the project, the middle holds add, remove and close buttons, and
 * the right list shows the project's current experts. Every avatar label is made by
 * createUserLabel, which puts it in the right list when its Expert has an id and in the left list
 * otherwise. Adding an expert inserts it through ExpertService and moves its label to the right;
 * removing one deletes it by id and moves its label back. Both sides share expertUserIds and two
 * selection lists, which decide what is shown and whether each button is enabled.
 */
package com.gx.obe.management.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.components.core.Constants;
import com.gx.obe.management.dialog.EditExpertDialog;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.expert.ExpertService;
import com.gx.utils.NowTimeUtils;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.ImageResolver;
import org.eclipse.swt.core.listener.KeyEnterListener;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.ELabel;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * 选择专家面板
 */
public class SelectExpertComposite extends Composite {
	
	/**
	 * Used for every lookup, insert and delete in this panel.
	 */
	private ExpertService expertService = new ExpertService();
	
	private TenderProjectEntity tenderProjectEntity;
	
	/**
	 * User ids of the experts now on the project. refreshExpertList and addExpertAction add to it,
	 * delExpertAction removes from it, and both left-list refreshes skip any user listed here.
	 */
	private List<String> expertUserIds = new ArrayList<String>();
	
	/**
	 * Selected labels in the left list. It is cleared whenever that list is rebuilt, and
	 * refreshAllUserStatus enables the add button only when it is non-empty.
	 */
	private List<ImageButton> selectUserLabelList = new ArrayList<ImageButton>();
	
	/**
	 * Selected labels in the right list; refreshSelectedExpertStatus ties the remove button to its
	 * size.
	 */
	private List<ImageButton> selectExpertLabelList = new ArrayList<ImageButton>();
	
	/**
	 * Owns the avatar images loaded in init and releases them when the panel is disposed.
	 */
	private ImageResolver imageResolver = new ImageResolver();
	
	/**
	 * Shared avatar images that createUserLabel picks by gender; they must be loaded before any
	 * label is created.
	 */
	private Image male;
	
	private Image female;
	
	private ScrolledComposite scrolledComposite;
	private Composite allUserComposite;
	private EButton addExpertBtn;
	private EButton delExpertBtn;
	private Text userNameText;
	private ScrolledComposite memberSscrolledComposite;
	private Composite memberComposite;
	private Composite userTypeComposite;
	private Composite composite_1;
	
	/**
	 * Placeholder shown in the empty search box; the search icon compares the box text against it.
	 */
	private final String searchTip = "请输入要查找的专家姓名";

	public SelectExpertComposite(Composite parent, int style, TenderProjectEntity tenderProjectEntity) {
		super(parent, style);
		LogUtils.logClass(SelectExpertComposite.class);
		// On dispose, releases the resolver's images and drops the panel's references to its
		// labels.
		addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				imageResolver.disposite();
				
				selectUserLabelList.clear();
				selectExpertLabelList.clear();
			}
		});
		this.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		// Forces child widgets to take the white background, so the lists and buttons need no
		// colour of their own.
		this.setBackgroundMode(SWT.INHERIT_FORCE);
		// Three columns: the user list, the middle button column and the project expert list.
		GridLayout gridLayout = new GridLayout(3,false);
		gridLayout.marginBottom = 1;
		gridLayout.marginRight = 1;
		gridLayout.marginTop = 1;
		gridLayout.marginLeft = 1;
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		this.setLayout(gridLayout);
		
		this.tenderProjectEntity = tenderProjectEntity;
		
		// 所有专家-----------------------------------------------------------------------//
		Composite composite_4 = new Composite(this, SWT.NONE);
		// The fixed width keeps the left column steady. Its one-pixel margins over a
		// border-coloured background draw a thin frame around the inner composite.
		GridData gd_composite_4 = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
		gd_composite_4.widthHint = 355;
		composite_4.setLayoutData(gd_composite_4);
		GridLayout gl_composite_4 = new GridLayout(1, false);
		gl_composite_4.verticalSpacing = 0;
		gl_composite_4.horizontalSpacing = 0;
		gl_composite_4.marginHeight = 1;
		gl_composite_4.marginWidth = 1;
		composite_4.setLayout(gl_composite_4);
		composite_4.setBackground(ColorConstants.BORDER_LINE_COLOR);
		
		Composite composite = new Composite(composite_4, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1));
		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.verticalSpacing = 0;
		gl_composite.horizontalSpacing = 0;
		gl_composite.marginHeight = 0;
		gl_composite.marginWidth = 0;
		composite.setLayout(gl_composite);
		// This second layout data replaces the one set just above, so the inner composite fills
		// its frame.
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		Composite composite_6 = new Composite(composite, SWT.NONE);
		composite_6.setBackgroundMode(SWT.INHERIT_FORCE);
		composite_6.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/fill_bg.png"));
		composite_6.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		composite_6.setLayout(new GridLayout(1, false));
		
		ELabel label = new ELabel(composite_6, SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		label.setText(Messages.AllExpertList);
		label.setBackground(SWTResourceManager.getColor(60, 138, 226));
		label.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		label.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/edit_input.png"));
		// The later font call wins, so the heading is drawn in 宋体 rather than the font set before
		// it.
		label.setFont(SWTResourceManager.getFont("宋体", 10, SWT.BOLD));
		
		userTypeComposite = new Composite(composite, SWT.NONE);
		GridLayout gl_userTypeComposite = new GridLayout(3, false);
		gl_userTypeComposite.marginHeight = 0;
		userTypeComposite.setLayout(gl_userTypeComposite);
		GridData gd_userTypeComposite = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		// A height hint of zero gives the radio row no height in the layout.
		gd_userTypeComposite.heightHint = 0;
		userTypeComposite.setLayoutData(gd_userTypeComposite);
		
		Button button = new Button(userTypeComposite, SWT.RADIO);
		button.setText("全部");
		
		Button button_1 = new Button(userTypeComposite, SWT.RADIO);
		button_1.setData("userType", "02");
		button_1.setSelection(true);
		button_1.setText(Messages.Expert);
		
		Button button_2 = new Button(userTypeComposite, SWT.RADIO);
		button_2.setData("userType", "01");
		button_2.setText(Messages.ProjectManager);
		
		ESepator label_6 = new ESepator(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		label_6.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		label_6.setBackground(ColorConstants.SEP_LIGHT_COLOR);
		
		Composite composite_7 = new Composite(composite, SWT.NONE);
		composite_7.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		composite_7.setLayout(new GridLayout(1, false));
		composite_7.setBackground(ResourceManager.getColor(SWT.COLOR_WHITE));
		
		Composite searchBorderComposite = new Composite(composite_7, SWT.NONE);
		GridData gd_searchBorderComposite = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gd_searchBorderComposite.widthHint = 10;
		searchBorderComposite.setLayoutData(gd_searchBorderComposite);
		searchBorderComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
		GridLayout gl_searchBorderComposite = new GridLayout(1, false);
		gl_searchBorderComposite.marginHeight = 1;
		gl_searchBorderComposite.marginWidth = 1;
		searchBorderComposite.setLayout(gl_searchBorderComposite);
		
		Composite searchComposite = new Composite(searchBorderComposite, SWT.NONE);
		searchComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		searchComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout gl_searchComposite = new GridLayout(3, false);
		gl_searchComposite.verticalSpacing = 0;
		gl_searchComposite.horizontalSpacing = 0;
		gl_searchComposite.marginHeight = 0;
		searchComposite.setLayout(gl_searchComposite);
		
		userNameText = new Text(searchComposite, SWT.NONE);
		GridData gd_userNameText = new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1);
		gd_userNameText.widthHint = 100;
		userNameText.setLayoutData(gd_userNameText);
		userNameText.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		
		CLabel label_8 = new CLabel(searchComposite, SWT.NONE);
		label_8.addMouseListener(new MouseAdapter() {
			
			public void mouseUp(org.eclipse.swt.events.MouseEvent e) {
				// Empties the box and gives it focus; focusGained then restores the normal text
				// colour.
				userNameText.setText("");
				userNameText.setFocus();
			};
		});
		label_8.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/clear.png"));
		label_8.setText("");
		
		CLabel queryExpertBtn = new CLabel(searchComposite, SWT.NONE);
		queryExpertBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/search.png"));
		queryExpertBtn.addMouseListener(new MouseAdapter() {
			
			public void mouseUp(org.eclipse.swt.events.MouseEvent e) {
				// While the box still shows the placeholder, the full list is loaded instead of a
				// search for the placeholder text.
				if (userNameText.getText().trim().equals(searchTip)) {
					refreshAllUserList();
				} else {
					refreshQueryUserList();
				}
			};
		});
		queryExpertBtn.setText("");
		
		scrolledComposite = new ScrolledComposite(composite, SWT.H_SCROLL | SWT.V_SCROLL);
		scrolledComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		
		allUserComposite = new Composite(scrolledComposite, SWT.NONE);
		allUserComposite.setLayout(new GridLayout(5, false));
		
		// Sample label only; refreshAllUserList disposes every child of allUserComposite during
		// init, so it never stays on screen.
		ImageButton expertLabel = new ImageButton(allUserComposite, 1026);
		GridData gd_expert = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_expert.widthHint = 50;
		expertLabel.setLayoutData(gd_expert);
		expertLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/male.png"));
		expertLabel.setText("张先生");
		
		scrolledComposite.setContent(allUserComposite);
		// The minimum size comes from the content, so scrollbars appear once the labels outgrow
		// the visible area.
		scrolledComposite.setMinSize(allUserComposite.computeSize(SWT.DEFAULT,SWT.DEFAULT));
		
		// 中间按钮-----------------------------------------------------------------------//
		composite_1 = new Composite(this, SWT.NONE);
		composite_1.setLayout(new GridLayout(1, false));
		composite_1.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
		
		addExpertBtn = new EButton(composite_1, SWT.NONE);
		addExpertBtn.addMouseListener(new MouseAdapter() {
			
			public void mouseUp(org.eclipse.swt.events.MouseEvent e) {
				addExpertAction();
			};
		});
		GridData gd_addExpertBtn = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_addExpertBtn.widthHint = 60;
		addExpertBtn.setLayoutData(gd_addExpertBtn);
		addExpertBtn.setText(Messages.Button_add_1+">>");
		
		delExpertBtn = new EButton(composite_1, SWT.NONE);
		delExpertBtn.addMouseListener(new MouseAdapter() {
			
			public void mouseUp(org.eclipse.swt.events.MouseEvent e) {
				delExpertAction();
			};
		});
		delExpertBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		delExpertBtn.setText("<<"+Messages.Button_delete);
		
		final EButton close_btn = new EButton(composite_1, SWT.NONE);
		close_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/close.png"));
		close_btn.addMouseListener(new MouseAdapter() {
			
			public void mouseUp(org.eclipse.swt.events.MouseEvent e) {
				// Closes the whole shell that holds this panel, not just the panel.
				getShell().close();
			};
		});
		close_btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		close_btn.setText(Messages.Button_close);
		
		// 当前项目专家-----------------------------------------------------------------------//
		Composite parentComposite = new Composite(this, SWT.NONE);
		GridData gd_parentComposite = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
		gd_parentComposite.widthHint = 334;
		parentComposite.setLayoutData(gd_parentComposite);
		GridLayout gl_parentComposite = new GridLayout(1, false);
		gl_parentComposite.marginHeight = 1;
		gl_parentComposite.marginWidth = 1;
		parentComposite.setLayout(gl_parentComposite);
		parentComposite.setBackground(ColorConstants.BORDER_LINE_COLOR);
		
		Composite composite_2 = new Composite(parentComposite, SWT.NONE);
		composite_2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1));
		GridLayout gl_composite_2 = new GridLayout(1, false);
		gl_composite_2.verticalSpacing = 0;
		gl_composite_2.horizontalSpacing = 0;
		gl_composite_2.marginHeight = 0;
		gl_composite_2.marginWidth = 0;
		composite_2.setLayout(gl_composite_2);
		GridData gd_composite_2 = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_composite_2.widthHint = 180;
		composite_2.setLayoutData(gd_composite_2);
		composite_2.setBackground(ResourceManager.getColor(SWT.COLOR_WHITE));
		
		Composite composite_3 = new Composite(composite_2, SWT.NONE);
		composite_3.setBackgroundMode(SWT.INHERIT_FORCE);
		composite_3.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/fill_bg.png"));
		composite_3.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		GridLayout gl_composite_3 = new GridLayout(2, false);
		composite_3.setLayout(gl_composite_3);
		
		ELabel label_1 = new ELabel(composite_3, SWT.NONE);
		label_1.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		label_1.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/edit_input.png"));
		label_1.setText(Messages.CurrentProjectExperts);
		label_1.setBackground(SWTResourceManager.getColor(60, 138, 226));
		label_1.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		
		EButton button_3 = new EButton(composite_3, SWT.NONE);
		button_3.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add.png"));
		button_3.setText(Messages.Button_add);
		button_3.addMouseListener(new MouseAdapter() {
			
			public void mouseUp(org.eclipse.swt.events.MouseEvent e) {
				// Opens the dialog for creating a new expert; its result is added to the right
				// list.
				createExpertAction();
			};
		});
		
		ESepator label_7 = new ESepator(composite_2, SWT.SEPARATOR | SWT.HORIZONTAL);
		label_7.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		label_7.setBackground(ColorConstants.SEP_LIGHT_COLOR);
		
		memberSscrolledComposite = new ScrolledComposite(composite_2, SWT.H_SCROLL | SWT.V_SCROLL);
		memberSscrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		memberSscrolledComposite.setExpandHorizontal(true);
		memberSscrolledComposite.setExpandVertical(true);
		
		memberComposite = new Composite(memberSscrolledComposite, SWT.NONE);
		memberComposite.setLayout(new GridLayout(5, false));
		
		// Sample label; refreshExpertList disposes it when init runs.
		ImageButton label_4 = new ImageButton(memberComposite, 1026);
		label_4.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/male.png"));
		label_4.setText("赵先生");
		
		memberSscrolledComposite.setContent(memberComposite);
		memberSscrolledComposite.setMinSize(memberComposite.computeSize(SWT.DEFAULT,SWT.DEFAULT));
		
		// Must run last, because init and the refresh methods use widgets built above.
		init();
	}

	/**
	 * The images are loaded first because createUserLabel uses them. refreshExpertList runs before
	 * refreshAllUserList so that expertUserIds is filled before the left list is filtered.
	 */
	private void init(){
		male = imageResolver.loadImage("com.gx.obe.common.icons", "icons/male_48.png");
		female = imageResolver.loadImage("com.gx.obe.common.icons", "icons/female_48.png");
		
		refreshExpertList();
		refreshAllUserList();
		// A click on empty space in the left list clears its selection and disables the add
		// button.
		allUserComposite.addMouseListener(new MouseAdapter() {
			
			public void mouseUp(org.eclipse.swt.events.MouseEvent e) {
				for (ImageButton selectUserLabel : selectUserLabelList) {
					selectUserLabel.setSelection(false);
				}
				selectUserLabelList.clear();
				addExpertBtn.setEnabled(false);
			};
		});
		memberComposite.addMouseListener(new MouseAdapter() {
			
			public void mouseUp(org.eclipse.swt.events.MouseEvent e) {
				for (ImageButton selectUserLabel : selectExpertLabelList) {
					selectUserLabel.setSelection(false);
				}
				selectExpertLabelList.clear();
				delExpertBtn.setEnabled(false);
			};
		});
		// A click on the panel's own background clears the selection on both sides.
		this.addMouseListener(new MouseAdapter() {
			
			public void mouseUp(org.eclipse.swt.events.MouseEvent e) {
				for (ImageButton selectUserLabel : selectUserLabelList) {
					selectUserLabel.setSelection(false);
				}
				selectUserLabelList.clear();
				addExpertBtn.setEnabled(false);
				
				for (ImageButton selectUserLabel : selectExpertLabelList) {
					selectUserLabel.setSelection(false);
				}
				selectExpertLabelList.clear();
				delExpertBtn.setEnabled(false);

			};
		});
		// Pressing Enter in the search area runs the name query on the current text.
		new KeyEnterListener(userNameText.getParent(), new CallBack() {
			
			@Override
			public void callBack() {
				refreshQueryUserList();
			}
		});
		
		// Called last so that its FocusOut trigger can put the placeholder into the empty box.
		addSearchListener();
	}
	
	/**
	 * 刷新全部用户列表
	 */
	private void refreshAllUserList(){
		// The selection is cleared first, because the labels it refers to are disposed just below.
		selectUserLabelList.clear();
		for (Control control : allUserComposite.getChildren()) {
			control.dispose();
		}
		
		// If the service returns null, the old labels are already gone, so the list shows empty
		// and its scroll size is not recomputed.
		List<Expert> expertList = expertService.getSystemExpertList();
		if (expertList != null) {
			for (Expert expert : expertList) {
				// Clearing the id makes createUserLabel put the label in the left list and makes
				// its click handlers treat it as an unassigned user.
				expert.setId(null);
				// Users who are already project experts are left out, so no person appears on both
				// sides.
				if (expertUserIds.contains(expert.getUserId())) {
					continue;
				}
				createUserLabel(expert);
			}
			scrolledComposite.setContent(allUserComposite);
			scrolledComposite.setMinSize(allUserComposite.computeSize(SWT.DEFAULT,SWT.DEFAULT));
		}
	}
	
	/**
	 * 刷新根据用户名查询的用户列表
	 */
	private void refreshQueryUserList(){
		// Same steps as refreshAllUserList, but filtered by the trimmed text in the search box.
		selectUserLabelList.clear();
		for (Control control : allUserComposite.getChildren()) {
			control.dispose();
		}
		List<Expert> expertList = expertService.getExpertListByUserName(userNameText.getText().trim());
		if (expertList != null) {
			for (Expert expert : expertList) {
				expert.setId(null);
				if (expertUserIds.contains(expert.getUserId())) {
					continue;
				}
				createUserLabel(expert);
			}
			scrolledComposite.setContent(allUserComposite);
			scrolledComposite.setMinSize(allUserComposite.computeSize(SWT.DEFAULT,SWT.DEFAULT));
		}
	}
	
	/**
	 * 创建用户标签
	 * @param expert
	 */
	private ImageButton createUserLabel(final Expert expert) {
		// The parent is chosen by id: an Expert with an id goes into the right list, one without
		// an id into the left list. Callers set or clear the id before calling to pick the side.
		final ImageButton label = new ImageButton(expert.getId() != null ? memberComposite : allUserComposite, 1088);
		label.setBorderColor(SWTResourceManager.getColor(60, 138, 226));
		label.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NONE));
		label.setForeground(SWTResourceManager.getColor(100, 100, 100));
		label.setActiveBorderColor(SWTResourceManager.getColor(255,153,0));
		label.setActiveForeground(SWTResourceManager.getColor(255,153,0));
		label.setActiveSurroundColor(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		
		label.setSelectionForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		label.setSelectionBgColor(ResourceManager.getColor(77, 163, 19));
		label.setSelectionBorderColor(ResourceManager.getColor(77, 163, 19));
		label.setArcWidth(6);
		
		GridData gd_expert = new GridData(SWT.CENTER, SWT.TOP, false, false, 1, 1);
		gd_expert.widthHint = 60;
		label.setLayoutData(gd_expert);
		// The Expert is stored on the label under "expert"; the add and remove actions read it
		// back from there.
		label.setData("expert", expert);
		// The user must not be null, since it is dereferenced below; refreshExpertList skips
		// experts without one.
		AuthUser user = expert.getUser();
		// A gender value of "0" gets the female image, and every other value gets the male image.
		if (ObjectUtils.getObjString(user.getGender()).equals("0")) { //女
			label.setImage(female);
		}else {
			label.setImage(male);
		}
		label.setText(ObjectUtils.getObjString(user.getUserName()));
		// The tooltip shows the name, the account in full-width parentheses, and the ID card
		// number on a second line.
		label.setToolTipText(label.getText()+"（"+user.getUserAccount()+"）\r\n身份证号："+ObjectUtils.getObjString(user.getUserIdcard()));
		label.addMouseListener(new MouseAdapter() {
			
			public void mouseUp(org.eclipse.swt.events.MouseEvent e) {
				// Each click toggles the selection and records the label in the list for its side.
				// Deselecting does not disable the button; the size checks at the start of
				// addExpertAction and delExpertAction cover an empty list.
				label.setSelection(!label.getSelection());
				// The id is read when the click happens, so the side is decided by the Expert's
				// current state.
				if(expert.getId() != null){
					if(label.getSelection()){
						selectExpertLabelList.add(label);
						delExpertBtn.setEnabled(true);
					}else {
						selectExpertLabelList.remove(label);
					}
				} else {
					if(label.getSelection()){
						selectUserLabelList.add(label);
						addExpertBtn.setEnabled(true);
					}else {
						selectUserLabelList.remove(label);
					}
				}
			};
		});
		label.addMouseListener(new MouseAdapter() {
			
			// A double-click makes this label the only selection and runs the action at once. The
			// action needs its button enabled, which the first click's mouseUp does when it
			// selects the label.
			public void mouseDoubleClick(org.eclipse.swt.events.MouseEvent e) {
				if(expert.getId() != null){
					selectExpertLabelList.clear();
					selectExpertLabelList.add(label);
					delExpertAction();
				} else {
					selectUserLabelList.clear();
					selectUserLabelList.add(label);
					addExpertAction();
				}
			};
		});
		return label;
	}
	
	/**
	 * 刷新专家列表
	 */
	private void refreshExpertList(){
		// Selection is cleared and old labels are disposed before the list is loaded again.
		selectExpertLabelList.clear();
		for (Control control : memberComposite.getChildren()) {
			control.dispose();
		}
		// Asks the service for this tender's experts of type "03".
		List<Expert> expertList = expertService.findExpertList(tenderProjectEntity.getId(), "03");
		if (expertList != null && expertList.size() > 0) {
			for (Expert expert : expertList) {
				// Entries without a user are skipped, because createUserLabel reads the user's
				// fields.
				if(expert.getUser() == null){
					continue;
				}
				expertUserIds.add(expert.getUserId());
				createUserLabel(expert);
			}
		}
		// Lays out the new labels and disables the remove button, since the selection is now
		// empty.
		refreshSelectedExpertStatus();
	}
	
	/**
	 * 添加为专家
	 */
	private void addExpertAction(){
		// Both guards stop the action when it is reached by a double-click or a stray call with
		// nothing to add.
		if (!addExpertBtn.getEnabled()) return;
		if (selectUserLabelList.size() <= 0) return;
		for (ImageButton selectUserLabel : selectUserLabelList) {
			// Labels disposed elsewhere can no longer be read, so they are skipped.
			if (selectUserLabel.isDisposed()) {
				continue;
			}
			Expert expert = (Expert) selectUserLabel.getData("expert");
			if(expert != null ){
				expert.setEvalGroup(null);
				// The left-list label is disposed here; a new label is created for the right list
				// after the insert.
				selectUserLabel.dispose();

				// The user id comes from the linked user and is recorded at once, so later
				// refreshes leave this person out of the left list.
				expert.setUserId(expert.getUser().getId());
				expertUserIds.add(expert.getUserId());
				expert.setTenderId(tenderProjectEntity.getId());
				// The project id is the parent's id when there is one, otherwise the tender's own
				// id. For example, tender A with parentId null or "" gives A, and with parentId P
				// gives P.
				if(tenderProjectEntity.getParentId()==null||"".equals(tenderProjectEntity.getParentId())){
					expert.setProjectId(tenderProjectEntity.getId());
				}else{
					expert.setProjectId(tenderProjectEntity.getParentId());
				}
				
				expert.setIsLeader("0");
				expert.setCreateTime(NowTimeUtils.getNowDate());
				expert.setCreateUserId(Constants.USER.getId());
				expert.setSignType(null);
				expert.setVotes(0);
				expert.setVotesNum(0);
				// The returned Expert decides where the new label goes: it lands in the right list
				// only if it carries an id.
				expert = expertService.insert(expert);
				ImageButton label = createUserLabel(expert);
				// New labels start selected, so refreshSelectedExpertStatus below enables the
				// remove button for an immediate undo.
				label.setSelection(true);
				selectExpertLabelList.add(label);
			}
		}
		// The left-list labels selected before are now disposed, so the list is emptied before the
		// button state is recomputed.
		selectUserLabelList.clear();
		refreshAllUserStatus();
		refreshSelectedExpertStatus();
	}
	
	/**
	 * 删除专家
	 */
	private void delExpertAction(){
		// Mirrors addExpertAction: it returns when the button is disabled or nothing is selected.
		if (!delExpertBtn.getEnabled()) return;
		if (selectExpertLabelList.size() <= 0) return;
		for (ImageButton selectExpertLabel : selectExpertLabelList) {
			if (selectExpertLabel.isDisposed()) {
				continue;
			}
			Expert expert = (Expert) selectExpertLabel.getData("expert");
			// A linked user is required, because the recreated label reads it.
			if(expert != null && expert.getUser()!=null){
				selectExpertLabel.dispose();
				expertUserIds.remove(expert.getUserId());
				// The project record is deleted by the id the Expert still holds; the id is
				// cleared only afterwards.
				expertService.deleteById(expert.getId());
				// Clearing the id before createUserLabel sends the new label to the left list.
				expert.setId(null);
				ImageButton label = createUserLabel(expert);
				label.setSelection(true);
				// The moved label stays selected, so the add button is enabled again and the
				// removal can be undone with one click.
				selectUserLabelList.add(label);
			}
		}
		selectExpertLabelList.clear();
		refreshAllUserStatus();
		refreshSelectedExpertStatus();
	}
	
	/**
	 * 创建新专家
	 */
	private void createExpertAction(){
		// The third argument is null; the dialog passes the created expert back through the
		// callback.
		EditExpertDialog dialog = new EditExpertDialog(getShell(), tenderProjectEntity, null);
		dialog.setCallBack(new CallBack() {
			
			@Override
			public void callBackObject(Object obj) {
				// When the callback gets null, nothing is added.
				Expert selectEvalExpert = obj != null ? (Expert)obj : null;
				if(selectEvalExpert != null){
					// The label's side depends on whether the returned Expert has an id; it is
					// shown selected, and the scroll size is recomputed.
					ImageButton label = createUserLabel(selectEvalExpert);
					label.setSelection(true);
					selectExpertLabelList.add(label);
					memberComposite.layout();
					memberSscrolledComposite.setMinSize(memberComposite.computeSize(SWT.DEFAULT,SWT.DEFAULT));
					if(selectExpertLabelList.size()>0){
						delExpertBtn.setEnabled(true);
					}
				}
			}
		});
		dialog.open();
	}
	
	/**
	 * 刷新所有用户状态
	 */
	private void refreshAllUserStatus(){
		// Re-lays out the left list after labels were added or disposed, recomputes its scroll
		// size and sets the add button by the selection count.
		allUserComposite.layout();
		scrolledComposite.setMinSize(allUserComposite.computeSize(SWT.DEFAULT,SWT.DEFAULT));
		if(selectUserLabelList.size()>0){
			addExpertBtn.setEnabled(true);
		}else{
			addExpertBtn.setEnabled(false);
		}
	}
	
	/**
	 * 刷新专家状态
	 */
	private void refreshSelectedExpertStatus(){
		// Does the same for the right list and the remove button.
		memberComposite.layout();
		memberSscrolledComposite.setMinSize(memberComposite.computeSize(SWT.DEFAULT,SWT.DEFAULT));
		if(selectExpertLabelList.size()>0){
			delExpertBtn.setEnabled(true);
		}else{
			delExpertBtn.setEnabled(false);
		}
	}
	
	/**
	 * 添加查询事件
	 */
	private void addSearchListener(){
		// Keeps the placeholder in the box while it is empty and unfocused: focus clears the
		// placeholder, and losing focus with blank text restores it in grey.
		userNameText.addFocusListener(new FocusAdapter() {
			
			public void focusGained(org.eclipse.swt.events.FocusEvent e) {
				if (userNameText.getText().trim().equals(searchTip)) {
					userNameText.setText("");
				}
				// Setting the foreground to null returns the text to the default colour after the
				// grey placeholder.
				userNameText.setForeground(null);
			};
			
			public void focusLost(org.eclipse.swt.events.FocusEvent e) {
				if (StringUtils.isEmpty(userNameText.getText().trim())) {
					userNameText.setText(searchTip);
					userNameText.setForeground(SWTResourceManager.getColor(150, 150, 150));
				}
			}
		});
		// A FocusOut event is sent by hand so that the placeholder appears before the box has ever
		// had focus.
		userNameText.notifyListeners(SWT.FocusOut, null);
	}

	/**
	 * The empty body turns off SWT's subclass check so this class can extend Composite.
	 */
	@Override
	protected void checkSubclass() {
	}

}
