package com.renvevex.lime;

import static com.renvevex.libballyhooj.comm.LoopbackPeer.await;

import com.renvevex.libballyhooj.client.GaldrClient;
import com.renvevex.libballyhooj.client.GaldrClientDelegate;
import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.libballyhooj.client.models.PaginatedResult;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.deferred.Deferred;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import server.Server;

/**
 * A second user of the stand-in on another device: an account signed up and signed in on the
 * project's own GaldrClient, which the jobs' tests drive to act towards the app's user.
 */
public class OtherUser {
    public final GaldrClient galdr;
    public final String auth;

    public OtherUser(Server server, String name) {
        this(server, name, name.toLowerCase() + "@example.com");
    }

    public OtherUser(Server server, String name, String email) {
        galdr = new GaldrClient(new ConnectionConfiguration("127.0.0.1", server.galdrPort(), true, "401", "421", "key"));
        galdr.setDelegate((GaldrClientDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{GaldrClientDelegate.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? true : null));
        await(galdr.userCreate(name, "password-1", email, "", ""));
        auth = (String) ((Object[]) await(galdr.userAuthenticate(email, "password-1", "device-" + name)))[0];
    }

    /** Waits for the call's answer (or its error), running the device's main looper meanwhile. */
    public Object call(Deferred call) {
        return await(call);
    }

    /** The names of those who asked this user to be their contact. */
    public List<String> requestsFrom() {
        List<String> names = new ArrayList<>();
        for (ContactRequest request : (ContactRequest[]) call(galdr.contactRequestGetIncoming(auth))) {
            names.add(request.getName());
        }
        return names;
    }

    /** Whom this user asked to be a contact: their names, or the addresses of those not signed up. */
    public List<String> requestsTo() {
        List<String> names = new ArrayList<>();
        for (ContactRequest request : (ContactRequest[]) call(galdr.contactRequestGetOutgoing(auth))) {
            names.add(request.getName());
        }
        return names;
    }

    /** The names of this user's contacts. */
    public List<String> contacts() {
        List<String> names = new ArrayList<>();
        for (Object contact : ((PaginatedResult<?>) call(galdr.userGetContacts(auth, "", 1, 50))).getEntries()) {
            names.add(((BriefContact) contact).getName());
        }
        return names;
    }

    public void stop() {
        galdr.stop();
    }
}
