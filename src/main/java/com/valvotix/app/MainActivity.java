/*
 * Runs the main screen, which switches among three views: the home file picker, the sessions list
 * and one session's detail panel. The flags detailVisible and sessionsVisible and the field
 * selectedSessionId track which view is shown. Files come from the document picker or from share
 * intents, are filtered to content URIs and kept in selectedUris, and the saved state bundle
 * carries them across recreation. Creating a link loads a RoomApi configuration, may run a
 * challenge in TurnstileActivity, and then passes the URIs and token to TransferService. Between
 * onStart and onStop, a broadcast receiver redraws the detail panel and the sessions list whenever
 * the service announces a state change.
 */
package com.valvotix.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/** Main screen: choose local files, start the transfer service and browse sessions. */
public final class MainActivity extends Activity {
  /**
   * These request codes let onActivityResult tell the picker result from the challenge result; the
   * notification code is only passed to requestPermissions.
   */
  private static final int REQUEST_FILES = 100;
  private static final int REQUEST_TURNSTILE = 101;
  private static final int REQUEST_NOTIFICATIONS = 102;
  /**
   * These are bundle keys that onSaveInstanceState writes and onCreate reads back.
   */
  private static final String STATE_DETAIL = "detailVisible";
  private static final String STATE_SESSIONS = "sessionsVisible";
  private static final String STATE_SESSION = "selectedSession";
  private static final String STATE_FILES = "selectedFiles";

  /**
   * Holds the chosen content URIs in first-seen order, capped at 500 by addUrisFromIntent; an
   * empty list keeps the create button disabled.
   */
  private final ArrayList<Uri> selectedUris = new ArrayList<>();
  /**
   * Holds the link shown in the detail panel; copyLink and shareLink do nothing while it is null
   * or blank.
   */
  private String currentLink = "";
  /**
   * A blank value means the detail panel follows whatever snapshot the service reports, and render
   * then pins it to that snapshot's session.
   */
  private String selectedSessionId = "";
  /**
   * Marked volatile because background threads write it and prepareShare reads it on the UI
   * thread.
   */
  private volatile RoomApi.Config cachedConfig;
  /**
   * detailVisible outranks sessionsVisible in both handleBack and renderInitialSession.
   */
  private boolean detailVisible;
  private boolean sessionsVisible;
  /**
   * Lets onStop unregister only after onStart has registered.
   */
  private boolean receiverRegistered;

  private ScrollView rootScroll;
  private LinearLayout homeContent;
  private LinearLayout sessionsContent;
  private TextView fileSummary;
  private TextView fileDetails;
  private Button createLink;
  private LinearLayout sessionPanel;
  private TextView status;
  private TextView statusDetail;
  private ProgressBar progress;
  private TextView shareLink;
  private LinearLayout shareActions;
  private LinearLayout sessionsContainer;
  private TextView sessionsEmpty;
  private Button cancelButton;
  private Button retryButton;
  private Button navHome;
  private Button navSessions;

  /**
   * The receiver ignores the broadcast's extras and reads the service's current snapshot. It
   * redraws the detail panel only when the panel is open and either no session is pinned or the
   * snapshot belongs to the pinned one; the sessions list is rebuilt on every broadcast.
   */
  private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      TransferSnapshot snapshot = TransferService.snapshot(MainActivity.this);
      if (detailVisible && (selectedSessionId.isBlank()
          || selectedSessionId.equals(snapshot.sessionId))) render(snapshot);
      renderSessions();
    }
  };

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    rootScroll = findViewById(R.id.rootScroll);
    homeContent = findViewById(R.id.homeContent);
    sessionsContent = findViewById(R.id.sessionsContent);
    fileSummary = findViewById(R.id.fileSummary);
    fileDetails = findViewById(R.id.fileDetails);
    createLink = findViewById(R.id.createLink);
    sessionPanel = findViewById(R.id.sessionPanel);
    status = findViewById(R.id.status);
    statusDetail = findViewById(R.id.statusDetail);
    progress = findViewById(R.id.progress);
    shareLink = findViewById(R.id.shareLink);
    shareActions = findViewById(R.id.shareActions);
    sessionsContainer = findViewById(R.id.sessionsContainer);
    sessionsEmpty = findViewById(R.id.sessionsEmpty);
    cancelButton = findViewById(R.id.cancel);
    retryButton = findViewById(R.id.retrySession);
    navHome = findViewById(R.id.navHome);
    navSessions = findViewById(R.id.navSessions);

    // Restores navigation and selection after recreation; on a fresh start every field keeps its
    // default.
    if (savedInstanceState != null) {
      detailVisible = savedInstanceState.getBoolean(STATE_DETAIL, false);
      sessionsVisible = savedInstanceState.getBoolean(STATE_SESSIONS, false);
      selectedSessionId = savedInstanceState.getString(STATE_SESSION, "");
      ArrayList<Uri> saved = savedInstanceState.getParcelableArrayList(STATE_FILES);
      if (saved != null) selectedUris.addAll(saved);
    }
    applySystemInsets();
    // On API 33 and later, back gestures go through this dispatcher callback; older versions reach
    // handleBack through onBackPressed.
    if (Build.VERSION.SDK_INT >= 33) {
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
    }
    findViewById(R.id.selectFiles).setOnClickListener(view -> chooseFiles());
    createLink.setOnClickListener(view -> prepareShare());
    findViewById(R.id.copyLink).setOnClickListener(view -> copyLink());
    findViewById(R.id.shareNative).setOnClickListener(view -> shareLink());
    cancelButton.setOnClickListener(view -> TransferService.cancel(this, selectedSessionId));
    retryButton.setOnClickListener(view -> retrySelected());
    navHome.setOnClickListener(view -> showHome());
    navSessions.setOnClickListener(view -> showSessions());
    findViewById(R.id.sessionHome).setOnClickListener(view -> showSessions());

    // A recreated screen keeps its saved selection rather than the launching share.
    if (savedInstanceState == null) collectSharedFiles(getIntent());
    // Runs after the shared files are collected, so an intent that opens a session takes over
    // navigation while any files shared with it stay selected.
    selectFromIntent(getIntent());
    renderFiles();
    renderSessions();
    // Runs after both lists are filled because it may switch the visible view.
    renderInitialSession();
    requestNotificationPermission();
    preloadConfig();
  }

  @Override protected void onStart() {
    super.onStart();
    IntentFilter filter = new IntentFilter(TransferService.ACTION_STATE_CHANGED);
    // On API 33 and later the receiver must state its export mode; the not-exported mode keeps
    // broadcasts from other apps out.
    if (Build.VERSION.SDK_INT >= 33) registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    else registerReceiver(stateReceiver, filter);
    receiverRegistered = true;
    TransferService.ensureActive(this);
    // Broadcasts sent while the screen was stopped were missed, so the list and the view are
    // rebuilt here.
    renderSessions();
    renderInitialSession();
  }

  @Override protected void onStop() {
    if (receiverRegistered) unregisterReceiver(stateReceiver);
    receiverRegistered = false;
    super.onStop();
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent keeps later getIntent calls on the new intent; unlike onCreate, a new share always
    // replaces the selection here.
    setIntent(intent);
    collectSharedFiles(intent);
    selectFromIntent(intent);
    renderFiles();
    renderInitialSession();
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    outState.putBoolean(STATE_DETAIL, detailVisible);
    outState.putBoolean(STATE_SESSIONS, sessionsVisible);
    outState.putString(STATE_SESSION, selectedSessionId);
    outState.putParcelableArrayList(STATE_FILES, selectedUris);
    super.onSaveInstanceState(outState);
  }

  @Override public void onBackPressed() { handleBack(); }

  /**
   * Back moves from detail to the sessions list and from the list to home, and closes the screen
   * only from home.
   */
  private void handleBack() {
    if (detailVisible) showSessions();
    else if (sessionsVisible) showHome();
    else finishAfterTransition();
  }

  /**
   * Pads the root scroll view by the system bar insets so content stays clear of the bars. API 30
   * and later read typed Insets, while older versions use the per-side getters. Returning the
   * insets unconsumed lets child views see them, and requestApplyInsets forces a first pass.
   */
  private void applySystemInsets() {
    rootScroll.setOnApplyWindowInsetsListener((view, insets) -> {
      int left;
      int top;
      int right;
      int bottom;
      if (Build.VERSION.SDK_INT >= 30) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
        left = bars.left;
        top = bars.top;
        right = bars.right;
        bottom = bars.bottom;
      } else {
        left = insets.getSystemWindowInsetLeft();
        top = insets.getSystemWindowInsetTop();
        right = insets.getSystemWindowInsetRight();
        bottom = insets.getSystemWindowInsetBottom();
      }
      view.setPadding(left, top, right, bottom);
      return insets;
    });
    rootScroll.requestApplyInsets();
  }

  private void chooseFiles() {
    // Opens a multi-select picker for any openable document; the persistable flag allows
    // takePersistableUriPermission on the result.
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
        .setType("*/*")
        .addCategory(Intent.CATEGORY_OPENABLE)
        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    startActivityForResult(intent, REQUEST_FILES);
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // A successful pick replaces the whole selection. A URI whose grant cannot be persisted is
    // still kept, because the SecurityException is swallowed.
    if (request == REQUEST_FILES && result == RESULT_OK && data != null) {
      selectedUris.clear();
      addUrisFromIntent(data);
      for (Uri uri : selectedUris) {
        try {
          getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {}
      }
      renderFiles();
    } else if (request == REQUEST_TURNSTILE) {
      if (result == RESULT_OK && data != null) startTransfer(data.getStringExtra(TurnstileActivity.EXTRA_TOKEN));
      else showPreparationError("Security verification was cancelled.");
    }
  }

  private void collectSharedFiles(Intent intent) {
    if (intent == null) return;
    String action = intent.getAction();
    // Only SEND and SEND_MULTIPLE replace the selection; other intents, such as one that opens a
    // session, leave it unchanged.
    if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return;
    selectedUris.clear();
    addUrisFromIntent(intent);
    persistReadAccess(intent);
  }

  private void persistReadAccess(Intent intent) {
    // Persistable grants are taken only when the sender offered them.
    if ((intent.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) == 0) return;
    for (Uri uri : selectedUris) {
      try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
      catch (SecurityException ignored) {}
    }
  }

  private void selectFromIntent(Intent intent) {
    if (intent == null) return;
    String requested = intent.getStringExtra(TransferService.EXTRA_OPEN_SESSION);
    if (requested != null && !requested.isBlank()) {
      selectedSessionId = requested;
      detailVisible = true;
      sessionsVisible = false;
    }
  }

  /**
   * Merges the ClipData items with EXTRA_STREAM: a list for SEND_MULTIPLE, otherwise the single
   * stream plus the data URI. The LinkedHashSet drops a URI that appears in both places but keeps
   * first-seen order. The method appends to selectedUris, so callers clear it first.
   */
  private void addUrisFromIntent(Intent intent) {
    LinkedHashSet<Uri> values = new LinkedHashSet<>();
    ClipData clip = intent.getClipData();
    if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) {
      Uri uri = clip.getItemAt(i).getUri();
      if (uri != null) values.add(uri);
    }
    if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
      ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
      if (streams != null) values.addAll(streams);
    } else {
      Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (stream != null) values.add(stream);
      if (intent.getData() != null) values.add(intent.getData());
    }
    for (Uri uri : values) {
      // Keeps only content URIs, at most 500 in total; for 600 distinct content URIs the first 500
      // stay, and file URIs are always dropped.
      if ("content".equals(uri.getScheme()) && selectedUris.size() < 500) selectedUris.add(uri);
    }
  }

  /**
   * Asks each URI for its display name and size, and skips any URI whose query fails or returns no
   * row. firstName is overwritten on each readable row, so it ends as the last name found, but it
   * is shown only when exactly one file is selected.
   */
  private void renderFiles() {
    long totalSize = 0;
    int totalKnown = 0;
    String firstName = "";
    for (Uri uri : selectedUris) {
      try (Cursor cursor = getContentResolver().query(uri,
          new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null)) {
        if (cursor == null || !cursor.moveToFirst()) continue;
        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
        if (nameIndex >= 0) firstName = cursor.getString(nameIndex);
        // A size counts only when it is non-null and not negative; a total appears only if every
        // file reported one, so with three files and two sizes the details read "Sizes will be
        // checked before sending".
        if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
          long size = cursor.getLong(sizeIndex);
          if (size >= 0) {
            totalSize += size;
            totalKnown++;
          }
        }
      } catch (Exception ignored) {}
    }
    if (selectedUris.isEmpty()) {
      fileSummary.setText("No files selected");
      fileDetails.setText("Select one or many files. They remain on your phone.");
    } else if (selectedUris.size() == 1) {
      fileSummary.setText(firstName.isBlank() ? "1 file selected" : firstName);
      fileDetails.setText(totalKnown == 1 ? formatBytes(totalSize)
          : "File size will be checked before sending");
    } else {
      fileSummary.setText(selectedUris.size() + " files selected");
      fileDetails.setText(totalKnown == selectedUris.size() ? formatBytes(totalSize) + " total"
          : "Sizes will be checked before sending");
    }
    // Creating a link stays disabled while the service reports an active transfer.
    createLink.setEnabled(!selectedUris.isEmpty() && !TransferService.hasActive(this));
  }

  private void prepareShare() {
    // The button is disabled and relabelled until the challenge opens or showPreparationError
    // restores it.
    if (selectedUris.isEmpty() || TransferService.hasActive(this)) return;
    createLink.setEnabled(false);
    createLink.setText("Opening security check…");
    RoomApi.Config config = cachedConfig;
    if (config != null) {
      openSecurityCheck(config);
      return;
    }

    // No preloaded configuration yet: fetch it off the UI thread.
    new Thread(() -> {
      try {
        RoomApi.Config loaded = RoomApi.loadConfig();
        cachedConfig = loaded;
        runOnUiThread(() -> openSecurityCheck(loaded));
      } catch (final Exception e) {
        runOnUiThread(() -> showPreparationError(e.getMessage()));
      }
    }, "valvotix-config").start();
  }

  private void preloadConfig() {
    // Warms the cache at creation so that the first tap often skips the network wait.
    new Thread(() -> {
      try {
        cachedConfig = RoomApi.loadConfig();
      } catch (Exception ignored) {
        // The share tap loads the configuration again and reports any error.
      }
    }, "valvotix-config-preload").start();
  }

  private void openSecurityCheck(RoomApi.Config config) {
    // The configuration may arrive after the screen has begun closing, and then nothing is opened.
    if (isFinishing() || isDestroyed()) return;
    // The challenge runs only when both the site key and the challenge URL are non-blank;
    // otherwise the transfer starts with an empty token.
    boolean challengeAvailable = !config.turnstileSiteKey().isBlank()
        && !config.turnstileChallengeUrl().isBlank();
    if (challengeAvailable) {
      Intent challenge = new Intent(this, TurnstileActivity.class)
          .putExtra(TurnstileActivity.EXTRA_SITE_KEY, config.turnstileSiteKey())
          .putExtra(TurnstileActivity.EXTRA_CHALLENGE_URL, config.turnstileChallengeUrl());
      startActivityForResult(challenge, REQUEST_TURNSTILE);
    } else {
      startTransfer("");
    }
  }

  private void startTransfer(String token) {
    createLink.setText("Create private link");
    // A null token is sent as an empty string.
    TransferService.start(this, selectedUris, token == null ? "" : token);
    // Unpinning the session makes render adopt the session id from the service's new snapshot.
    selectedSessionId = "";
    detailVisible = true;
    render(TransferService.snapshot(this));
  }

  private void showPreparationError(String message) {
    createLink.setText("Create private link");
    // Unlike render, this re-enables the button without checking for an active transfer.
    createLink.setEnabled(!selectedUris.isEmpty());
    Toast.makeText(this, message == null || message.isBlank()
        ? "Could not open the security check. Please try again." : message, Toast.LENGTH_LONG).show();
  }

  private void render(TransferSnapshot snapshot) {
    // An IDLE snapshot leaves navigation alone and hides the panel only when no session is pinned.
    if (snapshot.phase == TransferSnapshot.Phase.IDLE) {
      createLink.setEnabled(!selectedUris.isEmpty());
      if (selectedSessionId.isBlank()) sessionPanel.setVisibility(View.GONE);
      return;
    }
    // Any other phase switches to the detail view and pins the snapshot's session.
    detailVisible = true;
    sessionsVisible = false;
    selectedSessionId = snapshot.sessionId;
    homeContent.setVisibility(View.GONE);
    sessionsContent.setVisibility(View.GONE);
    navSessions.setVisibility(View.GONE);
    navHome.setVisibility(View.VISIBLE);
    sessionPanel.setVisibility(View.VISIBLE);
    status.setText(snapshot.title);
    statusDetail.setText(snapshot.detail);
    currentLink = snapshot.shareLink;
    boolean hasShareLink = currentLink != null && !currentLink.isBlank();
    shareLink.setVisibility(hasShareLink ? View.VISIBLE : View.GONE);
    shareActions.setVisibility(hasShareLink ? View.VISIBLE : View.GONE);
    if (hasShareLink) shareLink.setText(currentLink);
    progress.setVisibility(snapshot.phase == TransferSnapshot.Phase.SENDING ? View.VISIBLE : View.GONE);
    progress.setProgress(snapshot.progressPermille, true);
    cancelButton.setVisibility(snapshot.isActive() ? View.VISIBLE : View.GONE);
    // Retry shows only when the stored record allows it at the current time; a blank session id
    // skips the lookup.
    SessionRecord record = snapshot.sessionId.isBlank() ? null : SessionStore.get(this, snapshot.sessionId);
    retryButton.setVisibility(record != null && record.canRetry(System.currentTimeMillis()) ? View.VISIBLE : View.GONE);
    createLink.setEnabled(!TransferService.hasActive(this) && !selectedUris.isEmpty());
    // Posting the scroll delays it until after the pending layout pass.
    rootScroll.post(() -> rootScroll.smoothScrollTo(0, 0));
  }

  /**
   * Chooses the view at creation, start and new intents. Without the detail flag, it shows the
   * list or home. With it, it shows the pinned session's stored record, else the live snapshot if
   * that is not IDLE, else home.
   */
  private void renderInitialSession() {
    if (!detailVisible) {
      if (sessionsVisible) showSessions();
      else showHome();
      return;
    }
    if (!selectedSessionId.isBlank()) {
      SessionRecord record = SessionStore.get(this, selectedSessionId);
      if (record != null) { render(record.snapshot); return; }
    }
    TransferSnapshot active = TransferService.snapshot(this);
    if (active.phase != TransferSnapshot.Phase.IDLE) render(active);
    else showHome();
  }

  private void showHome() {
    // Clearing the pin and the link stops later broadcasts from redrawing the detail panel.
    detailVisible = false;
    sessionsVisible = false;
    selectedSessionId = "";
    currentLink = "";
    sessionPanel.setVisibility(View.GONE);
    navHome.setVisibility(View.GONE);
    navSessions.setVisibility(View.VISIBLE);
    sessionsContent.setVisibility(View.GONE);
    homeContent.setVisibility(View.VISIBLE);
    renderSessions();
    renderFiles();
    rootScroll.post(() -> rootScroll.smoothScrollTo(0, 0));
  }

  private void showSessions() {
    // Like showHome, this unpins the session, but it leaves the file summary as it is.
    detailVisible = false;
    sessionsVisible = true;
    selectedSessionId = "";
    currentLink = "";
    sessionPanel.setVisibility(View.GONE);
    homeContent.setVisibility(View.GONE);
    navSessions.setVisibility(View.GONE);
    navHome.setVisibility(View.VISIBLE);
    sessionsContent.setVisibility(View.VISIBLE);
    renderSessions();
    rootScroll.post(() -> rootScroll.smoothScrollTo(0, 0));
  }

  private void retrySelected() {
    if (selectedSessionId.isBlank()) return;
    // The retried session is shown through the service's live snapshot rather than its stored
    // record.
    TransferService.retry(this, selectedSessionId);
    render(TransferService.snapshot(this));
  }

  /**
   * Rebuilds every row from SessionStore on each call, and the navigation label caps the count at
   * "99+". Sizes are in dp scaled by density; at density 3.0 the spacing is 30 px and the minimum
   * height is 198 px.
   */
  private void renderSessions() {
    List<SessionRecord> records = SessionStore.list(this);
    String count = records.size() > 99 ? "99+" : Integer.toString(records.size());
    navSessions.setText(records.isEmpty() ? "Sessions" : "Sessions · " + count);
    sessionsContainer.removeAllViews();
    sessionsEmpty.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
    int spacing = Math.round(10 * getResources().getDisplayMetrics().density);
    for (SessionRecord record : records) {
      Button item = new Button(this);
      item.setAllCaps(false);
      item.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
      item.setTextColor(getColor(R.color.text));
      item.setTextSize(14);
      item.setBackgroundResource(R.drawable.button_secondary);
      item.setPadding(spacing + 4, spacing, spacing + 4, spacing);
      item.setMinHeight(Math.round(66 * getResources().getDisplayMetrics().density));
      String detail = record.snapshot.title + expiryText(record);
      // Failed sessions add their detail on a second line, cut to 90 characters plus an ellipsis.
      if (record.snapshot.phase == TransferSnapshot.Phase.FAILED && !record.snapshot.detail.isBlank()) {
        String trimmed = record.snapshot.detail.length() > 90
            ? record.snapshot.detail.substring(0, 90) + "…" : record.snapshot.detail;
        detail += "\n" + trimmed;
      }
      item.setText(record.fileLabel() + "\n" + detail);
      // A tap renders the snapshot captured when the row was built, not a fresh one.
      item.setOnClickListener(view -> render(record.snapshot));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.bottomMargin = spacing;
      sessionsContainer.addView(item, params);
    }
  }

  /**
   * Only active sessions get a suffix. WAITING shows whole minutes rounded up, or "expired" once
   * the time is past; any other active phase shows "recipient connected".
   */
  private String expiryText(SessionRecord record) {
    if (!record.snapshot.isActive()) return "";
    long remaining = record.expiresAt - System.currentTimeMillis();
    if (remaining <= 0 && record.snapshot.phase == TransferSnapshot.Phase.WAITING) return " · expired";
    if (record.snapshot.phase != TransferSnapshot.Phase.WAITING) return " · recipient connected";
    // Rounds up to whole minutes: 61000 ms becomes (61000 + 59999) / 60000 = 2, and 30000 ms
    // becomes 1.
    long minutes = Math.max(1, (remaining + 59_999) / 60_000);
    return " · expires in " + minutes + " min";
  }

  private void copyLink() {
    if (currentLink == null || currentLink.isBlank()) return;
    ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    manager.setPrimaryClip(ClipData.newPlainText("ValvoTix private link", currentLink));
    Toast.makeText(this, "Private link copied", Toast.LENGTH_SHORT).show();
  }

  private void shareLink() {
    if (currentLink == null || currentLink.isBlank()) return;
    Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, "Receive files with ValvoTix")
        .putExtra(Intent.EXTRA_TEXT, "Download these files directly from my phone:\n" + currentLink);
    startActivity(Intent.createChooser(send, "Share private link"));
  }

  private void requestNotificationPermission() {
    // The runtime notification permission exists only from API 33, and the grant result is not
    // handled on this screen.
    if (Build.VERSION.SDK_INT < 33) return;
    if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] { android.Manifest.permission.POST_NOTIFICATIONS }, REQUEST_NOTIFICATIONS);
    }
  }

  /**
   * Divides by 1024 until the value drops below 1024 or the unit reaches TB. Values under 10 get
   * two decimals: 1536 becomes "1.50 KB", and 15728640 becomes "15.0 MB". Locale.US keeps a dot as
   * the decimal separator.
   */
  private static String formatBytes(long bytes) {
    if (bytes < 1024) return bytes + " B";
    String[] units = { "KB", "MB", "GB", "TB" };
    double value = bytes;
    int unit = -1;
    do { value /= 1024.0; unit++; } while (value >= 1024 && unit < units.length - 1);
    return String.format(Locale.US, value >= 10 ? "%.1f %s" : "%.2f %s", value, units[unit]);
  }
}
