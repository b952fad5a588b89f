// Stand-in for Capacitor's BridgeActivity, the host runtime of the web app, which is not served to
// Maven. It holds only what MainActivity calls: onCreate runs load(), and load() creates the
// bridge and shows its WebView. No web app is loaded.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

/**
 * Extends plain Activity here, while Capacitor's BridgeActivity extends AppCompatActivity.
 */
public class BridgeActivity extends Activity {
    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        load();
    }

    protected void load() {
        bridge = new Bridge(this);
        setContentView(bridge.getWebView());
    }
}
