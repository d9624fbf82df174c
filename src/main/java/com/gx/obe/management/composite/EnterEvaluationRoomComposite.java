/*
 * Shows a large enter button above an EvaluationRoomManagerComposite for the project held by the
 * given Action, and opens the evaluation room window once during construction and again on each
 * button release. Opening creates an EvaluationRoomShell and hands the project, the menu and the
 * shell itself to the shell's load parent under fixed data keys. It then places an
 * EvaluationRoomHomeComposite there, lays it out and opens the window.
 */
package com.gx.obe.management.composite;

import com.gx.obe.action.bean.Action;
import com.gx.obe.common.widget.button.BigImageButton;
import com.gx.obe.management.shell.EvaluationRoomShell;
import com.gx.obe.message.Messages;
import com.swtdesigner.ResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 进入会审室页面
 */
public class EnterEvaluationRoomComposite extends Composite {

    //模块
    private Action projectAction;

    /**
     * Create the composite.
     *
     * @param parent
     * @param style
     */
    public EnterEvaluationRoomComposite(Composite parent, Action projectAction, int style) {
        super(parent, style);
        this.setLayout(new GridLayout(1, false));
        this.projectAction = projectAction;
        //——————————————————————————
        //大图片按钮
        //——————————————————————————
        BigImageButton enterButton = new BigImageButton(this, 1024);
        enterButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
        enterButton.setText(Messages.Button_enterEvaluationHall);
        enterButton.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/home.png"), 48, 48);
        enterButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                //进入会审室
                enterEvaluationRoom();
            }
        });
        //项目分配的评标室（评标室管理）
        setData("tenderProjectEntity", projectAction.getTenderProject());
        // The project is stored on this composite under "tenderProjectEntity" before the manager
        // composite is created as its child.
        new EvaluationRoomManagerComposite(this, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        //——————————————————————————
        //默认界面
        //——————————————————————————
        enterEvaluationRoom();
    }

    //进入会审室
    private void enterEvaluationRoom() {
        //1.会审室界面
        EvaluationRoomShell evaluationRoomShell = new EvaluationRoomShell(getShell());
        Composite parentComposite = evaluationRoomShell.getLoadParent();
        //2.传递模块及项目对象
        parentComposite.setData("tenderProjectEntity", projectAction.getTenderProject());
        parentComposite.setData("menu", projectAction.getMenu());
        parentComposite.setData("meetingRoomListener", evaluationRoomShell);
        //3.会审室首页
        EvaluationRoomHomeComposite homeComposite = new EvaluationRoomHomeComposite(parentComposite, SWT.NONE);
        homeComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        // Lays out the load parent so the newly added home composite is sized before the window
        // opens.
        parentComposite.layout();
        //4.显示会审室
        evaluationRoomShell.open();
    }

    /**
     * An empty override lets this class extend the SWT Composite.
     */
    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

}
