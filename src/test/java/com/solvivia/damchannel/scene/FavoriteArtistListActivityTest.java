/*
 * Tests the favourite artists screen. It covers the main list sorted by date or by name with
 * paging from the server, the new-song tab in a second list, the badge count, the empty case and
 * reloading on resume. Favourites are added or removed through ApiAccessUtil against the rule's
 * server before or while the screen runs. names filters an adapter down to normal artist rows, so
 * header, button and footer rows never count. scrollToEnd selects the last row so the screen asks
 * for the next page.
 */
package com.solvivia.damchannel.scene;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvivia.damchannel.AppTestSupport;
import com.solvivia.damchannel.R;
import com.solvivia.damchannel.data.FavoriteArtistListData;
import com.solvivia.damchannel.utility.ApiAccessUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.solvivia.damchannel.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FavoriteArtistListActivityTest {

    @Rule
    public final AppTestSupport api = new AppTestSupport();

    @Test
    public void listsFavouritesByDateThenByNamePagingToTheEndWithTheNewSongTab() {
        ApiAccessUtil access = new ApiAccessUtil(AppTestSupport.app());
        // Adds six artists, 101 through 106 inclusive, one more than the first page shows.
        for (int no = 101; no <= 106; no++) {
            access.fncAddMyArtists(no);
        }
        FavoriteArtistListActivity activity = Robolectric.buildActivity(FavoriteArtistListActivity.class).setup().get();
        ListView main = activity.findViewById(R.id.list_main);
        ListView sub = activity.findViewById(R.id.list_sub);

        // newest first; the server's page holds five, the sixth comes when the list is scrolled to its end
        List<String> byDate = Arrays.asList("ミッドナイト・オウルズ", "あおぞら楽団", "風見リョウ", "桜坂シスターズ", "ブルーハーバー", "星野ミライ");
        // The first load must equal exactly the first five of the date order, so an early sixth
        // name fails the wait.
        assertTrue(waitFor(() -> names(main).equals(byDate.subList(0, 5))));
        assertTrue(scrollToEnd(main, byDate));
        // The badge reads 3, matching the three artists the new-song tab lists below.
        assertEquals("3", ((TextView) activity.findViewById(R.id.badgeTxt)).getText().toString());

        activity.findViewById(R.id.newSongLayout).performClick();
        // The tab swaps which of the two lists is visible rather than refilling one list.
        assertEquals(View.VISIBLE, sub.getVisibility());
        assertEquals(View.GONE, main.getVisibility());
        assertEquals(Arrays.asList("風見リョウ", "ブルーハーバー", "星野ミライ"), names(sub));

        activity.findViewById(R.id.favoriteTxt).performClick();
        assertEquals(View.VISIBLE, main.getVisibility());
        // Scrolling back to the top brings the sort buttons row, child 0, into view so its buttons
        // can be found.
        main.setSelection(0);
        assertTrue(waitFor(() -> main.getChildCount() > 0 && main.getChildAt(0).findViewById(R.id.name_sort) != null));
        View buttons = main.getChildAt(0);
        assertTrue(buttons.findViewById(R.id.name_sort).isEnabled());
        buttons.findViewById(R.id.name_sort).performClick();
        List<String> byName = Arrays.asList("あおぞら楽団", "風見リョウ", "桜坂シスターズ", "ブルーハーバー", "星野ミライ", "ミッドナイト・オウルズ");
        assertTrue(waitFor(() -> names(main).equals(byName.subList(0, 5))));
        // After the name sort the name button turns disabled, which marks the active sort.
        assertTrue(waitFor(() -> !main.getChildAt(0).findViewById(R.id.name_sort).isEnabled()));
        assertTrue(scrollToEnd(main, byName));
    }

    @Test
    public void aDeviceWithNoFavouritesSeesTheEmptyList() {
        FavoriteArtistListActivity activity = Robolectric.buildActivity(FavoriteArtistListActivity.class).setup().get();
        ListView main = activity.findViewById(R.id.list_main);

        // With no favourites the list still shows two rows, the first a label with the favourite
        // heading, and no artist rows.
        assertTrue(waitFor(() -> main.getChildCount() == 2));
        assertEquals(activity.getString(R.string.fav_art_list_favorite),
                ((TextView) main.getChildAt(0).findViewById(R.id.label)).getText().toString());
        assertTrue(names(main).isEmpty());
        assertEquals("0", ((TextView) activity.findViewById(R.id.badgeTxt)).getText().toString());
    }

    @Test
    public void removingEveryFavouriteClearsTheNewSongBadge() {
        ApiAccessUtil access = new ApiAccessUtil(AppTestSupport.app());
        access.fncAddMyArtists(104);
        ActivityController<FavoriteArtistListActivity> screen = Robolectric.buildActivity(FavoriteArtistListActivity.class).setup();
        TextView badge = screen.get().findViewById(R.id.badgeTxt);
        assertTrue(waitFor(() -> badge.getText().toString().equals("1")));

        access.fncDeleteMyArtists(104);
        // Pausing and resuming the same screen makes it load again, and the same badge view is
        // then expected to read 0.
        screen.pause().resume();
        assertTrue(waitFor(() -> names(screen.get().findViewById(R.id.list_main)).isEmpty()));
        assertEquals("0", badge.getText().toString());
    }

    private static boolean scrollToEnd(ListView list, List<String> names) {
        // Selecting the last index reaches the end and triggers the next page. The wait passes
        // once the whole list matches the expected order.
        list.setSelection(list.getCount() - 1);
        return waitFor(() -> names(list).equals(names));
    }

    /** The artist names the list holds, in order (its index, button and footer rows left out). */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A null adapter yields an empty list instead of failing, so waits can start before the
        // adapter is set.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof FavoriteArtistListData && ((FavoriteArtistListData) item).getType() == FavoriteArtistListData.ListType.normal) {
                names.add(((FavoriteArtistListData) item).getArtistName());
            }
        }
        return names;
    }
}
