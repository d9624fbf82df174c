/*
 * Runs the expert-export thread for a project with two experts and checks both the progress
 * messages sent through the CallBack and the XML file written. export() starts the thread and
 * blocks on a latch that after() releases, so the file is complete before dom4j parses it. The
 * test then checks the root name, the count of memberInfo elements, each field for the leader, and
 * an empty org name for the expert with no company.
 */
package com.gx.obe.management.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.management.ExpertData;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.UserService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.swt.core.CallBack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 导出专家：项目（标段）的专家写成 Xml 文件（downWorkGmember/memberInfo）
 */
public class ExporExpertThreadTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	/** 运行导出线程到结束，返回它报出的消息 */
	private static List<String> export(TenderProjectEntity tenderProject, File file) throws InterruptedException {
		// Synchronized because callBackString runs on the export thread while the test thread
		// reads the list afterwards.
		final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
		// A count of one, released by after() when the thread finishes.
		final CountDownLatch done = new CountDownLatch(1);
		new ExporExpertThread(tenderProject, file.getPath(), new CallBack() {
			@Override
			public void callBackString(String message) {
				messages.add(message);
			}

			@Override
			public void after() {
				done.countDown();
			}
		}).start();
		// await returns false on timeout, so a thread that never finishes fails here instead of
		// hanging the run.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return messages;
	}

	@Test
	void writesTheExpertsOfThePackageToXml() throws Exception {
		TenderProjectEntity tenderProject = ExpertData.newProject("EP-01", null);
		ExpertData.addExpert("EP-01", "ep01a", "莫志平", "mozhiping", 6, "1");
		ExpertData.addExpert("EP-01", "ep01b", "覃丽华", "qinlihua", 2, "0");
		UserService userService = new UserService();
		AuthUser user = userService.findById("ep01a");
		user.setProfessionalTitle("主任医师");
		user.setSpecialty("超声医学");
		user.setCompany("广西医科大学第一附属医院");
		user.setPhone("13907716688");
		user.setUserIdcard("450103196805143013");
		// Only the listed properties are written, so the rest of the user row stays as ExpertData
		// created it.
		userService.updateAssignProperty(user, new String[] { "professionalTitle", "specialty", "company", "phone", "userIdcard" });
		// A fresh temporary directory ensures no file from an earlier run is parsed.
		File file = new File(Files.createTempDirectory("expert-export").toFile(), "专家.xml");

		List<String> messages = export(tenderProject, file);
		// One message per expert in order, then the success message, then the end message.
		assertEquals(List.of("正在创建【莫志平】专家标签...", "正在创建【覃丽华】专家标签...", "√导出专家成功！", "导出专家结束！"), messages);
		Document doc = new SAXReader().read(file);
		Element root = doc.getRootElement();
		assertEquals("downWorkGmember", root.getName());
		List<Element> members = root.elements("memberInfo");
		assertEquals(2, members.size());
		Element leader = members.get(0);
		assertEquals("莫志平", leader.elementText("workgmName"));
		assertEquals("主任医师", leader.elementText("workgmDuty"));
		assertEquals("超声医学", leader.elementText("workgmSpeciality"));
		assertEquals("13907716688", leader.elementText("workgmLinkerPhone"));
		assertEquals("广西医科大学第一附属医院", leader.elementText("workgmOrgName"));
		assertEquals("1", leader.elementText("isLeader"));
		assertEquals("01", leader.elementText("isAmount"));
		assertEquals("450103196805143013", leader.elementText("idCard"));
		assertEquals("覃丽华", members.get(1).elementText("workgmName"));
		// dom4j's elementText returns null for a missing element. An empty string therefore shows
		// the element was written with no value.
		assertEquals("", members.get(1).elementText("workgmOrgName"));
	}
}
