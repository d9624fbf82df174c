/*
 * Serves a local HTTP imitation of the trading platform. handle routes each request by path and by
 * the first query key. Project methods read the JSON files in the data folder again on every call,
 * with TODAY dates rewritten to real dates. Uploads, push logs and chain records go to the upload
 * folder. start must run before getPort can report the bound port when port 0 was passed.
 */
package stub.platform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * 替身：交易平台（电子招标投标交易平台的服务端）。真正的平台无法获得，这里只应答评标管理端调用的方法，只用 JDK，监听 127.0.0.1。
 *
 * 启动（在 /work/main 下，构建之后）：
 *   java -cp target/classes stub.platform.PlatformServer [数据目录] [端口] [上传目录]
 * 数据目录默认 stubs/platform，端口默认 1990（config.properties 的 transactionServerUrl），上传目录默认 数据目录/uploads。
 *
 * 数据目录：
 *   users.json                       平台用户 {"userList":[{"userName","passWord"（明文）,"realName","orgName","projectIds":[项目主键]}]}
 *   projects/项目目录/tenderProject.json  项目；packList.json 标段（包件）；ruleList.json 评标规则；supplierList.json 投标人；
 *                                     workerList.json 工作人员；monitorList.json 监督人员；expertList.json 评标专家（格式见 README.md）。
 *   biddingFile/标段主键/             标段（不分标段的项目为项目）的招标文件；bidFile/投标人主键/ 投标人解密后的投标文件。
 *   日期可写成 TODAY 09:30:00 或 TODAY+3 09:30:00（今天、三天后），应答时换成实际日期。
 *
 * 方法（POST 表单，UTF-8；密码 passWord 为 Base64 编码的明文）。应答 {"status":true|false,"msg":"...","data":{...}}：
 *   /                                                 连通检查
 *   tenderProjectInfoHS.do?userLogin                  userName、passWord → data {userName,realName,orgName}
 *   tenderProjectInfoHS.do?getProjectList             userName、passWord，可选 startTime、endTime（yyyy-MM-dd HH:mm:ss，按开标时间）、keyWord
 *                                                     → data {projectList:[{id,tenderNo,tenderName,tenderNumber,purchaserName,agentName,bidOpeningStartTime,packCount}]}
 *   tenderProjectInfoHS.do?getProjectInfo             userName、passWord、projectId → data {tenderProject,packList,ruleList,supplierList,workerList,monitorList,expertList}
 *   tenderProjectInfoHS.do?exportProject              同上，应答为这些 JSON 文件的 zip（.EZB 项目文件）
 *   以下按项目标识（tenderId，没有时 projectId）找到项目或标段：
 *   tenderProjectInfoHS.do?getSupplierTenderInfo      → data {supplierList}（项目时为其全部标段的投标人）
 *   tenderProjectInfoHS.do?getWorkerList              → data {workerList}
 *   tenderProjectInfoHS.do?getMonitorList             → data {monitorList}
 *   tenderProjectInfoHS.do?getExpertList              → data {expertList}
 *   tenderProjectInfoHS.do?getBiddingFile             招标文件 → data {fileList:[{fileName,fileContent（Base64）}]}：
 *                                                     biddingFile/标段主键/ 中的文件（评审指标 pszb.xml、工程量清单 bill.xml）
 *   tenderProjectInfoHS.do?getBidFile                 supplierId：投标人的投标文件 → data {fileList}（格式同上）：
 *                                                     bidFile/投标人主键/ 中的文件（带评标响应的 pszb.xml、bill.xml）
 *   tenderProjectInfoHS.do?applySubmitEvalResult      是否允许上传评标结果
 *   tenderProjectInfoHS.do?pushDateToVedioPlatForm    pushType、dateTime：记入 上传目录/标段主键/push.log
 *   uploadFileServlet                                 multipart 文件，存到 上传目录/标段主键/fileType/文件名
 *   blockChain                                        JSON {"code":"F103","param":"JSON 文本","sign":"..."}：存到 上传目录/blockchain/，记下区块高度与上链时间，
 *                                                     data {result:true,msg:"{\"TxHash\":\"param 的 SHA-256\"}"}；
 *                                                     code=F104、param {"TxHash"}：查询区块头 → data {result,msg:"{TxHash,blockHeight,blockHash,previousHash,blockTime}"}
 */
public class PlatformServer {

	private static final String LOCAL_HOST = "127.0.0.1";

	/** 项目数据的文件（不带 .json），也是 getProjectInfo 应答 data 的键 */
	private static final String[] PROJECT_FILES = { "tenderProject", "packList", "ruleList", "supplierList", "workerList",
			"monitorList", "expertList" };

	private static final Pattern TODAY = Pattern.compile("TODAY([+-]\\d+)? (\\d{2}:\\d{2}:\\d{2})");

	private final File dataFolder;

	private final File uploadFolder;

	private int port;

	private HttpServer httpServer;

	public PlatformServer(File dataFolder, int port, File uploadFolder) {
		this.dataFolder = dataFolder;
		this.port = port;
		this.uploadFolder = uploadFolder;
	}

	public static void main(String[] args) throws IOException {
		File dataFolder = new File(args.length > 0 ? args[0] : "stubs/platform");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 1990;
		File uploadFolder = args.length > 2 ? new File(args[2]) : new File(dataFolder, "uploads");
		PlatformServer server = new PlatformServer(dataFolder, port, uploadFolder);
		server.start();
		System.out.println("交易平台替身已启动：http://" + LOCAL_HOST + ":" + server.getPort() + "/，数据目录 "
				+ dataFolder.getAbsolutePath() + "，上传目录 " + uploadFolder.getAbsolutePath());
	}

	public void start() throws IOException {
		httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(LOCAL_HOST), port), 0);
		httpServer.createContext("/", this::handle);
		httpServer.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "platform-http");
			thread.setDaemon(true);
			return thread;
		}));
		httpServer.start();
		port = httpServer.getAddress().getPort();
	}

	public void stop() {
		httpServer.stop(0);
	}

	public int getPort() {
		return port;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			String method = query == null ? "" : query.split("[&=]")[0];
			if ("/".equals(path)) {
				answer(exchange, result(true, "交易平台替身", null));
			} else if ("/uploadFileServlet".equals(path)) {
				upload(exchange);
			} else if ("/blockChain".equals(path)) {
				blockChain(exchange);
			} else if ("/tenderProjectInfoHS.do".equals(path)) {
				projectMethod(exchange, method, params(exchange));
			} else {
				answer(exchange, 404, result(false, "没有这个方法：" + path, null));
			}
		} catch (RuntimeException e) {
			answer(exchange, 500, result(false, "平台处理出错：" + e.getMessage(), null));
		}
	}

	private void projectMethod(HttpExchange exchange, String method, Map<String, String> params) throws IOException {
		switch (method) {
		case "userLogin":
			userLogin(exchange, params);
			break;
		case "getProjectList":
			getProjectList(exchange, params);
			break;
		case "getProjectInfo":
		case "exportProject":
			getProjectInfo(exchange, params, "exportProject".equals(method));
			break;
		case "getSupplierTenderInfo":
			tenderList(exchange, params, "supplierList");
			break;
		case "getWorkerList":
			tenderList(exchange, params, "workerList");
			break;
		case "getMonitorList":
			tenderList(exchange, params, "monitorList");
			break;
		case "getExpertList":
			tenderList(exchange, params, "expertList");
			break;
		case "getBiddingFile":
			fileList(exchange, params, false);
			break;
		case "getBidFile":
			fileList(exchange, params, true);
			break;
		case "applySubmitEvalResult":
			applySubmitEvalResult(exchange, params);
			break;
		case "pushDateToVedioPlatForm":
			pushDate(exchange, params);
			break;
		default:
			answer(exchange, 404, result(false, "没有这个方法：" + method, null));
		}
	}

	/* ---------------- 用户与项目 ---------------- */

	private void userLogin(HttpExchange exchange, Map<String, String> params) throws IOException {
		Map<String, Object> user = login(params);
		if (user == null) {
			answer(exchange, result(false, "用户名或密码错误！", null));
			return;
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("userName", user.get("userName"));
		data.put("realName", user.get("realName"));
		data.put("orgName", user.get("orgName"));
		answer(exchange, result(true, "登录成功", data));
	}

	private void getProjectList(HttpExchange exchange, Map<String, String> params) throws IOException {
		Map<String, Object> user = login(params);
		if (user == null) {
			answer(exchange, result(false, "用户名或密码错误！", null));
			return;
		}
		String startTime = params.getOrDefault("startTime", "");
		String endTime = params.getOrDefault("endTime", "");
		String keyWord = params.getOrDefault("keyWord", "");
		List<Object> projectList = new ArrayList<Object>();
		for (Object projectId : list(user.get("projectIds"))) {
			Map<String, Object> project = loadProject(String.valueOf(projectId));
			if (project == null) {
				continue;
			}
			Map<String, Object> tender = map(project.get("tenderProject"));
			String openTime = bidOpeningStartTime(project);
			String text = tender.get("tenderNo") + " " + tender.get("tenderName");
			if ((!startTime.isEmpty() && openTime.compareTo(startTime) < 0)
					|| (!endTime.isEmpty() && openTime.compareTo(endTime) > 0) || !text.contains(keyWord)) {
				continue;
			}
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			for (String key : new String[] { "id", "tenderNo", "tenderName", "tenderNumber", "purchaserName",
					"agentName" }) {
				item.put(key, tender.get(key));
			}
			item.put("bidOpeningStartTime", openTime);
			item.put("packCount", list(project.get("packList")).size());
			projectList.add(item);
		}
		projectList.sort((a, b) -> String.valueOf(map(b).get("bidOpeningStartTime"))
				.compareTo(String.valueOf(map(a).get("bidOpeningStartTime"))));
		answerList(exchange, "projectList", projectList, "共 " + projectList.size() + " 个项目");
	}

	private void getProjectInfo(HttpExchange exchange, Map<String, String> params, boolean zip) throws IOException {
		Map<String, Object> user = login(params);
		if (user == null) {
			answer(exchange, result(false, "用户名或密码错误！", null));
			return;
		}
		String projectId = params.getOrDefault("projectId", "");
		Map<String, Object> project = list(user.get("projectIds")).contains(projectId) ? loadProject(projectId) : null;
		if (project == null) {
			answer(exchange, result(false, "平台上没有您的这个项目：" + projectId, null));
			return;
		}
		if (!zip) {
			answer(exchange, result(true, "ok", project));
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
			for (Map.Entry<String, Object> file : project.entrySet()) {
				out.putNextEntry(new ZipEntry(file.getKey() + ".json"));
				out.write(Json.write(file.getValue()).getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + projectId + ".EZB\"");
		exchange.sendResponseHeaders(200, bytes.size());
		try (OutputStream out = exchange.getResponseBody()) {
			bytes.writeTo(out);
		}
	}

	/** 项目或标段的某类数据：项目时为其本身与全部标段的 */
	private void tenderList(HttpExchange exchange, Map<String, String> params, String file) throws IOException {
		String tenderId = tenderId(params);
		Map<String, Object> project = findProject(exchange, tenderId);
		if (project == null) {
			return;
		}
		boolean wholeProject = tenderId.equals(map(project.get("tenderProject")).get("id"));
		List<Object> items = new ArrayList<Object>();
		for (Object item : list(project.get(file))) {
			Object itemTenderId = map(item).get("tenderId");
			if (tenderId.equals(itemTenderId) || (wholeProject && isPackage(project, itemTenderId))) {
				items.add(item);
			}
		}
		answerList(exchange, file, items, "共 " + items.size() + " 条");
	}

	/** 标段的招标文件，或其一个投标人（supplierId）的投标文件：文件夹中的各文件，内容为 Base64 */
	private void fileList(HttpExchange exchange, Map<String, String> params, boolean bidFile) throws IOException {
		String tenderId = tenderId(params);
		Map<String, Object> project = findProject(exchange, tenderId);
		if (project == null) {
			return;
		}
		File folder = new File(dataFolder, "biddingFile/" + safeName(tenderId));
		if (bidFile) {
			String supplierId = params.getOrDefault("supplierId", "");
			boolean isSupplier = false;
			for (Object supplier : list(project.get("supplierList"))) {
				isSupplier |= supplierId.equals(map(supplier).get("id")) && tenderId.equals(map(supplier).get("tenderId"));
			}
			if (!isSupplier) {
				answer(exchange, result(false, "该项目（标段）没有这个投标人：" + supplierId, null));
				return;
			}
			folder = new File(dataFolder, "bidFile/" + safeName(supplierId));
		}
		File[] files = folder.listFiles(File::isFile);
		if (files == null || files.length == 0) {
			answer(exchange, result(false, bidFile ? "该投标人没有投标文件！" : "该项目（标段）没有招标文件！", null));
			return;
		}
		java.util.Arrays.sort(files);
		List<Object> fileList = new ArrayList<Object>();
		for (File file : files) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("fileName", file.getName());
			item.put("fileContent", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
			fileList.add(item);
		}
		answerList(exchange, "fileList", fileList, "共 " + fileList.size() + " 个文件");
	}

	private void applySubmitEvalResult(HttpExchange exchange, Map<String, String> params) throws IOException {
		String tenderId = tenderId(params);
		if (findProject(exchange, tenderId) == null) {
			return;
		}
		answer(exchange, result(true, "允许上传评标结果", null));
	}

	private void pushDate(HttpExchange exchange, Map<String, String> params) throws IOException {
		String tenderId = tenderId(params);
		if (findProject(exchange, tenderId) == null) {
			return;
		}
		File log = new File(uploadFolder, safeName(tenderId) + "/push.log");
		log.getParentFile().mkdirs();
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(log, true), StandardCharsets.UTF_8)) {
			writer.write(LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + "\tpushType="
					+ params.getOrDefault("pushType", "") + "\tdateTime=" + params.getOrDefault("dateTime", "") + "\n");
		}
		answer(exchange, result(true, "推送成功", null));
	}

	/* ---------------- 上传与存证 ---------------- */

	/** multipart/form-data 上传：文件存到 上传目录/标段主键/fileType/文件名 */
	private void upload(HttpExchange exchange) throws IOException {
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		Map<String, String> params = new HashMap<String, String>();
		parseForm(exchange.getRequestURI().getRawQuery(), params);
		byte[] body = readBody(exchange);
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (b < 0) {
			answer(exchange, result(false, "不是 multipart/form-data 上传", null));
			return;
		}
		byte[] boundary = ("--" + contentType.substring(b + "boundary=".length()).replace("\"", ""))
				.getBytes(StandardCharsets.ISO_8859_1);
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		int start = indexOf(body, boundary, 0);
		while (start >= 0) {
			int headerStart = start + boundary.length + 2;
			int next = indexOf(body, boundary, headerStart);
			if (next < 0) {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
			String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
			byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
			String name = attribute(headers, "name");
			String fileName = attribute(headers, "filename");
			if (fileName != null) {
				files.put(fileName, content);
			} else if (name != null) {
				params.put(name, new String(content, StandardCharsets.UTF_8));
			}
			start = next;
		}
		String tenderId = tenderId(params);
		if (findProject(exchange, tenderId) == null) {
			return;
		}
		if (files.isEmpty()) {
			answer(exchange, result(false, "没有上传文件", null));
			return;
		}
		File folder = new File(uploadFolder, safeName(tenderId) + "/" + safeName(params.getOrDefault("fileType", "file")));
		folder.mkdirs();
		List<Object> saved = new ArrayList<Object>();
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			Files.write(new File(folder, safeName(new File(file.getKey()).getName())).toPath(), file.getValue());
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("fileName", file.getKey());
			item.put("fileSize", file.getValue().length);
			saved.add(item);
		}
		answerList(exchange, "fileList", saved, "上传成功");
	}

	/** 存证上链：记下 param，交易哈希为其 SHA-256 */
	private void blockChain(HttpExchange exchange) throws IOException {
		Map<String, Object> request;
		try {
			request = map(Json.parse(new String(readBody(exchange), StandardCharsets.UTF_8)));
		} catch (IllegalArgumentException e) {
			answer(exchange, result(false, "请求不是 JSON：" + e.getMessage(), null));
			return;
		}
		Object param = request.get("param");
		if ("F104".equals(request.get("code")) && param instanceof String) {
			queryBlock(exchange, String.valueOf(map(Json.parse((String) param)).get("TxHash")));
			return;
		}
		if (!"F103".equals(request.get("code")) || !(param instanceof String) || ((String) param).isEmpty()) {
			answer(exchange, result(false, "缺少 code=F103 或 param", null));
			return;
		}
		String txHash = sha256((String) param);
		File file = new File(uploadFolder, "blockchain/" + txHash + ".json");
		file.getParentFile().mkdirs();
		String[] blocks = file.getParentFile().list();
		int count = blocks == null ? 0 : blocks.length;
		// Height here is the count of files already in the blockchain folder, plus one for a hash
		// not yet stored, so each transaction gets its own height. With no files, the first new
		// param gets height 1 and a second one height 2. Storing the first param again counts its
		// own file and gets 2. On a chain, heights number blocks in sequence, and one block can
		// hold many transactions.
		request.put("blockHeight", file.exists() ? count : count + 1);
		request.put("blockTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		Files.write(file.toPath(), Json.write(request).getBytes(StandardCharsets.UTF_8));
		Map<String, Object> tx = new LinkedHashMap<String, Object>();
		tx.put("TxHash", txHash);
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("result", true);
		data.put("msg", Json.write(tx));
		answer(exchange, result(true, "存证成功", data));
	}

	/** 查询交易所在区块的区块头：data {result, msg:"{TxHash,blockHeight,blockHash,previousHash,blockTime}"}，没有这笔交易时 result 为 false */
	private void queryBlock(HttpExchange exchange, String txHash) throws IOException {
		File file = new File(uploadFolder, "blockchain/" + safeName(txHash) + ".json");
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		if (!file.isFile()) {
			data.put("result", false);
			data.put("msg", "链上没有这笔交易：" + txHash);
			answer(exchange, result(true, "查询完成", data));
			return;
		}
		Map<String, Object> stored = map(Json.parse(Files.readString(file.toPath(), StandardCharsets.UTF_8)));
		Object height = stored.get("blockHeight");
		Map<String, Object> block = new LinkedHashMap<String, Object>();
		block.put("TxHash", txHash);
		block.put("blockHeight", height);
		// Both hashes are SHA-256 of strings built from the height and hash. So previousHash at
		// height 2 is the hash of "block2", not the blockHash stored at height 1, whereas on a
		// chain previousHash is the preceding block's hash.
		block.put("blockHash", sha256("block" + height + txHash));
		block.put("previousHash", sha256("block" + height));
		block.put("blockTime", stored.get("blockTime"));
		data.put("result", true);
		data.put("msg", Json.write(block));
		answer(exchange, result(true, "查询完成", data));
	}

	/* ---------------- 数据 ---------------- */

	/** 用户名与密码（Base64）相符的平台用户，否则 null */
	private Map<String, Object> login(Map<String, String> params) {
		String userName = params.get("userName");
		String password;
		try {
			password = new String(Base64.getDecoder().decode(params.getOrDefault("passWord", "")), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		for (Object user : list(map(readJson(new File(dataFolder, "users.json"))).get("userList"))) {
			if (map(user).get("userName").equals(userName) && map(user).get("passWord").equals(password)) {
				return map(user);
			}
		}
		return null;
	}

	/** 项目的全部数据（键为文件名），没有时 null */
	private Map<String, Object> loadProject(String projectId) {
		File[] folders = new File(dataFolder, "projects").listFiles(File::isDirectory);
		if (folders == null) {
			return null;
		}
		for (File folder : folders) {
			Object tender = readJson(new File(folder, "tenderProject.json"));
			if (tender != null && projectId.equals(map(tender).get("id"))) {
				Map<String, Object> project = new LinkedHashMap<String, Object>();
				for (String name : PROJECT_FILES) {
					Object value = readJson(new File(folder, name + ".json"));
					project.put(name, value != null ? value : "tenderProject".equals(name) ? null : new ArrayList<Object>());
				}
				return project;
			}
		}
		return null;
	}

	/** 主键为 tenderId 的项目，或含该标段的项目；没有时应答失败并返回 null */
	private Map<String, Object> findProject(HttpExchange exchange, String tenderId) throws IOException {
		File[] folders = tenderId == null ? null : new File(dataFolder, "projects").listFiles(File::isDirectory);
		for (File folder : folders == null ? new File[0] : folders) {
			Object tender = readJson(new File(folder, "tenderProject.json"));
			if (tender == null) {
				continue;
			}
			String projectId = String.valueOf(map(tender).get("id"));
			Map<String, Object> project = loadProject(projectId);
			if (tenderId.equals(projectId) || isPackage(project, tenderId)) {
				return project;
			}
		}
		answer(exchange, result(false, "平台上没有这个项目（标段）：" + tenderId, null));
		return null;
	}

	private static boolean isPackage(Map<String, Object> project, Object tenderId) {
		for (Object pack : list(project.get("packList"))) {
			if (map(pack).get("id").equals(tenderId)) {
				return true;
			}
		}
		return false;
	}

	/** 项目的开标时间：项目或其第一个标段的评标规则中最早的 */
	private static String bidOpeningStartTime(Map<String, Object> project) {
		String time = "";
		for (Object rule : list(project.get("ruleList"))) {
			Object open = map(rule).get("bidOpeningStartTime");
			if (open != null && (time.isEmpty() || open.toString().compareTo(time) < 0)) {
				time = open.toString();
			}
		}
		return time;
	}

	private static String tenderId(Map<String, String> params) {
		String tenderId = params.get("tenderId");
		return tenderId != null && !tenderId.isEmpty() ? tenderId : params.get("projectId");
	}

	/** 读 JSON 文件，日期中的 TODAY 换成实际日期；文件不存在时 null */
	private static Object readJson(File file) {
		if (!file.isFile()) {
			return null;
		}
		try {
			return resolveDates(Json.parse(Files.readString(file.toPath(), StandardCharsets.UTF_8)));
		} catch (IOException e) {
			throw new IllegalStateException("读取失败：" + file, e);
		}
	}

	private static Object resolveDates(Object value) {
		if (value instanceof Map<?, ?> map) {
			Map<String, Object> resolved = new LinkedHashMap<String, Object>();
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				resolved.put(String.valueOf(entry.getKey()), resolveDates(entry.getValue()));
			}
			return resolved;
		}
		if (value instanceof List<?> list) {
			List<Object> resolved = new ArrayList<Object>();
			for (Object item : list) {
				resolved.add(resolveDates(item));
			}
			return resolved;
		}
		if (value instanceof String text) {
			Matcher matcher = TODAY.matcher(text);
			if (matcher.matches()) {
				int days = matcher.group(1) == null ? 0 : Integer.parseInt(matcher.group(1));
				return LocalDate.now().plusDays(days) + " " + matcher.group(2);
			}
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object value) {
		return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<String, Object>();
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Object value) {
		return value instanceof List ? (List<Object>) value : new ArrayList<Object>();
	}

	/* ---------------- HTTP ---------------- */

	/** 应答成功，data 中只有一个列表 {key: list} */
	private static void answerList(HttpExchange exchange, String key, List<Object> list, String msg) throws IOException {
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put(key, list);
		answer(exchange, result(true, msg, data));
	}

	private static Map<String, Object> result(boolean status, String msg, Map<String, Object> data) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("status", status);
		result.put("msg", msg);
		if (data != null) {
			result.put("data", data);
		}
		return result;
	}

	/** 查询串与表单（application/x-www-form-urlencoded）中的参数（评标服务端的替身 ObeServer 也用） */
	public static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		parseForm(exchange.getRequestURI().getRawQuery(), params);
		parseForm(new String(readBody(exchange), StandardCharsets.UTF_8), params);
		return params;
	}

	private static void parseForm(String form, Map<String, String> params) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private static byte[] readBody(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			return in.readAllBytes();
		}
	}

	private static void answer(HttpExchange exchange, Map<String, Object> result) throws IOException {
		answer(exchange, 200, result);
	}

	private static void answer(HttpExchange exchange, int code, Map<String, Object> result) throws IOException {
		byte[] bytes = Json.write(result).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** Content-Disposition 中的 name="..."、filename="..." */
	private static String attribute(String headers, String name) {
		Matcher matcher = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
		return matcher.find() ? matcher.group(1) : null;
	}

	/** 用作文件名：去掉路径分隔符等 */
	private static String safeName(String name) {
		return name.replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	private static String sha256(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
