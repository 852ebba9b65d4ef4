/*
 * Checks MainActivity's screens with Robolectric: an empty home, files arriving by share or by the
 * document picker, and the selection surviving recreation. Other tests seed sessions through
 * SessionStore and AppHarness.record, then check the sessions list text, the detail panel for each
 * phase, opening a session from an intent extra, and the order in which back moves from detail to
 * the list to home and then finishes.
 */
package com.valvotix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.valvotix.stubs.FolderProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppHarness {
    @Test public void homeOpensWithNoSelection() {
        // Without an intent nothing is selected, so Create private link starts disabled.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("No files selected", text(activity, R.id.fileSummary));
        assertFalse(activity.findViewById(R.id.createLink).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.sessionPanel).getVisibility());
        // No sessions are stored, so the label carries no count.
        assertEquals("Sessions", text(activity, R.id.navSessions));
    }

    @Test public void sharedFilesShowNamesAndTotalWithoutDuplicates() throws Exception {
        File first = file("report.pdf", 1536);
        File second = file("photo.jpg", 2048);
        // The same provider URI twice plus a file URI of the same file still yield two files; 1536
        // + 2048 = 3584 bytes, which is 3.50 KB.
        ArrayList<Uri> uris = uris(first, second, first);
        uris.add(Uri.fromFile(first));
        MainActivity activity = share(uris);
        assertEquals("2 files selected", text(activity, R.id.fileSummary));
        assertEquals("3.50 KB total", text(activity, R.id.fileDetails));
        assertTrue(activity.findViewById(R.id.createLink).isEnabled());
    }

    @Test public void pickedFileShowsItsNameAndSizeAndStaysAfterRotation() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.selectFiles).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        Intent result = new Intent();
        // 15,728,640 bytes is 15 × 1024 × 1024, shown as 15.0 MB.
        result.setClipData(ClipData.newRawUri("", FolderProvider.uri(file("notes.txt", 15_728_640))));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        assertEquals("notes.txt", text(activity, R.id.fileSummary));
        assertEquals("15.0 MB", text(activity, R.id.fileDetails));
        // Recreating the activity, as rotation does, must keep the picked file and the enabled
        // button.
        MainActivity rotated = controller.recreate().get();
        assertEquals("notes.txt", text(rotated, R.id.fileSummary));
        assertTrue(rotated.findViewById(R.id.createLink).isEnabled());
    }

    @Test public void sessionsListShowsRecordsAndOpensDetail() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // The older failed record expires in 60 seconds and the newer waiting one in 61, so both
        // still count as unexpired.
        SessionStore.upsert(context, record("old", now - 5000, TransferSnapshot.Phase.FAILED, "Transfer stopped", "x".repeat(100), now + 60_000));
        SessionStore.upsert(context, record("new", now, TransferSnapshot.Phase.WAITING, "Private link ready", "Waiting", now + 61_000));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The nav label counts the two stored sessions.
        assertEquals("Sessions · 2", text(activity, R.id.navSessions));
        activity.findViewById(R.id.navSessions).performClick();
        LinearLayout list = activity.findViewById(R.id.sessionsContainer);
        assertEquals(2, list.getChildCount());
        // Newest first; about 61 seconds left shows as 2 min, so partial minutes round up.
        assertEquals("a.txt\nPrivate link ready · expires in 2 min", ((Button) list.getChildAt(0)).getText().toString());
        // The 100-character detail is cut to 90 characters plus an ellipsis.
        assertEquals("a.txt\nTransfer stopped\n" + "x".repeat(90) + "…", ((Button) list.getChildAt(1)).getText().toString());
        list.getChildAt(1).performClick();
        assertEquals("Transfer stopped", text(activity, R.id.status));
        // A failed session whose link has not expired offers retry, and cancel stays hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.retrySession).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cancel).getVisibility());
    }

    @Test public void openSessionExtraOpensThatSession() throws Exception {
        long now = System.currentTimeMillis();
        SessionStore.upsert(RuntimeEnvironment.getApplication(), record("done", now, TransferSnapshot.Phase.COMPLETE, "Transfer complete", "Every file was verified by the recipient.", now));
        // The extra names the stored session id that should open on launch.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(TransferService.EXTRA_OPEN_SESSION, "done");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sessionPanel).getVisibility());
        assertEquals("Transfer complete", text(activity, R.id.status));
    }

    @Test public void backStepsFromDetailToSessionsToHomeThenFinishes() throws Exception {
        long now = System.currentTimeMillis();
        SessionStore.upsert(RuntimeEnvironment.getApplication(), record("done", now, TransferSnapshot.Phase.COMPLETE, "Transfer complete", "", now));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.navSessions).performClick();
        ((LinearLayout) activity.findViewById(R.id.sessionsContainer)).getChildAt(0).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sessionPanel).getVisibility());
        // Back from the detail panel returns to the sessions list.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sessionsContent).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sessionPanel).getVisibility());
        // Back from the list goes home without finishing the activity.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.homeContent).getVisibility());
        assertFalse(activity.isFinishing());
        // Back on the home screen finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
