/*
 * Login screen for the cloud account, started by Authenticator to add an account, confirm
 * credentials or update them. Extras from the starting Intent prefill the fields and choose the
 * mode, and the OK button is enabled only while both fields are non-empty. Pressing OK runs
 * ConnectionCheck, which checks the credentials online on a background thread and, on success,
 * calls processSave on the main thread. processSave either creates and enables a new account or
 * sets a new password on the existing one, records the result for the account framework, and
 * finishes the activity.
 */
package de.pridevo.cloud.sync.auth;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import de.pridevo.cloud.gcm.GCMNotification;
import de.pridevo.ir.R;

public class AuthenticatorActivity extends AccountAuthenticatorActivity implements View.OnClickListener, TextWatcher {

    public final static String PARAM_USERNAME = "username";
    public final static String PARAM_PASSWORD = "password";
    public final static String PARAM_AUTHTOKEN_TYPE = "authtokenType";
    public final static String PARAM_CONFIRMCREDENTIALS = "confirmCredentials";

    private final static String TAG = AuthenticatorActivity.class.getName();

    private Button buttonOk;
    private EditText editTextUsername;
    private EditText editTextPassword;

    /**
     * True when the activity was started to confirm credentials of an existing account; only then
     * does processSave set a password instead of adding an account.
     */
    private Boolean confirmCredentials = false;
    /**
     * The requested token type from the starting Intent. It stays null when the caller passed
     * none, and then no token is put into the result.
     */
    private String authTokenType;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.authenticator_activity);

        buttonOk = (Button) findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(this);
        findViewById(R.id.buttonCancel).setOnClickListener(this);
        editTextUsername = (EditText) findViewById(R.id.editTextUsername);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        final Intent intent = getIntent();

        editTextUsername.setText(intent.getStringExtra(PARAM_USERNAME));
        editTextPassword.setText(intent.getStringExtra(PARAM_PASSWORD));
        // Checked after the prefill, because the listeners are attached only below.
        buttonOk.setEnabled(isFormFilled());
        confirmCredentials = intent.getBooleanExtra(PARAM_CONFIRMCREDENTIALS, false);
        authTokenType = intent.getStringExtra(PARAM_AUTHTOKEN_TYPE);

        editTextUsername.addTextChangedListener(this);
        editTextPassword.addTextChangedListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonOk) {
            String username = editTextUsername.getText().toString();
            String password = editTextPassword.getText().toString();
            // A new task is created for each click because an AsyncTask instance can run only
            // once. The non-cancelable progress dialog blocks a second check while one is running.
            new ConnectionCheck(this, username, password).execute();

        } else if (v.getId() == R.id.buttonCancel) {
            // Finishing without a recorded result lets AccountAuthenticatorActivity report the
            // request to the waiting caller as canceled.
            finish();
        }
    }

    private class ConnectionCheck extends AsyncTask<Void, Void, Integer> {
        private Context context;
        private String username;
        private String password;
        private ProgressDialog dialog;

        public static final int ACCOUNT_OK = 0;
        public static final int ACCOUNT_ERROR = 1;
        public static final int INTERNET_ERROR = 2;

        public ConnectionCheck(Context context, String username, String password) {
            this.context = context;
            this.username = username;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(AuthenticatorActivity.this);
            dialog.setTitle(R.string.app_name);
            dialog.setMessage(getString(R.string.progress_description));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);

            dialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // Runs on the background thread because confirmAccountOnline blocks until the
                // network reply arrives.
                if (Authenticator.confirmAccountOnline(context, username, password)) {
                    return ACCOUNT_OK;
                } else {
                    return ACCOUNT_ERROR;
                }
            } catch (Exception e) {
                return INTERNET_ERROR;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread, so it can dismiss the dialog, show toasts and
            // let processSave read the views.
            dialog.dismiss();

            if (result == ACCOUNT_OK) {
                processSave(); //Passwort stimmt, Anmeldedaten speichern
            } else if (result == ACCOUNT_ERROR) {   //Passwort ungültig
                Toast.makeText(AuthenticatorActivity.this, R.string.account_invalid, Toast.LENGTH_LONG).show();
            } else { //Internetverbindung nicht verfügbar
                Toast.makeText(AuthenticatorActivity.this, R.string.account_internet, Toast.LENGTH_LONG).show();
            }
        }

    }

    private void processSave() {
        String username = editTextUsername.getText().toString();
        String password = editTextPassword.getText().toString();

        final AccountManager am = AccountManager.get(this);
        final Account account = new Account(username, Authenticator.ACCOUNT_TYPE);

        String accountType;

        if (!confirmCredentials) {
            // The password is stored as the account password, which Authenticator.getAuthToken
            // later returns as the token.
            am.addAccountExplicitly(account, password, null);
            // Marks the account syncable for the provider authority and turns on automatic sync,
            // so that sync can run for the account without further user action.
            ContentResolver.setIsSyncable(account, "de.pridevo.cloud.provider", 1);
            ContentResolver.setSyncAutomatically(account, "de.pridevo.cloud.provider", true);

            final Intent intent = new Intent();
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, username);
            accountType = Authenticator.ACCOUNT_TYPE;
            intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);

            // The password is returned as the token only when the caller asked for this app's
            // token type, matching the check in Authenticator.getAuthToken.
            if (authTokenType != null
                    && authTokenType.equals(Authenticator.ACCOUNT_TYPE)) {
                intent.putExtra(AccountManager.KEY_AUTHTOKEN, password);
            }

            final GCMNotification gcmNotification = new GCMNotification(this);
            gcmNotification.reset();

            // AccountAuthenticatorActivity passes these extras to the waiting
            // AccountAuthenticatorResponse when finish() is called.
            this.setAccountAuthenticatorResult(intent.getExtras());
            this.setResult(RESULT_OK, intent);
            finish();
        } else { //Account bereits vorhanden, nun ein neues Passwort vergeben
            // The account object is built from the entered username, so this targets the existing
            // account only when that username matches its name.
            am.setPassword(account, password);

            Intent intent = new Intent();
            intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, true);

            this.setAccountAuthenticatorResult(intent.getExtras());
            this.setResult(RESULT_OK, intent);

            // Requests a sync right away, with empty extras, so that one runs with the updated
            // password.
            ContentResolver.requestSync(account, "de.pridevo.cloud.provider", new Bundle());

            finish();
        }

    }

    private boolean isFormFilled() {
        String username = editTextUsername.getText().toString();
        String password = editTextPassword.getText().toString();

        // Both fields must be non-empty. A field holding only spaces counts as filled, because
        // nothing is trimmed.
        if (username == null || username.isEmpty() || password == null
                || password.isEmpty()) {
            return false;
        }

        return true;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Checks again after every edit of either field, so the OK button state follows the form.
        buttonOk.setEnabled(isFormFilled());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

}
