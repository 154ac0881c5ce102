/*
 * Tests the refine screen opened from the shop map and from the shop result list. openRefineFrom
 * clicks the caller's refine button, takes the intent the caller started for a result, and builds
 * RefineActivity from it. returnResult then hands the refine screen's result code back to the
 * caller as the framework would. The boxes start from the static RefineData flags. Search stores
 * the flags and finishes, while close finishes with RESULT_CANCELED and keeps them. Because those
 * flags are static and outlive a test, tearDown clears the two that tests set or click.
 */
package com.solvivia.damchannel.scene;

import android.app.Activity;
import android.widget.TextView;

import com.solvivia.damchannel.AppTestSupport;
import com.solvivia.damchannel.R;
import com.solvivia.damchannel.data.RefineData;
import com.solvivia.damchannel.utility.CheckBox;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static com.solvivia.damchannel.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RefineActivityTest {

    /**
     * Every box on the screen. The first test expects exactly ldCheckBox to be ticked when only LD
     * is set.
     */
    static final int[] BOXES = {R.id.ldsCheckBox, R.id.ldCheckBox, R.id.pdCheckBox, R.id.ldaiCheckBox,
            R.id.pmdgCheckBox, R.id.pmdCheckBox, R.id.dtmCheckBox, R.id.dtCheckBox, R.id.pmaiCheckBox};

    @Rule
    public final AppTestSupport api = new AppTestSupport();

    @After
    public void tearDown() {
        RefineData.setLD(false);
        RefineData.setPMAI(false);
    }

    /** 呼び出し元の絞り込みボタンを押し、開いた絞り込み画面を返す。 */
    static ActivityController<RefineActivity> openRefineFrom(Activity caller) {
        caller.findViewById(R.id.btn_shop_search).performClick();
        // peek leaves the intent queued, so returnResult can later take the same entry with
        // getNext.
        ShadowActivity.IntentForResult started = shadowOf(caller).peekNextStartedActivityForResult();
        assertEquals(RefineActivity.class.getName(), started.intent.getComponent().getClassName());
        // Building from the caller's own intent gives the refine screen the same extras it would
        // get on a device.
        return Robolectric.buildActivity(RefineActivity.class, started.intent).setup();
    }

    /** 絞り込み画面の結果を呼び出し元へ返す。 */
    static void returnResult(Activity caller, RefineActivity refine) {
        // The result code is only final once the screen is finishing, so this guards against
        // reading it too early.
        assertTrue(refine.isFinishing());
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        // Null data is passed, so only the result code reaches the caller.
        shadowOf(caller).receiveResult(started.intent, shadowOf(refine).getResultCode(), null);
    }

    static boolean checked(Activity a, int id) {
        // This CheckBox is the app's own class, and its ticked state is read through isClick.
        return ((CheckBox) a.findViewById(id)).isClick();
    }

    @Test
    public void theBoxesStartFromTheFlagsAndSearchStoresThemAndTheMapSearchesAgain() {
        RefineData.setLD(true);
        ShopSearchActivityTest.giveFix(ShopSearchActivityTest.GOTANDA);
        ActivityController<ShopSearchActivity> map =
                Robolectric.buildActivity(ShopSearchActivity.class).setup();
        ShopSearchActivity activity = map.get();
        assertTrue(waitFor(() -> activity.mMap != null && activity.mCheckMap));

        ActivityController<RefineActivity> refine = openRefineFrom(activity);
        // The map stays stopped while the refine screen is in front, so the later restart and
        // resume run its return path.
        map.pause().stop();
        for (int id : BOXES) {
            assertEquals(id == R.id.ldCheckBox, checked(refine.get(), id));
        }
        refine.get().findViewById(R.id.pmaiCheckBox).performClick();
        refine.get().findViewById(R.id.refineSearchText).performClick();

        // The stored filter lists the set flags joined by commas: LD from the start plus the
        // clicked PMAI gives "ld,pmai".
        assertEquals("ld,pmai", RefineData.getRefineFilter());
        assertTrue(refine.get().isFinishing());
        // 地図画面に戻ると、LD かつ 精密採点Ai の店だけで検索し直す (現在地の半径3km: 12店中5店)
        map.restart().resume();
        // The map search is asynchronous, so the marker count is polled until the new search has
        // ended.
        assertTrue(waitFor(() -> activity.mCheckMap && activity.mMap.getMarkers().size() == 5));
    }

    @Test
    public void searchFromTheResultListSearchesTheWordAgainWithTheNewFlags() {
        ShopSearchResultActivity list = ShopSearchResultActivityTest.open("歌蔵");
        RefineActivity refine = openRefineFrom(list).get();
        refine.findViewById(R.id.pmaiCheckBox).performClick();
        refine.findViewById(R.id.refineSearchText).performClick();

        returnResult(list, refine);

        // The list searches the same word again with PMAI added; the count label is polled because
        // the search answers asynchronously.
        assertTrue(waitFor(() -> "4件".equals(((TextView) list.findViewById(R.id.shop_search_result_count)).getText().toString())));
    }

    @Test
    public void closeLeavesTheFlagsUnchanged() {
        RefineData.setLD(true);
        ShopSearchResultActivity list = ShopSearchResultActivityTest.open("歌蔵");
        RefineActivity refine = openRefineFrom(list).get();
        // These clicks turn LD off and PMAI on, but only in the boxes. Close discards them, so the
        // stored filter is still "ld".
        refine.findViewById(R.id.ldCheckBox).performClick();
        refine.findViewById(R.id.pmaiCheckBox).performClick();

        refine.findViewById(R.id.btn_close_range).performClick();

        assertEquals("ld", RefineData.getRefineFilter());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refine).getResultCode());
        assertTrue(refine.isFinishing());
    }
}
