/*
 * Turns a bidder's response XML into a flat list of SupplierEvaluationFactor rows. Each child of
 * the root holds factor elements, and each factor, with any nested under childFactorList, is
 * visited depth first. Only a factor that has a response element produces a row, which holds its
 * opinion and its responseItem entries.
 */
package com.gx.utils;

import com.gx.obe.business.entity.EvaluationFactorItem;
import com.gx.obe.business.entity.SupplierEvaluationFactor;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.util.utils.UuidUtils;
import com.gx.obe.web.entity.tender.TenderProjectEntity;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 解析投标人的评标响应文件（投标文件中的 pszb.xml）：格式同评审指标文件（见 ParsingXmlUtils），
 * 投标人响应了的指标（factor）下另有 response：opinion（响应说明）与若干 responseItem（itemName、itemContent、pageNumber）
 */
public class ParsingSupplierResponseXmlUtils {

	/**
	 * 解析评标响应
	 * @param factorDoc 评标响应文件
	 * @param tenderProjectEntity 项目（标段）
	 * @return 各指标的响应（带响应项），指标编码同评审指标的编码
	 */
	public static List<SupplierEvaluationFactor> parsingEvaluationFactorXML(Document factorDoc,
			TenderProjectEntity tenderProjectEntity) {
		List<SupplierEvaluationFactor> factorList = new ArrayList<SupplierEvaluationFactor>();
		// 各类指标：complianceFactors、scoreFactors、priceFactors
		for (Element factorsElement : factorDoc.getRootElement().elements()) {
			addResponseFactors(factorList, factorsElement.elements("factor"), tenderProjectEntity.getId());
		}
		return factorList;
	}

	/** 把指标及其下级指标中的响应加入 factorList */
	private static void addResponseFactors(List<SupplierEvaluationFactor> factorList, List<Element> factorElements,
			String tenderId) {
		for (Element element : factorElements) {
			Element responseElement = element.element("response");
			// A factor without a response adds no row, but its child factors are still searched
			// below.
			if (responseElement != null) {
				SupplierEvaluationFactor factor = new SupplierEvaluationFactor();
				factor.setId(UuidUtils.getUUID());
				factor.setTenderId(tenderId);
				String factorCode = element.elementTextTrim("code");
				// When code is missing or empty the id element is used; elementTextTrim returns
				// null for an absent child.
				factor.setFactorCode(StringUtils.isNotEmpty(factorCode) ? factorCode : element.elementTextTrim("id"));
				factor.setFactorName(element.elementTextTrim("name"));
				factor.setOpinion(responseElement.elementTextTrim("opinion"));
				// Rows are numbered by position in the flat list, so a parent comes before its
				// children: parent 1, its first child 2, and the next top-level factor after all
				// of them.
				factor.setSortNo(factorList.size() + 1);
				for (Element itemElement : responseElement.elements("responseItem")) {
					EvaluationFactorItem item = new EvaluationFactorItem();
					item.setId(UuidUtils.getUUID());
					item.setItemName(itemElement.elementTextTrim("itemName"));
					item.setItemContent(itemElement.elementTextTrim("itemContent"));
					item.setPageNumber(itemElement.elementTextTrim("pageNumber"));
					// Items are appended to the factor's own list, which must already exist on a
					// new factor; the numbering restarts at 1 for each factor.
					item.setSortNo(factor.getEvaluationFactorItemList().size() + 1);
					factor.getEvaluationFactorItemList().add(item);
				}
				factorList.add(factor);
			}
			Element childFactorList = element.element("childFactorList");
			if (childFactorList != null) {
				addResponseFactors(factorList, childFactorList.elements("factor"), tenderId);
			}
		}
	}
}
