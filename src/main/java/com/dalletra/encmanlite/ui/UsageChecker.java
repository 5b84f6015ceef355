package com.dalletra.encmanlite.ui;

import android.app.Activity;
import android.content.Intent;

import com.dalletra.encmanlite.MasterKeyInput;

/**
 * Implements a mechanism, that fires a timeout, when the app is not used for a certain time.
 */
public class UsageChecker
{
	/**
	 * Timeout in seconds. All of this state is static and shared by every activity in the process.
	 */
	private static int TIMEOUT = 120;

	private static boolean wayBackToStart = false;

	private static long LastAction = System.currentTimeMillis();

	public static void setTimeout(int seconds)
	{
		TIMEOUT = seconds;
	}

	public static void action(Activity activity)
	{
		LastAction = System.currentTimeMillis();
		wayBackToStart = false;
	}

	public static void forceInitOnNextCall()
	{
		// Moves the last action 2 x TIMEOUT seconds into the past, for example 240 s for 120. The
		// next check then times out unless TIMEOUT is 0.
		LastAction = System.currentTimeMillis() - (2000 * TIMEOUT);
		wayBackToStart = false;
	}

	public static boolean isTimedOut()
	{
		// Whole seconds are compared with a strict >, so exactly TIMEOUT seconds is not yet a
		// timeout.
		long diff = (System.currentTimeMillis() - LastAction) / 1000;
		return (diff > TIMEOUT);
	}

	/**
	 * Will be called in onResume(). Returns true on timeout.
	 */
	public static boolean actionOnResume(Activity activity)
	{
		boolean result = false;
		// LastAction is not refreshed on timeout. Later checks keep reporting the timeout until
		// action() is called.
		if (isTimedOut())
		{
			wayBackToStart = true;
			result = true;
		}
		else
		{
			LastAction = System.currentTimeMillis();
			result = false;
		}
		return result;
	}

	public static boolean isOnTheWayBackToStart()
	{
		return wayBackToStart;
	}

	/**
	 * This method must be called from the topmost activity.
	 * It is not called implicit, when a timeout is reached.
	 */
	public static void killThisTopActivity(Activity activity)
	{
		// Starts MasterKeyInput and then finishes the current activity.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClass(activity, MasterKeyInput.class);
		activity.startActivity(intent);
		activity.finish();
	}

	public static void killThisActivity(Activity activity)
	{
		activity.finish();
	}
}
