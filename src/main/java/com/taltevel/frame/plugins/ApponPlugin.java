/*
 * Receives named actions from a PhoneGap web page and turns each into an Android intent: a
 * broadcast when the page has loaded, a video player, or an image zoom screen. Each action that
 * takes arguments reads a "url" from the first JSON object, and any exception while handling is
 * reported as JSON_EXCEPTION.
 */
package com.taltevel.frame.plugins;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.taltevel.activity.PlayVideoActivity;
import com.taltevel.activity.ZoomImageActivity;
import com.taltevel.frame.data.constant.Constant;
import com.phonegap.api.Plugin;
import com.phonegap.api.PluginResult;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApponPlugin extends Plugin {

	private final String TAG = "ApponPlugin";
	
	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {

		PluginResult.Status status = PluginResult.Status.OK;
		String result = "";
		Log.e(TAG, "ApponPlugin execute action: " + action);
		
		try {
			if (action.equals("didLoad")) {
				didLoad();
			} else if (action.equals("youtubeVideo")) {
				JSONObject options = args.getJSONObject(0);
				String url = options.getString("url");
				Log.e(TAG, "YoutubeVideo:url:" + url);
				playVideo(url);
			} else if (action.equals("zoomImage")) {
				JSONObject options = args.getJSONObject(0);
				String url = options.getString("url");
				Log.e(TAG, "zoomImage:url:" + url);
			
				// The shared flag is cleared before opening, so further zoom requests are ignored
				// until other code sets it true again.
				if(Constant.bolZoomImage){
					Constant.bolZoomImage = false;
					zoomImage(url);
				}
			} else if(action.equals("playYoukuVideo")) {
				JSONObject options = args.getJSONObject(0);
				String url = options.getString("url");
				Log.e(TAG, "playYoukuVideo:" + url);
				playYoukuVideo(url);
			} else {
				// An unknown action returns INVALID_ACTION with the empty result string.
				status = PluginResult.Status.INVALID_ACTION;
			}
			return new PluginResult(status, result);
		} catch (Exception e) {
			return new PluginResult(PluginResult.Status.JSON_EXCEPTION);
		}
	}

	private void didLoad() {
		Intent intent = new Intent("com.taltevel.plugin.apponplugin.didload");
		ctx.getApplicationContext().sendBroadcast(intent);
	}
	
	private void playVideo(String url) {
		Uri uri = Uri.parse(url);
		
		Intent it;
		if(url.contains("youtube.com")) {
			it = new Intent(Intent.ACTION_VIEW,uri);
		} else {
			it = new Intent(Intent.ACTION_VIEW);
			it.setDataAndType(uri, "video/*");
		}
		
		ctx.startActivity(it);
	}

	private void playYoukuVideo(String url) {
		Intent intent = new Intent(ctx.getApplicationContext(), PlayVideoActivity.class);
		intent.putExtra("playUrl", url);
		ctx.startActivity(intent);
	}
	
	private void zoomImage(String url) {
		Intent intent = new Intent(ctx.getApplicationContext(), ZoomImageActivity.class);
		// The URL is passed through the static Constant.zoomImageUrl, not an intent extra, so
		// ZoomImageActivity must read it from there.
		Constant.zoomImageUrl = url;
		ctx.startActivity(intent);
	}
}
