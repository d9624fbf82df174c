/*
 * Builds a dialog that receives video streams on a configured port and shows each arriving JMF
 * Player in its own embedded AWT frame. The frames sit in a two-column grid under two collapsible
 * sections inside a vertical scroller. createDialogArea builds the layout and then calls init.
 * init starts the receiver through VideoEngineUtil; for each player the listener delivers, it
 * records the player in playerList, builds its cell on the UI thread, and then starts it. The
 * section toggles keep their state in a "hide" data key plus a zero heightHint, and every size
 * change is followed by a relayout and a new scroll minimum size. close passes playerList to the
 * video engine before the dialog closes.
 */
package com.gx.obe.management.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.tools.video.IVideo;
import com.gx.tools.video.VideoListener;
import com.gx.tools.video.util.VideoEngineUtil;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.media.Player;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class EvalExpertVideoDialog extends EDialog {

    /**
     * Video engine obtained in init; it stays null if the dialog area was never created, which
     * close checks for.
     */
    private IVideo video;
    /**
     * Holds every player the receiver has delivered, in arrival order; init clears it, and close
     * hands the whole list to closeReceiver.
     */
    private List<Player> playerList = new ArrayList<Player>();

    private TenderProjectEntity tenderProjectEntity;
    private ScrolledComposite scrolledComposite;
    private Composite evaluationRoomControlComposite;
    private Composite machineControlComposite; //承载播放器的容器
    private Composite contentComposit;
    private ELink hideEvalBidRoomControl;
    private ELink hideMachineControl;

    private Logger logger = Logger.getLogger(EvalExpertVideoDialog.class);


    /**
     * Only stores the project; no widgets exist until createDialogArea runs.
     */
    public EvalExpertVideoDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity) {
        super(parentShell);
        this.tenderProjectEntity = tenderProjectEntity;
    }

    /**
     * init must run last here, because it reads machineControlComposite,
     * evaluationRoomControlComposite and hideEvalBidRoomControl, which are all created above.
     */
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        GridLayout gl_container = new GridLayout(1, false);
        gl_container.verticalSpacing = 0;
        gl_container.marginHeight = 0;
        gl_container.marginWidth = 0;
        container.setLayout(gl_container);

        // Only a vertical bar is shown: content stretches to the width, and once the minimum size
        // set below exceeds the visible height, the view scrolls.
        scrolledComposite = new ScrolledComposite(container, SWT.V_SCROLL);
        scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);

        contentComposit = new Composite(scrolledComposite, SWT.NONE);
        GridLayout gl_composite = new GridLayout(1, false);
        gl_composite.horizontalSpacing = 0;
        gl_composite.verticalSpacing = 0;
        gl_composite.marginHeight = 0;
        gl_composite.marginWidth = 0;
        contentComposit.setLayout(gl_composite);

        // 评标室现场监控区域
        Composite composite_2 = new Composite(contentComposit, SWT.NONE);
        composite_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        composite_2.setLayout(new GridLayout(3, false));
        composite_2.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/bg_searchBar.png"));
        composite_2.setBackgroundMode(SWT.INHERIT_FORCE);

        CLabel label_1 = new CLabel(composite_2, SWT.NONE);
        label_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        label_1.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/television.png"));
        label_1.setFont(SWTResourceManager.getFont("宋体", 10, SWT.BOLD));
        label_1.setText("评标室现场监控");

        hideEvalBidRoomControl = new ELink(composite_2, SWT.NONE);
        // Clicking the arrow collapses or expands the room section below; the arrow image shows
        // which state comes next.
        hideEvalBidRoomControl.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                showEvalBidRoomControl();
            }
        });
        hideEvalBidRoomControl.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/arrow_up.png"));
        hideEvalBidRoomControl.setShowSubLine(false);

        //专家室控制容器
        evaluationRoomControlComposite = new Composite(contentComposit, SWT.NONE);
        evaluationRoomControlComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        evaluationRoomControlComposite.setLayout(new GridLayout(1, false));

        ESepator label = new ESepator(contentComposit, SWT.SEPARATOR | SWT.HORIZONTAL);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        label.setBackground(ColorConstants.SEP_LIGHT_COLOR);

        //评标机位现场监控区域
        Composite composite_3 = new Composite(contentComposit, SWT.NONE);
        composite_3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        composite_3.setLayout(new GridLayout(3, false));
        composite_3.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/bg_searchBar.png"));
        composite_3.setBackgroundMode(SWT.INHERIT_FORCE);

        CLabel label_2 = new CLabel(composite_3, SWT.NONE);
        label_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        label_2.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/administrator.png"));
        label_2.setText("评标机位现场监控");
        label_2.setFont(SWTResourceManager.getFont("宋体", 10, SWT.BOLD));

        hideMachineControl = new ELink(composite_3, SWT.NONE);
        hideMachineControl.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                showMachineControl();
            }
        });
        hideMachineControl.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/arrow_up.png"));
        hideMachineControl.setShowSubLine(false);

        //承载播放器的容器
        machineControlComposite = new Composite(contentComposit, SWT.NONE);
        // Two equal-width columns, so player cells fill left to right and wrap into new rows.
        machineControlComposite.setLayout(new GridLayout(2, true));
        machineControlComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        // These two placeholder cells are disposed by init before any player cell is added.
        Composite composite_1 = new Composite(machineControlComposite, SWT.CENTER);
        composite_1.setLayout(new FillLayout(SWT.HORIZONTAL));
        GridData gd_composite_1 = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
        gd_composite_1.heightHint = 226;
        composite_1.setLayoutData(gd_composite_1);

        Composite composite = new Composite(machineControlComposite, SWT.CENTER);
        composite.setLayout(new FillLayout(SWT.HORIZONTAL));
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

        scrolledComposite.setContent(contentComposit);
        // Computed from the finished content so the scroller knows the full height; each later
        // relayout recomputes it.
        scrolledComposite.setMinSize(contentComposit.computeSize(SWT.DEFAULT, SWT.DEFAULT));

        init();
        return container;
    }


    private void init() {
        // Keeps playerList in step with the cells, which are cleared just below.
        playerList.clear();

        //清空界面容器内的播放器组件
        for (Control control : machineControlComposite.getChildren()) {
            control.dispose();
        }

        // Uses the "videoPort" property, defaulting to 8000; a non-numeric value makes parseInt
        // throw NumberFormatException and stops init.
        int TARGET_PORT = Integer.parseInt(PropertiesUtils.getProperty("videoPort", "8000"));

        video = VideoEngineUtil.getInstance();
        // For each player, the order is: record it, build its cell through syncExec (which waits
        // until the UI thread has finished), then start playback, so the video component is
        // already in its frame when it starts.
        video.receiveVideo(TARGET_PORT, new VideoListener() {
            @Override
            public void getPlayer(final Player player) {
                playerList.add(player);
                Display.getDefault().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        showPlayerComposite(player);
                    }
                });
                player.start(); // 播放器开始播放
            }
        });

        //控制Composite的大小
        machineControlComposite.addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                int height =  getCompositeWidthByMachine();
                for (Control control : machineControlComposite.getChildren()) {
                    Composite composite = (Composite) control;
                    GridData gd_composite = (GridData) composite.getLayoutData();
                    //保持宽高比4：3
                    gd_composite.heightHint = height;
                }
                machineControlComposite.layout();
                contentComposit.layout();
            }
        });

        // Applies the same collapsed state as the first branch of showEvalBidRoomControl, so the
        // first click on its arrow expands the section.
        if(evaluationRoomControlComposite.getChildren().length<=0) {
            evaluationRoomControlComposite.setData("hide", "1");
            GridData gd_composite = (GridData) evaluationRoomControlComposite.getLayoutData();
            gd_composite.heightHint = 0;
            hideEvalBidRoomControl.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/arrow_down.png"));
        }
    }

    /**
     * Despite the name, it returns a cell height: half the container width minus 20, scaled by
     * 3/4. Example: a width of 600 gives 600/2-20 = 280, and floor(280/(4/3)) = 210. A width of 0
     * gives -20, which floors to -15.
     */
    private int getCompositeWidthByMachine(){
        int width = machineControlComposite.getSize().x/2-20;
        int height = (int)Math.floor(width/((double)4/3));
        return height;
    }

    private void showPlayerComposite(final Player player) {
        // SWT.EMBEDDED is required for SWT_AWT.new_Frame to host AWT content in this composite.
        Composite composite = new Composite(machineControlComposite, SWT.EMBEDDED);
        composite.setLayout(new FillLayout(SWT.HORIZONTAL));
        GridData gd_composite = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
        gd_composite.heightHint = getCompositeWidthByMachine();
        composite.setLayoutData(gd_composite);

        // 交给媒体播放器处理
        Component comp = player.getVisualComponent(); // 视频组件
        // Falls back to the control panel when the player offers no visual component.
        if (comp == null) {
            comp = player.getControlPanelComponent(); // 控制器组件
        }
        // If neither component exists, the empty cell still stays in the grid and only the failure
        // is logged.
        if (comp != null) {
            Frame frame = SWT_AWT.new_Frame(composite);
            frame.add(comp);
            composite.layout();
            logger.info("显示Player加载的数据成功!");
        } else {
            logger.info("显示Player加载的数据失败!");
        }

        // Relayout from the grid upward and raise the scroll minimum so the new row can be
        // scrolled into view.
        machineControlComposite.layout();
        contentComposit.layout();
        scrolledComposite.setMinSize(contentComposit.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }

    /**
     * 专家控制区域的显示和隐藏
     */
    private void showEvalBidRoomControl() {
        // A null "hide" value means the section is shown; collapsing only zeroes heightHint, and
        // the children are not disposed.
        if (evaluationRoomControlComposite.getData("hide") == null) {
            evaluationRoomControlComposite.setData("hide", "1");
            GridData gd_composite = (GridData) evaluationRoomControlComposite.getLayoutData();
            gd_composite.heightHint = 0;
            hideEvalBidRoomControl.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/arrow_down.png"));
        } else {
            // Lays out the children before measuring, so the restored heightHint is the section's
            // natural height.
            evaluationRoomControlComposite.layout();
            evaluationRoomControlComposite.setData("hide", null);
            GridData gd_composite = (GridData) evaluationRoomControlComposite.getLayoutData();
            gd_composite.heightHint = evaluationRoomControlComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
            hideEvalBidRoomControl.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/arrow_up.png"));
        }
        contentComposit.layout();
        scrolledComposite.setMinSize(contentComposit.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }

    private void showMachineControl() {
        // Uses the same toggle as the room section; on expand, computeSize reflects the
        // heightHints the resize listener last gave each player cell.
        if (machineControlComposite.getData("hide") == null) {
            machineControlComposite.setData("hide", "1");
            GridData gd_composite = (GridData) machineControlComposite.getLayoutData();
            gd_composite.heightHint = 0;
            hideMachineControl.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/arrow_down.png"));
        } else {
            machineControlComposite.setData("hide", null);
            GridData gd_composite = (GridData) machineControlComposite.getLayoutData();
            gd_composite.heightHint = machineControlComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
            hideMachineControl.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/arrow_up.png"));
        }
        // Without a new minimum size, the scroller would keep its old extent after a section
        // collapses or expands.
        contentComposit.layout();
        scrolledComposite.setMinSize(contentComposit.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }

    @Override
    public boolean close() {
        // Player release is handed to the video engine before the shell is disposed, while
        // playerList still holds every delivered player.
        if (video != null) {
            video.closeReceiver(playerList);
        }
        return super.close();
    }

    @Override
    protected Point getInitialSize() {
        // Fixed initial size; the resize listener derives the starting height of the player cells
        // from the resulting container width.
        return new Point(670, 470);
    }
}
