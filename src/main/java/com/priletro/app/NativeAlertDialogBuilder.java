/*
 * An AlertDialog.Builder that translates every label before passing it to the framework. Titles,
 * messages, buttons and CharSequence lists go through NativeLanguage.translateUi, and String
 * arrays go through NativeLanguage.translate. The UserContent setters pass text through unchanged,
 * for strings that must not be translated.
 */
package com.priletro.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

final class NativeAlertDialogBuilder extends AlertDialog.Builder {
    private final Context context;

    public NativeAlertDialogBuilder(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Null stays null, so a caller can still pass null to clear a title or button.
     */
    private CharSequence local(CharSequence value) {
        return value == null ? null : NativeLanguage.translateUi(context, value.toString());
    }

    @Override public AlertDialog.Builder setTitle(CharSequence value) { return super.setTitle(local(value)); }
    /**
     * Skips translation. It returns the base builder type, unlike setMessageUserContent, which
     * returns this so chained calls can still reach this class's own methods.
     */
    public AlertDialog.Builder setTitleUserContent(CharSequence value) { return super.setTitle(value); }
    @Override public AlertDialog.Builder setMessage(CharSequence value) { return super.setMessage(local(value)); }
    public NativeAlertDialogBuilder setMessageUserContent(CharSequence value) { super.setMessage(value); return this; }
    @Override public AlertDialog.Builder setPositiveButton(CharSequence value, DialogInterface.OnClickListener listener) { return super.setPositiveButton(local(value), listener); }
    @Override public AlertDialog.Builder setNegativeButton(CharSequence value, DialogInterface.OnClickListener listener) { return super.setNegativeButton(local(value), listener); }
    @Override public AlertDialog.Builder setNeutralButton(CharSequence value, DialogInterface.OnClickListener listener) { return super.setNeutralButton(local(value), listener); }
    @Override public AlertDialog.Builder setItems(CharSequence[] values, DialogInterface.OnClickListener listener) { return super.setItems(local(values), listener); }
    /**
     * A String[] argument selects this overload at compile time, so such lists use translate
     * rather than translateUi.
     */
    public AlertDialog.Builder setItems(String[] values, DialogInterface.OnClickListener listener) { return super.setItems(local(values), listener); }
    @Override public AlertDialog.Builder setSingleChoiceItems(CharSequence[] values, int checked, DialogInterface.OnClickListener listener) { return super.setSingleChoiceItems(local(values), checked, listener); }
    public AlertDialog.Builder setSingleChoiceItems(String[] values, int checked, DialogInterface.OnClickListener listener) { return super.setSingleChoiceItems(local(values), checked, listener); }
    @Override public AlertDialog.Builder setMultiChoiceItems(CharSequence[] values, boolean[] checked, DialogInterface.OnMultiChoiceClickListener listener) { return super.setMultiChoiceItems(local(values), checked, listener); }
    public AlertDialog.Builder setMultiChoiceItems(String[] values, boolean[] checked, DialogInterface.OnMultiChoiceClickListener listener) { return super.setMultiChoiceItems(local(values), checked, listener); }

    private CharSequence[] local(CharSequence[] values) {
        // Works on a copy, so the caller's array is not overwritten with translated text.
        CharSequence[] result = values.clone();
        for (int index = 0; index < result.length; index++) result[index] = local(result[index]);
        return result;
    }

    private String[] local(String[] values) {
        String[] result = values.clone();
        for (int index = 0; index < result.length; index++) result[index] = NativeLanguage.translate(context, result[index]);
        return result;
    }
}
