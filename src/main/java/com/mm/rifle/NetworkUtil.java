/*
 * Reports whether the device has at least one connected network. From Lollipop on it checks the
 * NetworkInfo of each Network, and if that method is missing it falls back to the older
 * getAllNetworkInfo scan. Exceptions count as no connection, except a DeadSystemException, which
 * counts as connected.
 */
package com.mm.rifle;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.DeadSystemException;

public class NetworkUtil {

  public static boolean isNetworkAvailable(Context context) {
    // A null context or a missing connectivity service both count as offline.
    if (context == null) {
      return false;
    }
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (manager == null) {
      return false;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//5.0
      try {
        Network[] networks = manager.getAllNetworks();
        if (networks != null) {
          NetworkInfo networkInfo = null;
          for (Network network : networks) {
            try {
              networkInfo = manager.getNetworkInfo(network);
            } catch (Exception e) {
            }
            if (networkInfo != null && NetworkInfo.State.CONNECTED.equals(networkInfo.getState())) {
              return true;
            }
          }
        }
      } catch (NoSuchMethodError e) {
        return hasConnectedInfo(manager);
      } catch (Throwable throwable){
        Logger.printError(throwable);
        // The class is compared exactly, so only DeadSystemException itself counts as online, and
        // only on Android N and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && DeadSystemException.class.equals(throwable.getClass())){
          //系统服务已死亡的异常
          return true;
        }else{
          return false;
        }
      }
    } else {
      return hasConnectedInfo(manager);
    }
    // Reached when getAllNetworks returns null or none of the networks is CONNECTED.
    return false;
  }

  private static boolean hasConnectedInfo(ConnectivityManager manager){
    NetworkInfo[] networkInfos = null;
    try {
      // An exception leaves the array null, which counts as no connection.
      networkInfos = manager.getAllNetworkInfo();
    } catch (Exception e) {
    }
    if (networkInfos != null) {
      for (int i = 0; i < networkInfos.length; i++) {
        if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
          return true;
        }
      }
    }
    return false;
  }
}
