/*
 * Builds one vertical screen in code: a title, a prefilled text field and a button. The field and
 * button stay in package-visible fields so the run driver can focus and tap them.
 */
package app.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The host app's first screen: a title, a card number field and a pay button. */
public class ExampleActivity extends Activity {
    Button payButton;
    EditText cardNumber;
    int clicks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Checkout");
        title.setTextSize(24);
        cardNumber = new EditText(this);
        cardNumber.setText("4111 1111 1111 1111");
        payButton = new Button(this);
        payButton.setText("Pay");
        // A click only increments the counter, so the driver can show whether its dispatched tap
        // reached the button.
        payButton.setOnClickListener(v -> clicks++);
        layout.addView(title);
        layout.addView(cardNumber);
        layout.addView(payButton);
        setContentView(layout);
    }
}
