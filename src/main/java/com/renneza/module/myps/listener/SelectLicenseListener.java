package com.renneza.module.myps.listener;

public interface SelectLicenseListener {
    /**
     * A license key was chosen for this device; assign is true when the key is not yet the user's.
     */
    void onSelect(String shortKey, boolean assign);
}
