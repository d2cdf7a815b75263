// Stand-in for ExoPlayer's ActionFileUpgradeUtil, which 2.19 no longer has: legacy action files
// cannot be read at this version, so an existing one fails to upgrade.
package com.google.android.exoplayer2.offline;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;

public final class ActionFileUpgradeUtil {
    public interface DownloadIdProvider {
        String getId(DownloadRequest downloadRequest);
    }

    private ActionFileUpgradeUtil() {
    }

    /**
     * Nothing happens when the file does not exist. An existing one is deleted if deleteOnFailure
     * is set, and the failure is reported with an IOException.
     */
    public static void upgradeAndDelete(File actionFilePath, @Nullable DownloadIdProvider downloadIdProvider,
            DefaultDownloadIndex downloadIndex, boolean deleteOnFailure, boolean addNewDownloadsAsCompleted)
            throws IOException {
        if (!actionFilePath.exists()) {
            return;
        }
        if (deleteOnFailure) {
            actionFilePath.delete();
        }
        throw new IOException("Legacy action file not supported: " + actionFilePath);
    }
}
