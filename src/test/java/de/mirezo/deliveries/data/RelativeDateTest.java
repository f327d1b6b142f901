/*
 * Checks the label RelativeDate.create gives for moments one day and fourteen days after now, with
 * true as its second argument.
 */
package de.mirezo.deliveries.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RelativeDateTest {

    /**
     * One day in milliseconds, 86,400,000; the long factor keeps 14 * DAY in long arithmetic.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void textForTomorrowAndTwoWeeksAhead() {
        assertEquals("Tomorrow", RelativeDate.create(new Date(System.currentTimeMillis() + DAY), true).getText());
        assertEquals("2 Weeks", RelativeDate.create(new Date(System.currentTimeMillis() + 14 * DAY), true).getText());
    }
}
