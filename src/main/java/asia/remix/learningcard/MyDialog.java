/*
 * Shows a file-picker dialog rooted at one of several external-storage directories, letting the
 * user walk into subdirectories and pick a file. Each entry method stores its root in a static
 * field, builds the listing through file(), then stores a wrapper that re-enters that same entry
 * method. Tapping a subdirectory calls the wrapper, so the next dialog keeps the same root. file()
 * checks read permission, lists and sorts entries, adds a parent row below the root and reports
 * the choice through Callback. Root and wrapper are static, so they are shared by every dialog the
 * class opens.
 */
package asia.remix.learningcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyDialog {

    private static final int REQUEST_PERMIT_INITIAL = 0;
    /**
     * Request code handed to the storage permission check in file(), so a permission result can be
     * matched to this read request.
     */
    private static final int REQUEST_PERMIT_STORAGE_READ = REQUEST_PERMIT_INITIAL + 2000;
    private static final int REQUEST_PERMIT_STORAGE_WRITE = REQUEST_PERMIT_INITIAL + 3000;
    private static final int REQUEST_PERMIT_STORAGE_IMAGE = REQUEST_PERMIT_INITIAL + 4000;
    private static final int REQUEST_PERMIT_ACCESS_COARSE_LOCATION = REQUEST_PERMIT_INITIAL + 5000;
    static final String TAG = "MyDialog";

    /**
     * Rejects hidden entries and names starting with a dot, and accepts every other file or
     * directory.
     */
    public static FileFilter filter = new FileFilter() {
        public boolean accept(File path)
        {
            if (path.isHidden()) {
                return false;
            }
            if (path.getName().startsWith(".")) {
                return false;
            }
            if (path.isDirectory()){
            }
            return true;
        }
    };

    /**
     * Receives the user's choice: a selected file or a cancel from the negative button.
     */
    public interface Callback {
        void onResultSelect(File file);
        void onResultCancel();
        void onResultClear();
    }
    /**
     * One-method hook that the wrapper implements, so the click handler can reopen the dialog
     * without knowing which root is in use.
     */
    interface Interface {
        void file(final Activity activity, final Callback callback, File fileDirectory);
    }
    // Reopens the dialog with the same top directory when entering a subdirectory
    private static Interface wrapper;
    /**
     * Root of the current picker. A listing at this directory gets no parent row, and a null start
     * directory falls back to it.
     */
    private static File fileDirectoryTop;

    public static File fileDirectoryTop() {
        return fileDirectoryTop;
    }
    /**
     * Sets the root to the external storage directory before listing, because file() reads
     * fileDirectoryTop for the null fallback and the parent check.
     */
    public static void fileExternalStorageDirectory(final Activity activity, final Callback callback, File fileDirectory) {
        fileDirectoryTop = android.os.Environment.getExternalStorageDirectory();
        file(activity,callback,fileDirectory);
        // Assigned after file() has shown the dialog. It is still in place before any tap, because
        // click listeners run only after show() returns.
        wrapper = new Interface() {
            @Override
            public void file(Activity activity, Callback callback, File fileDirectory) {
                fileExternalStorageDirectory(activity, callback, fileDirectory);
            }
        };
    }
    public static void fileExternalStorageDirectoryDCIM(final Activity activity, final Callback callback, File fileDirectory) {
        // Same pattern as the method above, with the public DCIM directory as root.
        fileDirectoryTop = android.os.Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        file(activity,callback,fileDirectory);
        wrapper = new Interface() {
            @Override
            public void file(Activity activity, Callback callback, File fileDirectory) {
                fileExternalStorageDirectoryDCIM(activity, callback, fileDirectory);
            }
        };
    }
    public static void fileExternalStorageDirectoryMusic(final Activity activity, final Callback callback, File fileDirectory) {
        fileDirectoryTop = android.os.Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        file(activity,callback,fileDirectory);
        wrapper = new Interface() {
            @Override
            public void file(Activity activity, Callback callback, File fileDirectory) {
                fileExternalStorageDirectoryMusic(activity, callback, fileDirectory);
            }
        };
    }
    public static void fileExternalStorageDirectoryMovies(final Activity activity, final Callback callback, File fileDirectory) {
        fileDirectoryTop = android.os.Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        file(activity,callback,fileDirectory);
        wrapper = new Interface() {
            @Override
            public void file(Activity activity, Callback callback, File fileDirectory) {
                fileExternalStorageDirectoryMovies(activity, callback, fileDirectory);
            }
        };
    }
    public static void fileExternalStorageDirectoryDownload(final Activity activity, final Callback callback, File fileDirectory) {
        fileDirectoryTop = android.os.Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        file(activity,callback, fileDirectory);
        wrapper = new Interface() {
            @Override
            public void file(Activity activity, Callback callback, File fileDirectory) {
                fileExternalStorageDirectoryDownload(activity, callback,fileDirectory);
            }
        };
    }

    static void file(final Activity activity, final Callback callback, File fileDirectory) {
        // Returns without a dialog unless storage is readable.
        if (!Storage.isPermitStrageReadable(activity,REQUEST_PERMIT_STORAGE_READ)) {
            return;
        }
        // Without a start directory the listing begins at the top of the entry point.
        if (fileDirectory == null) {
            fileDirectory = fileDirectoryTop;
        }
        Log.d(TAG, String.format("fileDirectory[%s]",fileDirectory.toString()));
        // A file passed as start lists its containing directory, e.g. a path ending in DCIM/a.jpg
        // lists DCIM.
        if (fileDirectory.isFile()) {
            fileDirectory = fileDirectory.getParentFile();
            Log.d(TAG, String.format("fileDirectory[%s]", fileDirectory.toString()));
        }
        // listFiles returns null when the directory cannot be read, so the user gets a message and
        // no dialog.
        File fileArray[] = fileDirectory.listFiles(filter);
        if (fileArray==null) {
            Toast.makeText(activity, activity.getString(R.string.msgNoAccessStrage), Toast.LENGTH_LONG).show();
            return;
        }
        // An empty directory still shows a dialog, holding only the parent row when below the
        // root.
        if (fileArray.length==0) {
            Toast.makeText(activity, activity.getString(R.string.msgNothingFile), Toast.LENGTH_LONG).show();
        }
        final List<File> listFile = new ArrayList<File>();
        for(File file : fileArray) {
            listFile.add(file);
        }
        // Directories sort before files, then by case-sensitive String.compareTo, so "B" comes
        // before "a".
        Collections.sort(listFile, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                if (o1.isDirectory()&& o2.isFile()) {
                    return -1;
                }
                if (o1.isFile()&& o2.isDirectory()) {
                    return 1;
                }
                return o1.getName().compareTo(o2. getName());
            }
        });
        // The parent is inserted at index 0 so that list positions match the dialog rows built
        // below.
        if (!fileDirectory.equals(fileDirectoryTop)) {
            listFile.add(0,fileDirectory.getParentFile());
        }
        final String[] listName = new String[listFile.size()];
        for (int i=0;i<listFile.size();i++) {
            listName[i]=listFile.get(i).getName();
        }
        // Row 0 is relabelled because a parent directory's own name would look like an ordinary
        // subdirectory.
        if (!fileDirectory.equals(fileDirectoryTop)) {
            listName[0] = activity.getString(R.string.parent);
        }
        new AlertDialog.Builder(activity)
                .setIcon(activity.getResources().getIdentifier("ic_menu_archive", "drawable", "android"))
                .setTitle(fileDirectory.getAbsolutePath())
                .setItems(listName, new DialogInterface.OnClickListener() {
                    // which indexes listFile directly. Any directory row, including the parent,
                    // reopens through the wrapper with the same root; a file is handed to the
                    // callback.
                    public void onClick(DialogInterface dialog, int which) {
                        File file = listFile.get(which);
                        Log.d(TAG, "onClick()"+which+"\u2192"+file.toString());
                        if (file.isDirectory()) {
                            dialog.dismiss();
                            wrapper.file(activity,callback,file);
                        } else {
                            dialog.dismiss();
                            if (callback != null) {
                                callback.onResultSelect(file);
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel closes the dialog and reports it, but only when a callback was given.
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (callback != null) {
                            callback.onResultCancel();
                        }
                    }
                })
                .show();
    }
}
