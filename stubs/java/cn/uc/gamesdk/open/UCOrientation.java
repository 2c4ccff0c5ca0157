/*
 * Stand-in for the channel SDK: screen orientations.
 */
package cn.uc.gamesdk.open;

public enum UCOrientation {
    PORTRAIT, LANDSCAPE
}
