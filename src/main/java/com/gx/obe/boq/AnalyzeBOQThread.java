/*
 * Parses one bill-of-quantities XML file into a flat list of ConstructProjectDetail rows. run()
 * calls the listener's analyzeBefore, parses, then calls analyzeAfter with the result. Only a
 * successful, uncancelled parse is handed to the listener's save(this). saveConstructProjectDetail
 * does the batch save and reports through saveBefore and saveAfter. The tree is walked
 * depth-first, so each row gets its parent's id, its node type and a running sort number. The
 * volatile cancel flag can be set from another thread; it stops the walk and blocks both the save
 * hand-off and the save itself.
 */
package com.gx.obe.boq;

import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.UuidUtils;
import com.gx.obe.util.utils.XmlUtils;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.boq.ConstructProjectDetail;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.boq.ConstructProjectService;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 解析一份工程量清单文件（招标文件或一个投标人的 bill.xml）的任务：解析成功后经监听交去保存。
 * 清单文件：根元素 constructProject（工程项目），其下 unitProject（单位工程）、division（分部工程）、item（清单项），
 * 各节点有 code、name、totalPrice，清单项另有 feature（项目特征）、unit、quantity、unitPrice
 */
public class AnalyzeBOQThread implements Runnable {

	/** 清单节点的元素名，下标即节点类型（00 工程项目，01 单位工程，02 分部工程，03 清单项） */
	private static final String[] NODE_ELEMENTS = { "constructProject", "unitProject", "division", "item" };

	private ConstructProjectService constructProjectService = new ConstructProjectService();

	private TenderProjectEntity tenderProject;

	/** 投标人，招标文件的清单为 null */
	private Supplier supplier;

	/** 清单文件路径 */
	private String appendixPath;

	private AnalyzeBOQListener analyzeBOQListener;

	/** 解析出的清单节点 */
	private List<ConstructProjectDetail> detailList = new ArrayList<ConstructProjectDetail>();

	/** 已取消 */
	private volatile boolean cancel;

	public AnalyzeBOQThread(TenderProjectEntity tenderProject, Supplier supplier, String appendixPath,
			AnalyzeBOQListener analyzeBOQListener) {
		this.tenderProject = tenderProject;
		this.supplier = supplier;
		this.appendixPath = appendixPath;
		this.analyzeBOQListener = analyzeBOQListener;
	}

	@Override
	public void run() {
		analyzeBOQListener.analyzeBefore();
		boolean isSuccess = analyze();
		analyzeBOQListener.analyzeAfter(isSuccess);
		// Checked again because cancel can be set after analyze has already returned true.
		if (isSuccess && !cancel) {
			analyzeBOQListener.save(this);
		}
	}

	/** 解析清单文件，不是清单文件时为 false */
	private boolean analyze() {
		// Cleared so a rerun does not append to the previous result, and so sort numbers restart
		// at 1.
		detailList.clear();
		Document document = XmlUtils.getXmlDocument(appendixPath);
		// A null document or a root other than constructProject means the file is not a bill.
		// Nothing is added and the task reports failure.
		if (document == null || !NODE_ELEMENTS[0].equals(document.getRootElement().getName())) {
			return false;
		}
		addDetail(document.getRootElement(), null, 0);
		// A cancel during the walk leaves a partial list; returning false keeps that list from
		// being saved.
		return !cancel;
	}

	/** 把清单节点及其下级节点加入解析结果 */
	private void addDetail(Element element, String parentId, int nodeType) {
		// Once cancelled, this check ends the recursion at every level, so remaining siblings are
		// skipped too.
		if (cancel) {
			return;
		}
		ConstructProjectDetail detail = new ConstructProjectDetail();
		detail.setId(UuidUtils.getUUID());
		detail.setTenderId(tenderProject.getId());
		detail.setSupplierId(supplier == null ? null : supplier.getId());
		detail.setParentId(parentId);
		// Node type is the depth index with a leading zero. For example, a division at index 2
		// gives "02".
		detail.setNodeType("0" + nodeType);
		detail.setCode(element.elementTextTrim("code"));
		detail.setName(element.elementTextTrim("name"));
		detail.setFeature(element.elementTextTrim("feature"));
		detail.setUnit(element.elementTextTrim("unit"));
		// elementTextTrim gives null for a child element the node lacks, such as quantity on a
		// division.
		detail.setQuantity(ObjectUtils.getObjBigDecimal(element.elementTextTrim("quantity")));
		detail.setUnitPrice(ObjectUtils.getObjBigDecimal(element.elementTextTrim("unitPrice")));
		detail.setTotalPrice(ObjectUtils.getObjBigDecimal(element.elementTextTrim("totalPrice")));
		// The sort number is the position in the whole flattened list, not among siblings. For
		// example: root 1, first unit project 2, its first division 3.
		detail.setSortNo(detailList.size() + 1);
		detailList.add(detail);
		// Children of every deeper type are searched, so an item placed directly under the root or
		// a unit project is still picked up and typed by its own element name. All children of one
		// type are visited before the next type.
		for (int childType = nodeType + 1; childType < NODE_ELEMENTS.length; childType++) {
			for (Element child : element.elements(NODE_ELEMENTS[childType])) {
				addDetail(child, detail.getId(), childType);
			}
		}
	}

	/** 保存解析出的清单内容 */
	public void saveConstructProjectDetail() {
		if (cancel) {
			return;
		}
		analyzeBOQListener.saveBefore();
		// Success means the service reports exactly as many saved rows as were parsed; a partial
		// save reports false.
		int count = constructProjectService.batchSave(detailList);
		analyzeBOQListener.saveAfter(count == detailList.size());
	}

	/** 清空解析的内容（含已保存的） */
	public void clearData() {
		// Clears the in-memory list and deletes the stored rows for this tender and supplier. The
		// supplier id is null for the tender document's own bill.
		detailList.clear();
		constructProjectService.deleteConstructProjectDetail(tenderProject.getId(),
				supplier == null ? null : supplier.getId());
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
