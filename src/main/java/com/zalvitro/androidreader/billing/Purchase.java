package com.zalvitro.androidreader.billing;

/**
 * A purchase as the billing stand-in knows it: only its verification state, and verification
 * never succeeds here.
 */
public class Purchase {

    /**
     * The only state there is, so a purchase can never be verified.
     */
    public enum VerificationState {
        FAILED
    }
}
