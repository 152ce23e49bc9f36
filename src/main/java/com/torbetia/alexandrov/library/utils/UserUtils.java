package com.torbetia.alexandrov.library.utils;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.api.model.User;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;

/**
 * The signed-in user, kept in the settings as JSON next to the tokens.
 */
public class UserUtils {
    private static final String SETTINGS_NAME_USER = "user";

    /**
     * Checks only that a user object is stored. The tokens are not looked at.
     */
    public static boolean isLoggedIn() {
        return getUser() != null;
    }

    public static User getUser() {
        return getSettingsManager().getObject(SETTINGS_NAME_USER, User.class);
    }

    public static void setUser(User user) {
        getSettingsManager().setObject(SETTINGS_NAME_USER, user);
    }

    /**
     * Removes the user and both tokens together, so no token outlives the signed-out user. These
     * keys must match the ones the tokens are stored under.
     */
    public static void resetUser() {
        LibrarySettingsManager settingsManager = getSettingsManager();
        settingsManager.remove(SETTINGS_NAME_USER);
        settingsManager.remove("token");
        settingsManager.remove("refresh_token");
    }

    private static LibrarySettingsManager getSettingsManager() {
        return LibraryApplication.getInstance().getSettingsManager();
    }
}
