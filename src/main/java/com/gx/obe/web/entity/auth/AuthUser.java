/*
 * Holds one user account as stored fields plus three transient fields for the current login: the
 * chosen role, the encoded password and the login record id. The chosen role overrides the
 * reported user type, and the gender code is turned into a localized label from Messages.
 */
package com.gx.obe.web.entity.auth;

import com.gx.obe.message.Messages;
import java.util.Date;

/**
 * 用户
 */
public class AuthUser {

	/** 主键 */
	private String id;

	/** 账号 */
	private String userAccount;

	/** 密码（MD5） */
	private String userPassword;

	/** 姓名 */
	private String userName;

	/** 性别：1 男，0 女 */
	private String gender;

	/** 身份证号 */
	private String userIdcard;

	/** 电话 */
	private String phone;

	/** 工作单位 */
	private String company;

	/** 职称 */
	private String professionalTitle;

	/** 专业 */
	private String specialty;

	/** 行政区划代码 */
	private String areaCode;

	/** 头像（Base64） */
	private String avatar;

	/** 绑定的 CA 证书序号 */
	private String bindingCa;

	/** 来源 */
	private String source;

	/** 使用状态：01 有效，00 注销 */
	private String useStatus;

	/** 用户类型 */
	private String userType;

	/** 是否仍为初始密码：01 是 */
	private String defaultPassword;

	/** 创建时间 */
	private Date createTime;

	/** 本次登录选择的角色 */
	private transient AuthRole authRole;

	/** 本次登录的密码（编码后） */
	private transient String encodePassWord;

	/** 本次登录的登录记录 */
	private transient String loginRecordId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	/**
	 * Returns the stored password field; the password encoded for this login is kept apart in
	 * encodePassWord.
	 */
	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getUserIdcard() {
		return userIdcard;
	}

	public void setUserIdcard(String userIdcard) {
		this.userIdcard = userIdcard;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getProfessionalTitle() {
		return professionalTitle;
	}

	public void setProfessionalTitle(String professionalTitle) {
		this.professionalTitle = professionalTitle;
	}

	public String getSpecialty() {
		return specialty;
	}

	public void setSpecialty(String specialty) {
		this.specialty = specialty;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getBindingCa() {
		return bindingCa;
	}

	public void setBindingCa(String bindingCa) {
		this.bindingCa = bindingCa;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getUseStatus() {
		return useStatus;
	}

	public void setUseStatus(String useStatus) {
		this.useStatus = useStatus;
	}

	/** 用户类型：登录后为本次选择的角色的代码（数据层按字段读写，保存的用户类型不变） */
	public String getUserType() {
		// Example: with a role whose code is "R1" set and userType "U1", this returns "R1"; after
		// setAuthRole(null) it returns "U1". The userType field itself is never changed here.
		return authRole != null ? authRole.getRoleCode() : userType;
	}

	/**
	 * Writes only the field, so while a role is set the new value is not what getUserType returns.
	 */
	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getDefaultPassword() {
		return defaultPassword;
	}

	public void setDefaultPassword(String defaultPassword) {
		this.defaultPassword = defaultPassword;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public AuthRole getAuthRole() {
		return authRole;
	}

	/**
	 * Changes what getUserType reports; the field is transient, so after Java serialization the
	 * role is gone and the saved user type shows again.
	 */
	public void setAuthRole(AuthRole authRole) {
		this.authRole = authRole;
	}

	/**
	 * Transient like the role and the record id, so it is not carried through Java serialization.
	 */
	public String getEncodePassWord() {
		return encodePassWord;
	}

	public void setEncodePassWord(String encodePassWord) {
		this.encodePassWord = encodePassWord;
	}

	public String getLoginRecordId() {
		return loginRecordId;
	}

	public void setLoginRecordId(String loginRecordId) {
		this.loginRecordId = loginRecordId;
	}

	/** 性别的中文名称 */
	public String getUserGenderCN() {
		// A missing gender gives an empty label rather than a default.
		if (gender == null) {
			return "";
		}
		// Only "0" maps to Female; "1" and any other non-null code map to Male.
		return "0".equals(gender) ? Messages.Female : Messages.Male;
	}

}
