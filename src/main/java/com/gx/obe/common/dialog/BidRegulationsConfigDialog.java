/*
 * Shows the project's clauses as rows in a three-column grid of number label, text box and delete
 * link, and saves the non-blank texts as one list. addRegulation creates the three widgets of a
 * row and records the text box in contentTextList, whose order is the display order; the delete
 * link disposes all three widgets and removes the box from that list. After any row is added or
 * removed, refreshRegulations runs to renumber the rows and resize the scroll area. Stored clauses
 * are loaded once when the dialog area is built.
 */
package com.gx.obe.common.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.widget.utils.DialogLayoutUtils;
import com.gx.obe.message.Messages;
import com.gx.obe.web.entity.evaluation.BidRegulations;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.evaluation.BidRegulationsService;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 配置项目（标段）的否决条款：每行一条，可新增、删除，保存时空行不保存。
 * 评标时专家填写否决投标意见，可从这些条款中选择否决的依据
 */
public class BidRegulationsConfigDialog extends EDialog {

	private TenderProjectEntity tenderProjectEntity;

	private BidRegulationsService bidRegulationsService = new BidRegulationsService();

	private ScrolledComposite scrolledComposite;

	/** 条款的各行：序号、内容输入框、删除链接 */
	private Composite regulationsComposite;

	/** 各行的内容输入框，按行的先后 */
	private List<Text> contentTextList = new ArrayList<Text>();

	public BidRegulationsConfigDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity) {
		super(parentShell);
		this.tenderProjectEntity = tenderProjectEntity;
		setTitle(Messages.Button_votoClause);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite content = (Composite) super.createDialogArea(parent);
		DialogLayoutUtils.layoutContent(content);

		Composite tipsComposite = new Composite(content, SWT.NONE);
		tipsComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		GridLayout gl_tipsComposite = new GridLayout(2, false);
		gl_tipsComposite.marginWidth = 15;
		gl_tipsComposite.marginHeight = 8;
		tipsComposite.setLayout(gl_tipsComposite);

		Label tipsLabel = new Label(tipsComposite, SWT.WRAP);
		tipsLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		tipsLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		tipsLabel.setText("专家填写否决投标意见时可从以下条款中选择，每行一条，空行不保存。");

		ELink addLink = new ELink(tipsComposite, SWT.NONE);
		addLink.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		addLink.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add.png"));
		addLink.setText(MessageFormat.format(Messages.Button_addToFormat, "条款"));
		addLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// The new row gets focus, then renumbering and layout run so it is numbered and
				// the scroll area grows to include it.
				addRegulation("").setFocus();
				refreshRegulations();
			}
		});

		DialogLayoutUtils.createSeparator(content);

		scrolledComposite = new ScrolledComposite(content, SWT.V_SCROLL);
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		scrolledComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);

		regulationsComposite = new Composite(scrolledComposite, SWT.NONE);
		regulationsComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		regulationsComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		GridLayout gl_regulationsComposite = new GridLayout(3, false);
		gl_regulationsComposite.marginWidth = 15;
		gl_regulationsComposite.marginHeight = 10;
		gl_regulationsComposite.verticalSpacing = 8;
		regulationsComposite.setLayout(gl_regulationsComposite);
		scrolledComposite.setContent(regulationsComposite);

		// Each stored clause becomes a row, in the order the service returns them.
		for (BidRegulations bidRegulations : bidRegulationsService.getBidRegulationsList(tenderProjectEntity.getId())) {
			addRegulation(bidRegulations.getContent());
		}
		// A project with no clauses starts with one blank row to type in.
		if (contentTextList.isEmpty()) {
			addRegulation("");
		}
		// Needed once after loading so the labels get their numbers and the scroll area its size.
		refreshRegulations();

		DialogLayoutUtils.createSeparator(content);

		Composite operateComposite = createOperateComposite(content, 2, 5, 5);
		EButton saveButton = createOperateButton(operateComposite, Messages.Button_save, 90, this::saveAction);
		saveButton.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/save.png"));
		EButton closeButton = createOperateButton(operateComposite, Messages.Button_close, 90, () -> getShell().close());
		closeButton.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/close.png"));
		return content;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(640, 460);
	}

	/**
	 * 在最后加一行条款
	 * @return 该行的内容输入框
	 */
	private Text addRegulation(String regulation) {
		final Label numLabel = new Label(regulationsComposite, SWT.NONE);
		numLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));

		final Text contentText = new Text(regulationsComposite, SWT.BORDER);
		GridData gd_contentText = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		// The small width hint keeps the preferred width low; FILL with grab still lets the box
		// take the rest of the row.
		gd_contentText.widthHint = 200;
		contentText.setLayoutData(gd_contentText);
		contentText.setTextLimit(2000);
		contentText.setText(regulation);
		// Links the row's number label to its box so refreshRegulations can renumber without a
		// separate list of labels.
		contentText.setData("numLabel", numLabel);
		contentTextList.add(contentText);

		final ELink deleteLink = new ELink(regulationsComposite, SWT.NONE);
		deleteLink.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/delete.png"));
		deleteLink.setText(Messages.Button_delete);
		deleteLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Removes all three widgets of the row; disposing only some would shift the rest
				// of the three-column grid out of line.
				contentTextList.remove(contentText);
				numLabel.dispose();
				contentText.dispose();
				deleteLink.dispose();
				refreshRegulations();
			}
		});
		return contentText;
	}

	/** 重排各行的序号，重新布局 */
	private void refreshRegulations() {
		// Numbers come from list position, so after deleting row 2 of 3 the old row 3 becomes 2.
		for (int i = 0; i < contentTextList.size(); i++) {
			((Label) contentTextList.get(i).getData("numLabel")).setText((i + 1) + ".");
		}
		regulationsComposite.layout();
		// Recomputing the minimum size keeps the vertical scroll bar in step with the row count.
		scrolledComposite.setMinSize(regulationsComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	/** 保存各行的条款（空行不保存），成功后关闭 */
	private void saveAction() {
		// Each text is trimmed before the check and before saving: rows "A", "  ", " B " save as A
		// and B. If every row is blank, an empty list is passed.
		List<String> contentList = new ArrayList<String>();
		for (Text contentText : contentTextList) {
			if (contentText.getText().trim().length() > 0) {
				contentList.add(contentText.getText().trim());
			}
		}
		// The dialog closes only on success; on failure it stays open with the rows as typed.
		if (bidRegulationsService.saveBidRegulations(tenderProjectEntity.getId(), contentList)) {
			getShell().close();
			MessageDialog.openShortMessage(Messages.Tips_saveSuccess);
		} else {
			MessageDialog.openError(getShell(), Messages.Dialog_warmTips, Messages.Tips_saveFail);
		}
	}
}
