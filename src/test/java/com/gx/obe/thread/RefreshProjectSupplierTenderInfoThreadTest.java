/*
 * Checks the thread that fetches missing bid information when a project is entered. A helper runs
 * it synchronously with a ProgressMessageAdapter. The adapter records each message and then
 * appends "finish true" or "finish false". A platform project with one empty package gets its
 * suppliers and the bid-info flag. A project marked local gets only an explanatory message and a
 * failed finish.
 */
package com.gx.obe.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.TestPlatform;
import com.gx.obe.listener.ProgressMessageAdapter;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.SupplierService;
import com.gx.obe.web.service.TenderProjectService;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * 进入项目时，还没有投标信息的从交易平台获取
 */
public class RefreshProjectSupplierTenderInfoThreadTest {

	@RegisterExtension
	static final TestPlatform platform = new TestPlatform();

	private final TenderProjectService tenderProjectService = new TenderProjectService();

	/**
	 * Collects messages in order, so the finish line is always last.
	 */
	private static List<String> refresh(TenderProjectEntity tenderProject) {
		final List<String> messages = new ArrayList<String>();
		new RefreshProjectSupplierTenderInfoThread(tenderProject, new ProgressMessageAdapter() {
			@Override
			public void showMessage(String message) {
				messages.add(message);
			}

			@Override
			public void finish(boolean success) {
				messages.add("finish " + success);
			}
		}).run();
		return messages;
	}

	@Test
	void projectWithoutBidInfoGetsItsPackagesSuppliers() {
		// Only the project and one package are stored locally, with no suppliers, so the bid-info
		// flag starts false.
		TenderProjectEntity project = new TenderProjectEntity();
		project.setId("GXTP2026120001");
		project.setIsPack("01");
		project.setTransactionServerId("GX_PLATFORM");
		tenderProjectService.saveOrUpdate(project);
		TenderProjectEntity pack = new TenderProjectEntity();
		pack.setId("GXTP2026120001B02");
		pack.setParentId("GXTP2026120001");
		tenderProjectService.saveOrUpdate(pack);
		assertFalse(tenderProjectService.isGetLatestBidinfo("GXTP2026120001"));

		List<String> messages = refresh(project);
		// A successful fetch ends with "finish true" and sets the flag.
		assertEquals("finish true", messages.get(messages.size() - 1));
		assertTrue(tenderProjectService.isGetLatestBidinfo("GXTP2026120001"));
		// The supplier belongs to package B02, which was created locally without suppliers.
		assertEquals("桂林恒生医疗设备有限公司", new SupplierService().findById("GXTP2026120001B02S03").getSupplierName());
	}

	@Test
	void localProjectHasNothingToFetch() {
		TenderProjectEntity local = new TenderProjectEntity();
		local.setId("LOCAL0001");
		// Remote status "01" with no server id marks the project as local, so nothing is fetched
		// and the flag stays false.
		local.setRemoteStatus("01");
		tenderProjectService.saveOrUpdate(local);
		List<String> messages = refresh(local);
		assertEquals(List.of("本项目不是从交易平台下载的，没有投标信息可获取。", "finish false"), messages);
		assertFalse(tenderProjectService.isGetLatestBidinfo("LOCAL0001"));
	}
}
