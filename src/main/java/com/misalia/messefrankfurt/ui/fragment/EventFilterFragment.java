/*
 * Filter screen for the event list. On resume it takes the shared event filter from the data model
 * manager and builds the filter rows once. There is one row per distinct program display title,
 * one per event day, then visited, note, photo and, when calendar read permission is granted,
 * appointment rows. Tapping a row flips its state, writes the change into the filter and copies
 * every row's state back from the filter. The footer stores the filter and returns to the event
 * list, while back passes null to the manager's setEventFilter before leaving.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.EventFilter;
import com.misalia.messefrankfurt.model.EventProgram;
import com.misalia.messefrankfurt.model.FilterItem;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.FilterItemRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.ui.decoration.StickyHeaderDecoration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EventFilterFragment extends AbstractBaseFragment
      implements View.OnClickListener, FilterItem.OnClickListener {

   private RecyclerView mFilterRecyclerView;
   /**
    * Filter rows, built once by setUpFilterList; null means the list has not been built yet.
    */
   private List<FilterItem> mEventFilters;
   private FilterItemRecyclerViewAdapter mFilterAdapter;
   private LinearLayout mButtonLayout;
   private TextView mFilterButton;
   /**
    * Cached filter: onResume replaces it on every resume, and getFilter fills it lazily when it is
    * null.
    */
   private EventFilter mFilter;

   public static EventFilterFragment newInstance() {
      return new EventFilterFragment();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      final View view = inflater.inflate(R.layout.fragment_event_filter, container, false);

      mFilterRecyclerView = (RecyclerView) view.findViewById(R.id.filterList);
      // The divider is only added while the fragment has a context.
      if (getContext() != null) {
         mFilterRecyclerView.addItemDecoration(new DividerDecoration.Builder(getContext())
               .setColorResource(R.color.divider)
               .build());
      }

      mButtonLayout = (LinearLayout) view.findViewById(R.id.footerLayout);
      // The listener sits on the whole footer layout, and onClick matches this layout's id, so
      // taps anywhere in the footer apply the filter.
      mButtonLayout.setOnClickListener(this);
      mFilterButton = (TextView) view.findViewById(R.id.filterApplyButton);
      mFilterButton.setBackgroundColor(getHighlightColor());
      return view;
   }

   @Override
   public void onResume() {
      super.onResume();

      final DataModelManager dataModelManager = MesseFrankfurtApp.getDataModelManager(getActivity());
      // This can store null when no manager exists, which lets getFilter fall back to an empty
      // filter.
      mFilter = (dataModelManager != null) ? dataModelManager.getEventFilter() : null;
      updateFilterList();
   }

   private void updateFilterList() {
      final EventFilter filter = getFilter();

      // The rows are built only on the first call; later calls just re-sync checked states from
      // the filter.
      setUpFilterList();

      for (FilterItem item : mEventFilters) {
         int filterType = item.getFilterType();
         // A program or day row counts as checked when either its program id or its date is
         // checked in the filter.
         if (filterType == 7 || filterType == 8) {
            // Filter aktiv, wenn manuell gesetzt oder wenn Datum ausgewählt
            item.setChecked(filter.isProgramChecked(item.getId()) || filter.isDayChecked(item.getDate()));

         } else if (filterType == 16) {
            item.setChecked(filter.isVisited());

         } else if (filterType == 17) {
            item.setChecked(filter.isNote());

         } else if (filterType == 18) {
            item.setChecked(filter.isPhoto());

         } else if (filterType == 19) {
            item.setChecked(filter.isAppointment());
         }
      }

      // Listeneinträge auf Zustand anpassen
      if (mFilterAdapter != null) {
         // Redraws the rows so the new checked states become visible.
         mFilterAdapter.notifyDataSetChanged();
      }
   }

   private void setUpFilterList() {
      // This guard keeps the same row objects and adapter across later resumes and clicks.
      if (mEventFilters != null) return;
      mEventFilters = new ArrayList<>();

      final DataModelManager dataModelManager = getDataModelManager();
      final List<Date> days = (dataModelManager != null) ? dataModelManager.getEventDays(null, null) : null;
      final List<EventProgram> programs =  (dataModelManager != null) ? dataModelManager.getEventProgramList() : null;

      // Aktionen
      if (programs != null && programs.size() > 1) {
         final List<String> displayTitles = new ArrayList<>();
         // Categories --> Filter (Mehrfachauswahl)
         for (EventProgram eventProgram : programs) {
            if (!displayTitles.contains(eventProgram.getDisplayTitle())) {
               mEventFilters.add(new FilterItem(eventProgram.getDisplayTitle(),
                     2, 7, eventProgram.getId()));
               displayTitles.add(eventProgram.getDisplayTitle());
            }
         }
      }

      // Zeit --> Filter (Mehrfachauswahl)
      if (days != null && days.size() >= 1) {
         for (Date date : days) {
            final String name = EventFilter.formatDay(date, Locale.getDefault());
            mEventFilters.add(new FilterItem(name, 2, 8, date));
         }
      }

      final EventFilter filter = getFilter();

      // Meine Events --> Filter
      FilterItem favouritesItem = new FilterItem(getString(R.string.common_action_visited),
            2, 16);
      // This row is not given an initial state here; updateFilterList sets it right after the
      // build.
      mEventFilters.add(favouritesItem);

      FilterItem notesItem = new FilterItem(getString(R.string.common_action_note),
            2, 17);
      notesItem.setChecked(filter.isNote());
      mEventFilters.add(notesItem);

      FilterItem photoItem = new FilterItem(getString(R.string.common_action_photo),
            2, 18);
      photoItem.setChecked(filter.isPhoto());
      mEventFilters.add(photoItem);

      // Without calendar read permission no type 19 row exists, so the appointment flag cannot be
      // changed from this screen.
      if (checkPermission(Manifest.permission.READ_CALENDAR)) {
         FilterItem appointmentItem = new FilterItem(getString(R.string.common_action_appointment),
               2, 19);
         appointmentItem.setChecked(filter.isAppointment());
         mEventFilters.add(appointmentItem);
      }


      mFilterAdapter = new FilterItemRecyclerViewAdapter(getFairApp(), mEventFilters,
            this, R.layout.list_item_filter, getHighlightColor());
      // The adapter receives this fragment as its row click listener, so row taps arrive in
      // onFilterItemClick.
      mFilterRecyclerView.setAdapter(mFilterAdapter);

      // Kategorie-Überschriften anzeigen
      final StickyHeaderDecoration mSectionItemDecoration = new StickyHeaderDecoration(mFilterAdapter);
      // The header decoration is inserted at index 1, after the divider decoration that
      // onCreateView adds first.
      mFilterRecyclerView.addItemDecoration(mSectionItemDecoration, 1);

   }

   /**
    * Aktuellen Filterzustand holen.
    *
    * @return Event-Filter
    */
   protected EventFilter getFilter() {
      // The filter is created lazily, so this method also works before onResume has run.
      if (mFilter == null) {
         final DataModelManager dataModelManager = getDataModelManager();
         if (dataModelManager != null) {
            mFilter = dataModelManager.getEventFilter();
         } else {
            // Ohne DataModelManager leeren Filter verwenden
            mFilter = new EventFilter();
         }
      }
      return mFilter;
   }

   /**
    * Temporären Filter löschen.
    */
   protected void resetFilterChanges() {
      final DataModelManager dataModelManager = getDataModelManager();
      if (dataModelManager != null) {
         // Passing null discards the unsaved filter edits held by the manager.
         dataModelManager.setEventFilter(null);
      }
   }

   @Override
   public void onClick(View view) {
      if (view.getId() == R.id.footerLayout) {
         onApplyFilter();
      }
   }

   /**
    * Übernimmt Ergebnis der Auswahl.
    */
   protected void onApplyFilter() {
      final DataModelManager dataModelManager = getDataModelManager();
      if (dataModelManager != null) {
         // The filter is stored before popping, so the event list that follows sees it.
         dataModelManager.storeEventFilter();
      }

      popToFragment(EventListFragment.class);
   }

   @Override
   public boolean onBackPressed() {
      // Temporäre Änderungen löschen
      resetFilterChanges();
      // Edits are dropped first, then normal back handling runs.
      return super.onBackPressed();
   }

   @Override
   public int getFragmentType() {
      return TYPE_MODAL;
   }

   @Override
   public String getTitle(MainActivity mainActivity) {
      return mainActivity.getString(R.string.event_filter_title);
   }

   @Override
   public void onFilterItemClick(FilterItem item) {
      if (item == null) return;

      // Status invertieren und benachrichtigen
      final boolean checked = !item.isChecked();
      item.setChecked(checked);

      final int filterType = item.getFilterType();
      final EventFilter filter = getFilter();
      if (filterType == 7) {
         filter.setProgramChecked(item.getId(), checked);

      } else if (filterType == 8) {
         filter.setDayChecked(item.getDate(), checked);

      } else if (filterType == 16) {
         // Flag rows toggle the filter's own current flag instead of using checked. Both agree
         // because updateFilterList copies the filter's flags into these rows. The row name is
         // passed along with the flag.
         filter.setVisited(!filter.isVisited(), item.getName());

      } else if (filterType == 17) {
         filter.setNote(!filter.isNote(), item.getName());

      } else if (filterType == 18) {
         filter.setPhoto(!filter.isPhoto(), item.getName());

      } else if (filterType == 19) {
         filter.setAppointment(!filter.isAppointment(), item.getName());
      }

      // All rows are re-synced from the filter. For example, a program row stays checked after
      // being unticked if its date is also checked in the filter.
      updateFilterList();
   }
}
