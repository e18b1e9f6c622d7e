/*
 * Sizes an ImageView so that its drawable keeps its intrinsic aspect ratio within the space it is
 * given. The constructor reads the layout attributes once: a "fixed" bit set chooses which axes
 * are fitted, and an optional ancestor id, scaled by width and height ratios, can narrow the
 * available space further. onMeasure first works out the largest content box from the incoming
 * specs and that ancestor. Then, depending on the flags, it turns one or both axes into EXACTLY
 * specs derived from the drawable's intrinsic size and passes them to ImageView's own measuring.
 * In every other case the original specs are passed through unchanged.
 */
package com.ixsario.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Scale factors applied to the ancestor's size. Both default to 1.0, and the ancestor limit is
     * only looked up when at least one of them differs from 1.0.
     */
    private final double heightRatio;
    private final double widthRatio;
    /**
     * Bit 1 of "fixed" sets fixWidth and bit 2 sets fixHeight. For example 1 fits only the width,
     * 2 only the height, 3 both, and 0 neither, which leaves measuring entirely to ImageView.
     */
    private final boolean fixWidth;
    private final boolean fixHeight;
    /**
     * -1 means no ancestor is consulted.
     */
    private final int parentId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defaultStyleAttr) {
        super(context, attrs, defaultStyleAttr);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defaultStyleAttr, 0);

        int fixed = typedArray.getInt(R.styleable.AspectRatioImageView_fixed, 0);
        fixWidth = ((fixed & 1) == 1);
        fixHeight = ((fixed & 2) == 2);
        parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // The TypedArray must be recycled after the last read; the values are copied into final
        // fields first so nothing reads it afterwards.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthPadding = getPaddingLeft() + getPaddingRight();
        int heightPadding = getPaddingTop() + getPaddingBottom();

        // The available space excludes padding; padding is added back after scaling. An
        // unspecified axis has no limit.
        double maxWidth = (widthMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : widthSize - widthPadding;
        double maxHeight = (heightMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : heightSize - heightPadding;
        int resultWidth = 0;
        int resultHeight = 0;

        // limit the maximum size by the given ancestor view scaled by the ratios
        if ((parentId != -1) &&
                ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            // Walks up from the direct parent to the first View whose id matches, stopping when
            // the chain reaches a parent that is not a View; if no match is found the limits stay
            // as they were.
            ViewParent ancestor = getParent();
            while (ancestor instanceof View) {
                View parent = (View) ancestor;
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        // A fixed layout width or height is preferred over the measured size.
                        // Example: a parent 400 px wide with widthRatio 0.5 and 20 px of
                        // horizontal padding gives a limit of 400 * 0.5 - 20 = 180.
                        double useWidth = (params.width > 0) ? params.width : parent.getMeasuredWidth();
                        double newMaxWidth = (useWidth * widthRatio) - widthPadding;
                        double newMaxHeight = (params.height > 0) ? (params.height * heightRatio) - heightPadding : (parent.getMeasuredHeight() * heightRatio) - heightPadding;
                        // The ancestor can only tighten a limit, never loosen it, and a limit that
                        // is zero or negative is ignored.
                        if ((newMaxWidth > 0) && (maxWidth > newMaxWidth)) {
                            maxWidth = newMaxWidth;
                        }
                        if ((newMaxHeight > 0) && (maxHeight > newMaxHeight)) {
                            maxHeight = newMaxHeight;
                        }
                    }
                    break;
                }
                ancestor = parent.getParent();
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (fixWidth && fixHeight) {
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();

                // Drawables with no intrinsic size report -1 and fall back to normal measuring, as
                // does a view with no limit on either axis.
                if ((dw > 0) && (dh > 0) && !Double.isInfinite(Math.min(maxWidth, maxHeight))) {
                    // The smaller scale keeps both axes inside the box. Example: a box of 300x200
                    // and a 600x300 drawable give scales of 0.5 and 0.667; 0.5 is chosen, giving
                    // 300x150 before padding is added.
                    double minScale = Math.min(Math.abs(maxWidth / dw),
                            Math.abs(maxHeight / dh));
                    // Adding 0.5 before the int cast rounds to the nearest pixel for these
                    // non-negative values.
                    resultWidth = (int) ((dw * minScale) + 0.5) + widthPadding;
                    resultHeight = (int) ((dh * minScale) + 0.5) + heightPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(resultWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(resultHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fixWidth) {
                double dw = d.getIntrinsicWidth();
                if ((dw > 0) && !Double.isInfinite(maxWidth)) {
                    // Height follows the available width: with maxWidth 200 and a 100x50 drawable
                    // it is 200 * 50 / 100 = 100 plus padding, while the width spec is passed
                    // through unchanged.
                    resultHeight = (int) ((maxWidth * d.getIntrinsicHeight() / dw) + 0.5) + heightPadding;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(resultHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fixHeight) {
                double dh = d.getIntrinsicHeight();
                if ((dh > 0) && !Double.isInfinite(maxHeight)) {
                    // The mirror of the width case: width = maxHeight * intrinsic width /
                    // intrinsic height, and the height spec is passed through unchanged.
                    resultWidth = (int) ((maxHeight * d.getIntrinsicWidth() / dh) + 0.5) + widthPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(resultWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // With neither flag set, or with no drawable below, the view measures exactly like
                // a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
