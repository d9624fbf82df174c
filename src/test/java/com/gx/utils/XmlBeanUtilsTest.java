/*
 * Checks that XML written by the expert export thread and by XmlBeanUtils.objectToElement reads
 * back into beans through XmlBeanUtils.elementToBean. The first test saves a user and an expert
 * for one tender, runs the export on the test thread, parses the written file and maps its only
 * memberInfo element back to an AuthUser. It also checks that XmlUtils.getXmlDocument returns null
 * for a missing file and for a file that is not XML. The second test writes an evaluation step
 * under a root element to a file in the product temp folder and reads it back to check string,
 * integer, decimal, null and keyed-parameter fields. Both tests rely on the environment and
 * current user prepared once in env.
 */
package com.gx.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.gx.obe.components.core.Constants;
import com.gx.obe.management.thread.ExporExpertThread;
import com.gx.obe.util.utils.XmlUtils;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.UserService;
import com.gx.obe.web.service.expert.ExpertService;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 专家的导出文件（ExporExpertThread）由“本地导入 → Xml导入”读回；评标步骤模板（导出步骤、复制到其他标段）读回为步骤
 */
public class XmlBeanUtilsTest {

	@BeforeAll
	static void env() {
		// Prepares the test environment before any service is created, then makes the admin
		// account the current user in Constants.USER for every test of the class.
		com.gx.obe.TestEnv.init();
		Constants.USER = new UserService().findById("admin");
	}

	@Test
	void exportedExpertsReadBackAsUsers() throws Exception {
		AuthUser user = new AuthUser();
		user.setId("U-LAN");
		user.setUserAccount("lanxiaoqin");
		user.setUserName("蓝晓琴");
		user.setUserIdcard("450107198203151827");
		user.setPhone("13517719082");
		// The ampersand makes the round trip also check that XML escaping is undone when the value
		// is read back.
		user.setCompany("广西华审会计师事务所 & 分所");
		user.setProfessionalTitle("高级会计师");
		new UserService().createUserInfo(user);
		Expert expert = new Expert();
		expert.setId("E-LAN");
		expert.setTenderId("T-XML");
		expert.setUserId("U-LAN");
		expert.setIsLeader("1");
		new ExpertService().saveOrUpdate(expert);
		TenderProjectEntity tenderProject = new TenderProjectEntity();
		// Only the id is set; it equals the tender id of the expert saved above, and the export is
		// expected to list exactly that one member.
		tenderProject.setId("T-XML");

		// The file sits in a folder that does not yet exist inside a fresh temp directory, so the
		// export has to create parent folders for the later read to succeed.
		String path = Files.createTempDirectory("experts").resolve("导出/专家.xml").toString();
		ExporExpertThread exporter = new ExporExpertThread(tenderProject, path, null);
		// run() is called instead of start(), so the export finishes on the test thread before the
		// file is read.
		exporter.run();

		Document doc = XmlUtils.getXmlDocument(path);
		List<Element> members = doc.getRootElement().elements("memberInfo");
		assertEquals(1, members.size());
		AuthUser read = (AuthUser) XmlBeanUtils.elementToBean(members.get(0), AuthUser.class);
		assertEquals("蓝晓琴", read.getUserName());
		assertEquals("450107198203151827", read.getUserIdcard());
		assertEquals("13517719082", read.getPhone());
		assertEquals("广西华审会计师事务所 & 分所", read.getCompany());
		assertEquals("高级会计师", read.getProfessionalTitle());
		// A specialty that was never set comes back as an empty string, not null.
		assertEquals("", read.getSpecialty());

		//没有文件、不是 Xml 的文件：读不出文档
		assertNull(XmlUtils.getXmlDocument(path + ".none"));
		File notXml = new File(path + ".txt");
		Files.writeString(notXml.toPath(), "专家");
		assertNull(XmlUtils.getXmlDocument(notXml.getPath()));
	}

	@Test
	void stepTemplateReadsBackWithItsTypes() {
		// As the assertions below show, the first argument comes back as the id, the second as the
		// step name and the last as the sort number.
		EvaluationStep step = EvaluationStep.initEvaluationStep("S1", "符合性审查", "T1", "02", 3);
		// BigDecimal.equals compares scale as well, so the value must come back as 12.50 with two
		// decimals; 12.5 would fail the later check.
		step.setScore(new BigDecimal("12.50"));
		step.setEvaluationParam("EVALUATION_TYPE", "01");

		Document document = DocumentHelper.createDocument();
		// objectToElement builds an element named evaluationStep, which is how it is found again
		// under the evaluationStepModel root.
		document.addElement("evaluationStepModel").add(XmlBeanUtils.objectToElement(step));
		String path = System.getProperty("obe.productRoot") + "/temp/T1_evaluationStep.xml";
		// createXmlFile reports success with true; the encoding is passed as a one-element array.
		assertEquals(true, XmlUtils.createXmlFile(document, path, new String[] { "UTF-8" }));

		Element element = XmlUtils.getXmlDocument(path).getRootElement().element("evaluationStep");
		EvaluationStep read = (EvaluationStep) XmlBeanUtils.elementToBean(element, EvaluationStep.class);
		assertEquals("S1", read.getId());
		assertEquals("符合性审查", read.getStepName());
		assertEquals(Integer.valueOf(3), read.getSortNo());
		assertEquals(new BigDecimal("12.50"), read.getScore());
		// A weight that was never set stays null after the round trip, unlike the unset string
		// field in the expert test, which came back empty.
		assertNull(read.getWeight());
		assertEquals("01", read.getEvaluationParamByKey("EVALUATION_TYPE"));
	}
}
