/*
 * Checks two custom views under Robolectric. AspectRatioImageView must size the side it does not
 * match from the drawable's proportions. DetachingRecyclerView must drop its adapter once removed
 * from the window.
 */
package com.soltevo.moha_lasquale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void aspectRatioImageViewFollowsTheDrawableOnTheMatchedSide() {
        // The activity gives the views a themed context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView width = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, "width").build());
        AspectRatioImageView height = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, "height").build());
        // Both views get a 200 by 100 bitmap, a 2:1 ratio.
        for (AspectRatioImageView view : new AspectRatioImageView[] {width, height}) {
            view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                    Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        }
        // Matching width, 300 wide gives 300 × 100 / 200 = 150 high, within the 1000 limit.
        width.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(150, width.getMeasuredHeight());
        // Matching height, 50 high gives 50 × 200 / 100 = 100 wide.
        height.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
        assertEquals(100, height.getMeasuredWidth());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        // An empty adapter is enough: only whether the view still holds it is checked.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new FrameLayout(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        });
        // The root is the activity's content view, so adding the list attaches it to the window.
        root.addView(list);
        assertNotNull(list.getAdapter());
        root.removeView(list);
        // Removal detaches the list, and the adapter must be gone.
        assertNull(list.getAdapter());
    }
}
