// Stand-in for ExoPlayer's Cronet extension (no registry serves it): builds an engine from the
// first enabled Cronet provider, as the extension does.
package com.google.android.exoplayer2.ext.cronet;

import android.content.Context;

import androidx.annotation.Nullable;

import org.chromium.net.CronetEngine;
import org.chromium.net.CronetProvider;

public final class CronetUtil {
    private CronetUtil() {
    }

    /**
     * Returns null when no provider is installed or none can build an engine.
     */
    @Nullable
    public static CronetEngine buildCronetEngine(Context context) {
        for (CronetProvider provider : CronetProvider.getAllProviders(context)) {
            if (!provider.isEnabled()) {
                continue;
            }
            try {
                return provider.createBuilder().build();
            } catch (RuntimeException | UnsatisfiedLinkError e) {
                // This provider cannot run here; try the next one.
            }
        }
        return null;
    }
}
