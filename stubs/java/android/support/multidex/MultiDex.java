// Stand-in for the support library's MultiDex: one dex file here, so there is nothing to install.
package android.support.multidex;

import android.content.Context;

public class MultiDex {
    /**
     * Empty body. The library installs secondary dex files where the runtime lacks multidex.
     */
    public static void install(Context context) {
    }
}
