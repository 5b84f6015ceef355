/*
 * Builds a master-key entry screen that subclasses share: a password field, a ten-key numeric pad
 * whose long-press shows a letter popup, and OK, second OK, cancel and delete buttons. Subclasses
 * supply the intro label and the OK and cancel actions through abstract methods, and can act at
 * set points through the hooks called from onCreate, onResume and onPause. The OK and delete
 * buttons' enabled states follow whether the field holds text; digit clicks, delete, the text
 * watcher and onResume each keep this in line. If UsageChecker reports the way back to start,
 * onCreate skips all setup, so every view field stays null, and onResume then ends the process
 * unless its hook returns true.
 */
package com.dalletra.encmanlite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalletra.encmanlite.ui.UiHelper;
import com.dalletra.encmanlite.ui.UsageChecker;

/** 
 * This class is the base class for all Activities, that need a dialog for
 * getting a single masterkey input.
 * This encapsulates the user interface.
 */
public abstract class MasterKeyBase extends Activity implements View.OnClickListener, View.OnKeyListener, TextWatcher
{
  protected TextView introText;
  protected EditText masterKey;
  
  protected Button okButton;
  protected Button okButton2;
  protected Button delButton;
  protected Button[] nButtons;
  /**
   * Holds OK, second OK, cancel and delete, in that order.
   */
  protected Button[] dButtons;
  protected ProgressDialog progressDialog;
  
  /**
   * Stays null unless VIBRATE_TIME is positive and the system service exists; vibrate() checks for
   * null.
   */
  protected Vibrator vibrator;

  protected EncMan app;

  /**
   * Runs at the start of setup, before app is assigned and before the layout exists, so it must
   * not touch views.
   */
  protected void onCreateHook () { /* do nothing */ }
  /**
   * Runs after every button has its listeners and sizes.
   */
  protected void onCreateEndHook () { /* do nothing */ }
  /**
   * Runs after the field has been cleared.
   */
  protected void onPauseHook () { /* do nothing */ }
  /**
   * Returning true ends onResume at once, skipping the button-state and keyboard-mode steps.
   */
  protected boolean onResumeHook () { return false; }

  @Override
public void onCreate ( Bundle savedInstanceState )
  {
    super.onCreate (savedInstanceState);

    // All setup sits inside this test, so when it fails every view and app field stays null.
    if (!UsageChecker.isOnTheWayBackToStart ()) 
    {
      onCreateHook ();

      app = (EncMan) getApplication ();
  
      // Optional vibration support
      if (EncMan.VIBRATE_TIME > 0)
      {
        vibrator = (Vibrator)getSystemService (Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
          Log.w ("encmanlite.UI", "Vibrator.getSystemService returned null!");
        }
      }

      /* Tell the system to use our content view. */
      setContentView (R.layout.masterkey_input);

      introText = (TextView) findViewById (R.id.control_masterkey_intro);
      introText.setText (getInitialLabelId ());

      masterKey = (EditText) findViewById (R.id.control_masterkey_key);
      // Chooses between showing the typed key in clear text and masking it.
      if (app.showMasterPassword)
      {
        masterKey.setInputType (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
      } else {
        masterKey.setInputType (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      }
      // The key listener turns Enter into OK, and the text watcher keeps the buttons in step with
      // the field.
      masterKey.setOnKeyListener (this);
      masterKey.addTextChangedListener (this);
      
      // Do not automatically show masterkey input panel
      getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
      
      UiHelper.tryToHideFromRecentApp (this);

      WindowManager winManager = (WindowManager)getSystemService (Context.WINDOW_SERVICE);
      Display display = winManager.getDefaultDisplay ();
      float winWidth = display.getWidth ();
      float winHeight = display.getHeight ();

      DisplayMetrics metrics = getResources ().getDisplayMetrics ();
      float density = metrics.density;

      // Scale button height and text size to the screen on larger displays
      int buttonHight = -1;
      float buttonSize = 12.0f;
      // Screens 400 px high or less keep -1 and 12, so the test against 48 below skips resizing.
      // Example: portrait 800x480 at density 1.5 gives height 133 and text size 133/8.25 ≈ 16.1.
      // Landscape 480 high gives (int)73.8 = 73 and 73/6 ≈ 12.2.
      if (winHeight > 400.0f)
      {
        if (winHeight > winWidth)
        {
          buttonHight = (int)(winHeight / 6.0f);
          buttonSize = buttonHight / (density * 5.5f);
        } else {
          buttonHight = (int)(winHeight / 6.5f);
          buttonSize = buttonHight / (density * 4.0f);
        }
      }

      okButton = (Button) findViewById (R.id.control_masterkey_ok);
      okButton.setOnClickListener (this);
      // Both OK buttons start disabled until the field has text.
      okButton.setEnabled (false);

      okButton2 = (Button) findViewById (R.id.control_masterkey_ok2);
      okButton2.setOnClickListener (this);
      okButton2.setEnabled (false);
      
      final Button cancelButton = (Button) findViewById (R.id.control_masterkey_cancel);
      cancelButton.setOnClickListener (new View.OnClickListener () {
        @Override
        public void onClick (View v)
        {
          vibrate ();
          onHandleCancel () ;
        }
      });

      delButton = (Button) findViewById (R.id.control_masterkey_del);
      delButton.setOnClickListener (new View.OnClickListener () {
        @Override
        public void onClick (View v)
        {
          // Removes the last character and puts the cursor back at the end. setText also fires
          // onTextChanged, which applies the same disabling once the field is empty.
          CharSequence text = masterKey.getText ();
          if (text.length () > 0)
          {
            vibrate ();
            int newLength = text.length () - 1;
            masterKey.setText (text.subSequence (0, newLength));
            masterKey.setSelection (newLength);
            if (newLength == 0)
            {
              okButton.setEnabled (false);
              okButton2.setEnabled (false);
              delButton.setEnabled (false);
            }
          } else {
            okButton.setEnabled (false);
            okButton2.setEnabled (false);
            delButton.setEnabled (false);
          }
        }
      });

      // Only OK and cancel are resized here; the second OK and delete keep their layout sizes.
      if (buttonHight > 48)
      {
        okButton.setHeight (buttonHight);
        cancelButton.setHeight (buttonHight);
        okButton.setTextSize (buttonSize);
        cancelButton.setTextSize (buttonSize);
      }
      dButtons = new Button[] { okButton, okButton2, cancelButton, delButton };
  
      Button nButton0 = (Button) findViewById (R.id.control_numeric_0);
      Button nButton1 = (Button) findViewById (R.id.control_numeric_1);
      Button nButton2 = (Button) findViewById (R.id.control_numeric_2);
      Button nButton3 = (Button) findViewById (R.id.control_numeric_3);
      Button nButton4 = (Button) findViewById (R.id.control_numeric_4);
      Button nButton5 = (Button) findViewById (R.id.control_numeric_5);
      Button nButton6 = (Button) findViewById (R.id.control_numeric_6);
      Button nButton7 = (Button) findViewById (R.id.control_numeric_7);
      Button nButton8 = (Button) findViewById (R.id.control_numeric_8);
      Button nButton9 = (Button) findViewById (R.id.control_numeric_9);
      nButtons = new Button[] { nButton0, nButton1, nButton2, nButton3, nButton4, nButton5, nButton6, nButton7, nButton8, nButton9 };
  
      // The index is both the position in nButtons and the digit that button appends.
      for (int i = 0; i < 10; i++)
      {
        final Button nButton = nButtons[i];
        
        if (buttonHight > 48)
        {
          nButton.setHeight (buttonHight);
          nButton.setTextSize (buttonSize);
        }

        // Built per iteration, so each listener appends its own digit.
        final String nString = Integer.toString (i);
        nButton.setOnClickListener (new View.OnClickListener () {
          @Override
          public void onClick (View v)
          {
            masterKey.append (nString);
            vibrate ();

            // after each editing step adjust button states
            if (!delButton.isEnabled ())
            {
              delButton.setEnabled (true);
            }
            if (!okButton.isEnabled ())
            {
              okButton.setEnabled (true);
              okButton2.setEnabled (true);
            }
          }
        });

        // long click -> popup. sorry, this is really ugly Java code
        boolean useEnglish = false;
        // The popup table is picked by whether the localized label of key 3 starts with "D", which
        // matches "DEF" in the standard table. Any other label selects the Russian table.
        String buttonLang = getResources().getString (R.string.button_numeric_3);
        if (buttonLang.startsWith ("D"))
        {
          useEnglish = true;
        }
        final String popupKeys = (useEnglish ? POPUP_KEYS [i] : POPUP_KEYS_RUSSIAN [i]);
        nButton.setOnLongClickListener (new View.OnLongClickListener() {
          @Override
          public boolean onLongClick (View v)
          {
            // Returning true consumes the long press, so the normal click does not also append the
            // digit.
            showPopup (nButton, popupKeys);
            return true;
          }
        });
      }

      onCreateEndHook ();
      
    }
  }

  @Override
public boolean onCreateThumbnail (Bitmap outBitmap, Canvas canvas)
  {
    return UiHelper.onCreateThumbnailOverwrite (outBitmap, canvas, getResources ());
  }
  
  /**
   * Restart of suspended activity: Adjust state of OK/DEL buttons
   */
  @Override
protected void onResume ()
  {
    super.onResume ();

    if (onResumeHook ()) return;
    
    // A null delButton means onCreate skipped its setup.
    if (app == null || delButton == null)
    {
      System.exit (0);
    } else {
      // Brings the buttons in line with the field after a resume. onPause empties the field, so
      // they usually end up disabled.
      if (masterKey == null || masterKey.getText ().length () == 0)
      {
        if (delButton.isEnabled ()) delButton.setEnabled (false);
        if (okButton.isEnabled ()) {
          okButton.setEnabled (false);
          okButton2.setEnabled (false);
        }
      } else {
        if (!delButton.isEnabled ()) delButton.setEnabled (true);
        if (!okButton.isEnabled ()) {
          okButton.setEnabled (true);
          okButton2.setEnabled (true);
        }
      }
    }
    if (EncMan.SHOW_KEYBOARD_ON_START)
    {
      getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
    else {
      getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
  }

  /**
   * Always delete a copy of the master key on Pause!
   */
  @Override
  protected void onPause ()
  {
    super.onPause ();
    // Clears the typed key on every pause so it is not kept while the activity is in the
    // background. This also fires onTextChanged, which disables the buttons.
    masterKey.setText ("");
    onPauseHook ();
  }

  @Override
public void onClick (View v)
  {
    // Registered only on the two OK buttons. Both pass false, so the subclass is not asked to hide
    // the keyboard.
    vibrate ();
    onHandleOk (false);
  }

  @Override
  public void afterTextChanged (Editable s)
  {
  }

  @Override
  public void beforeTextChanged (CharSequence s, int start, int count, int after)
  {
  }

  @Override
  public void onTextChanged (CharSequence s, int start, int before, int count)
  {
    // The watcher is attached before delButton is assigned in onCreate, so text changes in that
    // window are ignored.
    if (delButton != null)
    {
      if (s.length () > 0)
      {
        if (!delButton.isEnabled ())
        {
          delButton.setEnabled (true);
        }
        if (!okButton.isEnabled ())
        {
          okButton.setEnabled (true);
          okButton2.setEnabled (true);
        }
      } else {
        if (delButton.isEnabled ())
        {
          delButton.setEnabled (false);
        }
        if (okButton.isEnabled ())
        {
          okButton.setEnabled (false);
          okButton2.setEnabled (false);
        }
      }
    }
  }

  /**
   * A special key event on Master Key input field? Handle it! I
   * will only handle the "ENTER" and DPAD center keys (66 / 23)
   */
  @Override
public boolean onKey (View v, int keyCode, KeyEvent event)
  {
    boolean handled = false;
    // Acts only on key-up, so one press yields one onHandleOk call. It passes true so the subclass
    // hides the keyboard. Other keys return false and reach the field as normal.
    if (event.getAction () == KeyEvent.ACTION_UP)
    {
      switch (keyCode)
        {
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
          onHandleOk (true);
          handled = true;
        }
    }
    return handled;
  }


  /*
   * ----------- UI helper -------------------
   */

  /**
   * Vibrate a little bit on key press.
   */
  protected void vibrate ()
  {
    if (vibrator != null)
    {
      vibrator.vibrate (EncMan.VIBRATE_TIME);
    }
  }

  private void showPopup (Button parentButton, String popupKeys)
  {
    int[] location = new int[2];
    parentButton.getLocationOnScreen (location);

    int parentButtonWidth = parentButton.getWidth ();
    int parentButtonHeight = parentButton.getHeight ();
    // Derives a square key size from the parent button. Example: 120 wide and 80 high gives
    // (240+120)/8 = 45, padding 45/20+1 = 3, and for "PQRS" a width of 4*(3+45)+3 = 195 and a
    // height of 45+6 = 51.
    int singleButtonSize = (parentButtonHeight * 3 + parentButtonWidth) / 8;
    int padding = singleButtonSize / 20 + 1;
    // Each key has a left margin but no right margin, so one extra padding closes the right edge.
    int popupWidth = popupKeys.length () * (padding + singleButtonSize) + padding;
    int popupHeight = (singleButtonSize + padding * 2);

    final PopupWindow popup = new PopupWindow (this);
    LinearLayout linearLayout = new LinearLayout (this);
    linearLayout.setOrientation (LinearLayout.HORIZONTAL);
    linearLayout.setBackgroundColor (Color.WHITE);

    // Init each button
    for (char c : popupKeys.toCharArray ())
    {
      final String text = String.valueOf (c);
      Button button = new Button (this);
      button.setLayoutParams (new ViewGroup.LayoutParams (singleButtonSize,
        singleButtonSize));
      button.setText (text);
      button.setBackgroundColor (Color.DKGRAY);
      button.setTextColor (Color.WHITE);
      // Text size is given in pixels, half the key's side.
      button.setTextSize (TypedValue.COMPLEX_UNIT_PX, singleButtonSize / 2.0f);
      button.setOnClickListener (new View.OnClickListener () {
        @Override
        public void onClick (View v)
        {
          masterKey.append (text);
          vibrate ();
          // One character per popup; the popup closes after the pick.
          popup.dismiss ();
        }
      });
      LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams (singleButtonSize,
        singleButtonSize);
      bp.setMargins (padding, padding, 0, padding);
      linearLayout.addView (button, bp);
    }
    popup.setContentView (linearLayout);
    popup.setWidth (popupWidth);
    popup.setHeight (popupHeight);
    popup.setFocusable (true);

    // calculate offsets to center popup above "parentButton"
    int OFFSET_X = parentButtonWidth / 2 - popupWidth / 2;
    int OFFSET_Y = -popupHeight;

    // A non-null background lets the popup be dismissed by a touch outside it.
    popup.setBackgroundDrawable (new BitmapDrawable ());
    popup.showAtLocation (parentButton, Gravity.NO_GRAVITY,
      location [0] + OFFSET_X, location [1] + OFFSET_Y);
  }

  /**
   * String resource id shown in introText when the screen is created.
   */
  protected abstract int getInitialLabelId ();

  /**
   * hideKeyboard is true when OK comes from Enter or DPAD center, and false when it comes from the
   * OK buttons.
   */
  protected abstract void onHandleOk (boolean hideKeyboard);

  protected abstract void onHandleCancel ();

  // Russian keyboard. Nice and ugly hack!
  private static final String [] POPUP_KEYS_RUSSIAN = { "-/+", "#*?", "АБВГ", "ДЕЁЖЗ", "ИЙКЛ", "МНОП", "РСТУ", "ФХЦЧ", "ШЩЪЫ", "ЬЭЮЯ", }; 

  // Standard keyboard. Nice and ugly hack!
  private static final String [] POPUP_KEYS = { "-/+", "#*?", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", }; 
}
