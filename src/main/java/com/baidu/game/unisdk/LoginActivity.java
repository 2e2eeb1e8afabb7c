/*
 * Hosts the login flow as a single instance. onCreate presets a cancel result with code -1002 and
 * stops when the static counter shows another live instance. It then sets up the window, a
 * ControllerManager and a loading panel controller that shows the auto-login text. Unless the
 * network is weak and auto-login is possible, it starts a LoginTask with a LoginCallback. The
 * static proceed either prepares a local login and posts a ProceedRunnable after 600 ms, or calls
 * login, which starts a LoginRequest. Results and back presses go through the controller stack.
 * The counter is reset once, when pausing while finishing or on destroy, and finish broadcasts a
 * close action 300 ms later.
 */
package com.baidu.game.unisdk;

import sdk.lib.common.util.res.ApkChannelParser;
import app.login.task.LoginTask;
import sdk.lib.game.platform.BaseActivity;
import sdk.lib.game.platform.LoginCallback;
import sdk.lib.game.platform.ProceedRunnable;
import sdk.lib.game.platform.SdkSetting;
import sdk.lib.game.platform.LoginConfig;
import sdk.lib.game.core.session.SessionHolder;
import app.loading.LoadingAnimationHost;
import sdk.lib.game.controller.LoginRequest;
import sdk.lib.game.controller.ControllerManager;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.List;

public class LoginActivity extends BaseActivity {

  public ControllerManager controller;

  /**
   * Acts as a one-instance flag: 0 when free, 1 while an instance holds it.
   */
  public static short sLoginActivityCount;

  /**
   * Set once this instance has released the counter, or never held it, so the reset runs at most
   * once. It also stops a refused duplicate from clearing the live instance's count.
   */
  public boolean released = false;

  public Activity hostActivity;
  public LoadingAnimationHost loginPanel;

  public boolean changeAccount = false;

  public boolean localLogin = false;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent cancelIntent = new Intent();
    cancelIntent.putExtra("intent_key_callback_result_code", -1002);
    cancelIntent.putExtra("intent_key_callback_result_desc",
        getString(ApkChannelParser.getStringId(this, "bdp_passport_login_cancel")));
    // If nothing replaces this result, the caller gets RESULT_OK carrying code -1002 and the
    // cancel text.
    setResult(Activity.RESULT_OK, cancelIntent);

    if (sLoginActivityCount != 0) {
      // The refused instance marks itself released so its onPause and onDestroy leave the first
      // instance's count alone.
      released = true;
      finish();
      return;
    } else {
      sLoginActivityCount = 1;
    }

    released = false;

    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      // setFinishOnTouchOutside needs API 11, and false keeps outside taps from closing the
      // window.
      setFinishOnTouchOutside(false);
    }

    ViewGroup root;
    root = (ViewGroup) LayoutInflater.from(this).inflate(ApkChannelParser.getLayoutId(this, "bdp_blank"), null);
    setContentView(root);

    this.getResources().getConfiguration();
    setupWindow();
    controller = new ControllerManager(this, root);

    //BEGIN 刘海屏
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
      WindowManager.LayoutParams lp = getWindow().getAttributes();
      lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
      getWindow().setAttributes(lp);
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
    //END 刘海屏

    this.hostActivity = this;
    this.localLogin = getIntent().getBooleanExtra("bundle_key_login_local", false);
    this.changeAccount =
        getIntent().getBooleanExtra("bundle_key_changeaccount_flag", false);
    loginPanel = new LoadingAnimationHost(controller);
    loginPanel.loginFromLocal = this.localLogin;
    this.controller.startRequest(loginPanel, null);
    loginPanel.loadingView.setVisibility(View.VISIBLE);
    // Only the loading view shows. The content view is removed from layout, while the action view
    // stays invisible but still takes its space.
    loginPanel.contentView.setVisibility(View.GONE);
    loginPanel.actionView.setVisibility(View.INVISIBLE);
    loginPanel.loadingTextView.setText(
        ApkChannelParser.getStringId(loginPanel.getContext(), "bdp_account_autologin_now_loading"));

    // On a weak line where auto-login is possible, onCreate returns without starting LoginTask,
    // and the loading panel stays up.
    if (UniSDK.getSetting() != null
        && UniSDK.getSetting().networkLevel == SdkSetting.NetworkLevel.WEAK_LINE
        && ApkChannelParser.canAutoLogin(loginPanel)) {
      return;
    }
    
    LoginCallback callback = new LoginCallback(this);
    LoginTask task = new LoginTask(this, callback);
    task.start();
  }

  public static void proceed(final LoginActivity activity) {

    // For a local login, ProceedRunnable runs on the main looper 600 ms after prepareLogin.
    // Otherwise login runs at once on the calling thread.
    if (activity.localLogin) {
      ApkChannelParser.prepareLogin(activity);
      (new Handler(Looper.getMainLooper())).postDelayed(new ProceedRunnable(activity), 600);
    } else {
      activity.login();
    }
  }

  public static LoadingAnimationHost getLoginPanel(LoginActivity activity) {
    return activity.loginPanel;
  }

  public final void setupWindow() {
    WindowManager.LayoutParams params = getWindow().getAttributes();
    // With no window attributes, fresh params fill both width and height. Otherwise only the width
    // is widened and the height is kept.
    if (params == null) {
      params = new WindowManager.LayoutParams(
          WindowManager.LayoutParams.MATCH_PARENT,
          WindowManager.LayoutParams.MATCH_PARENT);
    } else {
      params.width = ViewGroup.LayoutParams.MATCH_PARENT;
    }
    getWindow().setAttributes(params);
    getWindow().setGravity(Gravity.BOTTOM);
  }

  public void login() {
    LoginRequest request;
    // Changing account starts a request with account "0", and the dialog is suppressed when a
    // session token exists. Otherwise the current session account is used, and an empty account
    // starts no request at all.
    if (this.changeAccount) {
      request = new LoginRequest(controller, "0");
      if (!TextUtils.isEmpty(LoginConfig.sessionToken)) {
        request.showDialog = false;
      }
      controller.startRequest(request, null);
    } else {
      String account = SessionHolder.current.account;
      if (!TextUtils.isEmpty(account)) {
        request = new LoginRequest(controller, account);
        controller.startRequest(request, null);
      }
    }
  }

  @Override
  public ControllerManager getController() {
    return controller;
  }

  @Override
  public void finish() {
    super.finish();
    (new Handler()).postDelayed(new Runnable() {
      @Override public void run() {
        Intent intent = new Intent("com.baidu.platform.ACTION_H5_CLOSE");
        sendBroadcast(intent);
      }
    }, 300);
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Offer the result to the controllers from top to bottom
    List<ControllerManager.Entry> entries = controller.controllers;
    if (entries != null) {
      // Walks from the top entry down; the first controller that returns true consumes the result.
      // If none does, the result is only logged.
      for (int index = entries.size() - 1; index >= 0; index--) {
        if (controller.controllers.get(index).controller.onActivityResult(requestCode, resultCode, data)) {
          return;
        }
      }
    }
    Log.e(ControllerManager.class.getSimpleName(),
        "Miss Controller onActivityResult, requestCode:" + requestCode
            + ", resultCode:" + resultCode + ", intent:"
            + (data != null ? data.toString() : "null"));
  }

  @Override public void onBackPressed() {
    // The controller stack gets the back press first, and the default behaviour runs only when the
    // stack does not handle it.
    if (controller.handleBackPress()) {
      return;
    }
    super.onBackPressed();
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    setupWindow();
    if (controller != null) {
      int size = controller.controllers.size();
      // With an empty stack nothing is reloaded. Otherwise the top controller reloads after the
      // window is set up again.
      if (size > 0) {
        controller.refresh();
        controller.controllers.get(size - 1).controller.reload(false, null);
      }
    }
  }

  @Override public void onDestroy() {
    super.onDestroy();

    if (!released) {
      released = true;
      sLoginActivityCount = 0;
    }
  }

  @Override public void onPause() {
    super.onPause();

    // Releasing the counter when pausing while finishing frees it before onDestroy, and released
    // stops onDestroy from resetting it twice.
    if (isFinishing()) {
      if (!released) {
        released = true;
        sLoginActivityCount = 0;
      }
    }
  }
}
