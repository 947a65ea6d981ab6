package unnamed;

import java.util.Calendar;

public final class CalendarReader {

    /**
     * standard calendar
     */
    private Calendar calendar = null;

    /**
     * constructor, initialising the calendar
     */
    public CalendarReader() {
        // The calendar is captured once, so later reads return the time of construction, not the
        // current time.
        this.calendar = Calendar.getInstance();
    }

    /**
     * reads a field of the calendar
     *
     * @param calendarField the Calendar field to read
     * @return the value of the field
     */
    public final int getCalendarField(int calendarField) {
        // calendarField must be a valid Calendar field constant. Calendar.get throws on an invalid
        // one.
        int value = this.calendar.get(calendarField);
        return value;
    }
}
