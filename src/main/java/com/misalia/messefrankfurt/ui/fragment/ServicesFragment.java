/*
 * Lists the fair's configured services and opens a service's link when it is tapped. onCreateView
 * reads the services from the fair configuration, wraps them in a ListContentRecyclerViewAdapter
 * with the service row layout, and registers this fragment as the click listener.
 * onListContentClick opens the URL through MainActivity, tracks the link on success and shows an
 * error toast on failure.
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
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.ListContentRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;

import java.util.ArrayList;

public class ServicesFragment extends AbstractBaseFragment implements
		IListContent.OnClickListener {

	/**
	 * Stays null when the application or its configuration is unavailable; the list is then left
	 * without an adapter and shows nothing.
	 */
	private ArrayList<FairConfiguration.Service> mSerivces;
	private RecyclerView mRecyclerView;
	private ListContentRecyclerViewAdapter mAdapter;

	/**
	 * Creates a new instance of ServicesFragment
	 * 
	 * @return service fragment instance
	 */
	public static ServicesFragment newInstance() {
		ServicesFragment fragment = new ServicesFragment();
		return fragment;
	}

	public ServicesFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The services are re-read from the configuration each time the view is created.
		MesseFrankfurtApp app = getFairApp();
		if (app != null) {
			FairConfiguration configuration = app.getFairConfiguration();
			if (configuration != null) {
				mSerivces = configuration.getServices();
			}
		}

		
		View layout = inflater.inflate(R.layout.fragment_services, container,
				false);

		mRecyclerView = (RecyclerView) layout.findViewById(R.id.servicesList);

		DividerDecoration itemDecoration = new DividerDecoration.Builder(getActivity())
				.setHeight(R.dimen.line_width)
				.setColorResource(R.color.divider)
				.build();
		
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mRecyclerView.addItemDecoration(itemDecoration, 0);
	
		if (mSerivces != null) {
			// The services are copied into a list of IListContent because that is the element type
			// the adapter takes.
			ArrayList<IListContent> content = new ArrayList<IListContent>(mSerivces);
					
			mAdapter = new ListContentRecyclerViewAdapter(app, content,
					this, R.layout.list_item_service);
			mRecyclerView.setAdapter(mAdapter);
		}
		
		return layout;
	}


	/**
	 * Retrieve title for current type of menu item
	 */
	@Override
	public String getTitle(MainActivity activity) {
		return activity.getString(R.string.menu_entry_services);

	}

	@Override
	public int getFragmentType() {
		// Reports this screen as a main-level fragment.
		return TYPE_MAIN;
	}

	@Override
	public void onListContentClick(IListContent content) {
		// Other content types are ignored, and links are opened only when the host is
		// MainActivity. The tracking key is recorded only when openLink reports success.
		if (content instanceof FairConfiguration.Service) {
			FairConfiguration.Service service = (FairConfiguration.Service) content;
			String link = service.getUrl();

			if (getActivity() instanceof MainActivity) {
				boolean result = ((MainActivity) getActivity()).openLink(link,
						service.getTitle());
				if (result) {
					((MainActivity) getActivity()).trackExternalLink(service
							.getTrackingKey());
				} else {
					Toast.makeText(getActivity(),
							getString(R.string.error_message),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Taps that carry a title and value need no handling in this list, so this variant does
	 * nothing.
	 */
	@Override
	public void onListContentClick(String title, String value, IListContent content) {
		
	}
}
