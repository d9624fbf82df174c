/*
 * Records one chain attestation. Setters fill the key, tender key, type and transaction hash, and
 * the hash is the only value read back through a getter.
 */
package com.gx.obe.web.entity;

/**
 * 区块链存证记录：项目（标段）某类数据（如评标结果 evaluationResultRegister）登记上链后的交易哈希
 */
public class Chain {

	/** 主键 */
	private String id;

	/** 项目（标段）主键 */
	private String tenderId;

	/** 存证类型：evaluationResultRegister 评标结果登记 */
	private String chainType;

	/** 上链交易的哈希 */
	private String txHashAddress;

	/** 随存证登记的文件地址（文件名 → 下载地址，JSON） */
	private String fileUrlMap;

	public String getTxHashAddress() {
		return txHashAddress;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setTenderId(String tenderId) {
		this.tenderId = tenderId;
	}

	public void setChainType(String chainType) {
		this.chainType = chainType;
	}

	public void setTxHashAddress(String txHashAddress) {
		this.txHashAddress = txHashAddress;
	}
}
