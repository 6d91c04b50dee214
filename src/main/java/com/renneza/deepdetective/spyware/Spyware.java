/*
 * Holds one flagged package, the set of reasons it was flagged, and an optional malware name,
 * hashes and installer text. Callers add reasons one at a time through addReason, which skips
 * duplicates, and then classify the record. isThreat looks only for the onSpywareList reason,
 * while isWarning looks for any of the other three. The getters turn a null string field into an
 * empty string, and the malware name falls back to a generic label.
 */
package com.renneza.deepdetective.spyware;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

public class Spyware {

    private final String pkgName;
    /**
     * Insertion-ordered list used as a set; addReason keeps it free of duplicates, but the
     * two-argument constructor takes the caller's list as given.
     */
    private ArrayList<SpywareReason.Type> reason = new ArrayList<>();
    private String malwareName;
    private String sha256;
    private String sha1;
    private String unknownInstaller;

    public Spyware(String pkgName) {
        this.pkgName = pkgName;
    }

    /**
     * Stores the caller's list reference itself, so both sides share later changes; that list may
     * hold duplicates, and if it is null then addReason and every query throw.
     */
    public Spyware(String pkgName, ArrayList<SpywareReason.Type> reason) {
        this.pkgName = pkgName;
        this.reason = reason;
    }

    public void addReason(SpywareReason.Type reason) {
        if (!this.reason.contains(reason)) {
            this.reason.add(reason);
        }
    }

    /**
     * Treats the literal text "null" the same as a missing value and returns the generic label for
     * both.
     */
    public String getMalwareName() {
        if (malwareName == null || malwareName.equals("null"))
            return "Android Trojan/Malware";
        else
            return malwareName;
    }

    public String getPkgName() {
        return pkgName == null ? "" : pkgName;
    }

    public String getSha1() {
        return sha1 == null ? "" : sha1;
    }

    public String getSha256() {
        return sha256 == null ? "" : sha256;
    }

    public String getUnknownInstaller(Context context) {
        return unknownInstaller == null ? "" : unknownInstaller;
    }

    public boolean hasReasons() {
        return !reason.isEmpty();
    }

    public boolean is(SpywareReason.Type type) {
        return reason.contains(type);
    }

    public boolean isThreat() {
        return reason.contains(SpywareReason.Type.onSpywareList);
    }

    /**
     * A record holding onSpywareList together with another reason is true for both isThreat and
     * isWarning, so the two are not exclusive.
     */
    public boolean isWarning() {
        return reason.contains(SpywareReason.Type.unknownInstaller) || reason.contains(SpywareReason.Type.neverScanned)
                || reason.contains(SpywareReason.Type.autoSiganturesOff);
    }

    public void setMalwareName(String malwareName) {
        this.malwareName = malwareName;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public void setUnknownInstaller(String unknownInstaller) {
        this.unknownInstaller = unknownInstaller;
    }

    @Override
    public String toString() {
        // Prints the raw unknownInstaller field, so a missing value shows as null here, unlike
        // getUnknownInstaller, which gives an empty string.
        return "Spyware {PkgName: " + getPkgName() + "; "
                + "Reason: " + Arrays.toString(reason.toArray()) + "; "
                + "UnknownInstaller: " + unknownInstaller + "};";
    }
}
