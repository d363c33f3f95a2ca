/*
 * Static helpers that recognise QQ's chat screen by activity name and find its settings button
 * through the screen reader's command-node lookup.
 */
package com.elvator.thirdapp.plugin.mobileqq;

import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;

import com.elvator.thirdapp.plugin.ISupport;

/**
 * QQ界面的工具方法
 */
public class QQUtil {

	/**
	 * @return 是否是QQ的聊天界面
	 */
	public static boolean isInChattingUI(String screenName) {
		// Either of two activity names counts; a null name gives false because equals is called on
		// the literal.
		return "com.tencent.mobileqq.activity.ChatActivity".equals(screenName)
				|| "com.tencent.mobileqq.activity.SplashActivity".equals(screenName);
	}

	/**
	 * 查找聊天界面的设置按钮（私聊为聊天设置，群聊为群聊设置）
	 *
	 * @return 设置按钮，未找到时返回null
	 */
	public static AccessibilityNodeInfoCompat getChatSettingNode(ISupport iSupport) {
		// The private-chat JSON is tried first, and the group-chat one only if the first finds
		// nothing.
		return iSupport.getAccessibilityNodeInfoCompatByCmdNodes(
				"{\"childCount\":0,\"className\":\"android.widget.ImageView\",\"desc\":\"聊天设置\",\"index\":-1,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false}",
				"{\"childCount\":0,\"className\":\"android.widget.ImageView\",\"desc\":\"群聊设置\",\"index\":-1,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false}");
	}
}
