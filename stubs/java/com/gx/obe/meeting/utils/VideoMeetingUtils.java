/*
 * 替身（stand-in）：代替视频会议客户端集成中的 com.gx.obe.meeting.utils.VideoMeetingUtils（按项目的会议室创建或进入
 * 开标、评标视频会议，启动本机的视频会议客户端）。真实的视频会议客户端与会议服务器在此无法获得：替身不启动任何会议软件，
 * 创建或进入会议时都报告本机未安装视频会议客户端，并以失败结束进度窗口，调用方走自己的失败路径（恢复启动按钮）。
 */
package com.gx.obe.meeting.utils;

import com.gx.obe.common.widget.shell.ProgressMessageDialog;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.tender.TenderProjectEntity;

import org.apache.log4j.Logger;
import org.eclipse.swt.core.MessageDialog;

/**
 * 视频会议：创建（主持）项目的评标会议，进入开标或评标会议
 */
public class VideoMeetingUtils {

	private static final Logger LOG = Logger.getLogger(VideoMeetingUtils.class);

	/** 没有视频会议客户端时的提示 */
	public static final String NO_CLIENT_MESSAGE = "本机未安装视频会议客户端，无法启动视频会议！";

	/**
	 * 创建并进入项目的视频会议
	 * @param tenderProject 项目（标段）
	 * @param user 当前用户
	 * @param role 会议中的角色，如 manager
	 * @param bidMeeting 是否开标会议（否为评标会议）
	 * @param host 是否作为主持人
	 * @param progress 进度窗口，结束时 finish
	 */
	public static void createMeeting(TenderProjectEntity tenderProject, AuthUser user, String role, boolean bidMeeting,
			boolean host, ProgressMessageDialog progress) {
		noClient("创建", tenderProject, user, role, bidMeeting, progress);
	}

	/**
	 * 进入项目的视频会议
	 * @param tenderProject 项目（标段）
	 * @param user 当前用户
	 * @param role 会议中的角色，如 manager
	 * @param bidMeeting 是否开标会议（否为评标会议）
	 * @param progress 进度窗口，结束时 finish
	 */
	public static void enterMeeting(TenderProjectEntity tenderProject, AuthUser user, String role, boolean bidMeeting,
			ProgressMessageDialog progress) {
		noClient("进入", tenderProject, user, role, bidMeeting, progress);
	}

	/** 本机没有视频会议客户端：提示并以失败结束 */
	private static void noClient(String operate, TenderProjectEntity tenderProject, AuthUser user, String role,
			boolean bidMeeting, ProgressMessageDialog progress) {
		LOG.info(operate + (bidMeeting ? "开标" : "评标") + "视频会议：" + tenderProject.getTenderName() + "，用户"
				+ user.getUserName() + "（" + role + "）：" + NO_CLIENT_MESSAGE);
		//先结束（调用方恢复按钮），再写明原因：不自动关闭的进度窗口显示的是原因
		progress.finish(false);
		progress.showMessage(NO_CLIENT_MESSAGE);
		MessageDialog.openShortMessage(NO_CLIENT_MESSAGE);
	}
}
