/*
 * Finds a tender's chain record of one type and inserts new records, both through the base
 * service.
 */
package com.gx.obe.web.service;

import com.gx.obe.web.entity.Chain;

/**
 * 区块链存证记录
 */
public class ChainService extends BaseService<Chain> {

	public ChainService() {
		super(Chain.class);
	}

	/** 项目（标段）某类存证的记录，没有时为 null */
	public Chain getChainByTenderIdAndType(String tenderId, String chainType) {
		return get("tender_id = ? and chain_type = ?", tenderId, chainType);
	}

	/**
	 * Returns the base insert's success flag.
	 */
	public boolean insert(Chain chain) {
		return insertEntity(chain);
	}
}
