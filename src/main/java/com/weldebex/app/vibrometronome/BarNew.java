/*
 * Models a bar as a list of beats, a Downbeat followed by Backbeats, with a tempo stored as
 * milliseconds per beat that can be read or set as beats per minute.
 */
package com.weldebex.app.vibrometronome;

import java.util.ArrayList;
import java.util.List;

public class BarNew {
    private List<Beat> beatList;
    private long tempo = 0;

    public BarNew() {
        this.beatList = new ArrayList<>();
    }

    public BarNew(int n) {
        this();
        addBeats(n);
    }

    /**
     * Always adds the Downbeat, so n of 0 or less still gives one beat; calling it again adds
     * another Downbeat after the beats already present.
     */
    public void addBeats(int n) {
        beatList.add(Beat.Downbeat);
        for (int i = 0; i < (n - 1); i++)
            addBeat();
    }

    /**
     * Keeps at least one beat, so the leading Downbeat cannot be removed.
     */
    public void removeBeat() {
        if (beatList.size() > 1)
            beatList.remove(beatList.size() - 1);
    }

    /**
     * Integer division: 120 bpm gives 500 ms and 7 bpm gives 8571 ms; 0 throws
     * ArithmeticException.
     */
    private int getTempoFromBPM(int bpm) {
        return 60000 / bpm;
    }

    /**
     * Throws ArithmeticException while tempo is still its initial 0.
     */
    private int getBPMFromTempo(long tempo) {
        return (int) (60000 / tempo);
    }

    public void addBeat() {
        beatList.add(Beat.Backbeat);
    }

    public List<Beat> getBeatList() {
        return this.beatList;
    }

    public long getTempo() {
        return this.tempo;
    }

    public int getBPM() {
        return getBPMFromTempo(this.tempo);
    }

    public void setTempo(long tempo) {
        this.tempo = tempo;
    }

    public void setBPM(int bpm) {
        this.tempo = getTempoFromBPM(bpm);
    }

    public int getSizeBar() {
        return beatList.size();
    }
}
