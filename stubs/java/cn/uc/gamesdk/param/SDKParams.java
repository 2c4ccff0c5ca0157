/*
 * Stand-in for the channel SDK: named parameters of a call.
 */
package cn.uc.gamesdk.param;

import java.util.HashMap;

public class SDKParams extends HashMap<String, Object> {
}
