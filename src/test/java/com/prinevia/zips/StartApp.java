package com.prinevia.zips;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.QueuedWork;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Looper;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Base64;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.standin.ShadowZVpnService;
import com.prinevia.zdetection.service.ZVpnService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowUserManager;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The host driver behind the README's start command. Android (here Robolectric) creates ZipsApp (Device) from
 * the manifest and launches ZipsActivity, as the launcher or a link would. The driver plays the rest
 * of Android's part: it runs the main looper while background work finishes, keeps the activity
 * stack (starting what the app starts, handing results back when one finishes), answers runtime
 * permission requests as a user would, clicks the named buttons, and prints the screen the user is
 * on (activity, fragment, visible texts and buttons, and the detection state), with a screenshot in
 * target/start.png.
 * Properties: start.links (the app's starts, comma-separated: a zips:// link to open, nothing for
 * the launcher, or "boot" for BOOT_COMPLETED; later starts find what earlier ones saved), start.click (button texts, comma-separated,
 * clicked in turn after the first start; "type:text" types text into the screen's first text field, "back"
 * presses the device's Back button),
 * start.permissions (grant or deny, the permission, VPN consent and device-admin dialogs; grant by default).
 * The device's state before the app is created (Device): signed packages, the app installed by the Play Store,
 * a preinstalled browser (start.browser),
 * the app's data kept from the last run in the folder start.data (the run leaves its data there),
 * the Play Store's install referrer (start.referrer), active device admins (start.admins) and the
 * Microsoft broker's account (start.adal.user, start.adal.device), the build's tags (start.build.tags),
 * the owner's work profile (start.work.profile, its user id), the user the app runs as (start.user) and the
 * managed configuration the device's management gives the app (start.restrictions, name=value, comma-separated).
 * start.alive: seconds the app's process stays alive after the last step.
 * start.settings: global settings the user changes once the first start has settled, before the clicks
 * (name=value, comma-separated). The browser has start.signin.user signed in
 * to the sign-in server the app sends it to (browse).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartApp.Device.class)
public class StartApp {

    /** ZipsApp as a device holds it: what the device and its other programs hold is in place before it is created. */
    public static class Device extends ZipsApp {
        /** The app's data the device kept from the last run (start.data): on its disk before the process starts. */
        @Override
        protected void attachBaseContext(Context base) {
            String kept = System.getProperty("start.data");
            boolean keeps = kept != null && new File(kept, "data").isDirectory();
            try {
                if (keeps) {
                    copy(new File(kept, "data").toPath(), base.getDataDir().toPath());
                }
                super.attachBaseContext(base);
                if (keeps) {
                    shadowOf(this).grantPermissions(Files.readAllLines(new File(kept, "permissions").toPath()).toArray(new String[0]));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void onCreate() {
            PackageInfo self = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
            self.signatures = new Signature[]{certificate(getPackageName())};
            getPackageManager().setInstallerPackageName(getPackageName(), "com.android.vending");
            installBrowser(System.getProperty("start.browser", "com.android.chrome"));
            if (System.getProperty("start.referrer") != null) {
                installPlayStore(System.getProperty("start.referrer"), self.firstInstallTime / 1000);
            }
            for (String admin : System.getProperty("start.admins", "").split(",")) {
                if (!admin.trim().isEmpty()) {
                    shadowOf((DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE))
                            .setActiveAdmin(ComponentName.unflattenFromString(admin.trim()));
                }
            }
            if (System.getProperty("start.adal.user") != null) {
                signInBroker(System.getProperty("start.adal.user"), System.getProperty("start.adal.device", ""));
            }
            if (System.getProperty("start.build.tags") != null) {
                ShadowBuild.setTags(System.getProperty("start.build.tags"));
            }
            if (System.getProperty("start.work.profile") != null) {
                shadowOf((UserManager) getSystemService(Context.USER_SERVICE)).addProfile(0,
                        Integer.parseInt(System.getProperty("start.work.profile")), "Work", ShadowUserManager.FLAG_MANAGED_PROFILE);
            }
            if (System.getProperty("start.user") != null) { // the app's process runs as that user
                ShadowProcess.setUid(UserHandle.getUid(Integer.parseInt(System.getProperty("start.user")), android.os.Process.myUid()));
            }
            Bundle managed = new Bundle(); // the managed configuration the device's management gives the app
            entries("start.restrictions").forEach((name, value) -> {
                if (value.equals("true") || value.equals("false")) {
                    managed.putBoolean(name, Boolean.parseBoolean(value));
                } else {
                    managed.putString(name, value);
                }
            });
            shadowOf((RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(managed);
            // no VPN consent yet: VpnService.prepare hands the system's consent dialog
            ShadowVpnService.setPrepareResult(new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"));
            super.onCreate();
        }

        /** A browser: its activity opens any http(s) page. */
        private void installBrowser(String packageName) {
            PackageInfo browser = installed(packageName);
            browser.signatures = new Signature[]{certificate(packageName)};
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            shadowOf(getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addCategory(Intent.CATEGORY_BROWSABLE);
            filter.addDataScheme("http");
            filter.addDataScheme("https");
            shadowOf(getPackageManager()).addIntentFilterForActivity(main, filter);
        }

        /** The Play Store, whose referrer service answers with the referrer it installed the app with. */
        private void installPlayStore(String referrer, long installedSeconds) {
            PackageInfo store = installed("com.android.vending");
            store.setLongVersionCode(80837300);
            ComponentName service = new ComponentName(store.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
            Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service);
            shadowOf(getPackageManager()).addServiceIfNotPresent(service);
            shadowOf(getPackageManager()).addIntentFilterForService(service, new IntentFilter(bind.getAction()));
            shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(bind, service, new IGetInstallReferrerService.Stub() {
                @Override
                public Bundle getInstallReferrer(Bundle request) {
                    Bundle details = new Bundle();
                    details.putString("install_referrer", referrer);
                    details.putLong("referrer_click_timestamp_seconds", installedSeconds);
                    details.putLong("install_begin_timestamp_seconds", installedSeconds);
                    return details;
                }
            });
        }

        /** The broker's signed-in account, as the ADAL stand-in reads it: its token names the user and the device. */
        private void signInBroker(String user, String deviceId) {
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            String claims = "{\"unique_name\":\"" + user + "\",\"deviceid\":\"" + deviceId + "\",\"exp\":"
                    + (System.currentTimeMillis() / 1000 + 3600) + "}";
            String token = Base64.encodeToString("{\"alg\":\"none\"}".getBytes(), flags) + "."
                    + Base64.encodeToString(claims.getBytes(), flags) + ".";
            getSharedPreferences("adal_broker", MODE_PRIVATE).edit().putString("user_id", user)
                    .putString("displayable_id", user).putString("access_token", token).commit();
        }

        /** A preinstalled package: a system app. */
        private PackageInfo installed(String packageName) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = packageName;
            info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
            shadowOf(getPackageManager()).installPackage(info);
            return shadowOf(getPackageManager()).getInternalMutablePackageInfo(packageName);
        }

        /** A signing certificate of the package's own, made on the spot (JDK keytool). */
        private static Signature certificate(String packageName) {
            try {
                File store = File.createTempFile("signer", ".p12");
                store.delete();
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-alias", "signer", "-keyalg", "RSA", "-dname", "CN=" + packageName, "-storetype", "PKCS12",
                        "-keystore", store.getPath(), "-storepass", "signer", "-keypass", "signer")
                        .redirectErrorStream(true).start();
                keytool.getInputStream().readAllBytes();
                if (keytool.waitFor() != 0) {
                    throw new IllegalStateException("keytool failed");
                }
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (FileInputStream in = new FileInputStream(store)) {
                    keys.load(in, "signer".toCharArray());
                }
                store.delete();
                return new Signature(keys.getCertificate("signer").getEncoded());
            } catch (Exception e) {
                throw new IllegalStateException("signing certificate", e);
            }
        }
    }

    /** An activity on the stack, with the request code it was started for (-1: no result). */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Screen(Intent intent, int requestCode) throws ClassNotFoundException {
            this(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup(), intent, requestCode);
        }

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final Deque<Screen> stack = new ArrayDeque<>();
    private ShadowActivity.PermissionsRequest answered;

    /** The driver for an activity a test has started: settle() then plays Android's part from there. */
    public static StartApp driving(ActivityController<? extends Activity> started) {
        StartApp driver = new StartApp();
        driver.stack.push(new Screen(started, started.getIntent(), -1));
        return driver;
    }

    /**
     * The browser, start.signin.user signed in: it opens the page the app sent it to, signing in there as
     * that user, and a redirect from the page to a link outside the web comes back as the intent it opens.
     */
    public static Intent browse(Intent view) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(view.getDataString()).openConnection();
        page.setInstanceFollowRedirects(false);
        page.setDoOutput(true);
        page.getOutputStream().write(("username=" + URLEncoder.encode(System.getProperty("start.signin.user", ""), "UTF-8")).getBytes());
        String back = page.getResponseCode() / 100 == 3 ? page.getHeaderField("Location") : null;
        return back == null || back.startsWith("http") ? null
                : new Intent(Intent.ACTION_VIEW, Uri.parse(back)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    @Test
    public void start() throws Exception {
        String[] links = System.getProperty("start.links", "").split(",", -1);
        for (int run = 1; run <= links.length; run++) {
            while (!stack.isEmpty()) {
                stack.pop().controller.pause().stop().destroy();
            }
            String link = links[run - 1].trim();
            if (link.equals("boot")) {
                // the device has booted: the system hands the app's process BOOT_COMPLETED
                System.out.println("== BOOT_COMPLETED");
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            } else {
                Intent intent = link.isEmpty()
                        ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                intent.setClass(RuntimeEnvironment.getApplication(), ZipsActivity.class);
                stack.push(new Screen(intent, -1));
            }
            settle();
            print("start " + run);
            if (run == 1 && !stack.isEmpty()) {
                entries("start.settings").forEach((name, value) ->
                        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), name, value));
                settle();
                clickAll();
            }
        }
        browse(System.getProperty("start.browse", ""));
        if (!stack.isEmpty()) {
            screenshot(new File("target/start.png"));
        }
        keep(System.getProperty("start.data"));
        int alive = Integer.parseInt(System.getProperty("start.alive", "0"));
        if (alive > 0) {
            System.out.println("== the app's process stays alive " + alive + " s");
            for (long end = System.currentTimeMillis() + alive * 1000L; System.currentTimeMillis() < end; ) {
                settle();
            }
        }
    }

    /** A start property's name=value entries, comma-separated, in order. */
    private static Map<String, String> entries(String property) {
        Map<String, String> entries = new LinkedHashMap<>();
        for (String entry : System.getProperty(property, "").split(",")) {
            String[] nameValue = entry.trim().split("=", 2);
            if (nameValue.length == 2) {
                entries.put(nameValue[0], nameValue[1]);
            }
        }
        return entries;
    }

    /** The user unlocks the device and the browser opens each URL (start.browse) through the app's tunnel. */
    private void browse(String urls) throws Exception {
        if (urls.isEmpty()) {
            return;
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        settle();
        for (String url : urls.split(",")) {
            ShadowZVpnService.Answer answer = ShadowZVpnService.request(url.trim()).get();
            System.out.println("== the browser opens " + url.trim() + ": " + answer.verdict + (answer.page == null ? ""
                    : ", it shows the page \"" + answer.page.replaceAll("(?s).*<title>(.*?)</title>.*", "$1") + "\""));
            settle();
            print("after " + url.trim());
        }
    }

    /** The device keeps the app's data and the permissions the user granted for the next run (start.data). */
    private static void keep(String folder) throws Exception {
        if (folder == null) {
            return;
        }
        QueuedWork.waitToFinish(); // preferences saved with apply() reach the disk, as when Android stops the app
        Context app = RuntimeEnvironment.getApplication();
        File data = new File(folder, "data");
        if (data.exists()) {
            try (Stream<Path> old = Files.walk(data.toPath())) {
                old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        copy(app.getDataDir().toPath(), data.toPath());
        List<String> granted = new ArrayList<>();
        for (String permission : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
            if (app.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            }
        }
        Files.write(new File(folder, "permissions").toPath(), granted);
        System.out.println("== the device keeps the app's data in " + folder);
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private void clickAll() throws Exception {
        for (String text : System.getProperty("start.click", "").split(",")) {
            if (text.trim().isEmpty()) {
                continue;
            }
            if (text.trim().startsWith("type:")) {
                // the user types into the screen's first text field
                EditText field = field(top().getWindow().getDecorView());
                if (field != null) {
                    field.setText(text.trim().substring("type:".length()));
                }
                continue;
            }
            if (text.trim().equals("back")) {
                top().onBackPressed(); // the device's Back button
                settle();
                print("after pressing Back");
                continue;
            }
            View button = find(top().getWindow().getDecorView(), text.trim());
            if (button == null) {
                System.out.println("== no button \"" + text.trim() + "\" on this screen");
                break;
            }
            button.performClick();
            settle();
            print("after clicking \"" + text.trim() + "\"");
        }
    }

    private Activity top() {
        return stack.peek().controller.get();
    }

    /** Plays Android's part until the app has been quiet for a while (bounded). */
    public void settle() throws Exception {
        for (int quiet = 0, round = 0; quiet < 40 && round < 600; round++) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            busy |= answerPermissions() | startRequested() | finishFinished();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(50);
        }
    }

    private boolean answerPermissions() {
        ShadowActivity.PermissionsRequest request = stack.isEmpty() ? null : shadowOf(top()).getLastRequestedPermission();
        if (request == null || request == answered) {
            return false;
        }
        answered = request;
        // The permission dialog covers the activity: it pauses, and resumes once the dialog is answered.
        stack.peek().controller.pause();
        boolean grant = granting();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        stack.peek().controller.resume().postResume();
        return true;
    }

    private static boolean granting() {
        return !"deny".equals(System.getProperty("start.permissions"));
    }

    /**
     * The system's device-admin dialog, answered as the permission dialogs are: a grant makes the admin active and
     * its receiver hears onEnabled; the caller gets RESULT_OK, or RESULT_CANCELED on deny.
     */
    private void answerAdminDialog(Intent dialog, boolean forResult) {
        stack.peek().controller.pause();
        boolean grant = granting();
        if (grant) {
            ComponentName admin = dialog.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
            Context app = RuntimeEnvironment.getApplication();
            shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
            app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== the device-admin dialog: " + (grant ? "activated" : "denied"));
        if (forResult) {
            shadowOf(top()).receiveResult(dialog, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
        stack.peek().controller.resume().postResume();
    }

    private boolean startRequested() throws Exception {
        // the host logs every start, a receiver's too, also as one for a result, in one log whichever activity asks
        ShadowActivity.IntentForResult forResult = shadowOf(stack.isEmpty() ? new Activity() : top()).getNextStartedActivityForResult();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (forResult != null) {
            next = forResult.intent;
        }
        if (next == null) {
            return false;
        }
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            return true; // the permission dialog: answered by answerPermissions
        }
        if (DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(next.getAction())) {
            answerAdminDialog(next, forResult != null);
            return true;
        }
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        if (next.getComponent() == null && Intent.ACTION_VIEW.equals(next.getAction()) && next.getDataString().startsWith("https://")) {
            System.out.println("== the browser opens " + next.getData().getHost() + next.getData().getPath());
            Intent back = browse(next);
            android.content.pm.ResolveInfo app = back == null ? null : pm.resolveActivity(back, 0);
            next = app == null ? next : back.setClassName(app.activityInfo.packageName, app.activityInfo.name);
        }
        if (forResult != null && next.filterEquals(VpnService.prepare(RuntimeEnvironment.getApplication()))) {
            // the system's VPN consent dialog, answered as the permission dialogs are
            boolean grant = granting();
            if (grant) {
                ShadowVpnService.setPrepareResult(null);
            }
            stack.peek().controller.pause();
            shadowOf(top()).receiveResult(next, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            stack.peek().controller.resume().postResume();
            return true;
        }
        if (next.getComponent() == null || !next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            System.out.println("== the app opened outside itself: " + next);
            return true;
        }
        for (Screen screen : stack) {
            // a singleTask activity, or one asked to come to the top, gets the intent where it stands
            boolean single = pm.getActivityInfo(next.getComponent(), 0).launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK
                    || (next.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)) != 0;
            if (single && screen.controller.get().getComponentName().equals(next.getComponent())) {
                while (stack.peek() != screen) {
                    stack.pop().controller.pause().stop().destroy();
                }
                if (screen.controller.get().isResumed()) {
                    screen.controller.newIntent(next);
                } else {
                    screen.controller.newIntent(next).restart().resume().postResume();
                }
                return true;
            }
        }
        if (!stack.isEmpty()) {
            stack.peek().controller.pause().stop();
        }
        stack.push(new Screen(next, forResult != null ? forResult.requestCode : -1));
        return true;
    }

    private boolean finishFinished() {
        // what a finishing activity started is delivered first, as Android does before resuming the one below
        if (stack.size() < 2 || !top().isFinishing() || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) {
            return false;
        }
        Screen done = stack.pop();
        ShadowActivity finished = shadowOf(done.controller.get());
        done.controller.pause().stop().destroy();
        if (done.requestCode >= 0) {
            shadowOf(top()).receiveResult(done.intent, finished.getResultCode(), finished.getResultIntent());
        }
        stack.peek().controller.restart().resume().postResume();
        return true;
    }

    private void print(String when) {
        System.out.println("== " + when);
        if (stack.isEmpty()) {
            System.out.println("no activity (the home screen)");
            System.out.println("detection: " + ZDetection2.getCurrentState());
            return;
        }
        Activity activity = top();
        System.out.println("activity: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment != null && fragment.isVisible()) {
                    System.out.println("fragment: " + fragment.getClass().getSimpleName());
                }
            }
        }
        texts(activity.getWindow().getDecorView());
        System.out.println("detection: " + ZDetection2.getCurrentState());
        if (ZVpnService.IsRunning) {
            System.out.println("local VPN: running");
        }
    }

    private static void texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String kind = view instanceof Button || view.hasOnClickListeners() ? "button: " : "text: ";
            System.out.println(kind + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static EditText field(View view) {
        if (view instanceof EditText && view.isShown()) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The visible text's view, or the nearest one holding it that takes clicks. */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(text)) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) {
                    return v;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void screenshot(File file) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getPath());
    }
}
