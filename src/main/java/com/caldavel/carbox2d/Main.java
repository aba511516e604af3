package com.caldavel.carbox2d;

import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;

/** Desktop launcher: opens the simulation window. */
public class Main {
	public static LwjglApplicationConfiguration config() {
		LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
		config.title = "CarBox2D";
		config.width = Cfg.VIRTUAL_WIDTH;
		config.height = Cfg.VIRTUAL_HEIGHT;
		// WorldRenderer draws with GL10, which is there only when GL20 is off.
		config.useGL20 = false;
		return config;
	}
	
	public static void main(String[] args) {
		new LwjglApplication(new MyGame(), config());
	}
}
