/*
 * Runs one ChatFun on the built chat screen as set by system properties, and prints what was
 * spoken, opened and focused.
 */
package com.elvator.thirdapp.plugin.mobileqq;

import com.elvator.thirdapp.plugin.ScreenReaderStub;
import com.tencent.mobileqq.activity.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Runs one ChatFun on the QQ chat screen stand-in, served by the screen reader stand-in, and prints the outcome.
 * System properties: fun, group, messages ("sender:text" items split by |), focus (a message's index).
 */
@RunWith(RobolectricTestRunner.class)
public class QQChatUIExample {
	@Test
	public void run() {
		boolean group = Boolean.getBoolean("group");
		String messages = System.getProperty("messages", "张三:你好|李四:在吗？|张三:明天见");
		ChatActivity chat = ChatActivity.start(group, messages.isEmpty() ? new String[0] : messages.split("\\|"));
		ScreenReaderStub reader = new ScreenReaderStub(chat);
		if (System.getProperty("focus") != null) {
			chat.focusMessage(Integer.getInteger("focus"));
		}
		new QQChatUITask(group, ChatFun.valueOf(System.getProperty("fun", "toLastMsg"))).execute(reader);
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		System.out.println("spoken: " + reader.spoken);
		System.out.println("opened: " + chat.opened);
		System.out.println("focused: " + reader.focused());
	}
}
