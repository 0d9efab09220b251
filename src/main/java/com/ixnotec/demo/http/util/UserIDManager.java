package com.ixnotec.demo.http.util;

import com.ixnotec.demo.http.Configuration;

/**
 * Gives the user id that requests carry: Configuration.uid, the one Recognizer sends, so a
 * profile reset resets the user who was recognized.
 */
public class UserIDManager {

    public static UserIDManager createUserIDManager() {
        return new UserIDManager();
    }

    public String initUserID() {
        return Configuration.uid;
    }
}
