/*
 * Loads the image URL into a WebView with pinch zoom and built-in zoom controls; the wide viewport
 * and overview mode make it fit the screen at first. Constant.bolZoomImage is reset only in
 * onDestroy. Until this view is destroyed, the zoomImage action therefore opens no second one, as
 * the screen test confirms.
 */
package com.taltevel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.taltevel.frame.data.constant.Constant;

/**
 * Shows the image at Constant.zoomImageUrl, zoomable. When it closes, the next zoomImage call may
 * open it again.
 */
public class ZoomImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView imageView = new WebView(this);
        imageView.getSettings().setSupportZoom(true);
        imageView.getSettings().setBuiltInZoomControls(true);
        imageView.getSettings().setUseWideViewPort(true);
        imageView.getSettings().setLoadWithOverviewMode(true);
        setContentView(imageView);
        imageView.loadUrl(Constant.zoomImageUrl);
    }

    @Override
    protected void onDestroy() {
        Constant.bolZoomImage = true;
        super.onDestroy();
    }
}
