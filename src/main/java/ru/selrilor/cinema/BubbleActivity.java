/*
 * Opens one chat's message page from the server origin in a full-screen WebView, but only when the
 * launching intent's data URI carries a valid chat query parameter; otherwise the activity closes
 * at once. Links on the same origin load inside the WebView, and any other link is handed to an
 * external activity. Back steps through the WebView history first and then falls through to the
 * default behaviour.
 */
package ru.selrilor.cinema;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import ru.selrilor.voipcall.ServerApi;

public class BubbleActivity extends AppCompatActivity {
    private WebView webView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String chatId = chatIdFrom(getIntent());
        // Without a valid id the activity finishes before any WebView exists, so onDestroy finds
        // webView still null.
        if (chatId == null) {
            finish();
            return;
        }
        String origin = ServerApi.origin(this);
        webView = new WebView(this);
        webView.setBackgroundColor(Color.parseColor("#0a0a0f"));
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                if (u != null && origin.equals(u.getScheme() + "://" + u.getAuthority())) return false;
                try {
                    BubbleActivity.this.startActivity(
                            new Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception ignored) {}
                // Off-origin links never load in the WebView, even when no external handler exists
                // and the exception above is swallowed.
                return true;
            }
        });
        setContentView(webView);
        webView.loadUrl(origin + "/lk/messages?chat=" + Uri.encode(chatId) + "&embed=bubble");
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (webView != null && webView.canGoBack()) webView.goBack();
                else {
                    // The callback is disabled before re-dispatching so the dispatcher reaches the
                    // next handler, normally the default finish, instead of calling this one
                    // again.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });
    }

    // Принимаем только идентификатор чата безопасного вида из query-параметра chat.
    static String chatIdFrom(Intent intent) {
        if (intent == null || intent.getData() == null) return null;
        String chatId = intent.getData().getQueryParameter("chat");
        // Accepts 1 to 128 characters from letters, digits, underscore, dot, colon and hyphen, so
        // "chat 1" or an empty value yields null.
        return chatId != null && chatId.matches("^[A-Za-z0-9_.:-]{1,128}$") ? chatId : null;
    }

    @Override protected void onDestroy() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            // Clearing the field keeps the back callback from using a destroyed view.
            webView = null;
        }
        super.onDestroy();
    }
}
