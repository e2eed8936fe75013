/*
 * Shows the fair's specials as a divided vertical list and opens a special's link on tap.
 * onCreateView builds the list, adds the divider and, only when the data model manager has
 * specials, creates the adapter with this fragment as its click listener. onListContentClick then
 * receives the tapped item and opens its link, showing a toast if that fails.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.Special;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.ListContentRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Lists the specials of the fair. A tap opens the special's link.
 */
public class SpecialsFragment extends AbstractBaseFragment implements IListContent.OnClickListener {

    private RecyclerView mRecyclerView;
    private ListContentRecyclerViewAdapter mAdapter;

    public static SpecialsFragment newInstance() {
        SpecialsFragment fragment = new SpecialsFragment();
        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to re-create the fragment.
     */
    public SpecialsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_specials, container, false);

        mRecyclerView = (RecyclerView) layout.findViewById(R.id.specialsList);

        // Divider with the line_width height and the divider color, and no side inset, since no
        // padding is set.
        DividerDecoration itemDecoration = new DividerDecoration.Builder(getActivity())
                .setHeight(R.dimen.line_width)
                .setColorResource(R.color.divider)
                .build();

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Index 0 puts this decoration first, so it is drawn before any decoration added later.
        mRecyclerView.addItemDecoration(itemDecoration, 0);

        // Without the data model no adapter is set, so the list stays empty.
        DataModelManager manager = getDataModelManager();
        // A null manager is treated the same as having no specials.
        LinkedHashMap<String, Special> specials = manager != null ? manager.getSpecials() : null;
        if (specials != null) {
            // Values of a LinkedHashMap come in insertion order, so rows keep the order in which
            // the data model stored the specials.
            ArrayList<IListContent> content = new ArrayList<IListContent>(specials.values());
            mAdapter = new ListContentRecyclerViewAdapter(getFairApp(), content, this, R.layout.list_item_special);
            mRecyclerView.setAdapter(mAdapter);
        }

        return layout;
    }

    @Override
    public String getTitle(MainActivity mainActivity) {
        // Without a fair configuration the title is null.
        FairConfiguration conf = mainActivity.getFairConfiguration();
        if (conf != null) {
            return conf.getTitle("specials");
        }
        return null;
    }

    @Override
    public void onListContentClick(IListContent content) {
        // A special without a link, or with one that nothing can open, shows an error toast.
        if (content instanceof Special) {
            Special special = (Special) content;
            // A false result from openLink means the link was not opened, and only then the toast
            // appears.
            if (!openLink(special.getLink(), special.getName())) {
                // The message is filled with the "load" action text and the special's name.
                Toast.makeText(getActivity(), getString(R.string.error_message, getString(R.string.action_load), special.getName()), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * This overload is not used for specials, so it does nothing.
     */
    @Override
    public void onListContentClick(String title, String value, IListContent content) {
    }
}
