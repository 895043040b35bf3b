/*
 * Checks whether a usable network is available and sends JSON bodies to a server by HTTPS POST.
 * The check reads the active network from the ConnectivityManager, and each upload opens and
 * closes its own connection, so calls share no state apart from the context.
 */
package com.ralleren.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Static helpers for network checks and HTTPS uploads; both depend on RallerenSDK.mContext being
 * set before use.
 */
class Communicator {

    /**
     * Returns false when there is no active network or it is neither connected nor connecting.
     * With wifiOnly set, any non-Wi-Fi connection also gives false; otherwise any live connection
     * gives true.
     */
    static Boolean isConnected(boolean wifiOnly) {
        boolean isConnected;
        ConnectivityManager cm = (ConnectivityManager) RallerenSDK.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        if (!isConnected)
            return false;
        if (wifiOnly)
            return activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        return true;
    }

    static boolean performPostRequest(String address, String jsonContent)
    {
        boolean succeeded = true;
        HttpsURLConnection connection = null;

        try {
            URL url = new URL(address);
            connection = (HttpsURLConnection) url.openConnection();
            // Both timeouts are 15000 ms, so a stalled connect or read ends in an exception, which
            // becomes false below.
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(jsonContent);

            writer.flush();
            writer.close();
            os.close();

            // Only status 200 counts as success, so other 2xx codes also return false;
            // getResponseCode sends the request and waits for the reply.
            succeeded = connection.getResponseCode() == 200;
        } catch (Exception ex) {
            // Any exception, from a malformed address to an I/O or timeout failure, is turned into
            // false instead of reaching the caller.
            succeeded = false;
        } finally {
            // Runs on both paths, so the connection is released whether the upload succeeded or
            // failed.
            if (connection != null)
                connection.disconnect();
        }
        return succeeded;
    }
}
