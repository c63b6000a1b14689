/*
 * Builds a VideoView in code, attaches standard playback controls and makes it the whole screen.
 * It then starts playing the URI read from the intent's "playUrl" extra as soon as the activity is
 * created.
 */
package com.taltevel.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video at the "playUrl" extra.
 */
public class PlayVideoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        videoView.setMediaController(new MediaController(this));
        setContentView(videoView);
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("playUrl")));
        videoView.start();
    }
}
