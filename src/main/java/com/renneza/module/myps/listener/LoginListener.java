package com.renneza.module.myps.listener;

import com.renneza.module.myps.model.basic.User;

public interface LoginListener {
    /**
     * The server asks for a two-factor code (type 0: sent by mail, 1: by phone); log in again with
     * the code.
     */
    void onAskCode(int type);

    void onSuccess(User user);

    void onFailure(Throwable e);
}
