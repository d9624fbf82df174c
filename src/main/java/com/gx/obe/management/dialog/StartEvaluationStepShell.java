/*
 * Shows a small shell clipped to a polygonal region with a start icon painted in its middle, and
 * turns a click on it into a confirmed start of the given evaluation step. The constructor stores
 * the step and listener, then sets the tooltip and a 450 by 300 size. It then builds the region,
 * which replaces that size with the region's bounds, and registers one listener for painting,
 * mouse-up, enter and exit. After the user confirms, the shell closes and the listener receives
 * the step.
 */
package com.gx.obe.management.dialog;

import com.gx.obe.listener.StartEvaluationListener;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.ImageResolver;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.SwtConstants;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class StartEvaluationStepShell extends Shell {

	private ImageResolver imageResolver = new ImageResolver();
	private Shell shell;
	private EvaluationStep evaluationStep;
	private StartEvaluationListener listener;
	
	public StartEvaluationStepShell(Shell parentShell,EvaluationStep evaluationStep,StartEvaluationListener listener) {
		super(parentShell, 29);
		this.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		this.shell = this;
		this.evaluationStep = evaluationStep;
		this.listener = listener;
		createContents();
		init();
	}
	
	private void init(){
		createShell();
	}
	
	protected void createContents() {
		this.setText("");
		this.setToolTipText("开始"+this.evaluationStep.getStepName());
		this.setSize(450, 300);
	}

	@Override
	protected void checkSubclass() {}
	
	@Override
	public void open() {
		this.setVisible(false);
		super.open();
	}
	
	private void createShell(){
		// The radius is also used for both offsets, so every sampled x from -r to r lands at a
		// non-negative coordinate starting at 0.
		int r = 20;
		Region region = new Region();
		region.add(circle(r, r, r));
		Image image = imageResolver.loadImage("com.gx.obe.common.icons", "icons/start.png");
		// Centres the icon in the region's bounds, shifted one pixel right and two down; for
		// example, a bounds width of 41 and a 24-pixel image give imgX = (41-24)/2 + 1 = 9.
		int imgX = (region.getBounds().width-image.getImageData().width)/2+1;
		int imgY = (region.getBounds().height-image.getImageData().height)/2+2;
		setRegion(region);
		Rectangle size = region.getBounds();
		setSize(size.width, size.height);
		Listener shellListener = new Listener() {
			int startX,startY;
			public void handleEvent(Event e) {
				if(e.type == SWT.MouseDown && e.button == 1){
					startX = e.x;
					startY = e.y;
				}
				if(e.type == SWT.MouseMove && (e.stateMask & SWT.BUTTON1) != 0){
					Point p = shell.toDisplay(e.x,e.y);
					p.x -= startX;
					p.y -= startY;
					shell.setLocation(p);
				}
				if(e.type == SWT.MouseUp){
					// A declined confirmation returns early, leaving the shell open and the step
					// not started. On confirmation the resolver's images are released and the
					// shell is closed before the listener is told to start the step.
					if(!MessageDialog.openConfirm(getShell(), evaluationStep.getStepName(), "确认要开始["+evaluationStep.getStepName()+"]吗？", new String[]{"开始","不开始"})){
						return;
					}
					imageResolver.disposite();
					shell.close();
					listener.start(evaluationStep);
				}
				if(e.type == SWT.MouseEnter){
					// Hovering raises the shell's opacity to 240 and leaving lowers it to 200,
					// with the cursor switched between the two constants.
					shell.setCursor(SwtConstants.CURSOR_HAND);
					shell.setAlpha(240);
				}
				if(e.type == SWT.MouseExit){
					shell.setCursor(SwtConstants.CURSOR_NO);
					shell.setAlpha(200);
				}
				if(e.type == SWT.Paint){
					e.gc.setAlpha(SWT.DEFAULT);
					e.gc.drawImage(image, imgX, imgY);
				}
			}
		};
		shell.addListener(SWT.Paint, shellListener);
		shell.addListener(SWT.MouseUp, shellListener);
		shell.addListener(SWT.MouseEnter, shellListener);
		shell.addListener(SWT.MouseExit, shellListener);
	}
	
	/**
	 * Returns a flat x,y array of 8r+4 ints. For each integer x from -r to r, y is the floored
	 * square root of r²-x². The point (offsetX+x, offsetY+y) is written counting from the start
	 * and (offsetX+x, offsetY-y) counting down from the end. For example, with r=20, offsets 20
	 * and x=-12, y=16, giving the points (8,36) and (8,4).
	 */
	private int[] circle(int r,int offsetX,int offsetY){
		int[] polygon = new int[8*r+4];
		for (int i = 0; i < 2*r+1; i++) {
			int x = i - r;
			int y = (int)Math.sqrt(r*r-x*x);
			polygon[2*i] = offsetX + x;
			polygon[2*i+1] = offsetY + y;
			polygon[8*r-2*i-2] = offsetX + x;
			polygon[8*r-2*i-1] = offsetY - y;
		}
		return polygon;
	}
}
