/*
 * Robolectric tests for AspectRatioImageView. Each test builds the view from attributes, gives it
 * a 200×100 bitmap and places it in a FrameLayout sized 400×300. The view is then measured against
 * AT_MOST bounds of the same size, and the assertions check which side follows the image's 2:1
 * ratio and how the ratio view limits the result.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AspectRatioImageView measures itself from its attributes. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private static final int AT_MOST_400 = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST);
    private static final int AT_MOST_300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);

    /**
     * Takes the aspectMatch value and then name/value pairs, such as "width", "0.5". Any pair also
     * sets viewRatio to the toolbar id, which is given to the parent FrameLayout below, so the
     * ratios are taken against that 400×300 parent.
     */
    private AspectRatioImageView measure(String match, String... ratios) {
        Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, match);
        for (int i = 0; i < ratios.length; i += 2) {
            attributes.addAttribute(ratios[i].equals("width") ? R.attr.widthRatio : R.attr.heightRatio, ratios[i + 1]);
        }
        if (ratios.length > 0) {
            attributes.addAttribute(R.attr.viewRatio, "@id/toolbar");
        }
        AttributeSet set = attributes.build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), set);
        view.setImageDrawable(new BitmapDrawable(null, Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.toolbar);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        ancestor.addView(view);
        // Both specs are AT_MOST, so the view may choose any size up to 400×300.
        view.measure(AT_MOST_400, AT_MOST_300);
        return view;
    }

    @Test
    public void itFollowsTheImagesAspectRatioByWidthHeightOrBoth() {
        AspectRatioImageView byWidth = measure("width");
        // Matching width with a 2:1 image gives a height of width / 2, so 200 means the full 400
        // width was used.
        assertEquals(200, byWidth.getMeasuredHeight());
        AspectRatioImageView byHeight = measure("height");
        // Matching height alone gives 600 wide, twice the 300 height, so the 400 width bound does
        // not limit this case.
        assertEquals(600, byHeight.getMeasuredWidth());
        AspectRatioImageView both = measure("width|height");
        // With both sides matched, the 2:1 image fits the 400×300 box as 400×200.
        assertEquals(400, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());
    }

    @Test
    public void theRatioViewCapsTheSize() {
        // Ratios of 0.5 against the 400×300 parent cap the box at 200×150, and keeping 2:1 inside
        // that gives 200×100.
        AspectRatioImageView capped = measure("width|height", "width", "0.5", "height", "0.5");
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());
    }
}
