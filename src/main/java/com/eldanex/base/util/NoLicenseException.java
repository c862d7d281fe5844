/*
 * Exception naming a product and a feature that lack a license, optionally with allowed and
 * consumed counts; getMessage returns the same text as toString.
 */
package com.eldanex.base.util;

/**
 * Exception indicating license issues
 * 
 *
 */
public class NoLicenseException extends Exception {

    String product;
    String feature;
    long allowed=-1, consumed=-1;

    public NoLicenseException(String product, String feature) {
        this.product = product;
        this.feature = feature;
    }

    public NoLicenseException(String product, String feature, long allowed, long consumed) {
        this(product, feature);
        this.allowed = allowed;
        this.consumed = consumed;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("No license for product ").append(product).append(" to ").append(feature).append(".");
        // Counts appear only when allowed is positive, so the default of -1 omits them; with
        // allowed 5 and consumed 5 the text ends " Allowed 5. Used 5".
        if (allowed>0) {
            sb.append(" Allowed ").append(allowed).append(". Used ").append(consumed);       
        }
        return sb.toString();
    }

    @Override
    public String getMessage() {
        return toString();
    }

}
