/*
 * Forwards a pull distance and touch displacement straight to EdgeEffect.onPull.
 */
package compat.widget;

import android.widget.EdgeEffect;

public abstract class EdgeEffectCompat {
    public static void pull(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        edgeEffect.onPull(deltaDistance, displacement);

    }
}
