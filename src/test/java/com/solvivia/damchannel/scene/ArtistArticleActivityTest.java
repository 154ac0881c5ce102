/*
 * Exercises the artist article screen against the test server: its name, social icons and
 * favourite star, the new-song rows and their reserve dialog, and the social link handoff to the
 * web screen. It also checks that the star and pull-to-refresh keep the favourite state in step
 * with the server. Favourites are set and read back through ApiAccessUtil on the same server the
 * screen uses, so the screen and the test share that state. open waits for the favourite button to
 * show before any assertion runs. image reads which drawable resource an ImageView was built from,
 * which is how on and off states are told apart.
 */
package com.solvivia.damchannel.scene;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvivia.damchannel.AppTestSupport;
import com.solvivia.damchannel.R;
import com.solvivia.damchannel.utility.ApiAccessUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static com.solvivia.damchannel.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArtistArticleActivityTest {

    @Rule
    public final AppTestSupport api = new AppTestSupport();

    @Before
    public void frameByFrame() {
        // The info area's pre-draw listener asks for a new layout on every frame, as on a device: frames come
        // 15 ms apart here too, so running the main looper ends between them.
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void showsTheArtistWithProfilesNewSongsStarAndRefresh() throws Exception {
        ApiAccessUtil access = new ApiAccessUtil(AppTestSupport.app());
        // Adding artist 101 as a favourite before the screen opens is what makes its star start in
        // the on state.
        access.fncAddMyArtists(101);
        ArtistArticleActivity activity = open(101);
        assertEquals("星野ミライ", ((TextView) activity.findViewById(R.id.artist_name)).getText().toString());
        assertEquals(R.drawable.ic_twitter_on, image(activity, R.id.icon_twitter));
        assertEquals(R.drawable.ic_instagram_on, image(activity, R.id.icon_instagram));
        assertEquals(R.drawable.ic_youtube_on, image(activity, R.id.icon_youtube));
        assertEquals(R.drawable.favorite_on, image(activity, R.id.fav_star));

        // the header row, then the two new songs
        ListView list = activity.findViewById(R.id.list_article);
        // A child count of at least three is the point where both song rows exist as views, so
        // child 1 is the first song.
        assertTrue(waitFor(() -> list.getChildCount() >= 3));
        View song = list.getChildAt(1);
        assertEquals("5210-08", text(song, R.id.karaoke_number));
        assertEquals("夏空ダイアリー", text(song, R.id.song_title));
        assertEquals("2019/07/03配信", text(song, R.id.pub_date));
        // Tapping the song row shows a dialog whose message is the app's reserve prompt string.
        // The dialog is dismissed before the social icon checks.
        song.findViewById(R.id.list_artist).performClick();
        Dialog reserve = ShadowDialog.getLatestDialog();
        assertTrue(reserve.isShowing());
        assertEquals(activity.getString(R.string.denmoku_dialog_message), text(reserve.getWindow().getDecorView(), android.R.id.message));
        reserve.dismiss();

        activity.findViewById(R.id.icon_twitter).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://twitter.com/hoshino_mirai", web.getStringExtra("URL"));
        // Both extras are read with a default of false, so the assertion only passes if the screen
        // set both to true.
        assertTrue(web.getBooleanExtra("WebViewMoveButton", false) && web.getBooleanExtra("UrlShareButton", false));

        activity.findViewById(R.id.fav_star).performClick();
        // Tapping the on star removes the favourite. The icon flips to off, and the server's
        // favourite list comes back as an empty JSON array.
        assertTrue(waitFor(() -> image(activity, R.id.fav_star) == R.drawable.favorite_off));
        assertEquals("[]", access.fncGetMyArtists("date", null).body().string());

        // favoured again elsewhere: pulling the list down shows it
        access.fncAddMyArtists(101);
        pullToRefresh(activity.findViewById(R.id.refresh_list));
        assertTrue(waitFor(() -> image(activity, R.id.fav_star) == R.drawable.favorite_on));
    }

    @Test
    public void theFirstStarTapOnAnArtistWhoIsNoFavouriteAddsIt() throws Exception {
        // Artist 104 is never added here, so the plain icon variant and the off star are the
        // starting state.
        ArtistArticleActivity activity = open(104);
        assertEquals(R.drawable.ic_twitter, image(activity, R.id.icon_twitter));
        assertEquals(R.drawable.favorite_off, image(activity, R.id.fav_star));

        activity.findViewById(R.id.fav_star).performClick();
        // The confirmation popup text is read from the window's decor view right after the click,
        // before the star change is waited on.
        assertEquals("風見リョウをお気に入りアーティストに登録しました。", text(activity.getWindow().getDecorView(), R.id.popup_view));
        assertTrue(waitFor(() -> image(activity, R.id.fav_star) == R.drawable.favorite_on));
        // The server's list is checked for the artist number as a JSON fragment rather than
        // parsed.
        assertTrue(new ApiAccessUtil(AppTestSupport.app()).fncGetMyArtists("date", null).body().string().contains("\"artist_no\":104"));
    }

    /**
     * Puts the artist number in the ArtistId extra and holds until the favourite button is
     * visible, which the tests treat as the artist data having loaded.
     */
    private static ArtistArticleActivity open(int artistNo) {
        Intent intent = new Intent(AppTestSupport.app(), ArtistArticleActivity.class).putExtra("ArtistId", artistNo);
        ArtistArticleActivity activity = Robolectric.buildActivity(ArtistArticleActivity.class, intent).setup().get();
        assertTrue(waitFor(() -> activity.findViewById(R.id.btn_fav).getVisibility() == View.VISIBLE));
        return activity;
    }

    /** What a pull on the list ends in: the layout shows its spinner and tells its listener. */
    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // SwipeRefreshLayout keeps its listener in the private field mListener and exposes only a
        // setter, so reflection is used to read it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Setting refreshing first copies the spinner a real pull shows. The wait below can then
        // see the screen clear it when its refresh ends.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        assertTrue(waitFor(() -> !layout.isRefreshing()));
    }

    private static int image(ArtistArticleActivity activity, int id) {
        // Robolectric's drawable shadow records the resource id the drawable was created from, so
        // states are compared by id rather than by image.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
