/*
 * Requests the last ping from the server on a background thread and logs whatever comes back, null
 * included.
 */
package com.torromex.flowsensesdk.network;

import android.os.AsyncTask;
import android.util.Log;

import com.torromex.flowsensesdk.Logger;

public class PingTask extends AsyncTask<String, Void, String> {
	
	@Override
	protected String doInBackground(String... params) {
		return sendPing(params);
	}

	@Override
	protected void onPostExecute(String response) {
		logPingResult(response);
	}

	protected String sendPing(String... params) {
        Logger.log(1, "doInBackground update last ping");
		WebClient client = new WebClient();
		// Both params are passed through unchanged, so execute needs at least two arguments.
		return client.getLastPing(params[0], params[1]);
	}
	
	protected void logPingResult(String response) {
		Log.i("TorromexSDK", ""+response);
	}
}
