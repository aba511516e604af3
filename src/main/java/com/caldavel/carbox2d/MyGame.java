/*
 * Runs the simulation as a libGDX application. create builds the camera, sprite batch, physics
 * world with its ground, the renderers and the GUI stage, then starts the first generation and
 * car. Each render frame moves the camera with the car, updates and draws the GUI, and draws the
 * world as sprites or as Box2D debug shapes. It then advances to the next car when the round ends,
 * handles keys and steps the physics once. The debugView flag is shared by setupCamera and render,
 * and restart frees everything and repeats the work of create.
 */
package com.caldavel.carbox2d;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Box2DDebugRenderer;

public class MyGame implements ApplicationListener {
	private OrthographicCamera camera;
	private SpriteBatch batch;

	private BoxWorld boxWorld;
	private WorldRenderer worldRenderer;
	private Box2DDebugRenderer debugRenderer;
	
	private GuiStage guiStage;
	
	/**
	 * Selects the Box2D debug renderer with a 10 by 6 camera, or the sprite renderer at the
	 * virtual size; changed by the Q and W keys and by the GUI checkbox.
	 */
	boolean debugView = false;
	
	@Override
	public void create() {
		setupCamera();
		
		// Create the sprite batch and model classes
		batch = new SpriteBatch();
		
		boxWorld = new BoxWorld();
		boxWorld.createWorld();
		boxWorld.createGround();
		
		worldRenderer = new WorldRenderer();
		debugRenderer = new Box2DDebugRenderer();
		worldRenderer.prepare();
		
		// Setting GUI
		guiStage = new GuiStage(boxWorld.stats);
		// The stage becomes the input processor so its controls and keyTyped receive events.
		Gdx.input.setInputProcessor(guiStage);
		guiStage.createControls(this);
		
		// Create the 1st generation
		boxWorld.generation.firstGeneration();
		
		// Run the first car and update generation window
		boxWorld.nextRound();
		guiStage.updateGenerationWindow(boxWorld);
	}
	
	private void setupCamera() {
		// The camera is created once and later only reset, so a restart keeps the same camera
		// object.
		if (camera == null) {
			if (debugView)
				camera = new OrthographicCamera(10, 6);
			else
				camera = new OrthographicCamera(Cfg.VIRTUAL_WIDTH, Cfg.VIRTUAL_HEIGHT);
		} else {
			if (debugView)
				camera.setToOrtho(false, 10, 6);
			else
				camera.setToOrtho(false, Cfg.VIRTUAL_WIDTH, Cfg.VIRTUAL_HEIGHT);
			
			camera.update();
		}
	}

	@Override
	public void dispose() {
		batch.dispose();
		debugRenderer.dispose();
		worldRenderer.dispose();
		boxWorld.world.dispose();
		guiStage.dispose();
	}

	@Override
	public void render() {
		// Set camera to follow a car
		if (debugView)
			camera.position.set(boxWorld.car.parts[0].getPosition().x, 0, 0);
		else
			camera.position.set(boxWorld.car.parts[0].getPosition().x*Cfg.TO_WORLD, 0, 0);
		camera.update();
		
		Gdx.gl.glClearColor(1, 1, 1, 1);
	    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);		
		
		// The GUI is drawn before the batch, so world sprites are drawn over it.
		guiStage.act(boxWorld);
		guiStage.draw();
		
		batch.setProjectionMatrix(camera.combined);
		batch.begin();
		
		if (debugView) {
			debugRenderer.render(boxWorld.world, camera.combined);
		} else {
			worldRenderer.prepare();
			worldRenderer.drawGround(boxWorld.ground, batch);
			worldRenderer.drawCar(boxWorld.car, batch);
		}
		
		batch.end();
		
		// An ended round advances to the next car before this frame's tick.
		if (boxWorld.isEnd()) nextCar();
		
		boxWorld.tick();
		
		if (Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT) && Gdx.input.justTouched()) {
			nextCar();
		}
		
		// A held key re-runs setupCamera on every frame it stays down.
		if (Gdx.input.isKeyPressed(Input.Keys.Q)) {
			debugView = true;
			setupCamera();
		}

		if (Gdx.input.isKeyPressed(Input.Keys.W)) {
			debugView = false;
			setupCamera();
		}
		
		// One fixed step per frame, so simulated time follows the frame count rather than elapsed
		// time.
		boxWorld.world.step(Cfg.BOX_STEP, Cfg.BOX_VELOCITY_ITERATIONS, Cfg.BOX_POSITION_ITERATIONS);
	}

	public void nextCar() {
		boxWorld.endOfRound();
		boxWorld.nextRound();
		guiStage.updateGenerationWindow(boxWorld);
	}
	
	public void toggleDebugView() { 
		debugView = !debugView; 
		setupCamera();
	}
	
	/**
	 * Frees world, renderers and GUI, then rebuilds them as in create; the new stage takes over
	 * input.
	 */
	public void restart() {
		// dispose frees the old batch, renderers, world and stage; the camera is kept and
		// debugView carries over, so setupCamera resets the camera to the current view.
		dispose();
		
		setupCamera();
		
		// Create the sprite batch and model classes
		batch = new SpriteBatch();
		
		boxWorld = new BoxWorld();
		boxWorld.createWorld();
		boxWorld.createGround();
		
		worldRenderer = new WorldRenderer();
		debugRenderer = new Box2DDebugRenderer();
		worldRenderer.prepare();
		
		// Setting GUI
		guiStage = new GuiStage(boxWorld.stats);
		Gdx.input.setInputProcessor(guiStage);
		// The new stage takes the window's letterbox before its windows are placed in it.
		resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		guiStage.createControls(this);
		
		// Create the 1st generation
		boxWorld.generation.firstGeneration();
		
		// Run the first car and update generation window
		boxWorld.nextRound();
		guiStage.updateGenerationWindow(boxWorld);
		
	}
	
	@Override
	public void resize(int width, int height) { 
		// calculate aspect ratio
        float aspectRatio = (float)width/height;
        
        // calculate scale and bars
        float scale = 1f;
        Vector2 crop = new Vector2(0f, 0f);
        
        // Wider than the virtual ratio means fit the height and add side bars, taller means fit
        // the width and add top and bottom bars; for a virtual 800 by 480 and a 1000 by 480
        // window, the scale is 1 and crop.x is 100.
        if(aspectRatio > Cfg.ASPECT_RATIO) {
            scale = (float)height/Cfg.VIRTUAL_HEIGHT;
            crop.x = (width - (Cfg.VIRTUAL_WIDTH*scale))/2f;
        }
        else if(aspectRatio < Cfg.ASPECT_RATIO) {
            scale = (float)width/Cfg.VIRTUAL_WIDTH;
            crop.y = (height - (Cfg.VIRTUAL_HEIGHT*scale))/2f;
        }
        else {
            scale = (float)width/Cfg.VIRTUAL_WIDTH;
        }
        
        float w = Cfg.VIRTUAL_WIDTH*scale;
        float h = Cfg.VIRTUAL_HEIGHT*scale;
        Rectangle viewport = new Rectangle(crop.x, crop.y, w, h);
        
        // For the camera
        camera.update();
        Gdx.gl.glViewport((int)viewport.x, (int)viewport.y, 
          (int)viewport.width, (int)viewport.height);
        batch.setProjectionMatrix(camera.combined);
        
        // For Stage
        guiStage.setViewport(Cfg.VIRTUAL_WIDTH, Cfg.VIRTUAL_HEIGHT, true, viewport.x, viewport.y, viewport.width, viewport.height);
	}

	@Override
	public void pause() {
		
	}

	@Override
	public void resume() {
		
	}
}
