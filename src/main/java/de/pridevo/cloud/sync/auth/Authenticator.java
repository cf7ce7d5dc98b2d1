/*
 * Connects the app's cloud account to the Android account framework and allows at most one account
 * of its type. Interactive steps are handed to AuthenticatorActivity through an Intent placed in
 * the result Bundle. Token requests are answered with the stored password after it has been
 * checked against the server. confirmAccountOnline is the shared check, also used by the login
 * screen: it sends the summary request with the given credentials and blocks until Volley answers.
 * A 401 reply means the credentials are wrong, and any other failure is reported as
 * NetworkErrorException.
 */
package de.pridevo.cloud.sync.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;

import de.pridevo.cloud.datasource.webservice.PridevoCloudApi;
import de.pridevo.ir.R;

import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class Authenticator extends AbstractAccountAuthenticator {

    public static final String ACCOUNT_TYPE = "cloud.pridevo.de";

    private static final String TAG = Authenticator.class.getName();

    private Context context;

    public Authenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options)
            throws NetworkErrorException {
        AccountManager accountManager = AccountManager.get(context);
        // An existing account of this type makes addAccount throw, so the login screen is offered
        // only while no account exists.
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        if (accounts != null && accounts.length > 0) {
            throw new UnsupportedOperationException();
        } else {
            Intent intent = new Intent(context, AuthenticatorActivity.class);
            // Uses the same key as AuthenticatorActivity.PARAM_AUTHTOKEN_TYPE, so the activity can
            // later decide whether its result includes a token.
            intent.putExtra("authtokenType", authTokenType);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

            Bundle bundle = new Bundle();
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                                     Bundle options) throws NetworkErrorException {
        // When options carry no password, the online check is skipped and the user is sent to the
        // login screen in confirm mode.
        String password = options != null ? options.getString(AccountManager.KEY_PASSWORD) : null;
        if (password != null && confirmAccountOnline(context, account.name, password)) {
            Bundle bundle = new Bundle();
            bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
            return bundle;
        } else {
            Intent intent = new Intent(context, AuthenticatorActivity.class);
            intent.putExtra(AuthenticatorActivity.PARAM_USERNAME, account.name);
            intent.putExtra(AuthenticatorActivity.PARAM_CONFIRMCREDENTIALS, true);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

            Bundle bundle = new Bundle();
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) throws NetworkErrorException {
        Log.i(TAG, "getAuthToke: " + account.name);
        if (!authTokenType.equals(ACCOUNT_TYPE)) {    //nur der eigene Token-Typ wird unterstützt
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }

        AccountManager am = AccountManager.get(context);

        // Because the stored password is the token, each call costs a blocking round trip to the
        // server. A null or rejected password leads to the login screen rather than to an error
        // result.
        String password = am.getPassword(account); //das Passwort wird als Token verwendet
        if (password != null && confirmAccountOnline(context, account.name, password)) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
            result.putString(AccountManager.KEY_AUTHTOKEN, password);
            return result;
        }

        Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.putExtra(AuthenticatorActivity.PARAM_USERNAME, account.name);
        intent.putExtra(AuthenticatorActivity.PARAM_AUTHTOKEN_TYPE, authTokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    public static boolean confirmAccountOnline(Context context, String username, String password) throws NetworkErrorException {
        // Builds a separate API object for exactly these credentials, so the check does not depend
        // on any stored account.
        PridevoCloudApi ecloud = new PridevoCloudApi(context, username, password);
        RequestFuture<JSONObject> future = RequestFuture.newFuture();

        Request<JSONObject> request = ecloud.getSummaryGetRequest(future, future);
        // The future serves as both the success and the error listener, so get() either returns
        // the response or throws ExecutionException carrying the VolleyError.
        ecloud.getRequestQueueGlobal().add(request);

        try {
            // get() blocks the calling thread until Volley delivers the result, so callers run
            // this off the main thread, as the login screen does from an AsyncTask.
            future.get(); //wir verwerden die Antwort nicht, wir brauchen lediglich die Antwort bzw. deren Status
            return true;
        } catch (ExecutionException e) {
            Throwable t = e.getCause();
            if (t instanceof VolleyError) {
                VolleyError ve = (VolleyError) t;
                // Only HTTP 401 counts as wrong credentials. A missing response, a timeout or
                // another status such as 500 ends in the NetworkErrorException below.
                if (ve.networkResponse != null && ve.networkResponse.statusCode == 401) {   //statuscode 401= invalid Account
                    return false;
                }
            }

            throw new NetworkErrorException();

        } catch (Exception e) {
            // Reached for other exceptions from get(), such as an interrupt. The
            // NetworkErrorException thrown in the ExecutionException block does not land here,
            // because a catch clause does not catch exceptions thrown by its sibling clauses.
            Log.e(TAG, "confirmAccountOnline", e);
            throw new NetworkErrorException();
        }

    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // Returns the app name as the label for every token type.
        return context.getString(R.string.app_name);
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                              String[] features) throws NetworkErrorException {
        Bundle result = new Bundle();
        // No features are supported, so every feature query is answered with false.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                    String authTokenType, Bundle options) throws NetworkErrorException {
        // Opens the login screen prefilled with the account name in non-confirm mode, so a
        // successful check there runs the add-account branch of processSave.
        Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.putExtra(AuthenticatorActivity.PARAM_USERNAME, account.name);
        intent.putExtra(AuthenticatorActivity.PARAM_AUTHTOKEN_TYPE, authTokenType);
        intent.putExtra(AuthenticatorActivity.PARAM_CONFIRMCREDENTIALS, false);

        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

}
