/*
 * Shows a deck of question-and-answer cards stored in SQLite as swipeable pages, one face per
 * page, and imports decks from CSV files. A face index counts two faces per card, even for the
 * question and odd for the answer. A ring of three pages bound to the ViewFlipper's children holds
 * the current face with its neighbours preloaded; swipes and buttons advance the index, rotate the
 * ring and fill the newly exposed neighbour from the cursor. Lifecycle callbacks persist the face
 * index, font scale and deck title in shared preferences and rebuild the cursor and pages on every
 * start. An import replaces every row with ctitle 1 in one transaction, after which the caller
 * resets to the first face and requeries.
 */
package asia.remix.learningcard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    /**
     * Serves both as the shared preferences file name and as the folder name created under
     * Downloads in initialize.
     */
    private static final String APP_ID = "LearningCard";    //sharedPreference
    private static final String CURRENT_TITLE = "title";
    private static final String CURRENT_CARD = "card";
    private static final String CURRENT_SCALE = "scale";
    private static final String EXTENSION = ".csv";
    /**
     * Matched in onActivityResult so that only the result of the file picker started from the menu
     * is imported.
     */
    private static final int CHOSE_FILE_CODE = 12345;
    /**
     * Passed to the storage permission check both before the import dialog opens and again when a
     * file is picked.
     */
    private final int REQUEST_PERMIT_STORAGE_IMPORT = 2000;

    private Toolbar toolbar;
    private ViewFlipper flipper;
    private TextView textViewIdx;
    private TextView textViewTotal;
    /**
     * Stays null when external storage is not writable; otherwise it is the app folder under
     * Downloads, or Downloads itself if the folder could not be made.
     */
    private File fileFolder = null;

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor sharedPreferencesEditor;

    /**
     * Offsets are fractions of the parent width, so 1.0 to 0.0 slides a page in from the right
     * edge; dataNext pairs right_in with left_out and dataPrevious uses the mirrored pair.
     */
    private final Animation right_in_trans_anim = createAnim(1.0f, 0.0f);
    private final Animation right_out_trans_anim = createAnim(0.0f, 1.0f);
    private final Animation left_in_trans_anim = createAnim(-1.0f, 0.0f);
    private final Animation left_out_trans_anim = createAnim(0.0f, -1.0f);

    // SQLite----------------------------------------------------------------------------
    private DatabaseHelper dbHelper = new DatabaseHelper(this);
    /**
     * Opened in onCreate before onStart queries it; cardImport, shuffle and deleteCards all write
     * through this one handle.
     */
    public static SQLiteDatabase db;
    /**
     * Rows of the current deck ordered by cseq, so a row position is the card number; it is
     * replaced on every restartStuday.
     */
    private Cursor cursor;
    /**
     * Counts cards, not faces: valid face indexes run from 0 to iTotal*2-1.
     */
    private int iTotal = 0;

    //admob
    private static final String banner_ad_unit_id = "ca-app-pub-0000000000000000/0000000000";
    private AdView adView;
    private AdRequest adRequest;

    // ジェスチャー系-------------------------------------------------------------------
    private GestureDetector gestureDetector;
    // タッチリスナー
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Returning true consumes every touch on the flipper, so flings reach the detector and
            // the flipper does nothing else with them.
            gestureDetector.onTouchEvent(motionEvent);
            return true;
        }
    };
    // ジェスチャーリスナー
    private GestureDetector.OnGestureListener onGestureListener
            = new GestureDetector.SimpleOnGestureListener(){
        // flingイベント
        @Override
        public boolean onFling(MotionEvent motionEvent,
                               MotionEvent motionEvent2,float x,float y){
            // The third argument is the horizontal fling velocity in pixels per second; a slow
            // drag between -500 and 500 moves nothing, a fast leftward fling shows the next face.
            if(x < -500){   //flingLeftイベント
                // 左--->>次データ表示
                dataNext();
                return true;
            }else if(x > 500){  //flingRightイベント
                // 右--->>前データ表示
                dataPrevious();
                return true;
            }
            return false;
        }
    };

    /**
     * Places a copy of the bundled sample CSV in a public Downloads folder so that it can later be
     * picked for import.
     */
    public void initialize() {
        // ストレージがマウントされているかチェック
        if (!Storage.isExternalStorageWritable()) {
            Toast.makeText(this, R.string.msgNoExternalStorageWritable, Toast.LENGTH_LONG).show();
            return;
        }

        // フォルダの作成
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        fileFolder = new File(folder, APP_ID);
        // The sample is copied only when the folder is absent, so a folder that already exists
        // means the file is never recopied, even if it was deleted.
        if (!fileFolder.exists()) {
            // フォルダを作成
            if (fileFolder.mkdir()) {
                Toast.makeText(this, R.string.okMakeFolder, Toast.LENGTH_LONG).show();
            } else {
                // If the folder cannot be made, the sample goes straight into Downloads.
                fileFolder = folder;
                Toast.makeText(this, R.string.ngMakeFolder, Toast.LENGTH_LONG).show();
            }
            // ファイルの作成
            File file = new File(fileFolder, "EnglishJapanes" + EXTENSION);
            if (!file.exists()) {
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    is = getAssets().open("EnglishJapanes" + EXTENSION);
                    fos = new FileOutputStream(file);

                    byte[] b = new byte[1024];
                    int line;
                    // read returns -1 at end of stream; only the bytes actually read in each pass
                    // are written, so a short final block is not padded.
                    while ((line = is.read(b)) >= 0) {
                        fos.write(b, 0, line);
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.d(TAG, "★onCreate()");

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Runs before preferences are read because it depends only on storage.
        initialize();

        // sharedPreference
        sharedPreferences = getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
        sharedPreferencesEditor = sharedPreferences.edit();

        // ジェスチャー初期化-----------------------------------------------------------------------
        // View要素を取得
        flipper = findViewById(R.id.viewflipper);
        textViewIdx = findViewById(R.id.textViewIdx);
        textViewTotal = findViewById(R.id.textViewTotal);
        // タッチリスナーを登録する
        flipper.setOnTouchListener(onTouchListener);
        // GestureDetectorを作成する
        // 第2引数にジェスチャーのイベントを受け取るリスナーを指定する
        this.gestureDetector = new GestureDetector(this, onGestureListener);
        Log.d(TAG, "★getDisplayedChild()" + flipper.getDisplayedChild());

        Page page0 = new Page();
        page0.setLinearLayout(findViewById(R.id.linearLayout0));
        Page page1 = new Page();
        page1.setLinearLayout(findViewById(R.id.linearLayout1));
        Page page2 = new Page();
        page2.setLinearLayout(findViewById(R.id.linearLayout2));

        // The links form a cycle of three, matching the flipper's three children, so showNext and
        // page = page.next stay pointed at the same visible layout.
        page0.next = page1;
        page0.previous = page2;
        page1.next = page2;
        page1.previous = page0;
        page2.next = page0;
        page2.previous = page1;
        page = page0;

        toolbar.setSubtitle(sharedPreferences.getString(CURRENT_TITLE,""));
        // The saved face index is checked against the deck size later, in restartStuday.
        idx = sharedPreferences.getInt(CURRENT_CARD, 0);
        // Font size in percent, 200 on first run; zoom changes it in steps of 50.
        iScale = sharedPreferences.getInt(CURRENT_SCALE, 200);

        // Ad----------------------------------------------------
        adView = new AdView(getApplicationContext());
        adView.setAdSize(AdSize.LARGE_BANNER);
        adView.setAdUnitId(banner_ad_unit_id);
        FrameLayout adLayout = findViewById(R.id.adView);
        adLayout.addView(adView);
        //AdRequest作成
        adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .setRequestAgent("android_studio:ad_template").build();
        //バナー広告読み込み
        adView.loadAd(adRequest);

        // SQLite----------------------------------------------------------------------------
        db = dbHelper.getWritableDatabase();

        Toast.makeText(this, R.string.ready, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.d(TAG, "★onRestart()");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, String.format("★onStart() idx:%d iScale:%d", idx, iScale));
        // Closes the cursor left from an earlier start before restartStuday opens a new one.
        if (cursor != null) cursor.close();

        restartStuday();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "★onResume()");
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "★onPause()");

        // Saves position and scale on every pause so that the next start resumes there; the deck
        // title is saved by cardImport instead.
        sharedPreferencesEditor.putInt(CURRENT_CARD, idx);
        sharedPreferencesEditor.putInt(CURRENT_SCALE, iScale);
        sharedPreferencesEditor.apply();
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "★onStop()");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "★onDestroy()");
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        cursor.close();
        dbHelper.close();
    }

    // SQLite----------------------------------------------------------------------------
    private int idx;
    /**
     * idx is the face index, with the question of card n at 2n and its answer at 2n+1; iCursor is
     * the card row, idx>>1, so idx 5 is the answer of card 2.
     */
    private int iCursor;
    /**
     * The ring element currently on screen; page.next and page.previous hold the preloaded
     * neighbouring faces.
     */
    private Page page;
    private int iScale;

    /**
     * Wraps one flipper child whose first child must be the WebView, holding the face text so it
     * can be re-rendered when the scale changes.
     */
    private class Page {
        LinearLayout linearLayout;
        WebView webView;
        Page next;
        Page previous;
        String content;
        protected void setLinearLayout(LinearLayout linearLayout){
            this.linearLayout = linearLayout;
            webView = (WebView) linearLayout.getChildAt(0);
        }

        protected void setContent(){this.setWebViewInc();}
        /**
         * Besides rendering, it refreshes the 1-based card counter, for example idx 3 shows card 2
         * of iTotal.
         */
        protected void setContent(String str){
            Log.d(TAG, "★" + str);
            this.content = str;
            setWebViewInc();
            //現在位置案内
            textViewIdx.setText(String.valueOf(idx / 2 + 1));
            textViewTotal.setText(String.valueOf(iTotal));
        }
        protected String getContent(){return this.content;}
        /**
         * Builds the page from the current iScale each time, so calling setContent() with no
         * argument after a zoom re-renders the stored text at the new size.
         */
        protected void setWebViewInc(){
            setWebView("<html><head>" +
                    "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" +
                    "</head><body style=\"font-size:" + iScale +
                    "%;background-color:#f9f9f9;\">" +
                    "<center>" + content + "</center></body></html>");
        }
        protected void setWebView(String html){
            // The asset base URL lets card text refer to bundled asset files by relative path.
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
        }
    }

    private void dataNext() {
        // Moves only while a later face exists: with 3 cards the faces are 0..5, and at idx 5
        // nothing happens.
        if(iTotal*2 - 1>idx) {      //左に動かす
            flipper.setOutAnimation(left_out_trans_anim);
            flipper.setInAnimation(right_in_trans_anim);
            flipper.showNext();
            ++idx;
            page = page.next;
            // Page.next is now two steps from the face the user came from, so it is the slot
            // refilled below.
            iCursor = idx>>1;
            if((idx & 1)==0) {
                //Q
                Log.d(TAG, "＞Ｑ idx:" + idx + "▽iCursor:" + iCursor);
                cursor.moveToPosition(iCursor);
                // Landing on a question means the next face is the answer of the same card.
                page.next.setContent(cursor.getString(cursor.getColumnIndex("canswer")));
            } else {
                //A
                Log.d(TAG, "＞Ａ idx:" + idx + "▽iCursor:" + (iCursor + 1));
                // Landing on an answer means the next face is the following card's question, which
                // exists only if another row is left; otherwise the slot keeps stale text, but the
                // bound check above stops it from being reached.
                if (iTotal > iCursor+1) {
                    cursor.moveToPosition(iCursor + 1);
                    page.next.setContent(cursor.getString(cursor.getColumnIndex("cqestion")));
                }
            }
        }
    }

    private void dataPrevious() {
        // Mirrors dataNext: it refills page.previous, the slot that is now two steps behind.
        if (idx > 0) {      //右にスワイプ
            flipper.setOutAnimation(right_out_trans_anim);
            flipper.setInAnimation(left_in_trans_anim);
            flipper.showPrevious();
            --idx;
            page = page.previous;
            iCursor = idx>>1;
            if((idx & 1)==0){
                Log.d(TAG, "＜Ｑ idx:" + idx + "▽iCursor:" + (iCursor - 1));
                // On a question the previous face is the prior card's answer, which exists only
                // past card 0.
                if (iCursor > 0) {
                    cursor.moveToPosition(iCursor - 1);
                    page.previous.setContent(cursor.getString(cursor.getColumnIndex("canswer")));
                }
             } else {
                Log.d(TAG, "＜Ａ idx:" + idx + "▽iCursor:" + iCursor);
                // On an answer the previous face is the same card's question.
                cursor.moveToPosition(iCursor);
                page.previous.setContent(cursor.getString(cursor.getColumnIndex("cqestion")));
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Lets the detector see every touch in the activity first, so a fling anywhere on the
        // screen navigates, and a handled fling is not passed on to the views.
        boolean ret = gestureDetector.onTouchEvent(motionEvent);
        return ret || super.dispatchTouchEvent(motionEvent);
    }

    // アニメーションを生成 HORIZONTALに移動
    private static Animation createAnim(float start, float end) {
        // Moves horizontally only; both vertical offsets are 0.
        Animation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, start, Animation.RELATIVE_TO_PARENT, end,
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0
        );
        anim.setDuration(200);
        anim.setStartOffset(0);

        return anim;
    }

    @SuppressWarnings("UnusedParameters")
    public void onClickBack(View view) {
        dataPrevious();
    }

    @SuppressWarnings("UnusedParameters")
    public void onClickNext(View view) {
        dataNext();
    }

    // メニュー------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "★onCreateOptionsMenu()");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.d(TAG, "★onPrepareOptionsMenu()");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        Log.d(TAG, "★onOptionsItemSelected()");
        switch (id) {
            case R.id.cardImport:
                dialogImport();
                return true;

            case R.id.cardImportFiler:
                Log.d(TAG, "★cardImportFiler");
                // エラーチェックなど
                if (!Storage.isExternalStorageReadable()) {
                    Toast.makeText(this, R.string.msgNoExternalStorageReadable, Toast.LENGTH_LONG).show();
                    return true;
                }
                // Starts a picker whose result returns to onActivityResult under CHOSE_FILE_CODE.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("file/*");
                startActivityForResult(intent, CHOSE_FILE_CODE);
                return true;

            case R.id.zoomIn:
                // Zooming in has no upper limit; all three pages are re-rendered so the preloaded
                // neighbours match the new size.
                iScale += 50;
                page.setContent();
                page.next.setContent();
                page.previous.setContent();
                return true;

            case R.id.zoomOut:
                // The floor is 100: from 150 a step gives 100, and at 100 further zoom-outs leave
                // the scale unchanged.
                if(100<iScale) {
                    iScale -= 50;
                }
                page.setContent();
                page.next.setContent();
                page.previous.setContent();
                return true;

            case R.id.shuffle:
                // The old cursor is closed because its row order is stale once cseq changes.
                cursor.close();
                // Runs at once because this handler is already on the UI thread, so the new order
                // is in place before the requery.
                shuffle();
                idx=0;
                restartStuday();
                return true;

            case R.id.restart:
                cursor.close();
                idx=0;
                restartStuday();
                return true;

            case R.id.manual:
                dialogManual();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    private void restartStuday() {
        // Only ctitle 1 rows are read, the single slot every import writes to.
        cursor = db.rawQuery(
                "SELECT * FROM lccards WHERE ctitle=? ORDER BY cseq", new String[]{"1"});
        iTotal = cursor.getCount();

        // An empty deck is filled from the bundled sample without asking, then queried again so
        // the pages have rows to show.
        if(1>iTotal){
            Toast.makeText(this, R.string.emptyData, Toast.LENGTH_SHORT).show();
            idx=0;
            iCursor=0;
            // ダイアログ表示なし
            AssetManager assetManager = getResources().getAssets();
            try {
                InputStream is = assetManager.open("animal.csv");
                cardImport(getResources().getString(R.string.sample), is);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
            cursor = db.rawQuery(
                    "SELECT * FROM lccards WHERE ctitle=? ORDER BY cseq", new String[]{"1"});
            iTotal = cursor.getCount();
        }
        //初期位置corsorとtotal長の検査
        iCursor = idx>>1;
        if(iCursor >= iTotal){
            idx=0;
            iCursor=0;
        }

        // On a question the three pages get the prior card's answer (if any), this question and
        // this card's answer.
        if((idx & 1)==0) {
            Log.d(TAG, "Ｑ idx:" + idx + "■iCursor:" + (iCursor - 1) + " iTotal:" + iTotal);
            if(iCursor>0) {
                cursor.moveToPosition(iCursor-1);
                page.previous.setContent(cursor.getString(cursor.getColumnIndex("canswer")));
            }
            cursor.moveToPosition(iCursor);
            page.setContent(cursor.getString(cursor.getColumnIndex("cqestion")));
            page.next.setContent(cursor.getString(cursor.getColumnIndex("canswer")));
        } else {
            Log.d(TAG, "Ａ idx:" + idx + "■iCursor:" + iCursor + " iTotal:" + iTotal);
            // On an answer the next page gets the following card's question only if one exists;
            // the current page and the page before show this card's answer and question.
            if(iTotal-1>iCursor){
                cursor.moveToPosition(iCursor+1);
                page.next.setContent(cursor.getString(cursor.getColumnIndex("cqestion")));
            }
            cursor.moveToPosition(iCursor);
            page.setContent(cursor.getString(cursor.getColumnIndex("canswer")));
            page.previous.setContent(cursor.getString(cursor.getColumnIndex("cqestion")));
        }
        textViewIdx.setText(String.format("%d", (idx/2) + 1));
        textViewTotal.setText(String.format("%d", iTotal));
    }

    private void shuffle() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Every row gets a random sort key, so the next query ordered by cseq returns a
                // new order; the caller resets to face 0.
                db.execSQL("UPDATE lccards SET cseq=RANDOM();");
            }
        });
    }

    private void dialogImport(){
        if (!Storage.isPermitStrageReadable(this, REQUEST_PERMIT_STORAGE_IMPORT)) {
            return;
        }

        // Static filter read by the file dialog: non-hidden directories stay browsable and files
        // show only when their name ends in .csv, ignoring case.
        MyDialog.filter = new FileFilter() {
            public boolean accept(File file) {
                // 隠しファイル・ディレクトリは除外する
                if (!file.isHidden() && !file.getName().startsWith(".")) {
                    // ディレクトリは表示する
                    if (file.isDirectory()) {
                        return true;
                    }
                    // csvファイル
                    if (file.getName().toLowerCase().endsWith(EXTENSION)) {
                        return true;
                    }
                }
                return false;
            }

        };

        MyDialog.fileExternalStorageDirectoryDownload(this, new MyDialog.Callback(){
            @Override
            public void onResultSelect(File file) {
                // Permission is checked again because it can be withdrawn while the dialog is
                // open.
                if (!Storage.isPermitStrageReadable(MainActivity.this, REQUEST_PERMIT_STORAGE_IMPORT)) {
                    return;
                }
                try {
                    // The file name becomes the deck title shown as the toolbar subtitle.
                    cardImport(file.getName(), new FileInputStream(file));
                    idx=0;
                    restartStuday();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }

            @Override
            public void onResultClear() {
            }

            @Override
            public void onResultCancel() {
            }

        }, null);
    }

    private void dialogManual() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setIcon(android.R.drawable.ic_menu_help);
        dialog.setTitle(getResources().getString(R.string.manual));
        dialog.setMessage(getResources().getString(R.string.msgManual));
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    // インテント受信-------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "★onActivityResult()");
        if(requestCode == CHOSE_FILE_CODE && resultCode == RESULT_OK) {
            InputStream is;
            try{
                String sPath = data.getDataString().replace("file://", "");
                sPath = URLDecoder.decode(sPath, "utf-8");
                Toast.makeText(this, sPath, Toast.LENGTH_SHORT).show();
                Log.d(TAG, "★" + sPath);
                File file = new File(sPath);
                is = getContentResolver().openInputStream(data.getData());
                cardImport(file.getName(), is);
                idx=0;
                restartStuday();
            } catch(IOException e){
                Log.e(TAG, e.getMessage());
            }
        }
    }

    // データベースのカード集への格納 ---------------------------------------------------------------
    //データをタイトルつきでSQLiteへインポート
    private void cardImport(final String sTitle, final InputStream is){
        // Called from the UI thread, so this runs at once and the rows exist before the caller's
        // restartStuday.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    // Wraps the delete and every insert, so a failure rolls back to the previous
                    // deck.
                    db.beginTransaction();

                    if (cursor!= null) cursor.close();
                    // Its runnable also runs at once on the UI thread, so the delete falls inside
                    // the open transaction.
                    deleteCards(1);

                    SQLiteStatement sql = db.compileStatement(
                            "INSERT INTO lccards(ctitle,ctype,ctimes,cqestion,canswer)" +
                                    "values(1,0,0,?,?);");

                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Each line is split on commas: field 0 is the question and field 1 the
                        // answer, and any further fields are ignored; a line with no comma throws
                        // ArrayIndexOutOfBoundsException.
                        String[] values = line.split(",");

                        sql.bindString(1, values[0]);
                        sql.bindString(2, values[1]);
                        sql.executeInsert();
                    }
                    sql.close();
                    reader.close();

                    // Reached only if every line inserted, so the title is stored only for a
                    // completed import.
                    db.setTransactionSuccessful();
                    if (cursor != null) cursor.close();
                    toolbar.setSubtitle(sTitle);
                    sharedPreferencesEditor.putString(CURRENT_TITLE, sTitle);
                    sharedPreferencesEditor.apply();
                } catch (ArrayIndexOutOfBoundsException e) {
                    Toast.makeText(MainActivity.this, R.string.exceptionImport, Toast.LENGTH_SHORT).show();
                    Log.e(TAG, e.getMessage());
                } catch (IOException ex) {
                    Toast.makeText(MainActivity.this, R.string.errorSystem, Toast.LENGTH_SHORT).show();
                    Log.e(TAG, ex.getMessage());
                } finally {
                    // Without setTransactionSuccessful this rolls back, so a malformed line leaves
                    // the old deck and title in place.
                    db.endTransaction();
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage());
                    }
                    Log.d(TAG, "★cardImport()");
                }
            }
        });
    }

    // SQLite ---------------------------------------------------------------------
    private void deleteCards(final int ctitle) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removes the whole deck stored under the given title key; imports always pass 1.
                db.execSQL("DELETE FROM lccards WHERE ctitle=?;", new Object[]{ctitle});
            }
        });
    }
}
