package com.misalia.messefrankfurt.ui.adapter;

import android.view.View;
import android.widget.CheckBox;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.ListItemViewHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Sticky-header list of saved downloads and videos with an edit mode: every row then shows a
 * check box, and a tap on the row toggles it instead of opening the item.
 */
public class MyDownloadsStickyViewAdapter extends ListContentStickyViewAdapter<IListContent> {

    private final Set<IListContent> mCheckedItems = new HashSet<>();

    private boolean mShowCheckBoxes;

    public MyDownloadsStickyViewAdapter(MesseFrankfurtApp app, List<IListContent> list, IListContent.OnClickListener listener, int layout, int color) {
        super(app, list, listener, layout, color);
    }

    /**
     * Leaving the edit mode unchecks every row.
     */
    public void showCheckBoxes(boolean show) {
        mShowCheckBoxes = show;
        if (!show) {
            mCheckedItems.clear();
        }
        notifyDataSetChanged();
    }

    public void checkAll(boolean checked) {
        mCheckedItems.clear();
        if (checked && mList != null) {
            mCheckedItems.addAll(mList);
        }
        notifyDataSetChanged();
    }

    /**
     * The checked items in list order.
     */
    public ArrayList<IListContent> getCheckedItems() {
        ArrayList<IListContent> checked = new ArrayList<>();
        if (mList != null) {
            for (IListContent item : mList) {
                if (mCheckedItems.contains(item)) {
                    checked.add(item);
                }
            }
        }
        return checked;
    }

    /**
     * Removes the items with the given id from the list.
     */
    public void removeItem(String id) {
        if (mList != null && id != null) {
            for (Iterator<IListContent> iterator = mList.iterator(); iterator.hasNext(); ) {
                IListContent item = iterator.next();
                if (item != null && id.equals(item.getId())) {
                    iterator.remove();
                    mCheckedItems.remove(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    protected void onBindViewHolder(final ListItemViewHolder holder, int position, final IListContent item) {
        super.onBindViewHolder(holder, position, item);

        View checkBoxLayout = holder.mView.findViewById(R.id.checkboxLayout);
        CheckBox checkBox = holder.mView.findViewById(R.id.checkbox);
        if (item == null || checkBoxLayout == null || checkBox == null) {
            return;
        }

        checkBoxLayout.setVisibility(mShowCheckBoxes ? View.VISIBLE : View.GONE);
        checkBox.setChecked(mCheckedItems.contains(item));
        // Taps on the box go to the row.
        checkBox.setClickable(false);
        if (mShowCheckBoxes) {
            holder.mView.setOnClickListener(v -> {
                if (!mCheckedItems.remove(item)) {
                    mCheckedItems.add(item);
                }
                notifyItemChanged(holder.getAdapterPosition());
            });
        }
    }
}
