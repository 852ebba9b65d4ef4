// Stand-in for the parts of the phone that Robolectric only records: it starts the services that
// the app asked for, hands each its command, destroys a service once it has stopped itself, and
// keeps the main looper's clock moving with real time while something is awaited. It also plays
// the WebView, which Robolectric does not render.
package com.valvotix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import com.valvotix.app.R;
import com.valvotix.app.TurnstileActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Phone {
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static int startId;

    private Phone() {}

    /**
     * Destroys the services that stopped themselves, then delivers every recorded start, creating
     * the service first where none runs: a stop that came first is carried out first.
     */
    @SuppressWarnings("unchecked")
    public static void runServices() throws Exception {
        for (Iterator<ServiceController<? extends Service>> it = running.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> controller = it.next();
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                it.remove();
                controller.destroy();
            }
        }
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                running.put(name, controller);
            }
            controller.get().onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs the main looper and the services until the condition holds. */
    public static void await(BooleanSupplier condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            // One due task at a time, as a phone draws between them; idle() would run until the
            // worker stops posting.
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            while (!looper.isIdle()) {
                looper.runOneTask();
                if (condition.getAsBoolean()) return;
            }
            runServices();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Plays the WebView: loads the challenge page the activity asked for and follows its link. */
    public static void passSecurityCheck(Activity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        await(() -> shadow.peekNextStartedActivityForResult() != null, 30_000);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        TurnstileActivity check = Robolectric.buildActivity(TurnstileActivity.class, started.intent).setup().get();
        WebView view = check.findViewById(R.id.challengeWebView);
        String page;
        try (InputStream input = new URL(shadowOf(view).getLastLoadedUrl()).openStream()) {
            page = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher link = Pattern.compile("href=\"(valvotix://[^\"]+)\"").matcher(page);
        if (!link.find()) throw new AssertionError("The challenge page has no callback link");
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link.group(1));
        shadow.receiveResult(started.intent, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
    }

    /** Destroys every running service, as the system does when the app's process dies. */
    public static void stopAll() {
        for (ServiceController<? extends Service> controller : running.values()) controller.destroy();
        running.clear();
    }

    /** The text of every visible text view and button, in screen order. */
    public static String screen(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(view instanceof android.widget.Button ? "[" + ((TextView) view).getText() + (view.isEnabled() ? "" : ", disabled") + "]" : ((TextView) view).getText()).append('\n');
        }
        if (view instanceof ProgressBar) text.append("progress ").append(((ProgressBar) view).getProgress() / 10).append("%\n");
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) text.append(screen(((ViewGroup) view).getChildAt(index)));
        }
        return text.toString();
    }
}
