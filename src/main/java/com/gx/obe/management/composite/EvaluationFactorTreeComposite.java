/*
 * Builds a checkable tree grid of evaluation factors, grouped under up to four top-level category
 * rows that are created only when a factor of that audit type first appears. refreshFactorTree
 * clears the grid, resets the four category fields, routes each factor to its category and
 * recurses into child factors through initChildGridItem. Those four fields are shared with the
 * expand and collapse toolbar handlers and with getEvaluationFactorListByType.
 * getEvaluationFactorListByType returns the factors under a category only while its row is
 * checked, and returns null until refreshFactorTree has created that category.
 */
package com.gx.obe.management.composite;

import com.gx.obe.components.core.I18N;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.ImageResolver;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 评标指标或评标因素树Grid构建
 */
public class EvaluationFactorTreeComposite extends Composite {
	private Grid factorGrid;
	/**
	 * Each of these four parent rows is null until refreshFactorTree meets a factor of its audit
	 * type, so every reader checks for null first.
	 */
	private GridItem complianceParentItem; // 符合性
	private GridItem detailParentItem; // 评分
	private GridItem priceParentItem; // 报价/算术方法
	private GridItem billParentItem; // 清单指标
	private GridColumn tenderNoColumn;
	/**
	 * Owns the three row icons loaded in init and is released by the dispose listener; the tree
	 * toggle icons come from ImageResolver.RESOLVER_INSTANCE instead, so that listener does not
	 * cover them.
	 */
	private ImageResolver imageResolver = new ImageResolver();
	private Image menuOpenImage;
	private Image menuImage;
	private Image topImage;

	public EvaluationFactorTreeComposite(Composite parent, int style) {
		super(parent, style);
		LogUtils.logClass(EvaluationFactorTreeComposite.class);

		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				imageResolver.disposite();
			}
		});

		this.setLayout(new FillLayout(SWT.HORIZONTAL));
		Composite contentComposite = new Composite(this, SWT.NONE);
		GridLayout contentLayout = new GridLayout(1, false);
		contentLayout.verticalSpacing = 0;
		contentLayout.horizontalSpacing = 0;
		contentLayout.marginHeight = 0;
		contentLayout.marginWidth = 0;
		contentComposite.setLayout(contentLayout);
		Composite searchBarComposite = new Composite(contentComposite, SWT.NONE);
		searchBarComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		GridLayout searchBarLayout = new GridLayout(3, false);
		searchBarComposite.setLayout(searchBarLayout);
		searchBarComposite
				.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/bg_searchBar.png"));
		searchBarComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		CLabel titleLabel = new CLabel(searchBarComposite, SWT.NONE);
		titleLabel.setFont(SWTResourceManager.getFont("宋体", 10, SWT.BOLD));
		titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		titleLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/television.png"));
		titleLabel.setText("指标列表");
		ELink expandButton = new ELink(searchBarComposite, SWT.NONE);
		expandButton.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/expend.png"));
		expandButton.setToolTipText("展开");
		expandButton.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				expendTreeAction();
			}
		});
		ELink mergeButton = new ELink(searchBarComposite, SWT.NONE);
		mergeButton.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/merge.png"));
		mergeButton.setToolTipText("合并");
		mergeButton.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				closeTreeAction();
			}
		});
		// The single CHECK column gives every row a checkbox; initChildGridItem hides it on factor
		// rows, so only the category rows stay checkable.
		factorGrid = new Grid(contentComposite, SWT.V_SCROLL);
		factorGrid.setHeaderVisible(false);// 隐藏标题行
		factorGrid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		tenderNoColumn = new GridColumn(factorGrid, SWT.CHECK);
		tenderNoColumn.setText("指标名称");
		tenderNoColumn.setWidth(150);
		tenderNoColumn.setWordWrap(true);
		init();
	}

	/**
	 * Must run after tenderNoColumn exists, because it turns that column into the tree column and
	 * sets its toggle icons.
	 */
	private void init() {
		factorGrid.setAutoHeight(true);
		factorGrid.setAutoWidth(true);
		factorGrid.setItemHeight(30);
		tenderNoColumn.setTreeTogglePic(
				ImageResolver.RESOLVER_INSTANCE.loadImage("com.gx.obe.common.icons", "icons/tree_expend.png"),
				ImageResolver.RESOLVER_INSTANCE.loadImage("com.gx.obe.common.icons", "icons/tree_close.png"));
		tenderNoColumn.setShowTreeTogglePic(true);
		tenderNoColumn.setTree(true);
		menuOpenImage = imageResolver.loadImage("com.gx.obe.common.icons", "icons/tree_parent.png");
		menuImage = imageResolver.loadImage("com.gx.obe.common.icons", "icons/tree_item.png");
		topImage = imageResolver.loadImage("com.gx.obe.common.icons", "icons/television.png");
		factorGrid.removeAll();
	}

	/** 刷新评标项目因素菜单数据 */
	public int refreshFactorTree(List<EvaluationFactor> evalFactorList) {
		// removeAll disposes the old rows, so the category fields are cleared too; otherwise a
		// refresh would attach new rows to disposed parents.
		factorGrid.removeAll();
		complianceParentItem = null;
		detailParentItem = null;
		priceParentItem = null;
		billParentItem = null;
		if (evalFactorList != null && evalFactorList.size() > 0) {
			for (EvaluationFactor factor : evalFactorList) {
				GridItem gridItem = null;
				// Routing example: types "01" and "04" both land under the score category, while a
				// factor whose audit type is null or any other value leaves gridItem null and gets
				// no row.
				if (StringUtils.equals("00", factor.getAuditType())) {
					if (complianceParentItem == null) {
						complianceParentItem = createTopItem(Messages.Factor_compliance);// 符合性
					}
					gridItem = new GridItem(complianceParentItem, SWT.NONE);
				} else if (StringUtils.equals("01", factor.getAuditType())
						|| StringUtils.equals("04", factor.getAuditType())) {
					if (detailParentItem == null) {
						detailParentItem = createTopItem(Messages.Factor_score);// 评分
					}
					gridItem = new GridItem(detailParentItem, SWT.NONE);
				} else if (StringUtils.equals("02", factor.getAuditType())) {
					if (priceParentItem == null) {
						priceParentItem = createTopItem(Messages.Factor_price);// 報價
					}
					gridItem = new GridItem(priceParentItem, SWT.NONE);
				} else if (StringUtils.equals("03", factor.getAuditType())) {
					if (billParentItem == null) {
						billParentItem = createTopItem(I18N.getString("billFactor") + "指标");// "清单指标"
					}
					gridItem = new GridItem(billParentItem, SWT.NONE);
				}
				if (gridItem != null) {
					gridItem.setImage(0, topImage);
					gridItem.setText(0, factor.getFactorName());
					// Stores the entity under the key "evaluationFactors", which
					// initEvaluationFactorTree reads back to rebuild the selection.
					gridItem.setData("evaluationFactors", factor);
					initChildGridItem(factor, gridItem);
				}
			}

		}
		// Returns 0 when the list is null or empty or when no factor matched a known audit type,
		// because nothing was added after removeAll.
		return factorGrid.getItemCount();
	}

	/** 创建顶级指标 */
	private GridItem createTopItem(String name) {
		// New category rows start expanded and checked, so their factors are included in
		// getEvaluationFactorListByType unless the user unchecks them.
		GridItem topGridItem = new GridItem(factorGrid, SWT.NONE);
		topGridItem.setImage(0, topImage);
		topGridItem.setText(name);
		topGridItem.setExpanded(true);
		topGridItem.setChecked(0, true);
		return topGridItem;
	}

	/** 展开工具栏图标触发事件 */
	private void expendTreeAction() {
		// Expands only the category rows; nested factor rows keep their own expanded state.
		if (complianceParentItem != null) {
			complianceParentItem.setExpanded(true);
		}
		if (detailParentItem != null) {
			detailParentItem.setExpanded(true);
		}
		if (priceParentItem != null) {
			priceParentItem.setExpanded(true);
		}
		if (billParentItem != null) {
			billParentItem.setExpanded(true);
		}

	}

	/** 合并工具栏图标触发事件 */
	private void closeTreeAction() {
		// Collapses only the category rows, hiding everything beneath them while nested rows keep
		// their own expanded state.
		if (complianceParentItem != null) {
			complianceParentItem.setExpanded(false);
		}
		if (detailParentItem != null) {
			detailParentItem.setExpanded(false);
		}
		if (priceParentItem != null) {
			priceParentItem.setExpanded(false);
		}
		if (billParentItem != null) {
			billParentItem.setExpanded(false);
		}
	}

	/** 初始化子节点 */
	private void initChildGridItem(EvaluationFactor factor, GridItem parentGridItem) {
		if (factor.getChildFactorList() != null && factor.getChildFactorList().size() > 0) {
			for (EvaluationFactor childFactor : factor.getChildFactorList()) {
				// A child with factor type "02" is skipped together with its entire subtree.
				if (childFactor.getFactorType() != null && childFactor.getFactorType().equals("02")) {
					// 不显示下级指标
					continue;
				}
				GridItem gridItem = new GridItem(parentGridItem, SWT.NONE);
				gridItem.setText(0, childFactor.getFactorName());
				gridItem.setData("evaluationFactors", childFactor);
				initChildGridItem(childFactor, gridItem);
			}
			// The open icon and expansion depend on the child list being non-empty, not on rows
			// having been added; a factor whose children are all type "02" still shows
			// menuOpenImage with no visible children.
			parentGridItem.setExpanded(true);
			parentGridItem.setImage(0, menuOpenImage);
		} else {
			parentGridItem.setImage(0, menuImage);
		}
		// Hides the checkbox on every factor row at any depth, and copies the name into the
		// tooltip so wrapped or long names can still be read.
		parentGridItem.setCheckVisible(0, false);
		parentGridItem.setToolTipText(0, parentGridItem.getText());
	}

	/** 获取评标指标或因素分类 */
	public List<EvaluationFactor> getEvaluationFactorListByType(String auditType) {
		List<EvaluationFactor> importEvalFactorList = null;
		if (StringUtils.equals("00", auditType)) {
			if (complianceParentItem != null && complianceParentItem.getChecked(0)) {
				importEvalFactorList = initEvaluationFactorTree(complianceParentItem);
			}
		} else if (StringUtils.equals("01", auditType)) {
			if (detailParentItem != null && detailParentItem.getChecked(0)) {
				importEvalFactorList = initEvaluationFactorTree(detailParentItem);
			}
		} else if (StringUtils.equals("02", auditType)) {
			if (priceParentItem != null && priceParentItem.getChecked(0)) {
				importEvalFactorList = initEvaluationFactorTree(priceParentItem);
			}
		} else if (StringUtils.equals("03", auditType)) {
			if (billParentItem != null && billParentItem.getChecked(0)) {
				importEvalFactorList = initEvaluationFactorTree(billParentItem);
			}
		}
		return importEvalFactorList;
	}

	/** 获取顶级指标下的评标指标 */
	public List<EvaluationFactor> initEvaluationFactorTree(GridItem topItem) {
		List<EvaluationFactor> importEvalFactorList = new ArrayList<EvaluationFactor>();
		if (topItem.getItemCount() > 0) {
			for (GridItem item : topItem.getItems()) {
				// 获取数据
				Object factorObj = (EvaluationFactor) item.getData("evaluationFactors");
				if (factorObj != null) {
					EvaluationFactor factor = (EvaluationFactor) factorObj;
					importEvalFactorList.add(factor);
				}
			}
			return importEvalFactorList;
		} else {
			return importEvalFactorList;
		}
	}

	@Override
	protected void checkSubclass() {
	}
}
