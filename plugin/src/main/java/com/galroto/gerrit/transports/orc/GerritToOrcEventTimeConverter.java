package com.galroto.gerrit.transports.orc;

import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.function.Function;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Both the Function (event time) and the Provider (current time) print UTC with
 * ISODateTimeFormat.dateTime(), which includes milliseconds and the offset.
 */
@Singleton
public class GerritToOrcEventTimeConverter implements Function<Long, String>, Provider<String> {

    /**
     * Transforms Gerrit event time given in epoch seconds to a UTC string in
     * ISO 8601 (RFC3339 compatible) format.
     *
     * @param eventTime time in gerrit format (seconds)
     * @return string specified in RFC3339 format
     */
    @Override
    public String apply(Long eventTime) {
        /*
          add the millisecond part of the current time, as the event time has only second precision
         */
        final long millis = System.currentTimeMillis() % 1000;
        // For example, eventTime 100 with the clock at ...457 ms gives 100457 ms. The seconds part
        // therefore always matches the event.
        final DateTime utcEventTime = new DateTime(convertToMillis(eventTime) + millis)
            .toDateTime(DateTimeZone.UTC);
        return ISODateTimeFormat.dateTime().print(utcEventTime);
    }

    /**
     * Transformation method from gerrit time to millis as in {@link java.util.Date} constructor
     * @param eventTime time in gerrit format (seconds)
     * @return time in milliseconds
     */
    public static long convertToMillis(Long eventTime) {
        // The value is unboxed to long before multiplying, so 100 gives 100000. A null argument
        // throws NullPointerException.
        return eventTime * 1000L;
    }

    /**
     * Returns current UTC time as ISO 8601 string
     *
     * @return current date-time
     */
    @Override
    public String get() {
        final DateTime utcEventTime = DateTime.now().toDateTime(DateTimeZone.UTC);
        return ISODateTimeFormat.dateTime().print(utcEventTime);
    }
}
