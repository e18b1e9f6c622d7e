/*
 * Robolectric tests of the Audio588098 screen's first start and of how AspectRatioImageView
 * measures itself. Host builds the app and starts the activity. The offline test clears the
 * network first, then checks the title, the sample track list, the idle player controls and an
 * empty ad area. The menu test checks the toast shown when there is no current track. The
 * measuring tests place a view holding a 200x100 drawable in a 400x400 parent and check its size
 * for each fixed side, width ratio and measure spec.
 */
package com.ixsario.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void offlineStartShowsTheSampleTracksAndIdleControls() throws Exception {
        Host host = new Host();
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection, so this start runs offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Audio588098 activity = host.start();

        assertEquals("Music", activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measuring and laying the list out at 1080x1920 makes the RecyclerView create row views,
        // which findViewByPosition then returns.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        String[] titles = activity.getResources().getStringArray(R.array.Audio588098_track_titles);
        // Offline, the list holds exactly the bundled sample titles, in the order of the string
        // array.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            View row = list.getLayoutManager().findViewByPosition(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        assertEquals(activity.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        // On this offline start the ad container has no child views.
        assertTrue(((android.widget.LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount() == 0);
    }

    @Test
    public void goToCurrentTrackShowsItsToast() throws Exception {
        Audio588098 activity = new Host().start();
        // The menu item is selected directly, without inflating a menu. Since nothing has been
        // played, the no_current_track toast is expected.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** A view showing a 200x100 drawable with the given attributes, measured with the given specs. */
    private static AspectRatioImageView measured(String fixed, String widthRatio, int widthSpec, int heightSpec) {
        // parentId names the ancestor whose width widthRatio applies to, and the FrameLayout below
        // is given that id.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fixed, fixed)
                .addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.parentId, "@id/recycler").build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(R.id.recycler);
        // The ancestor's 400 width comes only from these params, because the parent itself is
        // never measured or laid out.
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        parent.addView(view);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawablesRatio() {
        int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // With the width fixed at exactly 300 and a 2:1 drawable, the height is 300 / 2 = 150.
        AspectRatioImageView view = measured("width", "1", exactly300, unspecified);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // With the height fixed at 90, the width is 90 * 2 = 180, which stays within the AT_MOST
        // limit of 1000.
        view = measured("height", "1", MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(90, MeasureSpec.EXACTLY));
        assertEquals(180, view.getMeasuredWidth());
        assertEquals(90, view.getMeasuredHeight());

        // With both sides fixed at 300, the 2:1 ratio fits inside the square as 300 wide by 150
        // high.
        view = measured("width|height", "1", exactly300, exactly300);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // the ancestor named by parentId, 400 wide, at a width ratio of 0.5 caps the width at 200
        view = measured("width|height", "0.5", exactly300, exactly300);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // an unspecified height, as in a scrolling list, leaves the width as the only limit
        view = measured("width|height", "1", exactly300, unspecified);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // with no ancestor of that id the walk ends at the window's root and the limits stay
        view = measured("width|height", "0.5", exactly300, exactly300);
        View parent = (View) view.getParent();
        // Without the id, no ancestor matches parentId, so the 0.5 ratio can no longer cap the
        // width.
        parent.setId(View.NO_ID);
        // Making the parent an activity's content gives the view a window root, where the ancestor
        // walk stops.
        Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(parent);
        view.measure(exactly300, exactly300);
        // The width stays at the full 300, not the 200 cap seen with the named ancestor.
        assertEquals(300, view.getMeasuredWidth());
    }
}
