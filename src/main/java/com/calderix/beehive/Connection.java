/*
 * Reports whether a network is usable, with static switches that let tests force the answer.
 */
package com.calderix.beehive;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connection {
  public static boolean testState = false;
  public static boolean enableNetwork = true;

  public static void setTestingMode (boolean state) {
    testState = state;
  }

  public static void setNetworkState (boolean state) {
    enableNetwork = state;
  }

  /**
   * In testing mode, returns enableNetwork without asking the system; otherwise an active network
   * must exist, be available and be connected.
   */
  public static boolean available (Context context) {
    if (testState) {
      return enableNetwork;
    }

    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm.getActiveNetworkInfo();
    return info != null && info.isAvailable() && info.isConnected();
  }
}
