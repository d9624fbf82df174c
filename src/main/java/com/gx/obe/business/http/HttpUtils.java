/*
 * Builds trading-platform requests and sends them as POST over HttpURLConnection.
 * getProjectHttpUrl finds the tender's server, joins its address with a method path and adds the
 * tender's identifying attributes. doPost encodes those attributes as a UTF-8 form, or appends
 * them to the query when a raw body is sent, and wraps the reply in HttpResponse. Network errors,
 * malformed addresses and non-200 replies are logged and returned as a failed HttpResponse, not
 * thrown, so callers check getStatus().
 */
package com.gx.obe.business.http;

import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.TransactionServer;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.TransactionServerService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 与交易平台通信：向交易平台服务器的地址加方法路径（webservice.properties）发 POST 请求，
 * 请求属性为表单参数（UTF-8），应答为 JSON，由 HttpResponse 读取。
 */
public class HttpUtils {

	private static final Logger LOG = Logger.getLogger(HttpUtils.class);

	/** 连接超时（毫秒） */
	private static final int CONNECT_TIMEOUT = 10000;

	/** 读取超时（毫秒） */
	private static final int READ_TIMEOUT = 60000;

	/** 项目来源的交易平台服务器，没有时为 null */
	public static TransactionServer getTransactionServer(String transactionServerId) {
		// An empty id returns null without asking the service.
		if (StringUtils.isEmpty(transactionServerId)) {
			return null;
		}
		return new TransactionServerService().findById(transactionServerId);
	}

	/** 项目（标段）在其交易平台上的某个方法的请求 */
	public static HttpUrl getProjectHttpUrl(TenderProjectEntity tenderProject, String method) {
		// Takes the parent project and server from the tender itself; a tender without a server id
		// gets an address that is only the method path.
		return getProjectHttpUrl(tenderProject, tenderProject.getParentProjectEntity(),
				getTransactionServer(tenderProject.getTransactionServerId()), method);
	}

	/**
	 * 项目（标段）在交易平台上的某个方法的请求：地址为服务器地址加方法路径，
	 * 请求属性带上项目的标识：projectId（所属项目，没有时为自己）、tenderId、tenderNo、tenderNoNumber、stageId
	 */
	public static HttpUrl getProjectHttpUrl(TenderProjectEntity tenderProject, TenderProjectEntity parentProject,
			TransactionServer transactionServer, String method) {
		HttpUrl httpUrl = new HttpUrl(getMethodUrl(transactionServer, method));
		// projectId prefers the loaded parent's id, then the stored parentId, then the tender's
		// own id. So a project with neither sends its own id as both projectId and tenderId.
		String projectId = parentProject != null ? parentProject.getId() : tenderProject.getParentId();
		httpUrl.setAttribute("projectId", projectId != null ? projectId : tenderProject.getId());
		httpUrl.setAttribute("tenderId", tenderProject.getId());
		httpUrl.setAttribute("tenderNo", tenderProject.getTenderNo());
		httpUrl.setAttribute("tenderNoNumber", tenderProject.getTenderNumber());
		httpUrl.setAttribute("stageId", tenderProject.getStageId());
		return httpUrl;
	}

	/** 服务器地址加方法路径；没有服务器时只有方法路径（请求会失败） */
	public static String getMethodUrl(TransactionServer transactionServer, String method) {
		// A null server or address gives an empty base, leaving only the method path, which new
		// URL rejects for lacking a protocol.
		String address = transactionServer == null || transactionServer.getServerAddress() == null ? ""
				: transactionServer.getServerAddress().trim();
		// Exactly one slash joins the parts. For example, base "a/b" with method "/c" or "c" both
		// give "a/b/c".
		if (!address.isEmpty() && !address.endsWith("/")) {
			address += "/";
		}
		return address + (method.startsWith("/") ? method.substring(1) : method);
	}

	/** 以表单发送请求属性 */
	public static HttpResponse doPost(HttpUrl httpUrl) {
		return doPost(httpUrl, null);
	}

	/**
	 * 发送请求：body 为空时请求属性作为表单内容发送，否则发送 body（内容类型由请求头指定），请求属性加在地址后。
	 * 连接不上或服务器出错时返回 status 为 false 的应答，msg 为原因。
	 */
	public static HttpResponse doPost(HttpUrl httpUrl, String body) {
		// Attributes with null values are dropped here, so an absent tenderNo, for example, is
		// simply not sent.
		String form = encodeForm(httpUrl.getAttributes());
		String address = httpUrl.getUrl();
		// A raw body occupies the request body, so the form moves to the query string, joined with
		// & when the address already has a query.
		if (body != null && !form.isEmpty()) {
			address += (address.contains("?") ? "&" : "?") + form;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// The form content type is set only for form posts. A raw body relies on a
			// Content-Type in the headers, and headers set below can also override this one.
			if (body == null) {
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			}
			for (Map.Entry<String, String> property : httpUrl.getRequestProperties().entrySet()) {
				conn.setRequestProperty(property.getKey(), property.getValue());
			}
			// The body is written before the response is read; try-with-resources closes the
			// output stream first.
			try (OutputStream out = conn.getOutputStream()) {
				out.write((body == null ? form : body).getBytes(StandardCharsets.UTF_8));
			}
			int code = conn.getResponseCode();
			// For codes 400 and above the reply is on the error stream, where getInputStream would
			// throw instead.
			String content = read(code < 400 ? conn.getInputStream() : conn.getErrorStream());
			conn.disconnect();
			// Only exactly 200 counts as success. Any other code, including other 2xx, becomes a
			// failure, and the reply body appears only in the log.
			if (code != HttpURLConnection.HTTP_OK) {
				LOG.error("交易平台请求失败（HTTP " + code + "）：" + httpUrl + "\r\n返回：" + content);
				return HttpResponse.failure("交易平台请求失败（HTTP " + code + "）！");
			}
			return new HttpResponse(content);
		} catch (IOException | IllegalArgumentException e) {
			// A malformed address raises MalformedURLException, an IOException, so it also lands
			// here; IllegalArgumentException covers other invalid URL or header input.
			LOG.error("连接交易平台失败：" + httpUrl, e);
			return HttpResponse.failure("连接交易平台失败：" + e.getMessage());
		}
	}

	/**
	 * Joins non-null attributes as key=value pairs separated by &, with each side URL-encoded in
	 * UTF-8 (a space becomes +). No attributes give "".
	 */
	private static String encodeForm(Map<String, String> attributes) {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			if (attribute.getValue() == null) {
				continue;
			}
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(attribute.getKey(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(attribute.getValue(), StandardCharsets.UTF_8));
		}
		return form.toString();
	}

	/** 读出回应的全部内容（UTF-8），没有内容时为空串（上传文件 HttpUpload 也用） */
	static String read(InputStream in) throws IOException {
		// getErrorStream can return null when there is no body, hence the empty-string case.
		if (in == null) {
			return "";
		}
		// Closes the caller's stream once it has been read to the end.
		try (in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}
}
