// Stand-in for the ad SDK's VAST TrackingEvents entity: the Tracking elements of a creative.
package com.ixridor.sdk.entities.vast;

import java.util.ArrayList;

public class VASTTrackingEvents {

    private final ArrayList<VASTTracking> events;

    public VASTTrackingEvents(ArrayList<VASTTracking> events) {
        this.events = events;
    }

    public ArrayList<VASTTracking> getEvents() {
        return events;
    }

    public static class VASTTracking {

        public static enum OffsetType {
            TIME(1), PERCENT(2);

            private final int value;

            OffsetType(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }

        private final String event;
        private final String offset;
        private final String text;

        /**
         * @param offset "HH:MM:SS(.mmm)" or "n%", for progress events
         */
        public VASTTracking(String event, String offset, String text) {
            this.event = event;
            this.offset = offset;
            this.text = text;
        }

        public String getEvent() {
            return event;
        }

        public String getOffset() {
            return offset;
        }

        public String getText() {
            return text;
        }

        /**
         * Null when the offset is missing or in neither form.
         */
        public OffsetType identifyOffsetType() {
            if (offset == null) {
                return null;
            }
            if (offset.matches("\\d+%")) {
                return OffsetType.PERCENT;
            }
            if (offset.matches("\\d+:\\d{2}:\\d{2}(\\.\\d+)?")) {
                return OffsetType.TIME;
            }
            return null;
        }

        /**
         * Whole seconds; "00:01:05.500" gives 65.
         */
        public long getOffsetAsTime() {
            String[] parts = offset.split(":");
            return Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60 + (long) Double.parseDouble(parts[2]);
        }

        public long getOffsetAsPercent() {
            return Long.parseLong(offset.substring(0, offset.length() - 1));
        }
    }
}
