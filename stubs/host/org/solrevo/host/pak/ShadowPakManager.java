// Stand-in for the Meta Spatial SDK's native pak subsystem, which is not available here: a
// Robolectric shadow of every native of com.meta.spatial.core.PakManager, over PakArchive (zip)
// files mounted by name. Entries are addressed as "pak://<mount name>/<entry path>".
package org.solrevo.host.pak;

import com.meta.spatial.core.PakManager;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PakManager.class)
public class ShadowPakManager {
    private static final Map<String, PakArchive> mounts = new ConcurrentHashMap<>();
    private static volatile byte[] signatureKey;

    @Implementation
    protected static int nativeMount(String name, String absPath) {
        if (mounts.containsKey(name)) return PakManager.MountStatus.AlreadyMounted.getCode();
        try {
            mounts.put(name, PakArchive.open(new File(absPath)));
            return PakManager.MountStatus.Ok.getCode();
        } catch (IOException e) {
            return PakManager.MountStatus.OpenFailed.getCode();
        }
    }

    @Implementation
    protected static boolean nativeUnmount(String name) {
        return mounts.remove(name) != null;
    }

    @Implementation
    protected static boolean nativeIsMounted(String name) {
        return mounts.containsKey(name);
    }

    /** A zip pak has no schema version, so there is nothing for the ceiling to reject. */
    @Implementation
    protected static void nativeSetSchemaCeiling(long ceiling) {}

    /** Kept for hasSignatureKey; a zip pak carries no signature to check it against. */
    @Implementation
    protected static void nativeSetSignatureKey(byte[] key) {
        signatureKey = key.clone();
    }

    @Implementation
    protected static boolean nativeHasSignatureKey() {
        return signatureKey != null;
    }

    @Implementation
    protected static boolean nativeExists(String uri) {
        return find(uri) != null;
    }

    @Implementation
    protected static byte[] nativeReadWhole(String uri) {
        Found found = find(uri);
        try {
            return found == null ? null : found.pak.read(found.entry);
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected static PakManager.EntryRegion nativeGetEntryRegion(String uri) {
        Found found = find(uri);
        if (found == null) return null;
        PakArchive.Entry e = found.entry;
        return new PakManager.EntryRegion(found.pak.file.getAbsolutePath(), e.offset, e.compressedSize, e.stored);
    }

    /** Copies up to count bytes from srcOffset of the entry; -1 when the entry is missing. */
    @Implementation
    protected static int nativeReadChunk(String uri, byte[] dst, int dstOffset, long srcOffset, int count) {
        byte[] whole = nativeReadWhole(uri);
        if (whole == null) return -1;
        int n = (int) Math.max(0, Math.min(count, whole.length - srcOffset));
        if (n > 0) System.arraycopy(whole, (int) srcOffset, dst, dstOffset, n);
        return n;
    }

    private static final class Found {
        final PakArchive pak;
        final PakArchive.Entry entry;

        Found(PakArchive pak, PakArchive.Entry entry) {
            this.pak = pak;
            this.entry = entry;
        }
    }

    /** Resolves "pak://name/entry" (or "name/entry") to a mounted pak's entry. */
    private static Found find(String uri) {
        String rest = uri.startsWith("pak://") ? uri.substring("pak://".length()) : uri;
        int slash = rest.indexOf('/');
        PakArchive pak = slash < 0 ? null : mounts.get(rest.substring(0, slash));
        PakArchive.Entry entry = pak == null ? null : pak.entries.get(rest.substring(slash + 1));
        return entry == null ? null : new Found(pak, entry);
    }
}
