/*
 * Shows appointments in a RecyclerView, one row per appointment with its time span and location,
 * and reports a tap by that appointment's event id. The list is kept by reference and read again
 * on every bind. A null list counts as zero rows. Each row is inflated as a LinearLayout, and the
 * holder looks up its date and location views once when it is created.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.model.Appointment;
import com.misalia.messefrankfurt.utils.CalendarUtils;

import java.util.List;

public class AppointmentAdapter extends RecyclerView.Adapter<AppointmentAdapter.ViewHolder> {

    /**
     * Assigned straight from the constructor and never replaced here; may be null, which
     * getItemCount turns into an empty list.
     */
    private List<Appointment> mAppointments;

    private OnAppointmentClickListener mListener;

    public AppointmentAdapter(List<Appointment> appointments, OnAppointmentClickListener listener) {
        mAppointments = appointments;
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The cast requires the root of list_item_appointment to be a LinearLayout, since
        // ViewHolder takes one; any other root throws ClassCastException here.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_appointment, parent, false);
        return new ViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Appointment appointment = mAppointments.get(position);
        // CalendarUtils formats start, end and time zone together into the single text of the date
        // view.
        holder.date.setText(CalendarUtils.getCompleteTime(appointment.getStartTime(), appointment.getEndTime(), appointment.getTimeZone()));
        holder.location.setText(appointment.getLocation());
        // The lambda captures this position's appointment, so a tap reports the event id the row
        // was bound with; mListener must be non-null or the tap throws.
        holder.itemView.setOnClickListener(view -> mListener.onAppointmentClick(appointment.getEventId()));
    }

    @Override
    public int getItemCount() {
        if (mAppointments != null) {
            return mAppointments.size();
        }
        return 0;
    }

    public interface OnAppointmentClickListener {
        void onAppointmentClick(long eventId);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        final TextView date;
        final TextView location;

        ViewHolder(LinearLayout ll) {
            super(ll);
            date = ll.findViewById(R.id.date);
            location = ll.findViewById(R.id.location);
        }
    }
}
