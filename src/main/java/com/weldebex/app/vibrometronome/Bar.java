/*
 * Holds one slot of the metronome pattern: its beat kind and its tempo in milliseconds per beat.
 * BarPlayer keeps a list of these and sends it to clients as JSON.
 */
package com.weldebex.app.vibrometronome;

public class Bar {
    private Beat beat;
    private long tempo;

    public long getTempo() {
        return tempo;
    }

    public void setTempo(long tempo) {
        this.tempo = tempo;
    }

    public Bar(Beat b, long tempo) {
        beat = b;
        this.tempo = tempo;
    }

    public Beat getBeat() {
        return beat;
    }

    public void setBeat(Beat beat) {
        this.beat = beat;
    }


    public String getText() {
        return beat.toString();
    }

    /**
     * Any value other than Downbeat, including null, becomes Downbeat.
     */
    public void changeTikTack() {
        if (beat == Beat.Downbeat)
            beat = Beat.Backbeat;
        else
            beat = Beat.Downbeat;
    }

    @Override
    public String toString() {
        return "Bar{" +
                "beat=" + beat +
                ", tempo=" + tempo +
                '}';
    }
}
