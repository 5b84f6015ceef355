/*
 * Shows an error report in its own activity and ends the app when the user confirms.
 * handleLowLevelError logs the problem, builds a text of the reason plus the stack trace, and
 * starts this activity with that text in the "t" extra. onCreate copies the text to the clipboard
 * and shows it. onClick finishes the activities and exits the process.
 */
package com.dalletra.encmanlite.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalletra.encmanlite.R;

public class ErrorHandler extends Activity implements View.OnClickListener {

	TextView errorText;
	/** The text shown, kept while the view is cleared between onPause and onResume. */
	CharSequence shownText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.error_window);

		Button okButton = (Button) findViewById(R.id.control_error_okButton);
		if (okButton != null)
			okButton.setOnClickListener(this);

		// A null or blank text is shown as "<NO DETAILS>", but the clipboard still receives the
		// raw value.
		String error_text = getIntent().getStringExtra("t");
		ClipboardManager clipBoard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		if (clipBoard != null)
			clipBoard.setText(error_text);
		errorText = (TextView)findViewById(R.id.control_error_text);
		if (errorText != null) {
			if (error_text == null || error_text.trim().equals(""))
				errorText.setText("<NO DETAILS>");
			else
				errorText.setText(error_text);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (shownText != null)
			errorText.setText(shownText);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Keeps the text while the activity is paused and blanks the view; onResume puts the text
		// back.
		shownText = errorText.getText();
		errorText.setText("");
	}

	@Override
	public void onClick(View v) {
		try {
			finish();
			if (getParent() != null)
				getParent().finish();
		}
		catch (Exception x) {
			Log.e("ErrorHandler", "Finish failed!", x);
		}
		// Exit status 1 ends the whole process, after the activities were finished or the failure
		// was logged.
		System.exit(1);
	}

	// ------------------------------------------------------------------------

	/**
	 * Logs the error and sends the error info, including the stack trace,
	 * to the ErrorHandler Activity.
	 */
	public static void handleLowLevelError(Application app, String reason, Throwable t) {

		Log.e(app.getPackageCodePath(), reason, t);

		StringBuilder sb = new StringBuilder();
		sb.append(reason);
		if (t != null) {
			sb.append("\n\n");
			sb.append(t.toString());
			// After the throwable's toString, each stack frame becomes its own line of the form
			// "Class.method (line)".
			for (StackTraceElement s : t.getStackTrace()) {
				sb.append("\n");
				sb.append(s.getClassName());
				sb.append(".");
				sb.append(s.getMethodName());
				sb.append(" (");
				sb.append(s.getLineNumber());
				sb.append(")");
			}
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Needed because the activity is started from an Application context, not from an
		// activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(app.getApplicationContext(), ErrorHandler.class);
		intent.putExtra("t", sb.toString());
		app.startActivity(intent);
	}
}
