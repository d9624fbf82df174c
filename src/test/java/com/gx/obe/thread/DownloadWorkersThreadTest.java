/*
 * Checks the staff download threads for a project that exists locally only as a bare record. Both
 * the worker and the monitor thread run synchronously with one CallBack that prefixes "√" or "×"
 * to each message. The tests then read the added people through WorkerService, passing "01" for
 * workers and "00" for monitors. Downloading twice shows that existing staff are counted but not
 * added again. An id the platform does not know reports the platform's message and adds nobody.
 */
package com.gx.obe.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.TestPlatform;
import com.gx.obe.business.entity.Worker;
import com.gx.obe.components.core.Constants;
import com.gx.obe.web.entity.auth.AuthRole;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.UserService;
import com.gx.obe.web.service.WorkerService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.core.CallBack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * 工作人员、监督人员页的“下载”，及进入项目时的自动下载：从交易平台加入项目的人员
 */
public class DownloadWorkersThreadTest {

	@RegisterExtension
	static final TestPlatform platform = new TestPlatform();

	/**
	 * Shared by both tests, and holds no state between calls.
	 */
	private final WorkerService workerService = new WorkerService();

	@BeforeAll
	static void env() {
		Constants.USER = new UserService().findById("admin");
	}

	/** 平台上的项目，本地只有项目本身 */
	private static TenderProjectEntity platformProject(String id) {
		TenderProjectEntity tenderProject = new TenderProjectEntity();
		tenderProject.setId(id);
		tenderProject.setTenderName("平台项目 " + id);
		// Remote status "02" and the GX_PLATFORM server id are the same values a platform download
		// stores, as the import tests show.
		tenderProject.setRemoteStatus("02");
		tenderProject.setTransactionServerId("GX_PLATFORM");
		tenderProject.setUserId("admin");
		new TenderProjectService().saveOrUpdate(tenderProject);
		return tenderProject;
	}

	@Test
	void addsThePlatformsStaffOnceWithTheirRoles() {
		TenderProjectEntity tenderProject = platformProject("GXTP2026120002");
		List<String> lines = new ArrayList<String>();
		CallBack callBack = new CallBack() {
			@Override
			public void callBack(boolean flag, Object message) {
				lines.add((flag ? "√" : "×") + message);
			}
		};
		// Run in order on the test thread, so the worker line comes before the monitor line.
		new DownloadWorkersThread(tenderProject, callBack).run();
		new DownloadMonitorsThread(tenderProject, callBack).run();
		assertEquals(List.of("√交易平台上有2位工作人员，新加入2位。", "√交易平台上有1位监督人员，新加入1位。"), lines);

		List<Worker> workers = workerService.getWorkerList(false, "GXTP2026120002", "01");
		assertEquals(2, workers.size());
		// The first worker is 吴鹏, whose user type is "04".
		assertEquals("吴鹏", workers.get(0).getUser().getUserName());
		assertEquals("04", workers.get(0).getUser().getUserType());
		List<Worker> monitors = workerService.getWorkerList(false, "GXTP2026120002", "00");
		assertEquals(1, monitors.size());
		assertEquals("00", monitors.get(0).getMonitorType());
		// The monitor also receives the EVALUATION_MONITOR role for system type "00".
		List<AuthRole> roles = new UserService().getUserRoleList("00", monitors.get(0).getUserId(), "SYSTEM_MANAGER");
		assertEquals("EVALUATION_MONITOR", roles.get(0).getRoleCode());

		//再下载一次：已有的人员不重复加入
		lines.clear();
		new DownloadWorkersThread(tenderProject, callBack).run();
		// The platform still reports 2 workers, but 0 are new, and the local count stays at 2.
		assertEquals(List.of("√交易平台上有2位工作人员，新加入0位。"), lines);
		assertEquals(2, workerService.getWorkerList(false, "GXTP2026120002", "01").size());
	}

	@Test
	void projectUnknownToThePlatformAddsNobody() {
		TenderProjectEntity tenderProject = platformProject("GXTP-NOT-ON-PLATFORM");
		List<String> lines = new ArrayList<String>();
		new DownloadWorkersThread(tenderProject, new CallBack() {
			@Override
			public void callBack(boolean flag, Object message) {
				lines.add((flag ? "√" : "×") + message);
			}
		}).run();
		assertEquals(1, lines.size());
		assertTrue(lines.get(0).startsWith("×交易平台消息：平台上没有这个项目"), lines.get(0));
		// A null type filter returns no staff of any kind for this project.
		assertTrue(workerService.getWorkerList(false, "GXTP-NOT-ON-PLATFORM", null).isEmpty());
	}
}
