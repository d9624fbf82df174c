/*
 * Renders one tender project as a two-row list item: a header with a zero-padded index, the tender
 * number, a clickable name and action links, and below it a strip of labelled fields separated by
 * icons. The constructor builds the widgets and registers most of them with MenuFunctionUtils
 * under function keys. init then wires hover highlighting, click-to-enter and the authority
 * refresh. refresh(index, vo) fills every label and builds the TenderProjectEntity that the enter
 * and archive actions pass to the ProjectOpListener set through addProjectOpListener. Package
 * projects take their status from completed child counts, and other projects take it from status
 * codes on the value object.
 */
package com.gx.obe.management.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.widget.utils.MenuFunctionUtils;
import com.gx.obe.components.core.Constants;
import com.gx.obe.components.core.I18N;
import com.gx.obe.components.core.enumeration.TenderProjectEnum;
import com.gx.obe.listener.ProjectOpListener;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.DateUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.vo.TenderProjectVo;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.listener.ChangeTextListener;
import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class TenderProjectItemComposite extends Composite {
    
	private Label indexLabel;
	private Label tenderNoLabel;
	private ELink tenderNameLabel;
	private CLabel phaseTypeLabel;
	private Label countTitle_label;
	private Label countValue_label;
	private Label tenderTypeValueLabel;
	private Label tenderMethodValueLabel;
	private Label bidOpeningTimeValueLabel;
	private ELink deleteBtn;
	/**
	 * Pattern passed to DateUtils.getFormat for the bid opening time: minute precision on a
	 * 24-hour clock (HH), so an afternoon start shows as 14:30, not 2:30.
	 */
	public static final String FORMAT = "yyyy-MM-dd HH:mm";
	private ProjectOpListener listener;
	/**
	 * Written only by the non-package branch of refresh, so a package row keeps 0 or the value
	 * from a previous call.
	 */
	private int supplierCount = 0;
	private ELink goto_btn;
	private CLabel archiveBtn;
	/**
	 * Null until the first refresh, then rebuilt by each refresh from the value object;
	 * enterProjectAction and archiveAction hand this object to the listener.
	 */
	private TenderProjectEntity tenderProjectEntity;
	private Composite bidOpeningTimeComposite;
	private Composite openingStatusComposite;
	private Composite infoComposite;
	private CLabel label_7;
	private Label openingStatusLabel;
	private ImageButton openingUploadStatusLabel;
	private Composite evalResultComposite;
	private Label evalStatusLabel;
	private ImageButton evalUploadStatusLabel;
	private MenuFunctionUtils menuFunctions;
	private Composite subPackCountComposite;
	private CLabel countSep;

	/**
	 * Create the composite.
	 * @param parent
	 * @param menuFunctions
	 * @param style
	 */
	public TenderProjectItemComposite(Composite parent,MenuFunctionUtils menuFunctions, int style) {
		super(parent, style);
		// With INHERIT_FORCE, children that have no explicit background take this composite's
		// colour, which the hover listener switches between orange and white.
		setBackgroundMode(SWT.INHERIT_FORCE);
		setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 2;
		gridLayout.marginWidth = 2;
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		setLayout(gridLayout);
		this.menuFunctions = menuFunctions;	
		
		Composite composite = new Composite(this, SWT.NONE);
		composite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		composite.setLayout(new GridLayout(7, false));
		GridData gd_composite = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_composite.widthHint = 700;
		composite.setLayoutData(gd_composite);
		
		// Badge for the row index; INHERIT_FORCE makes the index label sit on the badge's orange
		// instead of the row colour.
		Composite composite_2 = new Composite(composite, SWT.NONE);
		composite_2.setBackgroundMode(SWT.INHERIT_FORCE);
		composite_2.setBackground(SWTResourceManager.getColor(255, 153, 51));
		composite_2.setLayout(new GridLayout(1, false));
		
		indexLabel = new Label(composite_2, SWT.NONE);
		indexLabel.setAlignment(SWT.CENTER);
		indexLabel.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.BOLD));
		indexLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		
		tenderNoLabel = new Label(composite, SWT.NONE);
		tenderNoLabel.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.NONE));
		tenderNoLabel.setForeground(ColorConstants.FONT_BLACK_COLOR);
		tenderNoLabel.setText("");
		
		tenderNameLabel = new ELink(composite, SWT.NONE);
		tenderNameLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
		tenderNameLabel.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.NONE));
		// Only the name column grabs extra horizontal space, which pushes the enter, delete and
		// archive links toward the right end of the header.
		tenderNameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		goto_btn = new ELink(composite, SWT.NONE);
				goto_btn.setActiveColor(SWTResourceManager.getColor(255, 153, 0));
				goto_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/goto.png"));
				goto_btn.setText(Messages.Enter);
				goto_btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				
				deleteBtn = new ELink(composite, SWT.NONE);
						deleteBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/delete.png"));
						deleteBtn.setText(Messages.Button_delete);
						deleteBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
						deleteBtn.addMouseListener(new MouseAdapter() {
							@Override
							public void mouseUp(MouseEvent e) {
								deleteProjectAction();
							}
						});
						// Registers the link under a function key; refresh later reads the
						// authority for this same key to decide whether the delete link is shown.
						menuFunctions.addFunction(deleteBtn, "DELETE_PROJECT");
						
						archiveBtn = new ELink(composite, SWT.NONE);
						archiveBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/tips.png"));
						archiveBtn.setText(Messages.MarkAsClosed);
						archiveBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
						archiveBtn.addMouseListener(new MouseAdapter() {
							@Override
							public void mouseUp(MouseEvent e) {
								archiveAction();
							}
						});
						menuFunctions.addFunction(archiveBtn, "ARCHIVE");
				
				// Draws a one-pixel light-grey rule between the header and the info strip, using
				// heightHint 1.
				Label label = new Label(this, SWT.NONE);
				label.setBackground(SWTResourceManager.getColor(240, 240, 240));
				GridData gd_label = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
				gd_label.heightHint = 1;
				label.setLayoutData(gd_label);
		
		Composite composite_1 = new Composite(this, SWT.NONE);
		composite_1.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		GridLayout gl_composite_1 = new GridLayout(4, false);
		gl_composite_1.horizontalSpacing = 0;
		gl_composite_1.marginWidth = 0;
		gl_composite_1.marginHeight = 0;
		composite_1.setLayout(gl_composite_1);
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Registers the whole second row under its own function key, in addition to the keys
		// registered for the individual fields inside it.
		menuFunctions.addFunction(composite_1, "PHASE_TYPE");
		
		phaseTypeLabel = new CLabel(composite_1, SWT.NONE);
		phaseTypeLabel.setAlignment(SWT.CENTER);
		GridData gd_phaseTypeLabel = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_phaseTypeLabel.widthHint = 32;
		phaseTypeLabel.setLayoutData(gd_phaseTypeLabel);
		phaseTypeLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/phase_type.png"));
		phaseTypeLabel.setText("");
		
		// Holds twelve children in twelve columns, so every separator/field pair sits on one line.
		// Each pair is registered under a single shared function key, so one authority governs
		// both the separator icon and its field.
		infoComposite = new Composite(composite_1, SWT.NONE);
		GridLayout gl_infoComposite = new GridLayout(12, false);
		gl_infoComposite.marginWidth = 0;
		gl_infoComposite.marginHeight = 0;
		infoComposite.setLayout(gl_infoComposite);
		infoComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		countSep = new CLabel(infoComposite, SWT.NONE);
		countSep.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/gv.png"));
		countSep.setText("");
		menuFunctions.addFunction(countSep, "COUNT");
 
		subPackCountComposite = new Composite(infoComposite, SWT.NONE);
		subPackCountComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		GridLayout gl_subPackCountComposite = new GridLayout(2, false);
		gl_subPackCountComposite.horizontalSpacing = 0;
		gl_subPackCountComposite.marginWidth = 0;
		gl_subPackCountComposite.marginHeight = 0;
		subPackCountComposite.setLayout(gl_subPackCountComposite);
		menuFunctions.addFunction(subPackCountComposite, "COUNT");
				
				countTitle_label = new Label(subPackCountComposite, SWT.NONE);
				// Default title only; refresh replaces it with a localized package or supplier
				// title, depending on the kind of project.
				countTitle_label.setText(Messages.Package+"：");
				countTitle_label.setForeground(ColorConstants.FONT_BLACK_COLOR);
				
						countValue_label = new Label(subPackCountComposite, SWT.NONE);
						countValue_label.setForeground(SWTResourceManager.getColor(72, 152, 21));
		
		CLabel lab_5 = new CLabel(infoComposite, SWT.NONE);
		lab_5.setAlignment(SWT.CENTER);
		GridData gd_lab_5 = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_lab_5.widthHint = 20;
		lab_5.setLayoutData(gd_lab_5);
		lab_5.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/v_gray.png"));
		lab_5.setText("");
		menuFunctions.addFunction(lab_5, "TENDER_TYPE");
		
		Composite tenderTypeComposite = new Composite(infoComposite, SWT.NONE);
		tenderTypeComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		GridLayout gl_tenderTypeComposite = new GridLayout(2, false);
		gl_tenderTypeComposite.horizontalSpacing = 0;
		gl_tenderTypeComposite.marginWidth = 0;
		gl_tenderTypeComposite.marginHeight = 0;
		tenderTypeComposite.setLayout(gl_tenderTypeComposite);
		menuFunctions.addFunction(tenderTypeComposite, "TENDER_TYPE");
				Label tenderTypeLabel = new Label(tenderTypeComposite, SWT.NONE);
				tenderTypeLabel.setText(Messages.TenderType+"：");
				tenderTypeLabel.setForeground(ColorConstants.FONT_BLACK_COLOR);
						tenderTypeValueLabel = new Label(tenderTypeComposite, SWT.NONE);
						tenderTypeValueLabel.setForeground(SWTResourceManager.getColor(72, 152, 21));
				
		
		CLabel label_5 = new CLabel(infoComposite, SWT.NONE);
		label_5.setAlignment(SWT.CENTER);
		GridData gd_label_5 = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_label_5.widthHint = 20;
		label_5.setLayoutData(gd_label_5);
		label_5.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/v_gray.png"));
		label_5.setText("");
		menuFunctions.addFunction(label_5, "TENDER_METHOD");
		
				Composite tenderMethodComposite = new Composite(infoComposite, SWT.NONE);
				tenderMethodComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				GridLayout gl_tenderMethodComposite = new GridLayout(2, false);
				gl_tenderMethodComposite.horizontalSpacing = 0;
				gl_tenderMethodComposite.marginWidth = 0;
				gl_tenderMethodComposite.marginHeight = 0;
				tenderMethodComposite.setLayout(gl_tenderMethodComposite);
				menuFunctions.addFunction(tenderMethodComposite, "TENDER_METHOD");
						Label tenderMethodLabel = new Label(tenderMethodComposite, SWT.NONE);
						tenderMethodLabel.setText(Messages.TenderMethod+"：");
						tenderMethodLabel.setForeground(ColorConstants.FONT_BLACK_COLOR);
								tenderMethodValueLabel = new Label(tenderMethodComposite, SWT.NONE);
								tenderMethodValueLabel.setForeground(SWTResourceManager.getColor(72, 152, 21));
			
		
		
		CLabel label_6 = new CLabel(infoComposite, SWT.NONE);
		label_6.setAlignment(SWT.CENTER);
		GridData gd_label_6 = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_label_6.widthHint = 20;
		label_6.setLayoutData(gd_label_6);
		label_6.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/v_gray.png"));
		label_6.setText("");
		menuFunctions.addFunction(label_6, "OPENING_TIME");

				bidOpeningTimeComposite = new Composite(infoComposite, SWT.NONE);
				bidOpeningTimeComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				GridLayout gl_bidOpeningTimeComposite = new GridLayout(2, false);
				gl_bidOpeningTimeComposite.horizontalSpacing = 0;
				gl_bidOpeningTimeComposite.marginWidth = 0;
				gl_bidOpeningTimeComposite.marginHeight = 0;
				bidOpeningTimeComposite.setLayout(gl_bidOpeningTimeComposite);
				menuFunctions.addFunction(bidOpeningTimeComposite, "OPENING_TIME");
						Label bidOpeningTimeLabel = new Label(bidOpeningTimeComposite, SWT.NONE);
						bidOpeningTimeLabel.setText(Messages.BidOpeningTime+"：");
						bidOpeningTimeLabel.setForeground(ColorConstants.FONT_BLACK_COLOR);
								bidOpeningTimeValueLabel = new Label(bidOpeningTimeComposite, SWT.NONE);
								bidOpeningTimeValueLabel.setForeground(SWTResourceManager.getColor(72, 152, 21));
		
		label_7 = new CLabel(infoComposite, SWT.NONE);
		label_7.setAlignment(SWT.CENTER);
		GridData gd_label_7 = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_label_7.widthHint = 20;
		label_7.setLayoutData(gd_label_7);
		label_7.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/v_gray.png"));
		label_7.setText("");
		menuFunctions.addFunction(label_7, "OPENING_STATUS");

				openingStatusComposite = new Composite(infoComposite, SWT.NONE);
				openingStatusComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				// Uses three columns: the title, the status text and an upload indicator button
				// that refresh enables or disables.
				GridLayout gl_openingStatusComposite = new GridLayout(3, false);
				gl_openingStatusComposite.horizontalSpacing = 0;
				gl_openingStatusComposite.marginWidth = 0;
				gl_openingStatusComposite.marginHeight = 0;
				openingStatusComposite.setLayout(gl_openingStatusComposite);
				menuFunctions.addFunction(openingStatusComposite, "OPENING_STATUS");
						Label bidOpeningStatusTitle = new Label(openingStatusComposite, SWT.NONE);
						bidOpeningStatusTitle.setText(Messages.BidOpeningStatus+": ");
						bidOpeningStatusTitle.setForeground(ColorConstants.FONT_BLACK_COLOR);
								openingStatusLabel = new Label(openingStatusComposite, SWT.NONE);
								openingStatusLabel.setForeground(SWTResourceManager.getColor(100, 100, 100));
										openingUploadStatusLabel = new ImageButton(openingStatusComposite, SWT.NONE);
										openingUploadStatusLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/update.png"));
		
		
		CLabel evalStatusSep = new CLabel(infoComposite, SWT.NONE);
		evalStatusSep.setAlignment(SWT.CENTER);
		GridData gd_evalStatusSep = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_evalStatusSep.widthHint = 20;
		evalStatusSep.setLayoutData(gd_evalStatusSep);
		evalStatusSep.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/v_gray.png"));
		evalStatusSep.setText("");
		menuFunctions.addFunction(evalStatusSep, "EVALUATION_STATUS");
		
				evalResultComposite = new Composite(infoComposite, SWT.NONE);
				evalResultComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				GridLayout gl_evalResultComposite = new GridLayout(3, false);
				gl_evalResultComposite.horizontalSpacing = 0;
				gl_evalResultComposite.marginWidth = 0;
				gl_evalResultComposite.marginHeight = 0;
				evalResultComposite.setLayout(gl_evalResultComposite);
				menuFunctions.addFunction(evalResultComposite, "EVALUATION_STATUS");
						Label evalResultLabel = new Label(evalResultComposite, SWT.NONE);
						evalResultLabel.setText(Messages.EvaluationStatus+"：");
						evalResultLabel.setForeground(ColorConstants.FONT_BLACK_COLOR);
								evalStatusLabel = new Label(evalResultComposite, SWT.NONE);
								evalStatusLabel.setForeground(SWTResourceManager.getColor(100, 100, 100));
										evalUploadStatusLabel = new ImageButton(evalResultComposite, SWT.NONE);
										evalUploadStatusLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/update.png"));

		
		// init walks the child tree, so it must run after every widget above exists; controls
		// added later would get no hover listener.
		init();
	}

	/**
	 * Meant to run once per instance, because each call adds another copy of the hover and enter
	 * listeners to every control.
	 */
	public void init(){
		MyMouseTrackListener myMouseTrackListener = new MyMouseTrackListener();
		setBackgroundColor(TenderProjectItemComposite.this, myMouseTrackListener);
		EnterListener enterListener = new EnterListener();
		tenderNoLabel.addMouseListener(new ChangeTextListener());
		tenderNameLabel.addMouseListener(enterListener);
		goto_btn.addMouseListener(enterListener);
		// Runs after every addFunction registration in the constructor, so each registered control
		// is covered by this refresh.
		menuFunctions.refreshFunctionAuthority();
	}
	
    /**
     * Attaches one listener to the composite and, recursively, to every descendant. SWT delivers
     * enter and exit events only to the control under the pointer, not to its ancestors, so this
     * is what makes hovering over any child highlight the whole item.
     */
    private void setBackgroundColor(Composite targetComposite, MyMouseTrackListener myMouseTrackListener){
        targetComposite.addMouseTrackListener(myMouseTrackListener);
    	for (Control c:targetComposite.getChildren()) {
			if(c instanceof Composite){
				setBackgroundColor((Composite)c,myMouseTrackListener);
			}else{
				c.addMouseTrackListener(myMouseTrackListener);
			}
		}
    }
	/**
	 * Both handlers recolour the enclosing item through the outer instance's setBackground, not
	 * the control that fired the event. Moving from one child to another fires exit and then
	 * enter, so the highlight comes back.
	 */
	class MyMouseTrackListener extends MouseTrackAdapter{
		public void mouseEnter(MouseEvent e) {
			setBackground(SWTResourceManager.getColor(255, 153, 51));
		}
		
		@Override
		public void mouseExit(MouseEvent e) {
			setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		}
		
	}

	
	/**
	 * Shared by the name link and the enter button, so both open the project when the mouse button
	 * is released.
	 */
	class EnterListener extends MouseAdapter{
		@Override
		public void mouseUp(MouseEvent e) {
			enterProjectAction();
			super.mouseUp(e);
		}
	}

	/**
	 * Keeps a single listener; a later call replaces the earlier one.
	 */
	public void addProjectOpListener(ProjectOpListener listener){
		this.listener = listener;
	}

	/**
	 * Requires addProjectOpListener first, otherwise listener is null and this throws
	 * NullPointerException. Before the first refresh, it passes a null entity.
	 */
	public void enterProjectAction(){
		listener.enterProject(tenderProjectEntity);
	}
	
	/**
	 * Rebuilds the row from one value object. It copies the identity and status fields into a new
	 * entity, fills the count and status labels through either the package branch or the
	 * non-package branch, and then sets the fields both kinds share: phase icon, number, name,
	 * type, method and opening time.
	 */
	public void refresh(int index,TenderProjectVo tenderProjectVo) {
		tenderProjectEntity = new TenderProjectEntity();
		tenderProjectEntity.setId(tenderProjectVo.getTenderId());
		tenderProjectEntity.setTenderNo(tenderProjectVo.getTenderNo());
		tenderProjectEntity.setTenderName(tenderProjectVo.getTenderName());
		tenderProjectEntity.setTenderType(tenderProjectVo.getTenderType());
		tenderProjectEntity.setPhaseType(tenderProjectVo.getPhaseType());
		tenderProjectEntity.setIsPack(tenderProjectVo.getIsPack());
		tenderProjectEntity.setUseStatus(tenderProjectVo.getUseStatus());
		tenderProjectEntity.setTenderMethod(tenderProjectVo.getTenderMethod());
		tenderProjectEntity.setRemoteStatus(tenderProjectVo.getRemoteStatus());
		tenderProjectEntity.setChildrenCount(tenderProjectVo.getChildCount());
		tenderProjectEntity.setBidOpeningStatus(tenderProjectVo.getBidOpeningStatus());
		// Pads single digits with a leading zero: index 7 shows as 07, index 0 as 00, and index 12
		// as 12.
		if(index<10){
			indexLabel.setText("0"+index);	
		}else{
			indexLabel.setText(index+"");
		}	
		boolean showArchiveBtn = false;
		boolean canDelete = false;
		// The code "01" marks a package project, whose counts and statuses summarise its child
		// packages.
		if("01".equals(tenderProjectVo.getIsPack())){
			String packageName = I18N.getString("subPackage", tenderProjectVo.getTenderType());
			countTitle_label.setText(packageName+"：");
			countValue_label.setText(tenderProjectVo.getChildCount()+Messages.NumCouns);
			
			//开标状态
			WidgetUtils.setControlVisible(openingUploadStatusLabel, false);
			// Both counts must be positive, which also keeps the percentage below from dividing by
			// zero; otherwise the project reads as not opened and canDelete is set.
			if(tenderProjectVo.getOpeningComplateCount()>0&&tenderProjectVo.getChildCount()>0){
				openingStatusLabel.setForeground(SWTResourceManager.getColor(72, 152, 21));
				if(tenderProjectVo.getOpeningComplateCount()>=tenderProjectVo.getChildCount()){
					openingStatusLabel.setText(Messages.OpeningStatus_opend);
				}else{
					// The percentage is truncated, not rounded: 1 of 3 opened gives 1*100.0/3 =
					// 33.33, which shows as 33%, and 3 of 4 gives 75%.
					openingStatusLabel.setText(Messages.OpeningStatus_opening+"  "+
							((int)(tenderProjectVo.getOpeningComplateCount()*100.0/tenderProjectVo.getChildCount()))+"%");
				}
			}else{
				canDelete = true;
				openingStatusLabel.setText(Messages.OpeningStatus_none);
			}
			
			//评标状态
			WidgetUtils.setControlVisible(evalUploadStatusLabel, false);
			// Follows the same rule as opening: 2 of 3 evaluated shows 66%, while zero completed
			// children or zero children falls to the 0% text.
			if(tenderProjectVo.getEvaluationComplateCount()>0&&tenderProjectVo.getChildCount()>0){
				evalStatusLabel.setForeground(SWTResourceManager.getColor(72, 152, 21));
				if(tenderProjectVo.getEvaluationComplateCount()>=tenderProjectVo.getChildCount()){
					evalStatusLabel.setText(Messages.Progress_complate);
				}else{
					evalStatusLabel.setText(Messages.Progress_complate+"  "+
							((int)(tenderProjectVo.getEvaluationComplateCount()*100.0/tenderProjectVo.getChildCount()))+"%");
				}
			}else {
				evalStatusLabel.setText(Messages.Progress_complate+"  0%");
			}
			
			//是否显示“归档”按钮：所有子包评标状态为已完成
			if(tenderProjectVo.getChildCount()>0&&tenderProjectVo.getEvaluationComplateCount()>=tenderProjectVo.getChildCount()){
				showArchiveBtn = true;
			}
			
		}else{
			// Non-package rows hide the package count and its separator. The count labels below
			// are still filled with the supplier count, but they stay inside the hidden composite.
			WidgetUtils.setControlVisible(subPackCountComposite, false);
			WidgetUtils.setControlVisible(countSep, false);
			
			countTitle_label.setText(I18N.getString("supplierName", tenderProjectVo.getTenderType())+"：");
			supplierCount =tenderProjectVo.getSupplierCount();
			countValue_label.setText(supplierCount+Messages.SupplierCouns);
			
			//开标状态
			if("02".equals(tenderProjectVo.getBidOpeningStatus())){
				openingStatusLabel.setForeground(SWTResourceManager.getColor(72, 152, 21));
				openingStatusLabel.setText(Messages.OpeningStatus_opend);
				// The upload indicator is enabled only when the opening status is "02" and the
				// opening result upload status is also "02"; every other opening state disables
				// it.
				openingUploadStatusLabel.setEnabled("02".equals(tenderProjectVo.getUploadOpeningResultStatus()));//是否已上传开标结果
			}else{
				canDelete = true;
				//01 开标中 
				if("01".equals(tenderProjectVo.getBidOpeningStatus())){
					openingStatusLabel.setText(Messages.OpeningStatus_opening);
				}else{
					openingStatusLabel.setText(Messages.OpeningStatus_none);
				}
				openingUploadStatusLabel.setEnabled(false);
			}
			
			
			//评标状态
			evalUploadStatusLabel.setEnabled(false);
			if("02".equals(tenderProjectVo.getComplateStatus())){//02 已完成
				if("02".equals(tenderProjectVo.getUploadEvaluationResultStatus())){//是否已上传评标结果
					evalUploadStatusLabel.setEnabled(true);
				}
				evalStatusLabel.setText(Messages.Progress_complate);
				evalStatusLabel.setForeground(SWTResourceManager.getColor(72, 152, 21));
			}else if(!StringUtils.isEmpty(tenderProjectVo.getComplateStatus())&&!"00".equals(tenderProjectVo.getComplateStatus())){//01 未完成
				evalStatusLabel.setText(Messages.Progress_noComplate);	
			}else{//00 还未实施网上评标
				evalStatusLabel.setText(Messages.Progress_noStart);
			}
			
			//归档按钮显示条件：评标已完成或被归档
			if("02".equals(tenderProjectVo.getComplateStatus())
					||"05".equals(tenderProjectVo.getUseStatus())){
				showArchiveBtn = true;
			}
		}
		
		//删除按钮显示条件
		if(!canDelete){
			WidgetUtils.setControlVisible(deleteBtn, false);
			deleteBtn.setEnabled(false);
		}
		
		//归档按钮
		showArchiveBtn = false;
		WidgetUtils.setControlVisible(archiveBtn, showArchiveBtn);
		// Reads the copied entity, so the archive link text follows the value object's use status;
		// "05" switches it to the mark-as-in-progress wording.
		if("05".equals(tenderProjectEntity.getUseStatus())){
			archiveBtn.setText(Messages.MarkAsInProgress);
		}
		
		//根据菜单权限-控制删除按钮-是否显示
		String authority = menuFunctions.getAuthority("DELETE_PROJECT");
		if("01".equals(authority)&&canDelete){
			WidgetUtils.setControlVisible(deleteBtn, true);
		}else{
			WidgetUtils.setControlVisible(deleteBtn, false);
		}
		//评标监察员界面隐藏归档及删除操作
		if("EVALUATION_MONITOR".equals(Constants.USER.getUserType())){//评标监察员，隐藏删除和归档按钮
			WidgetUtils.setControlVisible(deleteBtn, false);
			WidgetUtils.setControlVisible(archiveBtn, false);
		}
		//设置阶段项目标识图片
		if(tenderProjectVo.getPhaseType() != null && tenderProjectVo.getPhaseType().equals("00")){
			phaseTypeLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/phase_type.png"));
		}else{
			phaseTypeLabel.setImage(null);
		}
		// Wraps the number in square brackets, so ABC-1 displays as [ABC-1]; by string
		// concatenation, a null number displays as [null].
		tenderNoLabel.setText("["+tenderProjectVo.getTenderNo()+"]");
		tenderNameLabel.setText(tenderProjectVo.getTenderName());
		//远程状态01:本地；02:远程;03:半流程
		if("02".equals(tenderProjectEntity.getRemoteStatus())){
			tenderTypeValueLabel.setText("全流程");
		}else if("03".equals(tenderProjectEntity.getRemoteStatus())){
			tenderTypeValueLabel.setText("半流程");
		}else if("01".equals(tenderProjectEntity.getRemoteStatus())){
			tenderTypeValueLabel.setText("本地新建");
		}else{
			tenderTypeValueLabel.setText("-");
		}
		// The displayed text comes from TenderProjectEnum's lookup of the method code.
		tenderMethodValueLabel.setText(TenderProjectEnum.getTenderMethodCN(tenderProjectVo.getTenderMethod()));
		bidOpeningTimeValueLabel.setText(ObjectUtils.getObjString(DateUtils.getFormat(tenderProjectVo.getBidOpeningStartTime(),FORMAT)));
		
		//隐藏删除按钮
		WidgetUtils.setControlVisible(deleteBtn, false);
		deleteBtn.setEnabled(false);
		// A relayout is needed because SWT does not recompute sizes when label text or visibility
		// changes; without it, longer values and hidden pairs would keep their old widths.
		infoComposite.layout();
	}
	
	/**删除项目*/
	private void deleteProjectAction(){
		if(deleteBtn.getVisible() && deleteBtn.getEnabled()){
		}
	}
	
	/**归档项目*/
	private void archiveAction(){
		// Passes the entity built by the latest refresh and, like enterProjectAction, requires a
		// listener to have been set.
		listener.archiveProject(tenderProjectEntity);
	}
	
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
