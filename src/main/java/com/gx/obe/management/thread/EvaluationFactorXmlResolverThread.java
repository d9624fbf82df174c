/*
 * Loads a tender's evaluation-factor XML and saves the parsed factors, then builds the evaluation
 * steps, all on a background thread. The XML comes from the tender's bidding file folder, or else
 * from the first opened supplier bid folder that has one. It is parsed into EvaluationFactor
 * objects and saved. CreateEvaluationStepThread then runs and is waited for. Progress strings go
 * through callBack.callBackString, and the final boolean is posted on the SWT display thread. It
 * needs the two-argument constructor, because with a null callBack run does nothing.
 */
package com.gx.obe.management.thread;

import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.common.file.utils.ParsingXmlUtils;
import com.gx.obe.thread.CreateEvaluationStepThread;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.XmlUtils;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.SupplierService;
import com.gx.obe.web.service.evaluation.EvaluationFactorService;

import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.widgets.Display;

/**
 * 评审指标解析线程
 */
public class EvaluationFactorXmlResolverThread implements Runnable {
    private SupplierService supplierService = new SupplierService();
    private EvaluationFactorService evaluationFactorService = new EvaluationFactorService();

    private Thread thread;
    private TenderProjectEntity tenderProjectEntity;
    private CallBack callBack;
    private Logger LOG = Logger.getLogger(EvaluationFactorXmlResolverThread.class);


    private int sorNo = 1;
    /**
     * 构造方法
     */
    public EvaluationFactorXmlResolverThread() {
        super();
        LogUtils.logClass(EvaluationFactorXmlResolverThread.class);
    }

    /**
     * 构造方法
     *
     * @param tenderProjectEntity 标段实体类
     * @param callBack 回调
     */
    public EvaluationFactorXmlResolverThread(TenderProjectEntity tenderProjectEntity, CallBack callBack) {
        super();
        LogUtils.logClass(EvaluationFactorXmlResolverThread.class);
        this.tenderProjectEntity = tenderProjectEntity;
        this.callBack = callBack;
    }


    /**
     * 启动线程
     */
    public void start() {
        // Each call creates and starts a new thread running this object.
        thread = new Thread(this);
        thread.start();
    }

    /**
     * 停止
     */
    public void stop() {
        // Drops the reference only; a thread that is already running is not interrupted.
        thread = null;
    }

    @Override
    public void run() {
        // Without a callback no import is attempted at all.
        if(callBack != null) {
            final boolean isImport = importLocalEvalFactor();
            // The result is posted asynchronously on the UI thread, so UI work inside
            // callBackBoolean is allowed.
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    callBack.callBackBoolean(isImport);
                }
            });
        }
    }

    /**
     * 本地解析导入指标
     */
    @SuppressWarnings("unchecked")
    private boolean importLocalEvalFactor() {
    	callBack.callBackString("正在解析评审指标，请稍后......");
    	
        boolean isImport = false;
        Document factorDoc = getZbOrTbFactorDoc();//获取指标数据
        List<EvaluationFactor> factorList = null;
        StringBuilder msg = new StringBuilder();
        try {
        	//解析指标
            factorList = ParsingXmlUtils.parsingEvaluationFactorXML(factorDoc, tenderProjectEntity);
        } catch (Exception e) {
            LOG.error("解析指标文件失败", e);
            msg.append("解析【" + tenderProjectEntity.getTenderName() + "】指标文件失败！");
            callBack.callBackString("解析指标文件失败！");
        }
        
        
        if (factorList != null) {
            if(factorList.size() > 0) {
                // Success means the service reports more than zero saved factors.
                if (evaluationFactorService.saveDownloadEvaluationFactor(tenderProjectEntity.getId(), factorList) > 0) {
                    isImport = true;
                    LOG.debug(factorList.size() + "个评审指标导入成功！");
                    msg.append(factorList.size() + "个评审指标导入成功！\r\n");
                    callBack.callBackString(factorList.size() + "个评审指标导入成功！");
                    
                    callBack.callBackString("正在创建评标步骤！");
                    
                    CreateEvaluationStepThread createEvaluationStepThread = new CreateEvaluationStepThread(tenderProjectEntity, null, new CallBack() {
						@Override
						public void callBack(boolean flag, Object message) {
							if(flag){
								callBack.callBackString("评标步骤创建完成！");
							}else {
								callBack.callBackString("评标步骤创建失败！" + (String)message);
							}
						}
					});
                    createEvaluationStepThread.start();
                    try {
						// Blocks this worker until the steps are created, so the step messages
						// arrive before the final boolean is posted.
						createEvaluationStepThread.join();
					} catch (InterruptedException e) {
						// An interrupt only prints the trace; the import is still reported as
						// successful.
						e.printStackTrace();
					}
                } else {
                    LOG.debug("评审指标导入失败！");
                    msg.append("评审指标导入失败！\r\n");
                    callBack.callBackString("评审指标导入失败！");
                }
            } else {
                LOG.debug("未检索到【" + tenderProjectEntity.getTenderName() + "】有可导入的评审指标！");
                msg.append("未检索到【" + tenderProjectEntity.getTenderName() + "】有可导入的评审指标！");
                callBack.callBackString("未检索到可导入的评审指标！");
            }
        }
        return isImport;
    }

    /**
     * 获取招标书或投标书中的评标办法Xml
     * 先从招标文件里面获取，如果招标文件里没有再依次从投标书里面获取
     *
     * @return 指标xml文档
     */
    private Document getZbOrTbFactorDoc() {
        String zbFactorXmlPath = FileConstants.getBiddingFilePath(tenderProjectEntity.getId())+ FileConstants.PSZB_XML;

        Document factorDoc = XmlUtils.getXmlDocument(zbFactorXmlPath);
        // The fallback goes through suppliers in the order returned and stops at the first
        // readable file.
        if(factorDoc == null) {
            List<Supplier> supplierList = supplierService.getSupplierOpenBidList(tenderProjectEntity.getId());
            if(supplierList != null && supplierList.size() > 0) {
                for(Supplier supplier : supplierList) {
                	String supplierFactorXmlPath = FileConstants.getBidFilePath(tenderProjectEntity.getId(), supplier.getId()) + FileConstants.PSZB_XML ;
                    factorDoc = XmlUtils.getXmlDocument(supplierFactorXmlPath);
                    if(factorDoc != null){
                        break;
                    }

                }
            }
        }
        return factorDoc;
    }

}
