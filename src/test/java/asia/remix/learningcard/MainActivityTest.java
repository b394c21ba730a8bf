/*
 * Robolectric tests that drive MainActivity through its menu, buttons, flings, dialogs and
 * returned results, then check the subtitle, the card position, the HTML the current WebView was
 * given, toasts and the database. Each test gets a fresh temporary storage root from
 * Start.layOutStorage before launching, and shares the tap, fling, page, position and document
 * helpers with Start. Permission-gated paths need launch before grant, because grant reaches the
 * application through the activity.
 */
package asia.remix.learningcard;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private File root;
    private File download;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Runs before every test, so each one sees a newly created, mounted root with an empty
     * Download folder.
     */
    @Before
    public void setUp() throws IOException {
        root = Start.layOutStorage();
        download = new File(root, Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * setup() takes the activity through create, start and resume, so the first card is already
     * shown when this returns; calling it again after destroy acts as a restart.
     */
    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private File csv(File folder, String name, String text) throws IOException {
        File file = new File(folder, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Idling the main looper lets work posted by the menu handler, such as dialogs and toasts,
     * finish before the caller asserts.
     */
    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String page() {
        return Start.page(activity);
    }

    private void assertShows(String content, String position) {
        // The whole page is the failure message, so a mismatch shows what the card actually
        // displayed.
        assertTrue(page(), page().contains("<center>" + content + "</center>"));
        assertEquals(position, Start.position(activity));
    }

    private String subtitle() {
        // String.valueOf turns a missing subtitle into the text "null", so a comparison fails
        // instead of throwing.
        return String.valueOf(activity.getSupportActionBar().getSubtitle());
    }

    /**
     * Null means no list is open: either no alert was ever shown or the latest one has been
     * dismissed, which the tests use to detect that a pick or cancel closed it.
     */
    private ShadowAlertDialog listing() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog) : null;
    }

    /**
     * Checks that a first launch copies the sample CSV under Download/LearningCard, writes a root
     * title row with tparent 0 and opens the sample on its first question.
     */
    @Test
    public void launchMakesFolderDatabaseAndSampleDeck() {
        launch();
        assertTrue(new File(download, "LearningCard/EnglishJapanes.csv").isFile());
        Cursor titles = MainActivity.db.rawQuery("SELECT tname FROM lctitles WHERE tparent=0", null);
        assertTrue(titles.moveToFirst());
        assertEquals("マイカード", titles.getString(0));
        titles.close();
        assertEquals(activity.getString(R.string.sample), subtitle());
        assertShows("cat", "1/5");
    }

    @Test
    public void studyStepsThroughQuestionsAndAnswersWithinTheDeck() throws IOException {
        launch();
        Start.tap(activity, R.string.back);
        assertShows("cat", "1/5");
        Start.tap(activity, R.string.next);
        assertShows("ねこ", "1/5");
        Start.fling(activity, -300);
        assertShows("dog", "2/5");
        Start.fling(activity, 300);
        assertShows("ねこ", "1/5");
        Start.tap(activity, R.string.back);
        assertShows("cat", "1/5");
        for (int i = 0; i < 12; i++) {
            Start.tap(activity, R.string.next);
        }
        assertShows("ぞう", "5/5");
        Start.tap(activity, R.string.back);
        assertShows("elephant", "5/5");
    }

    @Test
    public void importThroughTheFileDialog() throws IOException {
        // Only b.csv, the Zdir folder and the LearningCard folder created at launch are expected
        // in the list, so the .txt file and the dot-file are filtered out.
        csv(download, "b.csv", "x,y\n");
        csv(download, "A.txt", "x,y\n");
        csv(download, ".hidden.csv", "x,y\n");
        new File(download, "Zdir").mkdir();
        launch();
        grant();
        menu(R.id.cardImport);
        assertEquals(download.getPath(), listing().getTitle());
        assertArrayEquals(new String[]{"LearningCard", "Zdir", "b.csv"}, listing().getItems());

        // Zdir holds nothing listable, so a toast appears and only the parent entry remains; item
        // 0 then climbs back to Download, and the next item 0 enters LearningCard.
        listing().clickOnItem(1);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.msgNothingFile)));
        assertArrayEquals(new String[]{activity.getString(R.string.parent)}, listing().getItems());
        listing().clickOnItem(0);
        listing().clickOnItem(0);
        assertArrayEquals(new String[]{activity.getString(R.string.parent), "EnglishJapanes.csv"}, listing().getItems());
        // A tap on the card behind the open list must leave the list in place, because the
        // following click still finds it.
        Start.tap(activity, R.string.next);
        // Picking the CSV closes the list and loads its four rows as the deck, named by the file.
        listing().clickOnItem(1);
        assertNull(listing());
        assertEquals("EnglishJapanes.csv", subtitle());
        assertShows("apple", "1/4");

        menu(R.id.cardImport);
        // button2 is the dialog's negative button; after idling, no list may remain.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(listing());
    }

    @Test
    public void otherRootsListFromAndStopAtTheirOwnTop() throws IOException {
        File dcim = new File(root, Environment.DIRECTORY_DCIM);
        new File(dcim, "Camera").mkdirs();
        csv(new File(dcim, "Camera"), "a.csv", "x,y\n");
        launch();
        grant();
        MyDialog.fileExternalStorageDirectoryDCIM(activity, null, null);
        assertEquals(dcim.getPath(), listing().getTitle());
        listing().clickOnItem(0);
        assertEquals(2, listing().getItems().length);
        listing().clickOnItem(0);
        assertArrayEquals(new String[]{"Camera"}, listing().getItems());
    }

    @Test
    public void folderThatCannotBeListedShowsNoAccess() {
        launch();
        grant();
        MyDialog.fileExternalStorageDirectoryDownload(activity, null, new File(download, "Gone"));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.msgNoAccessStrage)));
        assertNull(listing());
    }

    @Test
    public void importThroughTheSystemChooser() throws IOException {
        File file = csv(root, "my deck.csv", "sun,太陽\nmoon,月\n");
        launch();
        menu(R.id.cardImportFiler);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, MainActivity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("my deck.csv", subtitle());
        assertShows("sun", "1/2");

        // a document picker hands back a content URI
        Uri document = Start.document(activity, "sky.csv", new ByteArrayInputStream("star,星\n".getBytes(StandardCharsets.UTF_8)));
        shadowOf(activity).receiveResult(chooser.intent, MainActivity.RESULT_OK, new Intent().setData(document));
        assertEquals("sky.csv", subtitle());
        assertShows("star", "1/1");
    }

    @Test
    public void lineWithoutCommaKeepsThePreviousDeck() throws IOException {
        File file = csv(root, "bad.csv", "a,b\nnocomma\n");
        launch();
        menu(R.id.cardImportFiler);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                MainActivity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.exceptionImport)));
        assertEquals(activity.getString(R.string.sample), subtitle());
        assertShows("cat", "1/5");
    }

    @Test
    public void zoomStepsByFiftyAndNotBelowHundred() {
        launch();
        menu(R.id.zoomIn);
        assertTrue(page().contains("font-size:250%"));
        for (int i = 0; i < 4; i++) {
            menu(R.id.zoomOut);
        }
        assertTrue(page().contains("font-size:100%"));
    }

    @Test
    public void restartAndShuffleGoBackToTheFirstCard() {
        launch();
        Start.tap(activity, R.string.next);
        Start.tap(activity, R.string.next);
        menu(R.id.restart);
        assertShows("cat", "1/5");
        Start.tap(activity, R.string.next);
        Start.tap(activity, R.string.next);
        menu(R.id.shuffle);
        assertEquals("1", ((TextView) activity.findViewById(R.id.textViewIdx)).getText().toString());
        Cursor unshuffled = MainActivity.db.rawQuery("SELECT * FROM lccards WHERE cseq IS NULL", null);
        assertEquals(0, unshuffled.getCount());
        unshuffled.close();
    }

    @Test
    public void manualShowsTheHelpDialog() {
        launch();
        menu(R.id.manual);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.msgManual),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void relaunchKeepsPositionZoomAndTitle() {
        launch();
        Start.tap(activity, R.string.next);
        Start.tap(activity, R.string.next);
        Start.tap(activity, R.string.next);
        menu(R.id.zoomIn);
        controller.pause().stop().destroy();
        launch();
        assertEquals(activity.getString(R.string.sample), subtitle());
        assertShows("いぬ", "2/5");
        assertTrue(page().contains("font-size:250%"));
    }

    @Test
    public void unmountedStorageIsReported() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        launch();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.msgNoExternalStorageWritable)));
        menu(R.id.cardImportFiler);
        assertEquals(activity.getString(R.string.msgNoExternalStorageReadable), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void fileDialogAsksForReadPermissionFirst() {
        launch();
        menu(R.id.cardImport);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(listing());
        grant();
        menu(R.id.cardImport);
        assertFalse(listing() == null);
    }
}
