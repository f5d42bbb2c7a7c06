/*
 * Routes a view click to one of three handlers and casts the captured source and argument to what
 * each one needs: an emoji adapter and emoji, a MainActivity and call State, or a MainActivity and
 * an EditText.
 */
package com.priletro.app;

import android.view.View;
import android.widget.EditText;

public final class ClickDispatcher implements View.OnClickListener {
    public final Object argument;

    public final Object source;

    public final int kind;

    public ClickDispatcher(Object source, Object argument, int kind) {
        this.kind = kind;
        this.source = source;
        this.argument = argument;
    }

    @Override public void onClick(View v) {
        // Only 0 and 1 are matched explicitly; every other kind is sent to accessSignupBirthday76.
        switch (kind) {
            case 0:
                ChatTools.EmojiAdapter.onEmojiClick((ChatTools.EmojiAdapter) source, (ChatTools.Emoji) argument, v);
                break;
            case 1:
                MainActivity.accessRestoreVideoCallMini14((MainActivity) source, (NativeCalls.State) argument, v);
                break;
            default:
                MainActivity.accessSignupBirthday76((MainActivity) source, (EditText) argument, v);
                break;
        }
    }
}
