/*
 * Base screen that blocks duplicate screen launches and, when the screen restarts, asks the server
 * at most once an hour whether this client is outdated. Both start methods set a lock flag and
 * onResume clears it, so the lock holds until this screen is shown again. checkConnection saves
 * the check time in shared preferences and then sends the request. If the reply marks the client
 * as old, it shows a dialog that can open the reported store URL.
 */
package com.talnotix.nissan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.talnotix.nissan.api.APIHelper;
import com.talnotix.nissan.api.APIRequest;

import java.util.Date;

import org.json.JSONObject;

public class ActivityBase extends Activity implements IActivityBase {
    /**
     * Lock flag: true from a launch until the next onResume. While it is set, both start methods
     * ignore new calls.
     */
    private Boolean _processing_flag = false;

    @Override
    protected void onResume() {
        super.onResume();
        // 子画面からこの画面に戻ってきたときにロック解除する.
        endProcessing();
    }

    @Override
    protected void onRestart() {
        // This runs only when returning to a stopped screen, not on first creation, so the first
        // launch makes no check.
        super.onRestart();
        // バージョンチェック
        checkConnection();
    }

    protected Boolean checkProcessing() {
        // 別処理中の場合、新しい処理が始まっていないか?
        return _processing_flag;
    }

    protected void startProcessing() {
        _processing_flag = true;
    }

    protected void endProcessing() {
        _processing_flag = false;
    }

    @Override
    public void startIntent(Intent intent, Boolean isFinish) {
        // A second tap before this screen resumes is dropped, so a double tap cannot open two
        // screens.
        if (!checkProcessing()) {
            startProcessing();
            startActivity(intent);
            if (isFinish) {
                finish();
            }
        }
    }

    public void startIntentForResult(Intent intent, int code) {
        if (!checkProcessing()) {
            Log.d("Nissan", "start processing:" + intent.getClass().toString());
            startProcessing();
            startActivityForResult(intent, code);
        }
    }

    @Override
    public NextActivity nextActivity(Class className) {
        return new NextActivity(this, className);
    }

    @Override
    public void restart() {
        // Unlike startIntent, this ignores the lock flag and relaunches the same intent that
        // created this screen.
        finish();
        startActivity(getIntent());
    }

    @Override
    public void finish() {
        super.finish();
        Log.d("Nissan", "finish activity=" + this.getClass().toString());
    }

    /**
     * 接続チェック
     * 1時間に1度だけチェックして、有効なバージョンじゃなければダイアログ表示
     */
    public void checkConnection() {
        final SharedPreferences sp = NissanApplication.getInstance().getSharedPreferences();

        // The -1 default makes the first check always run, since the current time exceeds -1 +
        // 3,600,000.
        long lastTime = sp.getLong("CHECK_CONNECTION_LAST_TIME", -1L);

        // 1 hour = 1 * 60 * 60 * 1000
        if (new Date().getTime() < lastTime + 1 * 60 * 60 * 1000) {
            Log.d("Nissan", "Skip check...(waiting 1hour)");
            return;
        }

        // The time is saved before the request, so a failed request still postpones the next check
        // by an hour. commit writes synchronously.
        sp.edit().putLong("CHECK_CONNECTION_LAST_TIME", new Date().getTime()).commit();
        APIRequest request = APIHelper.getInstance().getRequest("/api/greeting");
        request.setListener(new APIRequest.APIRequestListener() {
            @Override
            public void onFinishRequest(APIRequest request) {
                super.onFinishRequest(request);
            }

            @Override
            public void onCompleteRequest(APIRequest request) {
                try {
                    // クライアントが古いかどうか
                    Boolean isOld = request.result.getJSONObject("client").getBoolean("oldapp");
                    if (isOld) {
                        JSONObject obj = request.result.getJSONObject("app").getJSONObject("android");
                        String newVersion = obj.getString("version");
                        String url = obj.getString("url");
                        showNewVersionAlert(newVersion, url);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        request.execute();
    }

    void showNewVersionAlert(String version, final String url) {
        // The server's version string fills the placeholder in the dialog_newversion format.
        String message = getString(R.string.dialog_newversion, version);
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setNegativeButton(R.string.text_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(R.string.text_open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStore(url);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                })
                .show();
    }

    void openStore(String url) {
        // An ActivityNotFoundException, thrown when no app handles ACTION_VIEW for this URI, is
        // caught and only printed.
        try {
            Uri uri = Uri.parse(url);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
