/*
 * Covers AuthenticatorActivity and Authenticator with the user and password that the server from
 * CloudRule accepts. login fills the form as a user would, checking that OK stays disabled until
 * both fields have text, then clicks it. The outcome arrives later, either as a finishing activity
 * or as a toast. The Authenticator calls that check a password run through
 * AndroidHost.offMainThread, while addAccount, updateCredentials and the wrong-type getAuthToken
 * are called directly.
 */
package de.pridevo.cloud.sync.auth;

import static org.junit.Assert.*;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import de.pridevo.CloudRule;
import de.pridevo.Await;
import de.pridevo.host.AndroidHost;
import de.pridevo.host.CloudServerStandIn;
import de.pridevo.ir.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Logging in against the cloud stand-in, and the authenticator as the account manager calls it. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public CloudRule cloud = new CloudRule();

    private CloudServerStandIn server;

    @Before
    public void setUp() {
        server = cloud.server;
    }

    private AuthenticatorActivity login(String user, String password) {
        // setup takes the activity through create, start and resume, so its views exist before
        // they are looked up.
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        Button ok = activity.findViewById(R.id.buttonOk);
        ((EditText) activity.findViewById(R.id.editTextUsername)).setText(user);
        // OK is enabled only once username and password are both filled, so its state is checked
        // after each field.
        assertFalse(ok.isEnabled());
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        assertTrue(ok.isEnabled());
        ok.performClick();
        return activity;
    }

    @Test
    public void loginAddsTheAccountForSync() throws Exception {
        AuthenticatorActivity activity = login(server.getUser(), server.getPassword());
        // isFinishing turns true once the activity has saved the account. Up to 30 seconds are
        // allowed for the exchange with the server.
        Await.until("account saved", activity::isFinishing, 30000);
        Account[] accounts = AccountManager.get(activity).getAccountsByType(AndroidHost.ACCOUNT_TYPE);
        assertEquals(1, accounts.length);
        assertEquals(server.getUser(), accounts[0].name);
        // The account stores the password itself and is set to sync automatically for the
        // provider's authority.
        assertEquals(server.getPassword(), AccountManager.get(activity).getPassword(accounts[0]));
        assertTrue(ContentResolver.getSyncAutomatically(accounts[0], AndroidHost.AUTHORITY));
    }

    @Test
    public void wrongPasswordAndNoConnectionAreTold() throws Exception {
        AuthenticatorActivity activity = login(server.getUser(), "falsch");
        Await.until("refusal", () -> "Benutzername oder Passwort ist falsch".equals(ShadowToast.getTextOfLatestToast()), 30000);
        // With the server stopped, the same click fails for lack of a connection. In both failure
        // cases the activity stays open and no account is added.
        server.stop();
        activity.findViewById(R.id.buttonOk).performClick();
        Await.until("no connection", () -> "Keine Verbindung zur Cloud".equals(ShadowToast.getTextOfLatestToast()), 30000);
        assertFalse(activity.isFinishing());
        assertEquals(0, AccountManager.get(activity).getAccountsByType(AndroidHost.ACCOUNT_TYPE).length);
    }

    @Test
    public void authenticatorAddConfirmTokenAndUpdate() throws Exception {
        Authenticator authenticator = new Authenticator(AndroidHost.app());
        // Without an existing account, addAccount returns an intent for AuthenticatorActivity
        // instead of creating anything.
        Intent add = authenticator.addAccount(null, AndroidHost.ACCOUNT_TYPE, AndroidHost.ACCOUNT_TYPE, null, null)
                .getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AuthenticatorActivity.class.getName(), add.getComponent().getClassName());

        // With one account present, another addAccount must throw UnsupportedOperationException.
        Account account = AndroidHost.addAccount(server.getUser(), server.getPassword());
        try {
            authenticator.addAccount(null, AndroidHost.ACCOUNT_TYPE, null, null, null);
            fail("only one account");
        } catch (UnsupportedOperationException expected) {
        }

        Bundle right = new Bundle();
        right.putString(AccountManager.KEY_PASSWORD, server.getPassword());
        // The right password gives KEY_BOOLEAN_RESULT true. A wrong one gives an intent that opens
        // the activity in confirm mode.
        assertTrue(AndroidHost.offMainThread(() -> authenticator.confirmCredentials(null, account, right))
                .getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        Bundle wrong = new Bundle();
        wrong.putString(AccountManager.KEY_PASSWORD, "falsch");
        Intent confirm = AndroidHost.offMainThread(() -> authenticator.confirmCredentials(null, account, wrong))
                .getParcelable(AccountManager.KEY_INTENT);
        assertTrue(confirm.getBooleanExtra(AuthenticatorActivity.PARAM_CONFIRMCREDENTIALS, false));

        // A token type other than the account type gives an error message instead of a token.
        assertNotNull(authenticator.getAuthToken(null, account, "other", null).getString(AccountManager.KEY_ERROR_MESSAGE));
        // The token returned is the stored password. After the password is changed to one the
        // server refuses, no token comes back, only an intent to log in again.
        assertEquals(server.getPassword(), AndroidHost.offMainThread(() -> authenticator.getAuthToken(null, account,
                AndroidHost.ACCOUNT_TYPE, null)).getString(AccountManager.KEY_AUTHTOKEN));
        AccountManager.get(AndroidHost.app()).setPassword(account, "alt");
        Bundle token = AndroidHost.offMainThread(() -> authenticator.getAuthToken(null, account, AndroidHost.ACCOUNT_TYPE, null));
        assertNull(token.getString(AccountManager.KEY_AUTHTOKEN));
        assertNotNull(token.getParcelable(AccountManager.KEY_INTENT));

        // updateCredentials opens the activity for the same user with confirm mode off.
        Intent update = authenticator.updateCredentials(null, account, AndroidHost.ACCOUNT_TYPE, null)
                .getParcelable(AccountManager.KEY_INTENT);
        assertEquals(server.getUser(), update.getStringExtra(AuthenticatorActivity.PARAM_USERNAME));
        assertFalse(update.getBooleanExtra(AuthenticatorActivity.PARAM_CONFIRMCREDENTIALS, true));
    }
}
