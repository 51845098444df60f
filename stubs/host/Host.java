package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.renvevex.lime.LimeApp;
import com.renvevex.lime.R;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.misc.Foreground;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.services.FcmListenerService;
import com.squareup.picasso.PicassoProvider;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;

import server.Server;

/**
 * The device's part, played under Robolectric (the host): it starts the app's launcher activity as
 * a launcher would, then starts the activities and services the app asks for, keeps the task's
 * back stack, delivers push messages as the push service would, grants permissions, opens web
 * pages in its browser, ends the app's process, and reads the screen back as its texts or as a
 * PNG. The jobs' tests and the start runner (StartApp) drive the app through it.
 */
public class Host {

    final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> startedActivities = new ArrayList<>();

    private Server server;
    private AddressBook addressBook;
    private boolean ended;

    /** The device the app runs on now, for the binding of services (DeviceContext). */
    static Host current;
    private Intent unanswered;
    private final List<Uri> pages = new ArrayList<>();

    /**
     * Starts the servers' stand-in where the app's settings point (ballyhoo_host, its port and
     * fermata_host), trusting its certificate, then the launcher activity, as tapping the app's
     * icon does. The permissions given are granted first, as by a user who granted them before.
     */
    public static Host start(String... granted) throws Exception {
        Host host = new Host();
        current = host;
        shadowOf(host.app).grantPermissions(granted);
        // A device has an id; the call SDK finds its own participant in a session by it.
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-host");
        // It plays the sounds the app gives it, unheard; ten minutes each, so a looping ringtone
        // never comes round within a test (the shadow spins when a looping sound ends).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        // It has a back and a front camera (DeviceCamera), which see plain grey, a torch, and a camera app of its own that takes pictures for other apps.
        Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, back);
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, front);
        Camera torch = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
        shadowOf(torch.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        torch.release();
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        DeviceCamera.view(null);
        // It has no ARCore app (package com.google.ar.core): calls never use the AR camera here. A
        // device with ARCore installs the package in its application (ARTelestrationTest).
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "device.camera";
        camera.activityInfo.name = "device.camera.Capture";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Resources res = host.app.getResources();
        host.server = Server.start(res.getString(R.string.ballyhoo_host), res.getInteger(R.integer.ballyhoo_host_port),
                0, URI.create(res.getString(R.string.fermata_host)).getPort(), Server.DATA);
        SSLContext.setDefault(host.server.tls().trustingContext());
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.renvevex.lime.firebaseinitprovider");
        Robolectric.setupContentProvider(PicassoProvider.class, "com.renvevex.lime.com.squareup.picasso");
        host.addressBook = Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        host.launch();
        return host;
    }

    /** Taps the app's icon. */
    private void launch() {
        alive();
        startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
    }

    /** Ends the run as the process's end would: the servers stop too. */
    public void stop() throws Exception {
        endProcess();
        server.stop();
        current = null;
    }

    /** The app's process ends, as the system ends it, and starts again from its icon; its data and the servers stay. */
    public Host restart() throws Exception {
        end();
        launch();
        return this;
    }

    /** The app's process ends, as the system ends it; its data and the servers stay. What reaches the app next starts it again. */
    public Host end() throws Exception {
        endProcess();
        ended = true;
        return this;
    }

    /** Starts the app's process if it ended. */
    private void alive() {
        if (ended) {
            ended = false;
            app.onCreate();
        }
    }

    /** The app's process ends and the system starts it again without a screen, as for a push message; its data and the servers stay. */
    public Host restartInBackground() throws Exception {
        end();
        alive();
        return this;
    }

    /** The process's end: its screens and services go, its connection closes, and the static state it held. */
    private void endProcess() throws Exception {
        for (int i = stack.size() - 1; i >= 0; i--) {
            stack.remove(i).pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        HLClient.getInstance().shutdown();
        // The process's one-shot timers (a call's leave, a connection's close) run out, for up to 2 s,
        // before its static state goes: a timer's task that ran later would make the next process's bus.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end
                && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("Timer-")); ) {
            Thread.sleep(10);
        }
        LimeApp.showTutorial = true;
        app.unregisterActivityLifecycleCallbacks(Foreground.get());
        for (Class<?> type : new Class<?>[]{EventBus.class, HLClient.class, HLGssVideoManager.class, Foreground.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // The file provider's roots are the process's: the next one has its own data directory.
        for (Field field : FileProvider.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && Map.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                ((Map<?, ?>) field.get(null)).clear();
            }
        }
    }

    public Server server() {
        return server;
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Runs what is due on the main thread, then whatever the app started, until nothing is left. */
    public Host settle() {
        for (int round = 0; round < 50; round++) {
            ShadowLooper.idleMainLooper();
            Intent activity = nextStartedActivity();
            Intent service = activity == null ? shadowOf(app).getNextStartedService() : null;
            int below = -1;
            for (int i = 0; i < stack.size() - 1; i++) if (stack.get(i).get().isFinishing()) below = i;
            if (activity != null) {
                startActivity(activity);
            } else if (service != null) {
                startService(service);
            } else if (below >= 0) {
                // A covered activity that finished is destroyed too (it was stopped when covered).
                stack.remove(below).destroy();
            } else if (!stack.isEmpty() && top().isFinishing()) {
                ActivityController<? extends Activity> gone = stack.remove(stack.size() - 1);
                gone.pause().stop().destroy();
                if (!stack.isEmpty()) {
                    try {
                        // A screen opened for a result hands it back to the one that opened it.
                        shadowOf(top()).receiveResult(gone.get().getIntent(), shadowOf(gone.get()).getResultCode(),
                                shadowOf(gone.get()).getResultIntent());
                    } catch (NullPointerException notForResult) {
                        // opened with startActivity
                    }
                    stack.get(stack.size() - 1).restart().resume().visible();
                }
            } else {
                return this;
            }
        }
        return this;
    }

    /** The earliest activity started and not yet opened (Robolectric hands out the latest first; a task stack starts several). */
    private Intent nextStartedActivity() {
        List<Intent> latest = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            latest.add(0, intent);
        }
        startedActivities.addAll(latest);
        return startedActivities.isEmpty() ? null : startedActivities.remove(0);
    }

    /** Lets the clock run on, for timers and answers from the servers. */
    public Host waitFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            settle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        return this;
    }

    public Host tap(String idName) {
        awaited(() -> pressable(shown(findNow(idName), idName), idName)).performClick();
        return settle();
    }

    /** Runs the app until the condition holds, as a user waits for the screen; after 20 s it fails with what it waited for. */
    public Host until(String what, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + WAIT_MS; !condition.getAsBoolean(); waitFor(100)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("waited " + WAIT_MS / 1000 + " s for " + what);
        }
        return this;
    }

    private static final long WAIT_MS = 20_000;

    /** What the lookup finds once the screen shows it (the app gets there on its own time); after 20 s its failure stands. */
    private <T> T awaited(Supplier<T> lookup) {
        for (long end = System.currentTimeMillis() + WAIT_MS; ; waitFor(100)) {
            try {
                return lookup.get();
            } catch (IllegalStateException | IllegalArgumentException notYet) {
                if (System.currentTimeMillis() > end) throw notYet;
            }
        }
    }

    /** The view, once the screen shows it (a hidden one is not there for a user yet). */
    private static View shown(View view, String what) {
        if (!view.isShown()) {
            throw new IllegalStateException(what + " is not shown");
        }
        return view;
    }

    /** A tap on the view goes to it, or else to the view around it that takes taps. */
    private static void press(View view, String what) {
        pressable(view, what).performClick();
    }

    /** The view, or else the one around it, that takes taps; only an enabled one. */
    private static View pressable(View view, String what) {
        while (!view.isClickable() && !view.hasOnClickListeners()) {
            if (!(view.getParent() instanceof View)) {
                throw new IllegalStateException(what + " does not take taps");
            }
            view = (View) view.getParent();
        }
        if (!view.isEnabled()) {
            throw new IllegalStateException(what + " is disabled");
        }
        return view;
    }

    /** Taps a shown item of the top activity's navigation drawer, as a user opening the drawer does. */
    public Host menu(String idName) {
        List<View> drawers = new ArrayList<>();
        ofType(top().getWindow().getDecorView(), NavigationView.class, drawers);
        MenuItem item = ((NavigationView) drawers.get(0)).getMenu()
                .findItem(app.getResources().getIdentifier(idName, "id", app.getPackageName()));
        if (item.isVisible() && item.getActionView() != null && item.getActionView().isClickable()) {
            press(item.getActionView(), idName); // the item's own control, a switch say
            return settle();
        }
        if (!item.isVisible() || !((NavigationView) drawers.get(0)).getMenu().performIdentifierAction(item.getItemId(), 0)) {
            throw new IllegalStateException(idName + " is not shown in the drawer");
        }
        return settle();
    }

    private static void ofType(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ofType(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    /** Taps the shown view whose text this is, as a user taps a button by its word. */
    public Host tapText(String text) {
        View view = awaited(() -> {
            List<View> views = new ArrayList<>();
            Dialog dialog = ShadowDialog.getLatestDialog();
            withText(dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView(), text, views);
            List<View> windows = windows();
            for (int i = windows.size() - 1; i >= 0 && views.isEmpty(); i--) {
                // a popup (a menu dropped down from a button) over the screen
                if (windows.get(i).getClass().getName().contains("Popup")) {
                    withText(windows.get(i), text, views);
                }
            }
            if (views.isEmpty()) {
                throw new IllegalStateException("nothing to tap shows " + text);
            }
            View found = views.get(0);
            while (!found.isClickable() && found.getParent() instanceof View && !(found.getParent() instanceof AdapterView)) {
                found = (View) found.getParent(); // a tap on a word lands on the button or list row that holds it
            }
            return !found.isClickable() && found.getParent() instanceof AdapterView ? found : pressable(found, text);
        });
        if (!view.isClickable() && view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            list.performItemClick(view, list.getPositionForView(view), 0);
            return settle();
        }
        view.performClick();
        return settle();
    }

    /** The root views of the windows on the screen, oldest first. */
    @SuppressWarnings("unchecked")
    private static List<View> windows() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(global.getMethod("getInstance").invoke(null)));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps an item of the top activity's toolbar (its options menu), as a user taps its icon; a collapsed search opens. */
    public Host option(String idName) {
        List<View> bars = new ArrayList<>();
        ofType(top().getWindow().getDecorView(), androidx.appcompat.widget.Toolbar.class, bars);
        Menu menu = ((androidx.appcompat.widget.Toolbar) bars.get(0)).getMenu();
        MenuItem item = menu.findItem(app.getResources().getIdentifier(idName, "id", app.getPackageName()));
        if (item == null || !item.isVisible()) {
            throw new IllegalStateException(idName + " is not shown in the toolbar");
        }
        if (item.getActionView() != null && !item.isActionViewExpanded()) {
            item.expandActionView();
        } else {
            menu.performIdentifierAction(item.getItemId(), 0);
        }
        return settle();
    }

    /** Taps the view with this id in the list item that shows the text, as a user taps a row's own button. */
    public Host tapIn(String text, String idName) {
        View button = awaited(() -> {
            List<View> views = new ArrayList<>();
            withText(top().getWindow().getDecorView(), text, views);
            if (views.isEmpty()) {
                throw new IllegalStateException("no item shows " + text);
            }
            View row = views.get(0);
            while (!(row.getParent() instanceof RecyclerView || row.getParent() instanceof AdapterView)) {
                row = (View) row.getParent();
            }
            return pressable(shown(row.findViewById(app.getResources().getIdentifier(idName, "id", app.getPackageName())), idName), idName);
        });
        button.performClick();
        return settle();
    }

    /** Taps the shown view that this content description names, as a screen reader's user does. */
    public Host tapDescribed(String description) {
        View view = awaited(() -> {
            List<View> views = new ArrayList<>();
            top().getWindow().getDecorView().findViewsWithText((ArrayList<View>) views, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            views.removeIf(shown -> !shown.isShown());
            if (views.isEmpty()) {
                throw new IllegalStateException("nothing to tap is described as " + description);
            }
            // The tap lands on the view drawn on top.
            return views.get(views.size() - 1);
        });
        if (!view.performClick()) {
            throw new IllegalStateException("nothing to tap is described as " + description);
        }
        return settle();
    }

    private static void withText(View view, String text, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            withText(((ViewGroup) view).getChildAt(i), text, found);
        }
    }

    /** Types into the field with this id, or into the text field inside it. */
    public Host type(String idName, String text) {
        List<View> fields = new ArrayList<>();
        View view = awaited(() -> shown(findNow(idName), idName));
        ofType(view, view instanceof TextView ? TextView.class : EditText.class, fields);
        ((TextView) fields.get(0)).setText(text);
        return settle();
    }

    public Host back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        } else {
            top().onBackPressed();
        }
        return settle();
    }

    /** A data message from the push service, delivered as Firebase delivers it. */
    public Host push(Bundle data) {
        alive();
        FcmListenerService service = Robolectric.buildService(FcmListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        return settle();
    }

    /** The view with this id name (the app's, else the system's) on the dialog in front, or else on the top activity (a shown one first), once there is one. */
    public View find(String idName) {
        return awaited(() -> findNow(idName));
    }

    private View findNow(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        if (view == null) {
            List<View> views = new ArrayList<>();
            withId(top().getWindow().getDecorView(), id, views);
            if (views.isEmpty()) {
                withId(top().getWindow().getDecorView(), app.getResources().getIdentifier(idName, "id", "android"), views);
            }
            for (View candidate : views) {
                view = view == null || !view.isShown() && candidate.isShown() ? candidate : view;
            }
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + top().getClass().getSimpleName());
        }
        return view;
    }

    /** Views with this id (pages of a pager can hold the same ids). */
    private static void withId(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            withId(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    /** What the screen shows: its visible texts, a dialog's and the last toast's. */
    public List<String> texts() {
        return texts(false);
    }

    /** The same, each text followed by its view's id name where it has one. */
    public List<String> texts(boolean withIds) {
        List<String> texts = new ArrayList<>();
        collect(top().getWindow().getDecorView(), texts, withIds);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts, withIds);
        }
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() != null) {
            collect(ShadowToast.getLatestToast().getView(), texts, withIds);
        } else if (ShadowToast.getLatestToast() != null) {
            texts.add(ShadowToast.getTextOfLatestToast());
        }
        return texts;
    }

    public Host png(String file) throws IOException {
        View root = top().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return this;
    }

    private static void collect(View view, List<String> texts, boolean withIds) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0 && view instanceof EditText) {
                text = ((EditText) view).getHint();
            }
            if (text != null && text.length() > 0) {
                texts.add(withIds && view.getId() > 0 && (view.getId() >>> 24) != 0
                        ? text + "  [" + view.getResources().getResourceEntryName(view.getId()) + "]" : text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, withIds);
            }
        }
    }

    private void startActivity(Intent intent) {
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        if (target == null && intent.getData() != null && String.valueOf(intent.getData().getScheme()).startsWith("http")) {
            browse(intent.getData());
            return;
        } else if (target == null || !app.getPackageName().equals(target.activityInfo.packageName)) {
            unanswered = intent;
            System.out.println("[host] nothing on this device opens " + intent);
            return;
        }
        Class<? extends Activity> type = classOf(target.activityInfo.name).asSubclass(Activity.class);
        intent.setComponent(new ComponentName(app, type));
        boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                || target.activityInfo.launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK;
        int existing = -1;
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).get().getClass() == type) {
                existing = i;
            }
        }
        boolean covered = existing >= 0 && existing < stack.size() - 1;
        while (!stack.isEmpty() && (clearTask || (clearTop && existing >= 0 && existing < stack.size() - 1))) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
        }
        if (!clearTask && existing >= 0 && existing == stack.size() - 1 && (clearTop
                || target.activityInfo.launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP)) {
            // A resumed activity pauses for the new intent, a stopped one comes back; both resume after it.
            ActivityController<? extends Activity> again = stack.get(existing);
            (covered ? again.restart() : again.pause()).newIntent(intent).resume();
            return;
        }
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause();
        }
        ActivityController<? extends Activity> next = Robolectric.buildActivity(type, intent).setup();
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).stop();
        }
        stack.add(next);
    }

    /**
     * The browser: it opens the page and follows its redirects; one to an app's own scheme comes
     * back to the app as a link, as a browser hands it on.
     */
    private void browse(Uri page) {
        pages.add(page);
        try {
            while (String.valueOf(page.getScheme()).startsWith("http")) {
                HttpURLConnection get = (HttpURLConnection) new URL(page.toString()).openConnection();
                get.setInstanceFollowRedirects(false);
                String next = get.getHeaderField("Location");
                get.disconnect();
                if (next == null) {
                    return;
                }
                page = Uri.parse(next);
            }
        } catch (IOException e) {
            System.out.println("[host] the browser cannot open " + page + ": " + e);
            return;
        }
        startActivity(new Intent(Intent.ACTION_VIEW, page).addCategory(Intent.CATEGORY_BROWSABLE));
    }

    /** The web pages the app opened in the browser, in order. */
    public List<Uri> pages() {
        return pages;
    }

    /** The last intent that nothing on this device opens (a camera's, say), as the app sent it. */
    public Intent unanswered() {
        return unanswered;
    }

    /** Opens a link as a user taps it in another app: the app whose filter takes it opens it, else the browser. */
    public Host open(String link) {
        alive();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE));
        return settle();
    }

    /** Taps the app's notification with this id, as a user does in the notification shade. */
    public Host notification(int id) {
        alive();
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        for (Intent intent : shadowOf(shown.contentIntent).getSavedIntents()) {
            startActivity(intent);
        }
        return settle();
    }

    /** Adds a contact to the device's address book, with its emails and phone numbers; gives its URI. */
    public Uri contact(String name, String... addresses) {
        return addressBook.add(name, addresses);
    }

    /** Pulls the shown list in this swipe-refresh layout down, as a user does to refresh it. */
    public Host pull(String idName) throws ReflectiveOperationException {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) find(idName);
        for (Field field : SwipeRefreshLayout.class.getDeclaredFields()) {
            if (field.getType() == SwipeRefreshLayout.OnRefreshListener.class) {
                field.setAccessible(true);
                layout.setRefreshing(true);
                ((SwipeRefreshLayout.OnRefreshListener) field.get(layout)).onRefresh();
            }
        }
        return settle();
    }

    /** What the activity that nothing on this device opens gives back (a picture picked, say). */
    public Host result(int resultCode, Intent data) {
        shadowOf(top()).receiveResult(unanswered, resultCode, data);
        return settle();
    }

    /** Taps Allow on the system's permission dialog that the top activity opened. */
    public Host allow() {
        ShadowActivity.PermissionsRequest asked = shadowOf(top()).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        return settle();
    }

    private void startService(Intent intent) {
        ServiceController<? extends Service> running = service(intent);
        if (running == null) {
            System.out.println("[host] no service for " + intent);
            return;
        }
        running.withIntent(intent).startCommand(0, services.size());
    }

    /** The running service that the intent names, created when it isn't yet; null if none is declared. */
    ServiceController<? extends Service> service(Intent intent) {
        ResolveInfo target = app.getPackageManager().resolveService(intent, 0);
        if (target == null) {
            return null;
        }
        Class<? extends Service> type = classOf(target.serviceInfo.name).asSubclass(Service.class);
        ServiceController<? extends Service> running = services.get(type);
        if (running == null) {
            running = Robolectric.buildService(type, intent).create();
            services.put(type, running);
        }
        return running;
    }

    private static Class<?> classOf(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
