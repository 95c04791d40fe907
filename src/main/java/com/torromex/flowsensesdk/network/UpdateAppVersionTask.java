/*
 * Sends the app version name, along with the partner user ID, to the server as a device update. It
 * keeps the "FSFailedAppVersion" flag for the retry path: a 200 or 201 response clears it, and a
 * null response or any other code sets it. While the flag is set, FailedRequestsRetrier starts
 * this task again.
 */
package com.torromex.flowsensesdk.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.Logger;
import com.torromex.flowsensesdk.payload.JsonHelper;
import com.torromex.flowsensesdk.store.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAppVersionTask extends AsyncTask<Object, Object, String> {

    private Context context;

    private PreferenceStore settings;

    public UpdateAppVersionTask(Context context) {

        this.context = context;
        this.settings = PreferenceStore.getInstance(context);
    }

    @Override
    protected String doInBackground(Object... arg) {

        WebClient webClient = new WebClient();
        String json = JsonHelper.keyValuePartnerJson("app_version", settings.getAppVersionName(), settings.getPartnerUserId());
        return webClient.updateDevice(json, settings.getDeviceUniqueId(), settings.getAuthToken());
    }

    @Override
    protected void onPostExecute(String receivedString) {
        handleResponse(receivedString);
     }

    protected void handleResponse(String receivedString) {
        Log.i("TorromexSDK","Update App Version");
        Logger.log(1,"" + receivedString);
        try {

            if (receivedString != null) {
                JSONObject jsonObject = new JSONObject(receivedString);
                String status = (String) jsonObject.get("code");

                if (status.equals("201") || status.equals("200")) {
                    // atualizado com sucesso
                    saveAppVersionState(false);
                    return;
                }
            }

            // Reached for a null response or a non-success code; the early return above keeps
            // success from getting here.
            saveAppVersionState(true);

        } catch (JSONException e) {
            Log.e("TorromexSDK", e.toString());

        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }
    }

    // marca que o send versão do app falhou
    // caso seja necessário reenviar, ele tenta mais tarde. Se já estiver aberto a atividade que tenta reenviar algum falha, ele tentará este também
    private void saveAppVersionState(boolean failed)
    {
        // apply writes in the background, but later reads in this process already see the new
        // value.
        SharedPreferences sets = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sets.edit();
        editor.putBoolean("FSFailedAppVersion", failed);
        editor.apply();
    }

}
