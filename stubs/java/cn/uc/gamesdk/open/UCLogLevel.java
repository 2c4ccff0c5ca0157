/*
 * Stand-in for the channel SDK: log levels.
 */
package cn.uc.gamesdk.open;

public enum UCLogLevel {
    DEBUG
}
