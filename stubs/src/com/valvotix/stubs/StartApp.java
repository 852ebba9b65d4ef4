// The start: hosts the app under Robolectric as a phone would run it. It shares the files named in
// start.files into MainActivity, taps "Create private link" against the server stand-in (with
// start.challenge it passes the security check as the WebView would), opens the link with the
// recipient stand-in into start.folder and prints the screen as it changes. stubs/start runs it.
package com.valvotix.stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvotix.app.MainActivity;
import com.valvotix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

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
            if (challenge) {
                Phone.passSecurityCheck(activity);
                System.out.println("== Security check passed with a token from " + base + "/turnstile");
            }
            TextView status = activity.findViewById(R.id.status);
            Phone.await(() -> status.length() > 0 && !status.getText().toString().startsWith("Preparing"), 30_000);
            show("After tapping Create private link", activity);
            String link = ((TextView) activity.findViewById(R.id.shareLink)).getText().toString();
            if (link.isEmpty()) return;

            File folder = new File(System.getProperty("start.folder", "target/received"));
            folder.mkdirs();
            try (Recipient recipient = new Recipient(link, base, folder)) {
                recipient.open();
                ProgressBar progress = activity.findViewById(R.id.progress);
                String[] last = { status.getText().toString() };
                Phone.await(() -> {
                    // A new title, or each further tenth of the progress bar.
                    String title = status.getText().toString();
                    String state = title + " " + progress.getProgress() / 100;
                    if (!state.equals(last[0])) show("Screen", activity);
                    last[0] = state;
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

    private static void show(String heading, Activity activity) {
        System.out.println("== " + heading + "\n" + Phone.screen(activity.getWindow().getDecorView()));
    }
}
