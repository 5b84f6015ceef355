/*
 * Shows read-only details of the one ManagedFile passed in the launching intent, filling every
 * text view once in onCreate. Missing values are shown as "-" or "?", and sizes get the exact byte
 * count appended unless the formatted text already ends in " Byte". Both the single menu item and
 * the home button close the screen, through UsageChecker.killThisActivity when actionOnResume
 * returns true and through finish otherwise.
 */
package com.dalletra.encmanlite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.dalletra.encmanlite.common.TextUtil;
import com.dalletra.encmanlite.persistence.FileIoHandling;
import com.dalletra.encmanlite.persistence.ManagedFile;
import com.dalletra.encmanlite.ui.UiHelper;
import com.dalletra.encmanlite.ui.UsageChecker;

import java.io.File;

/**
 * A very simple "about" screen for a given managed file
 * <p/>
 */
public class ManagedFileDetails extends Activity
{
  protected ManagedFile managedFile;
  protected EncMan app;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    UiHelper.setStyle(ManagedFileDetails.this, true);
    super.onCreate(savedInstanceState);
    app = (EncMan) getApplication();

    setContentView(R.layout.managed_file_details);

    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    // The managed file must be present in the extras; every view below is filled from it.
    managedFile = (ManagedFile) extras.get(EncMan.EXTRA_MANAGED_FILE);

    TextView control_title = (TextView) findViewById(R.id.control_fileManagedDetails_title);
    TextView control_dirName = (TextView) findViewById(R.id.control_fileManagedDetails_dirName);
    TextView control_fileName = (TextView) findViewById(R.id.control_fileManagedDetails_fileName);
    TextView control_encryptionRoot = (TextView) findViewById(R.id.control_fileManagedDetails_encryptionRoot);
    TextView control_decryptionRoot = (TextView) findViewById(R.id.control_fileManagedDetails_decryptionRoot);
    TextView control_mime = (TextView) findViewById(R.id.control_fileManagedDetails_mime);
    TextView control_size_orig = (TextView) findViewById(R.id.control_fileManagedDetails_size_orig);
    TextView control_size_enc = (TextView) findViewById(R.id.control_fileManagedDetails_size_enc);
    TextView control_modified = (TextView) findViewById(R.id.control_fileManagedDetails_modified);
    TextView control_modifiedActual = (TextView) findViewById(R.id.control_fileManagedDetails_modifiedActual);
    TextView control_encrypted = (TextView) findViewById(R.id.control_fileManagedDetails_encrypted);
    TextView control_linkname = (TextView) findViewById(R.id.control_fileManagedDetails_linkname);
    TextView control_backupFile = (TextView) findViewById(R.id.control_fileManagedDetails_backupFile);
    TextView control_thumbFile = (TextView) findViewById(R.id.control_fileManagedDetails_thumbFile);
    TextView control_encalg = (TextView) findViewById(R.id.control_fileManagedDetails_encalg);

    // The title falls back to the file path, and to "?" when both are empty.
    String title = TextUtil.isEmpty(managedFile.getTitle()) ? managedFile.getFilePath() : managedFile.getTitle();
    if (TextUtil.isEmpty(title)) title = "?";
    control_title.setText(title);
    control_fileName.setText(FileIoHandling.getFileName(managedFile.getFilePath()));
    control_dirName.setText(FileIoHandling.getDirName(managedFile.getFilePath()) + '/');
    control_encryptionRoot.setText(managedFile.getEncryptionRoot());
    control_decryptionRoot.setText(managedFile.getDecryptionRoot());
    control_mime.setText(managedFile.getMimeType());
    // A formatted size ending in " Byte" is already exact, so the raw count is appended only for
    // larger units; e.g. a text of "2 KB" for 2048 bytes becomes "2 KB (2048 Bytes)".
    if (managedFile.getStringSize().endsWith(" Byte"))
    {
      control_size_orig.setText(managedFile.getStringSize());
    }
    else
    {
      control_size_orig.setText(managedFile.getStringSize() + " (" + managedFile.getByteSize() + " Bytes)");
    }
    String sizeEnc = managedFile.getStringSizeEnc();
    long byteSizeEnc = managedFile.getByteSizeEnc();
    // The encrypted size is shown only while the encrypted file exists; otherwise "-".
    if (managedFile.encExists())
    {
      if (sizeEnc.endsWith(" Byte"))
      {
        control_size_enc.setText(sizeEnc);
      }
      else
      {
        control_size_enc.setText(sizeEnc + " (" + byteSizeEnc + " Bytes)");
      }
    }
    else
    {
      control_size_enc.setText("-");
    }
    control_modified.setText(TextUtil.formatDateMedium(managedFile.getModifiedDate()));
    control_modifiedActual.setText(TextUtil.formatDateMedium(managedFile.getActualModifiedDate()));
    control_encrypted.setText(TextUtil.formatDateMedium(managedFile.getEncryptionDate()));
    String linkFileName = managedFile.getLinkFileName();
    if (linkFileName == null) linkFileName = "-";
    control_linkname.setText(linkFileName);

    // The key (backup) and thumbnail files are listed with name and on-disk size only when the
    // path is set and the file exists; fileName is reused below for the thumbnail path and the
    // algorithm.
    String fileName = managedFile.getKeyFilePath();
    if (fileName == null)
    {
      control_backupFile.setText("-");
    }
    else
    {
      File backupFile = new File(fileName);
      if (backupFile.exists())
      {
        String backupFileSize = TextUtil.sizeToString(backupFile.length());
        String backupFileName = managedFile.getKeyFileName();
        if (backupFileName == null) backupFileName = "?";
        control_backupFile.setText(backupFileName + " [" + backupFileSize + "]");
      }
      else
      {
        control_backupFile.setText("-");
      }
    }

    fileName = managedFile.getThumbFilePath();
    if (fileName == null)
    {
      control_thumbFile.setText("-");
    }
    else
    {
      File thumbFile = new File(fileName);
      if (thumbFile.exists())
      {
        String thumbFileSize = TextUtil.sizeToString(thumbFile.length());
        String thumbFileName = managedFile.getThumbFileName();
        if (thumbFileName == null) thumbFileName = "?";
        control_thumbFile.setText(thumbFileName + " [" + thumbFileSize + "]");
      }
      else
      {
        control_thumbFile.setText("-");
      }
    }

    fileName = managedFile.getEncAlg();
    // Shows "-" for a file that is not encrypted, even when an algorithm value is stored.
    if (fileName == null || !managedFile.isEncrypted()) fileName = "-";
    control_encalg.setText(fileName);

    UiHelper.setHomeButtonAsBack(ManagedFileDetails.this, true);
    UiHelper.tryToHideFromRecentApp(ManagedFileDetails.this);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    app.putOnStack(this);
  }


  // OPTIONS MENU

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    super.onCreateOptionsMenu(menu);
    if (UiHelper.HOLO)
    {
      // Item id 1 is handled in onOptionsItemSelected together with the home button.
      MenuItem mi = menu.add(0, 1, 0, R.string.menu_cancel)
          .setIcon(R.drawable.ic_menu_back_holo);
      UiHelper.showAsActionAlways(mi, false);
    }
    else
    {
      menu.add(0, 1, 0, R.string.menu_cancel)
          .setIcon(R.drawable.ic_menu_back);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case 1:
      case android.R.id.home:
        // When UsageChecker.actionOnResume returns true the activity is ended through
        // killThisActivity; otherwise it simply finishes.
        if (UsageChecker.actionOnResume(this)) UsageChecker.killThisActivity(this);
        else finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
}
