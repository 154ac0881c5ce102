/*
 * Tests the top menu header buttons. Search starts the artist search screen, and the menu button
 * opens the other screen, which shows the build's version name. Each of that screen's four rows is
 * then clicked in turn. Each must start the web screen with the page URL and header text taken
 * from the parallel arrays at the same index.
 */
package com.solvivia.damchannel.scene;

import android.content.Intent;
import android.widget.TextView;

import com.solvivia.damchannel.AppTestSupport;
import com.solvivia.damchannel.BuildConfig;
import com.solvivia.damchannel.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.solvivia.damchannel.AppTestSupport.nextStartedActivity;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class OtherSceneActivityTest {

    @Rule
    public final AppTestSupport api = new AppTestSupport();

    @Test
    public void headerOpensOtherMenuWhosePagesOpenInWebViewAndSearch() throws Exception {
        TopMenuActivity top = Robolectric.buildActivity(TopMenuActivity.class).setup().get();
        top.findViewById(R.id.layout_btn_search).performClick();
        assertEquals(ArtistSearchActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        top.findViewById(R.id.layout_btn_menu).performClick();
        OtherSceneActivity other = (OtherSceneActivity) AppTestSupport.launch(nextStartedActivity());
        assertEquals(BuildConfig.VERSION_NAME, ((TextView) other.findViewById(R.id.version_info)).getText().toString());

        // The three arrays are read by the same index, so they must keep the same length and
        // order.
        int[] rows = {R.id.btn_faq, R.id.btn_usage_policy, R.id.btn_license, R.id.btn_privacy};
        String[] pages = {"faq", "terms_of_service", "licence", "privacy_policy"};
        String[] headers = {"よくある質問", "利用規約", "ライセンス情報", "プライバシーポリシー"};
        for (int i = 0; i < rows.length; i++) {
            other.findViewById(rows[i]).performClick();
            Intent web = nextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
            // These pages use a fixed host rather than the rule's test server, so only the URL
            // string is checked.
            assertEquals("https://api.karaoke-app.example/pages/" + pages[i], web.getStringExtra("URL"));
            assertEquals(headers[i], web.getStringExtra("HeaderText"));
        }
    }
}
