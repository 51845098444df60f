package server;

import static com.renvevex.libballyhooj.comm.LoopbackPeer.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.renvevex.libballyhooj.client.GaldrClient;
import com.renvevex.libballyhooj.client.GaldrClientDelegate;
import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.libballyhooj.client.models.ContactRequestAction;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.GssSessionAuth;
import com.renvevex.libballyhooj.client.models.PaginatedResult;
import com.renvevex.libballyhooj.client.models.RequestInfo;
import com.renvevex.libballyhooj.comm.Client;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.exceptions.BallyhooException;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.libballyhooj.gss.GssClient;
import com.renvevex.libballyhooj.gss.GssClientDelegate;
import com.renvevex.libballyhooj.gss.models.Access;
import com.renvevex.libballyhooj.gss.models.GssSessionJoinResponse;
import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.StateOperation;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * The project's GaldrClient and GssClient against the stand-in servers: contact requests, a
 * refused password, and a video request that ends in a shared session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ServerTest {
    private static Server server;
    private static SSLContext previousDefault;
    private final List<Client> clients = new ArrayList<>();

    /** A signed-up, signed-in user, with what the server called on its client. */
    private static class Person {
        final String name;
        final List<Object[]> heard = new ArrayList<>();
        GaldrClient galdr;
        String auth;
        int id;

        Person(String name) { this.name = name; }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = Server.start("127.0.0.1", 0, 0, 0, Server.DATA);
        previousDefault = SSLContext.getDefault();
        SSLContext.setDefault(server.tls().trustingContext());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        SSLContext.setDefault(previousDefault);
        server.stop();
    }

    @After
    public void stopClients() {
        for (Client client : clients) client.stop();
    }

    @SuppressWarnings("unchecked")
    private static <T> T recorder(Class<T> delegate, List<Object[]> heard) {
        return (T) Proxy.newProxyInstance(ServerTest.class.getClassLoader(), new Class<?>[]{delegate}, (proxy, method, args) -> {
            synchronized (heard) {
                heard.add(new Object[]{method.getName(), args});
            }
            return method.getReturnType() == boolean.class ? true : null;
        });
    }

    /** Runs the main looper until the client was called so; returns the call's arguments. */
    private static Object[] heard(List<Object[]> heard, String method, Predicate<Object[]> which) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (heard) {
                for (Object[] call : heard) {
                    if (call[0].equals(method) && which.test((Object[]) call[1])) return (Object[]) call[1];
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError(method + " was not called");
    }

    private GaldrClient galdr(List<Object[]> heard) {
        GaldrClient client = new GaldrClient(new ConnectionConfiguration("127.0.0.1", server.galdrPort(), true, "401", "421", "key"));
        client.setDelegate(recorder(GaldrClientDelegate.class, heard));
        clients.add(client);
        return client;
    }

    private Person signUp(String name) {
        Person person = new Person(name);
        person.galdr = galdr(person.heard);
        String email = name.toLowerCase() + "@example.com";
        assertEquals(true, await(person.galdr.userCreate(name, "password-1", email, "", "")));
        person.auth = (String) ((Object[]) await(person.galdr.userAuthenticate(email, "password-1", "device-" + name)))[0];
        await(person.galdr.connRegister(person.auth, "device-" + name));
        person.id = (Integer) ((Account) await(person.galdr.userGetInfo(person.auth))).getId();
        return person;
    }

    private static List<String> contactNames(Object page) {
        List<String> names = new ArrayList<>();
        for (Object contact : ((PaginatedResult<?>) page).getEntries()) names.add(((BriefContact) contact).getName());
        return names;
    }

    @Test
    public void contactRequestReachesTheOtherWhoAcceptsAndEachFindsTheOther() throws Exception {
        Person ann = signUp("Ann"), bob = signUp("Bob");

        await(ann.galdr.contactRequestCreate(ann.auth, "bob@example.com", "Hello"));
        ContactRequest request = (ContactRequest) heard(bob.heard, "clientContactRequestAdded", args -> true)[1];
        assertEquals("Ann", request.getName());
        assertEquals("incoming", request.getDirection());
        await(bob.galdr.contactRequestUpdate(bob.auth, request.getId(), ContactRequestAction.ACCEPT));

        assertEquals(request.getId(), heard(ann.heard, "clientContactRequestRemoved", args -> true)[1]);
        assertEquals(List.of("Bob"), contactNames(await(ann.galdr.userGetContacts(ann.auth, "", 1, 20))));
        assertEquals(List.of("Ann"), contactNames(await(bob.galdr.userGetContacts(bob.auth, "", 1, 20))));
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheServersErrorCode() {
        signUp("Cid");

        Object refused = await(galdr(new ArrayList<>()).userAuthenticate("cid@example.com", "password-2", "device"));

        assertEquals(BallyhooExceptionDB.INVALID_PASSWORD.getCode(), ((BallyhooException) refused).getErrorCode());
    }

    /** A client of the session server named in the auth, signed in and joined. */
    private GssClient join(Person person, GssSessionAuth auth, List<Object[]> heard, String[] participantId) {
        URI uri = URI.create(auth.getGssServer());
        GssClient gss = new GssClient(new ConnectionConfiguration(uri.getHost(), uri.getPort(), true, "401", "110", "key"));
        gss.setGssClientDelegate(recorder(GssClientDelegate.class, heard));
        clients.add(gss);
        String token = ((Access) await(gss.authenticate(auth.getGssToken(), person.auth, "device-" + person.name))).getToken();
        HashMap<String, Object> meta = new HashMap<>();
        meta.put("ar_channel", new Object[]{"video"});
        meta.put("ar_capable", false);
        GssSessionJoinResponse joined = (GssSessionJoinResponse) await(gss.join(token, person.name,
                new Integer[]{1, 2, 3, 4, 5, 6, 7, 8}, "", meta, "request"));
        participantId[0] = joined.getId();
        participantId[1] = token;
        return gss;
    }

    @Test
    public void aVideoRequestIsAcceptedBothJoinAndAStateChangeReachesTheOther() throws Exception {
        Person dee = signUp("Dee"), eve = signUp("Eve");
        GaldrSession session = (GaldrSession) await(dee.galdr.sessionCreate(dee.auth, new String[]{String.valueOf(eve.id)}));

        RequestInfo sent = (RequestInfo) await(dee.galdr.sessionSendVideoRequest(session.getId()));
        Object[] requested = heard(eve.heard, "clientSessionVideoRequested", args -> true);
        assertEquals(session.getId(), requested[1]);
        assertEquals("Dee", ((BriefContact) requested[4]).getName());
        GssSessionAuth accepted = (GssSessionAuth) await(eve.galdr.sessionAcceptVideoRequest(session.getId(), (String) requested[3]));
        assertEquals(sent.getRequestId(), heard(dee.heard, "clientSessionVideoRequestAccepted", args -> true)[2]);

        List<Object[]> deeHeard = new ArrayList<>(), eveHeard = new ArrayList<>();
        String[] deeIds = new String[2], eveIds = new String[2];
        GssClient deeGss = join(dee, sent.getGssSessionAuth(), deeHeard, deeIds);
        GssClient eveGss = join(eve, accepted, eveHeard, eveIds);
        heard(deeHeard, "gssSessionReady", args -> true);
        GssSessionReadyInfo ready = (GssSessionReadyInfo) heard(eveHeard, "gssSessionReady", args -> true)[3];
        assertEquals(2, ready.getState().getStateParticipants().size());

        String path = "participants/" + deeIds[0] + "/camera_on";
        await(deeGss.updateState(deeIds[1], new GssStateCommand(path, StateOperation.UPDATE, Collections.singletonList(false))));

        GssStateCommand change = (GssStateCommand) heard(eveHeard, "gssClientStateChanged",
                args -> ((GssStateCommand) args[3]).getPath().equals(path))[3];
        assertEquals(false, change.getParameters());
        Map<?, ?> state = (Map<?, ?>) ((Object[]) await(eveGss.getState(eveIds[1])))[0];
        assertEquals(false, ((Map<?, ?>) ((Map<?, ?>) state.get("participants")).get(deeIds[0])).get("camera_on"));
    }
}
