// Stand-in for Capacitor's Bridge, which is not served to Maven: it only owns the WebView that
// BridgeActivity shows.
package com.getcapacitor;

import android.content.Context;
import android.webkit.WebView;

public class Bridge {
    private final WebView webView;

    /**
     * Capacitor builds Bridge through Bridge.Builder; this stub takes only a Context.
     */
    Bridge(Context context) {
        webView = new WebView(context);
    }

    public WebView getWebView() {
        return webView;
    }
}
