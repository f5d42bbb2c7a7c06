/*
 * Turns touches on a card into a swipe decision. While the user drags, the card follows the finger
 * with a tilt and a LIKE or PASS stamp fades in. On release the card either reports a choice,
 * springs back, or treats a short tap as a photo step. The finishing flag blocks all touches,
 * after a reported choice or leave(), until reset() clears it.
 */
package com.priletro.app;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

final class SwipeMotion implements View.OnTouchListener {
  public interface Listener { void choose(boolean like); void photo(boolean photo); }

  private final View card;
  private final Listener listener;
  private final TextView stamp;
  private final float density;
  /**
   * These hold raw screen coordinates from touch-down. Raw values are used because moving the card
   * shifts its local coordinates under the finger.
   */
  private float x;
  private float y;
  private boolean finishing;

  public SwipeMotion(FrameLayout card, Listener listener) {
    this.card = card;
    this.listener = listener;
    density = card.getResources().getDisplayMetrics().density;
    stamp = new TextView(card.getContext());
    stamp.setTextSize(28);
    stamp.setTypeface(null, Typeface.BOLD);
    stamp.setPadding(dp(14), dp(5), dp(14), dp(5));
    stamp.setAlpha(0);
    stamp.setRotation(-12);
    FrameLayout.LayoutParams badge = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.LEFT);
    badge.setMargins(dp(22), dp(42), dp(22), 0);
    card.addView(stamp, badge);
    stamp.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    card.setOnTouchListener(this);
  }

  @Override public boolean onTouch(View ignored, MotionEvent event) {
    if (finishing) return true;
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // Stops any spring-back so it cannot overwrite the drag translations set on later moves.
        card.animate().cancel();
        x = event.getRawX();
        y = event.getRawY();
        return true;
      case MotionEvent.ACTION_MOVE:
        float dx = event.getRawX() - x;
        float dy = event.getRawY() - y;
        card.setTranslationX(dx);
        card.setTranslationY(dy * .20f);
        // Tilt scales with the drag relative to the card width and is capped at 16 degrees: on a
        // 1000 px card, a 500 px drag gives 11 degrees. Math.max stands in 1 for an unmeasured
        // zero width.
        card.setRotation(Math.max(-16f, Math.min(16f,
          dx / Math.max(1, card.getWidth()) * 22f)));
        badge(dx);
        return true;
      case MotionEvent.ACTION_UP:
        dx = event.getRawX() - x;
        dy = event.getRawY() - y;
        // A swipe must pass the larger of 85 dp or a quarter of the width and be more horizontal
        // than vertical. At density 3 on a 1080 px card, the limit is max(255, 270) = 270 px.
        float limit = Math.max(dp(85), card.getWidth() * .25f);
        if (Math.abs(dx) > limit && Math.abs(dx) > Math.abs(dy)) {
          finishing = true;
          listener.choose(dx > 0);
        } else {
          reset();
          if (Math.abs(dx) < dp(10) && Math.abs(dy) < dp(10)) {
            // A near-still touch counts as a tap. photo gets true when the tap lands at or to the
            // right of the first third of the card.
            listener.photo(event.getX() >= card.getWidth() / 3f);
          }
        }
        return true;
      case MotionEvent.ACTION_CANCEL:
        reset();
        return true;
      default:
        return true;
    }
  }

  public void leave(boolean right) {
    finishing = true;
    card.performHapticFeedback(HapticFeedbackConstants.CONFIRM);
    int sign = right ? 1 : -1;
    // The card slides at least 400 dp or 1.3 widths past the edge. finishing stays true, so
    // touches are ignored until reset.
    card.animate()
      .translationX(sign * Math.max(card.getWidth() * 1.3f, dp(400)))
      .rotation(right ? 18 : -18)
      .alpha(.2f)
      .setDuration(240)
      .start();
  }

  public void reset() {
    finishing = false;
    card.animate().cancel();
    card.animate()
      .translationX(0)
      .translationY(0)
      .rotation(0)
      .alpha(1)
      .setDuration(220)
      .start();
    stamp.setAlpha(0);
  }

  private void badge(float dx) {
    boolean like = dx > 0;
    FrameLayout.LayoutParams layout =
      (FrameLayout.LayoutParams) stamp.getLayoutParams();
    layout.gravity = Gravity.TOP | (like ? Gravity.LEFT : Gravity.RIGHT);
    // The changed gravity takes effect only once the params are set back on the view.
    stamp.setLayoutParams(layout);
    stamp.setRotation(like ? -12 : 12);
    int color = like ? 0xFF39DFA4 : 0xFFFF6279;
    stamp.setText(like ? "LIKE" : "PASS");
    stamp.setTextColor(color);
    GradientDrawable outline = new GradientDrawable();
    outline.setCornerRadius(dp(7));
    outline.setColor(0x55000000);
    outline.setStroke(dp(2), color);
    stamp.setBackground(outline);
    // Opacity grows with drag distance and is full at 85 dp, the same minimum used for the swipe
    // threshold.
    stamp.setAlpha(Math.min(1f, Math.abs(dx) / dp(85)));
  }

  private int dp(float dp) { return Math.round(dp * density); }
}
