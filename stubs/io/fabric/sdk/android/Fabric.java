// Stand-in for Fabric's SDK, which no registry here serves: crash reporting is a service outside
// this program. It keeps the kits it was started with and reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Kit[] kits = new Kit[0];

    public static void with(Context context, Kit... started) {
        kits = started;
    }
}
