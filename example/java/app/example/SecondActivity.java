/*
 * Second screen with a single text view, resumed and stopped by the run driver to make a change of
 * screen.
 */
package app.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** The host app's second screen. */
public class SecondActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView done = new TextView(this);
        done.setText("Thank you");
        setContentView(done);
    }
}
