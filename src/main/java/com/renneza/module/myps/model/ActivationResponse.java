/*
 * Server envelope whose result holds one license activation of this device.
 */
package com.renneza.module.myps.model;

import com.renneza.module.myps.model.basic.CheckActivation;

public class ActivationResponse extends GeneralResponse {
    public CheckActivation result;
}
