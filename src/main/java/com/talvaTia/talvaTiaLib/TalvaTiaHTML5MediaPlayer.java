/*
 * Plays sound clips for a scripted page. createAudio registers a Media entry with a new id and a
 * file name. loadAudio later builds a MediaPlayer from that file under the app directory, prepares
 * it synchronously, seeks to the stored start time and can start it. The other instance methods
 * look up the entry by id and act on its player, doing nothing when no player exists yet. All
 * entries sit in one static map, so the static pause() and resume() halt and restart every playing
 * clip together.
 */
package com.talvaTia.talvaTiaLib;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map.Entry;

/**
* Plays HTML5 audio elements with MediaPlayer instances, keyed by a generated id.
*/
public class TalvaTiaHTML5MediaPlayer {

    
    /**
     * Shared by every instance, so the static pause() and resume() reach each entry. Ids come from
     * the shared counter below.
     */
    static  HashMap<Integer, Media> idToMedia = new HashMap<Integer, Media>();
    
    /**
     * Each new Media takes the current value and then increments it, so ids run 1, 2, 3 and are
     * never reused, even after releaseAudio.
     */
    private static int mediaIdCounter = 1;
    
    /**
     * Holds one clip's state. Its constructor registers it in the shared map, so creating a Media
     * is all it takes to make its id valid for the other methods.
     */
    class Media {
        private MediaPlayer mediaPlayer = null;
        private String soundName;
        /**
         * Start position in milliseconds. setAudioCurrentTime sets it, and the seek after each
         * prepare in loadAudio applies it.
         */
        private int audioTime = 0;
        private int id = 0;
        /**
         * True only between a static pause() that found this player playing and the next resume().
         */
        private boolean pausedByApp = false;
        Media() {
            this.id = mediaIdCounter++;
            TalvaTiaHTML5MediaPlayer.idToMedia.put(this.id, this);
            
        }
    }
    

    
    /**
     * Only records the file name. No player is built and no file is opened until loadAudio, so a
     * bad path goes unnoticed here.
     */
    public int createAudio(String strRelativeFileURL) {

        Media media = new Media();
        media.soundName = strRelativeFileURL;

        return media.id;
    }
    
    public void loadAudio(int id, boolean bLoop, boolean autoPlay) {
        
        Media media = TalvaTiaHTML5MediaPlayer.idToMedia.get(id);
        MediaPlayer mediaPlayer = media.mediaPlayer;
        String strRelativeFileURL = media.soundName;

        if (mediaPlayer != null) {
            try {
                // If it is already playing, return. If it is idle and autoPlay is set, restart the
                // existing player. If it is idle and autoPlay is off, or it does not start (a stopped
                // player), release it and build a fresh player below.
                if (mediaPlayer.isPlaying() || !autoPlay) {
                    if (mediaPlayer.isPlaying()) {
                        return;
                    }
                } else {
                    mediaPlayer.start();
                    if (mediaPlayer.isPlaying()) {
                        return;
                    }
                }
            } catch (Exception e) {
            }
            mediaPlayer.release();
        }

        try {
            // For example, an app directory D and the name sfx/a.mp3 give D/sfx/a.mp3.
            String filename = TalvaTiaActivity.sharedActivity.appDir() + "/" + strRelativeFileURL;
            File f = new File(filename);
            FileInputStream fileInputStream = null;

            try {
                fileInputStream = new FileInputStream(f);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }

            
            mediaPlayer = new MediaPlayer();
            media.mediaPlayer = mediaPlayer;
            
            
            mediaPlayer.setLooping(bLoop);
            mediaPlayer.setOnErrorListener(soundOnError);
            mediaPlayer.setOnCompletionListener(soundOnComplete);
            // The descriptor is handed to the player before the stream is closed. MediaPlayer
            // permits closing it once setDataSource returns.
            mediaPlayer.setDataSource(fileInputStream.getFD());
            fileInputStream.close();

            // prepare() blocks until the file is ready, so the seek and start below act on a
            // prepared player.
            mediaPlayer.prepare();
            // Uses the time stored by setAudioCurrentTime, 0 by default. A reload therefore starts
            // there, not at the position where the old player stopped.
            mediaPlayer.seekTo(media.audioTime);
            if (autoPlay) {
                mediaPlayer.start();
            }

        } catch (Exception e) {
            //如果没有加载成功文件
        }
    }

    public void pauseAudio(Integer id) {
        Media media = idToMedia.get(id);
        MediaPlayer mediaPlayer = media.mediaPlayer;
        if (mediaPlayer != null)
            if (mediaPlayer.isPlaying())
                mediaPlayer.pause();
    }

    /**
     * Reports true for anything not currently playing, including an entry with no player yet or a
     * stopped or finished one.
     */
    public boolean paused(Integer id) {
        Media media = idToMedia.get(id);
        MediaPlayer mediaPlayer = media.mediaPlayer;

        boolean bPaused = true;

        if (mediaPlayer != null)
            if (mediaPlayer.isPlaying())
                bPaused = false;

        return bPaused;
    }

    /**
     * Keeps the stopped player. A later loadAudio with autoPlay cannot restart it, so it releases
     * it and builds a fresh one.
     */
    public void stopAudio(Integer id) {
        Media media = idToMedia.get(id);
        MediaPlayer mediaPlayer = media.mediaPlayer;

        if (mediaPlayer != null) {

            try {
                mediaPlayer.stop();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Clearing mediaPlayer afterwards lets loadAudio build a new player, while the entry and its
     * id stay in the map.
     */
    public void releaseAudio(Integer id) {
        Media media = idToMedia.get(id);
        MediaPlayer mediaPlayer = media.mediaPlayer;

        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
            mediaPlayer.release();
            media.mediaPlayer = null;
        }
    }

    public void setAudioCurrentTime(Integer id, float time) {
        
        Media media = idToMedia.get(id);
        MediaPlayer mediaPlayer = media.mediaPlayer;

        // Converts seconds to milliseconds with truncation, so 1.25f becomes 1250. The value is
        // stored even without a player, so loadAudio can seek there later.
        media.audioTime = (int) (time * 1000);
        if (mediaPlayer != null)
            mediaPlayer.seekTo(media.audioTime);
    }

    public float getAudioCurrentTime(Integer id) {
        Media media = idToMedia.get(id);
        MediaPlayer mediaPlayer = media.mediaPlayer;
        
        // Returns 0 when no player exists, not the stored audioTime.
        int audioTime = 0;

        if (mediaPlayer != null)
            audioTime = mediaPlayer.getCurrentPosition();
        // Milliseconds to seconds, so 2500 becomes 2.5f.
        return audioTime * .001f;

    }

    /**
     * Applies the same value to both channels.
     */
    public void setAudioVolume(int id, float volume)
    {
        Media media = idToMedia.get(id);
        MediaPlayer mediaPlayer = media.mediaPlayer;
        if (mediaPlayer != null)
            mediaPlayer.setVolume(volume, volume);
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call the completion
     * listener for it.
     */
    private OnErrorListener soundOnError = new OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            return true;
        }
    };

    private OnCompletionListener soundOnComplete = new OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
        }
    };


    /**
     * Records for each entry whether it was playing, so resume() leaves alone any players the page
     * had already paused itself.
     */
    public static void pause() {
        for (Entry<Integer, Media> entry : idToMedia.entrySet()) {
            Media media = entry.getValue();
            if (media != null && media.mediaPlayer != null) {
                media.pausedByApp = media.mediaPlayer.isPlaying();
                if (media.pausedByApp)
                    media.mediaPlayer.pause();
            }
        }
    }

    /**
     * Starts again the players that pause() paused.
     */
    public static void resume() {
        
        for (Entry<Integer, Media> entry : idToMedia.entrySet()) {
            Media media = entry.getValue();
            if (media != null && media.mediaPlayer != null && media.pausedByApp) {
                media.pausedByApp = false;
                media.mediaPlayer.start();
            }
        }
    }
}
