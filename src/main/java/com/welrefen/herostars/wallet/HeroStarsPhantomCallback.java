/*
 * Receives the wallet redirect, passes its data URI to HeroStarsWallet.callback, then brings the
 * app's launch activity forward with REORDER_TO_FRONT and SINGLE_TOP, and finishes itself so it
 * stays out of the task.
 */
package com.welrefen.herostars.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class HeroStarsPhantomCallback extends Activity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    HeroStarsWallet.callback(this, getIntent().getData());
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (launch != null) startActivity(launch.addFlags(
        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
        Intent.FLAG_ACTIVITY_SINGLE_TOP));
    finish();
  }
}
