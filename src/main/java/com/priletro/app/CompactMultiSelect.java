/*
 * A multi-choice picker that takes one row: a button showing the label and the checked choices,
 * which opens a popup list of check boxes with a Done button. Each box shows the translated value
 * and keeps the raw value in its tag. Chosen values are checked; locked ones are checked and
 * cannot be unchecked.
 */
package com.priletro.app;

import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

final class CompactMultiSelect {
    private CompactMultiSelect() {}

    /**
     * Same as the full overload with no locked values.
     */
    static List<CheckBox> add(MainActivity app, LinearLayout holder, String label, JSONArray options, JSONArray chosen) {
        return add(app, holder, label, options, chosen, Collections.emptySet());
    }

    static List<CheckBox> add(MainActivity app, LinearLayout holder, String label, JSONArray options, JSONArray chosen, Set<String> locked) {
        // Locked values start out checked and chosen values are added to them; LinkedHashSet keeps
        // first-seen order and drops duplicates.
        Set<String> values = new LinkedHashSet<>(), checked = new LinkedHashSet<>(locked);
        for (int i = 0; options != null && i < options.length(); i++) values.add(options.optString(i));
        for (int i = 0; chosen != null && i < chosen.length(); i++) checked.add(chosen.optString(i));
        // Checked values missing from options are appended after them. For example, options [a, b]
        // with chosen [c] give boxes a, b, c, with only c checked.
        values.addAll(checked);
        ArrayList<CheckBox> boxes = new ArrayList<>();
        TextView summary = app.button(label, new StaticActionRunnable(0));
        LinearLayout list = app.column(); list.setPadding(app.dp(12), app.dp(8), app.dp(12), app.dp(8));
        ScrollView scroll = new ScrollView(app); scroll.setBackground(app.bg(Color.WHITE, 14)); scroll.addView(list);
        // -2 is WRAP_CONTENT, but the popup's width is set to the summary's width each time it
        // opens; the height is fixed at 360 dp. A focusable popup is dismissed by a touch outside
        // it.
        PopupWindow popup = new PopupWindow(scroll, -2, app.dp(360), true); popup.setElevation(app.dp(8));
        // refresh holds the same list that the loop fills next, so it sees every box once the loop
        // is done.
        MultiArgRunnable2 refresh = new MultiArgRunnable2(boxes, app, label, summary, 0);
        for (String value : values) {
            CheckBox box = new CheckBox(app); box.setText(NativeLanguage.translate(app, value)); box.setTag(value);
            // Locked boxes are checked and disabled, so the user cannot uncheck them.
            box.setChecked(checked.contains(value)); box.setEnabled(!locked.contains(value));
            box.setOnCheckedChangeListener(new CheckedChangeHandler(0, refresh));
            list.addView(box); boxes.add(box);
        }
        list.addView(app.button("Done", new DispatchingTask(1, popup)));
        // Closing the popup by any means refreshes the summary as well.
        popup.setOnDismissListener(refresh::run);
        summary.setOnClickListener(new SwitchClickListener(summary, app, scroll, popup));
        // The first refresh shows the preset choices before the popup is ever opened.
        holder.addView(summary); refresh.run();
        return boxes;
    }

    static void onOptionClick(TextView summary, MainActivity app, ScrollView scroll, PopupWindow popup, View clicked) {
        // Each opening matches the summary's width and scrolls the list back to the top.
        popup.setWidth(summary.getWidth()); scroll.scrollTo(0, 0); popup.showAsDropDown(summary);
    }

    static void onOptionChecked(MultiArgRunnable2 refresh, CompoundButton button, boolean checked) { refresh.run(); }

    static void applySelection(ArrayList<CheckBox> boxes, MainActivity app, String label, TextView summary) {
        StringBuilder text = new StringBuilder(NativeLanguage.translate(app, label));
        String separator = ": ";
        // For example, label "Tags" with boxes a and c checked shows "Tags: a, c", and with none
        // checked shows only "Tags". The translated box text is shown, not the tag.
        for (CheckBox box : boxes) if (box.isChecked()) { text.append(separator).append(box.getText()); separator = ", "; }
        summary.setText(text);
    }

    /**
     * Dismissing also runs the dismiss listener, which refreshes the summary.
     */
    static void dismissPopup(PopupWindow popup) { popup.dismiss(); }

    // The summary's own action: SwitchClickListener replaces it at once.
    static void runDeferred() {}
}
