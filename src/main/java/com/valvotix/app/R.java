package com.valvotix.app;

public final class R {

  private R() {}

  public static final class layout {
    private layout() {}
    public static int activity_main = 0x7f040000;
    public static int activity_turnstile = 0x7f040001;
  }

  public static final class id {
    private id() {}
    public static int rootScroll = 0x7f03000b;
    public static int homeContent = 0x7f030006;
    public static int sessionsContent = 0x7f030010;
    public static int selectFiles = 0x7f03000c;
    public static int fileSummary = 0x7f030005;
    public static int fileDetails = 0x7f030004;
    public static int createLink = 0x7f030003;
    public static int sessionPanel = 0x7f03000e;
    public static int status = 0x7f030015;
    public static int statusDetail = 0x7f030016;
    public static int progress = 0x7f030009;
    public static int shareLink = 0x7f030013;
    public static int shareActions = 0x7f030012;
    public static int copyLink = 0x7f030002;
    public static int shareNative = 0x7f030014;
    public static int cancel = 0x7f030000;
    public static int retrySession = 0x7f03000a;
    public static int navHome = 0x7f030007;
    public static int navSessions = 0x7f030008;
    public static int sessionHome = 0x7f03000d;
    public static int sessionsContainer = 0x7f03000f;
    public static int sessionsEmpty = 0x7f030011;
    public static int challengeWebView = 0x7f030001;
  }

  public static final class drawable {
    private drawable() {}
    public static int panel = 0x7f020003;
    public static int button_primary = 0x7f020000;
    public static int button_secondary = 0x7f020001;
    public static int ic_valvotix = 0x7f020002;
  }

  public static final class color {
    private color() {}
    public static int background = 0x7f010000;
    public static int panel = 0x7f010005;
    public static int text = 0x7f010006;
    public static int muted = 0x7f010004;
    public static int green = 0x7f010002;
    public static int green_dark = 0x7f010003;
    public static int danger = 0x7f010001;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f050000;
    public static int notification_channel = 0x7f050001;
  }

  public static final class xml {
    private xml() {}
    public static int data_extraction_rules = 0x7f070000;
  }

  public static final class style {
    private style() {}
    public static int Theme_ValvoTix = 0x7f060000;
  }
}
