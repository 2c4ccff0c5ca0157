/*
 * Stand-in for one of the game engine's support libraries (not rebuilt):
 * the launcher only loads it, so it holds nothing.
 */
int stub_module_loaded = 1;
