/*
 * A ProgressDialog that, when built with withWakeLock, holds a partial CPU wake lock from show
 * until dismiss and appends "*" to its title as a visible marker. acquireWakeLock and
 * releaseWakeLock can also be called directly; a null wakeLock field means no lock is held, which
 * keeps both calls idempotent.
 */
package com.dalletra.encmanlite.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.PowerManager;

/**
 * Subclass of ProgressDialog with optional WAKE_LOCK.
 * If unsure use "PowerManager.PARTIAL_WAKE_LOCK" (=CPU-WAKE_LOCK)
 */
public class WakeLockProgressDialog extends ProgressDialog
{
	public static final boolean WAKE_LOCK_ON = true;

	/**
	 * Non-null only while a lock is held; set by acquireWakeLock and cleared by releaseWakeLock.
	 */
	private PowerManager.WakeLock wakeLock;

	private boolean withWakeLock;

	public WakeLockProgressDialog(Context context, boolean withWakeLock)
	{
		super(context);
		this.withWakeLock = withWakeLock;
	}

	public WakeLockProgressDialog(Context context, int theme, boolean withWakeLock)
	{
		super(context, theme);
		this.withWakeLock = withWakeLock;
	}

	@Override
	public void setTitle(CharSequence title)
	{
		if (withWakeLock)
		{
			// The "*" suffix marks a dialog that keeps the CPU awake.
			super.setTitle(title + "*");
		}
		else
		{
			super.setTitle(title);
		}
	}

	@Override
	public void show()
	{
		super.show();
		// The lock is taken after the dialog is shown and released before it is dismissed, so it
		// is held only while the dialog is on screen.
		if (withWakeLock)
		{
			acquireWakeLock();
		}
	}

	@Override
	public void dismiss()
	{
		if (withWakeLock)
		{
			releaseWakeLock();
		}
		super.dismiss();
	}

	public void acquireWakeLock()
	{
		if (wakeLock == null)
		{
			PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running but lets the screen turn off; "EncMan" is
			// the tag the system reports for this lock.
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EncMan");
			wakeLock.acquire();
		}
	}

	public void releaseWakeLock()
	{
		if (wakeLock != null)
		{
			wakeLock.release();
			wakeLock = null;
		}
	}
}
