/*
 * Stand-in for the channel SDK (a sign-in and billing service, not rebuilt).
 * The game subclasses this and marks its handlers with @Subscribe.
 */
package cn.uc.gamesdk.even;

public abstract class SDKEventReceiver {
}
