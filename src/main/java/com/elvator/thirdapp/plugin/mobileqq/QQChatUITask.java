/*
 * Drives the QQ chat screen through an accessibility service. The chat function passed at
 * construction picks what execute does: it either clicks nodes matched by JSON descriptions, opens
 * a panel and then posts mRunnable to act on it, or starts a message-reading loop in
 * mBrowseMsgRunnable. mRunnable acts only when the last screen is a chat screen, and it calls
 * onFinish after each pass. onAccessibilityEvent re-posts mRunnable after clicks or window changes
 * while the task is processing, and stops browsing on hover-enter. Browsing state is shared by
 * execute, mBrowseMsgRunnable and cancelNewMsgBrowsing, all of which post work through mHandler.
 * Each node taken is released with recycleNodes.
 */
package com.elvator.thirdapp.plugin.mobileqq;

import android.annotation.SuppressLint;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import com.elvator.thirdapp.plugin.ISupport;
import com.elvator.thirdapp.plugin.ShortcutTask;

import java.util.regex.Pattern;

/**
 * QQ聊天界面的任务
 */
public class QQChatUITask extends ShortcutTask {
	/**
	 * Fixed at construction; selects the branch in execute, mRunnable and mBrowseMsgRunnable.
	 */
	private final ChatFun chatFun;
	/**
	 * Only used to choose the "加号" button (group chat) or the "更多" button (private chat) when
	 * opening the extra panel.
	 */
	private final boolean isGroupChat;
	/**
	 * Set by getListViewNode, which recycles the previous value first. mBrowseMsgRunnable and
	 * cancelNewMsgBrowsing read it inside try blocks, so a missing or stale node ends their work
	 * instead of throwing.
	 */
	private AccessibilityNodeInfoCompat mListViewNode;
	/**
	 * Index of the next list child to read. After a scroll it is set to -1, meaning the position
	 * must be found again from lastSpeakNode.
	 */
	private int browseNewMsgIndex;
	private boolean isNewMsgBrowsing;
	/**
	 * Starts true for toLastMsg and is then overwritten with the result of each forward scroll, so
	 * scrolling stops at the first scroll that fails.
	 */
	private boolean isScrollEnd;
	/**
	 * Last visible list child, saved before a forward scroll so reading can resume just after it
	 * once the list has moved.
	 */
	private AccessibilityNodeInfoCompat lastSpeakNode;

	public QQChatUITask(boolean isGroupChat, ChatFun chatFun) {
		this.isGroupChat = isGroupChat;
		this.chatFun = chatFun;
	}

	@SuppressLint("NewApi")
	public void onAccessibilityEvent(AccessibilityEvent event) {
		int eventType = event.getEventType();
		// While the task is still processing, a click or window change means the screen may now
		// show the target control, so mRunnable is run again 200 ms later.
		if (isProccessing()) {
			if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED
					|| eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
				mHandler.postDelayed(mRunnable, 200);
			}
		}
		// A hover-enter means the user is touching the screen; browsing stops and focus is left
		// where it is.
		if (eventType == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) {
			cancelNewMsgBrowsing(false);
		}
	}

	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			// On any screen other than a chat screen, nothing is clicked; onFinish is still called
			// below.
			String lastScreenName = iSupport.getLastScreenName();
			if (!QQUtil.isInChattingUI(lastScreenName)) {
				// 如果不是聊天界面不处理了~
			} else {
				switch (chatFun) {
					case toRedPacket: {// 拆红包
						String cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.TextView\",\"index\":0,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false,\"text\":\"普通红包\",\"visibleToUser\":false}";
						iSupport.clickCmdNode(cmdNodeJson, true, -1);
						break;
					}
					case toTransferAccount: {// 转账点击
						String cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.RelativeLayout\",\"desc\":\"转账按钮\",\"index\":11,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false}";
						iSupport.clickCmdNode(cmdNodeJson, true);
						break;
					}
					case voiceCall: {// 语音通话
						String cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.RelativeLayout\",\"desc\":\"语音通话按钮\",\"index\":11,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false}";
						iSupport.clickCmdNode(cmdNodeJson, true);
						break;
					}
					case videoCall: {// 视频通话
						String cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.RelativeLayout\",\"desc\":\"视频通话按钮\",\"index\":11,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false}";
						iSupport.clickCmdNode(cmdNodeJson, true);
						break;
					}
					case sendFile: {// 发送文件
						String cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.RelativeLayout\",\"desc\":\"文件按钮\",\"index\":11,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false}";
						iSupport.clickCmdNode(cmdNodeJson, true);
						break;
					}
					case toPoke: {// 戳一戳
						String cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.RelativeLayout\",\"desc\":\"戳一戳按钮\",\"index\":11,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false}";
						iSupport.clickCmdNode(cmdNodeJson, true);
						break;
					}
					case toVoiceRecord: {// 传语音
						String cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.TextView\",\"index\":11,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false,\"text\":\"录音\"}";
						// The three voice branches share one pattern: find the mode tab, then
						// check its description against the "已选定" prefix to choose between
						// focusing the hold-to-talk control and switching tabs.
						AccessibilityNodeInfoCompat toNode = iSupport
								.getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson,
										true);
						if (toNode != null && toNode.getContentDescription() != null) {
							// 已选中该语音方式时聚焦按钮，否则先切换过去
						    if (Pattern.matches("^已选定.+$", toNode.getContentDescription())) {
							    cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.ImageView\",\"desc\":\"开始录音\",\"index\":1,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false}";
							    AccessibilityNodeInfoCompat focusNode = iSupport
									    .getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson,
											    true);
							    if (focusNode != null) {
								    focusNode.performAction(AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS);
							    }
							    iSupport.recycleNodes(focusNode);
						    } else {
							    iSupport.ignoreAnnouncementSpeak();
							    toNode.performAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
							    // Rerunning after 500 ms lets the next pass see the tab as
							    // selected and take the focus branch. onFinish at the end still
							    // runs on this pass.
							    mHandler.postDelayed(this, 500);
						    }
						}
						iSupport.recycleNodes(toNode);
						break;
					}
					case toVoiceTalkback: {// 传语音
						String cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.TextView\",\"index\":11,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false,\"text\":\"对讲\"}";
						AccessibilityNodeInfoCompat toNode = iSupport
								.getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson,
										true);
						if (toNode != null && toNode.getContentDescription() != null) {
							// 已选中该语音方式时聚焦按钮，否则先切换过去
							if (Pattern.matches("^已选定.+$", toNode.getContentDescription())) {
								cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.ImageView\",\"desc\":\"按住说话 按钮\",\"index\":1,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false}";
								AccessibilityNodeInfoCompat focusNode = iSupport
										.getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson,
												true);
								if (focusNode != null) {
									focusNode.performAction(AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS);
								}
								iSupport.recycleNodes(focusNode);
							} else {
								iSupport.ignoreAnnouncementSpeak();
								toNode.performAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
								mHandler.postDelayed(this, 500);
							}
						}
						iSupport.recycleNodes(toNode);
						break;
					}
					case toVoiceChange: {// 传语音
						String cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.TextView\",\"index\":11,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false,\"text\":\"变声\"}";
						AccessibilityNodeInfoCompat toNode = iSupport
								.getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson,
										true);
						if (toNode != null && toNode.getContentDescription() != null) {
							// 已选中该语音方式时聚焦按钮，否则先切换过去
						    if (Pattern.matches("^已选定.+$", toNode.getContentDescription())) {
							    cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.ImageView\",\"desc\":\"按住变声 按钮\",\"index\":1,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false}";
							    AccessibilityNodeInfoCompat focusNode = iSupport
									    .getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson,
											    true);
							    if (focusNode != null) {
								    // Unlike the other two voice modes, this one gives
								    // accessibility focus to the button's parent, not to the
								    // button itself.
								    AccessibilityNodeInfoCompat pNode = focusNode.getParent();
								    if (pNode != null) pNode.performAction(AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS);
								    iSupport.recycleNodes(pNode);
							    }
							    iSupport.recycleNodes(focusNode);
						    } else {
							    iSupport.ignoreAnnouncementSpeak();
								toNode.performAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
							    mHandler.postDelayed(this, 500);
						    }
						}
						iSupport.recycleNodes(toNode);
						break;
					}
					default:
						break;
				}
			}
			// Runs after every pass: on non-chat screens, after clicks, and after passes that
			// rescheduled themselves.
			onFinish();
		}
	};

	@Override
	public void execute(ISupport iSupport) {
		// Must be stored first, because both runnables and the helper methods read iSupport from
		// the field.
		this.iSupport = iSupport;
		String cmdNodeJson;
		AccessibilityNodeInfoCompat toNode;
		switch (chatFun) {
			case browseNewMsg: {// 浏览信息
				mListViewNode = getListViewNode();
				if (mListViewNode != null) {// 列表控件，用于查找项目
					if (mListViewNode.getChildCount() == 0) {
						iSupport.speakNow("当前会话界面没有聊天消息！");
					} else {
						// Reading starts at the first child unless the focused node is found among
						// the children.
						browseNewMsgIndex = 0;
						AccessibilityNodeInfoCompat focusNode = mListViewNode
								.findFocus(AccessibilityNodeInfoCompat.FOCUS_ACCESSIBILITY);
						if (focusNode != null) {
							// Focus may rest on a list item or on a child inside one, so each
							// child is compared with both. For example, focus on a text inside
							// item 3 makes listItemNode equal child 3, and reading starts at index
							// 3.
							AccessibilityNodeInfoCompat listItemNode = focusNode
									.getParent();
							for (int i = 0; i < mListViewNode.getChildCount(); i++) {
								AccessibilityNodeInfoCompat childNodeInfo = mListViewNode.getChild(i);
								try {
									if (listItemNode.equals(childNodeInfo) || focusNode.equals(childNodeInfo)) {
										browseNewMsgIndex = i;
										break;
									}
								} finally {
									iSupport.recycleNodes(childNodeInfo);
								}
							}
							iSupport.recycleNodes(listItemNode);
							isNewMsgBrowsing = true;
							// Starts the reading loop after 20 ms; each later step continues from
							// browseNewMsgIndex.
							mHandler.postDelayed(mBrowseMsgRunnable, 20);
						} else {
							// With no accessibility-focused node, the user is asked to select a
							// message first.
							iSupport.speakNow(mListViewNode.getChildCount() == 0 ? "当前会话界面没有聊天消息！" : "请选中一个消息焦点后再试!");
						}
						iSupport.recycleNodes(focusNode);
					}
				}
				break;
			}
			case toLastMsg: {// 定位到最后一条消息
				// Set before the first run so the loop scrolls to the bottom before reading the
				// last message.
				isScrollEnd = true;
				mListViewNode = getListViewNode();
				if (mListViewNode != null) {// 列表控件，用于查找项目
					mHandler.postDelayed(mBrowseMsgRunnable, 20);
				}
				break;
			}
			case toRedPacket: {// 红包
				// The "普通红包" text being present means the red-packet panel is open. Otherwise the
				// "红包" button is clicked to open it, and mRunnable clicks the entry 200 ms later.
				cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.TextView\",\"index\":0,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false,\"text\":\"普通红包\",\"visibleToUser\":false}";
				toNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode(
						cmdNodeJson, true);
				if (toNode != null) {
					iSupport.recycleNodes(toNode);
				} else {
					cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.ImageView\",\"desc\":\"红包\",\"index\":-1,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false}";
					toNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode(
							cmdNodeJson, true);
					if (toNode != null) {
						toNode.performAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
						iSupport.recycleNodes(toNode);
					}
				}
				mHandler.postDelayed(mRunnable, 200);
				break;
			}
			case toTransferAccount:// 转账
			case toPoke:// 戳一戳
			case voiceCall:// 语音通话
			case videoCall:// 视频通话
			case sendFile: {// 发送文件
				cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.RelativeLayout\",\"desc\":\"文件按钮\",\"index\":2,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false}";
				toNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode(
						cmdNodeJson, true);
				// The file button being present means the extra panel is already open. Otherwise
				// it is opened via "加号" in group chats or "更多" in private ones. mRunnable then
				// clicks the button that matches chatFun.
				if (toNode != null) {
					iSupport.recycleNodes(toNode);
				} else {
					cmdNodeJson = isGroupChat ? "{\"childCount\":0,\"className\":\"android.widget.ImageView\",\"desc\":\"加号\",\"index\":10,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false}" : "{\"childCount\":0,\"className\":\"android.widget.ImageView\",\"desc\":\"更多\",\"index\":9,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false}";
					toNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode(
							cmdNodeJson, true);
					if (toNode != null) {
						toNode.performAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
						iSupport.recycleNodes(toNode);
					}
				}
				mHandler.postDelayed(mRunnable, 200);
				break;
			}
			case toVoiceTalkback:// 传语音
			case toVoiceChange:// 传语音
			case toVoiceRecord: {// 传语音
				// Any of the three voice tabs being found means the voice panel is open. Otherwise
				// the "语音" button opens it. The longer 500 ms delay gives the panel time to appear
				// before mRunnable looks for the tab.
				String[] cmdNodeJsons = new String[]{
						"{\"childCount\":0,\"className\":\"android.widget.TextView\",\"desc\":\"变声 按钮\",\"index\":11,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false,\"text\":\"变声\"}",
						"{\"childCount\":0,\"className\":\"android.widget.TextView\",\"desc\":\"对讲 按钮\",\"index\":11,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false,\"text\":\"对讲\"}",
						"{\"childCount\":0,\"className\":\"android.widget.TextView\",\"desc\":\"录音 按钮\",\"index\":11,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false,\"text\":\"录音\"}",
				};
				toNode = iSupport.getAccessibilityNodeInfoCompatByCmdNodes(cmdNodeJsons);
				if (toNode != null) {
					iSupport.recycleNodes(toNode);
				} else {
					cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.ImageView\",\"desc\":\"语音\",\"index\":4,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false}";
					toNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson, true);
					if (toNode != null) {
						toNode.performAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
						iSupport.recycleNodes(toNode);
					}
				}
				mHandler.postDelayed(mRunnable, 500);
				break;
			}
			case shortVideo: {// 短视频
				// Done with a single click; nothing is posted afterwards.
				cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.ImageView\",\"desc\":\"短视频录制及拍照\",\"index\":6,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false}";
				iSupport.clickCmdNode(cmdNodeJson, true);
				break;
			}
			case groupFile: {// 打开群文件
				cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.ImageView\",\"desc\":\"群聊设置\",\"index\":4,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false}";
				// The "文件" entry is clicked 300 ms later, and only if the group-settings click
				// reported success.
				if (iSupport.clickCmdNode(cmdNodeJson, true)) {
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							String cmdNodeJson = "{\"childCount\":1,\"className\":\"android.widget.RelativeLayout\",\"desc\":\"文件\",\"index\":8,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false,\"visibleToUser\":false}";
							iSupport.clickCmdNode(cmdNodeJson, true);
						}
					}, 300);
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * 查找会话界面的列表控件
	 *
	 * @return 列表控件，未找到时返回null
	 */
	private AccessibilityNodeInfoCompat getListViewNode() {
		// Releases the list held from an earlier call, so each call owns at most one list node.
		iSupport.recycleNodes(mListViewNode);
		mListViewNode = null;
		AccessibilityNodeInfoCompat targetNode = QQUtil
				.getChatSettingNode(iSupport);
		// The chat-settings node is only used as evidence that the chat screen is showing; the
		// first AbsListView found is then returned.
		if (targetNode != null) {
			iSupport.recycleNodes(targetNode);
			String cmdNodeJson = "{\"childCount\":-1,\"className\":\"android.widget.AbsListView\",\"index\":-1,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false}";
			return iSupport.getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson,
					true);
		}
		return null;
	}

	/**
	 * 提取聊天界面所有节点的描述信息
	 *
	 * @param listItem
	 *            聊天消息节点
	 * @return 聊天消息节点的描述信息
	 */
	private String getSpeakText(AccessibilityNodeInfoCompat listItem) {
		// A non-empty description on the item wins. Otherwise each child adds its description, or
		// else its text, or else its own recursive result, followed by a comma. Example: children
		// with texts "Alice" and "hi" give "Alice,hi,". An item with nothing readable gives "".
		CharSequence speakText = listItem.getContentDescription();

		if (TextUtils.isEmpty(speakText)) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < listItem.getChildCount(); i++) {
				AccessibilityNodeInfoCompat child = listItem.getChild(i);
				CharSequence text;
				if (!TextUtils.isEmpty(child.getContentDescription())) {
					text = child.getContentDescription();
				} else if (!TextUtils.isEmpty(child.getText())) {
					text = child.getText();
				} else {
					text = getSpeakText(child);
				}
				if (!TextUtils.isEmpty(text)) {
					sb.append(text).append(",");
				}
				iSupport.recycleNodes(child);
			}
			return sb.toString();
		}
		return speakText.toString();
	}

	/**
	 * 取消阅读信息
	 *
	 * @param focusNode 是否将焦点移到最后朗读的消息上
	 * @return 取消前是否正在浏览消息
	 */
	public boolean cancelNewMsgBrowsing(boolean focusNode) {
		boolean isBrowsing = isNewMsgBrowsing;
		// The pending browse step is removed even when no browsing is active.
		mHandler.removeCallbacks(mBrowseMsgRunnable);
		if (isBrowsing) {// 如果正在浏览消息，则中断浏览
			// The index was already advanced past the message handed to speech, so one is
			// subtracted. Index 5 focuses child 4; index 0 or -1 focuses child 0.
			int childIndex = Math.max(0, browseNewMsgIndex - 1);
			isNewMsgBrowsing = false;
			iSupport.clearRemainSpeakItems();
			iSupport.recycleNodes(lastSpeakNode);
			lastSpeakNode = null;
			if (focusNode) {
				try {
					// Focus is moved only if the list still refreshes and the index is in range.
					// Any exception is swallowed, so the method still returns the earlier browsing
					// state.
					if (mListViewNode.refresh() && childIndex < mListViewNode.getChildCount()) {
						AccessibilityNodeInfoCompat listItemNode = mListViewNode.getChild(childIndex);
						focusMsgNode(listItemNode, false);
						iSupport.recycleNodes(listItemNode);
					}
				} catch (Exception ignored) {}
			}
		}
		return isBrowsing;
	}

	public boolean isNewMsgBrowsing() {
		return isNewMsgBrowsing;
	}

	/**
	 * 从后往前遍历消息列表项的直系子节点，跳过资料卡节点，给第一个可获取焦点的节点设置焦点，遍历过的节点都会回收
	 *
	 * @param listItemNode 消息列表项节点
	 * @param ignoreAccessibilityFocusSpeak 是否忽略语音辅助获取焦点的语音朗读
	 */
	private void focusMsgNode(AccessibilityNodeInfoCompat listItemNode, boolean ignoreAccessibilityFocusSpeak) {
		// The loop stops after the first child that passes both checks, whether or not the focus
		// action succeeded. Skipped children are still recycled by the finally block.
		for (int i = listItemNode.getChildCount() - 1; i >= 0; i--) {
			AccessibilityNodeInfoCompat childNodeInfo = listItemNode.getChild(i);
			try {
				if (!TextUtils.isEmpty(childNodeInfo.getContentDescription()) &&
						Pattern.matches("^.+资料卡$", childNodeInfo.getContentDescription())) {
					continue;
				}
				if (!iSupport.shouldFocusNode(iSupport.getContext(), childNodeInfo)) {
					continue;
				}
				boolean focused = childNodeInfo.performAction(AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS);
				if (focused && ignoreAccessibilityFocusSpeak) {
					iSupport.ignoreAccessibilityFocusSpeak();
				}
			} finally {
				iSupport.recycleNodes(childNodeInfo);
			}
			break;
		}
	}

	/**
	 * 浏览信息的Runnable
	 */
	private Runnable mBrowseMsgRunnable = new Runnable() {

		@Override
		public void run() {
			AccessibilityNodeInfoCompat listViewNode = mListViewNode;
			try {
				// A list that can no longer refresh, or that throws, ends browsing at once, so
				// later steps never read a stale tree.
				if (!listViewNode.refresh()) {// 如果控件刷新不了了，中止掉，避免出现意外情况
					isNewMsgBrowsing = false;
					return;
				}
			} catch (Exception e) {
				isNewMsgBrowsing = false;
				return;
			}
			AccessibilityNodeInfoCompat childNodeInfo = null;
			switch (chatFun) {
				case toLastMsg: {
					// Scrolls forward every 200 ms while scrolling succeeds. The first failed
					// scroll leaves isScrollEnd false, so the next run reads the last child.
					if (isScrollEnd) {
						isScrollEnd = listViewNode
								.performAction(AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD);
						mHandler.postDelayed(this, 200);
					} else {
						if (listViewNode.getChildCount() == 0) {
							iSupport.speakNow("当前会话界面没有聊天消息！");
							break;
						}
						childNodeInfo = listViewNode
								.getChild(listViewNode.getChildCount() - 1);
						// A last child with no description and the plain View class is treated as
						// having no message.
						if (childNodeInfo.getContentDescription() == null
								&& TextUtils.equals("android.view.View",
								childNodeInfo.getClassName())) {
							iSupport.speakNow("当前会话界面没有聊天消息！");
							iSupport.recycleNodes(childNodeInfo);
						} else {
							String speakText = getSpeakText(childNodeInfo);
							iSupport.speakNow(speakText);
							// Passing true suppresses the focus readout, so the message is not
							// spoken twice.
							focusMsgNode(childNodeInfo, true);
							iSupport.recycleNodes(childNodeInfo);
							childNodeInfo = null;
						}
					}
					break;
				}
				case browseNewMsg: {
					if (isNewMsgBrowsing) {
						// After a scroll, the saved last item is looked up among the new children
						// and reading resumes one past it. If it was the last item and is now
						// child 2, reading resumes at 3. If it is not found, reading starts at 0.
						if (browseNewMsgIndex == -1) {
							browseNewMsgIndex = 0;
							for (int i = 0; i < listViewNode.getChildCount(); i++) {
								childNodeInfo = listViewNode.getChild(i);
								try {
									if (lastSpeakNode.equals(childNodeInfo)) {
										browseNewMsgIndex = i + 1;
										break;
									}
								} finally {
									iSupport.recycleNodes(childNodeInfo);
								}
							}
						}
						// Past the last visible child: save that child and scroll. A failed scroll
						// ends browsing with focus on the last message. A successful scroll waits
						// 1000 ms and then marks the position for lookup.
						if (browseNewMsgIndex >= listViewNode.getChildCount()) {
							lastSpeakNode = listViewNode.getChild(listViewNode.getChildCount() - 1);
							boolean isSuccess = listViewNode
									.performAction(AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD);
							if (!isSuccess) {
								isNewMsgBrowsing = false;
								focusMsgNode(lastSpeakNode, true);
								iSupport.recycleNodes(lastSpeakNode);
								lastSpeakNode = null;
							} else {// 向后滚动成功，继续浏览
								browseNewMsgIndex = -1;
								mHandler.postDelayed(this, 1000);
							}
						} else {
							childNodeInfo = listViewNode.getChild(browseNewMsgIndex);
							String speakText = getSpeakText(childNodeInfo);
							// The node saved before the scroll is no longer needed once reading
							// has resumed, so it is released here together with the spoken item.
							iSupport.recycleNodes(childNodeInfo, lastSpeakNode);
							lastSpeakNode = null;
							// No post happens in this branch. The loop continues only through this
							// runnable being handed to speakNowWithRunnable, and the index moves
							// past the message just sent.
							iSupport.speakNowWithRunnable(speakText, this);
							browseNewMsgIndex++;
						}
					}
					break;
				}
				default:
					break;
			}
		}
	};
}
