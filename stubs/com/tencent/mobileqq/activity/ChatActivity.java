/*
 * Builds in code a chat screen with a settings image, message list, hidden panels and bottom bar,
 * and stores the label of a final button's click in opened.
 */
package com.tencent.mobileqq.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;

/**
 * Stand-in for QQ's chat screen, which can't be had here: the views that QQChatUITask looks for, built in code.
 * Extras: "group" (boolean) and "messages" ("sender:text" strings).
 */
public class ChatActivity extends Activity {
	/** What the last click of a final button opened. */
	public String opened;
	private ListView list;
	private LinearLayout voicePanel;
	private FrameLayout voiceButton;

	/** Starts the screen with the given messages. */
	public static ChatActivity start(boolean group, String... messages) {
		Intent intent = new Intent().putExtra("group", group).putExtra("messages", messages);
		return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean group = getIntent().getBooleanExtra("group", false);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(image(group ? "群聊设置" : "聊天设置", v -> {
			if (group) {// 群聊设置界面
				RelativeLayout file = new RelativeLayout(this);
				file.setContentDescription("文件");
				file.addView(text("文件"));
				file.setOnClickListener(f -> opened = "文件");
				setContentView(file);
			}
		}));
		// Reports AbsListView as its accessibility class, where Android's ListView reports
		// android.widget.ListView.
		list = new ListView(this) {
			@Override
			public CharSequence getAccessibilityClassName() {
				return AbsListView.class.getName();
			}
		};
		list.setVerticalScrollBarEnabled(false);
		list.setAdapter(new ArrayAdapter<String>(this, 0, getIntent().getStringArrayExtra("messages")) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				String[] message = getItem(position).split(":", 2);
				LinearLayout item = new LinearLayout(ChatActivity.this);
				item.addView(text(message[0]));
				item.addView(text(message[1]));
				item.addView(image(message[0] + "资料卡", null));
				return item;
			}
		});
		root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));

		LinearLayout extraPanel = panel(root);
		for (String desc : new String[]{"文件按钮", "转账按钮", "语音通话按钮", "视频通话按钮", "戳一戳按钮"}) {
			RelativeLayout button = new RelativeLayout(this);
			button.setContentDescription(desc);
			button.setOnClickListener(v -> opened = desc);
			extraPanel.addView(button, 40, 40);
		}
		LinearLayout redPanel = panel(root);
		LinearLayout normal = new LinearLayout(this);
		normal.addView(text("普通红包"));
		normal.setOnClickListener(v -> opened = "普通红包");
		redPanel.addView(normal);
		voicePanel = panel(root);
		for (String mode : new String[]{"变声", "对讲", "录音"}) {
			TextView tab = text(mode);
			tab.setOnClickListener(v -> selectVoiceMode(mode));
			voicePanel.addView(tab);
		}
		voiceButton = new FrameLayout(this);
		voicePanel.addView(voiceButton);

		LinearLayout bar = new LinearLayout(this);
		bar.addView(image("语音", v -> {
			voicePanel.setVisibility(View.VISIBLE);
			selectVoiceMode("对讲");
		}));
		bar.addView(image("短视频录制及拍照", v -> opened = "短视频录制及拍照"));
		bar.addView(image("红包", v -> redPanel.setVisibility(View.VISIBLE)));
		bar.addView(image(group ? "加号" : "更多", v -> extraPanel.setVisibility(View.VISIBLE)));
		root.addView(bar);
		setContentView(root);
	}

	/** Puts accessibility focus on the text of the message at the given position, as a user's touch does. */
	public void focusMessage(int position) {
		ViewGroup item = (ViewGroup) list.getChildAt(position - list.getFirstVisiblePosition());
		item.getChildAt(1).performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
	}

	private void selectVoiceMode(String mode) {
		for (int i = 0; i < 3; i++) {
			TextView tab = (TextView) voicePanel.getChildAt(i);
			boolean selected = tab.getText().equals(mode);
			tab.setContentDescription(selected ? "已选定" + mode : tab.getText() + " 按钮");
		}
		voiceButton.removeAllViews();
		if (mode.equals("变声")) {
			LinearLayout holder = new LinearLayout(this);
			holder.setFocusable(true);
			holder.addView(image("按住变声 按钮", null));
			voiceButton.addView(holder);
		} else {
			voiceButton.addView(image(mode.equals("录音") ? "开始录音" : "按住说话 按钮", null));
		}
	}

	private LinearLayout panel(LinearLayout root) {
		LinearLayout panel = new LinearLayout(this);
		panel.setVisibility(View.GONE);
		root.addView(panel);
		return panel;
	}

	private TextView text(String text) {
		TextView view = new TextView(this);
		view.setText(text);
		return view;
	}

	private ImageView image(String desc, View.OnClickListener listener) {
		ImageView view = new ImageView(this);
		view.setContentDescription(desc);
		view.setMinimumWidth(40);
		view.setMinimumHeight(40);
		view.setOnClickListener(listener);
		return view;
	}
}
