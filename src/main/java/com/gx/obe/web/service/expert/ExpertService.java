package com.gx.obe.web.service.expert;

import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.service.BaseService;
import com.gx.obe.web.service.UserService;

import java.util.List;

/**
 * 项目（标段）的评标专家
 */
public class ExpertService extends BaseService<Expert> {

	private final UserService userService = new UserService();

	public ExpertService() {
		super(Expert.class);
	}

	/** 项目（标段）的全部专家，带用户信息 */
	public List<Expert> getExpertByTenderId(String tenderId) {
		return withUser(list("tender_id = ? order by is_leader desc, create_time", tenderId));
	}

	/**
	 * 项目（标段）的专家，带用户信息，组长在前
	 * @param tenderId 项目（标段）
	 * @param expertType 01 专家，02 招标人代表；为空或 03 时为全部
	 */
	public List<Expert> getExpertList(String tenderId, String expertType) {
		if (expertType == null || "03".equals(expertType)) {
			return getExpertByTenderId(tenderId);
		}
		return withUser(list("tender_id = ? and expert_type = ? order by is_leader desc, create_time", tenderId,
				expertType));
	}

	/** 某用户在项目（标段）中的专家记录，没有时为 null */
	public Expert getExpert(String tenderId, String userId) {
		return get("tender_id = ? and user_id = ?", tenderId, userId);
	}

	/** 批量新增或修改，全部成功时为 true */
	public boolean batchSaveOrUpdate(List<Expert> expertList) {
		return saveOrUpdateAll(expertList) == expertList.size();
	}

	private List<Expert> withUser(List<Expert> expertList) {
		for (Expert expert : expertList) {
			expert.setUser(userService.findById(expert.getUserId()));
		}
		return expertList;
	}
}
