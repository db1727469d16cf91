/*
 * Decodes a fixed 64-byte little-endian record from a direct buffer into an immutable view of the
 * mission state and ten control groups. parse() returns null when the buffer is unsuitable, the
 * version differs or the generation is zero, so callers can keep an earlier snapshot or use
 * empty().
 */
package org.solrevo.android;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Versioned little-endian tactical snapshot read from a direct buffer.
 */
public final class AndroidTacticalSnapshot
{
	public static final int VERSION = 1;
	public static final int BYTES = 64;
	public static final int GROUPS = 10;

	public final long generation;
	public final boolean missionActive;
	public final int activeMode;
	public final int assignableSelectionCount;
	public final int partiallySelectedMask;
	public final int fullySelectedMask;
	public final int[] groupCounts;

	private AndroidTacticalSnapshot(long generation, boolean missionActive, int activeMode,
		int assignableSelectionCount, int[] groupCounts, int partiallySelectedMask,
		int fullySelectedMask)
	{
		this.generation = generation;
		this.missionActive = missionActive;
		this.activeMode = activeMode;
		// Negative counts clamp to zero; parse() never passes one, since it reads unsigned shorts.
		this.assignableSelectionCount = Math.max(0, assignableSelectionCount);
		this.groupCounts = groupCounts == null ? new int[GROUPS] : groupCounts.clone();
		// Only the low GROUPS bits are kept: with ten groups the mask is 0x3FF, so a raw 0xFFFF
		// becomes 0x3FF.
		this.partiallySelectedMask = partiallySelectedMask & ((1 << GROUPS) - 1);
		this.fullySelectedMask = fullySelectedMask & ((1 << GROUPS) - 1);
	}

	public static AndroidTacticalSnapshot empty()
	{
		return new AndroidTacticalSnapshot(0, false, 0, 0, new int[GROUPS], 0, 0);
	}

	public static AndroidTacticalSnapshot parse(ByteBuffer source)
	{
		if (source == null || !source.isDirect() || source.capacity() < BYTES)
			return null;

		// Byte order is set on the duplicate only, so the caller's buffer keeps its own settings;
		// all reads use absolute offsets.
		final ByteBuffer data = source.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		if (data.getInt(0) != VERSION)
			return null;

		final long generation = data.getLong(4);
		// A zero generation is rejected; it is also the value empty() carries.
		if (generation == 0)
			return null;

		final int[] counts = new int[GROUPS];
		for (int group = 0; group < GROUPS; group++)
			counts[group] = data.getShort(16 + group * 2) & 0xffff;
		return new AndroidTacticalSnapshot(
			generation,
			data.get(12) != 0,
			data.get(13) & 0xff,
			data.getShort(14) & 0xffff,
			counts,
			data.getShort(36) & 0xffff,
			data.getShort(38) & 0xffff
		);
	}

	public boolean groupOccupied(int group)
	{
		// An out-of-range group number returns false instead of throwing.
		return group >= 0 && group < GROUPS && groupCounts[group] > 0;
	}

	public boolean groupPartiallySelected(int group)
	{
		return group >= 0 && group < GROUPS && (partiallySelectedMask & (1 << group)) != 0;
	}

	public boolean groupFullySelected(int group)
	{
		return group >= 0 && group < GROUPS && (fullySelectedMask & (1 << group)) != 0;
	}
}
