/*
 * Main viewer screen that shows one working copy of text, kept at a fixed hidden path on external
 * storage, and lets the user open, create, share and restyle it. Picking a document, receiving a
 * view intent and creating a new file all write into that working copy. Each also records a source
 * path and a file name in the mysettings preferences and loads the copy into mainText. onResume
 * rereads the working copy every time the screen returns, so changes made to it while another
 * screen is open show up here. Text size, style and sunlight colours are read from preferences in
 * onCreate and written back on every change, while a background thread scrapes a store page for a
 * newer version and posts the result to the UI thread.
 */
package renvania.textviewer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class MainActivity extends AppCompatActivity {
    /**
     * Holds the whole working copy as one string; every load replaces its text rather than
     * appending.
     */
    TextView mainText;
    ImageView textsizeButton;
    ImageView textstyleButton;
    /**
     * The plus/minus and bold/italic/normal buttons are made visible by textsizeClicked and
     * textstyleClicked, and hidden again by the delayed runnables 1500 ms after the last touch.
     */
    ImageView textsizePlusButton;
    ImageView textsizeMinusButton;
    ImageView textstyleBoldButton;
    ImageView textstyleItalicButton;
    ImageView textstyleNormalButton;
    LinearLayout rootLayout;

    /**
     * Backed by the "mysettings" file; the keys used are textsize, sunlight, rateapp, textstyle,
     * filepath and currfilename. The one editor is reused, and every write is followed by commit,
     * which writes synchronously on the calling thread.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Each button group has its own handler and runnable, so removeCallbacks on one group never
     * cancels the other group's pending hide.
     */
    Handler textsizeHandler;
    Runnable hideTextsizeRunnable;

    Handler textstyleHandler;
    Runnable hideTextstyleRunnable;

    /**
     * Created on the UI thread inside checkForUpdate, so runnables posted to it from the worker
     * thread run on the UI thread. storeIntent is reused by both the update dialog and the rate
     * menu item.
     */
    Handler updateHandler;
    Intent storeIntent;

    // flag to know if a text file was loaded or not
    boolean fileLoaded = false;

    // flag to know whether we handled text file from intent or not
    boolean intentHandled = false;

    // flag to remember if user pressed back once
    boolean backPressedOnce = false;

    // flag to enable / disable sunlight reading
    boolean sunlight = false;

    // flag to check if we already requested user to rate this app
    boolean rated = false;

    // 1: bold 2: italic 3: regular
    int textstyle = 3;

    // default text size
    int textsize = 15;

    // text colors
    int darkTextColor = Color.rgb(40, 40, 40);
    int lightTextColor = Color.rgb(200,200,200);

    // background colors
    int darkBackgroundColor = Color.rgb(40, 40, 40);
    /**
     * Sunlight mode pairs the dark text colour with the light background; normal mode pairs the
     * light text colour with the dark background.
     */
    int lightBackgroundColor = Color.rgb(255, 255, 240);

    // version of the installed app
    String versionName = "";

    /**
     * Creates an empty name + ".txt" in the TextViewer folder, stores its path as filepath,
     * empties the working copy, loads that empty text, stores the file name as currfilename and
     * opens EditActivity. For example, "notes" gives TextViewer/notes.txt and currfilename
     * "notes.txt". createNewFile leaves an existing file of that name untouched. Every exception
     * is swallowed, so if any step throws, nothing after it runs and no message is shown.
     */
    public void createTextFile(String name){
        try{
            File newFile = new File(Environment.getExternalStorageDirectory().toString() + "/TextViewer", name + ".txt");
            newFile.createNewFile();
            File textFile = new File(android.os.Environment.getExternalStorageDirectory().toString() + "/.textviewer/current_text_file");

            // put the filepath in sharedpreferences
            prefsEditor.putString("filepath", newFile.getPath());
            prefsEditor.commit();

            // A non-append FileWriter truncates the working copy, so the previous document's text
            // is not carried over into the new one.
            FileWriter fileWriter = new FileWriter(textFile);
            fileWriter.write("");
            fileWriter.flush();
            fileWriter.close();

            // The read loop appends "\n" after every line, so loaded text always ends with a
            // newline even if the file did not. The just-emptied file yields "", which clears the
            // view.
            if(textFile.exists()){
                // read file and put all characters in string builder
                StringBuilder contentFromFile = new StringBuilder();
                String line = "";
                BufferedReader bufferedReader = new BufferedReader(new FileReader(textFile));
                while((line = bufferedReader.readLine())!=null){
                    contentFromFile.append(line);
                    contentFromFile.append("\n");
                }
                bufferedReader.close();
                mainText.setText(contentFromFile.toString());
                fileLoaded = true;
            }

            String fileName = newFile.getName();
            prefsEditor.putString("currfilename", fileName);
            prefsEditor.commit();

            // The inner try covers only addFlags; if that throws, the editor is still started
            // without the flag.
            Intent editIntent = new Intent(MainActivity.this, EditActivity.class);
            try{
                editIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }catch(Exception e){
            }
            startActivity(editIntent);

        }catch(Exception e){
        }
    }

    /**
     * The dialog is not cancelable, so only its two buttons close it. "Update" opens the app's
     * Play Store page through the store package only; if that app is absent, startActivity throws
     * and a long toast is shown instead.
     */
    public void showUpdateDialog(String version, String whatsnew){
        try{
            AlertDialog.Builder updateDialogBuilder = new AlertDialog.Builder(MainActivity.this);
            updateDialogBuilder.setTitle(getResources().getString(R.string.updateavailable));
            updateDialogBuilder.setMessage(getResources().getString(R.string.newversion) + " : " + version + "\n\n" + getResources().getString(R.string.whatsnew) + " : \n\n" + whatsnew);
            updateDialogBuilder.setCancelable(false);

            updateDialogBuilder.setPositiveButton(getResources().getString(R.string.update), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    storeIntent = new Intent(Intent.ACTION_VIEW);
                    storeIntent.setData(Uri.parse("market://details?id=" + "renvania.textviewer"));
                    storeIntent.setPackage("com.android.vending");
                    try {
                        startActivity(storeIntent);
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.playstorenotinstalled), Toast.LENGTH_LONG).show();
                    }
                    dialogInterface.cancel();
                }
            });
            updateDialogBuilder.setNegativeButton(getResources().getString(R.string.notnow), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            updateDialogBuilder.show();
        }catch(Exception e){
        }
    }

    /**
     * Inflates popupmenu1 afresh on each click and drops the rate item once the rated flag is set.
     * The flag is loaded from preferences in onCreate, so the item stays hidden across launches.
     */
    public void dotsClicked(View v){
        try{
            // setup the popup menu
            PopupMenu popup = new PopupMenu(MainActivity.this, v);
            getMenuInflater().inflate(R.menu.popupmenu1, popup.getMenu());

            try{
                // if user has already been sent to rate the app, don't show rate option
                if(rated)
                    popup.getMenu().removeItem(R.id.rateus);
            }catch(Exception e){
            }

            popup.show();
            // Setting the listener after show() still takes effect, because item clicks arrive
            // later on the same UI thread.
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // on item clicked
                    try{
                        if(menuItem.getItemId() == R.id.share){
                            // share the text file
                            shareTextFile();

                        }else if(menuItem.getItemId() == R.id.rateus){
                            storeIntent = new Intent(Intent.ACTION_VIEW);
                            storeIntent.setData(Uri.parse("market://details?id=" + "renvania.textviewer"));
                            storeIntent.setPackage("com.android.vending");
                            try {
                                startActivity(storeIntent);
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playstorenotinstalled), Toast.LENGTH_LONG).show();
                            }

                            // set rated flag to true
                            rated = true;
                            // rated is set and saved even when the store could not be opened, so
                            // the rate option is offered at most until it is chosen once.
                            prefsEditor.putBoolean("rateapp", rated);
                            prefsEditor.commit();

                        }else if(menuItem.getItemId() == R.id.about){
                            Intent aboutIntent = new Intent(MainActivity.this, About.class);
                            try{
                                aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            }catch(Exception e){
                            }
                            startActivity(aboutIntent);
                        }
                    }catch (Exception e){
                    }
                    // Returning false reports the click as unhandled.
                    return false;
                }
            });
        }catch(Exception e){
        }
    }


    /**
     * Opens the editor without touching the working copy or the stored path and name.
     */
    public void editClicked(View v){
        try{
            Intent editIntent = new Intent(MainActivity.this, EditActivity.class);
            try{
                editIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }catch(Exception e){
            }
            startActivity(editIntent);
        }catch(Exception e){
        }
    }


    /**
     * Copies the working copy to the fixed TextViewer/TextViewer_textfile.txt, overwriting the
     * copy from any earlier share, and offers it to a chooser as a file URI stream. If no working
     * copy exists yet, FileInputStream throws and the method silently does nothing.
     */
    public void shareTextFile(){
        try {
            // the current text file
            File textFile = new File(android.os.Environment.getExternalStorageDirectory().toString() + "/.textviewer/current_text_file");

            // create a temp file
            File tempFile = new File(android.os.Environment.getExternalStorageDirectory().toString() + "/TextViewer/" + "TextViewer_textfile.txt");

            // Copy the file to external directory via fileinputstream and fileoutputstream
            FileInputStream fileInputStream = new FileInputStream(textFile);
            FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
            byte[] buffer = new byte[1024];
            int amount = 0;
            // Writes only the number of bytes actually read, so a final partial chunk (for example
            // 300 of 1024 bytes) is not padded with stale buffer contents.
            while ((amount = fileInputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, amount);
            }
            fileInputStream.close();
            fileOutputStream.close();

            // send to application chooser
            // get uri of file
            Uri uri = Uri.fromFile(tempFile);
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/*");
            intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_text_file)));
        }catch(Exception e){
        }

    }

    /**
     * A worker thread downloads the store page with a 30-second timeout and reads the version from
     * the first softwareVersion div. It joins the recent-change divs with newlines, so divs "A",
     * "B" and "C" give "A\nB\nC". If the download fails or no version div exists (first() returns
     * null), version stays "" and no dialog appears. A failure while joining keeps the version but
     * leaves the change text partial.
     */
    public void checkForUpdate(){
        try{
            updateHandler = new Handler();
            new Thread(){
                @Override
                public void run(){
                    String version = "";
                    String whatsnew = "";
                    try {
                        // The page address can be overridden with the textviewer.store system
                        // property; otherwise the built-in store listing is used.
                        Document document = Jsoup.connect(System.getProperty("textviewer.store", "https://play.google.com/store/apps/details?id=renvania.textviewer&hl=en"))
                                .timeout(30000)
                                .userAgent("Mozilla/5.0")
                                .referrer("http://www.google.com")
                                .get();

                        // extract version number
                        Elements elements = document.select("div[itemprop=softwareVersion]");
                        version = elements.first().text().trim();

                        elements = document.select("div[class=recent-change]");
                        for (int i = 0; i < elements.size(); i++) {
                            whatsnew += elements.get(i).text().trim();
                            if (i != elements.size() - 1)
                                whatsnew += "\n";
                        }
                    }catch(Exception e){
                    }

                    // version is reassigned, so an anonymous class could not capture it; the
                    // values travel through the UpdateInfo constructor instead. Inside this body,
                    // version and changes resolve to UpdateInfo's fields.
                    updateHandler.post(new UpdateInfo(version, whatsnew){
                        @Override
                        public void run(){
                            try{
                                // The installed version is looked up on the UI thread. If the
                                // lookup fails, versionName stays "", so any non-empty scraped
                                // version counts as different.
                                PackageInfo pInfo = MainActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0);
                                versionName = pInfo.versionName;
                            }catch(Exception e){
                            }
                            // The dialog appears only for a non-empty scraped version that is not
                            // an exact string match of the installed one and does not contain
                            // "007". Since the match is by string, "1.2" and "1.2.0" count as
                            // different.
                            if(version != null && !version.equals(""))
                                if(!version.equals(versionName) && !version.contains("007"))
                                    showUpdateDialog(version, changes);
                        }
                    });
                }
            }.start();
        }catch(Exception e){
        }
    }

    /**
     * Asks for a file name in a dialog. An empty entry becomes "Text file " followed by the
     * current epoch milliseconds, so repeated blank entries get distinct names. The name is used
     * as typed, with ".txt" appended by createTextFile.
     */
    public void newClicked(View v){
        try{
            LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
            // Inflated with a null parent because the dialog supplies the container through
            // setView.
            LinearLayout newDialogView = (LinearLayout)inflater.inflate(R.layout.new_dialog_layout, null);
            final EditText nameEditText = newDialogView.findViewById(R.id.edit_text);

            AlertDialog.Builder newDialogBuilder = new AlertDialog.Builder(MainActivity.this);
            newDialogBuilder.setTitle(getResources().getString(R.string.new_));
            newDialogBuilder.setView(newDialogView);
            newDialogBuilder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // read the entered name
                            String name = nameEditText.getText().toString();
                            if(name.equals(""))
                                name = "Text file " + Long.toString(System.currentTimeMillis());

                            // create a text file with the given name, or current time if none was entered
                            createTextFile(name);

                            dialog.cancel();
                        }
                    });
            newDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // cancel button
                            dialog.cancel();
                        }
                    });

            newDialogBuilder.show();
        }catch(Exception e){
        }
    }

    /**
     * Handles only request 999 from openClicked with RESULT_OK; cancelled picks and other requests
     * are ignored. It stores the URI's path as filepath and streams the picked content into the
     * working copy. It then reloads mainText and stores the last segment of the URI path as
     * currfilename. A null intent shows a short toast; any exception shows a long one.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == 999 && resultCode == RESULT_OK) {
                if (data != null) {
                    // put the filepath in sharedpreferences
                    prefsEditor.putString("filepath", data.getData().getPath());
                    prefsEditor.commit();

                    // open an input stream on the uri
                    InputStream inputStream = getContentResolver().openInputStream(data.getData());

                    // open an output stream on your file
                    String path = android.os.Environment.getExternalStorageDirectory().toString() + "/.textviewer/current_text_file";
                    // Opened without append, so the previous working copy is overwritten; if the
                    // hidden folder is missing this throws, and the catch below shows the error
                    // toast.
                    FileOutputStream fileOutputStream = new FileOutputStream(path);

                    // define a buffer and write to the output stream
                    byte[] buffer = new byte[1024];
                    int amount = 0;

                    while ((amount = inputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, amount);
                    }
                    inputStream.close();
                    fileOutputStream.close();

                    File file = new File(android.os.Environment.getExternalStorageDirectory().toString() + "/.textviewer/current_text_file");
                    if(file.exists()){
                        // read file and put all characters in string builder
                        StringBuilder contentFromFile = new StringBuilder();
                        String line = "";
                        BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
                        while((line = bufferedReader.readLine())!=null){
                            contentFromFile.append(line);
                            contentFromFile.append("\n");
                        }
                        bufferedReader.close();
                        mainText.setText(contentFromFile.toString());
                        fileLoaded = true;
                    }

                    // currfilename is the last segment of the URI path, which for a content URI is
                    // whatever the provider put in its path.
                    Uri selectedFileUri = data.getData();
                    File selectedFile = new File(selectedFileUri.getPath());
                    String fileName = selectedFile.getName();
                    prefsEditor.putString("currfilename", fileName);
                    prefsEditor.commit();

                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.unable_to_open_file), Toast.LENGTH_SHORT).show();
                }
            }
        }catch(Exception e){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.unable_to_open_file_2), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Exits only on a second back press within 2000 ms. For example, a press at 0 s shows the
     * toast and a press at 1.5 s exits. A press at 2.5 s instead finds the flag reset by the
     * delayed runnable and shows the toast again. If showing the toast throws, back is handled
     * normally at once.
     */
    @Override
    public void onBackPressed(){
        try{
            if(backPressedOnce == false){
                backPressedOnce = true;
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressedOnce = false;
                    }
                }, 2000);
            }else{
                super.onBackPressed();
            }
        }catch(Exception e){
            super.onBackPressed();
        }
    }

    /**
     * Steps run in order: bind views, load preferences, apply size, colours and font, ensure the
     * storage folders, import any incoming view intent, build the hide runnables and start the
     * update check. The folders are created before the intent import because the import writes
     * into the hidden folder.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mainText = findViewById(R.id.main_text);
        textsizeButton = findViewById(R.id.textsize);
        textsizeMinusButton = findViewById(R.id.textsize_minus);
        textsizePlusButton = findViewById(R.id.textsize_plus);
        textstyleButton = findViewById(R.id.textstyle);
        textstyleBoldButton = findViewById(R.id.textstyle_bold);
        textstyleItalicButton = findViewById(R.id.textstyle_italic);
        textstyleNormalButton = findViewById(R.id.textstyle_normal);
        rootLayout = findViewById(R.id.root);


        // get the shared preferences
        try{
            prefs = getApplicationContext().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();
            // These defaults match the field initialisers, so an empty or unreadable preferences
            // file gives size 15, normal colours, rate option shown and the regular font.
            textsize = prefs.getInt("textsize", 15);
            sunlight = prefs.getBoolean("sunlight", false);
            rated = prefs.getBoolean("rateapp", false);
            textstyle = prefs.getInt("textstyle", 3);
        }catch(Exception e){
        }

        // set the user's preferences to the UI
        try{
            // set the saved text size to main text
            mainText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textsize);

            // change text color
            if(sunlight){
                mainText.setTextColor(darkTextColor);
                rootLayout.setBackgroundColor(lightBackgroundColor);
            }else{
                mainText.setTextColor(lightTextColor);
                rootLayout.setBackgroundColor(darkBackgroundColor);
            }

            // set the saved text style
            if(textstyle == 1) {
                // Only 1 and 2 select bold and italic; any other stored value, including a corrupt
                // one, falls back to the regular font.
                Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/ubuntu_b.ttf");
                mainText.setTypeface(custom_font);
            }else if(textstyle == 2){
                Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/ubuntu_ri.ttf");
                mainText.setTypeface(custom_font);
            }else{
                Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/ubuntu_r.ttf");
                mainText.setTypeface(custom_font);
            }
        }catch(Exception e){
        }

        try{
            // mkdirs does nothing when the folder already exists, and its result is ignored; a
            // failure here surfaces later when writing the working copy.
            File hiddenFolder = new File(android.os.Environment.getExternalStorageDirectory().toString() + "/.textviewer");
            hiddenFolder.mkdirs();

            File textViewerFolder = new File(android.os.Environment.getExternalStorageDirectory().toString() + "/TextViewer");
            textViewerFolder.mkdirs();

        }catch(Exception e){
        }

        // check if the activity was started due to an intent or not
        try{
            // An incoming view intent replaces the working copy the same way a pick does in
            // onActivityResult. The block is skipped while intentHandled is true; a recreated
            // screen reads it here, as onRestoreInstanceState only runs after onCreate.
            if(savedInstanceState != null)
                intentHandled = savedInstanceState.getBoolean("intenthandled", false);
            if(getIntent().getData()!=null && !intentHandled){
                final Uri uri = getIntent().getData();

                // put the filepath in sharedpreferences
                prefsEditor.putString("filepath", uri.getPath());
                prefsEditor.commit();

                // open an input stream on the uri
                InputStream inputStream = getContentResolver().openInputStream(uri);

                // open an output stream on your file
                String path = android.os.Environment.getExternalStorageDirectory().toString() + "/.textviewer/current_text_file";
                FileOutputStream fileOutputStream = new FileOutputStream(path);

                // define a buffer and write to the output stream
                byte[] buffer = new byte[1024];
                int amount = 0;

                while ((amount = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, amount);
                }
                inputStream.close();
                fileOutputStream.close();


                File file = new File(android.os.Environment.getExternalStorageDirectory().toString() + "/.textviewer/current_text_file");
                if(file.exists()){
                    // read file and put all characters in string builder
                    StringBuilder contentFromFile = new StringBuilder();
                    String line = "";
                    BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
                    while((line = bufferedReader.readLine())!=null){
                        contentFromFile.append(line);
                        contentFromFile.append("\n");
                    }
                    bufferedReader.close();
                    mainText.setText(contentFromFile.toString());
                    fileLoaded = true;
                }

                File selectedFile = new File(uri.getPath());
                String fileName = selectedFile.getName();
                prefsEditor.putString("currfilename", fileName);
                prefsEditor.commit();
                // Set only after the copy and the name record have both succeeded, so an import
                // that throws leaves the flag false and is tried again if the screen is recreated.
                intentHandled = true;

            }
        }catch(Exception e){
        }

        // runnable inorder to hide the text size buttons after a delay
        textsizeHandler = new Handler();
        // Posted by textsizeClicked and textsizeChanged; it only hides views and never touches the
        // saved size.
        hideTextsizeRunnable = new Runnable() {
            @Override
            public void run() {
                // hide the buttons
                textsizePlusButton.setVisibility(View.GONE);
                textsizeMinusButton.setVisibility(View.GONE);
            }
        };

        // runnable inorder to hide the text style buttons after a delay
        textstyleHandler = new Handler();
        // Posted by textstyleClicked and textstyleChanged; it only hides the three style buttons.
        hideTextstyleRunnable = new Runnable() {
            @Override
            public void run() {
                // hide the buttons
                textstyleBoldButton.setVisibility(View.GONE);
                textstyleItalicButton.setVisibility(View.GONE);
                textstyleNormalButton.setVisibility(View.GONE);
            }
        };

        // check for app update
        checkForUpdate();
    }

    /**
     * Runs after onCreate, which has already used the saved flag to decide whether to import the
     * intent. This keeps the field in step for the next save.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);

        // restore the value of intenthandled
        try{
            intentHandled = savedInstanceState.getBoolean("intenthandled", false);
        }catch(Exception e){
        }
    }

    /**
     * Rereads the working copy on every resume, so its latest contents are shown whenever this
     * screen comes back. If the file is missing, mainText keeps whatever it already shows.
     */
    @Override
    public void onResume(){

        try{
            File textFile = new File(android.os.Environment.getExternalStorageDirectory().toString() + "/.textviewer/current_text_file");
            if(textFile.exists()){
                // read file and put all characters in string builder
                StringBuilder contentFromFile = new StringBuilder();
                String line = "";
                BufferedReader bufferedReader = new BufferedReader(new FileReader(textFile));
                while((line = bufferedReader.readLine())!=null){
                    contentFromFile.append(line);
                    contentFromFile.append("\n");
                }
                bufferedReader.close();
                mainText.setText(contentFromFile.toString());
                fileLoaded = true;
            }
        }catch(Exception e){
        }

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        // save the intenthandled flag
        try {
            // Written before super so that the flag is part of the bundle the system keeps.
            outState.putBoolean("intenthandled", intentHandled);
        }catch(Exception e){
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Asks the system for any text content; the choice comes back to onActivityResult under
     * request code 999. If no app can handle the request, the exception is swallowed and nothing
     * happens.
     */
    public void openClicked(View v){
        try{
            Intent openIntent = new Intent(Intent.ACTION_GET_CONTENT);
            openIntent.setType("text/*");
            startActivityForResult(openIntent, 999);
        }catch(Exception e){
        }
    }

    /**
     * Flips between the two colour pairs, shows a short toast naming the new mode and saves the
     * flag so onCreate restores it.
     */
    public void sunlightClicked(View v){
        try{
            // toggle flag
            sunlight = !sunlight;

            if(sunlight){
                Toast.makeText(getApplicationContext(), getString(R.string.sunlight_read_on), Toast.LENGTH_SHORT).show();
                mainText.setTextColor(darkTextColor);
                rootLayout.setBackgroundColor(lightBackgroundColor);
            }else{
                Toast.makeText(getApplicationContext(), getString(R.string.sunlight_read_off), Toast.LENGTH_SHORT).show();
                mainText.setTextColor(lightTextColor);
                rootLayout.setBackgroundColor(darkBackgroundColor);
            }

            prefsEditor.putBoolean("sunlight", sunlight);
            prefsEditor.commit();
        }catch(Exception e){
        }
    }

    /**
     * Steps the size by 1 sp and clamps it to 8..50. For example, at 8 a minus press gives 7,
     * which is raised back to 8; at 50 a plus press stays at 50. A view with another id changes
     * nothing, but the size is still saved and the hide timer restarted.
     */
    public void textsizeChanged(View v){
        try{
            int id = v.getId();
            if(id == R.id.textsize_minus){
                textsize--;

            }else if(id == R.id.textsize_plus){
                textsize++;
            }

            if(textsize < 8)
                textsize = 8;
            else if(textsize > 50)
                textsize = 50;

            mainText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textsize);

            // save the settings to shared preferences
            prefsEditor.putInt("textsize", textsize);
            prefsEditor.commit();

            // reset the timer to hide the buttons
            textsizeHandler.removeCallbacks(hideTextsizeRunnable);
            // Restarting the 1500 ms delay on every press keeps the buttons visible while the user
            // keeps adjusting.
            textsizeHandler.postDelayed(hideTextsizeRunnable, 1500);

        }catch(Exception e){
        }
    }

    /**
     * Shows the plus and minus buttons and starts, or restarts, the 1500 ms timer that hides them
     * again.
     */
    public void textsizeClicked(View v){
        try{
            // show the buttons
            textsizePlusButton.setVisibility(View.VISIBLE);
            textsizeMinusButton.setVisibility(View.VISIBLE);

            textsizeHandler.removeCallbacks(hideTextsizeRunnable);
            textsizeHandler.postDelayed(hideTextsizeRunnable, 1500);
        }catch(Exception e){
        }
    }

    // textstyle methods
    public void textstyleChanged(View v){
        // A view with an unknown id keeps the current style; the chosen font is loaded from assets
        // again on every press and saved under textstyle.
        try{
            int id = v.getId();
            if(id == R.id.textstyle_bold){
                textstyle = 1;
            }else if(id == R.id.textstyle_italic){
                textstyle = 2;
            }else if(id == R.id.textstyle_normal){
                textstyle = 3;
            }

            if(textstyle == 1) {
                Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/ubuntu_b.ttf");
                mainText.setTypeface(custom_font);
            }else if(textstyle == 2){
                Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/ubuntu_ri.ttf");
                mainText.setTypeface(custom_font);
            }else{
                Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/ubuntu_r.ttf");
                mainText.setTypeface(custom_font);
            }

            // save the settings to shared preferences
            prefsEditor.putInt("textstyle", textstyle);
            prefsEditor.commit();

            // reset the timer to hide the buttons
            textstyleHandler.removeCallbacks(hideTextstyleRunnable);
            textstyleHandler.postDelayed(hideTextstyleRunnable, 1500);

        }catch(Exception e){
        }
    }

    /**
     * Shows the three style buttons and starts, or restarts, the 1500 ms timer that hides them
     * again.
     */
    public void textstyleClicked(View v) {
        try{
            // show the buttons
            textstyleBoldButton.setVisibility(View.VISIBLE);
            textstyleItalicButton.setVisibility(View.VISIBLE);
            textstyleNormalButton.setVisibility(View.VISIBLE);

            textstyleHandler.removeCallbacks(hideTextstyleRunnable);
            textstyleHandler.postDelayed(hideTextstyleRunnable, 1500);
        }catch(Exception e){
        }
    }
}
