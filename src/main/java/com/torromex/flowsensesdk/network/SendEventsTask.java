/*
 * Queues an event on disk and sends queued events when the device is online. doInBackground builds
 * Cognito credentials and a Firehose recorder over the app cache directory, then saves params[0]
 * as a record. It submits all saved records only if there is an active, connected network.
 * onPostExecute logs the recorder's string form.
 */
package com.torromex.flowsensesdk.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisFirehoseRecorder;
import com.amazonaws.regions.Regions;
import com.torromex.flowsensesdk.Logger;
import com.torromex.flowsensesdk.logging.ErrorReporter;

import java.io.File;

/**
 * Saves the first parameter as a record in a Kinesis Firehose recorder under the cache directory,
 * for the "torromex_events" stream.
 */
public class SendEventsTask extends AsyncTask< String, Void, String> {

    private Context context;

    public SendEventsTask(Context context) {

        this.context = context;

    }

    @Override
    protected String doInBackground(String... params) {

        String recorder_string = "";

        File directory = context.getCacheDir();

        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                context,
                "YOUR_COGNITO_IDENTITY_POOL_ID",
                Regions.US_EAST_1
        );

        KinesisFirehoseRecorder recorder = new KinesisFirehoseRecorder(directory, Regions.US_EAST_1, credentialsProvider);
        recorder_string = recorder.toString();

        try {
            // A missing first parameter or a failed save is reported, and the task still goes on
            // to the submit step, which can send records saved by earlier runs.
            recorder.saveRecord(params[0].getBytes(), "torromex_events");
        } catch (Exception e) {
            ErrorReporter.reportError(context, e);
        }

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // With no network, the saved record stays in the cache directory for a later run that
        // finds a connection to submit.
        if (netInfo != null) {
            if (netInfo.isConnected()) {

                Log.i("TorromexSDK",  "Connected to the Internet, sending Events");

                try {
                    recorder.submitAllRecords();
                } catch (Exception e) {
                    // Submit errors are only logged and are not passed to ErrorReporter as save
                    // errors are.
                    Log.e("TorromexSDK","Error sending event: " + e.toString());
                }
            }
        }

        return recorder_string;
    }

    @Override
    protected void onPostExecute(String result) {

        logResult(result);
    }

    protected void logResult(String result) {
        Logger.log(1,"" + result);
 }

}
