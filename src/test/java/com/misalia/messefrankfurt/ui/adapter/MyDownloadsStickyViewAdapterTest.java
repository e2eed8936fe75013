/*
 * Checks the downloads adapter with the downloads and videos of two sample exhibitors, sectioned
 * by exhibitor name. A tap opens an entry until edit mode starts; from then on taps toggle check
 * boxes. checkAll sets or clears every row, removeItem drops an entry from the caller's list, and
 * leaving edit mode clears the checks. The list is shown through the list test's show helper, and
 * rows are read again after idling because each change rebinds them.
 */
package com.misalia.messefrankfurt.ui.adapter;

import static com.misalia.messefrankfurt.model.SampleData.byId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.model.Exhibitor;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.SampleData;
import com.misalia.messefrankfurt.ui.decoration.StickyHeaderDecoration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** My downloads: the edit mode's check boxes, check all, and the removal of deleted items. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class MyDownloadsStickyViewAdapterTest
{
    private final SampleData.Clicks mOpened = new SampleData.Clicks();

    /**
     * Idles the main looper first, so rows rebound after a click or a mode change are laid out
     * before the lookup; otherwise their old view state would be read.
     */
    private static View row(RecyclerView list, int position)
    {
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void editModeChecksTappedRowsAndRemovedItemsLeave() throws Exception
    {
        List<Exhibitor> exhibitors = SampleData.exhibitors();
        List<IListContent> items = new ArrayList<>();
        for (Exhibitor exhibitor : Arrays.asList(byId(exhibitors, "ex-quillbrook"), byId(exhibitors, "ex-lumivane")))
        {
            List<IListContent> saved = new ArrayList<>(exhibitor.getDownloads());
            saved.addAll(exhibitor.getVideos());
            for (IListContent item : saved)
            {
                // Using the exhibitor's name as the section groups each exhibitor's entries under
                // one header.
                item.setSection(exhibitor.getName());
                items.add(item);
            }
        }
        MyDownloadsStickyViewAdapter adapter = new MyDownloadsStickyViewAdapter(SampleData.app(), items, mOpened,
                R.layout.list_item_download, Color.RED);
        adapter.setSectionsEnabled(true, false);
        RecyclerView list = ListContentStickyViewAdapterTest.show(adapter, new StickyHeaderDecoration(adapter));
        // Four rows in all, with header space at position 3 marking where the second exhibitor's
        // section starts.
        assertEquals(4, adapter.getItemCount());
        assertTrue(ListContentStickyViewAdapterTest.headerSpace(list, 3) > 0);

        // Kept now, because removing the first entry later shifts this one to position 0.
        IListContent spun = items.get(1);
        // a tap opens the item until the edit mode starts
        row(list, 1).performClick();
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.checkboxLayout).getVisibility());
        adapter.showCheckBoxes(true);
        // Row 0 is tapped twice, so it ends unchecked; rows 3 and 1 stay checked, and none of
        // these taps opens anything.
        row(list, 0).performClick();
        row(list, 3).performClick();
        row(list, 1).performClick();
        row(list, 0).performClick();
        assertEquals(Arrays.asList(items.get(1)), mOpened);
        // Checked items come back in list order, items 1 then 3, even though row 3 was tapped
        // first.
        assertEquals(Arrays.asList(items.get(1), items.get(3)), adapter.getCheckedItems());
        assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.checkboxLayout).getVisibility());
        assertTrue(((CheckBox) row(list, 3).findViewById(R.id.checkbox)).isChecked());

        adapter.checkAll(true);
        assertEquals(items, adapter.getCheckedItems());
        IListContent catalogue = items.get(0);
        // Removes by id from the caller's list, and the three entries left stay checked.
        adapter.removeItem(catalogue.getId());
        assertEquals(3, items.size());
        assertEquals(items, adapter.getCheckedItems());
        assertEquals(3, adapter.getItemCount());
        adapter.checkAll(false);
        assertEquals(Collections.emptyList(), adapter.getCheckedItems());
        adapter.checkAll(true);
        adapter.showCheckBoxes(false);
        // Leaving edit mode clears all checks, even right after checkAll(true).
        assertEquals(Collections.emptyList(), adapter.getCheckedItems());
        row(list, 0).performClick();
        // Row 0 now holds the entry kept as spun, and outside edit mode a tap opens it a second
        // time.
        assertEquals(Arrays.asList(spun, spun), mOpened);
    }
}
