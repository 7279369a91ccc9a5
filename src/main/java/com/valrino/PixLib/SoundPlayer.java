/*
 * Shared single player around a SoundPool of at most 4 streams. init loads one sound per event
 * ordinal, and play starts an event's sound at the current volume; pause, stop and release act on
 * the pool. Every method synchronizes on the instance, and a null pool marks the player as
 * uninitialised, so play and the others do nothing before init or after release. The streams list
 * keeps recent stream ids so that stop can end the sounds still playing.
 */
package com.valrino.PixLib;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.List;

/** Plays short raw sounds, indexed by event ordinal, at a volume level of 0 (silent) to 10. */
public final class SoundPlayer {
    private static final SoundPlayer instance = new SoundPlayer();

    private static final int MAX_STREAMS = 4;

    private SoundPool pool;
    private int[] soundIds;
    private int volume;
    private final List<Integer> streams = new ArrayList<>();

    private SoundPlayer() {
    }

    public static SoundPlayer getInstance() {
        return instance;
    }

    public synchronized boolean needsInit() {
        return pool == null;
    }

    /** Loads rawIds[i], the sound of the event with ordinal i. */
    public synchronized void init(Context context, int[] rawIds, int volume) {
        this.volume = volume;
        pool = new SoundPool.Builder()
                .setMaxStreams(MAX_STREAMS)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        soundIds = new int[rawIds.length];
        for (int i = 0; i < rawIds.length; i++) {
            // load runs asynchronously; playing a sound before its load finishes can return stream
            // 0.
            soundIds[i] = pool.load(context, rawIds[i], 1);
        }
    }

    public synchronized void play(Context context, Enum<?> event) {
        if (pool == null || volume <= 0) return;
        // Level 10 gives 1.0 and level 5 gives 0.5, used for both channels.
        float level = volume / 10f;
        // The ordinal picks the sound, so the enum order must match the order of rawIds given to
        // init.
        int stream = pool.play(soundIds[event.ordinal()], level, level, 1, 0, 1f);
        // Stream 0 means nothing was played, so it is not kept.
        if (stream != 0) streams.add(stream);
        // The pool plays at most MAX_STREAMS at once, so older ids have ended.
        if (streams.size() > MAX_STREAMS) streams.remove(0);
    }

    public synchronized void pause() {
        if (pool != null) pool.autoPause();
    }

    /** Stops the sounds already playing. */
    public synchronized void stop() {
        if (pool != null) {
            for (int stream : streams) pool.stop(stream);
        }
        streams.clear();
    }

    public synchronized void release() {
        if (pool != null) {
            pool.release();
            // With the pool null again, needsInit returns true and init can build a new one.
            pool = null;
        }
        streams.clear();
    }

    public synchronized int getVolume() {
        return volume;
    }

    public synchronized void setVolume(int volume) {
        this.volume = volume;
    }
}
