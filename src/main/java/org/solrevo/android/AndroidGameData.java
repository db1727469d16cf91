package org.solrevo.android;

import android.content.Context;

import java.io.File;

/**
 * Checks that every required Tiberian Dawn data file is present and non-empty.
 */
public final class AndroidGameData
{
	private static final String[] REQUIRED_GAME_DATA =
	{
		"CCLOCAL.MIX",
		"CONQUER.MIX",
		"DESEICNH.MIX",
		"LOCAL.MIX",
		"SOUNDS.MIX",
		"SPEECH.MIX",
		"TEMPICNH.MIX",
		"TRANSIT.MIX",
		"UPDATE.MIX",
		"UPDATEC.MIX",
		"WINTICNH.MIX",
		"TEMPERAT.MIX",
		"DESERT.MIX",
		"WINTER.MIX",
		"gdi/GENERAL.MIX",
		"gdi/MOVIES.MIX",
		"gdi/SCORES.MIX",
		"nod/GENERAL.MIX",
		"nod/MOVIES.MIX",
		"nod/SCORES.MIX",
	};

	private AndroidGameData() {}

	public static boolean isInstalled(Context context)
	{
		if (context == null)
			return false;

		// Game data is read from files/SolreVo/vanillatd. Entries containing a slash resolve
		// into the gdi and nod subdirectories of that profile.
		File profile = new File(new File(context.getFilesDir(), "SolreVo"), "vanillatd");
		for (String requiredFile : REQUIRED_GAME_DATA)
		{
			File file = new File(profile, requiredFile);
			// A zero-length file counts as missing, so an empty copy of any archive fails the
			// whole check.
			if (!file.isFile() || file.length() <= 0)
				return false;
		}

		return true;
	}
}
