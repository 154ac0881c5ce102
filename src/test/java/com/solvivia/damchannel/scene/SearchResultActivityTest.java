package com.solvivia.damchannel.scene;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solvivia.damchannel.AppTestSupport;
import com.solvivia.damchannel.R;
import com.solvivia.damchannel.utility.ApiAccessUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        assertTrue(waitFor(() -> list.getChildCount() == 2));
        assertEquals("ミ", ((TextView) activity.findViewById(R.id.header_search_word)).getText().toString());

        View hoshino = list.getChildAt(0), owls = list.getChildAt(1);
        assertEquals("星野ミライ", name(hoshino).getText().toString());
        assertEquals("ミッドナイト・オウルズ", name(owls).getText().toString());
        assertTrue(hoshino.findViewById(R.id.fav_star).isEnabled());
        assertFalse(owls.findViewById(R.id.fav_star).isEnabled());

        owls.findViewById(R.id.btn_favorite).performClick();
        TextView popup = activity.findViewById(R.id.popup_view);
        assertTrue(waitFor(() -> owls.findViewById(R.id.fav_star).isEnabled()));
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("ミッドナイト・オウルズをお気に入りアーティストに登録しました。", popup.getText().toString());

        Thread.sleep(400); // the stars' 350 ms tap guard
        hoshino.findViewById(R.id.btn_favorite).performClick();
        assertTrue(waitFor(() -> !hoshino.findViewById(R.id.fav_star).isEnabled()));
        String favourites = new ApiAccessUtil(AppTestSupport.app()).fncGetMyArtists("date", null).body().string();
        assertTrue(favourites.contains("\"artist_no\":106"));
        assertFalse(favourites.contains("\"artist_no\":101"));

        name(owls).performClick();
        Intent next = AppTestSupport.nextStartedActivity();
        assertEquals(ArtistArticleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(106, next.getIntExtra("ArtistId", 0));
    }

    private static TextView name(View row) {
        return row.findViewById(R.id.artist_name);
    }
}
