/*
 * Handles the runtime request for one permission under one request code and reports the outcome
 * through the subclass's onAllowed and onDenied. tryExecute calls onAllowed at once when the
 * permission is already granted; otherwise it asks the system, first showing an optional rationale
 * dialog. The system delivers the answer to the Activity, so the Activity's own
 * onRequestPermissionsResult has to forward to this object's method before either callback can run
 * after a request.
 */
package com.solvivia.damchannel.utility;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

public abstract class PermissionHelper {

    private final String PERMISSION;
    private final int REQUEST_CODE;

    public PermissionHelper(@NonNull String permission,
                            @IntRange(from = 0, to = 255) int requestCode) {
        PERMISSION = permission;
        REQUEST_CODE = requestCode;
    }

    public void tryExecute(@NonNull final Activity activity,
                           @Nullable String requestTitle,
                           @Nullable String requestMessage) {
        if (ContextCompat.checkSelfPermission(activity, PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system recommends one and a title is
            // given; the title becomes the dialog message and requestMessage the button label,
            // with OK as the default. Dismissing the dialog any other way requests nothing and
            // runs neither callback.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSION)) {
                if (requestTitle != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(requestTitle);
                    builder.setPositiveButton(requestMessage == null ? "OK" : requestMessage,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    requestPermission(activity);
                                }
                            });
                    builder.show();
                } else {
                    requestPermission(activity);
                }
            } else {
                requestPermission(activity);
            }
        } else {
            onAllowed();
        }
    }

    public void tryExecute(@NonNull final Activity activity) {
        tryExecute(activity, null, null);
    }

    private void requestPermission(@NonNull Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{ PERMISSION },
                REQUEST_CODE);
    }

    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // Results with other request codes are ignored, so each helper needs its own code. Only
        // the first entry is checked, and empty arrays lead to onDenied.
        if (requestCode == REQUEST_CODE) {
            if (0 < permissions.length && permissions[0].equals(PERMISSION) &&
                        0 < grantResults.length && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onAllowed();
            } else {
                onDenied();
            }
        }
    }

    /**
     * パーミッションが許可された場合の処理を実装
     */
    protected abstract void onAllowed();

    /**
     * パーミッションが拒否された場合の処理を実装
     */
    protected abstract void onDenied();
}
