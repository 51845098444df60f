/*
 * Runs GaldrClient against GaldrServer, a LoopbackPeer that accepts the client's TLS connection on
 * a fresh loopback socket for each test. A dynamic proxy acts as the delegate and records each
 * call by method name, so a test can check what the client handed on. One test reads a user's
 * account back as an Account model. The other has the server call the client, then checks that the
 * delegate got a ContactRequest and that its answer went back to the server.
 */
package com.renvevex.libballyhooj.client;

import static com.renvevex.libballyhooj.comm.LoopbackPeer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.libballyhooj.client.models.LicenseType;
import com.renvevex.libballyhooj.comm.LoopbackPeer;
import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.comm.models.Response;
import com.renvevex.libballyhooj.exceptions.BallyhooException;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * GaldrClient against a Galdr peer on loopback: a call answered with a model, and a call from the
 * server handed to the delegate.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GaldrClientTest {

    /**
     * A class rule, so one certificate and one trusting default SSLContext cover every test in the
     * class; listen() binds port 0, which gives each test a free port.
     */
    @ClassRule
    public static final LoopbackPeer.Tls TLS = new LoopbackPeer.Tls();

    private ServerSocket socket;
    private GaldrServer server;
    private GaldrClient client;
    /**
     * Maps a method name to the arguments of the latest delegate call with that name; a second
     * call of the same method replaces the first.
     */
    private final Map<String, Object[]> delegateCalls = new HashMap<>();

    static class GaldrServer extends LoopbackPeer {
        GaldrServer(ServerSocket socket) { super(socket); }

        /**
         * Answers connPing with true; the contact-request test uses it only to get the connection
         * open before the server calls the client.
         */
        private boolean remoteConnPing(Request request) { return true; }

        /**
         * Rejects any token but auth-1 with a 401 BallyhooException; otherwise returns the account
         * as nested maps keyed by wire names, which the client is expected to turn into an
         * Account.
         */
        private HashMap<String, Object> remoteUserGetInfo(Request request, String authToken) throws Exception {
            if (!authToken.equals("auth-1")) throw new BallyhooException(401);
            HashMap<String, Object> avatar = new HashMap<>();
            avatar.put("url", "https://x/ann.png");
            // Seconds since the epoch: the test expects a Date of 1_700_000_000 × 1000 =
            // 1_700_000_000_000 ms.
            avatar.put("timestamp", 1_700_000_000);
            HashMap<String, Object> oauth2 = new HashMap<>();
            oauth2.put("logout_url", "https://sso/logout");
            oauth2.put("provider", "sso");
            oauth2.put("account_url", "https://sso/me");
            HashMap<String, Object> account = new HashMap<>();
            account.put("id", 7);
            account.put("name", "Ann");
            account.put("avatar", avatar);
            account.put("available", true);
            // The test expects oauth2 to read as OAUTH_2, and license_type team as
            // LicenseType.TEAM.
            account.put("auth_type", "oauth2");
            account.put("oauth2", oauth2);
            account.put("license_type", "team");
            return account;
        }
    }

    @Before
    public void start() throws IOException {
        socket = TLS.listen();
        server = new GaldrServer(socket);
        // Accepting runs on a background daemon thread, so setup can go on to build the client.
        server.acceptInBackground();
        client = new GaldrClient(LoopbackPeer.config(socket));
        // Each delegate call is recorded; a method that returns boolean gets true, which is the
        // answer the server sees in the contact-request test, and other methods get null.
        client.setDelegate((GaldrClientDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{GaldrClientDelegate.class}, (proxy, method, args) -> {
                    delegateCalls.put(method.getName(), args);
                    return method.getReturnType() == boolean.class ? true : null;
                }));
    }

    @After
    public void stop() throws IOException {
        // Stops both ends, then closes the listening socket.
        client.stop();
        server.stop();
        socket.close();
    }

    @Test
    public void userGetInfoResolvesWithTheAccount() {
        // await pumps the main looper until the Deferred settles, so this cast fails if the call
        // was rejected with an exception instead.
        Account account = (Account) await(client.userGetInfo("auth-1"));

        assertEquals(7, account.getId());
        assertEquals("Ann", account.getName());
        assertEquals("https://x/ann.png", account.getAvatar().getUrl());
        assertEquals(new Date(1_700_000_000_000L), account.getAvatar().getTimestamp());
        assertTrue(account.isAvailable());
        assertEquals(Account.AuthType.OAUTH_2, account.getAuthType());
        assertEquals("sso", account.getOauth2().getProvider());
        assertEquals(LicenseType.TEAM, account.getLicenseType());
        // Connecting is expected to have told the delegate through onGaldrClientConnected.
        assertTrue(delegateCalls.containsKey("onGaldrClientConnected"));
    }

    @Test
    public void contactRequestAddedReachesTheDelegate() {
        // Gets the client's connection open and accepted, so the server has a connection to call
        // the client over.
        await(client.connPing());
        HashMap<String, Object> request = new HashMap<>();
        request.put("id", 12);
        request.put("name", "Bob");
        request.put("direction", "incoming");
        // There is no avatar key, so the test expects an empty avatar URL; sent_at in seconds
        // becomes 1_600_000_000_000 ms.
        request.put("sent_at", 1_600_000_000);

        Object answer = await(server.call("contact_request_added", "user-1", request));

        // The true returned by the delegate proxy comes back to the server as the call's response.
        assertEquals(true, ((Response<?>) answer).getResponse());
        Object[] args = delegateCalls.get("clientContactRequestAdded");
        assertEquals("user-1", args[0]);
        ContactRequest added = (ContactRequest) args[1];
        assertEquals(12, added.getId());
        assertEquals("Bob", added.getName());
        assertEquals("incoming", added.getDirection());
        assertEquals(new Date(1_600_000_000_000L), added.getSentAt());
        assertEquals("", added.getAvatarUrl());
    }
}
