/*
 * Sizes an ImageView so that its box follows the drawable's intrinsic aspect ratio. The
 * constructor reads a match mask, an optional ancestor id and two ratio factors from XML
 * attributes. onMeasure first caps the space left after padding to a fraction of that ancestor's
 * size, then derives the missing dimension or dimensions from the drawable and hands exact specs
 * to ImageView's own measuring. The incoming specs are passed on unchanged when there is no
 * drawable, no mask bit is set, the drawable reports no positive size, or, with both bits set,
 * both specs are unspecified.
 */
package com.mivorio.dev130378.app175220;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final int parentViewId;
    private final boolean matchWidthRatio;
    private final boolean matchHeightRatio;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectMatch is a bit mask: bit 1 turns on width matching and bit 2 turns on height
        // matching. A value of 3 sets both, and both together keep the whole image inside the
        // bounds.
        matchWidthRatio = ((attributes.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1);
        matchHeightRatio = ((attributes.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2);
        // A value of -1 means no ancestor is looked up, and onMeasure tests for exactly this
        // value.
        parentViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
        // Both ratios default to 1, and with both at 1 the ancestor cap is skipped entirely even
        // when an id is set.
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int horizPadding = getPaddingLeft() + getPaddingRight();
        int vertPadding = getPaddingTop() + getPaddingBottom();

        // The allowed sizes exclude padding so that the drawable's scaled size can be compared
        // with them directly; padding is added back when the final specs are built.
        double allowedW = MeasureSpec.getSize(widthMeasureSpec) - horizPadding,
            allowedH = MeasureSpec.getSize(heightMeasureSpec) - vertPadding,
            w;
        // The ancestor lookup only matters when a ratio shrinks or grows that ancestor's size, so
        // it runs only for an id other than -1 and a ratio other than 1.
        if (parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View v = this;
            // Walks up the hierarchy while the parent is a View and stops at the first ancestor
            // whose id matches; if none matches, the allowed sizes stay as they are.
            while (v.getParent() instanceof View) {
                v = (View) v.getParent();
                if (v.getId() == parentViewId) {

                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) {
                        // A positive layout width is a fixed pixel size, while MATCH_PARENT and
                        // WRAP_CONTENT are negative constants, so the ancestor's last measured
                        // width is used for those. For example, a measured width of 1000 with
                        // widthRatio 0.5 and padding 20 gives 480, which replaces an allowedW of
                        // 600.
                        w = (lp.width > 0) ? lp.width : v.getMeasuredWidth();
                        w = (w * widthRatio) - horizPadding;
                        // The cap can only lower the allowed size, and a result of zero or less (a
                        // ratio too small for the padding) is ignored.
                        if (w > 0 && allowedW > w) {
                            allowedW = w;
                        }
                        if (lp.height > 0) {
                            w = lp.height;
                        } else {
                            w = v.getMeasuredHeight();
                        }
                        w *= heightRatio;
                        w -= vertPadding;
                        if (w > 0 && allowedH > w) {
                            allowedH = w;
                        }
                    }
                    // Only the first ancestor with the matching id is used, whether or not it had
                    // layout params.
                    break;
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            double rw, rh, f;
            int nw;
            // With both bits set the drawable is scaled uniformly by the smaller per-axis factor,
            // and an unspecified axis places no limit. Example: allowed 300x400 with a 200x100
            // drawable gives f = min(1.5, 4) = 1.5, so the view becomes 300x150 plus padding.
            if (matchWidthRatio && matchHeightRatio) {
                rw = d.getIntrinsicWidth();
                rh = d.getIntrinsicHeight();
                if (rw > 0 && rh > 0 && (widthMode != MeasureSpec.UNSPECIFIED || heightMode != MeasureSpec.UNSPECIFIED)) {
                    f = Math.min(widthMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(allowedW / rw),
                        heightMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(allowedH / rh));
                    // Adding 0.5 before the int cast rounds the scaled size to the nearest pixel
                    // for these non-negative values.
                    nw = ((int) ((rw * f) + 0.5)) + horizPadding;
                    int widthSpec = MeasureSpec.makeMeasureSpec(nw, MeasureSpec.EXACTLY);
                    super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(((int) (((rh * f) + 0.5)) + vertPadding), MeasureSpec.EXACTLY));
                    return;
                }
            } else if (matchWidthRatio) {
                w = d.getIntrinsicWidth();
                if (w > 0) {
                    rh = d.getIntrinsicHeight();
                    // The height follows from the available width: allowedW 300 with a 200x100
                    // drawable gives 300 * 100 / 200 = 150, plus vertical padding, as an exact
                    // height.
                    f = allowedW * rh / w;
                    nw = ((int) (0.5 + f)) + vertPadding;
                    // The caller's width spec is kept as given, and only the height is forced.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(nw, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (matchHeightRatio) {
                rh = d.getIntrinsicHeight();
                if (rh > 0) {
                    rw = d.getIntrinsicWidth();
                    // This mirrors the width case: allowedH 150 with a 200x100 drawable gives 300
                    // plus horizontal padding as an exact width, and the height spec is kept.
                    f = allowedH * rw / rh;
                    nw = ((int) (0.5 + f)) + horizPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(nw, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
            }
        }
        // No match found
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
