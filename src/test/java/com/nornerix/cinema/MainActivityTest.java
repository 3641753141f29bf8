package com.nornerix.cinema;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.nornerix.cinema.CinemaScreen.HOME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
    @Test
    public void startOpensTheHomePageWithTheAppMarkers() {
        CinemaScreen screen = CinemaScreen.start();
        assertEquals(HOME, screen.loaded());
        assertEquals("正在開啟 161 AV…", screen.message());
        assertFalse(screen.button("重新載入").isShown());
        assertTrue(screen.webView().getSettings().getUserAgentString().endsWith(
                " NightCinemaApp/1.0.19 NightCinemaLivePoster/1 NightCinemaPosterGallery/3"));
    }
}
