package com.facebook;

import android.net.Uri;

/**
 * Stand-in for the Facebook profile of the signed-in user (sign-in service, not rebuilt).
 * LoginManager sets it after a stand-in login. The stand-in account has no picture, so
 * getProfilePictureUri returns null.
 */
public final class Profile {

    /**
     * Kept only in memory, so it is gone after a restart; the SDK caches the current profile
     * across launches.
     */
    private static Profile currentProfile;

    private final String id;
    private final String firstName;
    private final String lastName;

    public Profile(String id, String firstName, String lastName) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public static synchronized Profile getCurrentProfile() {
        return currentProfile;
    }

    public static synchronized void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public Uri getProfilePictureUri(int width, int height) {
        return null;
    }
}
