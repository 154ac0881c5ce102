/*
 * Tests the notices screen at a fixed screen size with native graphics, the setup that the
 * drawUntil and pull helpers from TopMenuActivityTest are used with here. The Bluetooth and
 * location switches on the shadows decide whether a header of notes heads the list and which of
 * its rows are enabled. The screen reacts to the broadcasts the tests send. The first test walks
 * paging, refresh, opening a notice and the Bluetooth row. The others check that a failed refresh
 * keeps the rows and that location alone does not remove the notes.
 */
package com.solvivia.damchannel.scene;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvivia.damchannel.AppTestSupport;
import com.solvivia.damchannel.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import static com.solvivia.damchannel.AppTestSupport.app;
import static com.solvivia.damchannel.AppTestSupport.nextStartedActivity;
import static com.solvivia.damchannel.AppTestSupport.waitFor;
import static com.solvivia.damchannel.scene.TopMenuActivityTest.drawUntil;
import static com.solvivia.damchannel.scene.TopMenuActivityTest.pull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InformationActivityTest {

    @Rule
    public final AppTestSupport api = new AppTestSupport();

    @Test
    public void noticesPageRefreshOpenAndShowBluetoothRowWhileOff() throws Exception {
        // With Bluetooth off and GPS on, the notes header shows with its Bluetooth row enabled and
        // its location row disabled, as the asserts below expect.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        LocationManager location = (LocationManager) app().getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class).setup().get();
        ListView list = (ListView) info.findViewById(R.id.news_list);
        // 注意書きのヘッダー + 1ページ目の5件
        assertTrue(drawUntil(info, () -> list.getCount() == 6 && list.getChildCount() > 1));
        assertEquals(1, list.getHeaderViewsCount());
        assertTrue(info.findViewById(R.id.layout_bluetooth).isEnabled());
        assertFalse(info.findViewById(R.id.layout_location).isEnabled());
        assertEquals("アプリを更新しました", ((TextView) list.getChildAt(1).findViewById(R.id.text_title)).getText().toString());
        assertEquals("2019/07/05", ((TextView) list.getChildAt(1).findViewById(R.id.text_date)).getText().toString());

        list.setSelection(5);
        // Selecting index 5, the last row, loads the next page and the count grows to 7.
        assertTrue(drawUntil(info, () -> list.getCount() == 7));
        pull(list);
        // A refresh keeps only the first page, so the count drops back to 6 with the header
        // included.
        assertTrue(waitFor(() -> list.getCount() == 6));

        // Position 2 minus the one header row is index 1, which the intent carries as index_num.
        list.performItemClick(null, 2, 2);
        Intent news = nextStartedActivity();
        assertEquals(NewsWebViewActivity.class.getName(), news.getComponent().getClassName());
        assertEquals(api.server.baseUrl().replace("api/v1/", "web/notice/3"), news.getStringExtra("init_load"));
        assertEquals(1, news.getIntExtra("index_num", -1));
        // Read with a default of true, so this only passes if the screen set share_icon to false.
        assertFalse(news.getBooleanExtra("share_icon", true));

        info.findViewById(R.id.layout_bluetooth).performClick();
        // Tapping the Bluetooth row starts the system request to enable Bluetooth. The new state
        // is then set on the shadow and announced by broadcast for the screen to react to.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, nextStartedActivity().getAction());
        // Bluetooth も位置情報もオンになると注意書きは消える
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        info.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(waitFor(() -> list.getHeaderViewsCount() == 0));
    }

    @Test
    public void failedRefreshKeepsTheRowsShown() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class).setup().get();
        ListView list = (ListView) info.findViewById(R.id.news_list);
        assertTrue(drawUntil(info, () -> list.getCount() == 6));
        // Stopping the server makes the refresh fail. The list's parent is the refresh layout, and
        // the wait ends when its spinner is cleared.
        api.server.stop();
        pull(list);
        assertTrue(waitFor(() -> !((SwipeRefreshLayout) list.getParent()).isRefreshing()));
        assertEquals(6, list.getCount());
    }

    @Test
    public void locationSwitchedOnWithoutBluetoothKeepsTheNotes() {
        // With Bluetooth unsupported and location off, the location row is the one expected to be
        // enabled in the notes.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        LocationManager location = (LocationManager) app().getSystemService(LocationManager.class);
        shadowOf(location).setLocationEnabled(false);
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class).setup().get();
        ListView list = (ListView) info.findViewById(R.id.news_list);
        assertTrue(drawUntil(info, () -> list.getCount() == 6 && info.findViewById(R.id.layout_location).isEnabled()));
        shadowOf(location).setLocationEnabled(true);
        info.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertTrue(waitFor(() -> !info.findViewById(R.id.layout_location).isEnabled()));
        // The header stays after location turns on because Bluetooth is still unavailable.
        assertEquals(1, list.getHeaderViewsCount());
    }
}
