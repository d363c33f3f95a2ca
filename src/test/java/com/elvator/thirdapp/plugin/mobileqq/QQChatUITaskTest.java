/*
 * Robolectric tests that run QQChatUITask against the built ChatActivity through ScreenReaderStub.
 * Each test opens a chat with open, starts a task with execute, then advances the main looper with
 * idle so that the task's posted steps and the stub's delayed speech callbacks run. Results are
 * read from reader.spoken, chat.opened and reader.focused().
 */
package com.elvator.thirdapp.plugin.mobileqq;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import com.elvator.thirdapp.plugin.ScreenReaderStub;
import com.tencent.mobileqq.activity.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QQChatUITaskTest {
	private ChatActivity chat;
	private ScreenReaderStub reader;

	private void open(boolean group, int messages) {
		String[] items = new String[messages];
		for (int i = 0; i < messages; i++) {
			// Three senders rotate: for example, i = 4 gives "u1:message 4", shown as sender text,
			// message text and a "u1资料卡" image.
			items[i] = "u" + i % 3 + ":message " + i;
		}
		chat = ChatActivity.start(group, items);
		reader = new ScreenReaderStub(chat);
	}

	private QQChatUITask execute(boolean group, ChatFun fun) {
		QQChatUITask task = new QQChatUITask(group, fun);
		task.execute(reader);
		return task;
	}

	/**
	 * Advances the main looper's clock by ms and runs what falls due, including the task's
	 * mHandler posts and the stub's 300 ms speech callbacks.
	 */
	private static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, MILLISECONDS);
	}

	@Test
	public void browseNewMsgReadsFromFocusToLastAcrossScrolls() {
		open(false, 30);
		chat.focusMessage(0);
		execute(false, ChatFun.browseNewMsg);
		idle(60000);
		List<String> expected = new ArrayList<>();
		for (int i = 0; i < 30; i++) {
			// Each item is expected as its three nodes' texts or descriptions, each followed by a
			// comma.
			expected.add("u" + i % 3 + ",message " + i + ",u" + i % 3 + "资料卡,");
		}
		assertEquals(expected, reader.spoken);
		assertEquals("message 29", reader.focused());
	}

	@Test
	public void toLastMsgSpeaksAndFocusesLastMessage() {
		open(false, 30);
		execute(false, ChatFun.toLastMsg);
		idle(10000);
		assertEquals(List.of("u2,message 29,u2资料卡,"), reader.spoken);
		assertEquals("message 29", reader.focused());
	}

	@Test
	public void cancelAndHoverStopReading() {
		open(false, 30);
		chat.focusMessage(0);
		QQChatUITask task = execute(false, ChatFun.browseNewMsg);
		// At 300 ms per text, 700 ms covers texts begun at 0, 300 and 600 ms, so three are spoken
		// before the cancel.
		idle(700);
		assertTrue(task.cancelNewMsgBrowsing(true));
		idle(5000);
		assertEquals(3, reader.spoken.size());
		// Cancelling with true is expected to move focus to message 2, the last one spoken.
		assertEquals("message 2", reader.focused());

		open(false, 30);
		chat.focusMessage(0);
		task = execute(false, ChatFun.browseNewMsg);
		idle(700);
		// A hover-enter event stops reading the same way, but focus is expected to stay on message
		// 0.
		task.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER));
		idle(5000);
		assertEquals(3, reader.spoken.size());
		assertEquals("message 0", reader.focused());
	}

	@Test
	public void finalButtonsAreClicked() {
		// Each case is the group flag, the ChatFun and the label that the final click stores in
		// chat.opened; groupFile goes through the group settings screen.
		Object[][] cases = {{false, ChatFun.toRedPacket, "普通红包"}, {true, ChatFun.shortVideo, "短视频录制及拍照"},
				{true, ChatFun.groupFile, "文件"}};
		for (Object[] c : cases) {
			open((Boolean) c[0], 3);
			execute((Boolean) c[0], (ChatFun) c[1]);
			idle(1000);
			assertEquals(c[2], chat.opened);
		}
	}

	@Test
	public void extraPanelButtonsAreClickedInPrivateAndGroupChat() {
		Object[][] cases = {{ChatFun.toTransferAccount, "转账按钮"}, {ChatFun.voiceCall, "语音通话按钮"},
				{ChatFun.videoCall, "视频通话按钮"}, {ChatFun.sendFile, "文件按钮"}, {ChatFun.toPoke, "戳一戳按钮"}};
		for (boolean group : new boolean[]{false, true}) {
			for (Object[] c : cases) {
				open(group, 3);
				execute(group, (ChatFun) c[0]);
				idle(1000);
				assertEquals(c[1], chat.opened);
			}
		}
	}

	@Test
	public void voiceModeIsSelectedThenItsButtonFocused() {
		Object[][] cases = {{ChatFun.toVoiceRecord, "录音", "开始录音"}, {ChatFun.toVoiceTalkback, "对讲", "按住说话 按钮"},
				{ChatFun.toVoiceChange, "变声", "(按住变声 按钮)"}};
		for (Object[] c : cases) {
			open(false, 3);
			execute(false, (ChatFun) c[0]);
			idle(2000);
			// Without matcheWithEquals the stub matches by contains, so the tab is found when its
			// description includes 已选定 plus the mode.
			String tab = "{\"className\":\"android.widget.TextView\",\"text\":\"" + c[1] + "\",\"desc\":\"已选定\"}";
			assertNotNull(reader.getAccessibilityNodeInfoCompatByCmdNode(tab, true));
			// For 变声 focus lands on a focusable holder with no text, so focused() gives its
			// child's description in brackets.
			assertEquals(c[2], reader.focused());
		}
	}

	@Test
	public void emptyChatAndNoFocusAreSpoken() {
		open(false, 0);
		execute(false, ChatFun.browseNewMsg);
		// Both tasks start before any idle, and each is expected to speak the empty-chat notice
		// once.
		execute(false, ChatFun.toLastMsg);
		idle(2000);
		assertEquals(List.of("当前会话界面没有聊天消息！", "当前会话界面没有聊天消息！"), reader.spoken);
		open(false, 3);
		execute(false, ChatFun.browseNewMsg);
		idle(2000);
		assertEquals(List.of("请选中一个消息焦点后再试!"), reader.spoken);
	}

	/** The same views on a screen that is not QQ's chat screen. */
	public static class OtherScreen extends ChatActivity {
	}

	@Test
	public void panelStepRunsOnlyOnChatScreen() {
		// The subclass keeps the views, but getLastScreenName returns its own class name, which is
		// neither name that QQUtil.isInChattingUI accepts.
		chat = Robolectric.buildActivity(OtherScreen.class, new Intent().putExtra("messages", new String[0])).setup().get();
		reader = new ScreenReaderStub(chat);
		execute(false, ChatFun.toRedPacket);
		idle(1000);
		assertNull(chat.opened);
	}

	@Test
	public void eventsWhileProcessingRunPanelStepAgain() {
		for (int type : new int[]{AccessibilityEvent.TYPE_VIEW_CLICKED, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED}) {
			open(false, 3);
			QQChatUITask task = execute(false, ChatFun.toRedPacket);
			// Timeline: the event arrives at 100 ms, a click is seen by 250 ms and a repeat click
			// by 350 ms; an event after that is expected to open nothing.
			idle(100);
			task.onAccessibilityEvent(AccessibilityEvent.obtain(type));
			idle(150);
			assertEquals("普通红包", chat.opened);
			chat.opened = null;
			idle(100);
			assertEquals("普通红包", chat.opened);
			chat.opened = null;
			task.onAccessibilityEvent(AccessibilityEvent.obtain(type));
			idle(1000);
			assertNull(chat.opened);
		}
	}

	@Test
	public void groupFileInPrivateChatClicksNothing() {
		open(false, 3);
		// sendFile first leaves the extra panel shown, so the description 文件按钮, which contains 文件,
		// is on screen when groupFile runs in a private chat.
		execute(false, ChatFun.sendFile);
		idle(1000);
		chat.opened = null;
		execute(false, ChatFun.groupFile);
		idle(1000);
		assertNull(chat.opened);
	}
}
