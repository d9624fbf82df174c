/*
 * Looks up opening room records by primary key through the generic base service bound to
 * BidOpeningRoom.
 */
package com.gx.obe.web.service;

import com.gx.obe.web.entity.BidOpeningRoom;

/**
 * 开标室
 */
public class BidOpeningRoomService extends BaseService<BidOpeningRoom> {

	public BidOpeningRoomService() {
		super(BidOpeningRoom.class);
	}

	/** 开标室，没有时为 null */
	public BidOpeningRoom getBidOpeningRoomById(String id) {
		return findById(id);
	}
}
