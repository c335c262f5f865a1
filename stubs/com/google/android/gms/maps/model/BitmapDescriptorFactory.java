// Stand-in for Play services' BitmapDescriptorFactory: decodes a drawable resource into a marker
// picture. Like the real one it works only once maps are set up (here: once a MapView exists).
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.BitmapFactory;

public final class BitmapDescriptorFactory {
    private static Context context;

    private BitmapDescriptorFactory() {
    }

    /** Called by MapView. */
    public static void initialize(Context applicationContext) {
        context = applicationContext;
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        if (context == null) {
            throw new IllegalStateException("BitmapDescriptorFactory is not initialized");
        }
        return new BitmapDescriptor(BitmapFactory.decodeResource(context.getResources(), resourceId));
    }
}
