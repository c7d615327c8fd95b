/*
 * Keeps one shared, ordered list of PlayAction listeners and hands each beat to all of them, in
 * the order they were added.
 */
package com.weldebex.app.vibrometronome;

import java.util.ArrayList;

public class ActionsManager {
    private static ActionsManager ourInstance;
    private static ArrayList<PlayAction> playActionList;

    private ActionsManager() {

    }

    /**
     * The list is created together with the instance, so it already exists when any instance
     * method runs.
     */
    public static ActionsManager getInstance() {
        if (ActionsManager.ourInstance == null) {
            ActionsManager.ourInstance = new ActionsManager();
            playActionList = new ArrayList<>();
        }

        return ActionsManager.ourInstance;
    }

    public void addAction(PlayAction playAction) {
        playActionList.add(playAction);
    }

    public void removeAction(PlayAction playAction) {
        // Removes only the first equal entry, so an action added twice stays registered once.
        playActionList.remove(playAction);
    }

    public void play(Beat beat) {
        for (PlayAction action : playActionList) {
            action.playAction(beat);
        }
    }
}
