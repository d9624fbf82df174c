/*
 * Lets the user attach evaluation experts to one tender project from three sources picked by
 * toggle buttons: system experts, a local Excel or XML file, or the project library. Each switch
 * empties load_composite and builds a new panel in it. A file import closes this dialog and opens
 * a MessageViewDialog. It then runs a background thread that turns each Excel row or XML
 * memberInfo element into an AuthUser and passes it to createExpert. That method finds or creates
 * the user (a new user also gets every role of type "02"), then inserts an Expert linked to the
 * tender unless one already exists. Progress lines reach the message dialog through its CallBack,
 * and the thread ends with after().
 */
package com.gx.obe.management.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.dialog.ImportFromExcelDialog;
import com.gx.obe.common.widget.dialog.MessageViewDialog;
import com.gx.obe.components.core.Constants;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.management.composite.ImportEvaluationExpertComposite;
import com.gx.obe.management.composite.SelectExpertComposite;
import com.gx.obe.message.Messages;
import com.gx.obe.report.poi.Excel;
import com.gx.obe.report.poi.ExcelRow;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.MD5Utils;
import com.gx.obe.util.utils.Map2BeanUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.SpellHelper;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.util.utils.UuidUtils;
import com.gx.obe.util.utils.XmlUtils;
import com.gx.obe.web.entity.auth.AuthRole;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.auth.AuthUserRole;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.RoleService;
import com.gx.obe.web.service.UserRoleService;
import com.gx.obe.web.service.UserService;
import com.gx.obe.web.service.expert.ExpertService;
import com.gx.utils.NowTimeUtils;
import com.gx.utils.XmlBeanUtils;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.utils.FileDialogUtils;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.core.widgets.ELabel;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.core.widgets.RectangleRadioButton;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 专家导入类
 */
public class ImportExpertFromTenderProjectDialog extends EDialog {

	/**
	 * userService is created lazily in createOrUpdateUserAndAuthRole, roleService and
	 * userRoleService are set in init, and expertService in the constructor, so the import threads
	 * rely on createDialogArea having already run init.
	 */
	private UserService userService;//用户接口
	private RoleService roleService;//角色接口
	private UserRoleService userRoleService;//用户角色接口
	private ExpertService expertService;//专家接口
	/**
	 * Source of the tender id for every imported Expert; its parentId, when non-empty, becomes the
	 * expert's project id instead.
	 */
	private TenderProjectEntity tenderProjectEntity;//招标基本信息表实体接口
	private ELabel selectExcelFileLabel;
	private ELabel selectXmlFileLabel;
	private Composite load_composite;
	private RectangleRadioButton importSystemExpert;
	private RectangleRadioButton importLocalExpert;
	private RectangleRadioButton importProjectExpert;
	/**
	 * The toggle currently shown as selected; changeButtonColor clears it before selecting a new
	 * one, so at most one source button appears active.
	 */
	private RectangleRadioButton importButton;
	
	public ImportExpertFromTenderProjectDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity) {
		super(parentShell);
		LogUtils.logClass(ImportExpertFromTenderProjectDialog.class);
		this.tenderProjectEntity = tenderProjectEntity;
		this.setShellStyle(SWT.DIALOG_TRIM | SWT.SYSTEM_MODAL);
		this.setTitle(MessageFormat.format(Messages.Button_importFormat, Messages.Expert));
		this.expertService = new ExpertService();
	}
	@Override
	protected Control createDialogArea(Composite parent) {
		// 创建主布局面板
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gl_container = new GridLayout(1, false);
		container.setLayout(gl_container);
		// 专家导入按钮布局面板
		Composite composite = new Composite(container, SWT.NONE);
		// Three columns, one per source button; the separator below spans all three columns so it
		// sits on its own row.
		GridLayout gl_composite = new GridLayout(3, false);
		gl_composite.marginHeight=0;
		gl_composite.marginWidth=0;
		gl_composite.verticalSpacing=0;
		composite.setLayout(gl_composite);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// 系统专家
		importSystemExpert = new RectangleRadioButton(composite, SWT.NONE);
		importSystemExpert.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				importExpertBySystem();
			}
		});
		importSystemExpert.setText(new StringBuilder(String.valueOf(Messages.System)).append(Messages.Expert).toString());
		// 本地导入
		importLocalExpert = new RectangleRadioButton(composite, SWT.NONE);
		importLocalExpert.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				importLocalExpert();
			}
		});
		importLocalExpert.setText(Messages.Local_import);
		// 从项目库导入
		importProjectExpert = new RectangleRadioButton(composite, SWT.NONE);
		importProjectExpert.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				importProjectExpert();
			}
		});
		importProjectExpert.setText(Messages.Project_library_import);
		ESepator expert_tab = new ESepator(composite, SWT.NONE);
		expert_tab.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		expert_tab.setBackground(ColorConstants.SKIN_BG);
		expert_tab.setLineWidth(2);
		
		Composite composite_1 = new Composite(container, SWT.NONE);
		GridLayout gl_composite_1 = new GridLayout(1, false);
		gl_composite_1.marginHeight=0;
		gl_composite_1.verticalSpacing=0;
		gl_composite_1.horizontalSpacing=0;
		gl_composite_1.marginWidth=0;
		composite_1.setLayout(gl_composite_1);
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1));
		
		// The one host panel whose children are replaced on every source switch; FillLayout makes
		// that single child fill the area.
		load_composite = new Composite(composite_1, SWT.NONE);
		FillLayout fl_load_composite = new FillLayout(SWT.HORIZONTAL);
		load_composite.setLayout(fl_load_composite);
		load_composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// 初始化
		init();
		return container;
	}
	
	/**
	 * 初始化
	 */
	private void init(){
		userRoleService = new UserRoleService();
		roleService = new RoleService();
		// The system expert panel is shown first, so the dialog never opens with an empty content
		// area.
		importSystemExpert.setSelection(true);
		importExpertBySystem();
	}
	
	/**
	 * 清空所有的子布局面板
	 */
	private void disponseChildrenComposite(){
		// Disposing every child leaves load_composite empty, so the panel built next is its only
		// child.
		Control[] controls = load_composite.getChildren();
		for (Control control : controls) {
			control.dispose();
		}
	}
	
	/**
	 * 改变按钮样式和颜色
	 * @param label
	 */
	private void changeButtonColor(RectangleRadioButton label){
		// importButton is null on the first call from init; the isDisposed check skips a button
		// widget that can no longer be updated.
		if (importButton != null && !importButton.isDisposed())
			importButton.setSelection(false);
		importButton = label;
		importButton.setSelection(true);
	}
	
	/**
	 * 从系统中选择评标专家
	 */
	private void importExpertBySystem() {
		disponseChildrenComposite();
		changeButtonColor(importSystemExpert);
		// 给面板添加查看专家信息
		new SelectExpertComposite(load_composite, SWT.NONE, tenderProjectEntity);
		// Children created after the panel was first laid out are not sized until layout() is
		// called again; without it the new panel would not appear correctly.
		load_composite.layout();
	}
	
	/**
	 * 导入本地专家
	 */
	private void importLocalExpert(){
		disponseChildrenComposite();
		changeButtonColor(importLocalExpert);
		
		Composite composite = new Composite(load_composite, SWT.NONE);
		GridLayout gl_composite = new GridLayout(2, false);
		gl_composite.horizontalSpacing = 80;
		composite.setLayout(gl_composite);
		//Excel文件导入
		selectExcelFileLabel = new ELabel(composite, 1026);
		selectExcelFileLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, true, 1, 1));
		selectExcelFileLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/excel_64.png"));
		selectExcelFileLabel.setFont(SWTResourceManager.getFont("宋体", 14, SWT.BOLD));
		selectExcelFileLabel.setText("Excel导入");
		selectExcelFileLabel.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				importLocalExcelFileAction();//导入本地用户Excel文件
			}
		});
		//Xml文件导入
		selectXmlFileLabel = new ELabel(composite, 1026);
		selectXmlFileLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1));
		selectXmlFileLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/xml_64.png"));
		selectXmlFileLabel.setFont(SWTResourceManager.getFont("宋体", 14, SWT.BOLD));
		selectXmlFileLabel.setText("Xml导入");
		selectXmlFileLabel.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				importLocalXmlFileAction();//导入本地用户Xml文件
			}
		});
		load_composite.layout();
	}
	
	/**
	 * 从项目库中导入专家
	 */
	private void importProjectExpert() {
		disponseChildrenComposite();
		changeButtonColor(importProjectExpert);
		
		// 给面板添加查看专家信息
		new ImportEvaluationExpertComposite(load_composite, SWT.NONE, tenderProjectEntity);
		load_composite.layout();
	}
	
	/**
	 * 导入本地Excel文件
	 */
	private void importLocalExcelFileAction(){
		// 设置Excel表格标题
		Excel excel = new Excel();
		// The first row holds a single title cell. The second row's header cells carry property
		// names, and run later looks up "userName" in each row map, matching the first column's
		// property.
		excel.addRow().setHeight(30).addCell().setValue(Messages.Expert).setHead(true);
		ExcelRow row = excel.addRow();
		row.setHeight(25);
		row.addCell().setValue("姓名(必填)").setProperty("userName").setWidth(100).setHead(true);
		row.addCell().setValue(Messages.Gender).setProperty("gender").setWidth(50).setHead(true);
		row.addCell().setValue(Messages.IDCard).setProperty("userIdcard").setWidth(200).setHead(true);
		row.addCell().setValue(Messages.LinkerTel).setProperty("phone").setWidth(150).setHead(true);
		row.addCell().setValue(Messages.WorkCompany).setProperty("company").setWidth(200).setHead(true);
		row.addCell().setValue(Messages.ProfessionalTitle).setProperty("professionalTitle").setWidth(150).setHead(true);
		row.addCell().setValue(Messages.Specialty).setProperty("specialty").setWidth(150).setHead(true);
		// 设置Excel表格内容
		setExcelRowContent(excel);
		// 解析Excel，显示预览数据，然后导入数据库并分配角色权限
		ImportFromExcelDialog dialog = new ImportFromExcelDialog(getShell(), excel, new ImportFromExcelDialog.ImportListener() {
			@Override
			public void onImport(List<Map<String, Object>> excelDataList) {
				// This dialog is closed before the progress dialog opens. The thread is started
				// before open() so its lines go to messageDialog through the callback.
				getShell().close();
				MessageViewDialog messageDialog = new MessageViewDialog(getShell(), -1);
				new ImportLocalExcelThread(excelDataList, messageDialog.getCallBack()).start();
				messageDialog.setTitle("导入专家");
				messageDialog.open();
			}
		});
		dialog.setTitle("导入专家");
		dialog.open();
	}
	
	/**
	 * 设置Excel行数据
	 * @param excel
	 */
	private void setExcelRowContent(Excel excel) {
		// Five blank rows of seven cells each, one cell for each of the seven header columns
		// above.
		for (int i = 0; i < 5; i++) {
			ExcelRow contentRow = excel.addRow();
			contentRow.setHeight(20);
			contentRow.addCell().setHead(false);
			contentRow.addCell().setHead(false);
			contentRow.addCell().setHead(false);
			contentRow.addCell().setHead(false);
			contentRow.addCell().setHead(false);
			contentRow.addCell().setHead(false);
			contentRow.addCell().setHead(false);
		}
	}
	
	/**
	 * 导入本地Excel线程类
	 */
	class ImportLocalExcelThread implements Runnable{
		private Thread thread;//当前线程
		private List<Map<String, Object>> excelDataList;//Excel表格数据列表
		private CallBack callBack;//反馈内容接口
		
		/**
		 * 构造器
		 * @param excelDataList
		 * @param callBack
		 */
		public  ImportLocalExcelThread(List<Map<String, Object>> excelDataList, CallBack callBack){
			this.excelDataList = excelDataList;
			this.callBack = callBack;
		}
		
		/**
		 * 开始当前线程
		 */
		public void start(){
			thread = new Thread(this);
			thread.setName("导入本地Excel文件线程");
			thread.start();
		}
		
		/**
		 * 停止当前线程
		 */
		@SuppressWarnings("unused")
		public void stop(){
			thread = null;
		}

		@Override
		public void run() {
			// A null or empty list skips the loop and only reports that no valid expert was found.
			if (excelDataList != null && excelDataList.size() > 0) {
				callBackMsg(callBack, "获得" + excelDataList.size() + "位专家！");
				int expertCount = 0;
				for (Map<String, Object> map : excelDataList) {
					String userName = ObjectUtils.getObjString(map.get("userName"));
					// Rows with a blank name are skipped without a message and are not counted.
					if (userName == null || "".equals(userName)) continue;
					
					// A null bean means the row could not be converted; it is reported by name and
					// the loop continues.
					AuthUser user = (AuthUser) Map2BeanUtils.createBean(map, AuthUser.class);
					if (user != null) {
						boolean createSuccess = createExpert(callBack, user);
						if (createSuccess)
							expertCount++;
					} else
						callBackMsg(callBack, "×【" + userName + "】Excel数据转换实体对象失败！");
				}
				// The success summary appears only when at least one expert was inserted. An
				// existing user whose expert row already exists on this tender is not counted.
				if (expertCount > 0)
					callBackMsg(callBack, "\r\n√此次成功导入" + expertCount + "位专家！");
			} else
				callBackMsg(callBack, "×未检测到有效的专家！");
			callBackMsg(callBack, "导入专家结束！");
			// after() is called on every path, including an empty list, so the message dialog is
			// always told the import has finished.
			if (callBack != null)
				callBack.after();
		}
	}
	
	/**
	 * 反馈一行内容信息
	 * @param callBack
	 * @param msg
	 */
	private void callBackMsg(CallBack callBack, String msg){
		// A null callback is tolerated and the message is dropped.
		if (callBack != null)
			callBack.callBackString(msg);
	}
	
	/**
	 * 创建专家并分配参与评标系统的角色
	 * @param callBack
	 * @param user
	 * @return
	 */
	private boolean createExpert(CallBack callBack, AuthUser user){
		// Returns true only when the user step succeeds and a new Expert row is inserted. Example:
		// a user already attached to this tender is updated, reported as already existing, and
		// false is returned.
		boolean isSuccess = false;
		if (createOrUpdateUserAndAuthRole(user, callBack)) {
			Expert expert = createExpertInfo(user);
			// A true result is treated as the expert already being on this tender, which prevents
			// a second row for the same tender and user.
			if (expertService.getIdListByTenderIdAndUserId(expert.getTenderId(), expert.getUserId()))
				callBackMsg(callBack, "×【" + user.getUserName() + "】专家已经存在！");
			else {
				if (expertService.insert(expert) != null) {
					isSuccess = true;
					callBackMsg(callBack, "√【" + user.getUserName() + "】专家导入成功！");
				} else
					callBackMsg(callBack, "×【" + user.getUserName() + "】专家导入失败！");
			}
		}
		return isSuccess;
	}
	
	/**
	 * 导入本地Xml文件
	 */
	private void importLocalXmlFileAction(){
		String filePath = FileDialogUtils.getFileNames(4, "请选择专家文件", new String[] { "*.xml" }, new String[][] { {"所有专家文件(*.xml)" } });
		// Only a non-empty path starts the import; otherwise this dialog stays open unchanged.
		if (StringUtils.isNotEmpty(filePath)) {
			getShell().close();
			MessageViewDialog messageDialog = new MessageViewDialog(getShell(), -1);
			new ImportLocalXmlThread(filePath, messageDialog.getCallBack()).start();
			messageDialog.setTitle("导入专家");
			messageDialog.open();
		}
	}
	
	/**
	 * 导入本地Xml文件线程类
	 */
	class ImportLocalXmlThread implements Runnable{
		private Thread thread;//当前线程
		private String filePath;//本地文件路径
		private CallBack callBack;//反馈内容接口
		
		/**
		 * 构造器
		 * @param filePath
		 * @param callBack
		 */
		public  ImportLocalXmlThread(String filePath, CallBack callBack){
			this.filePath = filePath;
			this.callBack = callBack;
		}
		
		/**
		 * 开始当前线程
		 */
		public void start(){
			thread = new Thread(this);
			thread.setName("导入本地Xml文件线程");
			thread.start();
		}
		
		/**
		 * 停止当前线程
		 */
		@SuppressWarnings("unused")
		public void stop(){
			thread = null;
		}

		@Override
		public void run() {
			callBackMsg("正在读取专家的Xml文件...");
			Document doc = XmlUtils.getXmlDocument(filePath);
			if (doc != null) {
				callBackMsg("√读取专家的Xml文件成功！");
				Element rootElement = doc.getRootElement();
				// Only direct memberInfo children of the root are read, and each one is treated as
				// one expert.
				List<Element> userElementList = rootElement.elements("memberInfo");
				if (userElementList != null && userElementList.size() > 0) {
					callBackMsg("获得" + userElementList.size() + "位专家！");
					int expertCount = 0;//专家计数
					String userName;
					Element userElement;
					for (int j = 0; j < userElementList.size(); j++) {
						userElement = userElementList.get(j);
						// This name is used only in progress messages; createExpert works from the
						// bean built below.
						userName = userElement.elementTextTrim("workgmName"); //专家名称
						callBackMsg("正在读取【" + userName + "】用户信息...");
						// Converts the whole element into an AuthUser; null is reported as a
						// conversion failure and that element is skipped.
						AuthUser user = (AuthUser) XmlBeanUtils.elementToBean(userElement, AuthUser.class);
						if (user != null) {
							boolean createSuccess = createExpert(callBack, user);
							if (createSuccess)
								expertCount++;
						} else
							callBackMsg("×【" + userName +"】Xml数据转换实体对象失败！");
					}
					if (expertCount > 0)
						callBackMsg("√导入" + expertCount + "位专家成功！");
				} else
					callBackMsg("×未检测到有效的专家！");
			} else
				callBackMsg("×读取专家的Xml文件失败！");
			callBackMsg("导入专家结束！");
			// As in the Excel thread, after() runs on every outcome, including an unreadable file.
			if (callBack != null)
				callBack.after();
		}
		
		/**
		 * 反馈一行内容信息
		 * @param msg
		 */
		private void callBackMsg(String msg){
			// Shadows the outer two-argument helper and uses this thread's own callBack;
			// createExpert still receives that callback explicitly.
			if (callBack != null)
				callBack.callBackString(msg);
		}
	}
	
	/**
	 * 创建或更新用户，新建的用户分配用户角色
	 * @param user
	 * @param callBack
	 */
	private boolean createOrUpdateUserAndAuthRole(AuthUser user, CallBack callBack){
		if (userService == null)
			userService = new UserService();
		//根据身份号查询用户
		AuthUser existUser = null;
		// The ID card lookup only happens when one was supplied; otherwise matching falls through
		// to the account check.
		if (user.getUserIdcard() != null && user.getUserIdcard().length() > 0)
			existUser = userService.getUserByIdCard(user.getUserIdcard());
		//组装用户
		String account = "";
		if (existUser == null) {
			//用户标识
			account = SpellHelper.getEname(user.getUserName());
			account = StringUtils.isNotEmpty(account) ? account : user.getUserName();
			List<AuthUser> sameAccountUserList = userService.getUserAllByUserAccount(account);
			// If an account holder has the same name, that user is reused. Otherwise a suffix of
			// the clash count plus one is added. Example: account "ab" already held by two users
			// with other names becomes "ab3".
			if (sameAccountUserList != null && sameAccountUserList.size() > 0) {
				for (AuthUser tempUser : sameAccountUserList) {
					if (tempUser.getUserName().equals(user.getUserName())) {
						existUser = tempUser;
						break;
					}
				}
				if (existUser == null)
					account = account + (sameAccountUserList.size() + 1);
			}
		}
		if (existUser == null) {//该用户不存在
			user.setId(UuidUtils.getUUID());//自动生成ID
			user.setUserAccount(account);//用户标识
			// New users get the defaultPassword property, or its fallback when the property is
			// missing, stored as an MD5 string.
			user.setUserPassword(MD5Utils.getMD5String(PropertiesUtils.getProperty("defaultPassword", "1")));//密码
			// Only the localized female text or "0" maps to "0"; anything else, including null or
			// an empty cell, becomes "1".
			user.setGender(Messages.Female.equals(user.getGender()) || "0".equals(user.getGender()) ? "0" : "1");//性别
			user.setUserType("02");//用户类型
			user.setCreateTime(NowTimeUtils.getNowDate());// 创建时间
			user.setUseStatus("01");//有效的
			// 保存用户
			if (userService.createUserInfo(user) != null) {
				callBackMsg(callBack, "正在为【" + user.getUserName() + "】分配角色...");
				// 添加用户角色
				if (setUserRole(user))
					callBackMsg(callBack, "√为【" + user.getUserName() + "】分配角色成功！");
				else
					callBackMsg(callBack, "×为【" + user.getUserName() + "】分配角色失败！");
				// Returns true even when role assignment failed; only the message differs, so the
				// expert is still created.
				return true;
			} else
				callBackMsg(callBack, "×【" + user.getUserName() + "】专家导入失败！");
		} else {//该用户已经存在
			// An existing user keeps its id, account, password and gender; only the five listed
			// fields are overwritten from the imported data.
			user.setId(existUser.getId());
			if (userService.updateAssignProperty(user, new String[] {"professionalTitle", "userIdcard", "phone", "specialty", "company"}))
				return true;
		}
		return false;
	}
	
	/**
	 * 为专家分配参与评标系统的角色
	 */
	private boolean setUserRole(AuthUser user) {
		boolean isSuccess = false;
		//查询专家类型的角色
		List<AuthRole> roleList = roleService.getRoleListByRoleType("02");
		if (roleList != null && roleList.size() > 0) {
			List<AuthUserRole> userRoleList = new ArrayList<AuthUserRole>();
			for (AuthRole authRole : roleList) {
				AuthUserRole authUserRole = new AuthUserRole();
				authUserRole.setRoleId(authRole.getId());
				authUserRole.setUserId(user.getId());
				authUserRole.setCreateTime(NowTimeUtils.getNowDate());//创建的时间
				// The creator id comes from the session user in Constants.USER.
				authUserRole.setCreateUserId(Constants.USER.getId());//创建用户Id
				userRoleList.add(authUserRole);
			}
			// Success means batchSave reported more than zero saved rows, not that every role was
			// saved.
			if (userRoleService.batchSave(userRoleList) > 0)
				isSuccess = true;
		}
		return isSuccess;
	}
	
	/**
	 * 组装需要添加的专家信息
	 * @param user
	 * @return
	 */
	private Expert createExpertInfo(AuthUser user){
		Expert expert = new Expert();
		expert.setUser(user);
		// The Expert is tied to the user by id, so createOrUpdateUserAndAuthRole must run first to
		// set or copy that id.
		expert.setTenderId(tenderProjectEntity.getId());
		expert.setUserId(user.getId());
		expert.setCreateTime(NowTimeUtils.getNowDate());
		expert.setCreateUserId(Constants.USER.getId());
		expert.setIsLeader("0");
		expert.setExpertType("01");
		// A non-empty parentId becomes the project id; otherwise the tender's own id is used for
		// both tender and project.
		if (tenderProjectEntity.getParentId() != null && !"".equals(tenderProjectEntity.getParentId()))
			expert.setProjectId(tenderProjectEntity.getParentId());
		else
			expert.setProjectId(tenderProjectEntity.getId());
		return expert;
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		// Fixed starting size in pixels, wide enough for the three source buttons and the
		// replaceable content panel.
		return new Point(814, 481);
	}
}
