/*
 * Drives the DHWR server link from network broadcasts. A Wi-Fi state change first connects or
 * disconnects, then overall connectivity is checked for every broadcast.
 */
package com.cylazo.service.hwr.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

public class NetworkChangeReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        if(action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){
            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            if(wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED){
                DHWR.DisConnectServer();
            } else if(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED){
                DHWR.ConnectServer();
            }
        }
        
        // This check runs after the Wi-Fi branch. If Wi-Fi turns off while mobile data stays up,
        // the code calls DisConnectServer and then ConnectServer.
        if(NetworkUtil.getConnectivityStatus(context) == NetworkUtil.TYPE_NOT_CONNECTED){
            DHWR.DisConnectServer();
        } else {
            DHWR.ConnectServer();
        }
    }
}
