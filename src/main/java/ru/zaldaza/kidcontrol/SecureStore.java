/*
 * Keeps the saved login (a share link or a "v2 <base> <token>" value) in the app's private
 * preferences, beside the "kc_endpoints" cache that MainActivity keeps.
 */
package ru.zaldaza.kidcontrol;

import android.content.Context;
import android.content.SharedPreferences;

/** Сохранённый вход приложения: приватные настройки, недоступные другим приложениям. */
final class SecureStore {
    private static final String KEY = "link";
    private final SharedPreferences prefs;

    SecureStore(Context ctx) {
        prefs = ctx.getSharedPreferences("kc_store", Context.MODE_PRIVATE);
    }

    /** @return сохранённое значение или null, если входа нет. */
    String loadLink() {
        return prefs.getString(KEY, null);
    }

    /** Written with commit, so a failed write throws and doLogin reports a store error. */
    void saveLink(String value) {
        if (!prefs.edit().putString(KEY, value).commit()) {
            throw new IllegalStateException("store");
        }
    }

    void clear() {
        prefs.edit().remove(KEY).commit();
    }
}
