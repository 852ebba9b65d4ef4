/*
 * Runs whole transfers end to end under Robolectric. startServer brings up the server at base,
 * which Recipient joins over its /signal WebSocket. Files are shared into MainActivity or handed
 * straight to TransferService, and the Recipient stub opens the private link and downloads over
 * WebRTC. Each test then waits through Phone.await for a status title or a stored snapshot phase;
 * await steps the main looper and starts recorded services as it goes. The test then compares the
 * bytes that arrived with the originals. Fields set on Recipient before open choose a subset, a
 * preview range, a pause, a dropped connection or a cancel.
 */
package com.valvotix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.view.View;

import com.valvotix.stubs.Phone;
import com.valvotix.stubs.Recipient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TransferTest extends AppHarness {
    /**
     * Each recipient writes into its own new temporary folder, so files from an earlier recipient
     * in the same test can't mix in.
     */
    private Recipient recipient(String link) throws Exception {
        return new Recipient(link, base, folder.newFolder());
    }

    /**
     * Compares the whole content of the sent file with the file of the same name in the target
     * folder. A missing file fails with an exception from readAllBytes, not an assertion.
     */
    private static void assertArrived(File sent, File into) throws Exception {
        assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(new File(into, sent.getName()).toPath()));
    }

    @Test public void twoFilesArriveWholeAndTheReceiptIsVerified() throws Exception {
        startServer(600_000, "");
        File first = file("a.bin", 400_000);
        File second = file("b.txt", 3000);
        MainActivity activity = share(uris(first, second));
        File into = folder.newFolder();
        // try-with-resources closes the recipient, disposing its peer and socket, before the
        // assertions on the activity below run.
        try (Recipient recipient = new Recipient(createLink(activity), base, into)) {
            recipient.open();
            awaitTitle(activity, "Transfer complete");
            assertArrived(first, into);
            assertArrived(second, into);
        }
        assertEquals("Every file was verified by the recipient.", text(activity, R.id.statusDetail));
        assertEquals(TransferSnapshot.Phase.COMPLETE, onlySession().snapshot.phase);
    }

    @Test public void aChosenSubsetArrivesAlone() throws Exception {
        startServer(600_000, "");
        File second = file("b.bin", 5000);
        MainActivity activity = share(uris(file("a.bin", 4000), second));
        File into = folder.newFolder();
        try (Recipient recipient = new Recipient(createLink(activity), base, into)) {
            // Only the second offered position is accepted, so Recipient opens an output file for
            // b.bin alone.
            recipient.indexes = new int[] { 1 };
            recipient.open();
            awaitTitle(activity, "Transfer complete");
        }
        // The folder holds only b.bin, which shows that a.bin was never written.
        assertEquals(Arrays.asList("b.bin"), Arrays.asList(into.list()));
        assertArrived(second, into);
    }

    @Test public void previewRangeComesBackAndTheTransferStillCompletes() throws Exception {
        startServer(600_000, "");
        File first = file("a.bin", 300_000);
        MainActivity activity = share(uris(first));
        try (Recipient recipient = recipient(createLink(activity))) {
            recipient.previewIndex = 0;
            // The range is inclusive: bytes 1000 through 200,000, which is 199,001 bytes in all.
            recipient.previewStart = 1000;
            recipient.previewEnd = 200_000;
            recipient.open();
            awaitTitle(activity, "Transfer complete");
            // copyOfRange's end is exclusive, hence 200,001 to match the inclusive end of 200,000.
            assertArrayEquals(Arrays.copyOfRange(Files.readAllBytes(first.toPath()), 1000, 200_001), recipient.preview);
        }
    }

    @Test public void aPauseAndDropMidFileResumesAndTheFilesArriveWhole() throws Exception {
        startServer(600_000, "");
        File first = file("a.bin", 2_000_000);
        File second = file("b.bin", 700_000);
        MainActivity activity = share(uris(first, second));
        File into = folder.newFolder();
        try (Recipient recipient = new Recipient(createLink(activity), base, into)) {
            // The first file is 2,000,000 bytes, so the drop at 500,000 falls inside it. Recipient
            // then rejoins after 500 ms, reopens that file for appending and sends resume with its
            // index and byte count.
            recipient.dropAfter = 500_000;
            // A pause asked just before the drop ends with that connection.
            recipient.pauseAfter = 500_000;
            recipient.open();
            awaitTitle(activity, "Transfer complete");
            assertArrived(first, into);
            assertArrived(second, into);
        }
    }

    @Test public void recipientCancelStopsTheSessionAndRetrySendsWithTheSameLink() throws Exception {
        startServer(600_000, "");
        File first = file("a.bin", 600_000);
        MainActivity activity = share(uris(first));
        String link = createLink(activity);
        try (Recipient recipient = recipient(link)) {
            // Cancel goes out after the first binary chunk, since any chunk makes the received
            // count at least 1.
            recipient.cancelAfter = 1;
            recipient.open();
            awaitTitle(activity, "Transfer stopped");
        }
        assertEquals("The recipient cancelled the transfer.", text(activity, R.id.statusDetail));
        // The stopped session must offer retry before the click below.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.retrySession).getVisibility());

        // Retrying keeps the same private link, so a second Recipient built from the saved link
        // string can join.
        activity.findViewById(R.id.retrySession).performClick();
        File into = folder.newFolder();
        try (Recipient recipient = new Recipient(link, base, into)) {
            recipient.open();
            awaitTitle(activity, "Transfer complete");
            assertEquals(link, text(activity, R.id.shareLink));
            assertArrived(first, into);
        }
    }

    @Test public void senderCancelWhileSendingReachesTheRecipient() throws Exception {
        startServer(600_000, "");
        MainActivity activity = share(uris(file("a.bin", 100_000)));
        try (Recipient recipient = recipient(createLink(activity))) {
            // The flow pause is sent after the first chunk and is never lifted, so the sender
            // stays paused for the rest of the test.
            recipient.pauseAfter = 1;
            recipient.open();
            // Paused, the sender holds back the file's hash once every byte is acknowledged.
            Phone.await(() -> TransferService.snapshot(activity).transferredBytes == 100_000
                    && text(activity, R.id.status).equals("Sending directly"), 30_000);
            // Cancel is pressed while the sender is paused with every byte acknowledged. The test
            // expects this cancel to reach the recipient as a control message.
            activity.findViewById(R.id.cancel).performClick();
            awaitTitle(activity, "Transfer cancelled");
            // Recipient sets senderCancelled when a cancel message arrives on its data channel.
            Phone.await(() -> recipient.senderCancelled, 30_000);
        }
    }

    @Test public void restartedServiceRestoresTheActiveSessionAndFinishesIt() throws Exception {
        startServer(600_000, "");
        File first = file("a.bin", 100_000);
        Context context = RuntimeEnvironment.getApplication();
        // The service is started outside Phone so that the test holds its controller and can
        // destroy it.
        ServiceController<TransferService> before = startService(first);
        Phone.await(() -> TransferService.snapshot(context).detail.equals("Waiting for the recipient to open the link."), 30_000);
        before.destroy();
        newProcess();

        TransferService after = Robolectric.buildService(TransferService.class).create().get();
        // Android hands a null intent to a sticky service that it recreates. With that null
        // intent, the test expects the service to pick up the active session from the store.
        after.onStartCommand(null, 0, 1);
        File into = folder.newFolder();
        // The link is read back from the stored session, since no activity shows it here.
        try (Recipient recipient = new Recipient(onlySession().shareLink, base, into)) {
            recipient.open();
            // Progress is watched in the store rather than on screen, with a longer timeout.
            Phone.await(() -> onlySession().snapshot.phase == TransferSnapshot.Phase.COMPLETE, 60_000);
            assertArrived(first, into);
        }
    }

    @Test public void timeoutCancelsWithAndroidsTimeLimitMessage() throws Exception {
        startServer(600_000, "");
        ServiceController<TransferService> service = startService(file("a.bin", 10));
        // Waits until a session is stored and has reached WAITING. The phase reads null while
        // nothing is stored.
        Phone.await(() -> onlySessionPhase() == TransferSnapshot.Phase.WAITING, 30_000);
        // onTimeout(int, int) is the Service callback that Android calls when a data-sync
        // foreground service reaches its time limit.
        service.get().onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        // The snapshot is read straight after onTimeout returns, so the cancel and its message
        // have to be stored within that call.
        TransferSnapshot snapshot = onlySession().snapshot;
        assertEquals(TransferSnapshot.Phase.CANCELLED, snapshot.phase);
        assertTrue(snapshot.detail.startsWith("Android's background-transfer time limit was reached."));
        // The service must also have stopped itself, which Robolectric records rather than
        // destroying it.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test public void selectionWithAnIndexOutOfRangeFailsTheSession() throws Exception {
        startServer(600_000, "");
        MainActivity activity = share(uris(file("a.bin", 10), file("b.bin", 10)));
        try (Recipient recipient = recipient(createLink(activity))) {
            // Position 2 is past the two offered files, which are 0 and 1.
            recipient.indexes = new int[] { 0, 2 };
            recipient.open();
            awaitTitle(activity, "Transfer stopped");
        }
        assertEquals("The recipient sent an invalid file selection.", text(activity, R.id.statusDetail));
        assertFalse(onlySession().snapshot.isActive());
    }

    private static TransferSnapshot.Phase onlySessionPhase() {
        // Gives null while the store is empty, so the await in the timeout test keeps polling
        // instead of reading a session that isn't stored yet.
        return SessionStore.list(RuntimeEnvironment.getApplication()).isEmpty() ? null : onlySession().snapshot.phase;
    }

    /** Starts the service as Android would for TransferService.start, outside Phone. */
    private static ServiceController<TransferService> startService(File file) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TransferService.start(context, uris(file), "");
        // Robolectric records the started service's intent rather than running it. Taking that
        // intent off the queue here stops Phone.runServices from starting a second copy.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<TransferService> controller = Robolectric.buildService(TransferService.class, intent).create();
        // Delivers the command with start id 1, as the first start would.
        controller.get().onStartCommand(intent, 0, 1);
        return controller;
    }
}
