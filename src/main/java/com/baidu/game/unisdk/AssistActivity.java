/*
 * Runs one assist request handed over through the static pendingRequest. onCreate sets the
 * orientation, moves the pending request into currentRequest, clears the static slot and attaches
 * itself; with no pending request it finishes at once. onActivityResult checks the result's
 * request code against the request, forwards the code, description and parcelable extra to the
 * callback a single time, then finishes. Results with other codes leave it open, and all touches
 * are consumed.
 */
package com.baidu.game.unisdk;

import sdk.lib.common.util.res.ApkChannelParser;
import app.channel.AppConfig;
import sdk.lib.game.platform.AssistRequest;
import sdk.lib.game.platform.UniAssistRequest;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.MotionEvent;

public final class AssistActivity extends Activity {

	public static AssistRequest pendingRequest;
	public AssistRequest currentRequest;


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		boolean finish = true;
		// A null currentRequest or a request of another type throws inside this try. The empty
		// catch swallows it, and the activity is then not finished.
		try {
			UniAssistRequest assistRequest = (UniAssistRequest) currentRequest;
			if (requestCode == assistRequest.requestCode) {
				finish = true;
				if (assistRequest.callback != null && null != data) {
					// 处理回调结果
					int callbackResultCode = data.getIntExtra("intent_key_callback_result_code", 0);
					String resultDesc = data.getStringExtra("intent_key_callback_result_desc");
					Parcelable extraData = data.getParcelableExtra("intent_key_callback_extradata");

					assistRequest.callback.onResult(callbackResultCode, resultDesc, extraData);
					// Clearing the callback means a repeated result with the same code reaches no
					// callback a second time.
					assistRequest.callback = null;
				}
			} else {
				// On a non-matching code the activity stays open for its own request's result.
				finish = false;
			}
			if (finish) {
				finish();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
      //BEGIN 屏幕适配
      final int screenOrientation = AppConfig.screenOrientation;
      if(screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
              || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
              || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR){
          // On API 26 the requested orientation is skipped for a translucent activity, because
          // that release rejects fixed orientations on translucent activities.
          if(!(Build.VERSION.SDK_INT == Build.VERSION_CODES.O && ApkChannelParser.isTranslucent(this))){
              setRequestedOrientation(AppConfig.screenOrientation);
          }
      }else{
          if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O && ApkChannelParser.isTranslucent(this)){

          }else{
              // Any other configured value falls back to landscape, again except for a translucent
              // activity on API 26.
              setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
          }
      }
      //END 屏幕适配
		super.onCreate(savedInstanceState);
		Log.d("AssistActivity","onCreate: AssistActivity");

		if (pendingRequest == null) {
			finish();
			return;
		}
		currentRequest = pendingRequest;
		// Clearing the static slot means a later creation with no new request finishes instead of
		// reusing this one.
		pendingRequest = null;
		((UniAssistRequest) currentRequest).attach(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 禁止外部点击消失
		return true;
	}
}
