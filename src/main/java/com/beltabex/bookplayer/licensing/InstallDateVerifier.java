/*
 * Background thread that asks a server for the install date belonging to this device id. It sends
 * the locally known install time, reads a millisecond timestamp back and passes the result to
 * LicenseManager.onInstallDateReceived on this thread.
 */
package com.beltabex.bookplayer.licensing;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Date;

public class InstallDateVerifier extends Thread {
    private static String installDateUrl = "http://install-check.example/yap/get_install_date.php";
	
	static class InstallDateResult {
		Date date;
		long timestamp;
		int responseCode;
	}

	Date installDate;
	String clientId;
	
	LicenseManager listener;
	
	/**
	 * Takes a snapshot of the install date and id at construction, so later changes in the manager
	 * are not sent.
	 */
	public InstallDateVerifier(LicenseManager listener) {
		this.listener = listener;
        installDate = listener.getInstallDate();
        clientId = listener.getAndroidId();
	}
	
	@Override
	public void run() {
	    InputStream is = null;
		InstallDateResult result = null;
	    
		try {
			// The query carries client_id and the install time in milliseconds.
			URL url = new URL(installDateUrl + "?client_id=" + clientId + "&timestamp=" + installDate.getTime());
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
	        conn.setReadTimeout(10000 /* milliseconds */);
	        conn.setConnectTimeout(15000 /* milliseconds */);
	        conn.setRequestMethod("GET");
	        conn.setDoInput(true);
	        
	        conn.connect();
	        
	        // Created only after connecting. If the request fails before this point, the listener
	        // receives null.
	        result = new InstallDateResult();
	        result.responseCode = conn.getResponseCode();
	        Log.d("InstallDateVerifier", "The response is: " + result.responseCode);
	        
	        is = conn.getInputStream();
			    
	        // Convert the InputStream into a string
	        Reader reader = null;
	        reader = new InputStreamReader(is, "UTF-8");        
	        // Parses up to 20 characters from a single read as a decimal millisecond count. An
	        // empty body leaves date null, which the listener treats as a failure.
	        char[] buffer = new char[20];  // read at most 20 characters of the response
	        int charsRead = reader.read(buffer);
	        if (charsRead > 0) {
		        String timestampStr = new String(buffer, 0, charsRead);
		        result.timestamp = Long.parseLong(timestampStr);
	        	result.date = new Date(result.timestamp);
	        }
	        
	    } catch (ProtocolException e) {
	    	e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Runs after the finally block, so a response with no date and a failed connection both
		// reach the listener.
		listener.onInstallDateReceived(result);
	}
}
