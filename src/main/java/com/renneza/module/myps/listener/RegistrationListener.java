package com.renneza.module.myps.listener;

public interface RegistrationListener {
    /**
     * canLogin is true when the new account can log in at once, false when its mail address must
     * be confirmed first.
     */
    void onSuccess(boolean canLogin);

    void onFailure(Throwable e);
}
