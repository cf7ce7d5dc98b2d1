/*
 * Hosts SigningFragment, giving it the intent extras, including the "signing" entry, as arguments.
 * The fragment's callbacks end the activity with RESULT_OK: a saved signing comes back under
 * EXTRA_SIGNING, and a deletion comes back as an empty string.
 */
package de.pridevo.ir;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SigningActivity extends AppCompatActivity implements
        SigningFragment.SigningCallback {

    public static final String EXTRA_SIGNING = "signing";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signing);
        Bundle extras = getIntent().getExtras();
        // Without extras an empty bundle is used, so the fragment still gets arguments.
        if (null == extras)
            extras = new Bundle();

        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, which a new replace would discard.
        if (savedInstanceState == null) {
            // EXTRA_SIGNING is "signing", so this writes the value back under the same key; a
            // missing extra stays null.
            extras.putString("signing", extras.getString(EXTRA_SIGNING));

            SigningFragment signingFragment = new SigningFragment();
            signingFragment.setArguments(extras);

            getSupportFragmentManager().beginTransaction().replace(R.id.frameContent, signingFragment).commit();
        }

    }

    @Override
    public void onSigningSaved(String signing) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_SIGNING, signing);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onSigningDeleted() {
        Intent resultIntent = new Intent();
        // An empty string tells the caller the signing was deleted, as opposed to a new one.
        resultIntent.putExtra(EXTRA_SIGNING, "");
        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
