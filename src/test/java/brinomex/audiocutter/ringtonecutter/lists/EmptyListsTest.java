/*
 * Starts with an empty media store and opens tools 0, 2 and 5 in turn, going back home between
 * them. The first two must show the no_result text in list_empty, and tool 5 must show nomedia.
 */
package brinomex.audiocutter.ringtonecutter.lists;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.TestHost;
import brinomex.audiocutter.ringtonecutter.activities.MainActivity;

/** An empty media store shows each list's empty text. */
@RunWith(RobolectricTestRunner.class)
public class EmptyListsTest {
    private static void assertEmptyText(View screen, int text) {
        // Looked up inside the container each time, so the view found belongs to the fragment
        // shown at that moment.
        TextView empty = screen.findViewById(R.id.list_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(screen.getResources().getString(text), empty.getText().toString());
    }

    @Test
    public void eachListShowsItsEmptyText() {
        TestHost.host();
        MainActivity main = TestHost.startMain();
        // The same container view serves every tool, since each tool's fragment is swapped into
        // it.
        View screen = main.findViewById(R.id.fragment_container);
        Ui.openTool(main, 0);
        assertEmptyText(screen, R.string.no_result);
        main.onBackPressed();
        TestHost.idle();
        Ui.openTool(main, 2);
        assertEmptyText(screen, R.string.no_result);
        main.onBackPressed();
        TestHost.idle();
        Ui.openTool(main, 5);
        assertEmptyText(screen, R.string.nomedia);
    }
}
