/*
 * Static queries about the network and the current Wi-Fi connection, read from the system
 * ConnectivityManager and WifiManager: host name resolution, connected state, band, SSID, gateway
 * and local address. Each call reads fresh state and keeps nothing between calls. localIp also
 * turns Wi-Fi on if it is off.
 */
package com.norvidor.ble.fastcon.light.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public final class BLNetworkUtils {

    /**
     * Resolves a host name to all its addresses as text, in lookup order, and returns null when
     * the name cannot be resolved. The lookup may use the network and block, and only
     * UnknownHostException is caught.
     */
    public static String[] parseHostGetIPAddress(String hostName) {
        try {
            InetAddress[] ipAddresses = InetAddress.getAllByName(hostName);
            if (ipAddresses != null && ipAddresses.length > 0) {
                String[] ipArr = new String[ipAddresses.length];

                for (int i = 0; i < ipAddresses.length; i++) {
                    ipArr[i] = ipAddresses[i].getHostAddress();
                }

                return ipArr;
            } else {
                return null;
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isWifiConnect(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo.isConnected();
    }

    /**
     * Reports whether the connection is in the 5 GHz band, judged by a frequency strictly between
     * 4900 and 5900 MHz; for example, 5180 gives true and 2437 gives false. Before Lollipop the
     * frequency comes from the scan result whose SSID matches, and with no match it stays 0,
     * giving false.
     */
    public static boolean wifiIs5G(Context context) {
        WifiManager mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = mWifiManager.getConnectionInfo();
        int frequency = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            frequency = info.getFrequency();
        } else {
            String currentSSID = info.getSSID();
            if (currentSSID != null && currentSSID.length() > 2) {
                // getSSID wraps a plain SSID in double quotes, so the first and last characters
                // are dropped before comparing with scan results, which carry no quotes.
                String ssid = currentSSID.substring(1, currentSSID.length() - 1);
                List<ScanResult> mScanResults = mWifiManager.getScanResults();
                for (ScanResult scanResult : mScanResults) {
                    if (scanResult.SSID.equals(ssid)) {
                        frequency = scanResult.frequency;
                        break;
                    }
                }
            }
        }
        return (frequency > 4900 && frequency < 5900);
    }

    public static String wifiSSID(Context context) {
        String ssid = "";
        WifiManager mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        try {
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            // Until association is complete there is no reliable SSID, so the empty string is
            // returned.
            if (wifiInfo.getSupplicantState() != SupplicantState.COMPLETED) {
                return ssid;
            }

            String info = "" + wifiInfo.toString();

            ssid = "" + wifiInfo.getSSID();
            if (info.contains(ssid)) {
                // Either way the surrounding double quotes are stripped, so a quoted "home"
                // becomes home.
                if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    ssid = ssid.substring(1, ssid.length() - 1);
                }
            } else {
                if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    ssid = ssid.substring(1, ssid.length() - 1);
                }
            }

            // These two values are treated as no SSID and returned as the empty string.
            if (ssid.equals("0x")) {
                return "";
            }
            if (ssid.equals("<unknown ssid>")) {
                return "";
            }
        } catch (Exception ex) {

        }

        // After an exception, whatever ssid held at that point is returned, which may be the empty
        // string or the unstripped value.
        return ssid;
    }


    public static String wifiGateWay(Context context) {
        WifiManager mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
        // formatIpAddress reads the int in the byte order DhcpInfo uses and gives dotted IPv4
        // text; a gateway of 0 gives 0.0.0.0.
        return Formatter.formatIpAddress(dhcpInfo.gateway);
    }

    public static String localIp(Context context) {
        WifiManager mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Turns Wi-Fi on as a side effect before reading the address; without a connection the
        // address is 0 and formats as 0.0.0.0.
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        return Formatter.formatIpAddress(wifiInfo.getIpAddress());
    }
}
