package renvania.textviewer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * About screen, opened from the main screen's menu: it shows the app's name.
 */
public class About extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
