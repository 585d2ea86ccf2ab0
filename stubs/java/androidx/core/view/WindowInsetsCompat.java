// Stand-in for AndroidX Core's WindowInsetsCompat (AndroidX can't be compiled here): a thin
// wrapper over the framework's WindowInsets with the members the app calls.
package androidx.core.view;

import android.graphics.Insets;
import android.view.WindowInsets;

public final class WindowInsetsCompat {
    public static final WindowInsetsCompat CONSUMED = new WindowInsetsCompat(WindowInsets.CONSUMED);

    private final WindowInsets insets;

    WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    /**
     * Gives framework Insets; AndroidX gives androidx.core.graphics.Insets.
     */
    public Insets getInsets(int typeMask) {
        return insets.getInsets(typeMask);
    }

    WindowInsets toWindowInsets() {
        return insets;
    }

    public static final class Type {
        private Type() {}

        public static int systemBars() {
            return WindowInsets.Type.systemBars();
        }

        public static int displayCutout() {
            return WindowInsets.Type.displayCutout();
        }
    }
}
