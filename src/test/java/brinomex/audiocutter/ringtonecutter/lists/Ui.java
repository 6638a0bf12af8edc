/*
 * Drives the app's lists the way a user would. A RecyclerView is laid out at a fixed 480-pixel
 * width so its view holders exist, then views in a chosen row are clicked and titles or visible
 * texts are read back. Row popup menus are opened and an entry is picked by its label, and until
 * polls a condition while idling for work done off the main thread. row is the step the other row
 * helpers share, and each tap is followed by TestHost.idle so the caller's next assertion sees the
 * tap's result.
 */
package brinomex.audiocutter.ringtonecutter.lists;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.TestHost;
import brinomex.audiocutter.ringtonecutter.activities.MainActivity;

/** What a user sees and taps in the lists. */
final class Ui {
    /**
     * Clicks the image of the cell at adapter position in the home grid (R.id.recyclerView), so
     * position 2 opens the third tool.
     */
    static void openTool(MainActivity main, int position) {
        RecyclerView grid = main.findViewById(R.id.recyclerView);
        row(grid, position).findViewById(R.id.image).performClick();
        TestHost.idle();
    }

    /** Lays the list out on a phone-sized screen and returns its row views in order. */
    static View row(RecyclerView list, int position) {
        // Measuring and laying out first is what binds view holders; without it
        // findViewHolderForAdapterPosition finds nothing and itemView throws. The exact 3000-pixel
        // height only binds rows that fit, so a position below that height also yields null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // A list with no adapter counts as empty and gives an empty result instead of an
        // exception.
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            // Each title is read through row, which lays the list out again, so the result follows
            // the adapter's current order, such as a sort the caller just applied.
            titles.add(((TextView) row(list, i).findViewById(R.id.song_title)).getText().toString());
        }
        return titles;
    }

    /** Opens the row's item menu and taps the entry with the given title. */
    static void menu(RecyclerView list, int position, String entry) {
        // Taps the row's R.id.popup_menu button. The popup is then taken as the application's
        // latest popup window, so only the most recently opened menu is searched.
        row(list, position).findViewById(R.id.popup_menu).performClick();
        TestHost.idle();
        // Searches the popup content depth-first for its first ListView; each adapter item's
        // toString is compared as its label.
        ListView items = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(entry)) {
                // The first entry whose label equals entry exactly is clicked by position, with no
                // view and id 0, and the method returns at once, so later duplicates are never
                // reached.
                items.performItemClick(null, i, 0);
                TestHost.idle();
                return;
            }
        }
        // No label matched, so a renamed or missing entry fails the test with its name.
        throw new AssertionError("no menu entry " + entry);
    }

    /**
     * Pre-order depth-first search. The view itself is tested first, then each child in index
     * order, so the outermost, earliest match wins; null when nothing of that type is found.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** All texts shown under the view, laid out on a phone-sized screen. */
    static String texts(View view) {
        // Unlike row, the height is AT_MOST 3000 so the view keeps its wrapped height, and layout
        // then uses that measured height.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 480, view.getMeasuredHeight());
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    /**
     * Appends each visible TextView's text and a newline, parents before children. Only the view's
     * own visibility is checked, so a visible TextView inside a hidden parent is still collected.
     */
    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The search filters on a worker thread: idle until the condition holds (at most ~5 s). */
    static void until(BooleanSupplier condition) {
        // At most 500 rounds of idle plus a 10 ms sleep, about 5 s. A condition already true costs
        // nothing, and a timeout ends silently so the caller's next assertion reports it.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            TestHost.idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt is rethrown unchecked so until needs no throws clause.
                throw new RuntimeException(e);
            }
        }
    }
}
