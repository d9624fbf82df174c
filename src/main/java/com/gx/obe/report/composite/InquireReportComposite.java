/*
 * Supplies the inquiry report's name and content to the EvaluationReportComposite page.
 * writeReport loads the suppliers whose bids opened successfully, their evaluation results keyed
 * by supplier id, and the project's experts, then writes numbered sections into the
 * ReportDocument. getRankedSupplierList decides which suppliers are ranked and in what order, and
 * both the price table and the candidate list use it. A non-null return from writeReport is a
 * message saying why the report cannot be produced.
 */
package com.gx.obe.report.composite;

import com.gx.obe.action.bean.Action;
import com.gx.obe.message.Messages;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.SupplierEvaluationResult;
import com.gx.obe.web.entity.SupplierOpeningResult;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.SupplierEvaluationResultService;
import com.gx.obe.web.service.SupplierService;
import com.gx.obe.web.service.expert.ExpertService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;

/**
 * 询价报告：同评标报告页面，报告由询价结果生成：评审合格的供应商按最终报价从低到高排名，最低者为推荐的成交供应商
 */
public class InquireReportComposite extends EvaluationReportComposite {

	public InquireReportComposite(Composite parent, Action projectAction, int style) {
		super(parent, projectAction, style);
	}

	/** 加载项目（标段）的报告列表，选中第一个 */
	public void setInitData(TenderProjectEntity tenderProjectEntity) {
		setInitData(tenderProjectEntity, null);
	}

	@Override
	protected String getReportName() {
		return "询价报告";
	}

	/**
	 * 写报告的内容：项目概况、询价小组、报价与评审结论、成交候选人、签字栏
	 * @return 没有开标成功的供应商时的提示，能生成时为 null
	 */
	@Override
	protected String writeReport(ReportDocument document) {
		String tenderId = tenderProjectEntity.getId();
		List<Supplier> supplierList = new SupplierService().getOpenBidSuccessSupplier(tenderId);
		// Returns before anything is written, so the document stays empty when there is nothing to
		// report on.
		if (supplierList.isEmpty()) {
			return "没有开标成功的" + supplierName + "，不能生成" + getReportName() + "！";
		}
		Map<String, SupplierEvaluationResult> resultMap = new HashMap<String, SupplierEvaluationResult>();
		for (SupplierEvaluationResult result : new SupplierEvaluationResultService().getSupplierEvaluationResultListByTenderId(tenderId)) {
			// If one supplier has several results, the last one in the list wins.
			resultMap.put(result.getSupplierId(), result);
		}
		List<Expert> expertList = new ExpertService().getExpertByTenderId(tenderId);
		document.addTitle(getReportName());
		writeProjectInfo(document);
		document.addHeading("二、询价小组");
		writeExpertTable(document, expertList);

		// Ranking is worked out before the table is written so that each row can show its rank.
		List<Supplier> rankedList = getRankedSupplierList(supplierList, resultMap);
		String priceUnit = getPriceUnit();
		document.addHeading("三、报价与评审");
		List<String[]> rows = new ArrayList<String[]>();
		// Table rows keep the opening order, not the ranked order; each row's rank is looked up in
		// rankedList.
		for (Supplier supplier : supplierList) {
			SupplierOpeningResult openingResult = supplier.getSupplierOpeningResult();
			SupplierEvaluationResult result = resultMap.get(supplier.getId());
			// indexOf gives -1 for an unranked supplier, so rank becomes 0 and the cell stays
			// blank. For example, A 100, B failed, C 90 shows A as 2, B blank and C as 1.
			int rank = rankedList.indexOf(supplier) + 1;
			// The sequence number is the row count before this row is added, so rows are numbered
			// from 1.
			rows.add(new String[] { String.valueOf(rows.size() + 1), supplier.getSupplierName(), openingResult.getBidPriceWithUnit(priceUnit),
					openingResult.getFinalBidPriceWithUnit(priceUnit), getAccessmentName(result != null ? result.getAccessment() : null),
					rank > 0 ? String.valueOf(rank) : "" });
		}
		document.addTable(new String[] { Messages.Num, supplierName, "投标报价", "最终报价", "评审结论", "报价排名" }, rows);

		document.addHeading("四、成交候选人");
		if (rankedList.isEmpty()) {
			document.addParagraph("没有评审合格的" + supplierName + "，无成交候选人。");
		} else {
			for (int i = 0; i < rankedList.size(); i++) {
				Supplier supplier = rankedList.get(i);
				document.addParagraph("第" + (i + 1) + "名：" + supplier.getSupplierName() + "，最终报价 "
						+ supplier.getSupplierOpeningResult().getFinalBidPriceWithUnit(priceUnit));
			}
			// The first ranked supplier has the lowest final price, because of the ascending sort.
			document.addParagraph("推荐的成交供应商：" + rankedList.get(0).getSupplierName());
		}
		writeSignature(document, "五、询价小组签字", expertList);
		return null;
	}

	/** 评审合格（不是 02 不合格）且有报价的供应商，按最终报价（没有时为投标报价）从低到高 */
	private List<Supplier> getRankedSupplierList(List<Supplier> supplierList, Map<String, SupplierEvaluationResult> resultMap) {
		List<Supplier> rankedList = new ArrayList<Supplier>();
		for (Supplier supplier : supplierList) {
			SupplierEvaluationResult result = resultMap.get(supplier.getId());
			// A supplier with no evaluation result still counts as qualified; only the "02"
			// conclusion excludes one. Suppliers without a price are dropped here, so the
			// comparator never receives null.
			if ((result == null || !"02".equals(result.getAccessment())) && getFinalPrice(supplier) != null) {
				rankedList.add(supplier);
			}
		}
		// List.sort is stable, so suppliers with equal prices keep their opening order. BigDecimal
		// comparison treats 100.0 and 100.00 as equal.
		rankedList.sort(Comparator.comparing(InquireReportComposite::getFinalPrice));
		return rankedList;
	}

	private static BigDecimal getFinalPrice(Supplier supplier) {
		SupplierOpeningResult openingResult = supplier.getSupplierOpeningResult();
		return openingResult.getBidPrice(openingResult.getFinalBidPrice());
	}
}
