/*
 * Base for the Robolectric tests. Before each test it resets the service's in-memory snapshot
 * through reflection and registers FolderProvider over a fresh temporary folder. After each test
 * it stops Phone and closes any SignalServer. startServer points valvotix.server at the server it
 * started. The helpers write random files, wrap them as provider URIs, deliver them to
 * MainActivity with a send-multiple intent, and read view text or the stored sessions.
 */
package com.valvotix.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.valvotix.stubs.FolderProvider;
import com.valvotix.stubs.Phone;
import com.valvotix.stubs.SignalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Shares files into the app through the provider stand-in and drives it against the server stand-in. */
abstract class AppHarness {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    SignalServer server;
    String base;

    @Before public void newProcess() throws Exception {
        // A new process starts with no transfer in memory.
        Field current = TransferService.class.getDeclaredField("current");
        current.setAccessible(true);
        current.set(null, TransferSnapshot.IDLE);
        FolderProvider.root = folder.getRoot();
        FolderProvider.sizes = true;
        Robolectric.setupContentProvider(FolderProvider.class, FolderProvider.AUTHORITY);
    }

    @After public void stop() throws Exception {
        Phone.stopAll();
        // server stays null in tests that never call startServer.
        if (server != null) server.close();
    }

    void startServer(long lifetimeMillis, String siteKey) throws Exception {
        server = new SignalServer(lifetimeMillis, siteKey);
        base = server.start();
        // RoomApi reads this property on every call, so all later requests reach this server.
        System.setProperty("valvotix.server", base);
    }

    File file(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size means two files of the same size get identical bytes, while files
        // of different sizes differ.
        new Random(size).nextBytes(bytes);
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    static ArrayList<Uri> uris(File... files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) uris.add(FolderProvider.uri(file));
        return uris;
    }

    static MainActivity share(ArrayList<Uri> uris) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // setup runs the activity through create, start and resume, so the shared URIs are handled
        // before it returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Taps Create private link and waits for the waiting session; returns the link. */
    static String createLink(MainActivity activity) throws Exception {
        activity.findViewById(R.id.createLink).performClick();
        awaitTitle(activity, "Private link ready");
        return text(activity, R.id.shareLink);
    }

    static void awaitTitle(MainActivity activity, String title) throws Exception {
        // Polls the status text for up to 60 seconds, since the transfer runs on other threads.
        Phone.await(() -> text(activity, R.id.status).equals(title), 60_000);
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static SessionRecord onlySession() {
        List<SessionRecord> records = SessionStore.list(RuntimeEnvironment.getApplication());
        // Fails the test unless exactly one session was stored.
        assertEquals(1, records.size());
        return records.get(0);
    }

    static SessionRecord record(String id, long createdAt, TransferSnapshot.Phase phase, String title, String detail, long expiresAt) throws Exception {
        // Tickets are built from the id and the share code is empty, so each record stays distinct
        // without a server.
        RoomApi.Room room = new RoomApi.Room(id, "sender-" + id, "receiver-" + id, "", expiresAt);
        List<SelectedFile> files = List.of(new SelectedFile(Uri.parse("content://" + FolderProvider.AUTHORITY + "/a.txt"), "a.txt", 5, "text/plain"));
        TransferSnapshot snapshot = new TransferSnapshot(phase, title, detail, "https://share.example/transfer#r=" + id, 0, 5, 0, id, expiresAt);
        // The totals of 5 bytes match the single a.txt entry, and the record's share link equals
        // the snapshot's.
        return new SessionRecord(createdAt, files, 5, new JSONObject(), room, new byte[32], snapshot.shareLink, snapshot);
    }
}
