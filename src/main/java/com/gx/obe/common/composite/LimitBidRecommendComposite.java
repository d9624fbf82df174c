/*
 * Shows a tender's ceiling price, each supplier's saved economic-bid price with a verdict, and the
 * recommended winner, all read back from the server. The constructor takes the project from the
 * parent's "tenderProjectEntity" data and builds the title link, tips, two info labels and a
 * four-column grid. It then calls loadRecommend. The title link opens LimitBidRecommendDialog on
 * the same project; once open() returns, loadRecommend reads the project again, so the labels and
 * grid reflect whatever the dialog saved. The tenderProjectEntity field is the state both paths
 * share, and each load replaces it.
 */
package com.gx.obe.common.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.dialog.LimitBidRecommendDialog;
import com.gx.obe.common.widget.composite.TipsComposite;
import com.gx.obe.common.widget.composite.TitleComposite;
import com.gx.obe.components.core.Constants;
import com.gx.obe.components.core.I18N;
import com.gx.obe.evaluation.step.composite.StepCompositeUtils;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.NumberFormatUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.SupplierService;
import com.gx.obe.web.service.TenderProjectService;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.math.BigDecimal;
import java.util.Map;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * 经济标推荐中标人（限价）：显示最高限价、各投标人的经济标报价和评审结果、推荐的中标人（项目中保存的推荐结果），
 * “推荐中标人”打开 LimitBidRecommendDialog 录入报价并推荐，关闭后重新显示。父容器的数据：tenderProjectEntity 项目（标段）
 */
public class LimitBidRecommendComposite extends Composite {

	private TenderProjectService tenderProjectService = new TenderProjectService();

	private SupplierService supplierService = new SupplierService();

	private TenderProjectEntity tenderProjectEntity;

	private Grid supplierGrid;

	private Label limitPriceLabel;

	private Label winnerLabel;

	public LimitBidRecommendComposite(Composite parent, int style) {
		super(parent, style);
		// The parent must carry a TenderProjectEntity under this key before construction; it is
		// dereferenced for the tender type and id below, so a missing value ends in a
		// NullPointerException while the columns are built.
		tenderProjectEntity = (TenderProjectEntity) parent.getData("tenderProjectEntity");
		setBackgroundMode(SWT.INHERIT_FORCE);
		TitleComposite titleComposite = StepCompositeUtils.createTitleComposite(this);
		((GridLayout) getLayout()).verticalSpacing = 5;
		titleComposite.setTitle("经济标推荐中标人");
		ELink recommendLink = titleComposite.addELink();
		recommendLink.setText("推荐中标人");
		recommendLink.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/submit.png"));
		recommendLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				recommendAction();
			}
		});

		TipsComposite tipsComposite = new TipsComposite(this, SWT.NONE);
		tipsComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		tipsComposite.addTips("推荐规则：经济标报价超过最高限价的为无效报价，未报价的不参与推荐；有效报价中报价最低的推荐为中标人。");

		Composite infoComposite = new Composite(this, SWT.NONE);
		infoComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		infoComposite.setLayout(new GridLayout(2, true));
		limitPriceLabel = new Label(infoComposite, SWT.NONE);
		limitPriceLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		limitPriceLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		limitPriceLabel.setForeground(ColorConstants.FONT_BLACK_COLOR);
		winnerLabel = new Label(infoComposite, SWT.NONE);
		winnerLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		winnerLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		// The same RGB green marks the recommended supplier's verdict cell in the grid.
		winnerLabel.setForeground(SWTResourceManager.getColor(72, 152, 21));

		// The grid is placed inside a bordered wrapper, so its GridData is applied by that
		// wrapper's layout rather than by this composite's.
		supplierGrid = new Grid(StepCompositeUtils.createBorderComposite(this), SWT.V_SCROLL);
		supplierGrid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		supplierGrid.setHeaderVisible(true);
		supplierGrid.setItemHeight(Constants.ROW_HIGHT);
		// loadRecommend writes to these indexes: 0 row number, 1 supplier name, 2 price, 3
		// verdict.
		addColumn(Messages.Num, 60, SWT.CENTER);
		addColumn(I18N.getString("supplierName", tenderProjectEntity.getTenderType()), 300, SWT.LEFT);
		addColumn("经济标报价（" + Messages.Money_yuan + "）", 160, SWT.RIGHT);
		addColumn("评审结果", 120, SWT.CENTER);

		loadRecommend();
	}

	private void addColumn(String text, int width, int alignment) {
		GridColumn column = new GridColumn(supplierGrid, alignment);
		column.setText(text);
		column.setWidth(width);
	}

	/**
	 * 显示项目中保存的推荐结果
	 */
	private void loadRecommend() {
		// Re-fetched by id on every load so results saved by the dialog show up; the fresh entity
		// replaces the field and is what the next dialog receives.
		tenderProjectEntity = tenderProjectService.getById(tenderProjectEntity.getId());
		BigDecimal limitPrice = tenderProjectEntity.getBidPriceLimit();
		// Read as a Map from supplier id to price; any other type fails the instanceof test below
		// and every supplier then shows as not quoted.
		Object savedPrices = tenderProjectEntity.getEvaluationParamByKey(LimitBidRecommendDialog.LIMIT_BID_PRICES);
		// The winner name counts only when winBidType is "00"; for any other value the label shows
		// no winner and no row gets the winning verdict.
		Object winnerName = "00".equals(tenderProjectEntity.getEvaluationParamByKey("winBidType")) ? tenderProjectEntity.getEvaluationParamByKey("winnerName") : null;
		limitPriceLabel.setText("最高限价：" + (limitPrice != null ? NumberFormatUtils.format(limitPrice) + Messages.Money_yuan : "未设置"));
		winnerLabel.setText(winnerName != null ? "推荐中标人：" + winnerName : "未推荐中标人");

		// Cleared first so repeated loads do not append duplicate rows.
		supplierGrid.removeAll();
		int num = 1;
		for (Supplier supplier : supplierService.getSupplierList(tenderProjectEntity.getId())) {
			GridItem item = new GridItem(supplierGrid, SWT.NONE);
			item.setText(0, num++ + "");
			item.setText(1, supplier.getSupplierName());
			// A supplier with no entry leaves the price cell blank and is marked as not quoted,
			// skipping both the limit and the winner checks.
			Object price = savedPrices instanceof Map<?, ?> priceMap ? priceMap.get(supplier.getId()) : null;
			if (price == null) {
				item.setText(3, "未报价");
				item.setForeground(3, ColorConstants.NOTE_TIPS_COLOR);
				continue;
			}
			// Parsing through toString accepts a BigDecimal, another Number or numeric text alike;
			// a non-numeric value throws NumberFormatException.
			BigDecimal bidPrice = new BigDecimal(price.toString());
			item.setText(2, NumberFormatUtils.format(bidPrice));
			// Only strictly greater counts: with a limit of 100000, a price of 100000 is valid and
			// 100000.01 is over. With no limit set, no price is over. Because this test runs
			// first, an over-limit supplier is never shown as the winner, even when its name
			// matches.
			if (limitPrice != null && bidPrice.compareTo(limitPrice) > 0) {
				item.setText(3, "超过最高限价");
				item.setForeground(3, ColorConstants.FONT_RED_COLOR);
			} else if (ObjectUtils.equals(winnerName, supplier.getSupplierName())) {
				item.setText(3, "推荐中标");
				item.setForeground(3, SWTResourceManager.getColor(72, 152, 21));
			} else {
				item.setText(3, "有效");
			}
		}
		// A deep re-layout lets the labels resize to their new text.
		layout(true, true);
	}

	/**
	 * 录入报价并推荐中标人，关闭后重新显示
	 */
	private void recommendAction() {
		new LimitBidRecommendDialog(getShell(), tenderProjectEntity).open();
		// The composite may have been disposed while the dialog was open; reloading then would
		// touch disposed widgets.
		if (!isDisposed()) {
			loadRecommend();
		}
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
