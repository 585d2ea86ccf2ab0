// Stand-in for AndroidX Core's OnApplyWindowInsetsListener (AndroidX can't be compiled here).
package androidx.core.view;

import android.view.View;

public interface OnApplyWindowInsetsListener {
    WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets);
}
