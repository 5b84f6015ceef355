/*
 * Shows the app's preference screen from R.xml.preferences, either through a PreferenceFragment
 * where the platform offers a fragment manager, or through the older activity method otherwise.
 * The fragment also wires a preference that deletes the stored SAF root on Lollipop and later.
 * onPreferenceChange can veto a change to a text preference when oldFP holds a value that differs
 * from the new one.
 */
package com.dalletra.encmanlite;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.widget.Toast;

import com.dalletra.encmanlite.persistence.saf.SAFHelper;
import com.dalletra.encmanlite.ui.UiHelper;
import com.dalletra.encmanlite.ui.UsageChecker;

public class PreferencesScreen  extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
	public final static int 											DIALOG_NO_CHANGE 		= 1;
	private final static int 											MENU_CANCEL 				= 1;

	/**
	 * Compared with new text values in onPreferenceChange; set to null on every resume, and while
	 * it is null no change is vetoed.
	 */
	String 																oldFP;

	EncMan 																app;

	// ------------------------------------------------------------

	@Override
   protected void onCreate(Bundle savedInstanceState)
   {
	   UiHelper.setStyle(this, true);
	   super.onCreate(savedInstanceState);

		UiHelper.setHomeButtonAsBack(this, true);
		
		app = (EncMan)getApplication();

	   // We check using reflection, which version we have
	   try 
		{ 
		   // getFragmentManager exists only from API 11 on, so its absence (NoSuchMethodException)
		   // selects the older path.
		   getClass().getMethod("getFragmentManager");
	      addResourceApi11AndGreater();
	   } 
	   catch (NoSuchMethodException e)
	   {
	      addResourceApiLessThan11();
	   }
		UiHelper.tryToHideFromRecentApp(this);
	}

	// ------------------------------------------------------------

	@SuppressWarnings("deprecation")
	protected void addResourceApiLessThan11()
	{
      addPreferencesFromResource(R.xml.preferences);
	}

	// ------------------------------------------------------------

	@TargetApi(11)
	protected void addResourceApi11AndGreater()
	{
		MyPreferenceFragment mfp = new MyPreferenceFragment();
		// Gives the fragment a reference to this activity before the transaction below attaches
		// it.
		mfp.setParent(this);
		// Replaces the activity's content view with the fragment, so no layout is set for this
		// activity itself.
		getFragmentManager().beginTransaction().replace(android.R.id.content, mfp).commit();
	}

	// ------------------------------------------------------------

	@Override
	public boolean onCreateThumbnail (Bitmap outBitmap, Canvas canvas)
	{
		return UiHelper.onCreateThumbnailOverwrite(outBitmap, canvas, getResources());
	}

	// ------------------------------------------------------------

	@Override
	protected void onResume()
	{
		super.onResume();
		oldFP = null;
		app.putOnStack(this);
		if (UsageChecker.actionOnResume(this))
		{
			UsageChecker.killThisActivity(this);
			return;
		}		
	}

	// ------------------------------------------------------------

	public boolean onPreferenceChange(@SuppressWarnings("deprecation") Preference preference, Object o)
	{
		// Only EditTextPreference values are checked, and only while oldFP is set; everything else
		// is accepted.
		if ((preference instanceof EditTextPreference) && oldFP != null)
		{
			String newFP = (String)o;
			// A null or empty new value, or one equal to oldFP, passes; any other text opens
			// DIALOG_NO_CHANGE and is rejected. For example, oldFP "ab" with new text "ac" is
			// rejected.
			if (newFP != null && newFP.length() > 0 && !oldFP.equals(newFP))
			{
				showDialog(DIALOG_NO_CHANGE);
				return false; // do not change - preferences
			}
		}
		return true;
	}

	// ------------------------------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		UsageChecker.action(this);
		switch (item.getItemId())
		{
			case MENU_CANCEL:
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// ============================================================

	@TargetApi(11)
	public static class MyPreferenceFragment extends PreferenceFragment
	{
		PreferencesScreen parent;

		private Preference prefDeleteSAFRoot;

		public void setParent(PreferencesScreen parent)
		{
			this.parent = parent;
		}

		// ----------------------------------------------------------

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);

			// Looked up by key; the code below relies on the preferences XML containing it.
			prefDeleteSAFRoot = getPreferenceScreen().findPreference("preference_common_delete_saf_root");
			if (UiHelper.LOLLIPOP)
			{
				// On Lollipop and later the item is enabled only while SAFHelper reports a stored
				// root.
				prefDeleteSAFRoot.setEnabled(SAFHelper.isRootAvailable(getActivity()));
				prefDeleteSAFRoot.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
				{
					@Override
					public boolean onPreferenceClick(Preference preference)
					{
						if (UiHelper.LOLLIPOP)
						{
							SAFHelper.deleteSAFRoot(getActivity());
							Toast.makeText(getActivity(), R.string.alert_deleted_saf_root, Toast.LENGTH_LONG).show();
							// Re-evaluated after deletion, so the item disables itself when no
							// root is reported any more.
							prefDeleteSAFRoot.setEnabled(SAFHelper.isRootAvailable(getActivity()));
						}
						return true;
					}
				});
			}
			else
			{
				// Before Lollipop the item stays disabled and gets no click handler.
				prefDeleteSAFRoot.setEnabled(false);
			}
		}
   }
}
