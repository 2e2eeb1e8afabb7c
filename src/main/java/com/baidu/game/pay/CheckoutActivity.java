/*
 * Hosts a checkout flow. onCreate inflates a blank layout, builds a ControllerManager around it,
 * wraps that manager in a CheckoutHelper, then passes the helper and the intent extras to the
 * manager's start. Before starting, it destroys the topmost controller entry, if any, and removes
 * that entry's view from the container. getController exposes the manager to BaseActivity, and
 * onActivityResult only defers to the superclass.
 */
package com.baidu.game.pay;

import sdk.lib.common.util.res.ApkChannelParser;
import sdk.lib.game.controller.ControllerManager;
import sdk.lib.game.pay.CheckoutHelper;
import sdk.lib.game.platform.BaseActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.List;

public class CheckoutActivity extends BaseActivity {

  public CheckoutHelper helper;
  public ControllerManager controller;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ViewGroup root = (ViewGroup) LayoutInflater.from(this)
        .inflate(ApkChannelParser.getLayoutId(this, "bdp_blank"), null);
    setContentView(root);
    controller = new ControllerManager(this, root);
    helper = new CheckoutHelper(controller);
    Bundle bundle = getIntent().getExtras();
    // Remove the topmost controller and its view before starting checkout
    controller.refresh();
    int size = controller.controllers.size();
    // This guards the empty stack, where size - 1 would be -1 and get would throw. With three
    // entries the top is index 2.
    if (size > 0) {
      List<ControllerManager.Entry> entries = controller.controllers;
      ControllerManager.Entry top = entries.get(size - 1);
      top.controller.destroy();
      controller.container.removeView(top.view);
    }
    controller.start(helper, bundle);
  }

  @Override
  public ControllerManager getController() {
    return controller;
  }
}
