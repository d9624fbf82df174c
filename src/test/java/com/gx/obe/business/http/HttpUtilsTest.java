/*
 * Tests HttpUtils against the local platform server registered by TestPlatform: a URL is built
 * from the configured platform address plus a method path from the web-service properties, POSTed,
 * and read back as an HttpResponse with status, msg, params and data arrays. It covers a login
 * with right and wrong passwords, a project request whose data holds an array, a JSON body whose
 * msg stays a string, and failure when nothing listens or the project has no platform.
 */
package com.gx.obe.business.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.TestPlatform;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.web.entity.TransactionServer;
import com.gx.obe.web.entity.tender.TenderProjectEntity;

import java.net.ServerSocket;
import java.util.Base64;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * 与交易平台通信：请求发到设置的平台地址加方法路径，应答的 status、msg、data 读得出来
 */
public class HttpUtilsTest {

	/**
	 * Static so its beforeAll runs once for the class, before any test, and points
	 * transactionServerUrl at the server's port.
	 */
	@RegisterExtension
	static final TestPlatform platform = new TestPlatform();

	private static HttpResponse login(String password) {
		TransactionServer server = HttpUtils.getTransactionServer("GX_PLATFORM");
		HttpUrl httpUrl = new HttpUrl(HttpUtils.getMethodUrl(server, PropertiesUtils.getWebserviceProperty("userLogin", "")));
		httpUrl.setAttribute("userName", "admin");
		// The password travels Base64-encoded, with its bytes taken in the platform default
		// charset.
		httpUrl.setAttribute("passWord", Base64.getEncoder().encodeToString(password.getBytes()));
		return HttpUtils.doPost(httpUrl);
	}

	@Test
	void answersStatusMsgAndParamsFromTheSetPlatform() {
		//程序用的地址来自设置，不是表中的
		assertEquals("http://127.0.0.1:" + platform.getPort() + "/",
				HttpUtils.getTransactionServer("GX_PLATFORM").getServerAddress());

		HttpResponse right = login("123456");
		assertTrue(right.getStatus());
		// Fields returned on success are read with getParam; after a failure they are absent and
		// come back null.
		assertEquals("评标中心管理员", right.getParam("realName"));

		HttpResponse wrong = login("654321");
		assertFalse(wrong.getStatus());
		assertEquals("用户名或密码错误！", wrong.getMsg());
		assertNull(wrong.getParam("realName"));
	}

	@Test
	void projectRequestCarriesTheProjectAndReadsTheDataArray() {
		TenderProjectEntity pack = new TenderProjectEntity();
		pack.setId("GXTP2026120001B01");
		pack.setParentId("GXTP2026120001");
		pack.setTransactionServerId("GX_PLATFORM");
		// The URL is built from the project's transactionServerId and carries the project's id,
		// which the server echoes in its error message below.
		HttpUrl httpUrl = HttpUtils.getProjectHttpUrl(pack, PropertiesUtils.getWebserviceProperty("downLoadExpertList", ""));
		httpUrl.setAttribute("PhaseType", pack.getPhaseType());
		HttpResponse response = HttpUtils.doPost(httpUrl);

		assertTrue(response.getStatus());
		JSONArray experts = response.getDataJSONArray("expertList");
		assertEquals(5, experts.size());
		JSONObject leader = experts.getJSONObject(0);
		assertEquals("mozhiping", leader.get("account"));
		assertEquals("01", leader.get("isLeader"));
		// A key missing from data gives null rather than an empty array.
		assertNull(response.getDataJSONArray("workerList"));

		pack.setId("GXTP-NOT-ON-PLATFORM");
		HttpResponse unknown = HttpUtils.doPost(HttpUtils.getProjectHttpUrl(pack, PropertiesUtils.getWebserviceProperty("downLoadExpertList", "")));
		assertFalse(unknown.getStatus());
		assertTrue(unknown.getMsg().contains("GXTP-NOT-ON-PLATFORM"));
	}

	@Test
	void jsonTextInDataStaysText() {
		//存证的应答 msg 是 JSON 文本，调用方按字符串读出交易哈希
		HttpUrl httpUrl = new HttpUrl("http://127.0.0.1:" + platform.getPort() + "/blockChain");
		httpUrl.setRequestProperty("Content-Type", "application/json");
		// The param field is itself JSON text, escaped inside the request body.
		HttpResponse response = HttpUtils.doPost(httpUrl, "{\"code\":\"F103\",\"param\":\"{\\\"a\\\":1}\",\"sign\":\"s\"}");
		assertTrue(response.getStatus());
		assertEquals(Boolean.TRUE, response.getParam("result"));
		// A msg holding JSON text comes back as a String, not parsed into an object.
		assertTrue(((String) response.getParam("msg")).startsWith("{\"TxHash\":\""));
	}

	@Test
	void unreachablePlatformGivesAFailedResponse() throws Exception {
		int port;
		// Binds and closes a socket on a free port, so that port most likely has no listener when
		// the request is sent.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		HttpResponse response = HttpUtils.doPost(new HttpUrl("http://127.0.0.1:" + port + "/tenderProjectInfoHS.do?userLogin"));
		assertFalse(response.getStatus());
		// A connection failure becomes a failed HttpResponse whose message starts with 连接交易平台失败,
		// instead of an exception.
		assertTrue(response.getMsg().startsWith("连接交易平台失败"), response.getMsg());

		//没有交易平台的项目（本地新建）
		TenderProjectEntity local = new TenderProjectEntity();
		local.setId("local");
		// A local project has no transactionServerId, so its request reaches no platform and also
		// comes back failed.
		assertFalse(HttpUtils.doPost(HttpUtils.getProjectHttpUrl(local, "tenderProjectInfoHS.do?getExpertList")).getStatus());
	}
}
