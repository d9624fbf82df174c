/*
 * Links one user to a tender as an expert, with a leader flag, evaluation category bits, group,
 * sign-in state and leader-vote counts; three helpers turn these codes into values for display and
 * checks.
 */
package com.gx.obe.web.entity.expert;

import java.util.Date;

import com.gx.obe.message.Messages;
import com.gx.obe.web.entity.auth.AuthUser;

/**
 * 项目（标段）的评标专家：把一个用户（专家账号）关联到一个项目（标段）
 */
public class Expert {

	/** 主键 */
	private String id;

	/** 所属项目主键（标段的父项目，项目本身时为项目主键） */
	private String projectId;

	/** 项目（标段）主键 */
	private String tenderId;

	/** 专家的用户主键 */
	private String userId;

	/** 专家姓名（查询时可由用户表带出） */
	private String userName;

	/** 专家类型：01 专家，02 招标人代表（Messages.BiddingLeader） */
	private String expertType;

	/** 是否组长：1 组长，0 组员 */
	private String isLeader;

	/** 评标类别（按位）：2 商务，4 技术，8 价格 */
	private Integer evalBidType;

	/** 评审小组 */
	private String evalGroup;

	/** 签到类型：01 已签到，02 回避，空为未签到 */
	private String signType;

	/** 签到结果（回避时为回避原因） */
	private String signResult;

	/** 签到（回避）时间 */
	private Date signTime;

	/** 推选组长时所得票数 */
	private Integer votes;

	/** 推选组长时已投的票数 */
	private Integer votesNum;

	/** 创建时间 */
	private Date createTime;

	/** 创建人（用户主键） */
	private String createUserId;

	/** 专家的用户信息（不保存） */
	private transient AuthUser user;

	/** 评标类别，未设置时为 0（不属于任何类别） */
	public int getEvalBidTypeNotNull() {
		// Example: 6 means business and technical (2 + 4), and 8 means price only; null reads as
		// 0, so bit tests through this method never meet a null Integer.
		return evalBidType == null ? 0 : evalBidType.intValue();
	}

	/** 专家类型名称，组长加“（组长）” */
	public String getExpertTypeAndRole() {
		// Any expertType other than "02", including null, shows as Messages.Expert.
		String typeName = "02".equals(expertType) ? Messages.BiddingLeader : Messages.Expert;
		// Example: type "01" with isLeader "1" gives the Expert text followed by "（组长）"; any other
		// isLeader value gives the type name alone.
		return "1".equals(isLeader) ? typeName + "（组长）" : typeName;
	}

	/** 签到状态名称：01 已签到，02 已回避，其他未签到 */
	public String getSignTypeCN() {
		// Null or unknown sign types fall through to the not-signed label; only the signed label
		// comes from Messages.
		if ("01".equals(signType)) {
			return Messages.SignInStatus_yes;
		} else if ("02".equals(signType)) {
			return "已回避";
		}
		return "未签到";
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getTenderId() {
		return tenderId;
	}

	public void setTenderId(String tenderId) {
		this.tenderId = tenderId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getExpertType() {
		return expertType;
	}

	public void setExpertType(String expertType) {
		this.expertType = expertType;
	}

	public String getIsLeader() {
		return isLeader;
	}

	public void setIsLeader(String isLeader) {
		this.isLeader = isLeader;
	}

	public Integer getEvalBidType() {
		return evalBidType;
	}

	/**
	 * Pass the sum of the category bits, for example 2 + 8 = 10 for business and price.
	 */
	public void setEvalBidType(Integer evalBidType) {
		this.evalBidType = evalBidType;
	}

	public String getEvalGroup() {
		return evalGroup;
	}

	public void setEvalGroup(String evalGroup) {
		this.evalGroup = evalGroup;
	}

	public String getSignType() {
		return signType;
	}

	public void setSignType(String signType) {
		this.signType = signType;
	}

	public String getSignResult() {
		return signResult;
	}

	public void setSignResult(String signResult) {
		this.signResult = signResult;
	}

	public Date getSignTime() {
		return signTime;
	}

	public void setSignTime(Date signTime) {
		this.signTime = signTime;
	}

	/**
	 * Vote counts can be written but are not read by this class.
	 */
	public void setVotes(Integer votes) {
		this.votes = votes;
	}

	public void setVotesNum(Integer votesNum) {
		this.votesNum = votesNum;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public void setCreateUserId(String createUserId) {
		this.createUserId = createUserId;
	}

	public AuthUser getUser() {
		return user;
	}

	/**
	 * Transient, so Java serialization drops the user object; userId remains the stored link.
	 */
	public void setUser(AuthUser user) {
		this.user = user;
	}
}
