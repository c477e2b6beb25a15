/*
 * Checks TalvaTiaHTML5MediaPlayer under Robolectric, whose shadow MediaPlayer records each
 * player's state. setUp empties the static id registry, makes every source report 10 s, records
 * each MediaPlayer in creation order, starts the activity and writes a 16-byte a.mp3 into its
 * files folder. Tests drive the player by id and check both its answers and the shadow states,
 * including the activity's pause and resume hooks.
 */
package com.talvaTia.talvaTiaLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class TalvaTiaHTML5MediaPlayerTest {

    private ActivityController<TalvaTiaActivity> controller;
    private TalvaTiaHTML5MediaPlayer player;
    /**
     * Every MediaPlayer created during a test, in order, so index i means the i-th player made.
     */
    private final List<MediaPlayer> made = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() throws Exception {
        // idToMedia is static, so it is emptied first; otherwise entries from other tests could
        // carry over into the activity's pause and resume.
        TalvaTiaHTML5MediaPlayer.idToMedia.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            // As on a device, a call in a wrong state moves the player to its error state.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            made.add(mediaPlayer);
        });
        // The controller is kept so tests can later drive the activity's pause() and resume().
        controller = Robolectric.buildActivity(TalvaTiaActivity.class).setup();
        // The bytes only make the file exist; nothing decodes them, since the info provider
        // supplies the duration.
        try (FileOutputStream out = new FileOutputStream(new File(controller.get().appDir(), "a.mp3"))) {
            out.write(new byte[16]);
        }
        player = new TalvaTiaHTML5MediaPlayer();
    }

    private int playing() {
        int id = player.createAudio("a.mp3");
        player.loadAudio(id, false, true);
        return id;
    }

    private State state(int index) {
        return shadowOf(made.get(index)).getState();
    }

    @Test
    public void playsFileFromAppDirAndNothingForMissingFile() {
        int id = player.createAudio("a.mp3");
        // Ids are expected to differ even across player instances.
        int missing = new TalvaTiaHTML5MediaPlayer().createAudio("missing.mp3");
        assertNotEquals(id, missing);

        player.loadAudio(id, true, true);
        assertFalse(player.paused(id));
        assertTrue(made.get(0).isLooping());

        // A name with no file in the app folder is expected to leave the sound paused.
        player.loadAudio(missing, false, true);
        assertTrue(player.paused(missing));
    }

    @Test
    public void loadsWithoutPlayingThenStartsSamePlayer() {
        int id = player.createAudio("a.mp3");
        player.loadAudio(id, false, false);
        assertTrue(player.paused(id));
        assertEquals(State.PREPARED, state(0));

        player.loadAudio(id, false, true);
        assertFalse(player.paused(id));
        // Loading again without play leaves the started player alone: still one MediaPlayer, still
        // STARTED.
        player.loadAudio(id, false, false);
        assertEquals(1, made.size());
        assertEquals(State.STARTED, state(0));
    }

    @Test
    public void pauseAudioPauses() {
        int id = playing();
        player.pauseAudio(id);
        assertTrue(player.paused(id));
        assertEquals(State.PAUSED, state(0));
    }

    @Test
    public void stopAudioStops() {
        int id = playing();
        player.stopAudio(id);
        assertEquals(State.STOPPED, state(0));

        // After a stop, loading with play drops the stopped player, which reaches END, and plays
        // again.
        player.loadAudio(id, false, true);
        assertFalse(player.paused(id));
        assertEquals(State.END, state(0));
    }

    @Test
    public void releaseThenLoadMakesNewPlayerAtSavedTime() {
        int id = playing();
        // Release ends player 0 but the id stays usable and keeps a time set afterwards, so the
        // next load makes player 1 at 3 s.
        player.releaseAudio(id);
        assertEquals(State.END, state(0));

        player.setAudioCurrentTime(id, 3f);
        player.loadAudio(id, false, true);
        // Lets pending main-looper work run before the time is read.
        ShadowLooper.idleMainLooper();
        assertEquals(2, made.size());
        assertEquals(3f, player.getAudioCurrentTime(id), 0.001f);
    }

    @Test
    public void currentTimeInSeconds() {
        int id = playing();
        // Times are in seconds: one simulated second of playback from 0 reads 1.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1f, player.getAudioCurrentTime(id), 0.001f);

        player.setAudioCurrentTime(id, 2.5f);
        ShadowLooper.idleMainLooper();
        assertEquals(2.5f, player.getAudioCurrentTime(id), 0.001f);

        // While paused the time holds at 2.5; a time set while paused is used by the next load,
        // which plays from 4.
        player.pauseAudio(id);
        assertEquals(2.5f, player.getAudioCurrentTime(id), 0.001f);

        player.setAudioCurrentTime(id, 4f);
        player.loadAudio(id, false, true);
        ShadowLooper.idleMainLooper();
        assertEquals(4f, player.getAudioCurrentTime(id), 0.001f);
    }

    @Test
    public void setsVolumeOfBothChannels() {
        int id = player.createAudio("a.mp3");
        player.setAudioVolume(id, 0.5f);
        player.loadAudio(id, false, false);
        // Set after the load, 0.25 reaches both channels, replacing the 0.5 given before any
        // MediaPlayer existed.
        player.setAudioVolume(id, 0.25f);
        assertEquals(0.25f, shadowOf(made.get(0)).getLeftVolume(), 0f);
        assertEquals(0.25f, shadowOf(made.get(0)).getRightVolume(), 0f);
    }

    @Test
    public void activityPausesAndResumesEverySound() {
        int first = playing();
        int second = playing();
        // Players 0 and 1 play, 2 is paused, 3 is stopped and 4 is only prepared.
        player.pauseAudio(playing());
        player.stopAudio(playing());
        player.loadAudio(player.createAudio("a.mp3"), false, false);

        controller.pause();
        assertTrue(player.paused(first));
        assertTrue(player.paused(second));
        // Stopped and prepared-only players keep their states when the activity pauses.
        assertEquals(State.STOPPED, state(3));
        assertEquals(State.PREPARED, state(4));

        controller.resume();
        assertFalse(player.paused(first));
        assertFalse(player.paused(second));
        // Resume restarts only what was playing: player 2, paused by the page, stays PAUSED.
        assertEquals(State.PAUSED, state(2));
        assertEquals(State.STOPPED, state(3));
        assertEquals(State.PREPARED, state(4));
    }
}
