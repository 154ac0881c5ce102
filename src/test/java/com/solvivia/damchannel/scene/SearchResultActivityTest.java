/*
 * Tests the artist search result screen, which lists the artists whose names contain SEARCH_WORD.
 * Each row has a star that shows favourite state through its enabled flag, a favourite button that
 * adds or removes through the API and shows a popup, and a name that opens the artist page.
 * Favourite state lives on the fake server, so it is seeded with fncAddMyArtists and checked with
 * fncGetMyArtists. Other tests send the search to a non-JSON page to reach the error alert, and
 * add artists so the list scrolls while a favourite request is still unanswered.
 */
package com.solvivia.damchannel.scene;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvivia.damchannel.AppTestSupport;
import com.solvivia.damchannel.R;
import com.solvivia.damchannel.data.ListSearchResultAdapter;
import com.solvivia.damchannel.data.SearchResultData;
import com.solvivia.damchannel.utility.ApiAccessUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;


import static com.solvivia.damchannel.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SearchResultActivityTest {

    @Rule
    public final AppTestSupport api = new AppTestSupport();

    @Test
    public void starsAddAndRemoveFavouritesAndANameOpensTheArtist() throws Exception {
        // 星野ミライ(101) is already a favourite; ミッドナイト・オウルズ(106) is not
        new ApiAccessUtil(AppTestSupport.app()).fncAddMyArtists(101);
        Intent intent = new Intent(AppTestSupport.app(), SearchResultActivity.class).putExtra("SEARCH_WORD", "ミ");
        SearchResultActivity activity = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list_view_search_result);
        // "ミ" matches exactly two artists in the fake data; the count is polled until both rows
        // are laid out.
        assertTrue(waitFor(() -> list.getChildCount() == 2));
        assertEquals("ミ", ((TextView) activity.findViewById(R.id.header_search_word)).getText().toString());

        View hoshino = list.getChildAt(0), owls = list.getChildAt(1);
        assertEquals("星野ミライ", name(hoshino).getText().toString());
        assertEquals("ミッドナイト・オウルズ", name(owls).getText().toString());
        assertTrue(hoshino.findViewById(R.id.fav_star).isEnabled());
        assertFalse(owls.findViewById(R.id.fav_star).isEnabled());

        owls.findViewById(R.id.btn_favorite).performClick();
        TextView popup = activity.findViewById(R.id.popup_view);
        // The star only changes once the server answers, so it is polled. The popup is checked
        // afterwards and names the added artist.
        assertTrue(waitFor(() -> owls.findViewById(R.id.fav_star).isEnabled()));
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("ミッドナイト・オウルズをお気に入りアーティストに登録しました。", popup.getText().toString());

        Thread.sleep(400); // the stars' 350 ms tap guard
        hoshino.findViewById(R.id.btn_favorite).performClick();
        assertTrue(waitFor(() -> !hoshino.findViewById(R.id.fav_star).isEnabled()));
        // After 101 is removed and 106 is added, the server's list must hold 106 and not 101,
        // checked as substrings of the JSON body.
        String favourites = new ApiAccessUtil(AppTestSupport.app()).fncGetMyArtists("date", null).body().string();
        assertTrue(favourites.contains("\"artist_no\":106"));
        assertFalse(favourites.contains("\"artist_no\":101"));

        name(owls).performClick();
        Intent next = AppTestSupport.nextStartedActivity();
        assertEquals(ArtistArticleActivity.class.getName(), next.getComponent().getClassName());
        // The ArtistId extra carries the row's artist_no, 106 here.
        assertEquals(106, next.getIntExtra("ArtistId", 0));
    }

    @Test
    public void aSearchAnsweredWithNoArtistListShowsTheConnectionAlert() {
        // a success whose body is no JSON: the server's web page in place of the API
        System.setProperty("api.base", api.server.baseUrl().replace("/api/v1/", "/web/"));
        Intent intent = new Intent(AppTestSupport.app(), SearchResultActivity.class).putExtra("SEARCH_WORD", "ミ");
        SearchResultActivity activity = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
        // The alert is read only after the progress dialog closes, when the failed answer has been
        // handled.
        assertTrue(waitFor(() -> !activity.mProgress.isShowing()));
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.connection_error_massage),
                ((TextView) alert.getWindow().getDecorView().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aStarAnsweredAfterItsRowWasScrolledAwayMarksOnlyItsOwnArtist() throws Exception {
        // twenty more artists whose names hold "ら", so the list scrolls
        JsonObject data = AppTestSupport.data();
        JsonArray artists = data.getAsJsonArray("artists");
        for (int no = 201; no <= 220; no++) {
            // Each copy keeps all fields of the first artist and differs only in artist_no and
            // name, giving 20 extra rows that match "ら".
            JsonObject artist = artists.get(0).getAsJsonObject().deepCopy();
            artist.addProperty("artist_no", no);
            artist.addProperty("name", "らいぶ" + no);
            artists.add(artist);
        }
        api.restartWith(data);
        Intent intent = new Intent(AppTestSupport.app(), SearchResultActivity.class).putExtra("SEARCH_WORD", "ら");
        SearchResultActivity activity = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list_view_search_result);
        assertTrue(waitFor(() -> list.getChildCount() > 0));

        // 星野ミライ's star is tapped; its row is scrolled off and taken by a later artist before the answer
        // (the tap debounce is static and the clock starts again each test, so an earlier test's tap is forgotten)
        ReflectionHelpers.setStaticField(ListSearchResultAdapter.class, "mOldClickTime", 0L);
        View row = list.getChildAt(0);
        assertEquals("星野ミライ", name(row).getText().toString());
        row.findViewById(R.id.btn_favorite).performClick();
        // Scrolling by one list height reuses the first row's view for a later artist. The
        // assertion checks that the view is still in the list but shows another name, so the
        // answer must not be applied to whatever the view now holds.
        list.scrollListBy(list.getHeight());
        assertTrue(row.getParent() == list && !name(row).getText().toString().equals("星野ミライ"));

        // Adapter item 0 is the tapped artist. Its data must become a favourite, and every visible
        // star must match its own item, not the tapped one.
        SearchResultData hoshino = (SearchResultData) list.getAdapter().getItem(0);
        assertTrue(waitFor(() -> hoshino.getFavorite() && starsMatch(list)));
    }

    /** Whether each row's star shows its own artist's favourite state. */
    private static boolean starsMatch(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child i sits at adapter position firstVisiblePosition + i; for example, with 7 first
            // visible, child 2 shows item 9.
            SearchResultData item = (SearchResultData) list.getAdapter().getItem(list.getFirstVisiblePosition() + i);
            if (list.getChildAt(i).findViewById(R.id.fav_star).isEnabled() != item.getFavorite()) {
                return false;
            }
        }
        return true;
    }

    private static TextView name(View row) {
        return row.findViewById(R.id.artist_name);
    }
}
