/*
 * Builds and drives the on-screen interface for the car simulation. createControls builds labels,
 * a chart, checkboxes, buttons and six windows on this stage, and wires their listeners to the
 * game and to the shared Stats lists. After that the game calls act with the current BoxWorld each
 * frame, which refreshes only the windows that are visible. It calls updateGenerationWindow after
 * each round to relist the generation's cars. createControls must run first, because act,
 * updateGenerationWindow, keyTyped and dispose all read the controls it creates.
 */
package com.caldavel.carbox2d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

public class GuiStage extends Stage {
	
	// General labels
	private Label timeLabel;
	private Label speedLabel;
	private Label distanceLabel;
	private Label averageSpeedLabel;
	private Label massLabel;
	private Label carGenerationLabel;
	// Label with generation statistics
	private Label[] generationCarNamesLabels;
	private Label[] generationCarTopDistanceLabels;
	// Shows the FPS
	private Label fpsLabel;
	
	// Checkboxes that toggle windows and debug view
	private CheckBox generationCheckBox;
	private CheckBox infoCheckBox;
	private CheckBox statsCheckBox;
	private CheckBox debugCheckBox;
	private CheckBox debugViewCheckBox;
	
	// Displays the list of stats
	private SelectBox statsBox;
	/**
	 * Order matters: each entry's selection index is the case number the select box listener uses
	 * to pick a Stats list, so Distance is 0 and Tools Count is 6.
	 */
	private final String[] statsItems = {"Distance", "Average Speed", "Top Speed", "Mass", 
														"Wheels Count", "Wheels Size", "Tools Count"};
	private ChartControl chart;
	// Skin of every control, freed with the stage
	private Skin skin;
	
	// Windows
	public Window statsWindow;
	public Window infoWindow;
	public Window generationWindow;
	public Window debugWindow;
	public Window helpWindow;
	public Window controlWindow;
	
	// Statistics
	private Stats stats;
	
	/**
	 * Keeps the Stats whose lists feed the chart; no controls exist until createControls runs.
	 */
	public GuiStage(Stats stats) {
		this.stats = stats;
	}
	
	/**
	 * Window positions are computed from the stage's width and height at the moment of this call,
	 * so the stage viewport should already be set; myGame receives the button and debug-view
	 * callbacks.
	 */
	public void createControls(final MyGame myGame) {
		skin = new Skin(Gdx.files.internal("ui/uiskin.json"));
		
		chart = new ChartControl(skin);
		
		// Create labels
		timeLabel = new Label("0", skin);
		speedLabel = new Label("0", skin);
		distanceLabel = new Label("0", skin);
		averageSpeedLabel = new Label("0", skin);
		carGenerationLabel = new Label("0", skin);
		massLabel = new Label("0", skin);
		
		// Generation statistics labels
		generationCarNamesLabels = new Label[Cfg.GENERATION_CARS_COUNT];
		generationCarTopDistanceLabels = new Label[Cfg.GENERATION_CARS_COUNT];
		for (int i=0; i<Cfg.GENERATION_CARS_COUNT; i++) {
			generationCarNamesLabels[i] = new Label("0", skin);
			generationCarTopDistanceLabels[i] = new Label("0", skin);
		}
		
		fpsLabel = new Label("0", skin);

		statsBox = new SelectBox(statsItems, skin);
		statsBox.addListener(new ChangeListener() {
			@Override public void changed(ChangeEvent event, Actor actor) {
				// The chart is handed the Stats list itself rather than a copy, so values added to
				// it later show up the next time generateChart runs.
				switch (statsBox.getSelectionIndex()) {
					case 0:
						chart.data = stats.averageTopDistance;
						break;
					case 1:
						chart.data = stats.averageSpeed;
						break;
					case 2:
						chart.data = stats.averageTopSpeed;
						break;
					case 3:
						chart.data = stats.averageMass;
						break;
					case 4:
						chart.data = stats.averageWheelsCount;
						break;
					case 5:
						chart.data = stats.averageWheelsSize;
						break;
					case 6:
						chart.data = stats.averageToolsCount;
						break;
				}
				
				chart.generateChart();
			}
		});
		statsBox.setSelection(0);
		
		// Statistic chart
		chart.data = stats.averageTopDistance;
		chart.generateChart();

		// Controls
		generationCheckBox = new CheckBox("   Generation Window", skin);
		infoCheckBox = new CheckBox("   Information Window", skin);
		statsCheckBox = new CheckBox("   Statistics Window", skin);
		debugCheckBox = new CheckBox("   Debug Window", skin);
		debugViewCheckBox = new CheckBox("   Debug View", skin);
		
		// Toggle boxes handlers
		generationCheckBox.addListener(new ChangeListener() {
			@Override public void changed(ChangeEvent event, Actor actor) {
				generationWindow.setVisible(generationCheckBox.isChecked());
			}
		});
		
		infoCheckBox.addListener(new ChangeListener() {
			@Override public void changed(ChangeEvent event, Actor actor) {
				infoWindow.setVisible(infoCheckBox.isChecked());
			}
		});
		
		statsCheckBox.addListener(new ChangeListener() {
			@Override public void changed(ChangeEvent event, Actor actor) {
				statsWindow.setVisible(statsCheckBox.isChecked());
			}
		});
		
		debugCheckBox.addListener(new ChangeListener() {
			@Override public void changed(ChangeEvent event, Actor actor) {
				debugWindow.setVisible(debugCheckBox.isChecked());
			}
		});
		
		debugViewCheckBox.addListener(new ChangeListener() {
			// Each change flips the game's view; the box's own checked state is not read here.
			@Override public void changed(ChangeEvent event, Actor actor) {
				myGame.toggleDebugView();
			}
		});
		
		// Windows parameters
		int wPad = 20;
		// Left padding, label column width and value column width shared by the windows below;
		// wDesc and wVal are narrowed for the generation window, and the debug window reuses the
		// narrowed wDesc.
		int wDesc = 200;
		int wVal = 60;
		
		// Information window
		infoWindow = new Window("Information", skin);
		infoWindow.top();
		infoWindow.setColor(1, 1, 1, 0.8f);
		addActor(infoWindow);
		infoWindow.row().padTop(10);
		infoWindow.add("Time Left:").padLeft(wPad).width(wDesc).left();
		infoWindow.add(timeLabel).left().width(wVal).expandX();
		infoWindow.row();
		infoWindow.add("Generation:").padLeft(wPad).width(wDesc).left();
		infoWindow.add(carGenerationLabel).left().expandX();
		infoWindow.row();
		infoWindow.add("Current Speed:").padLeft(wPad).width(wDesc).left();
		infoWindow.add(speedLabel).left().expandX();
		infoWindow.row();
		infoWindow.add("Average Speed:").padLeft(wPad).width(wDesc).left();
		infoWindow.add(averageSpeedLabel).left().expandX();
		infoWindow.row();
		infoWindow.add("Distance:").padLeft(wPad).width(wDesc).left();
		infoWindow.add(distanceLabel).left().expandX();
		infoWindow.row();
		infoWindow.add("Mass:").padLeft(wPad).width(wDesc).left();
		infoWindow.add(massLabel).left().expandX();
		infoWindow.pack();
		infoWindow.setVisible(true);
		// Anchors the window 10 pixels inside the top-right corner; on an 800 by 480 stage a 300
		// by 200 window lands at x 490, y 270.
		infoWindow.setPosition(getWidth()-infoWindow.getWidth()-10, getHeight()-infoWindow.getHeight()-10);
		
		// Generation window
		wDesc = 100;
		wVal = 50;
		
		generationWindow = new Window("Generations", skin);
		generationWindow.top();
		generationWindow.setColor(1, 1, 1, 0.8f);
		addActor(generationWindow);
		
		// Rows follow slot order, so row i shows generationCarNamesLabels[i] beside
		// generationCarTopDistanceLabels[i].
		for (int i=0; i<Cfg.GENERATION_CARS_COUNT; i++) {
			generationWindow.row();
			generationWindow.add(generationCarNamesLabels[i]).padLeft(wPad).width(wDesc).left();
			generationWindow.add(generationCarTopDistanceLabels[i]).left().width(wVal);
		}
		generationWindow.pack();
		generationWindow.setPosition(10, getHeight()-generationWindow.getHeight()-10);
		
		// Debug window
		debugWindow = new Window("Debug", skin);
		debugWindow.top();
		// Given a fixed size instead of being packed, then placed 10 pixels inside the
		// bottom-right corner and hidden until toggled.
		debugWindow.setWidth(190);
		debugWindow.setHeight(90);
		debugWindow.setColor(1, 1, 1, 0.9f);
		addActor(debugWindow);
		debugWindow.row().padTop(20);
		debugWindow.add("FPS:").padLeft(wPad).width(wDesc).left();
		debugWindow.add(fpsLabel).expandX();
		debugWindow.setPosition(getWidth()-debugWindow.getWidth()-10, 10);
		debugWindow.setVisible(false);

		// Statistics window
		statsWindow = new Window("Statistics", skin);
		statsWindow.setWidth(670);
		statsWindow.setHeight(360);
		statsWindow.top();
		statsWindow.setColor(1, 1, 1, 0.9f);
		addActor(statsWindow);
		statsWindow.row().padTop(10);
		statsWindow.add("Chart:").padLeft(wPad).width(200).left();
		statsWindow.add(statsBox).left().expandX().minWidth(300);
		// The chart row spans both columns and expands to fill the remaining space of the
		// fixed-size window.
		statsWindow.row().expand(true, true).colspan(2);
		statsWindow.add(chart);
		statsWindow.setVisible(false);
		statsWindow.setPosition(140, getHeight()-statsWindow.getHeight()-10);
		
		// Next, Restart, Help
		final Button nextCarButton = new Button(skin);
		nextCarButton.add("   Next Car   ");
		nextCarButton.addListener(new ChangeListener() {
			@Override public void changed(ChangeEvent event, Actor actor) {
				myGame.nextCar();
			}
		});
		
		final Button restartButton = new Button(skin);
		restartButton.add("   Restart   ").expandX();
		restartButton.addListener(new ChangeListener() {
			@Override public void changed(ChangeEvent event, Actor actor) {
				myGame.restart();
			}
		});
		
		// The help window is created further down; the listener reads the field only when clicked,
		// by which time it has been set.
		final Button helpButton = new Button(skin);
		helpButton.add("   Show Help   ");
		helpButton.addListener(new ChangeListener() {
			@Override public void changed(ChangeEvent event, Actor actor) {
				helpWindow.setVisible(true);
			}
		});
		
		// Control Window
		controlWindow = new Window("Controls", skin);
		controlWindow.top();
		controlWindow.setColor(1, 1, 1, 0.8f);
		addActor(controlWindow);
		controlWindow.row().padTop(10);
		controlWindow.add(generationCheckBox).left().padLeft(20).padRight(20).expandX().colspan(2);
		controlWindow.row().padTop(6);
		controlWindow.add(infoCheckBox).left().padLeft(20).padRight(20).expandX().colspan(2);
		controlWindow.row().padTop(6);
		controlWindow.add(statsCheckBox).left().padLeft(20).padRight(20).expandX().colspan(2);
		controlWindow.row().padTop(6);
		controlWindow.add(debugCheckBox).left().padLeft(20).padRight(20).expandX().colspan(2);
		controlWindow.row().padTop(6);
		controlWindow.add(debugViewCheckBox).left().padLeft(20).padRight(20).expandX();
		controlWindow.row().padTop(10).padBottom(10);
		controlWindow.add(nextCarButton);
		controlWindow.add(restartButton).padRight(20);
		controlWindow.row();
		controlWindow.add(helpButton).colspan(2).padBottom(10);
		controlWindow.pack();
		// Stacks the controls below the information window, which must already be packed: y is the
		// stage height minus both window heights minus 20, leaving a 10-pixel gap between the
		// windows and 10 pixels above the top one.
		controlWindow.setPosition(getWidth()-controlWindow.getWidth()-10, getHeight()-infoWindow.getHeight()-controlWindow.getHeight()-20);
		
		// Each box's listener sets its window's visibility from the checked state, so copying the
		// current visibility keeps both in step: information and generation start shown,
		// statistics and debug start hidden.
		generationCheckBox.setChecked(generationWindow.isVisible());
		infoCheckBox.setChecked(infoWindow.isVisible());
		statsCheckBox.setChecked(statsWindow.isVisible());
		debugCheckBox.setChecked(debugWindow.isVisible());
		
		// Help Window
		Button closeHelpButton = new Button(skin);
		closeHelpButton.add("Close");
		closeHelpButton.addListener(new ChangeListener() {
			@Override public void changed(ChangeEvent event, Actor actor) {
				helpWindow.setVisible(false);
			}
		});
		
		helpWindow = new Window("Help Window", skin);
		helpWindow.setColor(1, 1, 1, 1f);
		addActor(helpWindow);
		helpWindow.row().pad(12);
		helpWindow.add("" +
				"BoxCar2D - where physics, evolution, artificial intelligence, and genetics collide.\n" + 
				"BoxCar2D imitates random evolution of cars based on natural selection.\n" +
				"How it works:\n" +
				"Each generation has 10 candidates and their performance is based on the distance they travel.\n" +
				"Every car has 30 seconds to finish the track (90 meters or until the engine stalls).\n" +
				"Track contains randomly generated terrain including hills and obstacles. Best 3 cars of each\n" +
				"generation mutates twice in the next generation, in addition 3 other best performers mutate\n" +
				"once, and there's always at least a single completely random generated car.\n" +
				"Each car has own genes that contains information about its shape (8 body parts), wheels (size\n" +
				"and number), and optional tool. Mutated parts are highlighted in red, while not changed parts\n" +
				"are green.\n" + 
				"Statistics window allows you quickly see the trend of evolution. Ideally, more generattions produce\n" +
				"better and better performing cars.\n");
		helpWindow.row().padBottom(10);
		helpWindow.add(closeHelpButton);
		helpWindow.pack();
		// Centred on the stage by subtracting half the window size from half the stage size, then
		// hidden until the help button shows it.
		helpWindow.setPosition(getWidth()/2-helpWindow.getWidth()/2, getHeight()/2-helpWindow.getHeight()/2);
		helpWindow.setVisible(false);
	}
	
	public void updateGenerationWindow(BoxWorld boxWorld) {
		// Show names and top distances of the current generation's cars
		generationWindow.setTitle("Generation: "+boxWorld.generation.generation);
		for (int i=0; i<Cfg.GENERATION_CARS_COUNT; i++) {
			// genesPool must hold at least GENERATION_CARS_COUNT entries, since every slot is
			// read.
			generationCarNamesLabels[i].setText(boxWorld.generation.genesPool[i].name+":");
			// Only slots before current have finished, so they show their recorded top distance
			// and later slots show a dash; with current at 3, slots 0 to 2 show numbers.
			if (i < boxWorld.generation.current) {
				generationCarTopDistanceLabels[i].setText(String.format("%.1f", boxWorld.generation.carsPool[i].topDistance));
			} else {
				generationCarTopDistanceLabels[i].setText("-");
			}
		}
	}
	
	@Override
	public boolean keyTyped(char character) {
		// These keys flip window visibility directly; the matching checkboxes are not updated.
		if (character == 'i') infoWindow.setVisible(!infoWindow.isVisible());
		if (character == 'd') debugWindow.setVisible(!debugWindow.isVisible());
		if (character == 's') statsWindow.setVisible(!statsWindow.isVisible());
		
		// Passing the character on lets the stage still deliver it to the focused actor.
		return super.keyTyped(character);
	}
	
	/**
	 * Overloads Stage.act with a world argument; the game calls it each frame before draw, and
	 * each block refreshes its window only while that window is visible.
	 */
	public void act(BoxWorld boxWorld) {
		if (debugWindow.isVisible()) {
			fpsLabel.setText(""+Gdx.graphics.getFramesPerSecond());
		}
		
		// Set the info stuff
		if (infoWindow.isVisible()) {
			infoWindow.setTitle(boxWorld.car.genes.name);
			timeLabel.setText(String.format("%.1f", boxWorld.timeLimit));
			// Speed and distance both come from the first part's horizontal velocity and
			// horizontal position.
			speedLabel.setText(String.format("%.1f", boxWorld.car.parts[0].getLinearVelocity().x));
			distanceLabel.setText(String.format("%.1f", boxWorld.car.parts[0].getPosition().x));
			carGenerationLabel.setText(""+boxWorld.car.genes.generation);
			averageSpeedLabel.setText(String.format("%.1f", boxWorld.car.averageSpeed));
			massLabel.setText(String.format("%.1f", boxWorld.car.getMass()));
		}
		
		if (generationWindow.isVisible()) {
			// Keeps the running car's row live; current must be a valid slot index while a car
			// runs.
			generationCarTopDistanceLabels[boxWorld.generation.current].setText(String.format("%.1f", boxWorld.car.topDistance));
		}
		
		// Refresh the chart and act the actors while the statistics window is shown
		if (statsWindow.isVisible()) {
			// The chart is rebuilt once per Stats change and the flag is cleared, so a new
			// generation's averages are charted without regenerating on every frame.
			if (stats.changed) {
				chart.generateChart();
				stats.changed = false;
			}
			
			// Stage actors act, and their actions advance, only on frames where the statistics
			// window is shown.
			super.act();
		}
	}
	
	@Override
	public void draw() {
		super.draw();
		
		// Draws Table debug lines over the stage's actors.
		Table.drawDebug(this);
	}
	
	@Override
	public void dispose() {
		// The skin is freed last because the controls and the chart were built from it.
		super.dispose();
		chart.dispose();
		skin.dispose();
	}
}
