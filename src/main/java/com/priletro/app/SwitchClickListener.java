/*
 * One OnClickListener that sends each click to one of five handlers chosen by kind, casting its
 * three untyped slots back to the types that handler takes. The first two constructors fix kind to
 * 0 or 3, and the last one takes kind from its caller. If a caller stores objects of the wrong
 * types, the click fails with a ClassCastException instead of failing at construction.
 */
package com.priletro.app;

public final class SwitchClickListener implements android.view.View.OnClickListener {
    public final int kind;
    public final java.lang.Object first;

    /**
     * The activity that is passed to every handler.
     */
    public final com.priletro.app.MainActivity activity;
    public final android.view.View second;
    public final java.lang.Object third;

    public SwitchClickListener(android.widget.TextView textView, com.priletro.app.MainActivity mainActivity, android.widget.ScrollView scrollView, android.widget.PopupWindow popupWindow) {
        this.kind = 0;
        this.first = textView;
        this.activity = mainActivity;
        this.second = scrollView;
        this.third = popupWindow;
    }

    @Override
    public final void onClick(android.view.View view) {
        // Any kind other than 0 through 3 takes the default branch to onItemDialogConfirm.
        switch (this.kind) {
            case 0:
                CompactMultiSelect.onOptionClick((android.widget.TextView) this.first, this.activity, (android.widget.ScrollView) this.second, (android.widget.PopupWindow) this.third, view);
                return;
            case 1:
                com.priletro.app.MainActivity.invokeSignupCityPickerClick80(this.activity, (com.priletro.app.MainActivity.SignupCountryPicker) this.first, (android.widget.AutoCompleteTextView) this.second, (android.widget.ArrayAdapter) this.third, view);
                return;
            case 2:
                com.priletro.app.MainActivity.onDialogConfirm(this.activity, (android.widget.EditText) this.first, (android.widget.EditText) this.second, (android.app.AlertDialog) this.third, view);
                return;
            case 3:
                // Kind 3 passes the two edit texts first and the text view last, unlike the order
                // in which they are stored.
                com.priletro.app.MainActivity.accessShowLogin24(this.activity, (android.widget.EditText) this.second, (android.widget.EditText) this.third, (android.widget.TextView) this.first, view);
                return;
            default:
                com.priletro.app.MainActivity.onItemDialogConfirm(this.activity, (org.json.JSONObject) this.first, (android.widget.EditText) this.second, (android.app.AlertDialog) this.third, view);
                return;
        }
    }

    public SwitchClickListener(com.priletro.app.MainActivity mainActivity, android.widget.EditText editText, android.widget.EditText editText2, android.widget.TextView textView) {
        this.kind = 3;
        this.activity = mainActivity;
        this.second = editText;
        this.third = editText2;
        this.first = textView;
    }

    /**
     * The slots must match kind: 1 needs a SignupCountryPicker, an AutoCompleteTextView (a
     * subclass of EditText) and an ArrayAdapter; 2 needs EditText, EditText and AlertDialog; kinds
     * above 3 need JSONObject, EditText and AlertDialog.
     */
    public SwitchClickListener(com.priletro.app.MainActivity mainActivity, java.lang.Object first, android.widget.EditText editText, java.lang.Object third, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.first = first;
        this.second = editText;
        this.third = third;
    }
}
