package com.syrorio.utils.sound;

import com.syrorio.utils.Debugger;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/*
 Utility methods for playing sounds.  Uses javax.sound.
 */
public class SoundUtils
{
    /**
     * Play a given sound on the given mixer with the given volume, balance, and pitch.
     *
     * @param sample The sampled (ie, already loaded from disk) sound to be played
     * @param mixer The mixer to be used to play the sound.  Can be loaded by getMixer(...);
     * @param volume The volume at which we play the sound.  Since javax.sound.sampled has horrific ideas of db, volume ranges from 0.0 to 1.0 instead.
     * @param balance The left to right balance of the played sound.  0.5 centers the sound and increments towards the right.
     * @param pitch_adjust How much to adjust the pitch of the sound.  Adjust by 1000
     * @throws Exception If the requested mixer and sound combination cannot be created.
     */
    public static void playSound(SampledSound sample, Mixer mixer, float volume, float balance, float pitch_adjust) throws Exception
    {
        // The constructor opens and configures the line on the calling thread, so setup failures
        // throw from playSound. Only playback runs on the new thread.
        Player p = new Player(sample, mixer, volume, balance, pitch_adjust);
        p.start();
    }

    /**
     * Play a given sound on the given mixer with normal volume, balance, and pitch.
     *
     * @param sample The sampled (ie, already loaded from disk) sound to be played
     * @param mixer The mixer to be used to play the sound.  Can be loaded by getMixer(...);
     * @throws Exception If the requested mixer and sound combination cannot be created.
     */
    public static void playSound(SampledSound sample, Mixer mixer) throws Exception
    {
        Player p = new Player(sample, mixer);
        p.start();
    }

    /**
     * Get a mixer which can handle the given sound and number of concurrent channels.
     *
     * @param sample The sampled (ie, already loaded from disk) sound that you intend to open a mixer for
     * @param min_channels The minimum number of possible concurrent channels that you intend having
     * @return A javax.sound.sampled object capable of handling your sound
     */
    public static Mixer getMixer(SampledSound sample, int min_channels)
    {
        // Returns the first mixer offering at least min_channels lines. Failing that, it returns
        // the mixer with the most lines seen, or null if none offered more than zero.
        Mixer mixer = null;
        int Z;
        Mixer.Info[] mixers;
        Mixer.Info info;
        int channels = 0;
        // Get list of available mixers.
        mixers = AudioSystem.getMixerInfo();
        // This only logs. An empty list skips the loop and returns null.
        if (mixers == null || mixers.length == 0)
        {
            Debugger.info("[Sound Mixer] No audio mixers found.");
        }
        // Loop through mixers installed in system looking for one that
        // supports at least channels number of SourceDataLines.
        for (Z = 0; Z < mixers.length; Z++)
        {
            Debugger.info("[Sound Mixer] Mixer " + Z + ": " + mixers[Z]);
            info = mixers[Z];
            // Get specific mixer object for specified info object.
            Mixer m = AudioSystem.getMixer(info);
            // Create DataLine info object indicating that we want
            // a SourceDataLine object from the mixer.
            DataLine.Info line_info = new DataLine.Info(SourceDataLine.class, sample.format);
            // See if requested number of lines is supported by mixer.
            int max_channels = m.getMaxLines(line_info);
            // found at least one, return it
            if (max_channels >= min_channels)
            {
                return m;
            }
            // not found and mixer has more than previous best, so remember this mixer
            if (max_channels > channels)
            {
                channels = max_channels;
                mixer = m;
            }
        }
        // didn't find perfect match, return the best that we found
        return mixer;
    }

    /**
     * Plays one sound once. The constructor opens the line and applies the controls, and run()
     * streams the data and closes the line.
     */
    static class Player extends Thread
    {
        SampledSound sample;
        Mixer mixer;
        SourceDataLine line;
        float volume = 1.0f;
        float pitch_adjust = 0;
        float balance = 0.5f;

        /**
         * Create a sound player
         *
         * @param sample The sampled (ie, already loaded from disk) sound that you intend to play
         * @param mixer The mixer to be used to play this sound, can be retrieved via getMixer(...)
         * @throws Exception If the mixer cannot be used to play the requested sound
         */
        public Player(SampledSound sample, Mixer mixer) throws Exception
        {
            super("[Sound Mixer]");

            this.sample = sample;
            this.mixer = mixer;
            init();
        }

        /**
         * Create a sound player
         *
         * @param sample The sampled (ie, already loaded from disk) sound that you intend to play
         * @param mixer The mixer to be used to play this sound, can be retrieved via getMixer(...)
         * @param volume The volume at which we play the sound.  Since javax.sound.sampled has horrific ideas of db, volume ranges from 0.0 to 1.0 instead.
         * @param balance The left to right balance of the played sound.  0.5 centers the sound and increments towards the right.
         * @param pitch_adjust How much to adjust the pitch of the sound.  Adjust by 1000
         * @throws Exception If the mixer cannot be used to play the requested sound
         */
        public Player(SampledSound sample, Mixer mixer, float volume, float balance, float pitch_adjust) throws Exception
        {
            super("[Sound Mixer]");

            this.sample = sample;
            this.mixer = mixer;
            this.volume = volume;
            this.balance = balance;
            this.pitch_adjust = pitch_adjust;
            init();
        }

        public void init() throws Exception
        {
            // Create SourceDataLine object.
            DataLine.Info info = new DataLine.Info(SourceDataLine.class, sample.format);
            if (!mixer.isLineSupported(info))
            {
                throw new Exception("[Sound Mixer] Line (" + info.toString() + ") not supported by mixer");
            }
            // The line is opened with a 16384-byte buffer below. write() in run() blocks whenever
            // that buffer is full.
            line = (SourceDataLine) mixer.getLine(info);

            // Open line.
            line.open(sample.format, 16384);
            FloatControl pitch = null;
            FloatControl gain = null;
            FloatControl pan = null;
            // See what controls are available and find useful ones
            Control controls[] = line.getControls();
            // If several controls fill the same role, the last one listed wins. For example,
            // MASTER_GAIN followed by VOLUME keeps VOLUME.
            for (int Z = 0; Z < controls.length; Z++)
            {
                Control.Type type = controls[Z].getType();
                if (type == FloatControl.Type.MASTER_GAIN || type == FloatControl.Type.VOLUME)
                {
                    gain = (FloatControl) controls[Z];
                }
                else if (type == FloatControl.Type.BALANCE || type == FloatControl.Type.PAN)
                {
                    pan = (FloatControl) controls[Z];
                }
                else if (type == FloatControl.Type.SAMPLE_RATE)
                {
                    pitch = (FloatControl) controls[Z];
                }
                Debugger.info("[Sound Mixer] Control " + Z + ": " + controls[Z]);
            }
            // if we found something for gain, set it: volume 1.0 plays at the recorded level, a gain
            // in dB gets 20*log10(volume), a volume control that share of its range
            if (gain != null)
            {
                float level = (float) (20 * Math.log10(volume));
                if (gain.getType() == FloatControl.Type.VOLUME)
                {
                    level = gain.getMinimum() + volume * (gain.getMaximum() - gain.getMinimum());
                }
                // volume 0.0 gives -Infinity dB, which the control's minimum stands for
                gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), level)));
            }
            // if we found something for pan, set it
            if (pan != null)
            {
                // Maps balance linearly onto the control's range. With a range of -1..1, 0.0 gives
                // -1, 0.5 gives 0 and 1.0 gives 1. A balance outside 0..1 lands outside the range,
                // and FloatControl.setValue then throws IllegalArgumentException.
                float base = pan.getMinimum();
                float delta = pan.getMaximum() - base;
                pan.setValue(base + balance * delta);
            }
            // if we found something for pitch, set it
            if (pitch != null)
            {
                // Pitch is shifted by changing the playback sample rate, which also changes speed.
                // A 44100 Hz sample with pitch_adjust 1000 plays at 45100 Hz.
                pitch.setValue(sample.format.getSampleRate() + pitch_adjust);
            }
        }

        /**
         * Asynchronously play the sound once through and exit.
         */
        public void run()
        {
            line.start();

            // write blocks until all data is queued, and drain blocks until it has played. This
            // stops close from cutting off the tail of the sound.
            line.write(sample.data, 0, sample.data.length);
            line.drain();

            // Stop and close line.
            if (line != null)
            {
                line.stop();
            }
            if (line != null)
            {
                line.flush();
            }
            if (line != null)
            {
                line.close();
            }
        }
    }
}
