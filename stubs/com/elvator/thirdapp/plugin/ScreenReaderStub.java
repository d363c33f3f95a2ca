/*
 * Serves ISupport calls over the front activity's in-process accessibility nodes, and records
 * speech instead of speaking it.
 */
package com.elvator.thirdapp.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the screen reader that loads the plug-in, which can't be had here: it serves a task over the
 * window of the activity in front through in-process accessibility nodes, and speaks by recording and printing.
 */
public class ScreenReaderStub implements ISupport {
	/** How long speaking one text takes, in ms. */
	private static final long SPEECH_MS = 300;
	/** The activity in front. */
	private final Activity activity;
	/** All that was spoken, in order. */
	public final List<String> spoken = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Runnable afterSpeech;

	public ScreenReaderStub(Activity activity) {
		this.activity = activity;
		AccessibilityManager manager = activity.getSystemService(AccessibilityManager.class);
		shadowOf(manager).setEnabled(true);
		shadowOf(manager).setTouchExplorationEnabled(true);
		activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		ShadowLooper.idleMainLooper();
	}

	/** The root node of the window in front. */
	public AccessibilityNodeInfoCompat root() {
		View decor = activity.getWindow().getDecorView();
		AccessibilityNodeInfo node = decor.createAccessibilityNodeInfo();
		node.setQueryFromAppProcessEnabled(decor, true);
		return AccessibilityNodeInfoCompat.wrap(node);
	}

	/** The accessibility-focused node's text, else its description, else its first child's description in brackets. */
	public String focused() {
		AccessibilityNodeInfoCompat node = root().findFocus(AccessibilityNodeInfoCompat.FOCUS_ACCESSIBILITY);
		if (node == null) {
			return null;
		}
		CharSequence own = node.getText() != null ? node.getText() : node.getContentDescription();
		if (own == null && node.getChildCount() > 0) {
			return "(" + node.getChild(0).getContentDescription() + ")";
		}
		return own == null ? null : own.toString();
	}

	@Override
	public String getLastScreenName() {
		return activity.getClass().getName();
	}

	@Override
	public boolean clickCmdNode(String cmdNodeJson, boolean inActiveWindow, int... path) {
		AccessibilityNodeInfoCompat node = getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson, inActiveWindow);
		for (int i = 0; node != null && i < path.length; i++) {
			node = path[i] < 0 ? node.getParent() : node.getChild(path[i]);
		}
		return node != null && node.performAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
	}

	@Override
	public AccessibilityNodeInfoCompat getAccessibilityNodeInfoCompatByCmdNode(String cmdNodeJson, boolean inActiveWindow) {
		try {
			return find(root(), new JSONObject(cmdNodeJson));
		} catch (JSONException e) {
			throw new IllegalArgumentException(cmdNodeJson, e);
		}
	}

	/** Depth first, the first node matching the cmd node. */
	private AccessibilityNodeInfoCompat find(AccessibilityNodeInfoCompat node, JSONObject cmdNode) {
		boolean equals = cmdNode.optBoolean("matcheWithEquals");
		if (cmdNode.optString("className").contentEquals(String.valueOf(node.getClassName()))
				&& matches(cmdNode.optString("text", null), node.getText(), equals)
				&& matches(cmdNode.optString("desc", null), node.getContentDescription(), equals)) {
			return node;
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			AccessibilityNodeInfoCompat child = node.getChild(i);
			AccessibilityNodeInfoCompat found = child == null ? null : find(child, cmdNode);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static boolean matches(String wanted, CharSequence value, boolean equals) {
		return wanted == null || value != null && (equals ? wanted.contentEquals(value) : value.toString().contains(wanted));
	}

	@Override
	public AccessibilityNodeInfoCompat getAccessibilityNodeInfoCompatByCmdNodes(String... cmdNodeJsons) {
		for (String cmdNodeJson : cmdNodeJsons) {
			AccessibilityNodeInfoCompat node = getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson, true);
			if (node != null) {
				return node;
			}
		}
		return null;
	}

	@Override
	public void recycleNodes(AccessibilityNodeInfoCompat... nodes) {
		for (AccessibilityNodeInfoCompat node : nodes) {
			if (node != null) {
				node.recycle();
			}
		}
	}

	/**
	 * Does nothing, whereas ISupport says the next announcement's speech is ignored.
	 */
	@Override
	public void ignoreAnnouncementSpeak() {
	}

	/**
	 * Does nothing, whereas ISupport says the next accessibility-focus speech is ignored.
	 */
	@Override
	public void ignoreAccessibilityFocusSpeak() {
	}

	@Override
	public void speakNow(String text) {
		spoken.add(text);
		System.out.println("speak: " + text);
	}

	@Override
	public void speakNowWithRunnable(String text, Runnable runnable) {
		speakNow(text);
		afterSpeech = runnable;
		handler.postDelayed(runnable, SPEECH_MS);
	}

	@Override
	public void clearRemainSpeakItems() {
		// Only cancels the latest pending runnable; text already recorded stays.
		handler.removeCallbacks(afterSpeech);
	}

	@Override
	public boolean shouldFocusNode(Context context, AccessibilityNodeInfoCompat node) {
		return node.isVisibleToUser() && (node.isClickable() || node.isFocusable()
				|| !TextUtils.isEmpty(node.getText()) || !TextUtils.isEmpty(node.getContentDescription()));
	}

	@Override
	public Context getContext() {
		return activity;
	}
}
