package com.valvotix.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class TurnstileActivity extends Activity {
    public static final String EXTRA_SITE_KEY = "siteKey";
    public static final String EXTRA_CHALLENGE_URL = "challengeUrl";
    public static final String EXTRA_TOKEN = "token";

    private String allowedOrigin;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_turnstile);

        String siteKey = getIntent().getStringExtra(EXTRA_SITE_KEY);
        String challengeUrl = getIntent().getStringExtra(EXTRA_CHALLENGE_URL);
        if (siteKey == null || siteKey.isBlank() || challengeUrl == null || challengeUrl.isBlank()) {
            finish();
            return;
        }

        Uri allowed = Uri.parse(challengeUrl);
        // The origin is the scheme plus authority, host and any port, which handleNavigation
        // compares exactly.
        allowedOrigin = allowed.getScheme() + "://" + allowed.getAuthority();
        webView = findViewById(R.id.challengeWebView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content access stay off, and mixed content is refused.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Third-party cookies are enabled for this WebView only.
        cookies.setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleNavigation(request.getUrl(), request.isForMainFrame());
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The deprecated overload has no frame information, so every URL is treated as
                // main-frame.
                return handleNavigation(Uri.parse(url), true);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Also catches the callback URL when it reaches onPageStarted, so the result is
                // returned even if the override hooks were not consulted.
                if (url != null && url.startsWith("valvotix://turnstile")) {
                    handleNavigation(Uri.parse(url), true);
                }
            }
        });

        Uri url = allowed.buildUpon()
                .appendQueryParameter("sitekey", siteKey)
                .appendQueryParameter("callback", "android")
                .build();
        webView.loadUrl(url.toString());
    }

    private boolean handleNavigation(Uri uri, boolean mainFrame) {
        // Subframe navigation is left to the WebView.
        if (!mainFrame) return false;
        if ("valvotix".equals(uri.getScheme()) && "turnstile".equals(uri.getHost())) {
            String token = uri.getQueryParameter("token");
            if (token != null && !token.isBlank()) {
                // The token goes back under EXTRA_TOKEN.
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_TOKEN, token));
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
            return true;
        }
        String origin = uri.getScheme() + "://" + uri.getAuthority();
        // Returning true cancels the load. Same-origin pages load normally; for example, a link to
        // another host is refused.
        return !allowedOrigin.equals(origin);
    }

    @Override
    protected void onDestroy() {
        // webView is null when onCreate finished early for missing extras.
        if (webView != null) {
            webView.stopLoading();
            webView.removeAllViews();
            webView.destroy();
        }
        super.onDestroy();
    }
}
