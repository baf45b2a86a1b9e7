/*
 * Measures AspectRatioImageView holding a 200 by 100 drawable under chosen measure specs and
 * checks the size it picks. fitMode selects whether width, height or both bound the size.
 * fitParent with fitParentFractionX caps it by a share of a named ancestor's width.
 */
package com.mivorio.dev137436.app252893;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private static final int EXACTLY = MeasureSpec.EXACTLY;
    private static final int AT_MOST = MeasureSpec.AT_MOST;

    private AspectRatioImageView view(String mode, String parent, String fractionX) {
        // The fitParent pair is added only when a fraction is given, so a null fraction leaves the
        // view uncapped.
        Robolectric.AttributeSetBuilder b = Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, mode);
        if (fractionX != null) {
            b.addAttribute(R.attr.fitParent, parent).addAttribute(R.attr.fitParentFractionX, fractionX);
        }
        AttributeSet attrs = b.build();
        AspectRatioImageView v = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(200);
        d.setIntrinsicHeight(100);
        v.setImageDrawable(d);
        return v;
    }

    private static void measure(AspectRatioImageView v, int w, int wMode, int h, int hMode) {
        v.measure(MeasureSpec.makeMeasureSpec(w, wMode), MeasureSpec.makeMeasureSpec(h, hMode));
    }

    @Test
    public void sizesFromOneSideOrFitsInside() {
        AspectRatioImageView fromWidth = view("width", null, null);
        // Width fixed at 300 gives height 300 * 100 / 200 = 150; the 1000 AT_MOST height is only a
        // limit.
        measure(fromWidth, 300, EXACTLY, 1000, AT_MOST);
        assertEquals(300, fromWidth.getMeasuredWidth());
        assertEquals(150, fromWidth.getMeasuredHeight());

        AspectRatioImageView fromHeight = view("height", null, null);
        // Height fixed at 100 gives width 100 * 200 / 100 = 200.
        measure(fromHeight, 1000, AT_MOST, 100, EXACTLY);
        assertEquals(200, fromHeight.getMeasuredWidth());
        assertEquals(100, fromHeight.getMeasuredHeight());

        AspectRatioImageView fit = view("width|height", null, null);
        // Fitting the 2:1 image inside 300 by 300, the width reaches 300 first, so the result is
        // 300 by 150.
        measure(fit, 300, AT_MOST, 300, AT_MOST);
        assertEquals(300, fit.getMeasuredWidth());
        assertEquals(150, fit.getMeasuredHeight());
    }

    @Test
    public void ancestorCapsTheBox() {
        AspectRatioImageView v = view("width|height", "@android:id/content", "0.5");
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(android.R.id.content);
        parent.setLayoutParams(new ViewGroup.LayoutParams(200, 400));
        parent.addView(v);
        // The parent is 200 wide and half of that is 100, so the 300 limit drops to 100 and the
        // ratio gives 50 high.
        measure(v, 300, AT_MOST, 300, AT_MOST);
        assertEquals(100, v.getMeasuredWidth());
        assertEquals(50, v.getMeasuredHeight());

        // An ancestor id that is not above the view: the walk stops at the window root, no cap.
        AspectRatioImageView shown = view("width|height", "@android:id/list", "0.5");
        // As the activity's content, the view's ancestors run up to the window root with none
        // carrying the list id.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(shown);
        measure(shown, 300, AT_MOST, 300, AT_MOST);
        assertEquals(300, shown.getMeasuredWidth());
    }
}
