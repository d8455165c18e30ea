/*
 * Stand-in for the game engine's launcher activity, which is not rebuilt here: it only lets the
 * app's launch intent resolve and open.
 */
package com.godot.game;

import android.app.Activity;

/**
 * An empty activity in this stub, unlike Godot's GodotApp, which starts the engine and runs the
 * game.
 */
public class GodotApp extends Activity {
}
