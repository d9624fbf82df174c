/*
 * Checks BidPriceResultService.saveSubBidPriceResult for item prices and per-supplier opening
 * results, the list of suppliers whose opening succeeded, evaluation prices converted with
 * ExchangeRateUitls, and price tables preset by BidPriceUtils. Each test uses its own tender ids,
 * P1 to P4, so the tests do not share rows. The project helper creates a project through
 * ExpertData, inserts its rule row with JDBC and saves two suppliers, S1 and S2. The item helper
 * builds price items for S1 only. Prices are read back as text through evaluationPrice.
 */
package com.gx.obe.web.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.business.vo.ExchangeRate;
import com.gx.obe.management.ExpertData;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.SupplierOpeningResult;
import com.gx.obe.web.entity.price.BidPrice;
import com.gx.obe.web.entity.price.BidPriceResult;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.tools.utils.BidPriceUtils;
import com.gx.utils.ExchangeRateUitls;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 唱标结果的保存（分项报价与投标人的开标结果）、开标成功的投标人、汇率换算评标价、按项目类型预设的报价项
 */
public class BidPriceResultServiceTest {

	private final BidPriceResultService bidPriceResultService = new BidPriceResultService();

	private final SupplierService supplierService = new SupplierService();

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	@Test
	void savedPricesGiveEachSupplierOneOpeningResult() throws Exception {
		project("P1", "{}");
		// The test relies on index 0 being S1, the supplier the items belong to. Its opening
		// result has no id yet, so the save must insert it.
		List<Supplier> supplierList = supplierService.getSupplierOpenBidList("P1");
		// 只有 S1 报了价：开标结果是新的（没有主键），币种、单位取分项报价的
		SupplierOpeningResult opened = supplierList.get(0).getSupplierOpeningResult();
		assertNull(opened.getId());
		opened.setBidPrice(new BigDecimal("10000"));
		opened.setBidOpeningStatus("01");
		List<BidPriceResult> itemList = List.of(item("P1", "USD", "10000", "01"));
		List<SupplierOpeningResult> resultList = List.of(opened, supplierList.get(1).getSupplierOpeningResult());
		// S2's opening result goes in unchanged without an opening status, so only S1 should come
		// back as opened.
		assertTrue(bidPriceResultService.saveSubBidPriceResult("P1", resultList, itemList, false));

		List<Supplier> openedList = supplierService.getOpenBidSuccessSupplier("P1");
		assertEquals(1, openedList.size());
		SupplierOpeningResult saved = openedList.get(0).getSupplierOpeningResult();
		// 完成开标时按 getOpeningStatus 数已开标的投标人
		assertEquals("01", saved.getOpeningStatus());
		// The currency USD comes from the saved item, not from the rule's CNY.
		assertEquals("USD", saved.getCurrencyCode());
		// The price was set as 10000 and is passed in 元; it is shown as 1.00 in 万元, the rule's
		// unit, because 10000 / 10000 = 1.00.
		assertEquals("1.00万元", saved.getBidPriceWithUnit("元"));

		// 再次保存改过的报价：更新原有的，不重复新增
		List<BidPriceResult> savedItems = bidPriceResultService.getBidPriceResultList("P1", null);
		savedItems.get(0).setBidPrice(new BigDecimal("120"));
		saved.setBidPrice(new BigDecimal("120"));
		assertTrue(bidPriceResultService.saveSubBidPriceResult("P1", List.of(saved), savedItems, false));
		// Two rows, one for S1 and one for S2; the second save added none.
		assertEquals(2, new SupplierOpeningResultService().getSupplierOpeningResultListByTenderId("P1").size());
		assertEquals(0, new BigDecimal("120").compareTo(bidPriceResultService.getBidPriceResultList("P1", "P1-S1").get(0).getBidPrice()));
		assertEquals(1, bidPriceResultService.getBidPriceResultList("P1", null).size());
	}

	@Test
	void exchangeRateConvertsForeignItemsFromTheirOriginalPrice() throws Exception {
		// The existing "other" parameter lets the test check that setting exchangeRate keeps the
		// other parameters.
		TenderProjectEntity tenderProject = project("P2", "{\"other\":\"01\"}");
		// 汇率设置保存在规则参数中（同汇率设置对话框）
		ExchangeRate rate = new ExchangeRate();
		rate.getExchangeRateMap().put("USD", new BigDecimal("7"));
		ProjectRuleService projectRuleService = new ProjectRuleService();
		TenderProjectRuleEntity projectRule = projectRuleService.getProjectRule("P2");
		projectRule.setParam("exchangeRate", rate);
		// Only the params column is written back.
		assertTrue(projectRuleService.updateAssignProperty(projectRule, new String[] { "params" }));
		List<Supplier> supplierList = supplierService.getSupplierOpenBidList("P2");
		SupplierOpeningResult opened = supplierList.get(0).getSupplierOpeningResult();
		opened.setBidOpeningStatus("01");
		// Three S1 items: USD 100 and CNY 50 count toward the total, CNY 30 does not (joinTotal
		// "00").
		List<BidPriceResult> itemList = List.of(item("P2", "USD", "100", "01"), item("P2", "CNY", "50", "01"),
				item("P2", "CNY", "30", "00"));
		assertTrue(bidPriceResultService.saveSubBidPriceResult("P2", List.of(opened), itemList, false));

		// 美元没有汇率时不换算
		String message = ExchangeRateUitls.exchangeRate(tenderProject, bidPriceResultService.getBidPriceResultList("P2", null), new ExchangeRate());
		assertTrue(message.contains("USD"), message);
		assertNull(bidPriceResultService.getBidPriceResultList("P2", null).get(0).getEvaluationPrice());

		// 规则中保存的汇率读回为 ExchangeRate，原有的参数还在；投标人的评标价为计入总价的分项之和
		projectRule = projectRuleService.getProjectRule("P2");
		assertEquals("01", projectRule.getParamByKey("other"));
		ExchangeRate saved = (ExchangeRate) projectRule.getParamByKey("exchangeRate");
		// A null return means the conversion went through. With USD at 7: 100 × 7 + 50 = 750; the
		// 30 is left out.
		assertNull(ExchangeRateUitls.exchangeRate(tenderProject, bidPriceResultService.getBidPriceResultList("P2", null), saved));
		assertEquals("750.00", evaluationPrice("P2"));

		// 改汇率后再换算：从换算前的价格算起
		saved.getExchangeRateMap().put("USD", new BigDecimal("7.5"));
		assertNull(ExchangeRateUitls.exchangeRate(tenderProject, bidPriceResultService.getBidPriceResultList("P2", null), saved));
		// With USD at 7.5: 100 × 7.5 + 50 = 800. Starting from the converted 700 would have given
		// 5300, so the conversion starts again from the original price.
		assertEquals("800.00", evaluationPrice("P2"));
	}

	@Test
	void openingListIsPresetForConstructionProjectsOnly() {
		TenderProjectEntity construction = ExpertData.newProject("P3", null);
		// P3 is saved with tender type "01". P4 keeps the type given by ExpertData and gets an
		// empty table.
		construction.setTenderType("01");
		new TenderProjectService().saveOrUpdate(construction);
		ExpertData.newProject("P4", null);
		List<BidPrice> bidPriceList = BidPriceUtils.getBidPriceTable("P3", "GXJS-003");
		assertEquals(2, bidPriceList.size());
		// The codes are the table code plus a suffix: GXJS-003_1 is the first entry, which counts
		// toward the total; the second does not.
		assertEquals("GXJS-003_1", bidPriceList.get(0).getBidPriceCode());
		assertEquals("01", bidPriceList.get(0).getJoinTotal());
		assertEquals("00", bidPriceList.get(1).getJoinTotal());
		assertTrue(new BidPriceService().batchSaveResolverBidPriceTable(bidPriceList));
		assertTrue(BidPriceUtils.getBidPriceTable("P4", "GXZC-004").isEmpty());
	}

	/** 评标价的文字（元） */
	private static String evaluationPrice(String tenderId) {
		// Reads S1's opening result only, since every item belongs to S1.
		SupplierOpeningResult result = new SupplierOpeningResultService().getSupplierOpeningResult(tenderId, tenderId + "-S1");
		return result.getFormatEvaluatoinPriceByUnit("元");
	}

	/** 项目（货物）、规则（人民币，万元）与两个投标人“项目-S1”、“项目-S2” */
	private static TenderProjectEntity project(String tenderId, String params) throws Exception {
		TenderProjectEntity tenderProject = ExpertData.newProject(tenderId, null);
		// The rule id is "R" plus the tender id, so each project gets its own row. params is
		// stored as the given JSON text.
		execute("insert into tender_project_rule (id, tender_id, currency_code, currency_name, price_unit,"
				+ " eval_currency_code, params) values (?, ?, 'CNY', '人民币', '万元', 'CNY', ?)", "R" + tenderId, tenderId, params);
		List<Supplier> supplierList = new ArrayList<Supplier>();
		for (String id : new String[] { "S1", "S2" }) {
			Supplier supplier = new Supplier();
			// Supplier ids combine the tender and the short name, for example P1-S1, so they are
			// unique across tests.
			supplier.setId(tenderId + "-" + id);
			supplier.setTenderId(tenderId);
			supplier.setSupplierName(id + "（" + tenderId + "）");
			supplierList.add(supplier);
		}
		new SupplierService().batchSaveOrUpdate(supplierList, new String[] { "supplierName" });
		return tenderProject;
	}

	/** 投标人 S1 的一个分项报价（元），单位万元 */
	private static BidPriceResult item(String tenderId, String currencyCode, String price, String joinTotal) {
		BidPriceResult result = new BidPriceResult();
		result.setTenderId(tenderId);
		result.setSupplierId(tenderId + "-S1");
		// Currency plus price, for example USD100, keeps item ids distinct within each test.
		result.setBidPriceId(currencyCode + price);
		result.setCurrencyCode(currencyCode);
		result.setPriceUnit("万元");
		result.setBidPrice(new BigDecimal(price));
		result.setJoinTotal(joinTotal);
		return result;
	}

	private static void execute(String sql, Object... params) throws Exception {
		try (Connection conn = DBHelper.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				// JDBC parameters start at 1, so the array index is shifted by one.
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
		}
	}
}
