/*
 * A Runnable, posted to the UI thread from the permission check, that shows a dialog explaining
 * why storage access is needed. Its OK button asks for the permission again through
 * PermissionRationaleListener.
 */
package info.hijo.vocalremover;

import android.app.AlertDialog;

class PermissionRationale implements Runnable {
    final MainActivity activity;
    final String permission;
    PermissionRationale(MainActivity activity, String permission) {
        this.activity=activity;
        this.permission = permission;
    }

    @Override
    public void run() {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(R.string.app_name);
        alert.setMessage(R.string.read_ext_storage_hint);
        alert.setPositiveButton(R.string.ok,
                new PermissionRationaleListener(this));
        alert.show();
    }
}
