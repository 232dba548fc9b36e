/*
 * Base screen whose layout shows activation text and the shared footer. onStart and onStop bracket
 * its visible time with analytics tracking. Tapping the activate control only closes the screen.
 */
package com.ralnovik.lookrbroadcast;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ActivateGuildActivity extends BaseActivity {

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_activateguild);

        // Builds that are not the CN SKU replace the default content text with the international
        // variant.
        if (!RalnovikUtils.isCNSku()) {
            TextView content = (TextView) findViewById(R.id.activate_device_content);
            content.setText(R.string.activate_device_content_io);
        }

        String UUID = RalnovikUtils.getUid(this) + "";

        initSystemInfo();
    }

    public void goActivate(View view) {
        finish();
    }
}
