/*
 * Shows a guide screen and swaps in a different content string when RalnovikUtils.isCNSku() is
 * false. It reports start and stop to AppTracker and closes from goActivate.
 */
package com.ralnovik.lookrbroadcast;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class EditDataGuildActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_editdataguild);

        if (!RalnovikUtils.isCNSku()) {
            ((TextView) findViewById(R.id.edit_device_content)).setText(R.string.edit_device_content_io);
        }
        String uid = RalnovikUtils.getUid(this) + "";
        initSystemInfo();
    }

    /**
     * Takes a View, like an onClick handler, and only finishes this activity.
     */
    public void goActivate(View v) {
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppTracker.startTracker(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AppTracker.stopTracker(this);
    }
}
