-- 评标管理的初始数据。OnStartInit 在角色表为空时执行一次。
-- 角色：parent_code 为角色分组，SYSTEM_MANAGER 组为评标管理端的角色
insert into auth_role (id, role_code, role_name, role_type, system_type, parent_code, sort_no) values
('ROLE_SYSTEM_MANAGER', 'SYSTEM_MANAGER', '系统管理员', '01', '00', 'SYSTEM_MANAGER', 1),
('ROLE_EVALUATION_MANAGER', 'EVALUATION_MANAGER', '评标管理员', '01', '00', 'SYSTEM_MANAGER', 2),
('ROLE_EVALUATION_MONITOR', 'EVALUATION_MONITOR', '监督人员', '01', '00', 'SYSTEM_MANAGER', 3),
('ROLE_EVALUATOIN_WORKER', 'EVALUATOIN_WORKER', '工作人员', '01', '00', 'SYSTEM_MANAGER', 4),
('ROLE_EXPERT', 'EXPERT', '评标专家', '02', '01', 'EXPERT', 5);

-- 管理员：初始密码为 config.properties 的 defaultPassword（123456，MD5 保存），首次登录须修改
insert into auth_user (id, user_account, user_password, user_name, gender, use_status, user_type, default_password, create_time) values
('admin', 'admin', 'e10adc3949ba59abbe56e057f20f883e', '管理员', '1', '01', '01', '01', current_timestamp);
insert into auth_user_role (id, user_id, role_id, create_time) values
('admin_system', 'admin', 'ROLE_SYSTEM_MANAGER', current_timestamp),
('admin_evaluation', 'admin', 'ROLE_EVALUATION_MANAGER', current_timestamp);

-- 菜单：menu_url 为 Action 的类名
insert into menu (id, parent_id, menu_code, menu_short_name, language_code, menu_icon, menu_url, menu_param, sort_no) values
('MANAGEMENT_TOP_MENU', null, 'MANAGEMENT_TOP_MENU', '顶部菜单', null, null, null, null, 0),
('MANAGEMENT_PROJECT', null, 'MANAGEMENT_PROJECT', '项目菜单', null, null, null, null, 0),
('EVALUATION_RESULT', null, 'EVALUATION_RESULT', '评标结果', null, null, null, null, 0),
('MyProjectAction', 'MANAGEMENT_TOP_MENU', 'MyProjectAction', '我的项目', 'menu_myProject', 'icons/menu/project.png', 'com.gx.obe.management.action.MyProjectAction', 'firstMenu=01&DELETE_PROJECT=01', 1),
('MyAuditAction', 'MANAGEMENT_TOP_MENU', 'MyAuditAction', '我的任务', 'menu_myTask', 'icons/menu/task.png', 'com.gx.obe.management.action.MyAuditAction', 'menu_type=my_task', 2),
('TorrentPublishAction', 'MANAGEMENT_TOP_MENU', 'TorrentPublishAction', '标书发布', 'menu_torrentPublish', 'icons/menu/publish.png', 'com.gx.obe.management.action.TorrentPublishAction', null, 3),
('LoadTenderProjectStatusAction', 'MANAGEMENT_PROJECT', 'LoadTenderProjectStatusAction', '项目状态', 'menu_projectStatus', null, 'com.gx.obe.management.action.LoadTenderProjectStatusAction', 'firstMenu=01', 1),
('SubPackageLoadAction', 'MANAGEMENT_PROJECT', 'SubPackageLoadAction', '标段（包）', 'menu_subPackage', null, 'com.gx.obe.management.action.SubPackageLoadAction', 'packVisible=00', 2),
('LoadProjectRuleAction', 'MANAGEMENT_PROJECT', 'LoadProjectRuleAction', '评标规则', 'menu_projectRule', null, 'com.gx.obe.management.action.LoadProjectRuleAction', 'CNY=01&USD=01&EUR=01&HKD=01&JPY=01&GBP=01', 3),
('LoadWorkerAction', 'MANAGEMENT_PROJECT', 'LoadWorkerAction', '工作人员', 'menu_worker', null, 'com.gx.obe.management.action.LoadWorkerAction', 'RESET_PASSWORD=01&DELETE_ALL=01', 4),
('LoadMonitorAction', 'MANAGEMENT_PROJECT', 'LoadMonitorAction', '监督人员', 'menu_monitor', null, 'com.gx.obe.management.action.LoadMonitorAction', 'RESET_PASSWORD=01&DELETE_ALL=01', 5),
('LoadTenderFeeAction', 'MANAGEMENT_PROJECT', 'LoadTenderFeeAction', '标书费', 'menu_tenderFee', null, 'com.gx.obe.management.action.LoadTenderFeeAction', null, 6),
('LoadBidBondAction', 'MANAGEMENT_PROJECT', 'LoadBidBondAction', '投标保证金', 'menu_bidBond', null, 'com.gx.obe.management.action.LoadBidBondAction', null, 7),
('LoadExpertAction', 'MANAGEMENT_PROJECT', 'LoadExpertAction', '评标专家', 'menu_expert', null, 'com.gx.obe.management.action.LoadExpertAction', 'IMPORT=01&UPDATE_EXPERT=01&RESET_PASSWORD=01&DELETE_ALL=01&EXPORT=01', 8),
('LoadEvaluationStepAction', 'MANAGEMENT_PROJECT', 'LoadEvaluationStepAction', '评标因素', 'menu_evaluationFactor', null, 'com.gx.obe.management.action.LoadEvaluationStepAction', null, 9),
('LoadEvaluationFactorAction', 'MANAGEMENT_PROJECT', 'LoadEvaluationFactorAction', '评标步骤', 'menu_evaluationStep', null, 'com.gx.obe.management.action.LoadEvaluationFactorAction', null, 10),
('LoadSupplierSignAction', 'MANAGEMENT_PROJECT', 'LoadSupplierSignAction', '投标人签到', 'menu_supplierSign', null, 'com.gx.obe.management.action.LoadSupplierSignAction', null, 11),
('LoadBidPriceAction', 'MANAGEMENT_PROJECT', 'LoadBidPriceAction', '开标报价', 'menu_bidPrice', null, 'com.gx.obe.management.action.LoadBidPriceAction', null, 12),
('LoadEvaluationPriceAction', 'MANAGEMENT_PROJECT', 'LoadEvaluationPriceAction', '评标价', 'menu_evaluationPrice', null, 'com.gx.obe.management.action.LoadEvaluationPriceAction', null, 13),
('LoadOpenbidResultAction', 'MANAGEMENT_PROJECT', 'LoadOpenbidResultAction', '开标结果', 'menu_openBidResult', null, 'com.gx.obe.management.action.LoadOpenbidResultAction', null, 14),
('LoadExpressBidFileAction', 'MANAGEMENT_PROJECT', 'LoadExpressBidFileAction', '投标文件', 'menu_bidFile', null, 'com.gx.obe.management.action.LoadExpressBidFileAction', null, 15),
('UpLoadExpressBidFileAction', 'MANAGEMENT_PROJECT', 'UpLoadExpressBidFileAction', '上传投标文件', 'menu_uploadBidFile', null, 'com.gx.obe.management.action.UpLoadExpressBidFileAction', null, 16),
('EvaluationRoomAction', 'MANAGEMENT_PROJECT', 'EvaluationRoomAction', '评标室', 'menu_evaluationRoom', null, 'com.gx.obe.management.action.EvaluationRoomAction', null, 17),
('EvaluationVideoAction', 'MANAGEMENT_PROJECT', 'EvaluationVideoAction', '评标视频', 'menu_evaluationVideo', null, 'com.gx.obe.management.action.EvaluationVideoAction', null, 18),
('VideoMeetingAction', 'MANAGEMENT_PROJECT', 'VideoMeetingAction', '视频会议', 'menu_videoMeeting', 'icons/menu/video.png', 'com.gx.obe.management.action.VideoMeetingAction', null, 19),
('LoadEvaluationStepProgressAction', 'MANAGEMENT_PROJECT', 'LoadEvaluationStepProgressAction', '评标进度', 'menu_evaluationProgress', null, 'com.gx.obe.management.action.LoadEvaluationStepProgressAction', null, 20),
('EvaluationAndResultAction', 'MANAGEMENT_PROJECT', 'EvaluationAndResultAction', '评审结果', 'menu_evaluationResult', null, 'com.gx.obe.management.action.EvaluationAndResultAction', null, 21),
('EvaluationResultAction', 'MANAGEMENT_PROJECT', 'EvaluationResultAction', '评标结果', null, null, 'com.gx.obe.management.action.EvaluationResultAction', null, 21),
('SupplierEvaluationResultAction', 'MANAGEMENT_PROJECT', 'SupplierEvaluationResultAction', '投标人评审结果', 'menu_supplierResult', null, 'com.gx.obe.management.action.SupplierEvaluationResultAction', null, 22),
('EvaluationOpinionAction', 'MANAGEMENT_PROJECT', 'EvaluationOpinionAction', '评审意见', 'menu_evaluationOpinion', null, 'com.gx.obe.management.action.EvaluationOpinionAction', null, 23),
('WasteBidProjectAction', 'MANAGEMENT_PROJECT', 'WasteBidProjectAction', '废标', 'menu_wasteBid', null, 'com.gx.obe.management.action.WasteBidProjectAction', null, 24),
('LimitBidRecommonedAction', 'MANAGEMENT_PROJECT', 'LimitBidRecommonedAction', '推荐中标候选人', 'menu_recommend', null, 'com.gx.obe.management.action.LimitBidRecommonedAction', null, 25),
('EvaluationReportAction', 'MANAGEMENT_PROJECT', 'EvaluationReportAction', '评标报告', 'menu_evaluationReport', null, 'com.gx.obe.management.action.EvaluationReportAction', null, 26),
('InquireReportAction', 'MANAGEMENT_PROJECT', 'InquireReportAction', '询价报告', 'menu_inquireReport', null, 'com.gx.obe.management.action.InquireReportAction', null, 27),
('LoadSignetureCodeAction', 'MANAGEMENT_PROJECT', 'LoadSignetureCodeAction', '扫码签名', 'menu_signature', null, 'com.gx.obe.management.action.LoadSignetureCodeAction', null, 28),
('UploadEvaluationResultAction', 'MANAGEMENT_PROJECT', 'UploadEvaluationResultAction', '上传评标结果', 'menu_uploadResult', null, 'com.gx.obe.management.action.UploadEvaluationResultAction', null, 29),
('UploadEvaluationResultBlockchainAction', 'MANAGEMENT_PROJECT', 'UploadEvaluationResultBlockchainAction', '上传评标结果并存证', 'menu_uploadResultBlockchain', null, 'com.gx.obe.management.action.UploadEvaluationResultBlockchainAction', 'withBlockChain=01', 30);
insert into auth_role_menu (id, role_id, menu_id)
select r.id || '_' || m.id, r.id, m.id from auth_role r, menu m where r.system_type = '00' and m.parent_id is not null;

-- 数据字典
insert into dictionary_value (id, dict_code, dict_value_code, dict_value_name, sort_no) values
('CA_TYPE_GXCA', 'CA_TYPE', 'GXCA', '广西CA', 1),
('CA_TYPE_BJCA', 'CA_TYPE', 'BJCA', '北京CA', 2),
('CA_TYPE_CFCA', 'CA_TYPE', 'CFCA', '中国金融认证中心', 3),
('EVAL_METHOD_01', 'EVAL_METHOD', '01', '最低评标价法', 1),
('EVAL_METHOD_02', 'EVAL_METHOD', '02', '综合评分法', 2),
('EVAL_METHOD_03', 'EVAL_METHOD', '03', '合理次低价法', 3),
('EVAL_METHOD_04', 'EVAL_METHOD', '04', '定性评审法', 4),
('EVAL_METHOD_06', 'EVAL_METHOD', '06', '随机系数平均价法', 6),
('EVAL_METHOD_07', 'EVAL_METHOD', '07', '平均价格法', 7),
('EVALUATION_AREA_01', 'EVALUATION_AREA', '01', '本地评标区', 1);

-- 交易平台服务器：本机的交易平台替身（stub.platform.PlatformServer）；程序使用的地址由 config.properties 的 transactionServerUrl 决定
insert into transaction_server (id, server_name, server_address, status, sort_no) values
('GX_PLATFORM', '广西公共资源电子交易平台', 'http://127.0.0.1:1990/', '01', 1);

-- 币种及其可用的价格单位（评标规则的币种、单位下拉框）
insert into currency (id, currency_code, currency_name, price_units, sort_no) values
('CNY', 'CNY', '人民币', '元,万元', 1),
('USD', 'USD', '美元', '元,万元', 2),
('EUR', 'EUR', '欧元', '元,万元', 3),
('HKD', 'HKD', '港币', '元,万元', 4),
('JPY', 'JPY', '日元', '元,万元', 5),
('GBP', 'GBP', '英镑', '元,万元', 6);
