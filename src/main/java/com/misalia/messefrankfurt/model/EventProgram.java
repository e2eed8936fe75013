/*
 * Pairs a program name with a sort position so programs can be listed in order. compareTo orders
 * by position, then by name. The constructor takes the position as a long and narrows it to an
 * int, and the name also serves as the id and display title.
 */
package com.misalia.messefrankfurt.model;

import com.misalia.messefrankfurt.utils.SortUtils;

public class EventProgram extends AbstractBaseModel implements Comparable<EventProgram> {

    public final static String TAG = "EventProgram";

    private String program;
    private int pos;

    public EventProgram(String program, long pos) {
        this.program = program;
        // The cast keeps only the low 32 bits, so a position outside the int range changes value.
        this.pos = (int) pos;
    }

    public String getId() {
        return program;
    }

    @Override
    public String getDisplayTitle() {
        return program;
    }

    @Override
    public String getContentType() {
        return TAG;
    }

    @Override
    public int compareTo(EventProgram another) {
        int ret = SortUtils.compareInt(pos, another.pos);
        if (ret == 0) {
            ret = SortUtils.compareText(program, another.program);
        }
        return ret;
    }
}
