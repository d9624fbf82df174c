/*
 * Downloads the project's bidding file and then resolves its evaluation factors, reporting
 * progress through the supplied callback.
 */
package com.gx.obe.management.thread;

import com.gx.obe.common.file.thread.HttpBiddingFileDownloadThread;
import com.gx.obe.web.entity.tender.TenderProjectEntity;

import org.eclipse.swt.core.CallBack;

/**
 * 获取标书并解析评标指标
 */
public class DownloadEvaluationFactorThread extends Thread {
    private TenderProjectEntity tenderProjectEntity;
    private CallBack callBack;

    public DownloadEvaluationFactorThread(TenderProjectEntity tenderProjectEntity, CallBack callBack) {
        this.callBack = callBack;
        this.tenderProjectEntity = tenderProjectEntity;
        this.tenderProjectEntity = tenderProjectEntity;
    }

    @Override
    public void run() {
        // callBack is used here without a null check, so it must be supplied.
        callBack.callBackString("开始下载指标，请稍后...");

        HttpBiddingFileDownloadThread downloadThread = new HttpBiddingFileDownloadThread(tenderProjectEntity,
                null);
        // Both steps call run directly, so they execute one after the other on this thread;
        // resolution starts only after the download returns, and the download is given no
        // callback.
        downloadThread.run();

        EvaluationFactorXmlResolverThread resolverThread = new EvaluationFactorXmlResolverThread(
                tenderProjectEntity, callBack);
        resolverThread.run();
        callBack.after();
    }
}
