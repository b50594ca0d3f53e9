/*
 * Static helpers that put platform constructors and one field write behind overloads of m, which
 * are told apart only by their parameter lists.
 */
package androidx.tracing;

import android.app.NotificationChannel;
import android.view.inputmethod.EditorInfo;
import android.webkit.TracingConfig;

import dalvik.system.DelegateLastClassLoader;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static NotificationChannel m(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static TracingConfig.Builder m() {
        return new TracingConfig.Builder();
    }

    public static DelegateLastClassLoader m(String dexPath, ClassLoader parent) {
        return new DelegateLastClassLoader(dexPath, parent);
    }

    public static void m_2() {
    }

    /**
     * Stores the given array on editorInfo in place of any earlier value; a null editorInfo throws
     * NullPointerException.
     */
    public static void m(EditorInfo editorInfo, String[] contentMimeTypes) {
        editorInfo.contentMimeTypes = contentMimeTypes;
    }
}
