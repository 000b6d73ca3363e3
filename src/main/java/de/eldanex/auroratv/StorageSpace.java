/*
 * Reports how many bytes can be written where a file will be placed, even before the file exists.
 * It prefers the system's allocatable figure and otherwise uses the filesystem's free space.
 */
package de.eldanex.auroratv;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.os.storage.StorageManager;

import java.io.File;
import java.io.IOException;

final class StorageSpace {
    static long allocatable(Context context, File file) {
        File location = file;
        while (!location.exists() && location.getParentFile() != null) location = location.getParentFile();
        // On API 26 and later the storage manager answers. Any IOException or runtime error falls
        // back to StatFs.
        if (Build.VERSION.SDK_INT >= 26) try {
            StorageManager manager = context.getSystemService(StorageManager.class);
            if (manager != null) return manager.getAllocatableBytes(manager.getUuidForPath(location));
        } catch (IOException | RuntimeException ignored) {}
        StatFs stats = new StatFs(location.getAbsolutePath());
        return stats.getAvailableBytes();
    }
}
