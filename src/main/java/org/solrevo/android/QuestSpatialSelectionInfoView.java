/*
 * Draws a three-tab panel on a custom View and turns taps on it into queued tactical commands. The
 * Info tab shows the current selection frame in one of three layouts: empty, single entry, or a
 * scrollable list of several entries. The Groups tab shows four group actions above a 5x2 grid of
 * ten group slots, and the Commands tab shows a 4x3 grid of twelve command buttons. Frames arrive
 * through acceptFrame and acceptTacticalFrame, strings through refreshLanguage, and commands leave
 * through the CommandSink given to setCommandSink. Each draw method and its matching tap handler
 * repeat the same dp geometry, so a layout change must be made in both. The tab, group action,
 * feedback text and scroll offset are shared by onDraw, the touch handlers and
 * updateContentDescription.
 */
package org.solrevo.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

final class QuestSpatialSelectionInfoView extends View {
    /**
     * onDraw translates Info-tab content down by this amount so it starts below the tab strip.
     * drawMulti and maxScrollOffset subtract it again so the row band still ends inside the view.
     */
    private static final float INFO_CONTENT_SHIFT_DP = 30.0f;
    /**
     * Height of one row in the multi-selection list, and also the scroll distance for one wheel
     * unit in onGenericMotionEvent.
     */
    private static final float MULTI_ROW_HEIGHT_DP = 25.0f;
    /**
     * Top of the multi-row band, in the translated Info coordinates. The same value is used by
     * drawMulti and maxScrollOffset.
     */
    private static final float MULTI_ROWS_TOP_DP = 112.0f;
    private static final float MULTI_ROWS_BOTTOM_INSET_DP = 12.0f;
    /**
     * Tab values double as tab-strip positions, because handleControlTap stores the tapped column
     * in tab directly.
     */
    private static final int TAB_INFO = 0;
    private static final int TAB_GROUPS = 1;
    private static final int TAB_COMMANDS = 2;
    /**
     * Receives command ids with an argument. queue returns whether the command was accepted, and
     * onAccepted is called right after each accepted queue call made through this view's queue
     * helper.
     */
    interface CommandSink {
        boolean queue(int commandId, int argument);
        void onAccepted();
    }

    /**
     * These paints are reused on every draw, and their colour, size and alignment change from call
     * to call. Each draw helper therefore sets what it needs, and helpers that center or
     * right-align text reset alignment to LEFT afterwards.
     */
    private final Paint panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint secondaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint statusDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused bounds for the track and fill of all three health-bar drawers, so no RectF is
     * allocated per bar.
     */
    private final RectF healthTrackBounds = new RectF();
    private final RectF healthFillBounds = new RectF();

    /**
     * Normalized theme value passed to QuestSpatialPanelStyle for the surface and accent colours.
     */
    private int faction;
    /**
     * Built in refreshLanguage. actionFor falls back to getContext() while it is still null.
     */
    private Context localizedContext;
    private CommandSink commandSink;
    /**
     * Starts as the empty frame rather than null, so the drawing code can read it before any frame
     * arrives.
     */
    private QuestSpatialSelectionInfoSnapshot.Frame frame = QuestSpatialSelectionInfoSnapshot.Frame.empty();
    private AndroidTacticalSnapshot tacticalFrame = AndroidTacticalSnapshot.empty();
    private int tab = TAB_INFO;
    /**
     * Group action 1 to 4 follows the order of the select, add, assign and center buttons
     * (drawGroups highlights groupAction == i + 1). The value is also passed as the command id
     * when a group slot is tapped.
     */
    private int groupAction = 1;
    /**
     * Status line shown above the tactical controls. It resets to the current tab's hint on tab
     * change and on refreshLanguage.
     */
    private String feedbackText;
    /**
     * While false, the Info tab draws nothing below the tabs and scrolling is disabled, because
     * scrollRowCount returns 0.
     */
    private boolean frameReady;
    /**
     * Vertical offset of the multi-selection rows in pixels, kept within 0 and maxScrollOffset().
     */
    private float scrollOffsetPixels;
    /**
     * Last Y seen during an Info-tab drag. touchScrolling is true from ACTION_DOWN until ACTION_UP
     * or ACTION_CANCEL.
     */
    private float lastTouchY;
    private boolean touchScrolling;
    private String title;
    private String multiTitle;
    private String emptyTitle;
    private String emptyMessage;
    private String categoryLabel;
    private String ownerLabel;
    private String healthLabel;
    private String groupHealthLabel;
    private String actionLabel;
    private String safeFallback;
    private String unitLabel;
    private String buildingLabel;
    private String infantryLabel;
    private String unknownLabel;
    private String selectedOne;
    private String selectedMany;
    private String moreSuffix;
    private String accessibility;
    private String tabInfo, tabGroups, tabCommands;
    private String groupSelect, groupAdd, groupAssign, groupCenter, groupEmpty;
    private String groupsHint, commandsHint;
    /**
     * Index-aligned with commandIds(), so label i names the command with id commandIds()[i].
     */
    private String[] commandLabels;

    /**
     * The constructor sets the fixed paint styles and calls refreshLanguage last, so every label
     * string is loaded before the first draw or content description.
     */
    QuestSpatialSelectionInfoView(Context context) {
        super(context);
        panelPaint.setColor(Color.rgb(13, 22, 31));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(dp(1.5f));
        titlePaint.setTypeface(Typeface.create("sans", Typeface.BOLD));
        textPaint.setTypeface(Typeface.create("sans", Typeface.BOLD));
        textPaint.setColor(Color.WHITE);
        secondaryPaint.setColor(Color.rgb(185, 204, 216));
        barTrackPaint.setColor(Color.rgb(40, 57, 67));
        barFillPaint.setColor(Color.rgb(83, 211, 151));
        statusDotPaint.setColor(Color.rgb(92, 229, 155));
        setBackgroundColor(Color.TRANSPARENT);
        setFocusable(false);
        setClickable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        refreshLanguage();
    }

    void setFaction(int value) {
        // The value is normalized first, and the view redraws only when the normalized theme
        // actually changes.
        int safe = QuestSpatialPanelStyle.normalizedTheme(value);
        if (faction == safe) return;
        faction = safe;
        invalidate();
    }

    void refreshLanguage() {
        // Reloads every label from a context wrapped by LanguagePreferences. Call this again after
        // a language change to refresh the drawn text and the accessibility description.
        localizedContext = LanguagePreferences.wrap(getContext().getApplicationContext());
        title = localizedContext.getString(R.string.quest_selection_info_title);
        multiTitle = localizedContext.getString(R.string.quest_selection_info_multi_title);
        emptyTitle = localizedContext.getString(R.string.quest_selection_info_empty_title);
        emptyMessage = localizedContext.getString(R.string.quest_selection_info_empty_message);
        categoryLabel = localizedContext.getString(R.string.quest_selection_info_category);
        ownerLabel = localizedContext.getString(R.string.quest_selection_info_owner);
        healthLabel = localizedContext.getString(R.string.quest_selection_info_health);
        groupHealthLabel = localizedContext.getString(R.string.quest_selection_info_group_health);
        actionLabel = localizedContext.getString(R.string.quest_selection_info_action);
        safeFallback = localizedContext.getString(R.string.quest_selection_info_safe);
        unitLabel = localizedContext.getString(R.string.quest_selection_info_unit);
        buildingLabel = localizedContext.getString(R.string.quest_selection_info_building);
        infantryLabel = localizedContext.getString(R.string.quest_selection_info_infantry);
        unknownLabel = localizedContext.getString(R.string.quest_selection_info_unknown);
        selectedOne = localizedContext.getString(R.string.quest_selection_info_selected_one);
        selectedMany = localizedContext.getString(R.string.quest_selection_info_selected_many);
        moreSuffix = localizedContext.getString(R.string.quest_selection_info_more_suffix);
        accessibility = localizedContext.getString(R.string.quest_selection_info_accessibility);
        tabInfo = localizedContext.getString(R.string.tactical_tab_info);
        tabGroups = localizedContext.getString(R.string.tactical_tab_groups);
        tabCommands = localizedContext.getString(R.string.tactical_tab_commands);
        groupSelect = localizedContext.getString(R.string.tactical_group_select);
        groupAdd = localizedContext.getString(R.string.tactical_group_add);
        groupAssign = localizedContext.getString(R.string.tactical_group_assign);
        groupCenter = localizedContext.getString(R.string.tactical_group_center);
        groupEmpty = localizedContext.getString(R.string.tactical_group_empty);
        groupsHint = localizedContext.getString(R.string.tactical_groups_hint);
        commandsHint = localizedContext.getString(R.string.tactical_commands_hint);
        // Replaces any pending confirmation message with the hint for the current tab.
        feedbackText = tab == TAB_COMMANDS ? commandsHint : groupsHint;
        // This order must match the positions in commandIds() and the index cases in
        // commandEnabled.
        commandLabels = new String[] {
                localizedContext.getString(R.string.tactical_stop),
                localizedContext.getString(R.string.tactical_guard),
                localizedContext.getString(R.string.tactical_scatter),
                localizedContext.getString(R.string.tactical_select_view),
                localizedContext.getString(R.string.tactical_previous),
                localizedContext.getString(R.string.tactical_next),
                localizedContext.getString(R.string.tactical_center_selection),
                localizedContext.getString(R.string.tactical_chat_all),
                localizedContext.getString(R.string.tactical_force_move),
                localizedContext.getString(R.string.tactical_force_attack),
                localizedContext.getString(R.string.tactical_guard_area),
                localizedContext.getString(R.string.tactical_toggle_selection)
        };
        updateContentDescription();
        invalidate();
    }

    void setCommandSink(CommandSink sink) { commandSink = sink; }

    /**
     * A null snapshot is replaced by the empty one, so the group and command code can read its
     * fields without null checks.
     */
    void acceptTacticalFrame(AndroidTacticalSnapshot next) {
        tacticalFrame = next == null ? AndroidTacticalSnapshot.empty() : next;
        invalidate();
        updateContentDescription();
    }

    /**
     * True while the Groups or Commands tab is showing.
     */
    boolean isTacticalControlsVisible() { return tab == TAB_GROUPS || tab == TAB_COMMANDS; }

    /**
     * A null or non-live frame clears the panel through setFrameReady(false). Otherwise the scroll
     * position survives only when the new frame lists the same multi-selection. The clamp comes
     * after the swap because the new row count may lower the maximum offset.
     */
    void acceptFrame(QuestSpatialSelectionInfoSnapshot.Frame next) {
        if (next == null || !next.isLiveFrame()) {
            setFrameReady(false);
            return;
        }
        if (!sameScrollableSelection(frame, next)) scrollOffsetPixels = 0f;
        frame = next;
        frameReady = true;
        clampScrollOffset();
        updateContentDescription();
        invalidate();
    }

    /**
     * Passing false also drops the frame and scroll offset. Passing true keeps whatever frame is
     * current, which may be the empty one.
     */
    void setFrameReady(boolean ready) {
        frameReady = ready;
        if (!ready) {
            frame = QuestSpatialSelectionInfoSnapshot.Frame.empty();
            scrollOffsetPixels = 0f;
        }
        updateContentDescription();
        invalidate();
    }

    /**
     * Drawing order: panel surface, then tabs, then the active tab's content. Groups and Commands
     * draw whether or not a selection frame is ready.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) return;

        QuestSpatialPanelStyle.drawSurface(canvas, width, height, getResources().getDisplayMetrics().density,
                panelPaint, borderPaint, accentPaint, faction, 43f);
        drawTabs(canvas, width);
        if (tab == TAB_GROUPS) { drawGroups(canvas, width, height); return; }
        if (tab == TAB_COMMANDS) { drawCommands(canvas, width, height); return; }
        if (!frameReady) return;

        // The save and restoreToCount pair undoes the content shift, so nothing drawn later is
        // offset.
        int save = canvas.save();
        canvas.translate(0f, dp(INFO_CONTENT_SHIFT_DP));
        if (frame.isMulti()) {
            drawMulti(canvas, width, height);
        } else if (frame.isSingle()) {
            drawSingle(canvas, width, height);
        } else {
            drawEmpty(canvas, width, height);
        }
        canvas.restoreToCount(save);
    }

    /**
     * Splits the strip into three equal segments with a 4dp gap after each. For example, at width
     * 320 and density 1 each segment is 100, so the first tab spans 10 to 106. handleControlTap
     * uses the same division.
     */
    private void drawTabs(Canvas canvas, int width) {
        String[] labels = new String[] { tabInfo, tabGroups, tabCommands };
        float left = dp(10f), top = dp(6f), bottom = dp(38f);
        float segment = (width - dp(20f)) / 3f;
        for (int i=0; i<3; i++) {
            RectF rect = new RectF(left + i * segment, top, left + (i + 1) * segment - dp(4f), bottom);
            drawButton(canvas, rect, labels[i], i == tab, true);
        }
    }

    /**
     * Draws a feedback line, then a row of four action buttons from 65dp to 103dp, then a 5x2 grid
     * of the ten group slots. handleGroupTap hit-tests against the same layout.
     */
    private void drawGroups(Canvas canvas, int width, int height) {
        String[] actions = new String[] { groupSelect, groupAdd, groupAssign, groupCenter };
        float margin = dp(12f);
        drawTacticalFeedback(canvas, width);
        float actionTop = dp(65f), actionHeight = dp(38f);
        float actionGap = dp(4f);
        float actionSegment = (width - margin * 2f) / actions.length;
        for (int i = 0; i < actions.length; i++) {
            // Assign (index 2) is disabled unless something assignable is selected. The other
            // three actions are always enabled.
            boolean enabled = i != 2 || tacticalFrame.assignableSelectionCount > 0;
            RectF rect = new RectF(margin + actionSegment * i,
                    actionTop,
                    margin + actionSegment * (i + 1) - actionGap,
                    actionTop + actionHeight);
            drawButton(canvas, rect, actions[i], groupAction == i + 1, enabled);
        }

        float gridTop = dp(112f);
        float rowGap = dp(8f), columnGap = dp(6f);
        float cellWidth = (width - margin * 2f - columnGap * 4f) / 5f;
        // Cells are at least 50dp tall. At height 300 and density 1 they are (300 - 112 - 12 - 8)
        // / 2 = 84.
        float cellHeight = Math.max(dp(50f), (height - gridTop - margin - rowGap) / 2f);
        for (int index = 0; index < 10; index++) {
            int column = index % 5, row = index / 5;
            float left = margin + column * (cellWidth + columnGap);
            float top = gridTop + row * (cellHeight + rowGap);
            boolean occupied = tacticalFrame.groupOccupied(index);
            // In assign mode every slot is enabled, occupied or not, whenever something is
            // assignable. In the other modes only occupied slots are enabled.
            boolean enabled = groupAction == 3
                    ? tacticalFrame.assignableSelectionCount > 0 : occupied;
            // Builds a two-line label: the 1-based group number, then the unit count or the empty
            // text. drawButton splits it on the newline.
            String text = (index + 1) + "\n" + (occupied ? String.valueOf(tacticalFrame.groupCounts[index]) : groupEmpty);
            drawButton(canvas, new RectF(left, top, left + cellWidth, top + cellHeight), text,
                    tacticalFrame.groupFullySelected(index) || tacticalFrame.groupPartiallySelected(index),
                    enabled);
        }
    }

    /**
     * Lays the twelve commands out four per row in three rows, with cells stretched to fill the
     * height below 70dp. handleCommandTap uses the same geometry.
     */
    private void drawCommands(Canvas canvas, int width, int height) {
        int[] commands = commandIds();
        float margin = dp(12f);
        drawTacticalFeedback(canvas, width);
        float top = dp(70f);
        float gap = dp(6f);
        float cellWidth = (width - margin * 2f - gap * 3f) / 4f;
        float cellHeight = (height - top - margin - gap * 2f) / 3f;
        for (int index = 0; index < commands.length; index++) {
            int column = index % 4, row = index / 4;
            RectF rect = new RectF(margin + column * (cellWidth + gap), top + row * (cellHeight + gap),
                    margin + column * (cellWidth + gap) + cellWidth,
                    top + row * (cellHeight + gap) + cellHeight);
            // Positions 8 to 11 are mode buttons. One is shown active when activeMode equals index
            // - 7, so position 8 matches mode 1 and position 11 matches mode 4.
            boolean active = index >= 8 && tacticalFrame.activeMode == index - 7;
            drawButton(canvas, rect, commandLabels[index], active, commandEnabled(index));
        }
    }

    /**
     * Draws one centered line at 56dp. A null feedback text falls back to the hint for the current
     * tab.
     */
    private void drawTacticalFeedback(Canvas canvas, int width) {
        secondaryPaint.setColor(Color.rgb(173, 205, 220));
        secondaryPaint.setTextSize(dp(9.5f));
        secondaryPaint.setTextAlign(Paint.Align.CENTER);
        String message = feedbackText == null ? (tab == TAB_COMMANDS ? commandsHint : groupsHint) : feedbackText;
        canvas.drawText(ellipsize(message, width - dp(24f), secondaryPaint),
                width * .5f, dp(56f), secondaryPaint);
        secondaryPaint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * A selected button always takes the faction accent fill, whether enabled or not. Labels
     * longer than 15 characters use 9dp text instead of 10.5dp, and at most two lines are drawn,
     * split at the first newline.
     */
    private void drawButton(Canvas canvas, RectF rect, String label, boolean selected, boolean enabled) {
        buttonPaint.setColor(selected ? QuestSpatialPanelStyle.accentForFaction(faction)
                : enabled ? Color.rgb(29, 45, 57) : Color.rgb(20, 29, 35));
        canvas.drawRoundRect(rect, dp(5f), dp(5f), buttonPaint);
        borderPaint.setColor(enabled ? Color.rgb(125, 155, 170) : Color.rgb(65, 77, 84));
        canvas.drawRoundRect(rect, dp(5f), dp(5f), borderPaint);
        secondaryPaint.setColor(enabled ? Color.WHITE : Color.rgb(110, 120, 126));
        secondaryPaint.setTextSize(dp(label != null && label.length() > 15 ? 9f : 10.5f));
        secondaryPaint.setTextAlign(Paint.Align.CENTER);
        String[] lines = label == null ? new String[] { "" } : label.split("\\n", 2);
        // Each extra line moves the first baseline up 6dp. For two lines, the baselines land at
        // centerY - 2dp and centerY + 11dp.
        float baseline = rect.centerY() - (lines.length - 1) * dp(6f);
        for (int i=0; i<lines.length; i++) {
            canvas.drawText(ellipsize(lines[i], rect.width() - dp(6f), secondaryPaint), rect.centerX(),
                    baseline + i * dp(13f) + dp(4f), secondaryPaint);
        }
        secondaryPaint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Returns a new array on each call. Its positions match commandLabels and the index cases in
     * commandEnabled.
     */
    private static int[] commandIds() {
        return new int[] { 10, 11, 12, 15, 14, 13, 16, 40, 20, 21, 22, 23 };
    }

    /**
     * Draws the title, the empty-selection heading, up to three wrapped message lines and a grey
     * status dot with the fallback text.
     */
    private void drawEmpty(Canvas canvas, int width, int height) {
        float left = dp(18f);
        float right = width - dp(18f);
        titlePaint.setTextSize(dp(13f));
        titlePaint.setColor(QuestSpatialPanelStyle.accentForFaction(faction));
        canvas.drawText(title, left, dp(27f), titlePaint);

        textPaint.setTextSize(dp(17f));
        textPaint.setColor(Color.WHITE);
        canvas.drawText(ellipsize(emptyTitle, right - left, textPaint), left, dp(82f), textPaint);

        secondaryPaint.setTextSize(dp(12f));
        secondaryPaint.setColor(Color.rgb(185, 204, 216));
        String[] lines = splitForWidth(emptyMessage, right - left, secondaryPaint);
        float y = dp(108f);
        for (String line : lines) {
            canvas.drawText(line, left, y, secondaryPaint);
            y += dp(17f);
        }
        statusDotPaint.setColor(Color.rgb(144, 163, 174));
        // The status line follows the message but is capped at height - 12dp in the translated
        // coordinates.
        float statusY = Math.min(height - dp(12f), y + dp(13f));
        canvas.drawCircle(left + dp(5f), statusY - dp(4f), dp(4f), statusDotPaint);
        canvas.drawText(safeFallback, left + dp(15f), statusY, secondaryPaint);
    }

    /**
     * Shows only the first entry. With no entries the name is blank, the category is unknown (type
     * 0), the action falls back and the health comes from the frame aggregate.
     */
    private void drawSingle(Canvas canvas, int width, int height) {
        float left = dp(18f);
        float right = width - dp(18f);
        titlePaint.setTextSize(dp(13f));
        titlePaint.setColor(QuestSpatialPanelStyle.accentForFaction(faction));
        canvas.drawText(title, left, dp(27f), titlePaint);

        textPaint.setTextSize(dp(21f));
        textPaint.setColor(Color.WHITE);
        String name = frame.entries.length == 0 ? "" : frame.entries[0].name;
        canvas.drawText(ellipsize(name, right - left, textPaint), left, dp(68f), textPaint);

        QuestSpatialSelectionInfoSnapshot.Entry entry = frame.entries.length == 0
                ? null : frame.entries[0];
        secondaryPaint.setTextSize(dp(12f));
        secondaryPaint.setColor(Color.rgb(185, 204, 216));
        String category = categoryLabel + "  " + categoryFor(entry == null ? 0 : entry.type);
        String owner = ownerLabel + "  " + frame.owner;
        // The empty fallback makes an unknown action id produce "". That case is then shown as
        // safeFallback alone, without the action label prefix.
        String action = entry == null ? "" : actionFor(entry.actionId, "");
        if (action.isEmpty()) action = safeFallback;
        else action = actionLabel + "  " + action;
        canvas.drawText(ellipsize(category, right - left, secondaryPaint), left, dp(89f), secondaryPaint);
        canvas.drawText(ellipsize(owner, right - left, secondaryPaint), left, dp(107f), secondaryPaint);
        canvas.drawText(ellipsize(action, right - left, secondaryPaint), left, dp(125f), secondaryPaint);

        int health = entry == null ? frame.aggregateHealth : entry.health;
        int maximum = entry == null ? frame.aggregateMaximumHealth : entry.maximumHealth;
        drawHealthBar(canvas, left, right, dp(145f), health, maximum, healthLabel);
        drawStatus(canvas, left, dp(184f), safeFallback, Color.rgb(92, 229, 155));
    }

    /**
     * Draws the header, count, owner and compact group-health bar. Then the entry rows are clipped
     * to the band and shifted by the scroll offset, with a "+N more" row after them when entries
     * are omitted.
     */
    private void drawMulti(Canvas canvas, int width, int height) {
        float left = dp(18f);
        float right = width - dp(18f);
        titlePaint.setTextSize(dp(13f));
        titlePaint.setColor(QuestSpatialPanelStyle.accentForFaction(faction));
        canvas.drawText(multiTitle, left, dp(27f), titlePaint);

        textPaint.setTextSize(dp(16f));
        textPaint.setColor(Color.WHITE);
        String countLabel = frame.totalSelectionCount == 1 ? selectedOne : selectedMany;
        canvas.drawText(ellipsize(frame.totalSelectionCount + " " + countLabel,
                right - left, textPaint), left, dp(64f), textPaint);

        secondaryPaint.setTextSize(dp(11f));
        secondaryPaint.setColor(Color.rgb(185, 204, 216));
        String owner = ownerLabel + "  " + frame.owner;
        canvas.drawText(ellipsize(owner, right - left, secondaryPaint), left, dp(82f), secondaryPaint);
        drawCompactHealthBar(canvas, left, right, dp(92f), frame.aggregateHealth,
                frame.aggregateMaximumHealth, groupHealthLabel);

        // The policy decides how many entries get rows and how many are only counted. Drawn rows
        // index frame.entries from 0 up to visible.
        int visible = QuestSpatialSelectionInfoPolicy.visibleEntryCount(
                frame.totalSelectionCount, frame.entries.length);
        int omitted = QuestSpatialSelectionInfoPolicy.omittedEntryCount(
                frame.totalSelectionCount, visible);
        float rowTop = dp(MULTI_ROWS_TOP_DP);
        // The Info content is drawn 30dp down, so the band ends 30dp higher in these coordinates.
        float rowBottom = height - dp(INFO_CONTENT_SHIFT_DP) - dp(MULTI_ROWS_BOTTOM_INSET_DP);
        float rowHeight = dp(MULTI_ROW_HEIGHT_DP);
        // Clamped again here because the view height may have changed since the offset was last
        // set.
        clampScrollOffset();
        int clip = canvas.save();
        // The clip stops 12dp from the right edge, leaving room for the scroll indicator drawn
        // between width - 9dp and width - 6dp.
        canvas.clipRect(left, rowTop, width - dp(12f), rowBottom);
        canvas.translate(0f, -scrollOffsetPixels);
        for (int i=0; i<visible; i++) {
            QuestSpatialSelectionInfoSnapshot.Entry entry = frame.entries[i];
            float rowY = rowTop + i * rowHeight;
            drawMultiEntry(canvas, left, right, rowY, rowHeight, entry);
        }

        if (omitted > 0) {
            float rowY = rowTop + visible * rowHeight;
            secondaryPaint.setColor(QuestSpatialPanelStyle.accentForFaction(faction));
            secondaryPaint.setTextSize(dp(11f));
            String more = "+" + omitted + " " + moreSuffix;
            canvas.drawText(ellipsize(more, right - left, secondaryPaint),
                    left, rowY + dp(16f), secondaryPaint);
        }
        canvas.restoreToCount(clip);
        // The "+N more" line counts as a row here, matching scrollRowCount, so the thumb and the
        // maximum offset agree.
        int scrollRows = visible + (omitted > 0 ? 1 : 0);
        drawScrollIndicator(canvas, width, rowTop, rowBottom, scrollRows, rowHeight);
    }

    /**
     * Gives the name the row width minus 82dp (at least 30dp), right-aligns "health/max", and
     * draws a thin bar 16dp below the row top.
     */
    private void drawMultiEntry(Canvas canvas, float left, float right,
                                float rowY, float rowHeight,
                                QuestSpatialSelectionInfoSnapshot.Entry entry) {
        secondaryPaint.setColor(Color.WHITE);
        secondaryPaint.setTextSize(dp(10f));
        float nameWidth = Math.max(dp(30f), (right - left) - dp(82f));
        canvas.drawText(ellipsize(entry.name, nameWidth, secondaryPaint),
                left, rowY + dp(11f), secondaryPaint);

        secondaryPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(entry.health + "/" + entry.maximumHealth,
                right, rowY + dp(11f), secondaryPaint);
        secondaryPaint.setTextAlign(Paint.Align.LEFT);

        float trackTop = rowY + dp(16f);
        float trackBottom = trackTop + dp(4f);
        healthTrackBounds.set(left, trackTop, right, trackBottom);
        canvas.drawRoundRect(healthTrackBounds, dp(2f), dp(2f), barTrackPaint);
        // When the maximum is 0 or less, the fill comes from healthPercent instead. For example,
        // 40 gives 0.4 of the track.
        float fraction = entry.maximumHealth > 0
                ? QuestSpatialSelectionInfoPolicy.healthFraction(entry.health,
                entry.maximumHealth) : entry.healthPercent / 100f;
        healthFillBounds.set(left, trackTop, left + (right - left) * fraction, trackBottom);
        // A zero-width fill is skipped, so an empty bar shows only its track.
        if (healthFillBounds.width() > 0f) {
            barFillPaint.setColor(healthColor(fraction));
            canvas.drawRoundRect(healthFillBounds, dp(2f), dp(2f), barFillPaint);
        }
    }

    /**
     * Draws the label and "health / max" on one line, with an 11dp bar 9dp below. A maximum of 0
     * or less leaves the bar empty.
     */
    private void drawHealthBar(Canvas canvas, float left, float right,
                               float top, int health, int maximumHealth,
                               String label) {
        secondaryPaint.setColor(Color.rgb(185, 204, 216));
        secondaryPaint.setTextSize(dp(12f));
        canvas.drawText(label, left, top, secondaryPaint);
        secondaryPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(health + " / " + maximumHealth, right, top, secondaryPaint);
        secondaryPaint.setTextAlign(Paint.Align.LEFT);

        float barTop = top + dp(9f);
        float barBottom = barTop + dp(11f);
        healthTrackBounds.set(left, barTop, right, barBottom);
        canvas.drawRoundRect(healthTrackBounds, dp(5f), dp(5f), barTrackPaint);
        float fraction = maximumHealth > 0
                ? QuestSpatialSelectionInfoPolicy.healthFraction(health, maximumHealth) : 0f;
        healthFillBounds.set(left, barTop, left + (right - left) * fraction, barBottom);
        if (healthFillBounds.width() > 0f) {
            barFillPaint.setColor(healthColor(fraction));
            canvas.drawRoundRect(healthFillBounds, dp(5f), dp(5f), barFillPaint);
        }
    }

    /**
     * Smaller variant for the multi header: 10dp text and a 4dp bar placed 4dp below the text
     * baseline.
     */
    private void drawCompactHealthBar(Canvas canvas, float left, float right,
                                      float top, int health, int maximumHealth,
                                      String label) {
        secondaryPaint.setColor(Color.rgb(185, 204, 216));
        secondaryPaint.setTextSize(dp(10f));
        canvas.drawText(label, left, top, secondaryPaint);
        secondaryPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(health + " / " + maximumHealth, right, top, secondaryPaint);
        secondaryPaint.setTextAlign(Paint.Align.LEFT);

        float barTop = top + dp(4f);
        float barBottom = barTop + dp(4f);
        healthTrackBounds.set(left, barTop, right, barBottom);
        canvas.drawRoundRect(healthTrackBounds, dp(2f), dp(2f), barTrackPaint);
        float fraction = maximumHealth > 0
                ? QuestSpatialSelectionInfoPolicy.healthFraction(health, maximumHealth) : 0f;
        healthFillBounds.set(left, barTop, left + (right - left) * fraction, barBottom);
        if (healthFillBounds.width() > 0f) {
            barFillPaint.setColor(healthColor(fraction));
            canvas.drawRoundRect(healthFillBounds, dp(2f), dp(2f), barFillPaint);
        }
    }

    /**
     * Colours both the dot and the text. secondaryPaint keeps this colour until the next helper
     * sets its own.
     */
    private void drawStatus(Canvas canvas, float left, float y, String value, int color) {
        statusDotPaint.setColor(color);
        canvas.drawCircle(left + dp(5f), y - dp(4f), dp(4f), statusDotPaint);
        secondaryPaint.setColor(color);
        secondaryPaint.setTextSize(dp(11f));
        canvas.drawText(value, left + dp(15f), y, secondaryPaint);
    }

    /**
     * Thresholds are strict. Above 0.5 is green, above 0.2 is amber, and the rest is red, so
     * exactly 0.5 is amber and exactly 0.2 is red.
     */
    private int healthColor(float fraction) {
        return fraction > .50f ? Color.rgb(83, 211, 151)
                : fraction > .20f ? Color.rgb(246, 194, 91)
                : Color.rgb(239, 104, 99);
    }

    /**
     * ACTION_UP is offered to handleControlTap first. After that, the tab strip and the Groups and
     * Commands tabs consume every event. On the Info tab the view handles drags only when the list
     * can scroll, and otherwise returns false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                && handleControlTap(event.getX(), event.getY())) {
            return true;
        }
        // Events at or above 42dp, and every event on the Groups or Commands tab, are consumed
        // even when they trigger nothing.
        if (event.getY() <= dp(42f) || tab != TAB_INFO) return true;
        if (!canScroll()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                touchScrolling = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!touchScrolling) return false;
                float nextY = event.getY();
                // Moving the finger up gives a positive delta and scrolls the rows up. For
                // example, going from Y 200 to 180 adds 20 pixels.
                scrollByPixels(lastTouchY - nextY);
                lastTouchY = nextY;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchScrolling = false;
                return true;
            default:
                // Other actions are claimed only while a drag is in progress.
                return touchScrolling;
        }
    }

    /**
     * Any tap at or above 42dp picks a tab by column, clamped to 0..2. Picking resets the scroll
     * and feedback even when the tab does not change. For example, x 150 at width 320 and density
     * 1 gives (150 - 10) / 100 = 1.4, which truncates to tab 1 (Groups).
     */
    private boolean handleControlTap(float x, float y) {
        int width = getWidth();
        int height = getHeight();
        if (y <= dp(42f)) {
            int selected = Math.max(0, Math.min(2, (int) ((x - dp(10f))
                    / Math.max(1f, (width - dp(20f)) / 3f))));
            tab = selected;
            scrollOffsetPixels = 0f;
            feedbackText = tab == TAB_COMMANDS ? commandsHint : groupsHint;
            invalidate();
            updateContentDescription();
            return true;
        }
        if (tab == TAB_GROUPS) return handleGroupTap(x, y, width, height);
        if (tab == TAB_COMMANDS) return handleCommandTap(x, y, width, height);
        return false;
    }

    /**
     * A tap in the 65dp to 103dp band picks a group action, but a disabled assign is ignored. A
     * tap in the grid queues the current action for that group. Taps between the bands, or outside
     * the grid, are consumed with no effect.
     */
    private boolean handleGroupTap(float x, float y, int width, int height) {
        float margin = dp(12f);
        if (y >= dp(65f) && y <= dp(103f)) {
            int action = (int) ((x - margin) / Math.max(1f, (width - margin * 2f) / 4f)) + 1;
            if (action >= 1 && action <= 4 && (action != 3
                    || tacticalFrame.assignableSelectionCount > 0)) {
                groupAction = action;
                feedbackText = groupsHint;
                updateContentDescription();
                invalidate();
            }
            return true;
        }
        float gridTop = dp(112f), rowGap = dp(8f), columnGap = dp(6f);
        float cellWidth = (width - margin * 2f - columnGap * 4f) / 5f;
        float cellHeight = Math.max(dp(50f), (height - gridTop - margin - rowGap) / 2f);
        if (y < gridTop) return true;
        // Rows and columns are found by dividing by the cell pitch (cell plus gap), so a tap in a
        // gap counts toward the cell before it.
        int row = (int) ((y - gridTop) / (cellHeight + rowGap));
        int column = (int) ((x - margin) / (cellWidth + columnGap));
        if (row < 0 || row > 1 || column < 0 || column > 4) return true;
        int group = row * 5 + column;
        // This repeats drawGroups' enabled rule, so a disabled-looking slot never queues a
        // command.
        boolean enabled = groupAction == 3
                ? tacticalFrame.assignableSelectionCount > 0 : tacticalFrame.groupOccupied(group);
        // Feedback and the reset to select happen only when the sink accepts. A refused command
        // leaves the mode and message as they were.
        if (enabled && queue(groupAction, group)) {
            int feedback = groupAction == 1
                    ? R.string.tactical_group_selected
                    : groupAction == 2
                    ? R.string.tactical_group_added
                    : groupAction == 3
                    ? R.string.tactical_group_assigned
                    : R.string.tactical_group_centered;
            // group + 1 is the 1-based number shown on the slot.
            feedbackText = localizedContext.getString(feedback, group + 1);
            // Any group action other than select falls back to select after use.
            if (groupAction != 1) {
                groupAction = 1;
            }
            updateContentDescription();
        }
        invalidate();
        return true;
    }

    /**
     * Uses drawCommands' geometry. Every tap below the tab strip is consumed, and commands are
     * queued with argument 0.
     */
    private boolean handleCommandTap(float x, float y, int width, int height) {
        float margin = dp(12f);
        float top = dp(70f), gap = dp(6f);
        float cellWidth = (width - margin * 2f - gap * 3f) / 4f;
        float cellHeight = (height - top - margin - gap * 2f) / 3f;
        if (y < top) return true;
        int column = (int) ((x - margin) / (cellWidth + gap));
        int row = (int) ((y - top) / (cellHeight + gap));
        int index = row * 4 + column;
        int[] commands = commandIds();
        // Taps outside the 4x3 grid, or past the end of the id array, are ignored.
        if (column < 0 || column >= 4 || row < 0 || row >= 3 || index >= commands.length) {
            return true;
        }
        // A disabled button asks the user to select units first instead of queuing anything.
        if (!commandEnabled(index)) {
            feedbackText = localizedContext.getString(R.string.tactical_select_units_first);
            updateContentDescription();
            invalidate();
            return true;
        }
        int id = commands[index];
        // Tapping an already armed mode button cancels that mode.
        if (index >= 8 && tacticalFrame.activeMode == index - 7) {
            id = 24;
        }
        if (queue(id, 0)) {
            // Id 40 reports a multiplayer-only message. Other ids report the queued command by its
            // label, or the cancel-mode text when the id was switched.
            feedbackText = id == 40
                    ? localizedContext.getString(R.string.tactical_chat_multiplayer_only)
                    : localizedContext.getString(R.string.tactical_command_queued,
                    id == 24
                            ? localizedContext.getString(R.string.tactical_cancel_mode)
                            : commandLabels[index]);
            updateContentDescription();
            invalidate();
        }
        return true;
    }

    /**
     * This works on grid positions, not command ids. Positions 0, 1, 2, 6, 8, 9 and 10 need an
     * assignable selection, and the rest are always enabled.
     */
    private boolean commandEnabled(int index) {
        switch (index) {
            case 0:
            case 1:
            case 2:
            case 6:
            case 8:
            case 9:
            case 10:
                return tacticalFrame.assignableSelectionCount > 0;
            default:
                return true;
        }
    }

    /**
     * A missing sink counts as refusal. onAccepted is called only after queue returns true.
     */
    private boolean queue(int commandId, int argument) {
        boolean accepted = commandSink != null && commandSink.queue(commandId, argument);
        if (accepted) commandSink.onAccepted();
        return accepted;
    }

    /**
     * The vertical wheel axis is read first, with AXIS_SCROLL as a fallback. One unit moves one
     * row, and positive values scroll toward the top. For example, 1.0 at density 2 moves the
     * offset by -50 pixels.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (!canScroll() || event == null
                || event.getActionMasked() != MotionEvent.ACTION_SCROLL) {
            return super.onGenericMotionEvent(event);
        }
        float scroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
        if (scroll == 0f) scroll = event.getAxisValue(MotionEvent.AXIS_SCROLL);
        if (scroll == 0f) return false;
        scrollByPixels(-scroll * dp(MULTI_ROW_HEIGHT_DP));
        return true;
    }

    /**
     * The scroll is kept only when both frames are multi-selections with equal counts and the same
     * entry names in the same order. Health changes alone do not reset it.
     */
    private boolean sameScrollableSelection(
            QuestSpatialSelectionInfoSnapshot.Frame oldFrame,
            QuestSpatialSelectionInfoSnapshot.Frame newFrame) {
        if (oldFrame == null || newFrame == null
                || !oldFrame.isMulti() || !newFrame.isMulti()
                || oldFrame.totalSelectionCount != newFrame.totalSelectionCount
                || oldFrame.entries.length != newFrame.entries.length) return false;
        for (int i=0; i<oldFrame.entries.length; i++) {
            if (!oldFrame.entries[i].name.equals(newFrame.entries[i].name)) return false;
        }
        return true;
    }

    /**
     * Returns 0 when not ready or not a multi-selection, which makes maxScrollOffset 0 and
     * disables scrolling for the other layouts.
     */
    private int scrollRowCount() {
        if (!frameReady || frame == null || !frame.isMulti()) return 0;
        int visible = QuestSpatialSelectionInfoPolicy.visibleEntryCount(
                frame.totalSelectionCount, frame.entries.length);
        int omitted = QuestSpatialSelectionInfoPolicy.omittedEntryCount(
                frame.totalSelectionCount, visible);
        return visible + (omitted > 0 ? 1 : 0);
    }

    /**
     * The viewport matches the row band in drawMulti, from the 112dp top to 12dp above the bottom,
     * less the 30dp content shift. At height 300 and density 1, 10 rows of 25 give 250 - 146 = 104.
     */
    private float maxScrollOffset() {
        float viewport = Math.max(0f, getHeight() - dp(INFO_CONTENT_SHIFT_DP)
                - dp(MULTI_ROWS_BOTTOM_INSET_DP)
                - dp(MULTI_ROWS_TOP_DP));
        return Math.max(0f, scrollRowCount() * dp(MULTI_ROW_HEIGHT_DP) - viewport);
    }

    /**
     * The half-pixel threshold stops float rounding leftovers from enabling drag or wheel
     * handling.
     */
    private boolean canScroll() { return maxScrollOffset() > .5f; }

    private void scrollByPixels(float delta) {
        // NaN or infinite deltas are dropped, because Math.min and Math.max would carry NaN into
        // the stored offset.
        if (Float.isNaN(delta) || Float.isInfinite(delta)) return;
        scrollOffsetPixels = Math.max(0f, Math.min(maxScrollOffset(), scrollOffsetPixels + delta));
        invalidate();
    }

    /**
     * Does not invalidate. Every caller redraws itself or is already inside onDraw.
     */
    private void clampScrollOffset() {
        scrollOffsetPixels = Math.max(0f, Math.min(maxScrollOffset(), scrollOffsetPixels));
    }

    /**
     * Drawn only when the rows overflow the band. The thumb height is viewport squared over total,
     * at least 18dp, and its travel scales with offset over maximum. For viewport 146 and total
     * 250 the thumb is about 85, so at offset 52 of 104 it sits about 30 below the top.
     */
    private void drawScrollIndicator(Canvas canvas, int width, float top,
                                     float bottom, int rows, float rowHeight) {
        float total = rows * rowHeight;
        float viewport = Math.max(0f, bottom - top);
        if (total <= viewport || total <= 0f) return;
        float x = width - dp(9f);
        // The colour is reset because barTrackPaint is shared with the health bars.
        barTrackPaint.setColor(Color.rgb(40, 57, 67));
        canvas.drawRoundRect(x, top, width - dp(6f), bottom, dp(1.5f), dp(1.5f), barTrackPaint);
        float thumbHeight = Math.max(dp(18f), viewport * viewport / total);
        float thumbTop = top + Math.max(0f, viewport - thumbHeight)
                * (maxScrollOffset() <= 0f ? 0f : scrollOffsetPixels / maxScrollOffset());
        barFillPaint.setColor(QuestSpatialPanelStyle.accentForFaction(faction));
        canvas.drawRoundRect(x, thumbTop, width - dp(6f), thumbTop + thumbHeight,
                dp(1.5f), dp(1.5f), barFillPaint);
    }

    /**
     * Text depends on the tab. Groups gives the assignable count and feedback, Commands gives
     * feedback, and Info mirrors what is drawn: empty text, count with group health, or the single
     * entry's details.
     */
    private void updateContentDescription() {
        if (tab == TAB_GROUPS) {
            setContentDescription(accessibility + ": " + tabGroups + ", "
                    + tacticalFrame.assignableSelectionCount + " " + selectedMany + ". "
                    + (feedbackText == null ? groupsHint : feedbackText));
            return;
        }
        if (tab == TAB_COMMANDS) {
            setContentDescription(accessibility + ": " + tabCommands + ". "
                    + (feedbackText == null ? commandsHint : feedbackText));
            return;
        }
        if (!frameReady || frame == null || !frame.hasSelection()) {
            setContentDescription(accessibility + ": " + emptyTitle + ". " + emptyMessage);
            return;
        }
        if (frame.isMulti()) {
            StringBuilder builder = new StringBuilder(accessibility).append(": ")
                    .append(frame.totalSelectionCount).append(" ")
                    .append(frame.totalSelectionCount == 1 ? selectedOne : selectedMany).append(", ")
                    .append(groupHealthLabel).append(" ")
                    .append(frame.aggregateHealth).append(" /")
                    .append(frame.aggregateMaximumHealth);
            setContentDescription(builder.toString());
            return;
        }
        QuestSpatialSelectionInfoSnapshot.Entry entry = frame.entries.length == 0
                ? null : frame.entries[0];
        // Unlike drawSingle, an unknown action id here reads as safeFallback through actionFor's
        // fallback argument.
        String action = entry == null ? safeFallback : actionFor(entry.actionId, safeFallback);
        setContentDescription(accessibility + ": " + (entry == null ? "" : entry.name) + ", "
                + categoryFor(entry == null ? 0 : entry.type) + ", " + frame.owner + ", "
                + healthLabel + " " + (entry == null ? frame.aggregateHealth : entry.health)
                + " / " + (entry == null ? frame.aggregateMaximumHealth : entry.maximumHealth)
                + ", " + action);
    }

    /**
     * Types 1 to 3 have labels. Every other value, including 0, reads as unknown.
     */
    private String categoryFor(int type) {
        switch (type) {
            case 1: return unitLabel;
            case 2: return buildingLabel;
            case 3: return infantryLabel;
            default: return unknownLabel;
        }
    }

    /**
     * A resource of 0 means there is no label, so the caller's fallback is returned, with null
     * turned into "".
     */
    private String actionFor(int actionId, String rawFallback) {
        int resource = actionResourceFor(actionId);
        if (resource == 0) return rawFallback == null ? "" : rawFallback;
        return localizedContext == null
                ? getContext().getString(resource)
                : localizedContext.getString(resource);
    }

    /** Maps an action id to its label resource, or 0 when it has none. */
    static int actionResourceFor(int actionId) {
        // Action id 0 maps to the idle label. Returning 0 is reserved for ids outside 0..21.
        switch (actionId) {
            case 1: return R.string.quest_selection_info_action_attack;
            case 2: return R.string.quest_selection_info_action_move;
            case 3: return R.string.quest_selection_info_action_retreat;
            case 4: return R.string.quest_selection_info_action_guard;
            case 5: return R.string.quest_selection_info_action_hold;
            case 6: return R.string.quest_selection_info_action_enter;
            case 7: return R.string.quest_selection_info_action_capture;
            case 8: return R.string.quest_selection_info_action_harvest;
            case 9: return R.string.quest_selection_info_action_guard_area;
            case 10: return R.string.quest_selection_info_action_return;
            case 11: return R.string.quest_selection_info_action_stop;
            case 12: return R.string.quest_selection_info_action_ambush;
            case 13: return R.string.quest_selection_info_action_hunt;
            case 14: return R.string.quest_selection_info_action_timed_hunt;
            case 15: return R.string.quest_selection_info_action_unload;
            case 16: return R.string.quest_selection_info_action_sabotage;
            case 17: return R.string.quest_selection_info_action_construction;
            case 18: return R.string.quest_selection_info_action_deconstruction;
            case 19: return R.string.quest_selection_info_action_repair;
            case 20: return R.string.quest_selection_info_action_rescue;
            case 21: return R.string.quest_selection_info_action_missile;
            case 0: return R.string.quest_selection_info_action_idle;
            default: return 0;
        }
    }

    /**
     * Null gives "", and text that fits is returned unchanged. Otherwise one character at a time
     * is trimmed until text plus ellipsis fits, always keeping at least one character, so a very
     * narrow width can still overflow.
     */
    private String ellipsize(String value, float width, Paint paint) {
        if (value == null) return "";
        if (paint.measureText(value) <= width) return value;
        String ellipsis = "\u2026";
        String result = value;
        while (result.length() > 1 && paint.measureText(result + ellipsis) > width) {
            result = result.substring(0, result.length() - 1);
        }
        return result + ellipsis;
    }

    /**
     * Greedy word wrap on whitespace. A word wider than the limit gets a line to itself without
     * being broken, and no more than three lines are returned.
     */
    private String[] splitForWidth(String value, float width, Paint paint) {
        if (value == null || value.isEmpty()) return new String[] { "" };
        String[] words = value.trim().split("\\s+");
        StringBuilder line = new StringBuilder();
        ArrayList<String> lines = new ArrayList<String>();
        for (String word : words) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (line.length() != 0 && paint.measureText(candidate) > width) {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(candidate);
            }
        }
        if (line.length() != 0) lines.add(line.toString());
        // This case arises for whitespace-only input, whose trimmed split yields one empty word
        // and no line.
        if (lines.isEmpty()) lines.add(ellipsize(value, width, paint));
        // At most three lines are shown; the last one is ellipsized when text remains.
        String[] result = new String[Math.min(3, lines.size())];
        for (int i=0; i<result.length; i++) result[i] = lines.get(i);
        if (lines.size() > result.length) {
            // When more than three lines were produced, the third is marked with an ellipsis and
            // trimmed to fit the width.
            result[result.length - 1] = ellipsize(result[result.length - 1] + "\u2026", width, paint);
        }
        return result;
    }

    /**
     * Converts dp to pixels with the current density on every call. For example, 12dp at density
     * 2.75 is 33 pixels.
     */
    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
