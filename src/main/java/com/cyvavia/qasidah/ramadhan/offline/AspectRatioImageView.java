/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads
 * the layout attributes once into final fields, and onMeasure uses them on every pass. First it
 * can shrink the space it has, using the size of a matching ancestor view scaled by the ratio
 * factors. Then it fits the width, the height or both, and passes the result to ImageView as
 * EXACTLY specs.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

  private final boolean matchWidth;
  private final boolean matchHeight;
  private final int ratioViewId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // AppResources.AppStyleables.AspectRatioImageView is R's array, so R's indexes read it.
    TypedArray a = context.obtainStyledAttributes(attrs,
      AppResources.AppStyleables.AspectRatioImageView, defStyleAttr, 0);
    // match type flags: 1 = width, 2 = height
    matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
    // An aspectMatch of 3 sets both flags and selects the fit-inside-both branch in onMeasure,
    // while 0 leaves the normal ImageView measuring.
    matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
    // -1 means no viewRatio attribute, and onMeasure then skips the ancestor search.
    ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_viewRatio, -1);
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    // Both ratios default to 1.0, and the limit step runs only when one of them differs from 1.0,
    // so a viewRatio with both ratios left at 1.0 has no effect.
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthPadding = getPaddingLeft() + getPaddingRight();
    int heightPadding = getPaddingTop() + getPaddingBottom();
    // Content space is the spec size minus padding, whatever the spec mode, and every scaling
    // branch below starts from these two values.
    double initialWidth = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
    double initialHeight = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;

    // Limit image width and height according to viewRatio view dimensions and ratios, if present
    if ((ratioViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))) {
      // The search starts at the direct parent and climbs the parent chain; it stops at the first
      // View whose id matches, or when a parent is not a View.
      ViewParent sibling = getParent();
      while (sibling instanceof View) {
        View viewRatio = ((View) sibling);
        if (viewRatio.getId() == ratioViewId) {
          ViewGroup.LayoutParams layoutParams = viewRatio.getLayoutParams();
          if (layoutParams != null) {
            // A fixed layout size is used when positive; match_parent or wrap_content
            // (non-positive values) fall back to the view's measured size.
            double widthParam = (layoutParams.width>0?layoutParams.width:viewRatio.getMeasuredWidth());
            double heightParam =
              (layoutParams.height>0?layoutParams.height:viewRatio.getMeasuredHeight());
            // Example: ancestor width 400, widthRatio 0.5, padding 20 gives 180, so an
            // initialWidth of 300 is cut to 180; a limit can only lower a size, and a non-positive
            // limit is ignored.
            double ratioWidth = widthParam * widthRatio - widthPadding;
            double ratioHeight = heightParam * heightRatio - heightPadding;
            if (ratioWidth > 0 && initialWidth > ratioWidth) {
              initialWidth = ratioWidth;
            }
            if (ratioHeight > 0 && initialHeight > ratioHeight) {
              initialHeight = ratioHeight;
            }
          }
          break;
        }
        sibling = sibling.getParent();
      }
    }

    Drawable d = getDrawable();
    if (d != null) {
      if (matchWidth && matchHeight) {
        // Both height and width are adjusted to keep original image aspect ratio
        double dWidth = d.getIntrinsicWidth();
        double dHeight = d.getIntrinsicHeight();
        // Drawables with no intrinsic size report -1, which sends them to the default measuring.
        if (dWidth > 0 && dHeight > 0) {
          // The smaller scale makes the image fit both ways: a 200x100 drawable in 300x300 gives
          // min(1.5, 3) = 1.5, so 300x150 plus padding.
          double aspectRatio = Math.min(Math.abs(initialWidth / dWidth), Math.abs(initialHeight / dHeight));
          // Adding .5 before the int cast rounds non-negative sizes to the nearest pixel.
          int measuredWidth = (int) (dWidth * aspectRatio + .5);
          int measuredHeight = (int) (dHeight * aspectRatio + .5);
          width = measuredWidth + widthPadding;
          height = measuredHeight + heightPadding;
          super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
          // Leave image original size
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (matchWidth) {
        // Scale image height to fit available width
        double dWidth = d.getIntrinsicWidth();
        if (dWidth > 0) {
          double dHeight = d.getIntrinsicHeight();
          // Example: a 400x300 drawable with initialWidth 200 gives 0.75 * 200 = 150 for the
          // height; the width spec passes through unchanged.
          double aspectRatio = dHeight / dWidth;
          int measuredHeight = (int) (initialWidth * aspectRatio + .5);
          height = measuredHeight + heightPadding;
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
          // Leave image original size
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (matchHeight) {
        // Scale image width to fit available height
        double dHeight = d.getIntrinsicHeight();
        if (dHeight > 0) {
          double dWidth = d.getIntrinsicWidth();
          double aspectRatio = dWidth / dHeight;
          // Mirror of the width case: a 400x300 drawable with initialHeight 150 gives a width of
          // 200.
          int measuredWidth = (int) (initialHeight * aspectRatio + .5);
          width = measuredWidth + widthPadding;
          super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        } else {
          // Leave image original size
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else {
        // Leave image original size
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      // Leave image original size
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
