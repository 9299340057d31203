/*
 * Checks MarkerBitmapFactory.initials: it trims the name, upper-cases the first letters of the
 * first and last words, and returns an empty string for null or blank input.
 */
package markers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Without a photo the marker shows the initials of the name. */
public class MarkerBitmapFactoryTest {

    @Test
    public void initialsAreFirstAndLastWordUpperCase() {
        assertEquals("JP", MarkerBitmapFactory.initials("  juan carlos Pérez "));
        assertEquals("A", MarkerBitmapFactory.initials("Ana"));
        assertEquals("", MarkerBitmapFactory.initials(null));
        assertEquals("", MarkerBitmapFactory.initials(" "));
    }
}
