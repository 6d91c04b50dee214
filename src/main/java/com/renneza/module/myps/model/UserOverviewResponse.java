/*
 * Server envelope that adds nothing beyond the shared success and error fields.
 */
package com.renneza.module.myps.model;

public class UserOverviewResponse extends GeneralResponse {
}
