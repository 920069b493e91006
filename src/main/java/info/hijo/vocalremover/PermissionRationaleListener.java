/*
 * Click handler for the rationale dialog's OK button. It requests the permission held by the
 * rationale with request code 2, so the answer reaches MainActivity.onRequestPermissionsResult.
 */
package info.hijo.vocalremover;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

class PermissionRationaleListener implements DialogInterface.OnClickListener {
    final PermissionRationale rationale;
    PermissionRationaleListener(PermissionRationale rationale) {
        this.rationale=rationale;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        ActivityCompat.requestPermissions(rationale.activity, new String[]{rationale.permission},
                        2);
    }
}
