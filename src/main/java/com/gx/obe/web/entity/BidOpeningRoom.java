/*
 * Plain data holder for an opening room's key, name and address, with one getter and one setter
 * per field and no other logic.
 */
package com.gx.obe.web.entity;

/**
 * 开标室：项目在此开标（TenderProjectEntity.bidOpeningRoomId）
 */
public class BidOpeningRoom {

	/** 主键 */
	private String id;

	/** 开标室名称 */
	private String roomName;

	/** 开标室地址 */
	private String roomAddress;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRoomName() {
		return roomName;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	public String getRoomAddress() {
		return roomAddress;
	}

	public void setRoomAddress(String roomAddress) {
		this.roomAddress = roomAddress;
	}
}
