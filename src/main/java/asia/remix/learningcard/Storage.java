/*
 * Answers whether external storage can be written or read, judged only by the mount-state string
 * Environment reports, and whether the read-storage permission is held; no state is kept between
 * calls.
 */
package asia.remix.learningcard;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class Storage {

    // ストレージがマウントされていれば書き込み可能
    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // 読み取り専用のマウントでも読み込み可能
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    // 読み込みの許可がなければrequestCodeで要求してfalse
    public static boolean isPermitStrageReadable(Activity activity, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The request is asynchronous: the answer comes later through the activity's
        // permission-result callback under requestCode, so a false here means the caller must try
        // again after that callback.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
        return false;
    }
}
