package com.taltevel.helper.utils;

/**
 * What the game told the channel of its player.
 */
public class User {
	public static String gameId;
	public static String userId;
	public static String serverId;
	public static String serverName;
	public static String roleId;
	public static String roleName;
	public static String roleLevel;
	public static String createRoleTime;
}
