package com.lanvatia.plugin.unity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * Calls the plug-in as a Unity script does, from a thread of its own, while the test thread serves
 * the main looper (the UI thread), and reads what reached the game.
 */
public final class UnityThread {
	private UnityThread() {
	}

	public static <T> T call(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task, "Unity").start();
		idleUntil(task::isDone);
		return task.get();
	}

	public static void run(Runnable calls) throws Exception {
		call(() -> {
			calls.run();
			return null;
		});
	}

	/** Serves the main looper until the condition holds, then once more; fails after 10 s. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(2);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The log lines of a tag: the stand-ins log each call, and the Unity player each message. */
	public static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
		return messages;
	}
}
