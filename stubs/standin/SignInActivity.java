// Stand-in for Google Sign-In's account picker (play-services-auth, not served here): a plain
// screen asking for a display name and an e-mail; "Sign in" returns RESULT_OK with both as
// extras, which Auth.GoogleSignInApi.getSignInResultFromIntent turns into a GoogleSignInResult.
package standin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SignInActivity extends Activity {
    public static final String EXTRA_NAME = "standin.signin.name";
    public static final String EXTRA_EMAIL = "standin.signin.email";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 48, 48, 48);
        TextView title = new TextView(this);
        title.setText("Sign in");
        final EditText name = new EditText(this);
        name.setHint("Display name");
        final EditText email = new EditText(this);
        email.setHint("E-mail");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Button ok = new Button(this);
        ok.setText("Sign in");
        ok.setOnClickListener(v -> {
            // Any non-empty e-mail is accepted and returned with no account check, unlike Google
            // Sign-In, which returns only an authenticated Google account.
            if (email.getText().toString().trim().isEmpty()) {
                email.setError("Enter an e-mail");
                return;
            }
            setResult(RESULT_OK, new Intent()
                    .putExtra(EXTRA_NAME, name.getText().toString().trim())
                    .putExtra(EXTRA_EMAIL, email.getText().toString().trim()));
            finish();
        });
        layout.addView(title);
        layout.addView(name);
        layout.addView(email);
        layout.addView(ok);
        setContentView(layout);
    }
}
