package com.renneza.module.myps.model;

import android.content.Context;

import com.renneza.module.myps.utils.Utility;

/**
 * Asks for an activation of this device. The subclasses name the license: a key of the user's, or
 * a Google Play purchase; this one asks for the free license.
 */
public class FreeActivateRequest {
    public String deviceName;
    public String hardwareInfo;
    public String fingerPrint;

    public FreeActivateRequest(Context context) {
        deviceName = Utility.getDeviceName(context);
        hardwareInfo = Utility.getHardwareInfo(context);
        fingerPrint = Utility.getFingerPrint(context);
    }
}
