/*
 * Checks the order SiteRoutes hands out hosts. After begin, next wraps round past the begun host,
 * skips it, and ends with null. switched turns true after the first next.
 */
package com.nornerix.cinema;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public final class SiteRoutesTest {
    @Test
    public void nextWrapsRoundFromTheBegunHostAndSkipsIt() {
        SiteRoutes routes = new SiteRoutes();
        routes.begin("cinema3.example");
        assertFalse(routes.switched());
        assertEquals("cinema.example", routes.next());
        assertTrue(routes.switched());
        assertEquals("cinema2.example", routes.next());
        assertNull(routes.next());
        // Calling begin again resets switched.
        routes.begin("cinema2.example");
        assertFalse(routes.switched());
        assertEquals("cinema3.example", routes.next());
    }
}
