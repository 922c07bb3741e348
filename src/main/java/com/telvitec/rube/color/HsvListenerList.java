/*
 * Holds color listeners and sends one shared HSV array to each in insertion order, skipping the
 * sender so its own change does not return to it.
 */
package com.telvitec.rube.color;

import java.util.ArrayList;

/**
 * A manager for HsvListeners
 */
public class HsvListenerList extends ArrayList<HsvListener>
{
    /**
     * Sends an update message to all listeners except the source.
     */
    public void broadcast(HsvListener source, float[] hsv)
    {
        for (HsvListener l : this)
        {
            if (l != source)
            {
                l.onHsvChanged(hsv);
            }
        }
    }
}
