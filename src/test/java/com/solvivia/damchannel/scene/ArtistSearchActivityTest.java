/*
 * Checks that pressing Enter in the artist search field starts the results screen with the typed
 * word in SEARCH_WORD, and that Enter on an empty field starts nothing.
 */
package com.solvivia.damchannel.scene;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.solvivia.damchannel.AppTestSupport;
import com.solvivia.damchannel.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArtistSearchActivityTest {

    @Rule
    public final AppTestSupport api = new AppTestSupport();

    @Test
    public void enterOpensTheResultsForTheWordAndAnEmptyFieldDoesNothing() {
        ArtistSearchActivity activity = Robolectric.buildActivity(ArtistSearchActivity.class).setup().get();
        EditText edit = activity.findViewById(R.id.edit_text);

        pressEnter(edit);
        // getNextStartedActivity gives null when nothing was started, so this shows the empty
        // field was ignored.
        assertNull(shadowOf(activity).getNextStartedActivity());

        edit.setText("星野");
        pressEnter(edit);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("星野", next.getStringExtra("SEARCH_WORD"));
    }

    /**
     * Sends a full down and up pair so the field sees a complete key press, whichever half the
     * screen listens for.
     */
    private static void pressEnter(EditText edit) {
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }
}
