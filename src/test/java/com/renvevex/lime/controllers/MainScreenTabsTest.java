/*
 * Exercises the main screen's tabs with Maria signed in. Starting the host and signing in are
 * separate steps, so tests can create server accounts, calls or requests between them and have
 * Maria's lists load with that data; the email each account gets decides whether it counts as part
 * of the enterprise. Results are awaited both on screen and on the server, since both update
 * asynchronously.
 */
package com.renvevex.lime.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.lime.OtherUser;
import com.renvevex.lime.R;
import com.renvevex.lime.controllers.session.Callee;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.List;

import host.Host;

/** The main screen's tabs with Maria signed in: team, favorites, directory and recents lists, and the /open/ links. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainScreenTabsTest {
    private Host host;
    /**
     * Every account made by other(), kept so stop() can shut its client down.
     */
    private final List<OtherUser> others = new ArrayList<>();

    @After
    public void stop() throws Exception {
        for (OtherUser other : others) other.stop();
        host.stop();
    }

    /**
     * Kept apart from signIn so server data can be set up before Maria's first load.
     */
    private void start() throws Exception {
        host = Host.start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    private void signIn() {
        Callee.signInMaria(host);
    }

    /**
     * The email is passed explicitly: renvevex.example puts the account in the enterprise
     * directory, example.com leaves it out.
     */
    private OtherUser other(String name, String email) {
        OtherUser other = new OtherUser(host.server(), name, email);
        others.add(other);
        return other;
    }

    /**
     * Reads the selected item of the bottom navigation, compared against the menu ids.
     */
    private int selectedTab() {
        return ((BottomNavigationView) host.find("bottom_nav_view")).getSelectedItemId();
    }

    @Test
    public void theTeamTabListsGroupsAndColleaguesAndFiltersBySearch() throws Exception {
        start();
        signIn();
        // The contacts tab is selected right after sign-in, with no tap.
        assertEquals(R.id.nav_contacts, selectedTab());
        host.until("the team", () -> host.texts().containsAll(List.of("On-call experts", "Olivia Tech")));

        host.type("search_src_text", "oli");
        // Searching "oli" must keep Olivia Tech and drop the group.
        host.until("the search's result", () -> host.texts().contains("Olivia Tech") && !host.texts().contains("On-call experts"));
    }

    @Test
    public void starredContactAndGroupAreTheFavoritesAndUnstarringThemLeavesTheEmptyState() throws Exception {
        start();
        signIn();
        // Tapping a row's contact_info_frame toggles its star; both the colleague and the group
        // are starred here.
        host.tapIn("Olivia Tech", "contact_info_frame").tapIn("On-call experts", "contact_info_frame");
        host.until("both starred on the server", () -> host.server().favorites("maria").size() == 2);
        host.tapIn("On-call experts", "contact_info_frame");
        // A second tap on the group unstars it, so only Olivia is left on the server.
        host.until("the group unstarred on the server", () -> host.server().favorites("maria").equals(List.of("Olivia Tech")));

        host.tapText("Favorites");
        host.until("the favorites", () -> host.texts().contains("Olivia Tech"));
        assertFalse(host.texts().contains("On-call experts"));

        host.tapIn("Olivia Tech", "contact_info_frame");
        host.until("Olivia unstarred on the server", () -> host.server().favorites("maria").isEmpty());
        // The list is pulled to refresh before the empty state is awaited.
        host.pull("swipe_refresh");
        host.until("no favorites", () -> host.texts().contains(host.top().getString(R.string.no_favorites)));
        assertFalse(host.texts().contains("Olivia Tech"));
    }

    @Test
    public void theDirectoryTabListsTheEnterprisesUsers() throws Exception {
        start();
        // Created before sign-in: Pia has an enterprise address, Ann does not.
        other("Pia Field", "pia@renvevex.example");
        other("Ann", "ann@example.com");
        signIn();
        host.tapText("Directory");
        assertEquals(R.id.nav_directory, selectedTab());
        host.until("the directory", () -> host.texts().containsAll(List.of("Olivia Tech", "Pia Field")));
        // Neither outside users nor groups belong in the directory.
        assertFalse(host.texts().contains("Ann"));
        assertFalse(host.texts().contains("On-call experts"));
    }

    @Test
    public void recentsListTheCallsNewestFirst() throws Exception {
        start();
        // Each caller opens a session and sends a video request; Pia calls first, then Quinn.
        for (OtherUser caller : List.of(other("Pia Field", "pia@renvevex.example"), other("Quinn", "quinn@example.com"))) {
            GaldrSession session = (GaldrSession) caller.call(caller.galdr.sessionCreate(caller.auth, new String[]{"1"}));
            caller.call(caller.galdr.sessionSendVideoRequest(session.getId()));
            // Keeps the two calls more than a second apart, so their order is unambiguous.
            Thread.sleep(1100);
        }
        signIn();
        host.tapText("Recents");
        host.until("the recent calls", () -> host.texts().containsAll(List.of("Quinn", "Pia Field")));
        List<String> texts = host.texts();
        // Quinn called last, so Quinn must be present and listed before Pia Field.
        assertTrue(texts.indexOf("Quinn") >= 0 && texts.indexOf("Quinn") < texts.indexOf("Pia Field"));
    }

    @Test
    public void openLinksLandOnTheirTabs() throws Exception {
        start();
        // others.get(0) is Ann, the only account so far; her request is addressed to the username
        // maria.
        other("Ann", "ann@example.com").call(others.get(0).galdr.contactRequestCreate(others.get(0).auth, "maria", "Hello"));
        signIn();
        // Accepting Ann gives Maria a contact that differs from her team, so the contacts and team
        // pages can be told apart.
        host.tap("txt_notification_count").tapIn("Ann", "contactReqAcceptImg");
        host.until("the request accepted", () -> host.top() instanceof AppMainScreen);

        host.open("https://vendor.example/open/directory_page");
        assertEquals(R.id.nav_directory, selectedTab());
        // The directory link also turns the pager to page 3.
        assertEquals(3, ((ViewPager2) host.find("contacts_view_pager")).getCurrentItem());

        host.open("https://vendor.example/open/contacts_page");
        assertEquals(R.id.nav_contacts, selectedTab());
        host.until("her contacts", () -> host.texts().contains("Ann"));
        // Contacts and team share the same bottom tab; the contacts page shows Ann and not the
        // team's Olivia Tech.
        assertFalse(host.texts().contains("Olivia Tech"));

        host.open("https://vendor.example/open/team_page");
        assertEquals(R.id.nav_contacts, selectedTab());
        host.until("the team", () -> host.texts().contains("Olivia Tech"));
        // The team page shows Olivia Tech and not Maria's contact Ann, the reverse of the contacts
        // page.
        assertFalse(host.texts().contains("Ann"));
    }
}
