package com.jallefen;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches each player twice as Android does, serves the playlist intents and prints
 * the track titles its list shows. The first start saves the playlist; the second loads it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerStartTest {
    @Test
    public void start() {
        List<Class<? extends Activity>> players =
                Arrays.asList(Audioplayer_1605943984_ae0248f97e.class, Audioplayer_1605943986_792770de3f.class);
        for (Class<? extends Activity> player : players) {
            for (String run : new String[] {"first", "second"}) {
                List<String> titles = PlayerActivityTestBase.titles(PlayerActivityTestBase.start(player));
                System.out.println(player.getSimpleName() + ", " + run + " start: " + String.join(", ", titles));
                assertEquals(Arrays.asList("Morning", "River", "Evening"), titles);
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(LoadStatus.FRESH, Audioplayer_1605943984_ae0248f97e_PlaylistManager.readStatus(app));
        assertEquals(LoadStatus.FRESH, Audioplayer_1605943986_792770de3f_PlaylistManager.getStatus(app));
    }
}
