/*
 * Offers static helpers around the app's DeviceAdmin component: a confirm dialog that opens the
 * system screen for granting device admin, the component name, and a check of whether the
 * component is an active admin. The grant result comes back to the calling activity under
 * REQUEST_CODE.
 */
package com.renneza.microguard.utility.admin;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.renneza.microguard.R;
import com.renneza.microguard.utility.CustomDialog;

public class Admin {
    /**
     * The calling activity's onActivityResult should match this code to detect the outcome of the
     * grant screen.
     */
    public static final int REQUEST_CODE = 20;

    /**
     * The context must be an Activity, because the permit handler casts it to start the grant
     * screen for a result. The negative button only closes the dialog.
     */
    public static void open(Context context) {
        new CustomDialog(context)
                .setTitle(R.string.app_name)
                .setMessage(context.getString(R.string.main_adminNeeded))
                .setPositiveButton(R.string.permit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        try {
                            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, getAdmin(context));
                            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getString(R.string.main_adminNeeded));
                            ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(context, context.getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    public static ComponentName getAdmin(Context context) {
        return new ComponentName(context, DeviceAdmin.class);
    }

    public static DevicePolicyManager getPolicyManager(Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Repeats the identical getSystemService call once more if the first returned null.
        if (devicePolicyManager == null)
            devicePolicyManager = ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE));
        return devicePolicyManager;
    }

    public static boolean isActive(Context context) {
        // True only when this app's DeviceAdmin component is an active device administrator.
        return getPolicyManager(context).isAdminActive(getAdmin(context));
    }
}
