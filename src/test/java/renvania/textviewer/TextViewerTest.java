/*
 * Robolectric tests drive MainActivity, EditActivity and About the way a user would, then check
 * the screen, the "mysettings" preferences and files under external storage, above all the working
 * copy .textviewer/current_text_file that the reader shows and the editor saves to. Each test
 * first lays down files and preferences with the static helpers, then starts an activity, so its
 * onCreate sees that state. Controls are found by the word they show, dialogs are answered through
 * their buttons, and the main looper is idled or its clock advanced, so that posted work and hide
 * or exit delays run. The update tests serve a store page on loopback and point the
 * "textviewer.store" property at it while the reader starts.
 */
package renvania.textviewer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class TextViewerTest {
    /**
     * Serves two roles: the text colour with sunlight on, and the background colour with sunlight
     * off.
     */
    static final int DARK = Color.rgb(40, 40, 40);
    /**
     * Text colour with sunlight off, the state the reader starts in when nothing is stored.
     */
    static final int LIGHT_TEXT = Color.rgb(200, 200, 200);

    /**
     * Every path the tests write or check is built on this root, so the expected TextViewer folder
     * and working copy sit under it.
     */
    static String ext() {
        return Environment.getExternalStorageDirectory().toString();
    }

    /**
     * Writing this file before a start sets what the reader will show; reading it afterwards shows
     * what the editor or the open path stored.
     */
    static File workingCopy() {
        return new File(ext() + "/.textviewer/current_text_file");
    }

    /**
     * The app's settings live here under the keys the tests use: textsize, sunlight, textstyle,
     * filepath, currfilename and rateapp.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", 0);
    }

    static void write(File file, String text) throws Exception {
        // The parent folders, such as .textviewer, may not exist yet, so they are made first or
        // the write would fail; the write replaces any earlier content.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    static String read(File file) throws Exception {
        return Files.readString(file.toPath());
    }

    static MainActivity startMain() {
        // setup() runs the activity through create, start and resume, so settings and the working
        // copy are already applied when it returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String shown(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The view on the screen that shows the given word. */
    static View find(Activity activity, int word) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches, ignoring case, views whose text contains the word, and get(0)
        // takes the first one in tree order; if nothing matches, it throws and the test fails.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(word), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** Clicks the control that shows the given word, as a tap on it does. */
    static void tap(Activity activity, int word) {
        find(activity, word).performClick();
    }

    static void click(int id, Activity activity) {
        activity.findViewById(id).performClick();
    }

    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs what the click posts to the main thread, such as dismissing the dialog and
        // any work the button's listener posts.
        shadowOf(getMainLooper()).idle();
    }

    /** The list of the popup menu that is shown last. */
    static ListView popupList() {
        // A popup menu is a window of its own, so the root registered last is taken as its root.
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        View view = WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]);
        // Descends through first children only; a tree whose first-child chain holds no ListView
        // ends in a cast failure.
        while (!(view instanceof ListView))
            view = ((ViewGroup) view).getChildAt(0);
        return (ListView) view;
    }

    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(list.getAdapter().getItem(i).toString());
        return titles;
    }

    @Test
    public void startMakesFoldersAppliesSettingsAndShowsWorkingCopy() throws Exception {
        // The CRLF ending and the missing final newline check that the reader shows each line with
        // "\n" after it, so "first line\r\nsecond" comes out as "first line\nsecond\n".
        write(workingCopy(), "first line\r\nsecond");
        prefs().edit().putInt("textsize", 20).putBoolean("sunlight", true).commit();
        MainActivity activity = startMain();
        assertTrue(new File(ext(), "TextViewer").isDirectory());
        assertEquals("first line\nsecond\n", shown(activity, R.id.main_text));
        TextView text = activity.findViewById(R.id.main_text);
        // The stored size of 20 comes back as 20 from getTextSize in this setup.
        assertEquals(20f, text.getTextSize(), 0.01f);
        assertEquals(DARK, text.getCurrentTextColor());
        // With sunlight on, the root's background turns this light colour while the text turns
        // DARK.
        assertEquals(Color.rgb(255, 255, 240), ((ColorDrawable) activity.findViewById(R.id.root).getBackground()).getColor());
    }

    @Test
    public void fileHandedInIsTakenInOnceAcrossRecreate() throws Exception {
        File file = new File(ext(), "notes.txt");
        write(file, "from another app\n");
        // An ACTION_VIEW intent with a file Uri, as another app hands a file over; the reader
        // copies it, shows it and stores its path and name.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
        assertEquals("from another app\n", shown(controller.get(), R.id.main_text));
        assertEquals(file.getPath(), prefs().getString("filepath", null));
        assertEquals("notes.txt", prefs().getString("currfilename", null));

        write(workingCopy(), "saved meanwhile\n");
        // The recreated activity gets the same intent, yet it must show the working copy written
        // after it, so the handed-in file is taken only once and does not overwrite later saves.
        controller.recreate();
        assertEquals("saved meanwhile\n", shown(controller.get(), R.id.main_text));
        assertEquals("saved meanwhile\n", read(workingCopy()));
    }

    @Test
    public void openCopiesPickedFileAndStoresIt() throws Exception {
        File file = new File(ext(), "picked.txt");
        write(file, "picked text\n");
        MainActivity activity = startMain();
        tap(activity, R.string.open);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // 999 is the request code the open action uses, which the next test passes straight to
        // onActivityResult.
        assertEquals(999, request.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());

        // Delivers the picked file as the result of the GET_CONTENT request, as a file picker
        // would.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("picked text\n", shown(activity, R.id.main_text));
        assertEquals("picked text\n", read(workingCopy()));
        assertEquals(file.getPath(), prefs().getString("filepath", null));
        assertEquals("picked.txt", prefs().getString("currfilename", null));
    }

    @Test
    public void openWithoutDataOrWithFailingUriToasts() {
        MainActivity activity = startMain();
        // Two failing cases, each with its own toast: a result with no data, then a Uri of a file
        // that does not exist.
        activity.onActivityResult(999, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.unable_to_open_file), ShadowToast.getTextOfLatestToast());
        activity.onActivityResult(999, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(ext(), "gone.txt"))));
        assertEquals(activity.getString(R.string.unable_to_open_file_2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newFileEmptiesWorkingCopyAndOpensEditor() throws Exception {
        write(workingCopy(), "old\n");
        MainActivity activity = startMain();
        tap(activity, R.string.new_);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).setText("letter");
        answer(DialogInterface.BUTTON_POSITIVE);

        File file = new File(ext(), "TextViewer/letter.txt");
        assertTrue(file.exists());
        assertEquals("", read(workingCopy()));
        assertEquals("", shown(activity, R.id.main_text));
        assertEquals(file.getPath(), prefs().getString("filepath", null));
        assertEquals("letter.txt", prefs().getString("currfilename", null));
        // After making the file, the reader empties the working copy and opens the editor on it.
        assertEquals(EditActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newFileWithEmptyNameIsNamedByTime() {
        MainActivity activity = startMain();
        tap(activity, R.string.new_);
        // Confirming with no name typed gives a name of the form "Text file <digits>.txt".
        answer(DialogInterface.BUTTON_POSITIVE);
        String name = prefs().getString("currfilename", "");
        assertTrue(name, name.matches("Text file \\d+\\.txt"));
        assertTrue(new File(ext(), "TextViewer/" + name).exists());
    }

    @Test
    public void saveWritesStoredPathAndReaderShowsIt() throws Exception {
        File file = new File(ext(), "doc.txt");
        write(workingCopy(), "old text\n");
        // The path and name are stored before the editor starts, because it reads them to fill its
        // two labels and to pick where Save writes; sunlight also sets its text colour.
        prefs().edit().putString("filepath", file.getPath()).putString("currfilename", "doc.txt").putBoolean("sunlight", true).commit();
        EditActivity edit = Robolectric.buildActivity(EditActivity.class).setup().get();
        assertEquals("old text\n", shown(edit, R.id.edit_text));
        assertEquals("doc.txt", shown(edit, R.id.file_name_txt));
        assertEquals(file.getPath(), shown(edit, R.id.file_path_txt));
        assertEquals(DARK, ((TextView) edit.findViewById(R.id.edit_text)).getCurrentTextColor());

        ((EditText) edit.findViewById(R.id.edit_text)).setText("new words");
        tap(edit, R.string.save);
        // Save writes exactly the edited text to the stored path and to the working copy, with no
        // newline added.
        assertEquals("new words", read(file));
        assertEquals("new words", read(workingCopy()));
        assertEquals(edit.getString(R.string.saved) + " " + file.getPath(), ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
        // A fresh reader shows the saved working copy line by line, which adds the final "\n".
        assertEquals("new words\n", shown(startMain(), R.id.main_text));
    }

    @Test
    public void saveFallsBackToTextViewerFolder() throws Exception {
        write(workingCopy(), "old text\n");
        new File(ext(), "TextViewer").mkdirs();
        // The stored path's folder does not exist, so Save keeps the file name, writes into the
        // TextViewer folder, updates filepath and names that folder in the toast.
        prefs().edit().putString("filepath", ext() + "/missing/doc.txt").putString("currfilename", "doc.txt").commit();
        EditActivity edit = Robolectric.buildActivity(EditActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.edit_text)).setText("kept");
        tap(edit, R.string.save);
        assertEquals("kept", read(new File(ext(), "TextViewer/doc.txt")));
        assertEquals("kept", read(workingCopy()));
        assertEquals(ext() + "/TextViewer/doc.txt", prefs().getString("filepath", null));
        assertEquals(edit.getString(R.string.saved_in) + " " + ext() + "/TextViewer", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void leavingEditorAsksOnlyAfterChange() throws Exception {
        write(workingCopy(), "same\n");
        EditActivity unchanged = Robolectric.buildActivity(EditActivity.class).setup().get();
        // With the text unchanged, Cancel finishes at once and shows no dialog.
        tap(unchanged, R.string.cancel);
        assertTrue(unchanged.isFinishing());
        assertEquals(null, ShadowDialog.getLatestDialog());

        EditActivity edit = Robolectric.buildActivity(EditActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.edit_text)).setText("changed");
        tap(edit, R.string.cancel);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Answering no keeps the editor open; Back then asks the same question, and answering yes
        // leaves.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(edit.isFinishing());
        edit.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(edit.isFinishing());
    }

    @Test
    public void sunlightSwapsColoursAndIsStored() {
        MainActivity activity = startMain();
        TextView text = activity.findViewById(R.id.main_text);
        assertEquals(LIGHT_TEXT, text.getCurrentTextColor());
        // Each tap toggles sunlight, shows the matching toast, recolours the text and stores the
        // new value.
        tap(activity, R.string.sunlight);
        assertEquals(activity.getString(R.string.sunlight_read_on), ShadowToast.getTextOfLatestToast());
        assertEquals(DARK, text.getCurrentTextColor());
        assertTrue(prefs().getBoolean("sunlight", false));
        tap(activity, R.string.sunlight);
        assertEquals(activity.getString(R.string.sunlight_read_off), ShadowToast.getTextOfLatestToast());
        assertEquals(LIGHT_TEXT, text.getCurrentTextColor());
        assertEquals(DARK, ((ColorDrawable) activity.findViewById(R.id.root).getBackground()).getColor());
        assertFalse(prefs().getBoolean("sunlight", true));
    }

    @Test
    public void textsizeStepsAndButtonsHideAfterLastTap() {
        MainActivity activity = startMain();
        View plus = activity.findViewById(R.id.textsize_plus);
        assertEquals(View.GONE, plus.getVisibility());
        // The size buttons stay hidden until the textsize control is tapped.
        click(R.id.textsize, activity);
        assertEquals(View.VISIBLE, plus.getVisibility());
        click(R.id.textsize_plus, activity);
        // From the unset default, one step up gives 16 and one step down gives 15.
        assertEquals(16f, ((TextView) activity.findViewById(R.id.main_text)).getTextSize(), 0.01f);
        assertEquals(16, prefs().getInt("textsize", 0));
        // The hide delay counts from the last tap: plus at 0 ms and minus at 1000 ms, the buttons
        // are still shown at 2000 ms, 1000 ms after minus, and gone by 2500 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        click(R.id.textsize_minus, activity);
        assertEquals(15, prefs().getInt("textsize", 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, plus.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, plus.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.textsize_minus).getVisibility());
    }

    @Test
    public void textsizeStaysWithin8And50() {
        prefs().edit().putInt("textsize", 8).commit();
        MainActivity activity = startMain();
        // The size is kept within 8 and 50: minus at 8 stays 8, and 43 taps up from 8 would reach
        // 51 but stop at 50.
        click(R.id.textsize_minus, activity);
        assertEquals(8, prefs().getInt("textsize", 0));
        for (int i = 0; i < 43; i++)
            click(R.id.textsize_plus, activity);
        assertEquals(50, prefs().getInt("textsize", 0));
        assertEquals(50f, ((TextView) activity.findViewById(R.id.main_text)).getTextSize(), 0.01f);
    }

    @Test
    public void textstyleSetsAssetFontAndButtonsHide() {
        MainActivity activity = startMain();
        TextView text = activity.findViewById(R.id.main_text);
        click(R.id.textstyle, activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textstyle_italic).getVisibility());
        click(R.id.textstyle_bold, activity);
        // Each style button sets a font loaded from the app's assets and stores a style number, 1
        // for bold and 3 for normal.
        assertEquals("fonts/ubuntu_b.ttf", shadowOf(text.getTypeface()).getFontDescription().getFamilyName());
        assertEquals(1, prefs().getInt("textstyle", 0));
        click(R.id.textstyle_italic, activity);
        assertEquals("fonts/ubuntu_ri.ttf", shadowOf(text.getTypeface()).getFontDescription().getFamilyName());
        click(R.id.textstyle_normal, activity);
        assertEquals("fonts/ubuntu_r.ttf", shadowOf(text.getTypeface()).getFontDescription().getFamilyName());
        assertEquals(3, prefs().getInt("textstyle", 0));
        // 1500 ms after the last style tap the style buttons are hidden again.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.GONE, activity.findViewById(R.id.textstyle_bold).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.textstyle_normal).getVisibility());
    }

    @Test
    public void menuSharesWorkingCopyAsFile() throws Exception {
        write(workingCopy(), "share me\n");
        MainActivity activity = startMain();
        tap(activity, R.string.dots);
        ListView menu = popupList();
        // Positions 0, 1 and 2 are Share, Rate us and About while the app has not been rated.
        assertEquals(List.of("Share", "Rate us", "About"), titles(menu));
        menu.performItemClick(null, 0, 0);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Share copies the working copy to this fixed file and sends its file Uri inside a
        // chooser.
        File shared = new File(ext(), "TextViewer/TextViewer_textfile.txt");
        assertEquals(Uri.fromFile(shared), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("share me\n", read(shared));
    }

    @Test
    public void rateOpensStoreAndLeavesMenu() {
        MainActivity activity = startMain();
        tap(activity, R.string.dots);
        popupList().performItemClick(null, 1, 1);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Rating opens the app's store page in the Play Store app and stores rateapp, after which
        // the menu leaves out Rate us.
        assertEquals("market://details?id=renvania.textviewer", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        assertTrue(prefs().getBoolean("rateapp", false));
        tap(activity, R.string.dots);
        assertEquals(List.of("Share", "About"), titles(popupList()));
    }

    @Test
    public void aboutOpensAboutScreen() {
        MainActivity activity = startMain();
        tap(activity, R.string.dots);
        popupList().performItemClick(null, 2, 2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(About.class.getName(), intent.getComponent().getClassName());
        // The About screen is built from the very intent the menu started, and must show the app's
        // name.
        About about = Robolectric.buildActivity(About.class, intent).setup().get();
        assertTrue(find(about, R.string.app_name).isShown());
    }

    /** Starts the reader against a store stand-in and waits for the posted update check. */
    static MainActivity startWithStore(String version, String... changes) throws Exception {
        // Port 0 takes a free port; the id matches the app's, so the page is served with the given
        // version and changes.
        StoreServer store = new StoreServer(0, "renvania.textviewer", version, changes);
        // The store address is read from this property while the reader starts, so it is set only
        // around startMain.
        String closed = System.setProperty("textviewer.store", store.page("renvania.textviewer") + "&hl=en");
        try {
            MainActivity activity = startMain();
            // The update check answers on another thread and posts its result; versionName stays
            // empty until then, so this waits up to 500 rounds of 10 ms, idling the main looper
            // each time so the posted result runs.
            for (int i = 0; i < 500 && activity.versionName.isEmpty(); i++) {
                Thread.sleep(10);
                shadowOf(getMainLooper()).idle();
            }
            return activity;
        } finally {
            System.setProperty("textviewer.store", closed);
            // The store is stopped only after the wait, once the check has had its answer.
            store.stop();
        }
    }

    @Test
    public void newVersionShowsUpdateDialogThatOpensStore() throws Exception {
        // A store version that differs from the installed 1.0 shows a dialog naming the new
        // version, then a blank line and the changes, one per line.
        MainActivity activity = startWithStore("2.0", "Faster", "Fixes");
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains(" : 2.0\n") && message.endsWith("\n\nFaster\nFixes"));
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=renvania.textviewer", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
    }

    @Test
    public void installedVersionShowsNoDialog() throws Exception {
        // With the store showing the installed version, the check still sets versionName but shows
        // no dialog.
        MainActivity activity = startWithStore("1.0", "Nothing new");
        assertEquals("1.0", activity.versionName);
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void secondBackWithin2sLeaves() {
        MainActivity activity = startMain();
        // The first Back only shows a toast and opens a window for a second Back that leaves.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        // After 2000 ms the window is closed, so this Back shows the toast again, making two
        // toasts, and does not leave; the Back right after it does.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
