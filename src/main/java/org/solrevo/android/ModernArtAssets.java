/*
 * Copies the ModernArt artwork listed in a SHA-256 checksum manifest from the app's assets into a
 * ModernArt directory under the app's files directory. ensureAvailable reads and parses the
 * manifest, and returns early when the installed copy still matches it. Otherwise it copies and
 * hashes every entry into a sibling staging directory. It then re-verifies the staged tree from
 * disk and swaps it in through commit, which first moves any previous copy aside to a backup. Any
 * IOException along the way removes the staging directory and yields false instead of propagating.
 */
package org.solrevo.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Extract the built-in ModernArt PNG/INI artwork from the Android app assets into internal
 * storage, so it is available as ordinary files.
 */
final class ModernArtAssets {
  private static final String TAG = "ModernArtAssets";
  private static final String ASSET_ROOT = "ModernArt";
  private static final String CHECKSUM_MANIFEST = "asset-manifest.sha256";
  /**
   * Copy of the packaged manifest stored inside an installed tree; its exact bytes record which
   * manifest the tree was built from. It cannot collide with an entry, because the manifest's path
   * set must equal EXPECTED_RUNTIME_FILES.
   */
  private static final String INSTALLED_CHECKSUM_MANIFEST = ".asset-manifest.sha256";

  /**
   * Cap for reading either manifest copy; readStream fails once more than 64 KiB would be
   * buffered.
   */
  private static final int MAXIMUM_MANIFEST_BYTES = 64 * 1024;
  private static final int COPY_BUFFER_BYTES = 256 * 1024;
  /**
   * Applied both to a single asset while it is copied and to the running total across all entries.
   */
  private static final long MAXIMUM_EXTRACTED_BYTES = 32L * 1024L * 1024L;
  /**
   * The manifest must list exactly these paths, no more and no fewer. Order in the manifest does
   * not matter because parseManifest compares sets.
   */
  private static final Set<String> EXPECTED_RUNTIME_FILES = new HashSet<>(Arrays.asList(
      "manifest.ini",
      "ui/cursor-default.png",
      "units/buggy/buggy-atlas-4x.png",
      "units/humvee/humvee-atlas-4x.png",
      "units/infrastructure/gdi-infrastructure-activity-atlas-4x.png",
      "units/infrastructure/gdi-infrastructure-atlas-4x.png",
      "units/infrastructure/nod-infrastructure-activity-atlas-4x.png",
      "units/infrastructure/nod-infrastructure-atlas-4x.png",
      "units/mcv/gdi-mcv-atlas-4x.png",
      "units/mcv/nod-mcv-atlas-4x.png",
      "units/minigunner/minigunner-atlas-4x-v2.png"));

  private ModernArtAssets() {
  }

  /**
   * Make the Android package's {@code ModernArt/} directory available as a real filesystem
   * directory.  Existing extracted assets are reused only after every byte is verified against
   * the SHA-256 manifest.
   *
   * @return {@code false} when the APK lacks a complete pack or extraction cannot be verified;
   *     the original artwork then remains in use.
   */
  static boolean ensureAvailable(Context context) {
    // Three siblings under getFilesDir: the live tree, a scratch tree being built, and a holding
    // place for the previous live tree during commit.
    File destination = new File(context.getFilesDir(), ASSET_ROOT);
    File staging = new File(context.getFilesDir(), ASSET_ROOT + ".importing");
    File backup = new File(context.getFilesDir(), ASSET_ROOT + ".old");

    try {
      AssetManager assets = context.getAssets();
      // A missing or oversized manifest throws here and lands in the catch, before any asset is
      // copied.
      byte[] manifestBytes = readAsset(assets, ASSET_ROOT + "/" + CHECKSUM_MANIFEST,
          MAXIMUM_MANIFEST_BYTES);
      List<AssetEntry> entries = parseManifest(manifestBytes);

      // Reuse the existing tree only when its stored manifest copy equals the packaged manifest
      // and every listed file rehashes to its recorded digest.
      if (isValidInstallation(destination, manifestBytes, entries)) {
        return true;
      }

      // Clears leftovers from an interrupted earlier run, so staging holds only what this run
      // copies.
      deleteTree(staging);
      // mkdirs returns false when the directory already exists, so isDirectory is checked before
      // this is treated as a failure.
      if (!staging.mkdirs() && !staging.isDirectory()) {
        throw new IOException("Could not create ModernArt staging");
      }

      long extractedBytes = 0L;
      for (AssetEntry entry : entries) {
        File output = new File(staging, entry.relativePath);
        // copyVerifiedAsset enforces the per-file limit; this sum adds the pack-wide one. For
        // example, two 20 MiB files each pass alone, but the second brings the total to 40 MiB and
        // aborts.
        extractedBytes += copyVerifiedAsset(assets, entry, output);
        if (extractedBytes > MAXIMUM_EXTRACTED_BYTES) {
          throw new IOException("ModernArt pack exceeds extraction limit");
        }
      }

      // Stamps the staged tree with its manifest; isValidInstallation requires this file to match
      // byte for byte.
      writeFile(new File(staging, INSTALLED_CHECKSUM_MANIFEST), manifestBytes);
      // Rehashes everything from disk, so the check covers the synced file contents rather than
      // the digests computed while copying.
      if (!isValidInstallation(staging, manifestBytes, entries)) {
        throw new IOException("Extracted ModernArt pack failed verification");
      }

      commit(staging, destination, backup);
      Log.i(TAG, "Built-in ModernArt pack available at " + destination.getAbsolutePath());
      return true;
    } catch (IOException exception) {
      deleteTree(staging);
      Log.w(TAG, "Built-in ModernArt extraction failed; original artwork remains available",
          exception);
      return false;
    }
  }

  /**
   * Decodes as ASCII, accepts LF or CRLF line endings and skips blank lines. Any malformed line or
   * duplicate path throws. An empty manifest yields an empty path set and so fails the final set
   * check.
   */
  private static List<AssetEntry> parseManifest(byte[] bytes) throws IOException {
    String text = new String(bytes, StandardCharsets.US_ASCII);
    String[] lines = text.split("\\r?\\n");
    List<AssetEntry> entries = new ArrayList<>();
    Set<String> paths = new HashSet<>();

    for (String line : lines) {
      if (line.isEmpty()) {
        continue;
      }
      // Format: <lowercase-sha256><space><space><relative-path>
      if (line.length() < 67 || line.charAt(64) != ' ' || line.charAt(65) != ' ') {
        throw new IOException("Invalid ModernArt checksum manifest line");
      }
      String sha256 = line.substring(0, 64);
      String relativePath = line.substring(66);
      // paths.add returns false for a path already seen, which turns a duplicate line into a
      // failure.
      if (!isLowercaseSha256(sha256) || !isSafeRelativePath(relativePath)
          || !paths.add(relativePath)) {
        throw new IOException("Invalid ModernArt checksum or path");
      }
      entries.add(new AssetEntry(relativePath, sha256));
    }
    if (!paths.equals(EXPECTED_RUNTIME_FILES)) {
      throw new IOException("ModernArt checksum manifest has an unexpected file set");
    }

    return entries;
  }

  /**
   * Returns false instead of throwing, so a read error, a missing file or a differing manifest
   * copy simply triggers re-extraction. The manifest comparison runs first and avoids hashing
   * every asset when the tree came from a different manifest.
   */
  private static boolean isValidInstallation(File directory, byte[] manifestBytes,
      List<AssetEntry> entries) {
    try {
      File installedManifest = new File(directory, INSTALLED_CHECKSUM_MANIFEST);
      if (!installedManifest.isFile()
          || !Arrays.equals(manifestBytes, readFile(installedManifest, MAXIMUM_MANIFEST_BYTES))) {
        return false;
      }
      for (AssetEntry entry : entries) {
        File file = new File(directory, entry.relativePath);
        if (!file.isFile() || !entry.sha256.equals(sha256(file))) {
          return false;
        }
      }
      return true;
    } catch (IOException exception) {
      return false;
    }
  }

  /**
   * Streams one asset to output while feeding the same bytes to a digest, so no second read is
   * needed. Returns the byte count for the caller's pack-wide total. On a mismatch the written
   * file stays, and the caller's staging cleanup removes it.
   */
  private static long copyVerifiedAsset(AssetManager assets, AssetEntry entry, File output)
      throws IOException {
    File parent = output.getParentFile();
    if (parent == null || (!parent.mkdirs() && !parent.isDirectory())) {
      throw new IOException("Could not create ModernArt asset directory");
    }

    MessageDigest digest = newSha256();
    long copied = 0L;
    byte[] buffer = new byte[COPY_BUFFER_BYTES];

    try (InputStream rawInput = assets.open(ASSET_ROOT + "/" + entry.relativePath,
        AssetManager.ACCESS_STREAMING);
        InputStream input = new BufferedInputStream(rawInput);
        FileOutputStream fileOutput = new FileOutputStream(output);
        BufferedOutputStream bufferedOutput = new BufferedOutputStream(fileOutput)) {
      int count;
      while ((count = input.read(buffer)) != -1) {
        bufferedOutput.write(buffer, 0, count);
        digest.update(buffer, 0, count);
        copied += count;
        // Checked after every read, so an oversized asset stops at most one buffer past the limit.
        if (copied > MAXIMUM_EXTRACTED_BYTES) {
          throw new IOException("ModernArt asset exceeds extraction limit");
        }
      }
      bufferedOutput.flush();
      fileOutput.getFD().sync();
    }

    // Both sides are lowercase hex: toHex produces it and isLowercaseSha256 demands it of the
    // manifest.
    if (!entry.sha256.equals(toHex(digest.digest()))) {
      throw new IOException("ModernArt asset checksum mismatch: " + entry.relativePath);
    }
    return copied;
  }

  /**
   * Swaps staging in by renaming. An existing destination is moved to backup first, and if the
   * staging rename then fails, backup is renamed back. Any leftover backup is cleared first so
   * that rename has a free target.
   */
  private static void commit(File staging, File destination, File backup) throws IOException {
    deleteTree(backup);
    boolean hadDestination = destination.exists();
    if (hadDestination && !destination.renameTo(backup)) {
      throw new IOException("Could not preserve previous ModernArt pack");
    }
    if (!staging.renameTo(destination)) {
      if (hadDestination && !backup.renameTo(destination)) {
        throw new IOException("ModernArt install and rollback both failed");
      }
      throw new IOException("Could not commit ModernArt pack");
    }
    deleteTree(backup);
  }

  private static byte[] readAsset(AssetManager assets, String path, int limit)
      throws IOException {
    try (InputStream input = assets.open(path, AssetManager.ACCESS_STREAMING)) {
      return readStream(input, limit);
    }
  }

  private static byte[] readFile(File file, int limit) throws IOException {
    try (InputStream input = new FileInputStream(file)) {
      return readStream(input, limit);
    }
  }

  /**
   * Throws as soon as the next chunk would pass limit. For example, with limit 65536 and 65000
   * bytes buffered, a 4096-byte read fails because 69096 > 65536.
   */
  private static byte[] readStream(InputStream input, int limit) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int count;
    while ((count = input.read(buffer)) != -1) {
      if (output.size() + count > limit) {
        throw new IOException("ModernArt manifest exceeds size limit");
      }
      output.write(buffer, 0, count);
    }
    return output.toByteArray();
  }

  /**
   * Syncs so the manifest stamp is on storage before the tree is verified and committed.
   */
  private static void writeFile(File file, byte[] bytes) throws IOException {
    try (FileOutputStream output = new FileOutputStream(file)) {
      output.write(bytes);
      output.flush();
      output.getFD().sync();
    }
  }

  private static String sha256(File file) throws IOException {
    MessageDigest digest = newSha256();
    byte[] buffer = new byte[COPY_BUFFER_BYTES];
    try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
      int count;
      while ((count = input.read(buffer)) != -1) {
        digest.update(buffer, 0, count);
      }
    }
    return toHex(digest.digest());
  }

  /**
   * Rewraps the checked exception as an IOException so it follows the same false-returning path.
   */
  private static MessageDigest newSha256() throws IOException {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException exception) {
      throw new IOException("SHA-256 is unavailable", exception);
    }
  }

  /**
   * Masking with 0xff turns a signed byte such as -1 into 255, printed as ff. Each byte gives two
   * digits, so a 32-byte digest becomes 64 characters.
   */
  private static String toHex(byte[] bytes) {
    StringBuilder hex = new StringBuilder(bytes.length * 2);
    for (byte value : bytes) {
      hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    }
    return hex.toString();
  }

  private static boolean isLowercaseSha256(String sha256) {
    if (sha256.length() != 64) {
      return false;
    }
    for (int index = 0; index < sha256.length(); ++index) {
      char value = sha256.charAt(index);
      if ((value < '0' || value > '9') && (value < 'a' || value > 'f')) {
        return false;
      }
    }
    return true;
  }

  /**
   * Rejects absolute paths, edge or doubled slashes, backslashes, colons, and any . or ..
   * component. For example, units/../x fails on its .. component and /x on its leading slash.
   */
  private static boolean isSafeRelativePath(String path) {
    if (path.isEmpty() || path.startsWith("/") || path.endsWith("/")
        || path.contains("\\") || path.contains(":") || path.contains("//")) {
      return false;
    }
    for (String component : path.split("/")) {
      if (component.isEmpty() || ".".equals(component) || "..".equals(component)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Deletes depth-first, because a directory must be empty before delete succeeds. Failed deletes
   * are ignored, and a null listFiles result is treated as having no children.
   */
  private static void deleteTree(File target) {
    if (target == null || !target.exists()) {
      return;
    }
    if (target.isDirectory()) {
      File[] children = target.listFiles();
      if (children != null) {
        for (File child : children) {
          deleteTree(child);
        }
      }
    }
    target.delete();
  }

  /**
   * One manifest line: a path relative to the asset root and its expected lowercase hex SHA-256.
   */
  private static final class AssetEntry {
    final String relativePath;
    final String sha256;

    AssetEntry(String relativePath, String sha256) {
      this.relativePath = relativePath;
      this.sha256 = sha256;
    }
  }
}
