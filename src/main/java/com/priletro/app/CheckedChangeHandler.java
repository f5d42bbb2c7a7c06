/*
 * Relays a change in a compound button's checked state to a handler chosen by kind, passing the
 * button and its new state.
 */
package com.priletro.app;

import android.widget.CompoundButton;

public final class CheckedChangeHandler implements CompoundButton.OnCheckedChangeListener {
    /**
     * For kind 0 this must be the MultiArgRunnable2 that onOptionChecked takes; for any other kind
     * it must be a MainActivity.
     */
    public final Object target;

    public final int kind;

    public CheckedChangeHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (kind) {
            case 0:
                CompactMultiSelect.onOptionChecked((MultiArgRunnable2) target, buttonView, isChecked);
                break;
            default:
                MainActivity.onSettingToggle((MainActivity) target, buttonView, isChecked);
                break;
        }
    }
}
