/*
 * Writes data sent by the trading platform into local records: bidders through SupplierService,
 * and people as users plus per-tender worker or expert rows. saveWorkers and saveExperts pass each
 * person JSON through saveUser. saveUser finds an existing user by account or ID card, or creates
 * one, and grants the role. The returned user's id then links the person to the tender. The
 * project id on each row comes from projectIdOf, so rows for a section point at its parent
 * project.
 */
package com.gx.obe.thread;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.gx.obe.business.entity.Worker;
import com.gx.obe.components.core.Constants;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.util.utils.MD5Utils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.util.utils.UuidUtils;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.SupplierService;
import com.gx.obe.web.service.UserRoleService;
import com.gx.obe.web.service.UserService;
import com.gx.obe.web.service.WorkerService;
import com.gx.obe.web.service.expert.ExpertService;
import com.gx.utils.NowTimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 把交易平台给出的数据存入本系统：投标人，以及人员（工作人员、监督人员、评标专家）的用户与项目人员记录。
 * 投标人的 JSON 为 Supplier 的字段；人员的 JSON：account、userName、gender、idCard、phone、company、
 * professionalTitle、specialty、passWord（MD5，可无），监督人员另有 monitorType（00 监督，01 采购人代表），
 * 专家另有 isLeader（01 组长）、expertType（01 招标人代表）、type（含 01 商务、02 技术、03 价格）。
 */
class PlatformDataSaver {

	/** 已有的投标人再次下载时更新的（平台上的）属性 */
	private static final String[] SUPPLIER_PROPERTIES = { "supplierName", "orgCode", "orgId", "linker", "idCard",
			"linkerTel", "address", "zipcode" };

	/** 已有的用户再次下载时更新的属性 */
	private static final String[] USER_PROPERTIES = { "userName", "userIdcard", "phone", "company",
			"professionalTitle", "specialty" };

	private final SupplierService supplierService = new SupplierService();

	private final UserService userService = new UserService();

	private final UserRoleService userRoleService = new UserRoleService();

	private final WorkerService workerService = new WorkerService();

	private final ExpertService expertService = new ExpertService();

	/** JSON 对象按字段名转为实体（实体的私有字段直接赋值） */
	static <T> T toEntity(JSONObject json, Class<T> type) {
		// Round-trips through a JSON string so that fastjson maps the keys onto the entity's
		// fields, including non-public ones.
		return JSON.parseObject(json.toJSONString(), type, Feature.SupportNonPublicField);
	}

	/** 保存一个投标人：新的新增，已有的更新其单位与联系人信息 */
	boolean saveSupplier(JSONObject json) {
		Supplier supplier = toEntity(json, Supplier.class);
		// The platform's id is used as the local id, so a bidder downloaded again is matched by
		// id. Then only the listed platform properties are overwritten, and other local fields
		// keep their values.
		if (supplierService.findById(supplier.getId()) != null) {
			return supplierService.updateAssignProperty(supplier, SUPPLIER_PROPERTIES);
		}
		return supplierService.saveOrUpdate(supplier);
	}

	/**
	 * 保存项目（标段）的工作人员或监督人员：用户不在其中的才加入
	 * @param memberType 01 工作人员，00 监督人员
	 * @return 加入的人数
	 */
	int saveWorkers(TenderProjectEntity tenderProject, String memberType, JSONArray persons) {
		// Monitors get user type 03 and role EVALUATION_MONITOR. Any other memberType is treated
		// as a worker, with type 04.
		boolean monitor = "00".equals(memberType);
		// Users already on this tender for this member type. The list also grows as people are
		// added, so a person repeated in persons is added only once.
		List<String> userIds = new ArrayList<String>();
		for (Worker worker : workerService.getWorkerList(false, tenderProject.getId(), memberType)) {
			userIds.add(worker.getUserId());
		}
		int count = 0;
		for (int i = 0; i < persons.size(); i++) {
			JSONObject person = persons.getJSONObject(i);
			AuthUser user = saveUser(person, monitor ? "03" : "04", monitor ? "EVALUATION_MONITOR" : "EVALUATOIN_WORKER");
			// A person whose user could not be saved is skipped and not counted.
			if (user == null || userIds.contains(user.getId())) {
				continue;
			}
			Worker worker = new Worker();
			worker.setProjectId(projectIdOf(tenderProject));
			worker.setTenderId(tenderProject.getId());
			worker.setUserId(user.getId());
			worker.setMemberType(memberType);
			if (monitor) {
				// Any monitorType other than 01 is stored as 00.
				worker.setMonitorType("01".equals(person.getString("monitorType")) ? "01" : "00");
			}
			// Only a saved row counts. After a failed save the user is not in userIds, so a later
			// duplicate of that person is tried again.
			if (workerService.saveOrUpdate(worker)) {
				userIds.add(user.getId());
				count++;
			}
		}
		return count;
	}

	/**
	 * 保存项目（标段）的评标专家：新的加入，已有的更新组长、专家类型与评审类型
	 * @return 保存的人数，失败时为 -1
	 */
	int saveExperts(TenderProjectEntity tenderProject, JSONArray persons) {
		// Every expert, new or existing, goes into one batch save at the end.
		List<Expert> expertList = new ArrayList<Expert>();
		for (int i = 0; i < persons.size(); i++) {
			JSONObject person = persons.getJSONObject(i);
			AuthUser user = saveUser(person, "02", "EXPERT");
			if (user == null) {
				continue;
			}
			// An existing expert row for this tender and user is reused, so downloading again
			// updates its flags instead of adding a second row.
			Expert expert = expertService.getExpert(tenderProject.getId(), user.getId());
			if (expert == null) {
				expert = new Expert();
				expert.setProjectId(projectIdOf(tenderProject));
				expert.setTenderId(tenderProject.getId());
				expert.setUserId(user.getId());
				expert.setCreateTime(NowTimeUtils.getNowDate());
				expert.setCreateUserId(Constants.USER == null ? null : Constants.USER.getId());
			}
			expert.setUser(user);
			// Platform codes are mapped to local ones. isLeader 01 becomes 1 and anything else 0.
			// expertType 01 becomes 02 and anything else 01.
			expert.setIsLeader("01".equals(person.getString("isLeader")) ? "1" : "0");
			expert.setExpertType("01".equals(person.getString("expertType")) ? "02" : "01");
			String type = ObjectUtils.getObjString(person.get("type"));
			// Review types become bit flags: 01 adds 2, 02 adds 4 and 03 adds 8. For type "01,03"
			// the value is 2 | 8 = 10.
			expert.setEvalBidType((type.contains("01") ? 2 : 0) | (type.contains("02") ? 4 : 0) | (type.contains("03") ? 8 : 0));
			expertList.add(expert);
		}
		// The count includes experts that were only updated. -1 means the batch save reported
		// failure.
		return expertService.batchSaveOrUpdate(expertList) ? expertList.size() : -1;
	}

	/**
	 * 人员的用户：按账号或身份证号找到已有的用户并更新其信息，没有时新建（密码为平台给的，或初始密码），并授予角色
	 * @return 用户，保存失败时为 null
	 */
	AuthUser saveUser(JSONObject person, String userType, String roleCode) {
		AuthUser user = new AuthUser();
		user.setUserAccount(person.getString("account"));
		user.setUserName(person.getString("userName"));
		// A blank gender defaults to 1.
		user.setGender(StringUtils.isEmpty(person.getString("gender")) ? "1" : person.getString("gender"));
		user.setUserIdcard(person.getString("idCard"));
		user.setPhone(person.getString("phone"));
		user.setCompany(person.getString("company"));
		user.setProfessionalTitle(person.getString("professionalTitle"));
		user.setSpecialty(person.getString("specialty"));
		// Lookup by account or ID card number, as given in the JSON.
		AuthUser oldUser = userService.getUserByIdOrAccont(user.getUserAccount(), user.getUserIdcard());
		if (oldUser != null) {
			// The existing user keeps its id, password and type, and only USER_PROPERTIES are
			// written. The object returned is the one built here from the JSON plus the existing
			// id.
			user.setId(oldUser.getId());
			if (!userService.updateAssignProperty(user, USER_PROPERTIES)) {
				return null;
			}
			userRoleService.initUserRole(user.getId(), roleCode);
			return user;
		}
		// A platform password is stored as given. Without one, the MD5 of the configured
		// defaultPassword is used.
		String password = person.getString("passWord");
		user.setId(UuidUtils.getUUID());
		user.setUserPassword(StringUtils.isEmpty(password)
				? MD5Utils.getMD5String(PropertiesUtils.getProperty("defaultPassword", "123456")) : password);
		user.setUserType(userType);
		user.setUseStatus("01");
		user.setSource("01");
		user.setCreateTime(NowTimeUtils.getNowDate());
		// If creating the user fails, no role is granted and the caller skips the person.
		if (userService.createUserInfo(user) == null) {
			return null;
		}
		userRoleService.createUserRole(user.getId(), new String[] { roleCode });
		return user;
	}

	/** 人员所属的项目：标段的为其所属项目 */
	private static String projectIdOf(TenderProjectEntity tenderProject) {
		// A section has a parent id, and its rows point to the parent project. A top-level project
		// points to itself.
		return tenderProject.getParentId() != null ? tenderProject.getParentId() : tenderProject.getId();
	}
}
