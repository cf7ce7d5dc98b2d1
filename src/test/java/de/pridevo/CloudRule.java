package de.pridevo;

import android.accounts.Account;

import de.pridevo.host.AndroidHost;
import de.pridevo.host.CloudServerStandIn;

import org.junit.rules.ExternalResource;

/** A fresh app with its server setting pointed at a running cloud stand-in. */
public class CloudRule extends ExternalResource {

    public CloudServerStandIn server;

    @Override
    protected void before() throws Throwable {
        AppStatics.reset();
        server = CloudServerStandIn.start();
        AndroidHost.useServer(server);
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** The stand-in's user, logged in. */
    public Account account() {
        return AndroidHost.addAccount(server.getUser(), server.getPassword());
    }
}
