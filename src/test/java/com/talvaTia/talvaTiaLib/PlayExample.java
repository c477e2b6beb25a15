/*
 * Runs a manual demo under Robolectric that creates the activity and copies the file named by the
 * audio system property into the activity's files folder. It then creates, loads and starts that
 * sound through TalvaTiaHTML5MediaPlayer, advances the main looper one second, and prints the id,
 * paused flag and time before and after pausing.
 */
package com.talvaTia.talvaTiaLib;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
* The start: plays the file named by -Daudio=PATH as the page's runtime would.
*/
@RunWith(RobolectricTestRunner.class)
public class PlayExample {

    @Test
    public void play() throws Exception {
        // setup() runs the activity through onCreate, so appDir is available before the player is
        // made.
        TalvaTiaActivity activity = Robolectric.buildActivity(TalvaTiaActivity.class).setup().get();
        // Stands in for the device's decoder, which Robolectric lacks: every source holds 10 s of sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));

        File audio = new File(System.getProperty("audio", ""));
        // Only an existing regular file is copied, keeping its name so createAudio can be given
        // the name alone.
        if (audio.isFile()) {
            Files.copy(audio.toPath(), new File(activity.appDir(), audio.getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }

        TalvaTiaHTML5MediaPlayer player = new TalvaTiaHTML5MediaPlayer();
        int id = player.createAudio(audio.getName());
        player.loadAudio(id, false, true);
        // Advances the paused main looper so queued playback work runs; against the 10 s source
        // the printed time should be about 1.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        System.out.println("id " + id + ", paused " + player.paused(id) + ", time " + player.getAudioCurrentTime(id));
        player.pauseAudio(id);
        System.out.println("paused " + player.paused(id));
    }
}
