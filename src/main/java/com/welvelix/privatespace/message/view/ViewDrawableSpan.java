/*
 * Wraps an arbitrary View so it can be drawn inline in text as an image. The view is put in its
 * own FrameLayout, and getDrawable measures it at its natural size, lays it out and snapshots its
 * drawing cache into a BitmapDrawable. getSize takes the width from that drawable through the
 * superclass and rewrites the font metrics, so the line's vertical extent is split around the
 * baseline instead of following the font's own ascent and descent.
 */
package com.welvelix.privatespace.message.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;
import android.view.View;
import android.widget.FrameLayout;

public class ViewDrawableSpan extends DynamicDrawableSpan {
  private final Context context;
  private final Resources resources;

  private final FrameLayout container;
  /**
   * An UNSPECIFIED spec of size 0 lets the container take whatever size its child asks for; the
   * same spec is used for both width and height.
   */
  private final int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

  public ViewDrawableSpan(Context context, View view) {
    super();

    this.context = context;
    this.resources = this.context.getResources();

    container = new FrameLayout(context);
    container.addView(view);
    // The drawing cache is what getDrawable turns into a bitmap, so it must be on before any
    // drawable is requested.
    container.setDrawingCacheEnabled(true);
  }

  @Override
  public Drawable getDrawable() {
    // Measure and layout run again on every call, so changes to the wrapped view since the last
    // call show up in the new bitmap.
    container.measure(measureSpec, measureSpec);

    final int width = container.getMeasuredWidth();
    final int height = container.getMeasuredHeight();

    container.layout(0, 0, width, height);

    Bitmap bitmap = container.getDrawingCache();
    Drawable drawable = new BitmapDrawable(resources, bitmap);
    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

    return drawable;
  }

  @Override
  public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
    // The width comes from the superclass, which sizes the span from the bounds of the drawable
    // that getDrawable sets.
    final int width = super.getSize(paint, text, start, end, fm);

    if (fm != null) {
      // fontHeight uses bottom, not descent; for example ascent -24 and bottom 6 give 30, so
      // ascent becomes -20, descent 10, with top and bottom matching them.
      final int fontHeight = fm.bottom - fm.ascent;

      // Put two thirds of the font height above the baseline and one third below
      fm.ascent = -(int)(fontHeight / 3.0f * 2.0f);
      fm.descent = (int)(fontHeight / 3.0f * 1.0f);
      fm.top = fm.ascent;
      fm.bottom = fm.descent;
    }

    return width;
  }
}
