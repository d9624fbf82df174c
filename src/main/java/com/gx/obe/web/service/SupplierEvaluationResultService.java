/*
 * Reads suppliers' evaluation results and coordinates editing of their opinions, using
 * apply_user_id as an edit lock. Apply claims the lock, save writes the opinion and may clear the
 * lock, and release clears it. Apply and release are each a single conditional update, so the
 * check and the change happen in one statement.
 */
package com.gx.obe.web.service;

import com.gx.obe.web.entity.SupplierEvaluationResult;

import java.util.List;

/**
 * 投标人的评标结果，及其评（废）标意见的录入：录入前申请（同一时间只有一人录入），录入后释放
 */
public class SupplierEvaluationResultService extends BaseService<SupplierEvaluationResult> {

	public SupplierEvaluationResultService() {
		super(SupplierEvaluationResult.class);
	}

	/** 项目（标段）中各投标人的评标结果，按排名 */
	public List<SupplierEvaluationResult> getSupplierEvaluationResultListByTenderId(String tenderId) {
		return list("tender_id = ? order by sort_no", tenderId);
	}

	/** 投标人的评标结果，没有时为 null */
	public SupplierEvaluationResult getSupplierEvaluationResultByTenderIdAndSupplierId(String tenderId, String supplierId) {
		return get("tender_id = ? and supplier_id = ?", tenderId, supplierId);
	}

	/**
	 * 申请录入投标人的评（废）标意见：没有人在录入或本人在录入时，记下录入人
	 * @param editor 录入人的称呼（如项目经理）
	 * @return 申请到时为 true；没有评标结果或他人正在录入时为 false
	 */
	public boolean applyEditSupplierEvaluationResult(String tenderId, String supplierId, String userId, String editor) {
		// The row changes only when it is unlocked or already held by the same user. An update
		// count of 0 means another user holds it or no result row exists.
		return execute("update supplier_evaluation_result set apply_user_id = ?, opinion_editor = ? where tender_id = ?"
				+ " and supplier_id = ? and (apply_user_id is null or apply_user_id = ?)", userId, editor, tenderId,
				supplierId, userId) > 0;
	}

	/** 释放本人对投标人评（废）标意见的录入 */
	public boolean releaseEditSupplierEvaluationResult(String tenderId, String supplierId, String userId) {
		// Clears only a lock this user holds. It returns true even when no row matched, because
		// zero is not negative.
		return execute("update supplier_evaluation_result set apply_user_id = null where tender_id = ? and supplier_id = ?"
				+ " and apply_user_id = ?", tenderId, supplierId, userId) >= 0;
	}

	/**
	 * 保存投标人的评（废）标意见
	 * @param release 保存后是否释放录入
	 * @param biddingRequest 招标文件要求（废标条款）
	 * @return 投标人有评标结果并保存成功时为 true
	 */
	public boolean saveSupplierEvaluationOpinion(boolean release, String tenderId, String supplierId,
			String biddingRequest, String evaluationOpinion, String vetoType) {
		// Writes whoever holds the lock. With release set, the same update also clears the holder.
		return execute("update supplier_evaluation_result set bidding_request = ?, evaluation_opinion = ?, veto_type = ?"
				+ (release ? ", apply_user_id = null" : "") + " where tender_id = ? and supplier_id = ?", biddingRequest,
				evaluationOpinion, vetoType, tenderId, supplierId) > 0;
	}
}
