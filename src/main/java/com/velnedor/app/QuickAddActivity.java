/*
 * Dialog activity for jotting down a memo. Paste fills the input from the clipboard. Save stores
 * the text through VelnedorWidgetStore.recordMemoAdd and closes with a toast. Open stores the text
 * and then brings up the app on its "today" tab. Cancel closes without storing. The text is
 * trimmed and capped before it is stored.
 */
package com.velnedor.app;

import android.app.Activity;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

public class QuickAddActivity extends Activity {
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_add);
        input = findViewById(R.id.quick_add_input);
        findViewById(R.id.quick_add_paste).setOnClickListener(view -> pasteFromClipboard());
        findViewById(R.id.quick_add_save).setOnClickListener(view -> saveAndFinish(false));
        findViewById(R.id.quick_add_open).setOnClickListener(view -> saveAndFinish(true));
        findViewById(R.id.quick_add_cancel).setOnClickListener(view -> finish());
    }

    private void pasteFromClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Each check guards the next, so an empty or missing clip falls through to the toast
        // below.
        if (clipboard != null && clipboard.hasPrimaryClip() && clipboard.getPrimaryClip() != null && clipboard.getPrimaryClip().getItemCount() > 0) {
            // coerceToText turns non-text clip items, such as a URI, into text as well.
            CharSequence text = clipboard.getPrimaryClip().getItemAt(0).coerceToText(this);
            if (!TextUtils.isEmpty(text)) {
                input.setText(text);
                // Places the cursor after the pasted text.
                input.setSelection(input.length());
                return;
            }
        }
        Toast.makeText(this, "剪贴板里没有可粘贴的文字", Toast.LENGTH_SHORT).show();
    }

    private void saveAndFinish(boolean openApp) {
        // Trimming happens before the cap. Example: 1200 characters after trimming keeps the first
        // 1000.
        String text = input.getText() == null ? "" : input.getText().toString().trim();
        if (text.length() > 1000) text = text.substring(0, 1000);
        if (TextUtils.isEmpty(text)) {
            // Empty text with Open still opens the app, without storing anything. Empty text with
            // Save keeps the dialog open so the user can type.
            if (openApp) {
                VelnedorWidgets.openApp(this, "today", null);
                finish();
            } else {
                Toast.makeText(this, "先写点内容再存入备忘", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        VelnedorWidgetStore.recordMemoAdd(this, text);
        if (openApp) {
            VelnedorWidgets.openApp(this, "today", null);
        } else {
            Toast.makeText(this, "已存入备忘", Toast.LENGTH_SHORT).show();
        }
        // Reached only after the text has been stored.
        finish();
    }
}
