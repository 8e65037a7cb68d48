package com.tallazo.security.session;

/**
 * Links that the side menu offers. A null value hides the menu entry. Set from the login answer.
 */
public class AppLinks {
    /** Address of the online manual. */
    public static String manualUrl = null;
    /** Phone number to confirm a sign-up. */
    public static String signUpCallNumber = null;
}
