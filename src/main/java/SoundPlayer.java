import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays music resources through the MIDP media API, one player per slot. A sound that cannot
 * be loaded or played is skipped, so the game runs on as if muted.
 */
public final class SoundPlayer {
    private Player[] players;
    private boolean muted;
    private int volume = 100;

    public SoundPlayer(int slots) {
        this.players = new Player[slots];
    }

    /**
     * Gives the slot of the new player, or -1 when no slot is free or the sound cannot be loaded.
     */
    public int load(String path) {
        for (int i = 0; i < this.players.length; i++) {
            if (this.players[i] == null) {
                String type = "audio/midi";
                if (path.endsWith(".mp3")) {
                    type = "audio/mpeg";
                } else if (path.endsWith(".wav")) {
                    type = "audio/x-wav";
                } else if (path.endsWith(".mmf")) {
                    type = "application/vnd.smaf";
                }
                try {
                    Player player = Manager.createPlayer(getClass().getResourceAsStream(path), type);
                    // microemu gives null for a type it does not know.
                    if (player == null) {
                        return -1;
                    }
                    // Realized here so its volume control can be reached.
                    player.realize();
                    this.players[i] = player;
                    setLevel(player);
                    return i;
                } catch (Exception e) {
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * Plays the sound times times over, or endlessly for 0.
     */
    public void play(int id, int times) {
        if (this.muted || id < 0 || this.players[id] == null) {
            return;
        }
        Player player = this.players[id];
        try {
            player.setLoopCount(times == 0 ? -1 : times);
            player.realize();
            player.prefetch();
            player.start();
        } catch (Exception e) {
        }
    }

    public void stop() {
        for (int i = 0; i < this.players.length; i++) {
            stopTrack(i);
        }
    }

    public void stopTrack(int id) {
        if (this.players[id] != null) {
            try {
                this.players[id].stop();
            } catch (Exception e) {
            }
        }
    }

    public void setVolume(int level) {
        this.volume = level;
        for (int i = 0; i < this.players.length; i++) {
            if (this.players[i] != null) {
                setLevel(this.players[i]);
            }
        }
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        if (muted) {
            stop();
        }
    }

    private void setLevel(Player player) {
        try {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(this.volume);
            }
        } catch (Exception e) {
        }
    }
}
