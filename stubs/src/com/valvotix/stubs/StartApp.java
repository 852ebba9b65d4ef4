// The start: hosts the app under Robolectric as a phone would run it. It shares the files named in
// start.files into MainActivity, taps "Create private link" against the server stand-in (with
// start.challenge it passes the security check as the WebView would), opens the link with the
// recipient stand-in into start.folder and prints the screen as it changes. stubs/start runs it.
package com.valvotix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.valvotix.app.MainActivity;
import com.valvotix.app.R;
import com.valvotix.app.TurnstileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        boolean challenge = Boolean.getBoolean("start.challenge");
        try (SignalServer server = new SignalServer(10 * 60_000L, challenge ? "start-site-key" : "")) {
            String base = server.start();
            System.setProperty("valvotix.server", base);
            Robolectric.setupContentProvider(FolderProvider.class, FolderProvider.AUTHORITY);
            ArrayList<Uri> uris = new ArrayList<>();
            for (String path : System.getProperty("start.files", "").split(File.pathSeparator)) uris.add(FolderProvider.uri(new File(path)));
            Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, share).setup().get();
            show("Files shared in", activity);

            activity.findViewById(R.id.createLink).performClick();
            if (challenge) passSecurityCheck(activity);
            TextView status = activity.findViewById(R.id.status);
            Phone.await(() -> !status.getText().toString().startsWith("Preparing"), 30_000);
            show("After tapping Create private link", activity);
            String link = ((TextView) activity.findViewById(R.id.shareLink)).getText().toString();
            if (link.isEmpty()) return;

            File folder = new File(System.getProperty("start.folder", "target/received"));
            folder.mkdirs();
            try (Recipient recipient = new Recipient(link, base, folder)) {
                recipient.open();
                String[] last = { "" };
                Phone.await(() -> {
                    String title = status.getText().toString();
                    if (!title.equals(last[0])) show("Screen", activity);
                    last[0] = title;
                    return title.equals("Transfer complete") || title.equals("Transfer stopped");
                }, 120_000);
                show("Finished", activity);
            }
            activity.findViewById(R.id.navSessions).performClick();
            show("Sessions", activity);
            System.out.println("== Files in " + folder.getAbsolutePath());
            for (Uri uri : uris) {
                File sent = new File(FolderProvider.root, uri.getPath());
                File arrived = new File(folder, sent.getName());
                boolean same = arrived.isFile() && Arrays.equals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(arrived.toPath()));
                System.out.println(arrived + (same ? ": byte-equal to " : ": differs from ") + sent);
            }
        }
    }

    /** Plays the WebView: loads the challenge page the activity asked for and follows its link. */
    private static void passSecurityCheck(MainActivity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        Phone.await(() -> shadow.peekNextStartedActivityForResult() != null, 30_000);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        TurnstileActivity check = Robolectric.buildActivity(TurnstileActivity.class, started.intent).setup().get();
        WebView view = check.findViewById(R.id.challengeWebView);
        String page;
        try (InputStream input = new URL(shadowOf(view).getLastLoadedUrl()).openStream()) {
            page = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher link = Pattern.compile("href=\"(valvotix://[^\"]+)\"").matcher(page);
        if (!link.find()) throw new AssertionError("The challenge page has no callback link");
        System.out.println("== Security check: the page links to " + link.group(1).replaceFirst("token=.*", "token=…"));
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link.group(1));
        shadow.receiveResult(started.intent, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
    }

    private static void show(String heading, Activity activity) {
        System.out.println("== " + heading + "\n" + Phone.screen(activity.getWindow().getDecorView()));
    }
}
