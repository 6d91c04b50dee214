/*
 * Server envelope that wraps a single License in its result field.
 */
package com.renneza.module.myps.model;

import com.renneza.module.myps.model.basic.License;

public class AssignResponse extends GeneralResponse {
    public License result;
}
