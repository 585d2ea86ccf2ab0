// Stand-in for AndroidX Core's ViewCompat (AndroidX can't be compiled here): only
// setOnApplyWindowInsetsListener, over the framework's View listener.
package androidx.core.view;

import android.view.View;

public final class ViewCompat {
    private ViewCompat() {}

    /**
     * A null listener is not cleared here, unlike AndroidX.
     */
    public static void setOnApplyWindowInsetsListener(View view, OnApplyWindowInsetsListener listener) {
        view.setOnApplyWindowInsetsListener((v, insets) ->
                listener.onApplyWindowInsets(v, new WindowInsetsCompat(insets)).toWindowInsets());
    }
}
