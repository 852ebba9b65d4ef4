/*
 * Drives link creation end to end: each test starts a local signalling server, shares files into
 * MainActivity and checks status text and stored sessions. The tests cover a second start being
 * refused while a session waits, a failed config load, the security check's token and URL
 * handling, copying and sharing the link, cancelling while waiting or while the first HTTP call
 * hangs, expiry of an unopened link, and a signal whose signature does not verify.
 */
package com.valvotix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.valvotix.stubs.Phone;
import com.valvotix.stubs.Recipient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class LinkTest extends AppHarness {
    @Test public void linkIsCreatedFromTwoFilesAndASecondStartIsRefused() throws Exception {
        // A ten-minute lifetime keeps the link valid for the whole test.
        startServer(600_000, "");
        MainActivity activity = share(uris(file("a.bin", 1000), file("b.bin", 2000)));
        String link = createLink(activity);
        SessionRecord session = onlySession();
        // The link carries the room id in r, then k, the receiver ticket in t, and role=receive.
        assertTrue(link.startsWith("https://share.example/transfer#r=" + session.room.roomId() + "&k="));
        assertTrue(link.endsWith("&t=" + session.room.receiverTicket() + "&role=receive"));
        assertEquals(TransferSnapshot.Phase.WAITING, session.snapshot.phase);
        // 1000 + 2000 bytes from the two shared files.
        assertEquals(3000, session.totalBytes);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cancel).getVisibility());
        assertTrue(!activity.findViewById(R.id.createLink).isEnabled());

        // A second start arrives while the first session still waits for a recipient.
        TransferService.start(activity, uris(file("c.bin", 10)), "");
        Phone.runServices();
        assertEquals(1, SessionStore.list(activity).size());
        // Still one stored session, and no further service start is queued.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test public void failingConfigLoadShowsItAndEnablesTheButtonAgain() throws Exception {
        startServer(600_000, "");
        // Closing the server before the tap makes the config request fail to connect.
        server.close();
        MainActivity activity = share(uris(file("a.bin", 10)));
        activity.findViewById(R.id.createLink).performClick();
        // The failure is reported as a toast.
        Phone.await(() -> ShadowToast.getLatestToast() != null, 30_000);
        Button create = activity.findViewById(R.id.createLink);
        assertTrue(create.isEnabled());
        // The button's label is restored along with its enabled state.
        assertEquals("Create private link", create.getText().toString());
        assertTrue(SessionStore.list(activity).isEmpty());
    }

    @Test public void securityCheckPassesWithTheIssuedTokenOrIsCancelled() throws Exception {
        startServer(600_000, "site-key");
        MainActivity activity = share(uris(file("a.bin", 10)));
        activity.findViewById(R.id.createLink).performClick();
        // With a site key set, the link is ready only after the check is passed.
        Phone.passSecurityCheck(activity);
        awaitTitle(activity, "Private link ready");

        // Opens the check screen directly to test its loading and URL filtering.
        Intent intent = new Intent().putExtra(TurnstileActivity.EXTRA_SITE_KEY, "site-key").putExtra(TurnstileActivity.EXTRA_CHALLENGE_URL, base + "/turnstile");
        TurnstileActivity check = Robolectric.buildActivity(TurnstileActivity.class, intent).setup().get();
        WebView view = check.findViewById(R.id.challengeWebView);
        // The challenge URL gets the site key and callback=android as query parameters.
        assertEquals(base + "/turnstile?sitekey=site-key&callback=android", shadowOf(view).getLastLoadedUrl());
        // true means the WebView refuses the load, so a page from another host is blocked, while a
        // path under base is let through.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://elsewhere.example/"));
        assertTrue(!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, base + "/turnstile/next"));
        // The custom-scheme URL carries the token, and the activity returns it with RESULT_OK.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "valvotix://turnstile?token=abc");
        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
        assertEquals("abc", shadowOf(check).getResultIntent().getStringExtra(TurnstileActivity.EXTRA_TOKEN));

        MainActivity second = share(uris(file("b.bin", 10)));
        // The session created above is still waiting; cancelling it first means this create is not
        // refused as in the first test.
        TransferService.cancel(second, "");
        Phone.runServices();
        second.findViewById(R.id.createLink).performClick();
        Phone.await(() -> shadowOf(second).peekNextStartedActivityForResult() != null, 30_000);
        ShadowActivity.IntentForResult started = shadowOf(second).getNextStartedActivityForResult();
        // A cancelled check result ends creation with this toast.
        shadowOf(second).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Security verification was cancelled.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void copyAndShareHandOnTheLink() throws Exception {
        startServer(600_000, "");
        MainActivity activity = share(uris(file("a.bin", 10)));
        String link = createLink(activity);
        activity.findViewById(R.id.copyLink).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        activity.findViewById(R.id.shareNative).performClick();
        // The share button opens a chooser wrapping a send intent whose text ends with the link.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
    }

    @Test public void cancelWhileWaitingEndsTheSession() throws Exception {
        startServer(600_000, "");
        MainActivity activity = share(uris(file("a.bin", 10)));
        createLink(activity);
        activity.findViewById(R.id.cancel).performClick();
        awaitTitle(activity, "Transfer cancelled");
        assertEquals(TransferSnapshot.Phase.CANCELLED, onlySession().snapshot.phase);
        // Cancel is hidden once the session has ended.
        assertEquals(View.GONE, activity.findViewById(R.id.cancel).getVisibility());

        // A late cancel naming the ended session leaves the next one running.
        String ended = onlySession().id;
        MainActivity second = share(uris(file("b.bin", 10)));
        String link = createLink(second);
        // A cancel that names the earlier, ended session must not stop this one, so the recipient
        // still completes the transfer.
        TransferService.cancel(second, ended);
        try (Recipient recipient = new Recipient(link, base, folder.newFolder())) {
            recipient.open();
            awaitTitle(second, "Transfer complete");
        }
    }

    @Test public void cancelWhilePreparingStaysCancelledWhenTheServerThenDrops() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A loopback socket with a backlog of one that never answers HTTP, so the prepare thread's
        // request hangs.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("valvotix.server", "http://127.0.0.1:" + silent.getLocalPort());
            TransferService.start(context, uris(file("a.bin", 10)), "");
            Phone.runServices();
            // Accepting the connection proves the request is in flight before the cancel is sent.
            Socket held = silent.accept();
            TransferService.cancel(context, "");
            Phone.runServices();
            // Closing the socket makes the pending request fail after the cancel; the snapshot
            // must still read CANCELLED.
            held.close();
        }
        // Waits for the valvotix-prepare thread to end, so any late failure it might record has
        // happened before the check.
        Phone.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals("valvotix-prepare")), 30_000);
        assertEquals(TransferSnapshot.Phase.CANCELLED, TransferService.snapshot(context).phase);
    }

    @Test public void unopenedLinkExpiresAndTheListSaysSo() throws Exception {
        // A 1.5-second lifetime lets the link expire while the test waits.
        startServer(1500, "");
        MainActivity activity = share(uris(file("a.bin", 10)));
        createLink(activity);
        awaitTitle(activity, "Link expired");
        assertEquals(TransferSnapshot.Phase.EXPIRED, onlySession().snapshot.phase);
        activity.findViewById(R.id.navSessions).performClick();
        Button item = (Button) ((LinearLayout) activity.findViewById(R.id.sessionsContainer)).getChildAt(0);
        // A list entry shows the file name, a line break, then the session's title.
        assertEquals("a.bin\nLink expired", item.getText().toString());
    }

    @Test public void signalWithAWrongSignatureFailsTheSession() throws Exception {
        startServer(600_000, "");
        MainActivity activity = share(uris(file("a.bin", 10)));
        // Swapping '#' for '?' lets Uri read the fragment's r and t as query parameters.
        Uri link = Uri.parse(createLink(activity).replace('#', '?'));
        WebSocket socket = new WebSocketFactory().createSocket(base.replace("http", "ws") + "/signal").connect();
        // Joins as the receiver with the link's room and ticket, but signs nothing with the link
        // key.
        socket.sendText(new JSONObject().put("type", "join").put("roomId", link.getQueryParameter("r")).put("peerId", "intruder")
                .put("role", "receive").put("ticket", link.getQueryParameter("t")).toString());
        awaitTitle(activity, "Recipient found");
        // "forged" cannot match the HMAC of the body, so the sender rejects the signal and stops
        // the session.
        socket.sendText(new JSONObject().put("type", "signal").put("body", "{\"kind\":\"ice\"}").put("signature", "forged").toString());
        awaitTitle(activity, "Transfer stopped");
        assertEquals("The connection message could not be authenticated.", text(activity, R.id.statusDetail));
        socket.disconnect();
    }
}
