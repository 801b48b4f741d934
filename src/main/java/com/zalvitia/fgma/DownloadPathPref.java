package com.zalvitia.fgma;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import java.io.File;

/**
 * The negative button opens a directory browser instead of cancelling, and the neutral button
 * restores the default path.
 */
public class DownloadPathPref extends EditTextPreference {

  private EditText editxt;
  private String lastGoodEdit;
  private boolean bInvalidpath = false;
  private Context context = null;

  public DownloadPathPref(Context context, AttributeSet atts) {
    super(context, atts);
    this.context = context;
    editxt = this.getEditText();
    lastGoodEdit = this.getEditText().getText().toString();
    this.setPositiveButtonText(R.string.save);
    this.setNegativeButtonText(R.string.choosepath);
  }
  
  public void onPrepareDialogBuilder (AlertDialog.Builder builder) {
	  super.onPrepareDialogBuilder(builder);
	  // The neutral button is handled by this class's onClick, like the other two.
	  builder.setNeutralButton(R.string.defaultvalue, this);
  }
  
  /**
   * Process a button press in the dialog.
   * @param dialog the dialog
   * @param which the button that was pressed
   */
	public void onClick(DialogInterface dialog, int which) {		
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE : {
			String pathstr = editxt.getText().toString();
			File testdir = new File (pathstr);
			// A missing directory is created. If it cannot be created, nothing is stored and the
			// dialog reopens under the invalid-path title, still showing the path typed.
			if (!testdir.exists()) {
				if (!testdir.mkdirs()) {
					bInvalidpath = true;
					setDialogTitle(R.string.invalidpath);
					showDialog(null);
					editxt.setText(pathstr);
				} else {
					bInvalidpath = false;
				}
			} else {
				bInvalidpath = false;
			}
			// Only paths that already existed or could be created are stored and kept in
			// lastGoodEdit.
			if (!bInvalidpath) {
				setText(pathstr);
				lastGoodEdit = pathstr;
			}
			break;
		}
		case DialogInterface.BUTTON_NEGATIVE : {
			File mPath = new File(Environment.getExternalStorageDirectory() + "/");
			FileExplorer dirlist = new FileExplorer(context, mPath);
			dirlist.addDirectoryListener(new FileExplorer.DirectorySelectedListener() {
				public void directorySelected(File directory) {
					Log.d(getClass().getName(), "selected dir " + directory.toString());
					setText(directory.getAbsolutePath());
					lastGoodEdit = directory.getAbsolutePath();
					// The preference dialog reopens with the chosen directory.
					showDialog(null);
				}
			});
			dirlist.setSelectDirectoryOption(true);
			dirlist.showDialog();
			break;
		}
		case DialogInterface.BUTTON_NEUTRAL : {
			this.setText(LaunchPad.sDefaultDownloadPath);
			lastGoodEdit = LaunchPad.sDefaultDownloadPath;
			showDialog(null);
			break;
		}
		}
		// This runs after every button. A reopened dialog has already taken its title, so only
		// later openings get the normal title back.
		setDialogTitle(R.string.pref_download_path);
    }
	  
}
