/*
 * Builds the manager's evaluation-room home view: a sub-package header, hidden at first, sits
 * above four page containers, and a StackLayout shows one of them at a time. The constructor reads
 * the project, the meeting-room listener and the menu from the parent's data, then init picks the
 * first page: the package list, or one project's progress. Choosing a package reloads it from
 * TenderProjectService, shows its progress, rebuilds the operator buttons in the listener's
 * operator area, and starts a thread that pushes expert sign-in state every three seconds. That
 * thread shares the volatile isRefreshExpert and refreshExpertThread fields with the UI code,
 * which clears or replaces them to stop it.
 */
package com.gx.obe.management.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.common.composite.BrowseBidFileComposite;
import com.gx.obe.common.composite.ExpertEvlauationProgressComposite;
import com.gx.obe.common.file.dialog.DownloadDecBidFileDialog;
import com.gx.obe.common.shell.MeetingRoomOpenShell;
import com.gx.obe.common.widget.button.RoomOperatorButton;
import com.gx.obe.common.widget.listener.SelectionTenderPackListener;
import com.gx.obe.common.widget.shell.ProgressMessageDialog;
import com.gx.obe.common.widget.utils.MenuFunctionUtils;
import com.gx.obe.components.core.Constants;
import com.gx.obe.components.core.I18N;
import com.gx.obe.listener.EvaluationRoomListener;
import com.gx.obe.management.Lisener.MeetingRoomListener;
import com.gx.obe.management.dialog.EvalExpertVideoWindows;
import com.gx.obe.management.dialog.ShowEvalDisciplineDialog;
import com.gx.obe.meeting.utils.VideoMeetingUtils;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.MenuService;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.UserService;
import com.gx.obe.web.service.expert.ExpertService;
import com.gx.tools.ole.signature.CircleSignatureDialog;
import com.gx.tools.utils.SignaturePdfUtils;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.listener.LoadingAdatper;
import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.core.widgets.EMenu;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Also serves as an ActionListener: onLoad clears loadComposite and brings it to the top, and
 * getParentComposite hands out that same container so that content can be placed in it.
 */
public class EvaluationRoomHomeComposite extends Composite implements ActionListener{
	private UserService userService;//用户服务类
	private ExpertService expertService;//专家服务类
	private MenuService menuService;//获取菜单
	private TenderProjectService tenderProjectService;//标包服务类
	private TenderProjectEntity tenderProjectEntity;//标包实体
	private SelectionTenderPackListener selectionTenderPackListener;//选择标包监听
	private MeetingRoomListener meetingRoomListener;//会议室监听
	private Composite myTenderPackComposite;//我的标包
	private Composite progressComposite;//本标进度
	private Composite myEvaluationComposite;//我的评标
	/**
	 * Shared by the four children of topLoadComposite. refreshExpert reads its topControl to
	 * decide whether to poll experts or only reset the chairs.
	 */
	private StackLayout stackLayout = new StackLayout();
	/**
	 * Written by both the UI thread and the polling thread. Setting it to false asks the loop to
	 * stop at its next check. The polling thread sets it to true only after its first expert
	 * query.
	 */
	private volatile boolean isRefreshExpert = false;//是否刷新专家
	/**
	 * The polling loop runs only while this field points at its own thread. Assigning a new thread
	 * here therefore makes an older loop exit.
	 */
	private volatile Thread refreshExpertThread;//当前刷新专家线程
	private Composite loadComposite;
	/**
	 * Built once and then reused. loadMyTenderPack creates it only while it is null.
	 */
	private EvaluationRoomListener myTenderPackPage;//我的标包监听
	/**
	 * Cleared in loadCurTenderProject, so the next loadAllProgress call rebuilds the progress view
	 * instead of refreshing the old one.
	 */
	private EvaluationRoomListener progressPage;//项目进度监听
	/**
	 * The page that the refresh button updates. It is the page most recently shown by
	 * loadMyTenderPack or loadAllProgress.
	 */
	private EvaluationRoomListener curPageListener;//当前页面监听
	private Composite packageComposite;//子包信息头部
	private StyledText packName;
	private Composite topLoadComposite;
	private Menu menu;
	
	/**
	 * Collects buttons under function codes. initFunctionAuthority applies the menu's authorities
	 * to them once all the buttons exist.
	 */
	private MenuFunctionUtils menuFunctionUtils = new MenuFunctionUtils();
	/**
	 * Created only in the single-project button set. It is null before the first such build and is
	 * disposed once the operator area is rebuilt.
	 */
	private RoomOperatorButton signature_btn;//签名菜单按钮


	/**
	 * Callers must put tenderProjectEntity, meetingRoomListener and menu into the parent's data
	 * first. init dereferences the first two with no null check. The style argument is ignored and
	 * SWT.NONE is passed instead.
	 */
	public EvaluationRoomHomeComposite(Composite parent, int style) { 
		super(parent, SWT.NONE);   
		LogUtils.logClass(EvaluationRoomHomeComposite.class);
		tenderProjectEntity = (TenderProjectEntity)parent.getData("tenderProjectEntity");
		meetingRoomListener = (MeetingRoomListener)parent.getData("meetingRoomListener"); 
		menu = (Menu)parent.getData("menu");
		
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);
	
		packageComposite = new Composite(this, SWT.NONE);
		packageComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		GridLayout gl_packageComposite = new GridLayout(1, false);
		gl_packageComposite.marginHeight = 0;
		gl_packageComposite.marginWidth = 0;
		packageComposite.setLayout(gl_packageComposite);
		
		Composite composite = new Composite(packageComposite, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, true, 1, 1));
		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.marginTop = 5;
		gl_composite.marginHeight = 0;
		composite.setLayout(gl_composite);
		
		// Read-only centred title. The placeholder text is replaced with "[tenderNo]tenderName"
		// when a sub-package is loaded.
		packName = new StyledText(composite, SWT.CENTER | SWT.READ_ONLY);
		packName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		packName.setAlignment(SWT.CENTER);
		packName.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.BOLD));
		packName.setForeground(SWTResourceManager.getColor(100, 100, 100));
		packName.setText("\u5305\u4EF6\u540D\u79F0");
		
		// Holds the four page containers created below. Only the StackLayout's topControl among
		// them is shown.
		topLoadComposite = new Composite(this, SWT.NONE);
		topLoadComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		topLoadComposite.setLayout(stackLayout);
		
		myTenderPackComposite = new Composite(topLoadComposite, SWT.NONE);
		myTenderPackComposite.setLayout(new FillLayout());
		
		progressComposite = new Composite(topLoadComposite, SWT.NONE);
		progressComposite.setLayout(new FillLayout());
		
		myEvaluationComposite = new Composite(topLoadComposite, SWT.NONE);
		myEvaluationComposite.setLayout(new FillLayout());
		
		loadComposite = new Composite(topLoadComposite, SWT.NONE);
 		loadComposite.setLayout(new FillLayout());
		
		// Runs last because the background task it starts checks loadComposite, and the task and
		// its page loaders use the containers built above.
		init();
	}
	
	private void init(){
		// Services are created here, before the background task and the title lookup below use
		// tenderProjectService. expertService must exist before refreshExpert's thread calls it.
		menuService = new MenuService();
		expertService = new ExpertService();
		tenderProjectService = new TenderProjectService();
		((GridData)packageComposite.getLayoutData()).exclude = true;//不显示子包信息
		packageComposite.setVisible(false);
 		
		// Handed to MyTenderPackageListComposite. It reloads the picked package by id, so the
		// loaded page works on the service's current record rather than on the list row.
		selectionTenderPackListener = new SelectionTenderPackListener() {
			public void selectPack(TenderProjectEntity tenderPack) {
				tenderPack = tenderProjectService.getById(tenderPack.getId());
				loadCurTenderProject(tenderPack);
			}
		}; 
		
		
		// The worker does nothing but syncExec. The first page is therefore built on the UI thread
		// after the constructor has returned, not during construction.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						// Skips the load if the view was disposed before the runnable ran.
						if(!loadComposite.isDisposed()){
							// When isPack is "01" the package list is shown. Otherwise the entity
							// is re-fetched by id and its progress is shown directly.
							if ("01".equals(tenderProjectEntity.getIsPack())) {
								loadMyTenderPack();
								((GridData)packageComposite.getLayoutData()).exclude = true;//不显示子包信息
								packageComposite.setVisible(false);
								layout();
							} else {
								tenderProjectEntity = tenderProjectService.getById(tenderProjectEntity.getId());
								loadCurTenderProject(tenderProjectEntity);
							}
						}
					}
				});
			}
		}).start();
	
		// Chooses the meeting title. With "01" the project's own name is used. A project with a
		// parentId uses the parent's name, fetched from the service. Any other project uses its
		// own name.
		if (tenderProjectEntity.getIsPack() != null && tenderProjectEntity.getIsPack().equals("01")) {// 包件标题
			meetingRoomListener.refreshMeetingTitle(tenderProjectEntity.getTenderName());
		} else {
			if (tenderProjectEntity.getParentId() != null) {
				TenderProjectEntity parentProject = tenderProjectService.getById(tenderProjectEntity.getParentId());
				meetingRoomListener.refreshMeetingTitle(parentProject.getTenderName());
			} else {
				meetingRoomListener.refreshMeetingTitle(tenderProjectEntity.getTenderName());
			}
		}
		
		layout();
	}
	
	/**
	 * 切换子包
	 * @param tenderProjectEntity
	 */
	public void loadCurTenderProject(TenderProjectEntity tenderProjectEntity) {
		// The field is set first because loadAllProgress, addOperatorBtn and refreshExpert all
		// read this.tenderProjectEntity.
		this.tenderProjectEntity = tenderProjectEntity;
		loadAllProgress();
		// Only a sub-package, one with a parentId, shows the header. For example, tenderNo "T01"
		// and name "Lot 2" give "[T01]Lot 2".
		if(tenderProjectEntity.getParentId() != null){//切换子包
			packName.setText("[" + tenderProjectEntity.getTenderNo() + "]" + tenderProjectEntity.getTenderName());
			if(!packageComposite.getVisible()){
				((GridData)packageComposite.getLayoutData()).exclude = false;
				packageComposite.setVisible(true);
				layout();
			}
		}
		// Cleared after the progress page has been shown, so the view-progress button later
		// rebuilds that page for this package.
		progressPage = null;
		addOperatorBtn(false);
		// Polling starts here because loadAllProgress has just made progressComposite the top
		// page.
		refreshExpert();
	}
	
	public void refreshAction(){
		// Does nothing until a page has been loaded.
		if(curPageListener != null){
			curPageListener.refresh(tenderProjectEntity);
		}
	}
	
	public void loadMyTenderPack(){
		// Stops any running poll. The loop notices only at its next check, which can come after up
		// to three seconds of sleep.
		isRefreshExpert = false;
		addOperatorBtn(true);
		
		// The list page is built only once. Any leftover children are disposed, and the data is
		// set on the container before construction.
		if(myTenderPackPage == null){
			TenderProjectEntity parentProject = tenderProjectEntity;
			for (Control control : myTenderPackComposite.getChildren()) {
				control.dispose();
			}
			myTenderPackComposite.setData("tenderProjectEntity", tenderProjectEntity);
			myTenderPackComposite.setData("meetingRoomListener", meetingRoomListener);
			// For a sub-package, the list is built for its parent project instead.
			if(tenderProjectEntity.getParentId() != null){
				parentProject = tenderProjectService.getById(tenderProjectEntity.getParentId());
			}
			MyTenderPackageListComposite myTenderPackageListComposite = new MyTenderPackageListComposite(myTenderPackComposite, parentProject,selectionTenderPackListener, SWT.NONE);
			myTenderPackPage = myTenderPackageListComposite;
			myTenderPackComposite.layout();
		}
		curPageListener = myTenderPackPage; 
		stackLayout.topControl = myTenderPackComposite;
		topLoadComposite.layout();
		((GridData)packageComposite.getLayoutData()).exclude = true;//不显示子包信息
		packageComposite.setVisible(false);
		layout();
		// Resets the room to seven chairs with no manager name.
		meetingRoomListener.refreshChairsCount(7,null,false,false);
	}
	
	/**
	 * 查看本标进度
	 */
	private void loadAllProgress(){
		// On the first call the container's data is set before ExpertEvlauationProgressComposite
		// is constructed in it. Later calls only refresh the existing page with the current
		// entity.
		if(progressPage == null){
			for (Control control : progressComposite.getChildren()) {
				control.dispose();
			}
			progressComposite.setData("tenderProjectEntity", tenderProjectEntity);
			progressComposite.setData("meetingRoomListener", meetingRoomListener);
			progressPage = new ExpertEvlauationProgressComposite(progressComposite, SWT.NONE);
			progressComposite.layout();
		} else {
			progressPage.refresh(tenderProjectEntity);
		}
		curPageListener = progressPage;
		stackLayout.topControl = progressComposite;
		topLoadComposite.layout();
	}
	
	public void refreshExpert(){
		// Cleared first, so any loop already running stops even when no new poll is started.
		isRefreshExpert = false;
		if(stackLayout.topControl == myTenderPackComposite){
			meetingRoomListener.refreshChairsCount(7,null,false,false);
		} else {
			// The field is assigned before start, so the new thread passes its own identity check
			// and any older loop fails it.
			refreshExpertThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					if(userService == null){
						userService = new UserService();
					}
					AuthUser managerUser = userService.findById(tenderProjectEntity.getUserId());
					// True only when the manager user is found and its gender is "0". A missing
					// user gives false.
					boolean managerIsFemale = managerUser == null || !"0".equals(managerUser.getGender()) ? false : true;
					List<Expert> expertList = expertService.getExpertList(tenderProjectEntity.getId(), null);
					
					isRefreshExpert = true; 
					// The loop ends when the flag is cleared, when a newer poll replaces this
					// thread, or when the view is disposed.
					while(isRefreshExpert && refreshExpertThread == Thread.currentThread() && !isDisposed()) {
						if(expertList != null && expertList.size() > 0){
							meetingRoomListener.refreshChairsCount(expertList.size(), tenderProjectEntity.getManagerName(), managerIsFemale,false);
							// Keeps the same length as expertList, with null in the slot of every
							// expert whose signType is not "01". For example, signTypes "01",
							// null, "01" give [e1, null, e3] and signExpertCount 2, so polling
							// continues.
							List<Expert> tempExpertList = new ArrayList<>();
							int signExpertCount = 0;
							for (Expert expert : expertList) {
								if(expert.getSignType() != null && expert.getSignType().equals("01")){
									tempExpertList.add(expert);
									signExpertCount ++;
								}else{
									tempExpertList.add(null);
								}
							}
							meetingRoomListener.refreshExpert(tempExpertList);
							// Once every expert has signed, the loop exits after one more sleep
							// and fetch.
							if(signExpertCount == expertList.size()){
								isRefreshExpert = false;
							}
						}else{//评标委员会人数默认7个
							// With no experts yet, the chairs stay at seven and polling continues.
							meetingRoomListener.refreshChairsCount(7, tenderProjectEntity.getManagerName(), managerIsFemale,false); 
						}
						try {
							// Polls every 3000 ms. An interrupt is swallowed and the loop goes on.
							Thread.sleep(3000);
						} catch (InterruptedException e) {
						}
						expertList = expertService.getExpertList(tenderProjectEntity.getId(), null);
					}
				}
			});
			refreshExpertThread.start();
		}
	}
	
	private void addOperatorBtn(boolean myPacks){
		// Each call disposes everything in the listener's operator area and rebuilds it. myPacks
		// picks the package-list button set or the single-project one.
		Composite operatorParent = meetingRoomListener.getOperatorParent();
		for (Control control : operatorParent.getChildren()) {
			control.dispose();
		} 
		
		Composite operatorComposite = new Composite(operatorParent, SWT.NONE);
		operatorComposite.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, true, 1, 1));
		RowLayout gl_composite = new RowLayout();
		gl_composite.marginHeight = 0;
		gl_composite.marginWidth = 0;
		gl_composite.fill = true;
		operatorComposite.setLayout(gl_composite);
		// This replaces the layout data set above, so the container does not grab extra vertical
		// space.
		operatorComposite.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, false, 1, 1));
		
		if(myPacks){
			// 切换显示子包
			RoomOperatorButton actionBtn= new RoomOperatorButton(operatorComposite, SWT.NONE);
			actionBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/white/switch.png")); 
 			// The label fills Messages.Button_changeFormat with the "subPackage" term localised
 			// for this project's tenderType.
 			actionBtn.setText(MessageFormat.format(Messages.Button_changeFormat, I18N.getString("subPackage", tenderProjectEntity.getTenderType())));
			actionBtn.addMouseListener(new MouseAdapter() {
				public void mouseUp(MouseEvent e) { 
					loadMyTenderPack();
				}
			});
		} else {
			// 切换显示子包
			if(tenderProjectEntity.getParentId() != null){
				RoomOperatorButton actionBtn= new RoomOperatorButton(operatorComposite, SWT.NONE);
				actionBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/white/switch.png")); 
	 			actionBtn.setText(MessageFormat.format(Messages.Button_changeFormat, I18N.getString("subPackage", tenderProjectEntity.getTenderType())));
				actionBtn.addMouseListener(new MouseAdapter() {
					public void mouseUp(MouseEvent e) { 
						loadMyTenderPack();
					} 
				});
			}
			
			// 显示本标进度
			RoomOperatorButton actionBtn= new RoomOperatorButton(operatorComposite, SWT.NONE);
			actionBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/white/hourglass.png")); 
			actionBtn.setText(Messages.Button_viewProgress);
 			actionBtn.addMouseListener(new MouseAdapter() {
				public void mouseUp(MouseEvent e) { 
					loadAllProgress();
				}
			});
			
			signature_btn = new RoomOperatorButton(operatorComposite, SWT.NONE);
			signature_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/white/signature.png")); 
			signature_btn.setText(Messages.Button_elecSignature);
			// Registered under SIGNATURE. Its click handler is added later by refreshSignatureBtn.
			menuFunctionUtils.addFunction(signature_btn, "SIGNATURE");
			
			RoomOperatorButton downloadBidFileBtn = new RoomOperatorButton(operatorComposite, SWT.NONE);
			downloadBidFileBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/white/download.png")); 
			downloadBidFileBtn.setText(Messages.Button_downloadBidFile);
			downloadBidFileBtn.addMouseListener(new MouseAdapter() {
				public void mouseUp(MouseEvent e) {
					// Shows a warning and opens no dialog when the CLEAR_FILE authority is
					// anything but "02" and the evaluation is complete.
					if(!"02".equals(
							menuFunctionUtils.getAuthority("CLEAR_FILE")) && 
							tenderProjectService.isEvaluationComplate(tenderProjectEntity.getId())){
						MessageDialog.openWarning(getShell(), Messages.Tips_evaluationCompleted);
						return;
					}
					DownloadDecBidFileDialog dialog = new DownloadDecBidFileDialog(getShell(),tenderProjectEntity,false);
					dialog.open();
				}
			});
			
			RoomOperatorButton veiwBidFileBtn = new RoomOperatorButton(operatorComposite, SWT.NONE);
			veiwBidFileBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/white/pdf.png")); 
			veiwBidFileBtn.setText(Messages.Button_veiwBidFile);
			veiwBidFileBtn.addMouseListener(new MouseAdapter() {
				public void mouseUp(MouseEvent e) { 
					viewBidFile(veiwBidFileBtn);
				}
			});
			menuFunctionUtils.addFunction(veiwBidFileBtn, "VIEW_BID_FILE");
			
			RoomOperatorButton meeting_btn = new RoomOperatorButton(operatorComposite, SWT.NONE);
			meeting_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/white/video.png")); 
			meeting_btn.setText(Messages.VideoMeeting);
			meeting_btn.addMouseListener(new MouseAdapter() {
				public void mouseUp(MouseEvent e) { 
					videoMeetingAction(meeting_btn);
				}
			}); 
			menuFunctionUtils.addFunction(meeting_btn, "SHOW_MEETING_VIDEO");
			
			// 评标纪律、承诺书
			RoomOperatorButton disciplineBtn = new RoomOperatorButton(operatorComposite, SWT.NONE);
			disciplineBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/white/hand.png"));
			disciplineBtn.setText("评标纪律");
			disciplineBtn.addMouseListener(new MouseAdapter() {
				public void mouseUp(MouseEvent e) {
					new ShowEvalDisciplineDialog(getShell(), tenderProjectEntity, null).open();
				}
			});
		}
		
		// 评标现场监控
		RoomOperatorButton monitorBtn = new RoomOperatorButton(operatorComposite, SWT.NONE);
		monitorBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/white/video.png"));
		monitorBtn.setText("评标现场监控");
		monitorBtn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				EvalExpertVideoWindows.getInstance();
			}
		});
		
		// 刷新按钮
		RoomOperatorButton actionBtn1= new RoomOperatorButton(operatorComposite, SWT.NONE);
		actionBtn1.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/white/refresh.png")); 
		actionBtn1.setText(Messages.Button_refresh);
		actionBtn1.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) { 
				refreshAction();
			}
		});
		
		// With no menu, no function authority is applied to the registered buttons.
		if(menu != null){
			menuFunctionUtils.initFunctionAuthority(menu);
		}
		
		// Runs after the authorities are applied. In package-list mode the signature button is
		// null or already disposed, so the call returns at once.
		refreshSignatureBtn();
		
		meetingRoomListener.refreshOperator();
	}
	
	/**
	 * 初始化签名Button
	 * @param signaturePdfKey 标记key
	 * @param signaturePdfvalue 标记名称
	 */
	private void initSignature_btn(String signaturePdfKey,final String signaturePdfvalue){
		// Sets the label and icon for the CA, HAND and SAOMA keys. Any other key keeps the default
		// look but still gets the click handler.
		if("CA".equals(signaturePdfKey)){
			signature_btn.setText(Messages.Button_caSignature); 
			signature_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/signature.png"));
		}else if("HAND".equals(signaturePdfKey)){
			signature_btn.setText(Messages.Button_handSignature); 
			signature_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/pen.png"));
		}else if("SAOMA".equals(signaturePdfKey)){
			signature_btn.setText(Messages.Button_scanSignatrue); 
			signature_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/sweepCode.png"));
		}
		final MouseAdapter mouseAdapter = new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				// The dialog title is the button's text at the moment of the click.
				openSignatureDialog(signature_btn.getText(),signaturePdfKey, signaturePdfvalue);
			}
		};
		signature_btn.addMouseListener(mouseAdapter);
	}
	
	/**
	 * 刷新签名Button
	 */
	private void refreshSignatureBtn(){
		// 子包列表页没有签名按钮
		if(signature_btn == null || signature_btn.isDisposed()){
			return;
		}
		// With no methods the button is hidden. With one method it opens that method's dialog
		// directly. With several it opens a popup menu.
		final Map<String, String> signaturePdfMap = SignaturePdfUtils.getSignaturePdfMap();
		if(signaturePdfMap.isEmpty()){
			WidgetUtils.setControlVisible(signature_btn,false);
		}else{
			if(signaturePdfMap.size() == 1){
				String signaturePdfKey = signaturePdfMap.keySet().iterator().next();
				initSignature_btn(signaturePdfKey, signaturePdfMap.get(signaturePdfKey));
			}else{
				//显示多种签名方式菜单
				MouseAdapter mouseAdapter = new MouseAdapter() {
					public void mouseUp(MouseEvent e) { 
						// The popup is built fresh on each click from the map captured above.
						EMenu supplierOp = new EMenu(getShell());
						supplierOp.setForeground(ColorConstants.FONT_BLACK_COLOR);
						supplierOp.setAlpha(220);
						supplierOp.setAutoClickOnlyOneItem(true);
						supplierOp.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NONE));
						// Only the CA, HAND and SAOMA keys get a menu item. Any other key is left
						// out.
						for (final String signaturePdfKey : signaturePdfMap.keySet()) { 
							if("CA".equals(signaturePdfKey)){
								supplierOp.addMenuItem(Messages.Button_caSignature, ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/signature.png"), true, new EMenu.ClickListener() {
									public void click() {
										openSignatureDialog(Messages.Button_caSignature,signaturePdfKey, signaturePdfMap.get(signaturePdfKey));
									}
								});
							}else if("HAND".equals(signaturePdfKey)){
								supplierOp.addMenuItem(Messages.Button_handSignature, ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/pen.png"), true, new EMenu.ClickListener() {
									public void click() {
										openSignatureDialog(Messages.Button_handSignature,signaturePdfKey, signaturePdfMap.get(signaturePdfKey));
									}
								}); 
							}else if("SAOMA".equals(signaturePdfKey)){
								supplierOp.addMenuItem(Messages.Button_scanSignatrue, ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/sweepCode.png"), true, new EMenu.ClickListener() {
									public void click() {
										openSignatureDialog(Messages.Button_scanSignatrue,signaturePdfKey, signaturePdfMap.get(signaturePdfKey));
									}
								});
							}
						}
						supplierOp.open(signature_btn);
					}
				};
				signature_btn.addMouseListener(mouseAdapter);
			}
		}
	}
	
	/**
	 * 显示签名框
	 * @param title 签名框标题
	 * @param signaturePdfKey 签名方式key
	 * @param signaturePdfType 签名方式value
	 */
	private void openSignatureDialog(String title,String signaturePdfKey,String signaturePdfType){
		// The dialog gets the current project, Constants.USER, and the chosen method's key and
		// value.
		CircleSignatureDialog signatureDialog = new CircleSignatureDialog(getShell(),tenderProjectEntity,Constants.USER,signaturePdfKey,signaturePdfType);
		signatureDialog.setTitle(title);
		signatureDialog.open();
	}
	
	private void videoMeetingAction(final RoomOperatorButton startMeetingBtn){ 
		// The finish callback re-enables the button through syncExec on the UI thread, unless the
		// button has been disposed.
		ProgressMessageDialog messageProgress = new ProgressMessageDialog(getShell(),false,-1,new LoadingAdatper(){
			@Override
			public void finish(boolean success){
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						if(!startMeetingBtn.isDisposed()){
							startMeetingBtn.setEnabled(true); 
						}
					}
				});
			}
		});
		
		// Entering the meeting runs on its own thread and reports to messageProgress. The dialog
		// opened below shows that progress.
		new Thread(new Runnable() {
			public void run() {
				VideoMeetingUtils.enterMeeting(tenderProjectEntity,Constants.USER,"manager",false,messageProgress);
			}
		}).start();
	   
		messageProgress.setTitle("正在启动视频会议");
		messageProgress.open();
	}
	
	private void viewBidFile(final RoomOperatorButton actionBtn){
		// The button argument is not used here; the file type is always "public_bid_file".
		openBrowseBidFileAction("public_bid_file");
	}
	
	public void openBrowseBidFileAction(String bidFileType) { 
		// Puts the project, file type and menu into the shell's parent composite under fixed keys
		// before BrowseBidFileComposite is created there. It then lays out and opens the shell.
		MeetingRoomOpenShell myEvaluationShell = new MeetingRoomOpenShell(getShell(),tenderProjectEntity);
		Composite parent = myEvaluationShell.getParentComposite();
		parent.setData("tenderProjectEntity", tenderProjectEntity);
		parent.setData("bidFileType",bidFileType);
		parent.setData("menu", menu);
		new BrowseBidFileComposite(parent, SWT.NONE);
		parent.layout();
		myEvaluationShell.open();
	}

	/**
	 * The empty override keeps SWT's subclass check from blocking this Composite subclass.
	 */
	@Override  
    protected void checkSubclass() {
	}

	@Override
	public void onLoad(Action action) {
		// Clears the load area and brings it to the top. curPageListener is not changed, so the
		// refresh button still targets the previously shown page.
		for (Control control : loadComposite.getChildren()) {
			control.dispose();
		}
		loadComposite.layout();
		stackLayout.topControl = loadComposite;
		topLoadComposite.layout();
	}

	@Override
	public void loadComposite(Action action, Composite content) {
		// Only re-lays out loadComposite after content has been placed in it.
		loadComposite.layout();
	}

	@Override
	public Composite getParentComposite() {
		// The same container that onLoad clears. Content built here is replaced by the next
		// onLoad.
		return loadComposite;
	}
}
