/*
 * Mutable outcome of one signature download; both flags start false.
 */
package com.renneza.deepdetective.cloud;

public class DownloadResult {
    boolean success = false;
    boolean versionChanges = false;
}
