/*
 * Base for plug-in tasks: a task counts as processing from construction until onFinish clears the
 * flag, and mHandler posts to the main thread.
 */
package com.elvator.thirdapp.plugin;

import android.os.Handler;
import android.os.Looper;

/**
 * 快捷任务的基类，从创建起处理中，直到onFinish
 */
public abstract class ShortcutTask {
	protected ISupport iSupport;
	protected Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean isProccessing = true;

	/**
	 * 执行任务
	 */
	public abstract void execute(ISupport iSupport);

	public boolean isProccessing() {
		return isProccessing;
	}

	/**
	 * 结束处理
	 */
	public void onFinish() {
		isProccessing = false;
	}
}
