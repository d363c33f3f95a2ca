package com.elvator.thirdapp.plugin;

import android.content.Context;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * 读屏软件提供给插件任务的服务
 */
public interface ISupport {
	/**
	 * @return 前台界面（Activity）的类名
	 */
	String getLastScreenName();

	/**
	 * 查找命令节点，沿路径移动（-1为父节点，n为第n个子节点）后点击
	 *
	 * @return 是否点击成功
	 */
	boolean clickCmdNode(String cmdNodeJson, boolean inActiveWindow, int... path);

	/**
	 * @return 命令节点找到的节点，未找到时返回null
	 */
	AccessibilityNodeInfoCompat getAccessibilityNodeInfoCompatByCmdNode(String cmdNodeJson, boolean inActiveWindow);

	/**
	 * @return 按顺序第一个能找到节点的命令节点所找到的节点，都未找到时返回null
	 */
	AccessibilityNodeInfoCompat getAccessibilityNodeInfoCompatByCmdNodes(String... cmdNodeJsons);

	/**
	 * 回收节点，null会被忽略
	 */
	void recycleNodes(AccessibilityNodeInfoCompat... nodes);

	/**
	 * 忽略下一次通知（Announcement）的朗读
	 */
	void ignoreAnnouncementSpeak();

	/**
	 * 忽略下一次获取辅助焦点的朗读
	 */
	void ignoreAccessibilityFocusSpeak();

	/**
	 * 立即朗读
	 */
	void speakNow(String text);

	/**
	 * 立即朗读，读完后执行runnable
	 */
	void speakNowWithRunnable(String text, Runnable runnable);

	/**
	 * 清除尚未朗读的内容
	 */
	void clearRemainSpeakItems();

	/**
	 * @return 节点是否应获得辅助焦点
	 */
	boolean shouldFocusNode(Context context, AccessibilityNodeInfoCompat node);

	/**
	 * @return 读屏软件的上下文
	 */
	Context getContext();
}
