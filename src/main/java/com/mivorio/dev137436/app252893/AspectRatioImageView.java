/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio. The constructor reads a fit
 * mode, an optional ancestor id and two fractions from XML attributes. onMeasure takes the space
 * offered minus padding, may shrink it to a fraction of a matching ancestor's size, then builds
 * exact measure specs from the drawable's intrinsic size for the chosen mode. Any case it cannot
 * handle falls back to ImageView's own measuring.
 */
package com.mivorio.dev137436.app252893;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean ratioFromWidth;
    private final boolean ratioFromHeight;
    /**
     * Left at -1 when fitParent is absent, which turns the ancestor limit off.
     */
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height; when both are 1.0 the ancestor limit is
     * skipped even if parentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        // A defStyleAttr of 0 means no theme default style is applied.
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // fitMode is a bit flag: bit 1 scales from width, bit 2 from height, and both set fits
        // the image inside the available box.
        this.ratioFromWidth = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1;
        this.ratioFromHeight = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2;
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_fitParent, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_fitParentFractionX, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_fitParentFractionY, 1.0f);
        // The TypedArray is recycled once all five values are copied into fields, so it must not
        // be read after this line.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ratios work on the content area, so padding is subtracted here and added back to each
        // exact spec below.
        int paddingH = getPaddingLeft() + getPaddingRight();
        int paddingV = getPaddingTop() + getPaddingBottom();
        // Only the spec size is read; its mode is ignored.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;
        if (!(this.parentId == -1 || (this.widthRatio == 1.0d && this.heightRatio == 1.0d))) {
            // Limit the available size to a fraction of the configured ancestor's size
            // The walk ends at the window root, whose parent is not a View.
            for (ViewParent p = getParent(); p instanceof View; p = p.getParent()) {
                View parent = (View) p;
                // Only the nearest ancestor with a matching id is used, and the break ends the
                // walk even when its layout params are null.
                if (parent.getId() == this.parentId) {
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        double newMaxWidth;
                        double newMaxHeight;
                        // A fixed pixel size in the layout params wins; MATCH_PARENT and
                        // WRAP_CONTENT are not positive, so the ancestor's last measured size is
                        // used instead.
                        if (lp.width > 0) {
                            newMaxWidth = lp.width * this.widthRatio - paddingH;
                        } else {
                            newMaxWidth = parent.getMeasuredWidth() * this.widthRatio - paddingH;
                        }
                        if (lp.height > 0) {
                            newMaxHeight = lp.height * this.heightRatio - paddingV;
                        } else {
                            newMaxHeight = parent.getMeasuredHeight() * this.heightRatio - paddingV;
                        }
                        // The limit can only shrink the box: spec height 800, ancestor height
                        // 1000, fraction 0.5 and no padding give 500, so maxHeight becomes 500; a
                        // result of zero or less is ignored.
                        if (newMaxHeight > 0.0d && maxHeight > newMaxHeight) {
                            maxHeight = newMaxHeight;
                        }
                        if (newMaxWidth > 0.0d && maxWidth > newMaxWidth) {
                            maxWidth = newMaxWidth;
                        }
                    }
                    break;
                }
            }
        }
        Drawable d = getDrawable();
        if (d != null) {
            // With both bits set, the image is scaled uniformly to fit inside maxWidth by
            // maxHeight.
            if (this.ratioFromWidth && this.ratioFromHeight) {
                double realWidth = d.getIntrinsicWidth();
                double realHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they take the default
                // measuring.
                if (realWidth > 0.0d && realHeight > 0.0d) {
                    // For a 200x100 drawable in a 300x300 box, the ratios are 1.5 and 3, so 1.5 is
                    // used and the view measures 300x150 plus padding.
                    double ratio = Math.min(Math.abs(maxWidth / realWidth), Math.abs(maxHeight / realHeight));
                    // Adding 0.5 rounds to the nearest pixel before padding is added back.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((realWidth * ratio) + 0.5d) + paddingH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) ((ratio * realHeight) + 0.5d) + paddingV, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.ratioFromWidth) {
                double realWidth = d.getIntrinsicWidth();
                if (realWidth > 0.0d) {
                    // The width spec passes through unchanged, and the height follows from
                    // maxWidth: a 400 wide box and a 200x100 drawable give a height of 200 plus
                    // vertical padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) ((maxWidth * d.getIntrinsicHeight()) / realWidth + 0.5d)) + paddingV, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.ratioFromHeight) {
                double realHeight = d.getIntrinsicHeight();
                if (realHeight > 0.0d) {
                    // The height spec passes through unchanged, and the width follows from
                    // maxHeight: a 300 high box and a 200x100 drawable give a width of 600 plus
                    // horizontal padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((d.getIntrinsicWidth() * maxHeight) / realHeight + 0.5d)) + paddingH, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // A fitMode of 0 measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
