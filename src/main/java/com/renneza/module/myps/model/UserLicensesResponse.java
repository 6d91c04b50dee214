/*
 * Server envelope whose result holds the user's licenses in an items list.
 */
package com.renneza.module.myps.model;

import com.renneza.module.myps.model.basic.License;

import java.util.ArrayList;

public class UserLicensesResponse extends GeneralResponse {
    public Result result;

    public static class Result {
        public ArrayList<License> items;
    }
}
