/*
 * Callback for color updates; the array passed in is shared with the other listeners.
 */
package com.telvitec.rube.color;

/**
 * Receives changes of the selected HSV color
 */
public interface HsvListener
{
    void onHsvChanged(float[] hsv);
}
