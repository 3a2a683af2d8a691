package ch.corridor5.opm.utilities;

import java.util.Date;

/**
 * Parses ISO 8601 / XML schema date-times such as "2012-05-01T10:00:00Z" or
 * "2012-05-01T10:00:00.250+02:00", by HelperFunctions.convertXSDDate.
 */
public class ISO8601DateParser {

    public Date parse(String dateString) throws InvalidDateException {
        try {
            return HelperFunctions.convertXSDDate(dateString);
        } catch (Exception e) {
            throw new InvalidDateException("Invalid ISO 8601 date: " + dateString);
        }
    }

}
