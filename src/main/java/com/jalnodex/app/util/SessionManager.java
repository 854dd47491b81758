/*
 * Lazily created singleton around the private "jalnodex" preferences file. It stores and reads the
 * auth token and can clear the file; every write is committed immediately through one shared
 * editor.
 */
package com.jalnodex.app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {

    private static SharedPreferences pref;

    private static SessionManager sessionMgr;

    private SharedPreferences.Editor editor;

    public static SessionManager getInstance(Context context) {
        if (sessionMgr == null) {
            // Uses the application context so the singleton holds no Activity.
            sessionMgr = new SessionManager(context.getApplicationContext());
        }

        return sessionMgr;

    }

    private SessionManager(Context ctx) {
        // The preferences field is static and assigned only here, when the singleton is created.
        pref = ctx.getSharedPreferences("jalnodex", Context.MODE_PRIVATE);
        editor = pref.edit();
        editor.commit();
    }

    public void setAuthToken(String token) {
        editor.putString("AuthToken", token);
        editor.commit();
    }

    public String getAuthToken() {
        // Returns null when no token has been saved or after ClearAll.
        return pref.getString("AuthToken", null);
    }

    /**
     * Removes every key in "jalnodex", not only the token.
     */
    public void ClearAll() {
        editor.clear();
        editor.commit();
    }
}
