/*
 * Declares no fields, so an instance carries no data of its own.
 */
package com.renneza.module.myps.model;

public class ChangePasswordRequest {
}
