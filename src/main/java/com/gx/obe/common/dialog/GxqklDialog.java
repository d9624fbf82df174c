/*
 * Read-only dialog that shows a project's number and name, the chain record's transaction hash and
 * four block header fields. The constructor accepts blockInfo as any object and keeps it only if
 * it is a Map; otherwise it uses an empty map, so the four block rows show blank. addRow makes
 * every value a read-only text field, so it can be selected and copied.
 */
package com.gx.obe.common.dialog;

import com.gx.obe.common.widget.utils.DialogLayoutUtils;
import com.gx.obe.web.entity.Chain;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.swtdesigner.SWTResourceManager;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 中招公信链：评标结果存证交易所在区块的区块头信息（QueryTxSourceThread 查得）
 */
public class GxqklDialog extends EDialog {

	private TenderProjectEntity tenderProjectEntity;

	/**
	 * Supplies the transaction hash row.
	 */
	private Chain chain;

	/** 区块头：TxHash、blockHeight、blockHash、previousHash、blockTime */
	private Map<?, ?> blockInfo;

	public GxqklDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity, Chain chain, Object blockInfo) {
		super(parentShell);
		this.tenderProjectEntity = tenderProjectEntity;
		this.chain = chain;
		// Map.of() is an immutable empty map; get then returns null and addRow shows an empty
		// string.
		this.blockInfo = blockInfo instanceof Map ? (Map<?, ?>) blockInfo : Map.of();
		setTitle("中招公信链区块头信息");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite content = (Composite) super.createDialogArea(parent);
		DialogLayoutUtils.layoutContent(content);
		DialogParts.createTipsLabel(content, "评标结果已登记到中招公信链，以下是存证交易所在区块的区块头信息。", 660, 20, 15);

		Composite form = new Composite(content, SWT.NONE);
		GridLayout gl_form = new GridLayout(2, false);
		gl_form.marginWidth = 20;
		gl_form.marginHeight = 10;
		gl_form.verticalSpacing = 8;
		form.setLayout(gl_form);
		form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		addRow(form, "项目编号", tenderProjectEntity.getTenderNo());
		addRow(form, "项目名称", tenderProjectEntity.getTenderName());
		// The hash comes from the chain entity, not from blockInfo.
		addRow(form, "交易哈希", chain.getTxHashAddress());
		addRow(form, "区块高度", blockInfo.get("blockHeight"));
		addRow(form, "区块哈希", blockInfo.get("blockHash"));
		addRow(form, "上一区块哈希", blockInfo.get("previousHash"));
		addRow(form, "上链时间", blockInfo.get("blockTime"));

		Composite operateComposite = DialogParts.createButtonBar(content, 1);
		// Right alignment with grabbed space pushes the single close button to the right edge.
		EButton closeButton = createOperateButton(operateComposite, "关闭", 90, () -> close());
		((GridData) closeButton.getLayoutData()).horizontalAlignment = SWT.RIGHT;
		((GridData) closeButton.getLayoutData()).grabExcessHorizontalSpace = true;
		return content;
	}

	/** 一行：名称与只读的值（可选中复制） */
	private void addRow(Composite form, String name, Object value) {
		DialogParts.createFormCLabel(form, name);
		Text text = createFormText(form, SWT.READ_ONLY, 560);
		text.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		// null becomes empty text; other values go through String.valueOf, so a Long 12345 shows
		// "12345".
		text.setText(value == null ? "" : String.valueOf(value));
	}

	@Override
	protected Point getInitialSize() {
		// Width fixed at 760; height is computed from the content at that width.
		return getShell().computeSize(760, SWT.DEFAULT, true);
	}
}
