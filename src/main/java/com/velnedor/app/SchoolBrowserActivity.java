/*
 * Opens a sign-in page in a JavaScript-enabled WebView placed under an import button. If the main
 * page fails to load, it switches once to an optional fallback address. A tap on the button
 * captures the rendered document's HTML, stores it under a pending key in private prefs and
 * finishes the activity, leaving the bridge to read it later. The url extra is loaded at start,
 * and fallback_url is used up by the first main-frame error.
 */
package com.velnedor.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Shows the school's timetable site so the user can sign in, then hands the shown page's HTML to
 * the web app through prefs, which VelnedorNativeBridge.consumeCoursePage reads once.
 */
public class SchoolBrowserActivity extends Activity {
    private WebView webView;
    /**
     * Holds the fallback_url extra until the first main-frame error uses it up.
     */
    private String fallbackUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fallbackUrl = getIntent().getStringExtra("fallback_url");
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failed main page switches to the fallback, and only once, so a failing
                // fallback does not reload itself.
                if (!request.isForMainFrame() || TextUtils.isEmpty(fallbackUrl)) return;
                String fallback = fallbackUrl;
                fallbackUrl = null;
                view.loadUrl(fallback);
            }
        });

        Button importButton = new Button(this);
        importButton.setText("导入课表");
        importButton.setOnClickListener(view -> importPage());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(importButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 makes the WebView take all the space left below the wrap-content
        // button.
        layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    private void importPage() {
        // outerHTML gives the current DOM, including anything scripts changed after load, not the
        // source as first fetched.
        webView.evaluateJavascript("document.documentElement.outerHTML", value -> {
            try {
                // The result arrives JSON-encoded; anything other than a string, such as null, is
                // not a page.
                Object html = new JSONTokener(String.valueOf(value)).nextValue();
                if (!(html instanceof String)) return;
                // apply writes to disk in the background but updates the in-memory prefs at once,
                // so a reader in the same process sees the page right after finish.
                getSharedPreferences("velnedor_school_browser", Context.MODE_PRIVATE).edit()
                        .putString("pending_course_page", (String) html)
                        .apply();
                finish();
            } catch (JSONException ignored) {
            }
        });
    }
}
