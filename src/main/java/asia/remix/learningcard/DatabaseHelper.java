/*
 * Manages the SQLite file LearningCard.db. SQLiteOpenHelper calls onCreate only when that file
 * does not exist yet, which builds the lctitles and lccards tables and seeds one title row.
 */
package asia.remix.learningcard;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "DatabaseHelper";
    /**
     * The helper stores this number in the database file, and raising it makes the next open call
     * onUpgrade instead of onCreate.
     */
    private static final int DB_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, "LearningCard.db", null, DB_VERSION);

        Log.d(TAG,"★DatabaseHelper()");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        Log.d(TAG,"★onCreate()");
        db.execSQL("CREATE TABLE lctitles(tcd INTEGER PRIMARY KEY AUTOINCREMENT,tparent INTEGER,tmode INTEGER,tname TEXT)");
        // Seeds one title with tparent 0 and tmode 1. Its tcd becomes 1 because AUTOINCREMENT
        // starts at 1 on a fresh table.
        db.execSQL("INSERT INTO lctitles(tparent,tmode,tname)values(0,1,\"マイカード\")");
        db.execSQL("CREATE TABLE lccards( ccd INTEGER PRIMARY KEY AUTOINCREMENT,ctitle INTEGER,ctype INTEGER,ctimes INTEGER,cseq INTEGER,cqestion TEXT,canswer TEXT)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG,"★onUpgrade()");
    }

}
