/*
 * Lets the user edit a text file and write it back. onCreate reads the text size, sunlight mode,
 * font choice and target path from the "mysettings" preferences, styles the editor to match, and
 * loads the text from a working copy in the hidden .textviewer folder, keeping it as originalText.
 * cancelClicked and onBackPressed compare the editor with originalText and ask before discarding
 * edits. saveClicked writes the editor to filePath, or into the TextViewer folder if that throws,
 * then copies the saved file over the working copy and closes the activity.
 */
package renvania.textviewer;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;

public class EditActivity extends AppCompatActivity
{
	LinearLayout rootLayout;
	EditText editText;
	TextView fileNameText;
	TextView filePathText;
	SharedPreferences preferences;
	SharedPreferences.Editor preferencesEditor;
	boolean sunlightMode=false;
	/**
	 * Values 1 and 2 pick other font assets in onCreate; any other value, including this default
	 * of 3, uses ubuntu_r.ttf.
	 */
	int textStyle=3;
	int textSize=15;
	/**
	 * Normal mode pairs lightTextColor with darkBackgroundColor; sunlight mode pairs darkTextColor
	 * with sunlightBackgroundColor.
	 */
	int lightTextColor= Color.rgb(200,200,200);
	int darkTextColor= Color.rgb(40,40,40);
	int darkBackgroundColor= Color.rgb(40,40,40);
    int sunlightBackgroundColor = Color.rgb(255, 255, 240);
    /**
     * Baseline for the unsaved-changes check. It stays empty if no working copy was loaded, so any
     * typed text then counts as a change.
     */
    String originalText = "";
    /**
     * Target of the first write in saveClicked, read from preferences in onCreate.
     */
    String filePath="";

	public void cancelClicked(View view) 
    {
        try 
        {
            // An exact string comparison. After a load, the editor holds exactly originalText, so
            // simply opening and leaving closes without a prompt.
            if(!editText.getText().toString().equals(originalText))
            {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.discard_changes));
                builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // "Yes" closes the activity and drops the edits. The negative button below
                        // only dismisses the dialog and leaves the editor as it is.
                        dialog.cancel();
                        EditActivity.this.finish();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
            else
            {
                finish();
            }
        }
        catch(Exception e)
        {
            
        }    
    }
    
    /**
     * Repeats cancelClicked's check. super.onBackPressed is not called, so the activity closes
     * only through finish here or the dialog's "Yes".
     */
    @Override
    public void onBackPressed()
    {
        if(!editText.getText().toString().equals(originalText))
        {
            try 
            {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.discard_changes));
                builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                        EditActivity.this.finish();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
            catch(Exception e)
            {

            }
        }
        else
        {
            finish();
        }
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.activity_edit);
        editText = findViewById(R.id.edit_text);
        rootLayout = findViewById(R.id.root);
        
        // These reads share one try. If one throws, the later fields keep their declared defaults,
        // and preferences may stay null, which makes the label setup at the end throw into its own
        // catch.
        try
        {
            preferences = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
            preferencesEditor = preferences.edit();
            textSize = preferences.getInt("textsize", 15);
            sunlightMode = preferences.getBoolean("sunlight", false);
            textStyle = preferences.getInt("textstyle", 3);
            filePath = preferences.getString("filepath", Environment.getExternalStorageDirectory().toString() + "/TextViewer/current_text_file");
        }
        catch(Exception e)
        {
            
        } 
        
        try
        {
            // The stored size is taken in density-independent pixels, so 15 gives the same
            // physical size on any screen density.
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            if(sunlightMode)
            {
                editText.setTextColor(darkTextColor);
                rootLayout.setBackgroundColor(sunlightBackgroundColor);
            }
            else
            {
                editText.setTextColor(lightTextColor);
                rootLayout.setBackgroundColor(darkBackgroundColor);
            }
            // Fonts load from app assets. If an asset is missing, the exception skips the rest of
            // this block; the colours above are already applied by then.
            if(textStyle == 1)
            {               
                Typeface tface = Typeface.createFromAsset(getAssets(),"fonts/ubuntu_b.ttf");
                editText.setTypeface(tface);
            }
            else if(textStyle == 2)
            {               
                Typeface tface = Typeface.createFromAsset(getAssets(),"fonts/ubuntu_ri.ttf");
                editText.setTypeface(tface);
            }
            else
            {                
                Typeface tface = Typeface.createFromAsset(getAssets(),"fonts/ubuntu_r.ttf");
                editText.setTypeface(tface);
            }
        }
        catch(Exception e)
        {
            
        }  
        
        try
        {
            // Text is loaded from the fixed working copy, not from filePath, so the editor shows
            // whatever was last copied there.
            File  loadFile = new File(Environment.getExternalStorageDirectory().toString() + "/.textviewer/current_text_file");
            if(loadFile.exists())
            {
                StringBuilder text = new StringBuilder();
                BufferedReader br = new BufferedReader(new FileReader(loadFile));
                String line;
                while ((line = br.readLine()) != null) 
                {
                    // readLine strips line endings, so each line gets '\n' appended. A file
                    // "a\r\nb" becomes "a\nb\n", so the last line always ends with a newline.
                    text.append(line);
                    text.append('\n');
                }
                br.close();
                editText.setText(text.toString());
                // Set only after the whole file has been read. A read failure leaves originalText
                // empty.
                originalText = text.toString();
            }
        }
        catch(Exception e)
        {
            
        }  
        
        try
        {
            fileNameText = findViewById(R.id.file_name_txt);
            filePathText = findViewById(R.id.file_path_txt);
            // The labels show the stored file name and path as plain text, and are empty if the
            // keys are absent.
            fileNameText.setText(preferences.getString("currfilename",""));
            filePathText.setText(preferences.getString("filepath",""));
        }
        catch(Exception e)
        {

        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        try
        {
            // Zero for both animation resources turns off the transition animation when leaving
            // this screen.
            overridePendingTransition(0, 0);
        }
        catch(Exception e)
        {

        }
    }

    
    /**
     * Only passes through to the superclass, as do onResume, onSaveInstanceState and onStart
     * below.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {  
        super.onRestoreInstanceState(savedInstanceState);   
    } 
    
    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override
    public void onStart() 
    {
        super.onStart();
    }

    /**
     * On success the stored filePath is unchanged. Only the fallback path rewrites it.
     */
    public void saveClicked(View view)
    {
        try
        {
            File  outFile = new File(filePath);
            // FileWriter creates or truncates the target. A missing parent folder or no permission
            // throws here, which sends control to the fallback.
            FileWriter out = new FileWriter(outFile);
            out.write(editText.getText().toString());
            out.flush();
            out.close();
            Toast.makeText(getApplicationContext(), getString(R.string.saved)+" "+filePath, Toast.LENGTH_SHORT).show();
            File loadFile = new File(Environment.getExternalStorageDirectory().toString() + "/.textviewer/current_text_file");
            try
            {
                // Copies the saved file over the working copy in 1024-byte chunks, so onCreate
                // shows the saved text next time. read returns -1 at the end, which ends the loop
                // at "> 0".
                FileInputStream inStream = new FileInputStream(outFile);
                FileOutputStream outStream = new FileOutputStream(loadFile);
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inStream.read(buffer)) > 0)
                {
                    outStream.write(buffer, 0, length);
                }
                inStream.close();
                outStream.close();
            }
            catch(Exception e)
            {

            }
            // This is reached once the write succeeds, whether or not the copy did. An exception
            // in the write goes to the fallback below.
            EditActivity.this.finish();
        }
        catch (Exception e1)
        {
            // Saving to the stored path failed: fall back to the TextViewer folder
            try
            {
                // Falls back to the name "Text_file" when no current file name is stored.
                String fileName = preferences.getString("currfilename", "Text_file");
                // This fails too if the TextViewer folder does not exist. e2 swallows that, and
                // the activity stays open with no message.
                File  outFile = new File(Environment.getExternalStorageDirectory().toString() + "/TextViewer",fileName);
                FileWriter out = new FileWriter(outFile);
                out.write(editText.getText().toString());
                out.flush();
                out.close();
                // The toast names only the folder, since the file name is not appended.
                Toast.makeText(getApplicationContext(), getString(R.string.saved_in)+" "+Environment.getExternalStorageDirectory().toString() + "/TextViewer", Toast.LENGTH_SHORT).show();
                File loadFile = new File(Environment.getExternalStorageDirectory().toString() + "/.textviewer/current_text_file");
                try
                {
                    FileInputStream inStream = new FileInputStream(outFile);
                    FileOutputStream outStream = new FileOutputStream(loadFile);
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = inStream.read(buffer)) > 0)
                    {
                        outStream.write(buffer, 0, length);
                    }
                    inStream.close();
                    outStream.close();
                }
                catch(Exception e)
                {

                }
                // finish only asks for the activity to close. The method keeps running, so the
                // commit below still happens.
                EditActivity.this.finish();
                // Stores the fallback location as the new filePath, so the next edit session saves
                // straight there.
                preferencesEditor.putString("filepath",Environment.getExternalStorageDirectory().toString() + "/TextViewer/" + fileName);
                preferencesEditor.commit();
            }
            catch(Exception e2)
            {

            }
        }
    }
}
