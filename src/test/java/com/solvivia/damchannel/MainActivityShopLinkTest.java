package com.solvivia.damchannel;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.solvivia.damchannel.data.RefineData;
import com.solvivia.damchannel.scene.ShopSearchActivity;
import com.solvivia.damchannel.utility.Pref;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.solvivia.damchannel.AppTestSupport.app;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityShopLinkTest {

    @Rule
    public final AppTestSupport api = new AppTestSupport();

    @After
    public void tearDown() {
        // RefineData keeps these flags in static state, so they are reset to stop the next test
        // from inheriting ld and dt.
        RefineData.setLD(false);
        RefineData.setDT(false);
    }

    @Test
    public void theShopLinkOpensTheShopSearchWithItsRefineFlags() throws Exception {
        // 2回目以降の起動 (チュートリアルは済み)
        Pref.putBoolean(app(), "key_first_launch", false).commit();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("damchannel://shop?filter0=1&filter1=6"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolution uses the manifest's intent filters, so this fails if MainActivity stops
        // accepting the browsable VIEW link.
        ResolveInfo target = app().getPackageManager().resolveActivity(link, 0);
        assertEquals(MainActivity.class.getName(), target.activityInfo.name);

        // launch needs an explicit component, so the resolved class name is set on the same
        // intent.
        AppTestSupport.launch(link.setClassName(app(), target.activityInfo.name));

        Intent next = AppTestSupport.nextStartedActivity();
        assertEquals(ShopSearchActivity.class.getName(), next.getComponent().getClassName());
        // filter の値 1 は LD、6 は DT
        assertEquals("ld,dt", RefineData.getRefineFilter());
    }
}
