package com.renneza.module.myps.model.basic;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * An activation of a license on this device, as the server gives it and SessionManager keeps it.
 */
public class CheckActivation {
    private String id;
    private String expireDate;
    private boolean lifetime;

    public String getId() {
        return id;
    }

    public boolean isLifetime() {
        return lifetime;
    }

    /**
     * Whole days left until expireDate (same format as License's), negative once it has passed;
     * -1 when it is missing or unreadable.
     */
    public long getRemainingDays() {
        try {
            long expire = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).parse(expireDate).getTime();
            return Math.floorDiv(expire - System.currentTimeMillis(), TimeUnit.DAYS.toMillis(1));
        } catch (Throwable e) {
            return -1;
        }
    }
}
