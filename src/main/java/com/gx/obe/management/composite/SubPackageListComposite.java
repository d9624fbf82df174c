/*
 * Shows the sub-packages of one parent tender project as a paged, scrollable list of row panels,
 * with an add button in the title bar and a paging footer. The constructor builds the widgets, and
 * init then reads the menu and parent project from the supplied Action, wires the listeners and
 * starts the first query. queryProjectPage fetches a page on a SyncThread and rebuilds the rows on
 * the display thread. Each row reports enter and delete requests through one shared
 * PackageOpListener. The page number is static and shared by all instances, while the page size is
 * worked out once per instance from the visible height.
 */
package com.gx.obe.management.composite;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.action.utils.ActionUtil;
import com.gx.obe.common.dialog.TenderProjectDialog;
import com.gx.obe.common.widget.button.Loading;
import com.gx.obe.common.widget.composite.PageFoodComposite;
import com.gx.obe.common.widget.composite.TitleComposite;
import com.gx.obe.common.widget.thread.SyncThread;
import com.gx.obe.common.widget.utils.MenuFunctionUtils;
import com.gx.obe.components.core.Constants;
import com.gx.obe.components.core.I18N;
import com.gx.obe.management.action.EnterSubPackageAction;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.Page;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.listener.TenderProjectListener;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.vo.TenderProjectVo;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * 分包列表
 *
 */
public class SubPackageListComposite extends Composite {

	private ScrolledComposite scrolledComposite;
    private Composite contentComposite ;
    private PageFoodComposite pageFoodComposite;
    private TenderProjectEntity parentProject ;
    private Menu menu;
    /**
     * One instance is given to every row panel and to the title bar, so that the menu's function
     * authority is applied to both.
     */
    private MenuFunctionUtils menuFunctionUtils = new MenuFunctionUtils();
    /**
     * 新增分包按钮
     */
    private EButton addNowPackage;
    private Composite topComposite;
    /**
     * This is read only when a row is entered, because it is handed to the enter action at that
     * moment.
     */
    private ActionListener topActionListener;		//以此传递
    private PackageOpListener packageOpListener;
    private String packageName;
	private TitleComposite titleComposite;
    /**
     * Zero means the value has not been computed yet, and computerPageSize fills it in on the
     * first query.
     */
    public int PAGE_SIZE = 0;			//每页条数

	/**
	 * Because this is static, a new list and any refresh after a save or delete reopen on the page
	 * last shown.
	 */
	public static int CUR_PAGE_NO = 1;	//当前页
	private TenderProjectService tenderProjectService ;
	private Action projectAction;
	private GridLayout gl_contentComposite;
    
	public SubPackageListComposite(Composite parent,Action projectAction, int style) {
		super(parent, style);
		this.projectAction = projectAction;
		
		this.setBackground(SWTResourceManager.getColor(240, 240, 240));
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		this.setLayout(gridLayout);
		
		titleComposite = new TitleComposite(this, SWT.NONE);
		titleComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		addNowPackage = titleComposite.addEButton("CREATE_PACKAGE"); 
		// parentProject is assigned later, in init, but a click can only come after construction,
		// so the listener sees the set value.
		addNowPackage.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				createOrUpdateTenderProject(parentProject);
			}
		});
		addNowPackage.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons",
			"icons/btn/blue/add.png"));
		addNowPackage.setText(Messages.Button_add);
		
		scrolledComposite = new ScrolledComposite(this, SWT.H_SCROLL | SWT.V_SCROLL);
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);

		contentComposite = new Composite(scrolledComposite, SWT.NONE);
		gl_contentComposite = new GridLayout(1, false);
		gl_contentComposite.marginWidth = 10;
		gl_contentComposite.marginHeight = 10;
		gl_contentComposite.verticalSpacing = 15;
		contentComposite.setLayout(gl_contentComposite);

		// This placeholder stays until the first query disposes every child of the content area.
		CLabel loading = new Loading(contentComposite, SWT.NONE);
		loading.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));

		scrolledComposite.setContent(contentComposite);
		scrolledComposite.setMinSize(contentComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        
		pageFoodComposite = new PageFoodComposite(this, SWT.NONE);
		pageFoodComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		pageFoodComposite.setBackground(SWTResourceManager.getColor(255, 255, 255));
		pageFoodComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
        // init sets the text on widgets built above, so it must run last.
        this.init();
	}
	
	//初始化
	private void init(){
		this.menu = projectAction.getMenu();
		parentProject = projectAction.getParentProject();					//上级项目
		// The label depends on the parent's tender type and is reused in both the button text and
		// the title.
		packageName = I18N.getString("subPackage", parentProject.getTenderType());
		addNowPackage.setText(MessageFormat.format(Messages.Button_addToFormat, packageName));
		
		titleComposite.setTitle(MessageFormat.format(Messages.Title_list, packageName));		//设置标题
		
		//事件监听
		this.packageOpListener = new PackageOpListener() {
			@Override
			public void enterPackage(TenderProjectEntity tenderProjectEntity) {
				enterPackageAction(tenderProjectEntity);
			}
			
			@Override
			public void deletePackage(TenderProjectEntity tenderProjectEntity) {
				deletePackageAction(tenderProjectEntity);
			}
			
			@Override
			public void configPageSize() {
				
			}
			
			@Override
			public void addPackage(TenderProjectEntity tenderProjectEntity) {
				
			}
		};
		this.pageFoodComposite.addPageListener(new PageFoodComposite.PageListener() {
			@Override
			public void changed(int pageNo, int pageSize) {
				queryProjectPage(pageNo);
			}
		});
		//设置成当前页
		queryProjectPage(CUR_PAGE_NO);
		
		scrolledComposite.getVerticalBar().setIncrement(15);
		scrolledComposite.forceFocus();
		scrolledComposite.addListener(SWT.Activate, new Listener() {
			public void handleEvent(Event event) {
				scrolledComposite.forceFocus();   // 控件激活后自动获得焦点
			}
		});
		
		//判断项目状态来决定是显示还是不显示
		if("02".equals(parentProject.getRemoteStatus())){
			WidgetUtils.setControlVisible(addNowPackage, false);
		}else if("01".equals(parentProject.getRemoteStatus())){
			WidgetUtils.setControlVisible(addNowPackage, true);
		}
		
		menuFunctionUtils.initFunctionAuthority(menu, titleComposite.getFunctionComposite());
	}

	/**
     * 进合同段
     * @param tenderProjectEntity
     */
    private void enterPackageAction(TenderProjectEntity tenderProjectEntity){
    	Action enterPackageAction = ActionUtil.getAction(EnterSubPackageAction.class.getName());
    	enterPackageAction.setParentProject(this.parentProject);
    	enterPackageAction.setTenderProject(tenderProjectEntity);
    	enterPackageAction.setMenu(menu);
		enterPackageAction.addActionListener(this.topActionListener);
		enterPackageAction.run();
    }
    
    /**
     * 分页查询分包列表
     * @param pageNo
     */
	private void queryProjectPage(int pageNo){
		//设置当前页
		CUR_PAGE_NO = pageNo;
		//服务实例化
		if(tenderProjectService == null){
			tenderProjectService = new TenderProjectService();
		}
		//开启子线程
		final SyncThread syncThread = new SyncThread(new SyncThread.Runnable(){
			public void run() {
				// This blocks on syncExec, so the page size is known before the fetch.
				computerPageSize();
				final Page<TenderProjectVo> tenderPcakPage = tenderProjectService.getTenderPackPageList(parentProject.getId(),
						null,
						null,
						CUR_PAGE_NO,
						PAGE_SIZE); //分页
				// Widgets may only be changed on the display thread, and the dispose check covers
				// a panel closed while the fetch was running.
				Display.getDefault().syncExec(new Runnable(){
					public void run() {
						if(contentComposite.isDisposed()){
							return ;
						}
						//清空数据
						for(Control tr:contentComposite.getChildren()){
							tr.dispose();
						}
						// A null page or null records leaves the area empty and the footer
						// unchanged.
						if(tenderPcakPage != null && tenderPcakPage.getRecords() != null){
							int index = 1;
							for(TenderProjectVo tenderPcakVo : tenderPcakPage.getRecords()){
								//设置信头父容器
								contentComposite.setData("topComposite", topComposite);
								SubPackageItemComposite trComposite = new SubPackageItemComposite(contentComposite,menuFunctionUtils,SWT.NONE);
								// Numbering starts again at 1 on each page.
								trComposite.refresh(index++,parentProject,tenderPcakVo);
								GridData gd_trComposite = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
								trComposite.addPackageOpListener(packageOpListener);
								trComposite.setLayoutData(gd_trComposite);
							}
							//重置分页
							pageFoodComposite.refreshPages(tenderPcakPage);
						}
						contentComposite.layout();
						scrolledComposite.setMinSize(contentComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
						scrolledComposite.forceFocus();
					}
				});
			}
		});
		syncThread.start();
	}

	private void computerPageSize(){
		if(this.PAGE_SIZE == 0){
			Display.getDefault().syncExec(new Runnable(){
				public void run() {
					if(contentComposite.isDisposed()){
						return ;
					}
					// Example: a height of 600 gives 600 - 10*2 - 15 = 565, and a row height of 40
					// gives 565 / (40 + 15) = 10 rows. A height of 200 gives 165 / 55 = 3, which
					// is raised to 5.
					int controlHeight = contentComposite.getBounds().height;
					// This probe row is only there to measure height, and it stays until
					// queryProjectPage clears the children.
					SubPackageItemComposite trComposite = new SubPackageItemComposite(contentComposite,menuFunctionUtils, SWT.NONE);
					int trHeight = trComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
					controlHeight = controlHeight - gl_contentComposite.marginHeight*2 - gl_contentComposite.verticalSpacing;
					PAGE_SIZE = controlHeight/(trHeight + gl_contentComposite.verticalSpacing);
					PAGE_SIZE = Math.max(PAGE_SIZE, 5);//最小5行
				}
			});
		}
	}
	
	/**
	 * 创建或更新合同段信息
	 * @param parentTenderProject 上级项目
	 */
	private void createOrUpdateTenderProject(final TenderProjectEntity parentTenderProject){
		//添加合同段
		if(!addNowPackage.getEnabled()){
			return;
		}
		TenderProjectEntity tenderProject = new TenderProjectEntity();
	    tenderProject.setUserId(Constants.USER.getId());
	    tenderProject.setManagerName(Constants.USER.getUserName());
	    tenderProject.setParentId(parentTenderProject.getId());
	   
	    // The tender type is copied only when the parent has an id; otherwise it stays null.
	    tenderProject.setTenderType(StringUtils.isNotEmpty(parentTenderProject.getId())?
	    		parentTenderProject.getTenderType() : null);
	    
	    //弹出对话框
		TenderProjectDialog projectDialog = new TenderProjectDialog(this.getShell(), tenderProject);
		projectDialog.addTenderProjectListener(new TenderProjectListener() {
			@Override
			public void updateTenderProject(TenderProjectEntity _tenderProject) {
				// A null result means nothing was saved; otherwise the current page is reloaded.
				if(_tenderProject != null){
					queryProjectPage(SubPackageListComposite.CUR_PAGE_NO);
				}
			}
		});
		projectDialog.open();
	}
	
	private void deletePackageAction(TenderProjectEntity tenderProjectEntity){
		if(tenderProjectEntity==null){
			return ;
		}
		//提示
		if(MessageDialog.openConfirm(null, 
				MessageFormat.format(Messages.Tips_deleteObj, tenderProjectEntity.getTenderNo(),tenderProjectEntity.getTenderName()))){
			//删除
			tenderProjectService.removeTenderProject(tenderProjectEntity.getId());
			// Running init again rebuilds the title and button state and reloads the current page.
			this.init();
		}
	}
	

	/**
	 * 设置父容器事件监听
	 * @param actionListener
	 */
	public void addTopActionListener(ActionListener actionListener){
		this.topActionListener = actionListener;
	}
	
	/**
	 * The override is empty, which lets this Composite be subclassed.
	 */
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	
	/**
	 * 列表使用，用于事件分发到父视图中
	 *
	 */
	public interface PackageOpListener{
		/**
		 * Row panels call these methods; this list handles enterPackage and deletePackage, and
		 * leaves addPackage and configPageSize empty.
		 */
		public void enterPackage(final TenderProjectEntity tenderProjectEntity);
		public void addPackage(final TenderProjectEntity tenderProjectEntity);
		public void deletePackage(final TenderProjectEntity tenderProjectEntity);
		public void configPageSize() ;
	}
}
