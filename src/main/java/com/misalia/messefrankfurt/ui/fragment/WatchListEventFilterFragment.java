/*
 * Specializes the event filter screen for the event watch list: the filter comes from the data
 * model manager and is cached, applying stores it and goes back one screen, and resetting clears
 * the manager's stored filter.
 */
package com.misalia.messefrankfurt.ui.fragment;

import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.WatchListEventFilter;

/**
 * Fragment to select a filter for the event watch list
 * 
 * 
 */
public class WatchListEventFilterFragment extends EventFilterFragment {

	private WatchListEventFilter mFilter;

	/**
	 * @return a new instance of this fragment
	 */
	public static WatchListEventFilterFragment newInstance() {
		WatchListEventFilterFragment fragment = new WatchListEventFilterFragment();
		return fragment;
	}

	public WatchListEventFilterFragment() {
	}

	@Override
	protected WatchListEventFilter getFilter() {
		// The first call fixes the instance; without a data model manager a fresh default filter
		// is used and never stored.
		if (mFilter == null) {
			DataModelManager dm = getDataModelManager();
			if (dm != null) {
				mFilter = dm.getEventWatchlistFilter();
			} else {
				mFilter = new WatchListEventFilter();
			}
		}
		return mFilter;
	}

	@Override
	protected void onApplyFilter() {
		DataModelManager dm = getDataModelManager();
		if (dm != null) {
			dm.storeEventWatchListFilter();
		}
		// return to parent
		if (getActivity() != null) {
			getActivity().onBackPressed();
		}
	}

	@Override
	protected void resetFilterChanges() {
		DataModelManager dm = getDataModelManager();
		if (dm != null) {
			dm.setEventWatchListFilter(null);
		}
	}
}
