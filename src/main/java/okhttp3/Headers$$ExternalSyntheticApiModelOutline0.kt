package okhttp3

import java.util.StringJoiner
import java.util.concurrent.CompletableFuture

// Outlined calls to platform APIs that are not available on every API level.
class `Headers$$ExternalSyntheticApiModelOutline0` {
    companion object {
        @JvmStatic
        fun m(): CompletableFuture<Object> {
            return CompletableFuture<Object>()
        }

        /**
         * Argument order passes straight to StringJoiner: delimiter, prefix, suffix; joining
         * "a","b" with ",", "[", "]" yields "[a,b]".
         */
        @JvmStatic
        fun m(charSequence: CharSequence, charSequence2: CharSequence, charSequence3: CharSequence): StringJoiner {
            return StringJoiner(charSequence, charSequence2, charSequence3)
        }

        /**
         * ClassValue.get computes and caches one value per class, so repeated calls with the same
         * cls return that cached value.
         */
        @JvmStatic
        fun m(o: ClassValue<*>, cls: Class<*>): Any? {
            return o.get(cls)
        }
    }
}
