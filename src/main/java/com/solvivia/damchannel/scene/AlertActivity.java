/*
 * Shows one of two dialogs chosen by the launching intent's extras, with no content view of its
 * own, so setLayout is left empty. When "LeScanFailed" is true, a dialog that cannot be cancelled
 * offers only OK. That button registers an AlarmManager alarm that starts MainActivity in a fresh
 * task, then kills the current process. Otherwise the dialog shows the "message" extra. Its OK
 * button may open WebViewActivity on the "link" extra before finishing, and its cancel button just
 * finishes.
 */
package com.solvivia.damchannel.scene;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Window;

import com.solvivia.damchannel.MainActivity;

public class AlertActivity extends BaseActivity {
    @Override
    protected void setLayout() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is added to the window, which holds
        // here because no layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getIntent();
        // Bluetoothの初期化に失敗した場合はアプリを再起動する
        if (intent.getBooleanExtra("LeScanFailed", false)) {
            new AlertDialog.Builder(AlertActivity.this)
                    .setCancelable(false)
                    .setMessage("Bluetoothの初期化に失敗したためアプリを再起動します")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            // CLEAR_TASK together with NEW_TASK makes the relaunched MainActivity
                            // start a new task, discarding the old activity stack.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                            // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same
                            // request code 0, so this intent and its flags are the ones the alarm
                            // fires.
                            PendingIntent pendingIntent = PendingIntent.getActivity(AlertActivity.this,
                                    0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            am.set(AlarmManager.RTC, 2000L, pendingIntent);
                            // The alarm is registered before the process dies, so the system, not
                            // this process, performs the relaunch; nothing after this line runs.
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }).show();
        } else {
            // type and link are final because the anonymous OK listener reads them after onCreate
            // has returned.
            final String type = intent.getStringExtra("type");
            String message = intent.getStringExtra("message");
            final String link = intent.getStringExtra("link");
            new AlertDialog.Builder(AlertActivity.this)
                    .setMessage(message)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the type "link" opens the page. Any type, including
                                    // a missing one, closes the activity.
                                    if (type != null && type.equals("link")) {
                                        Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                                        intent.putExtra("URL", link);
                                        intent.putExtra("UrlShareButton", false);
                                        intent.putExtra("ArticleButton", false);
                                        intent.putExtra("WebViewMoveButton", false);
                                        startActivity(intent);
                                    }
                                    // Finishing after startActivity removes the alert from the
                                    // back stack, so leaving the web page does not return to this
                                    // dialog.
                                    finish();
                                }
                            }
                    )
                    .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .show();
        }
    }
}
