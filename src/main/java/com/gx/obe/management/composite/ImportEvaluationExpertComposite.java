/*
 * Builds an SWT panel that copies evaluation experts from a chosen tender project into the current
 * one. A project picker sits on the left of a sash, and its callback reloads the checkable expert
 * grid on the right. Rows for users already among the current project's experts get an "[已存在]"
 * prefix and no check box. The select-all and invert links change only checkable rows. Import
 * turns the checked rows into new Expert records, calls deleteAllExperts for the current project,
 * batch-saves the records and then closes the shell.
 */
package com.gx.obe.management.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.composite.SelectTenderProjectComposite;
import com.gx.obe.common.widget.button.Tips;
import com.gx.obe.components.core.Constants;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.UuidUtils;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.UserService;
import com.gx.obe.web.service.expert.ExpertService;
import com.gx.utils.NowTimeUtils;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.grid.listener.GridCheckedListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.utils.GridUtils;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.ELabel;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ImportEvaluationExpertComposite extends Composite {
	private ExpertService expertService;
	/**
	 * Created lazily in refreshExpertList, and only when a package project is picked.
	 */
	private UserService userService;
	private TenderProjectEntity tenderProjectEntity;
	private SelectTenderProjectComposite selectTenderProjectComposite;
	/**
	 * User ids of the current project's experts. They are loaded once in init and replaced by an
	 * empty list if the service returns null, so refreshExpertList can call contains on it without
	 * a null check.
	 */
	private List<Object> curExpertUserIdList;
	private Grid expertGrid;
	private ELink selectAllBtn;
	private ELink selectBackBtn;
	private Tips messageGLabel;
	/**
	 * importExpertAction returns early while this button is disabled, so the enabled state that
	 * refreshExpertList sets is what allows an import.
	 */
	private EButton importButton;
	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 * @param tenderProjectEntity - 当前招标项目
	 */
	public ImportEvaluationExpertComposite(Composite parent, int style, TenderProjectEntity tenderProjectEntity) {
		super(parent, style);
		LogUtils.logClass(ImportEvaluationExpertComposite.class);
		this.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		this.setBackgroundMode(SWT.INHERIT_FORCE);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);
		this.tenderProjectEntity = tenderProjectEntity;
		
		messageGLabel = new Tips(this, SWT.WRAP);
		messageGLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		messageGLabel.setText("选中的专家将导入当前项目");
		
		Composite parentComposite = new Composite(this, SWT.NONE);
		parentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout gl_parentComposite = new GridLayout(1, false);
		gl_parentComposite.verticalSpacing = 0;
		gl_parentComposite.horizontalSpacing = 0;
		gl_parentComposite.marginHeight = 0;
		gl_parentComposite.marginWidth = 0;
		parentComposite.setLayout(gl_parentComposite);
		parentComposite.setBackground(ResourceManager.getColor(SWT.COLOR_WHITE));
		
				Composite composite_3 = new Composite(parentComposite, SWT.NONE);
				composite_3.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
				GridLayout gl_composite_3 = new GridLayout(1, false);
				gl_composite_3.marginHeight = 1;
				gl_composite_3.marginWidth = 1;
				composite_3.setLayout(gl_composite_3);
				composite_3.setBackground(ColorConstants.BORDER_LINE_COLOR);
		
				SashForm sashForm = new SashForm(composite_3, SWT.SMOOTH);
				sashForm.setBackground(ColorConstants.BORDER_LINE_COLOR);
				sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
				sashForm.setSashWidth(1);
				// Attaches the current project to the sash under the key "tenderProjectEntity";
				// the sash is the parent of the project picker created next.
				sashForm.setData("tenderProjectEntity", tenderProjectEntity);
		
		selectTenderProjectComposite = new SelectTenderProjectComposite(sashForm, SWT.NONE);
		selectTenderProjectComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		
		Composite composite_2 = new Composite(sashForm, SWT.NONE);
		composite_2.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		GridLayout gl_composite_2 = new GridLayout(1, false);
		gl_composite_2.horizontalSpacing = 0;
		gl_composite_2.marginWidth = 0;
		gl_composite_2.verticalSpacing = 0;
		gl_composite_2.marginHeight = 0;
		composite_2.setLayout(gl_composite_2);
		
		Composite composite_1 = new Composite(composite_2, SWT.NONE);
		GridLayout gl_composite_1 = new GridLayout(3, false);
		
		
		composite_1.setLayout(gl_composite_1);
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		composite_1.setBackgroundMode(SWT.INHERIT_FORCE);
		
		ELabel titleGLabel = new ELabel(composite_1, SWT.NONE);
		titleGLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		titleGLabel.setFont(SWTResourceManager.getFont("宋体", 10, SWT.BOLD));
		titleGLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/administrator.png"));
		titleGLabel.setText("评标专家");
		titleGLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		
		
		selectAllBtn = new ELink(composite_1, SWT.NONE);
		selectAllBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Passing 1 checks every checkable row.
				selectExpertAction(1);
			}
		});
		selectAllBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/select_all.png"));
		selectAllBtn.setText(Messages.Button_selectAll);
		
		selectBackBtn = new ELink(composite_1, SWT.NONE);
		selectBackBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Any value other than 1, here -1, inverts the checked state of each checkable
				// row.
				selectExpertAction(-1);
			}
		});
		selectBackBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/disselect_all.png"));
		selectBackBtn.setText(Messages.Button_selectInvert);
		
		ESepator sepator = new ESepator(composite_2, 0);
		sepator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		sepator.setBackground(ColorConstants.BORDER_LINE_COLOR);
		
	    expertGrid = new Grid(composite_2, SWT.V_SCROLL);
	    expertGrid.setHeaderVisible(false);
	    expertGrid.setAutoWidth(true);
	    expertGrid.setItemHeight(Constants.ROW_HIGHT);//设置Row的高度  
		expertGrid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridColumn gridColumn = new GridColumn(expertGrid, SWT.CHECK);
		gridColumn.setText("专家名称");
		gridColumn.setWidth(150);
		
		// A placeholder row only; init clears the grid with removeAll before any project is
		// picked.
		GridItem gridItem = new GridItem(expertGrid, SWT.NONE);
		gridItem.setText("New Row");
		// Gives the project picker 60% and the expert list 40% of the sash width.
		sashForm.setWeights(new int[] {6, 4});
		
		Composite composite = new Composite(parentComposite, SWT.NONE);
		GridLayout gl_composite = new GridLayout(2, false);
		gl_composite.marginWidth = 0;
		composite.setLayout(gl_composite);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		importButton = new EButton(composite, SWT.NONE);
		importButton.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/import.png"));
		GridData gd_importButton = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
		importButton.setLayoutData(gd_importButton);
		importButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				importExpertAction();
			}
		});
		importButton.setText(Messages.Button_import);
		
		EButton cancel_btn = new EButton(composite, SWT.NONE);
		cancel_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/close.png"));
		GridData gd_cancelBtn = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		cancel_btn.setLayoutData(gd_cancelBtn);
		cancel_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				cancelAction();
			}
		});
		cancel_btn.setText(Messages.Button_close);

		// Runs last because init writes to messageGLabel and expertGrid and registers a callback
		// on selectTenderProjectComposite, which must all exist by then.
		init();
	}
	
	private void init() {
		expertService = new ExpertService();
		messageGLabel.setText(new StringBuilder("请选择要参与 [")
				.append(tenderProjectEntity.getTenderNo())
				.append("]").append(tenderProjectEntity.getTenderName()).append(" 评标的专家！").toString());
		curExpertUserIdList = expertService.getUserIdByTenderId(tenderProjectEntity.getId());
		if (curExpertUserIdList==null) curExpertUserIdList = new ArrayList<Object>();
		expertGrid.addListener(SWT.Selection, new GridCheckedListener(true));
		expertGrid.removeAll();
		// Each project picked in the picker reloads the grid through this callback. The
		// constructor does not fill the grid in any other way.
		selectTenderProjectComposite.setCallBack(new CallBack() {
			@Override
			public void callBackObject(Object obj) {
				TenderProjectEntity selectTenderProject = (TenderProjectEntity) obj;
				refreshExpertList(selectTenderProject);
			}
		});

	}
	/**
	 * Disables all actions and clears the grid before loading. A null selection therefore leaves
	 * an empty list that cannot be used.
	 */
	private void refreshExpertList(TenderProjectEntity selectTenderProject) {
		selectAllBtn.setEnabled(false);
		selectBackBtn.setEnabled(false);
		importButton.setEnabled(false);
		expertGrid.removeAll();
		
		List<AuthUser> userList = null;
		List<Expert> expertList = null;
		
		boolean isCurrentTenderProject = false;
		int checkCount = 0;
		if (selectTenderProject!=null) {
			// When the picked project is the current one, its experts are listed for viewing only.
			// They get no "[已存在]" mark and checkCount stays 0, so the buttons stay disabled.
			if (selectTenderProject.getId().equals(tenderProjectEntity.getId())) {
				isCurrentTenderProject = true;
			}
			// Sub-bid projects (non-null parent id) and single projects load Expert rows that
			// carry leader and type data. Package projects, where isPack is "01", load plain
			// AuthUser rows through UserService, so those rows have no "expert" or "isLeader"
			// data.
			if (selectTenderProject.getParentId()!=null) {//分标
				expertList = expertService.getExpertList(selectTenderProject.getId(), null);
			} else if(selectTenderProject.getIsPack()!=null&&selectTenderProject.getIsPack().equals("01")) {//标包
				if(userService==null) userService = new UserService();
				userList = userService.getExpertByProjectId(selectTenderProject.getId());
			} else {//单一项目
				expertList = expertService.getExpertList(selectTenderProject.getId(), null);
			}
			
			if (expertList!=null) {
				for (Expert expert: expertList) {
					AuthUser user = expert.getUser();
					// Experts without a user are skipped, since the row label and the import both
					// need the user id.
					if (user==null) continue;
					GridItem gridItem = new GridItem(expertGrid, SWT.NONE);
					gridItem.setText(0, user.getUserName());
					gridItem.setData("user", user);
					gridItem.setData("expert", expert);
					// Only a leader flag equal to "1" sets the "isLeader" key. importExpertAction
					// tests that key for presence, not for its value.
					if (expert.getIsLeader()!=null && expert.getIsLeader().equals("1")) {
						gridItem.setData("isLeader", true);
					}
					
					if (!isCurrentTenderProject) {
							// Example: the current ids are [u1, u2] and the picked project has
							// experts u1 and u3. Row u1 is shown as "[已存在]" plus its name with no
							// check box, u3 stays checkable, and checkCount becomes 1, which
							// enables the buttons.
							if (curExpertUserIdList.contains(user.getId())) {
								gridItem.setCheckVisible(0, false);
								gridItem.setText(0, new StringBuilder("[已存在]").append(user.getUserName()).toString());
							} else {
								checkCount++;
							}
					}
					
				}
			} else if (userList!=null) {
				for (AuthUser user: userList) {
					if (user==null) continue;
					GridItem gridItem = new GridItem(expertGrid, SWT.NONE);
					gridItem.setText(0, user.getUserName());
					gridItem.setData("user", user);
					
					if (!isCurrentTenderProject) {
							if (curExpertUserIdList.contains(user.getId())) {
								gridItem.setCheckVisible(0, false);
								gridItem.setText(0, new StringBuilder("[已存在]").append(user.getUserName()).toString());
							} else {
								checkCount++;
							}
					}
				}
			}
			// The buttons are enabled only when another project is picked and at least one of its
			// users is not already an expert here.
			if (!isCurrentTenderProject && checkCount > 0) {
					selectAllBtn.setEnabled(true);
					selectBackBtn.setEnabled(true);
					importButton.setEnabled(true);
			}
		}
	}
	
	/**
	 * @param selectType - 选择类型 1：全选 -1 反选
	 */
	private void selectExpertAction(int selectType) {
		// Rows whose check box is hidden are skipped in both modes, so users who are already
		// experts are never checked.
		for (GridItem gridItem : expertGrid.getItems()) {
			if (gridItem.getCheckVisible(0)) {
				if (selectType == 1) {//全选
					gridItem.setChecked(0, true);
				} else {//反选
					gridItem.setChecked(0, !gridItem.getChecked(0));
				}
			}
		}
	}
	
	private void importExpertAction() {
		
		if(!importButton.isEnabled()) return;
		boolean isExistExpertLeader = false;//导入的专家覆盖当前项目的专家（含组长）
		List<Expert> importExpertList = new ArrayList<Expert>();
		// Each checked row becomes a new Expert with a fresh UUID, bound to the current project's
		// user and tender ids.
		for (GridItem gridItem : GridUtils.getRealCheckedItems(expertGrid, 0)) {
			AuthUser user = (AuthUser) gridItem.getData("user");
			Expert expert = (Expert) gridItem.getData("expert");
			boolean isLeader = gridItem.getData("isLeader")!=null?true:false;
			
			Expert _expert = new Expert();
			_expert.setId(UuidUtils.getUUID());
			_expert.setUserId(user.getId());
			_expert.setTenderId(tenderProjectEntity.getId());
			// For a sub-bid project the project id is the parent id; a null or empty parent id
			// means the project's own id is used.
			if (tenderProjectEntity.getParentId()!=null&&!"".equals(tenderProjectEntity.getParentId())) {
				_expert.setProjectId(tenderProjectEntity.getParentId());
			}else{
				_expert.setProjectId(tenderProjectEntity.getId());
			}
			
			// Only the first checked leader row gets "1", and isExistExpertLeader makes every
			// later row "0". For example, with checked rows A (leader) and B (leader), A gets "1"
			// and B gets "0". Rows from package projects carry no leader flag, so they all get
			// "0".
			if (isExistExpertLeader) {//已存在组长
				_expert.setIsLeader("0");
			} else if(isLeader) {//当组长
				_expert.setIsLeader("1");
				isExistExpertLeader = true;
			}else {//否则非组长
				_expert.setIsLeader("0");
			}
			// expert is null for rows loaded from a package project, so the evaluation type and
			// expert type stay unset for them.
			if (expert!=null) {
				_expert.setEvalBidType(expert.getEvalBidType());
				_expert.setExpertType(expert.getExpertType());
			}
			// The sign type starts cleared for the new record rather than being copied from the
			// source expert.
			_expert.setSignType(null);
			_expert.setCreateTime(NowTimeUtils.getNowDate());
			_expert.setCreateUserId(Constants.USER.getId());
			importExpertList.add(_expert);
		}
		
		// Existing experts are deleted only when at least one row was checked. With nothing
		// checked, the project's experts are left untouched and a prompt is shown instead.
		if (importExpertList!=null&&importExpertList.size()>0) {
			expertService.deleteAllExperts(tenderProjectEntity.getId());//覆盖当前项目的专家
			expertService.batchSave(importExpertList);
			cancelAction();
		} else {
			MessageDialog.openInformation(getShell(), "请先选择要导入的专家！");
		}
	}
	/**
	 * Closes the whole shell that hosts this composite, both after a successful import and from
	 * the close button.
	 */
	private void cancelAction() {
		getShell().close();
	}



	@Override
	protected void checkSubclass() {
	}
}
