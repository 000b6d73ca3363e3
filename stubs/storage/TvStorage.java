package storage;

import android.os.storage.StorageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.UUID;

/**
 * Stand-in for the TV's storage service, which Robolectric answers with 0 free bytes: the space
 * the app may allocate is the host's usable space in the working folder. Registered for the tests
 * and the runner in src/test/resources/robolectric.properties.
 */
@Implements(StorageManager.class)
public class TvStorage {
    @Implementation
    protected UUID getUuidForPath(File path) {
        return StorageManager.UUID_DEFAULT;
    }

    @Implementation
    protected long getAllocatableBytes(UUID storageUuid) {
        return new File(".").getUsableSpace();
    }
}
