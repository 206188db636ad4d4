/*
 * Plays one audio resource at a time from /audio/ through a single shared MMAPI player. play stops
 * whatever is playing, records the file and loop count, and builds a player only when the volume
 * is above zero; setVolume(0) stops playback but keeps the file so a later nonzero volume replays
 * it.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    private static SoundPlayer instance;
    private boolean busy;
    private Player player;
    private VolumeControl volume;
    private int volumeLevel = 100;
    public String currentFile;
    private int loopCount;

    private SoundPlayer() {
    }

    public static SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    public final void setVolume(int level) {
        if (level != 0) {
            int wasSilent = volumeLevel == 0 ? 1 : 0;
            volumeLevel = level;
            // With a live volume control only the level changes; otherwise the kept file is
            // replayed only when coming back from silence.
            if (volume != null) {
                volume.setLevel(volumeLevel);
                return;
            }
            if (wasSilent != 0 && currentFile != null) {
                play(currentFile, loopCount);
            }
        } else {
            String file = currentFile;   // kept, so that raising the volume resumes it
            stop();
            currentFile = file;
            volumeLevel = 0;
        }
    }

    public final void play(String fileName, int loops) {
        // Requests for the file already playing are ignored, as are calls made while another play
        // is in progress.
        if (busy || (player != null && currentFile != null && currentFile.equals(fileName))) {
            return;
        }
        busy = true;
        stop();
        currentFile = fileName;
        loopCount = loops;
        if (volumeLevel > 0) {
            try {
                InputStream resourceAsStream = this.getClass().getResourceAsStream(new StringBuffer()
                        .append("/audio/").append(fileName).toString());
                if (fileName.indexOf(".mid") >= 0) {
                    player = Manager.createPlayer(resourceAsStream, "audio/midi");
                } else {
                    player = Manager.createPlayer(resourceAsStream, "audio/x-wav");
                }
                // 100, 200, 300 and 400 are the MMAPI UNREALIZED, REALIZED, PREFETCHED and STARTED
                // states; realize and prefetch run before start.
                if (player.getState() == 100) {
                    player.realize();
                }
                if (player.getState() == 200) {
                    player.prefetch();
                }
                volume = (VolumeControl) player.getControl("VolumeControl");
                volume.setLevel(volumeLevel);
                player.setLoopCount(loops);
                player.start();
            } catch (Exception e) {
                // On failure the player is released and the file cleared, so raising the volume
                // later won't retry it.
                stop();
            }
        }
        busy = false;
    }

    public final void stop() {
        currentFile = null;
        volume = null;
        try {
            // With no player these calls throw; the exception is caught, so the fields are still
            // reset.
            if (player.getState() == 400) {
                player.stop();
            }
            if (player.getState() == 300) {
                player.deallocate();
            }
            player.close();
        } catch (Exception e) {
        }
        player = null;
        System.gc();
    }

}
