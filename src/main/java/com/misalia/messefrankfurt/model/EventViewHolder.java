package com.misalia.messefrankfurt.model;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.misalia.messefrankfurt.R;

/**
 * List row of an event: the day and time span on the left, the program above the title. The day
 * and the program are left out when the list is already sorted by them.
 */
public class EventViewHolder extends ListItemViewHolder {

    private final TextView mDayView;
    private final TextView mTimeView;
    private final TextView mProgramView;

    private final boolean mShowDay;
    private final boolean mShowProgram;

    public EventViewHolder(View view, int highlightColor, boolean showDay, boolean showProgram) {
        super(view, highlightColor);
        mDayView = (TextView) view.findViewById(R.id.day);
        mTimeView = (TextView) view.findViewById(R.id.time);
        mProgramView = (TextView) view.findViewById(R.id.program);
        mShowDay = showDay;
        mShowProgram = showProgram;
    }

    @Override
    public void bindToItem(IListContent item, int viewType, IListContent.OnClickListener listener, boolean showFavorite, String adLabelText, int adLabelTextColor, int adLabelBackgroundColor) {
        super.bindToItem(item, viewType, listener, showFavorite, adLabelText, adLabelTextColor, adLabelBackgroundColor);
        // Wrapped entries are bound with the event they wrap.
        IListContent content = (item != null) ? item.getItem() : null;
        if (content instanceof Event) {
            Event event = (Event) content;
            bindSchedule(event.getStartDay(), event.getStartTime(), event.getEndTime(), event.getProgram());
        }
    }

    /**
     * Fills the day, time and program views; an empty or hidden value collapses its view. The time
     * reads "10:00 - 11:00", or only the start time when there is no end.
     */
    protected void bindSchedule(String day, String startTime, String endTime, String program) {
        String time = startTime;
        if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
            time = startTime + " - " + endTime;
        }
        setText(mDayView, mShowDay ? day : null);
        setText(mTimeView, time);
        setText(mProgramView, mShowProgram ? program : null);
    }

    private void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }
}
