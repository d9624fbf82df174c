/*
 * Runs on its own thread and posts a signed query for the block header of a chain transaction. It
 * reads the service URL from the webservice properties and builds the request from the chain's
 * transaction hash. It signs the request, sends it with HttpUtils.doPost and reports the outcome.
 * Every path ends in exactly one callBack call: an empty URL, a signing or I/O error, a
 * non-success reply, or success with the parsed header. callBack is invoked on this worker thread,
 * not on the UI thread.
 */
package com.gx.obe.management.webservice;

import com.alibaba.fastjson.JSONObject;
import com.gx.obe.business.http.HttpResponse;
import com.gx.obe.business.http.HttpUrl;
import com.gx.obe.business.http.HttpUtils;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.Chain;
import com.gx.obe.web.entity.tender.TenderProjectEntity;

import hyperledger.FosunBlockChain;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;
import org.eclipse.swt.core.CallBack;

/**
 * 查询评标结果存证交易所在区块的区块头（中招公信链，地址为 blockChainUrl）：
 * 请求 {"code":"F104","param":"{\"TxHash\":...}","sign":...}；
 * 成功时 callBack(true, 区块头 JSONObject：TxHash、blockHeight、blockHash、previousHash、blockTime)，否则 callBack(false, 原因)
 */
public class QueryTxSourceThread extends Thread {

	private Logger LOG = Logger.getLogger(QueryTxSourceThread.class);

	private TenderProjectEntity tenderProjectEntity;

	private Chain chain;

	private CallBack callBack;

	public QueryTxSourceThread(TenderProjectEntity tenderProjectEntity, Chain chain, CallBack callBack) {
		this.tenderProjectEntity = tenderProjectEntity;
		this.chain = chain;
		this.callBack = callBack;
	}

	@Override
	public void run() {
		// The default of "" turns a missing property into the empty string, which the next check
		// rejects.
		String blockChainUrl = PropertiesUtils.getWebserviceProperty("blockChainUrl", "");
		if (blockChainUrl.length() == 0) {
			LOG.error("未获取到区块链地址！");
			callBack.callBack(false, "未获取到区块链地址！");
			return;
		}
		HttpResponse httpResponse;
		try {
			JSONObject txParam = new JSONObject();
			txParam.put("TxHash", chain.getTxHashAddress());
			JSONObject request = new JSONObject();
			request.put("code", "F104");
			request.put("param", txParam.toJSONString());
			// Signs the same code and the same param text that are put into the request, so the
			// server can check the signature against them.
			request.put("sign", FosunBlockChain.FB901("F104", txParam.toJSONString()));
			HttpUrl httpUrl = new HttpUrl(blockChainUrl);
			httpUrl.setName("查询区块头信息");
			httpUrl.setRequestProperty("Content-Type", "application/json");
			httpResponse = HttpUtils.doPost(httpUrl, request.toJSONString());
		} catch (NoSuchAlgorithmException | IOException e) {
			LOG.error("查询区块头信息失败，项目：" + tenderProjectEntity.getId(), e);
			callBack.callBack(false, e.getMessage());
			return;
		}
		// Both the HTTP status and the reply's result flag must be true. Only then is msg treated
		// as a JSON string and parsed into the header object.
		if (httpResponse.getStatus() && ObjectUtils.getObjBoolean(httpResponse.getParam("result"))) {
			callBack.callBack(true, JSONObject.parseObject((String) httpResponse.getParam("msg")));
			return;
		}
		LOG.error("查询区块头信息失败，项目：" + tenderProjectEntity.getId() + "\r\n返回：" + httpResponse.getContent());
		// Prefers the server's own msg and falls back to HttpResponse's message when the reply has
		// none.
		callBack.callBack(false, httpResponse.getParam("msg") != null ? httpResponse.getParam("msg") : httpResponse.getMsg());
	}
}
