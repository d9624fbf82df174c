/*
 * run picks a mode by how the object was built. A non-null file is read with readProjectFile;
 * otherwise each id in projectIds is fetched by downloadProject. Both sources produce the same map
 * from part name to parsed JSON, which goes to importProject. importProject saves the project and
 * its packs first, then rules, suppliers and persons, counting full imports in importCount.
 * after() runs in a finally block, so the callback is released even when an unchecked exception
 * escapes, and getImportCount is final only once run has returned.
 */
package com.gx.obe.thread;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gx.obe.business.http.HttpResponse;
import com.gx.obe.business.http.HttpUrl;
import com.gx.obe.business.http.HttpUtils;
import com.gx.obe.components.core.Constants;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.TransactionServer;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.utils.ActionLogUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.utils.MessageCallBack;

/**
 * 导入招标项目：从交易平台下载（getProjectInfo），或导入 .EZB 项目文件。
 *
 * 一个项目的数据是以下几份 JSON（名称即文件名，不带 .json）：
 *   tenderProject  项目：TenderProjectEntity 的字段（id、tenderNo、tenderName、tenderNumber、stageId、tenderType、
 *                  tenderMethod、phaseType、isPack、purchaserName、agentName、managerName、bidPriceLimit，
 *                  bidMeeting、evaluationMeeting 开标、评标视频会议室：房间号_密码）
 *   packList       标段（包件）数组，字段同上，parentId 为项目的 id；不分标段的项目为空数组
 *   ruleList       评标规则数组：TenderProjectRuleEntity 的字段（tenderId 为项目或标段的 id，bidOpeningStartTime、
 *                  bidEvaluationStartTime 为 yyyy-MM-dd HH:mm:ss，bidOpeningStage、evalMethodType、evalMethodName、
 *                  evalWay、currencyCode、currencyName、priceUnit）
 *   supplierList   投标人数组：Supplier 的字段，tenderId 为标段（不分标段时为项目）的 id
 *   workerList、monitorList、expertList  工作人员、监督人员、评标专家数组（人员格式见 PlatformDataSaver），各带 tenderId
 * 下载时交易平台应答的 data 以这些名称为键；.EZB 文件是这些 JSON 文件（名称.json，UTF-8）的 zip 包，放在包的根目录，
 * 人员文件可以没有。
 *
 * 项目与标段保留平台的主键：已有的只更新平台上的属性，本地的状态不变。下载的项目来源为全流程（02），记下交易平台服务器；
 * 导入文件的为半流程（03）。项目负责人为当前用户。消息报给回调，结束时回调 after。
 */
public class ImportTenderProjectThread extends Thread {

	/** 项目数据的各部分 */
	private static final String[] PROJECT_FILES = { "tenderProject", "packList", "ruleList", "supplierList",
			"workerList", "monitorList", "expertList" };

	/** 已有的项目（标段）再次导入时更新的属性 */
	private static final String[] PROJECT_PROPERTIES = { "tenderNo", "tenderName", "tenderNumber", "stageId",
			"tenderType", "tenderMethod", "phaseType", "isPack", "purchaserName", "agentName", "bidPriceLimit",
			"supplierCount", "remoteStatus", "transactionServerId", "bidMeeting", "evaluationMeeting" };

	/** 已有的评标规则再次导入时更新的属性（评标办法等本地可改的不变） */
	private static final String[] RULE_PROPERTIES = { "bidOpeningStartTime", "bidEvaluationStartTime",
			"bidOpeningStage", "currencyCode", "currencyName", "priceUnit" };

	private final TenderProjectService tenderProjectService = new TenderProjectService();

	private final ProjectRuleService projectRuleService = new ProjectRuleService();

	private final MessageCallBack messageCallBack;

	/** 导入的 .EZB 文件 */
	private File file;

	/** 下载：交易平台服务器、平台用户名、密码（Base64）、要下载的项目 */
	private TransactionServer transactionServer;

	/**
	 * Download mode only, together with passWord and projectIds; they stay null in file mode.
	 */
	private String userName;

	private String passWord;

	/**
	 * run iterates this list when file is null, so the download constructor must receive a
	 * non-null list.
	 */
	private List<String> projectIds;

	/** 导入成功的项目数 */
	private int importCount;

	/** 导入 .EZB 项目文件 */
	public ImportTenderProjectThread(File file, CallBack callBack) {
		this.file = file;
		this.messageCallBack = new MessageCallBack(callBack);
	}

	/**
	 * 从交易平台下载项目
	 * @param passWord 平台用户的密码（Base64）
	 */
	public ImportTenderProjectThread(TransactionServer transactionServer, String userName, String passWord,
			List<String> projectIds, CallBack callBack) {
		this.transactionServer = transactionServer;
		this.userName = userName;
		this.passWord = passWord;
		this.projectIds = projectIds;
		this.messageCallBack = new MessageCallBack(callBack);
	}

	@Override
	public void run() {
		try {
			if (file != null) {
				messageCallBack.callBackMsg("正在导入项目文件：" + file.getName());
				try {
					// A file holds exactly one project, and the server argument is null, which
					// marks the import as a file import.
					importProject(readProjectFile(file), null);
				} catch (IOException | RuntimeException e) {
					messageCallBack.callBackMsg(false, "项目文件无法读取：" + e.getMessage());
				}
			} else {
				// A failed reply or failed import for one id is reported, and the loop moves on to
				// the next id.
				for (String projectId : projectIds) {
					downloadProject(projectId);
				}
			}
			messageCallBack.callBackMsg("\r\n导入完成，成功导入" + importCount + "个项目。");
		} finally {
			// Runs even if an exception escapes above, so the caller waiting on after() is always
			// released.
			messageCallBack.after();
		}
	}

	/** 导入成功的项目数 */
	public int getImportCount() {
		return importCount;
	}

	/** 从交易平台下载一个项目并导入 */
	private void downloadProject(String projectId) {
		// Each project gets its own request carrying the platform credentials and the project id.
		HttpUrl httpUrl = new HttpUrl(HttpUtils.getMethodUrl(transactionServer,
				PropertiesUtils.getWebserviceProperty("getProjectInfo", "tenderProjectInfoHS.do?getProjectInfo")));
		httpUrl.setName("下载项目");
		httpUrl.setAttribute("userName", userName);
		httpUrl.setAttribute("passWord", passWord);
		httpUrl.setAttribute("projectId", projectId);
		messageCallBack.callBackMsg("正在下载项目：" + projectId);
		HttpResponse httpResponse = HttpUtils.doPost(httpUrl);
		boolean success = httpResponse.getStatus();
		if (!success) {
			messageCallBack.callBackMsg(false, "交易平台消息：" + httpResponse.getMsg());
		} else {
			Map<String, Object> project = new LinkedHashMap<String, Object>();
			// The reply's params are copied under the same names as the file entries, so
			// importProject sees one format for both sources; absent params are stored as null.
			for (String name : PROJECT_FILES) {
				project.put(name, httpResponse.getParam(name));
			}
			// The log below records success only when both the download and the import succeeded.
			success = importProject(project, transactionServer);
		}
		ActionLogUtils.addServerLog(projectId, "下载项目", httpUrl, success);
	}

	/** .EZB 文件中的项目数据 */
	private static Map<String, Object> readProjectFile(File file) throws IOException {
		Map<String, Object> project = new LinkedHashMap<String, Object>();
		// Entries are looked up by exact name at the zip root. Absent ones are left out of the
		// map, and importProject treats them as empty arrays, or as no project for tenderProject.
		try (ZipFile zip = new ZipFile(file, StandardCharsets.UTF_8)) {
			for (String name : PROJECT_FILES) {
				ZipEntry entry = zip.getEntry(name + ".json");
				if (entry != null) {
					// Each entry is read fully into memory and decoded as UTF-8 before parsing.
					project.put(name, JSON.parse(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8)));
				}
			}
		}
		return project;
	}

	/**
	 * 导入一个项目的数据：项目、标段、评标规则、投标人、人员
	 * @param server 下载时为交易平台服务器，导入文件时为 null
	 * @return 是否导入了项目
	 */
	private boolean importProject(Map<String, Object> project, TransactionServer server) {
		// A project without a non-empty id is rejected before anything is saved.
		if (!(project.get("tenderProject") instanceof JSONObject projectJson)
				|| StringUtils.isEmpty(projectJson.getString("id"))) {
			messageCallBack.callBackMsg(false, "没有项目信息，无法导入！");
			return false;
		}
		JSONArray packList = array(project.get("packList"));
		JSONArray supplierList = array(project.get("supplierList"));
		List<TenderProjectEntity> tenderList = new ArrayList<TenderProjectEntity>();
		TenderProjectEntity tenderProject = PlatformDataSaver.toEntity(projectJson, TenderProjectEntity.class);
		// The top-level project never has a parent. Its isPack comes from whether packs were
		// supplied, not from the JSON value.
		tenderProject.setParentId(null);
		tenderProject.setIsPack(packList.isEmpty() ? "00" : "01");
		tenderList.add(tenderProject);
		for (int i = 0; i < packList.size(); i++) {
			TenderProjectEntity pack = PlatformDataSaver.toEntity(packList.getJSONObject(i), TenderProjectEntity.class);
			// Packs are tied to the project by its id and are never marked as packed themselves.
			pack.setParentId(tenderProject.getId());
			pack.setIsPack("00");
			tenderList.add(pack);
		}
		messageCallBack.callBackMsg("正在导入项目：" + tenderProject.getTenderName());
		for (TenderProjectEntity tender : tenderList) {
			int supplierCount = 0;
			for (int i = 0; i < supplierList.size(); i++) {
				String supplierTenderId = supplierList.getJSONObject(i).getString("tenderId");
				// A supplier counts for its own tender, and the top-level project also counts the
				// suppliers of its packs. Example: two packs with 3 and 4 suppliers and none on
				// the project itself give counts of 3, 4 and 7.
				if (tender.getId().equals(supplierTenderId) || (tender == tenderProject && isPack(tenderList, supplierTenderId))) {
					supplierCount++;
				}
			}
			tender.setSupplierCount(supplierCount);
			// 02 marks a downloaded project and 03 a file import; the server id is set only for
			// downloads.
			tender.setRemoteStatus(server != null ? "02" : "03");
			tender.setTransactionServerId(server != null ? server.getId() : null);
			// The first failed save stops the import. Tenders saved before it remain, but rules,
			// suppliers and persons are skipped and importCount is not raised.
			if (!saveTender(tender)) {
				messageCallBack.callBackMsg(false, "项目保存失败：" + tender.getTenderName());
				return false;
			}
		}
		// Rules are saved after all tenders, so each rule's tenderId already refers to a stored
		// project or pack.
		JSONArray ruleList = array(project.get("ruleList"));
		for (int i = 0; i < ruleList.size(); i++) {
			saveRule(ruleList.getJSONObject(i));
		}
		int saved = 0;
		PlatformDataSaver saver = new PlatformDataSaver();
		for (int i = 0; i < supplierList.size(); i++) {
			saved += saver.saveSupplier(supplierList.getJSONObject(i)) ? 1 : 0;
		}
		// The message is marked as failed when any supplier did not save; the pack count excludes
		// the project itself.
		messageCallBack.callBackMsg(saved == supplierList.size(), (tenderList.size() - 1) + "个标段，" + ruleList.size()
				+ "条评标规则，" + saved + "个投标人。");
		// Persons come last, filtered per tender by its id, so each person is saved under the
		// tender named in its tenderId.
		for (TenderProjectEntity tender : tenderList) {
			savePersons(saver, tender, project);
		}
		messageCallBack.callBackMsg(true, "项目导入成功：" + tenderProject.getTenderName());
		// Counted only after every step of the import has run.
		importCount++;
		return true;
	}

	/** 保存项目（标段）：新的以当前用户为负责人，已有的只更新平台上的属性 */
	private boolean saveTender(TenderProjectEntity tender) {
		// An existing tender keeps its local status, owner and manager; only PROJECT_PROPERTIES
		// are copied from the imported data.
		if (tenderProjectService.getById(tender.getId()) != null) {
			return tenderProjectService.updateAssignProperty(tender, PROJECT_PROPERTIES);
		}
		// A new tender gets use status 01 and the logged-in user as owner; a manager name supplied
		// in the data is kept.
		tender.setUseStatus("01");
		tender.setUserId(Constants.USER.getId());
		if (StringUtils.isEmpty(tender.getManagerName())) {
			tender.setManagerName(Constants.USER.getUserName());
		}
		return tenderProjectService.saveOrUpdate(tender);
	}

	/** 保存评标规则：已导入过的只更新平台上的属性，项目（标段）已有别的规则时不再加 */
	private void saveRule(JSONObject ruleJson) {
		TenderProjectRuleEntity rule = PlatformDataSaver.toEntity(ruleJson, TenderProjectRuleEntity.class);
		// A rule whose id is already stored is updated in place. Otherwise a new rule is added
		// only when the tender has no rule yet, so a second new rule for the same tender is not
		// saved.
		if (StringUtils.isNotEmpty(ruleJson.getString("id")) && projectRuleService.findById(ruleJson.getString("id")) != null) {
			projectRuleService.updateAssignProperty(rule, RULE_PROPERTIES);
		} else if (projectRuleService.getProjectRule(rule.getTenderId()) == null) {
			projectRuleService.saveOrUpdate(rule);
		}
	}

	/** 保存项目（标段）的工作人员、监督人员、评标专家 */
	private void savePersons(PlatformDataSaver saver, TenderProjectEntity tender, Map<String, Object> project) {
		// Each list is narrowed to this tender; an empty list produces no save and no message.
		JSONArray workers = persons(project.get("workerList"), tender.getId());
		JSONArray monitors = persons(project.get("monitorList"), tender.getId());
		JSONArray experts = persons(project.get("expertList"), tender.getId());
		if (!workers.isEmpty()) {
			messageCallBack.callBackMsg(true, tender.getTenderName() + "：加入" + saver.saveWorkers(tender, "01", workers) + "位工作人员。");
		}
		if (!monitors.isEmpty()) {
			messageCallBack.callBackMsg(true, tender.getTenderName() + "：加入" + saver.saveWorkers(tender, "00", monitors) + "位监督人员。");
		}
		if (!experts.isEmpty()) {
			int count = saver.saveExperts(tender, experts);
			// A negative count from saveExperts is reported as a failed save.
			messageCallBack.callBackMsg(count >= 0, tender.getTenderName() + (count >= 0 ? "：保存" + count + "位评标专家。" : "：评标专家保存失败！"));
		}
	}

	/** 属于某项目（标段）的人员 */
	private static JSONArray persons(Object list, String tenderId) {
		JSONArray persons = new JSONArray();
		JSONArray all = array(list);
		for (int i = 0; i < all.size(); i++) {
			// A person without a tenderId never matches, because the comparison is called on the
			// tender's own id.
			if (tenderId.equals(all.getJSONObject(i).getString("tenderId"))) {
				persons.add(all.getJSONObject(i));
			}
		}
		return persons;
	}

	private static boolean isPack(List<TenderProjectEntity> tenderList, String tenderId) {
		for (TenderProjectEntity tender : tenderList) {
			// Only entries with a parent id, that is packs, match, so the top-level project's own
			// id returns false.
			if (tender.getParentId() != null && tender.getId().equals(tenderId)) {
				return true;
			}
		}
		return false;
	}

	private static JSONArray array(Object value) {
		// Any value that is not a JSONArray, null included, becomes a new empty array, so callers
		// can iterate without null checks.
		return value instanceof JSONArray array ? array : new JSONArray();
	}
}
