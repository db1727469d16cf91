/*
 * Supplies theme codes, accent colors and a shared drawing routine for panel backgrounds. A theme
 * code is either a faction value or a player-color theme, and normalizedTheme folds anything else
 * to FACTION_UNKNOWN, which draws with the neutral accent. drawSurface takes its colors from
 * accentForFaction, so any code that themeForPlayerColor returns can be passed as its faction
 * argument.
 */
package org.solrevo.android;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** Color palette shared by the spatial panels. */
final class QuestSpatialPanelStyle {
  static final int FACTION_UNKNOWN = 0;
  static final int FACTION_GDI = 1;
  static final int FACTION_NOD = 2;
  static final int PLAYER_LIGHT_BLUE = 3;
  static final int PLAYER_GREEN = 4;
  static final int PLAYER_ORANGE = 5;
  static final int PLAYER_BLUE_GREEN = 6;

  static final int BACKGROUND = Color.rgb(13, 22, 31);
  static final int SECONDARY_TEXT = Color.rgb(185, 204, 216);
  static final int NEUTRAL_ACCENT = Color.rgb(102, 193, 221);
  static final int GDI_ACCENT = Color.rgb(214, 169, 72);
  static final int NOD_ACCENT = Color.rgb(205, 68, 65);
  static final int LIGHT_BLUE_ACCENT = Color.rgb(104, 171, 221);
  static final int GREEN_ACCENT = Color.rgb(75, 190, 111);
  static final int ORANGE_ACCENT = Color.rgb(230, 137, 55);
  static final int BLUE_GREEN_ACCENT = Color.rgb(48, 166, 166);

  private QuestSpatialPanelStyle() {
  }

  /**
   * Accepts both faction and player-color codes; for example, 9 or -1 becomes FACTION_UNKNOWN.
   */
  static int normalizedTheme(int theme) {
    switch (theme) {
      case FACTION_GDI:
      case FACTION_NOD:
      case PLAYER_LIGHT_BLUE:
      case PLAYER_GREEN:
      case PLAYER_ORANGE:
      case PLAYER_BLUE_GREEN:
        return theme;
      case FACTION_UNKNOWN:
      default:
        return FACTION_UNKNOWN;
    }
  }

  /**
   * Maps the local player's color index to a panel theme, falling back to the faction theme for
   * unknown colors.
   */
  static int themeForPlayerColor(int playerColor, int faction) {
    // Indices 0 and 2 reuse the faction themes. For example, playerColor 9 with faction 2 falls
    // through to normalizedTheme and yields FACTION_NOD.
    switch (playerColor) {
      case 0:
        return FACTION_GDI;
      case 1:
        return PLAYER_LIGHT_BLUE;
      case 2:
        return FACTION_NOD;
      case 3:
        return PLAYER_GREEN;
      case 4:
        return PLAYER_ORANGE;
      case 5:
        return PLAYER_BLUE_GREEN;
      default:
        return normalizedTheme(faction);
    }
  }

  static int accentForFaction(int faction) {
    switch (normalizedTheme(faction)) {
      case FACTION_GDI:
        return GDI_ACCENT;
      case FACTION_NOD:
        return NOD_ACCENT;
      case PLAYER_LIGHT_BLUE:
        return LIGHT_BLUE_ACCENT;
      case PLAYER_GREEN:
        return GREEN_ACCENT;
      case PLAYER_ORANGE:
        return ORANGE_ACCENT;
      case PLAYER_BLUE_GREEN:
        return BLUE_GREEN_ACCENT;
      case FACTION_UNKNOWN:
      default:
        return NEUTRAL_ACCENT;
    }
  }

  static void drawSurface(Canvas canvas, int width, int height, float density,
      Paint fill, Paint border, Paint accent,
      int faction, float headerBottomDp) {
    if (canvas == null || width <= 0 || height <= 0) {
      return;
    }

    final float inset = 4.0f * density;
    final float radius = 13.0f * density;
    fill.setStyle(Paint.Style.FILL);
    fill.setColor(BACKGROUND);
    canvas.drawRoundRect(inset, inset, width - inset, height - inset, radius, radius, fill);

    final int accentColor = accentForFaction(faction);
    border.setStyle(Paint.Style.STROKE);
    border.setStrokeWidth(1.5f * density);
    border.setColor(accentColor);
    canvas.drawRoundRect(inset, inset, width - inset, height - inset, radius, radius, border);

    accent.setStyle(Paint.Style.FILL);
    accent.setColor(accentColor);
    // Keeps the header line inside the background. For example, density 2, height 60 and
    // headerBottomDp 40 give min(52, 80) = 52 px.
    final float accentTop = Math.min(height - inset, headerBottomDp * density);
    canvas.drawRect(inset + 8.0f * density, accentTop, width - inset - 8.0f * density,
        accentTop + 1.5f * density, accent);
  }
}
