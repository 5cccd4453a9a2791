/*
 * Thin wrapper over Context broadcast calls keyed by an action string; register, unregister, send
 * and sendAction are aliases that delegate to the full-named methods.
 */
package com.zallalin.yuliao.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * 应用内广播: 通过Context注册和发送(非LocalBroadcastManager)
 */
public class BroadcastUtils {

	public static void registerReceiver(Context context, String action, BroadcastReceiver receiver) {
		IntentFilter filter = new IntentFilter(action);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From API 33 the receiver is registered as not exported, so broadcasts from other
			// apps are not delivered to it.
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	public static void register(Context context, String action, BroadcastReceiver receiver) {
		registerReceiver(context, action, receiver);
	}

	public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
		// Must be called with a receiver registered on this context; the platform throws for one
		// that is not registered.
		context.unregisterReceiver(receiver);
	}

	public static void unregister(Context context, BroadcastReceiver receiver) {
		unregisterReceiver(context, receiver);
	}

	public static void sendBroadcast(Context context, String action) {
		// The intent carries only the action, with no extras and no target component.
		Intent intent = new Intent(action);
		context.sendBroadcast(intent);
	}

	public static void send(Context context, String action) {
		sendBroadcast(context, action);
	}

	public static void sendAction(Context context, String action) {
		sendBroadcast(context, action);
	}
}
