// Stand-in for androidx.multidex's MultiDex (not served here): from API 21 the platform loads
// every dex file of the app itself, so there is nothing to install.
package androidx.multidex;

import android.content.Context;

public class MultiDex {

    public static void install(Context context) {
    }
}
