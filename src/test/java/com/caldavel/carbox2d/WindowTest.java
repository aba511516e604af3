/*
 * Drives the real game from the test thread: start launches it with the launcher's configuration
 * and waits 30 frames. Every read or change of game state goes through onGl, which posts a task to
 * the GL thread and blocks on its result. Private fields of MyGame and GuiStage are read by
 * reflection. Clicks go straight to the stage at converted screen points, while held keys, Ctrl +
 * click, focus and resizing go through xdotool to the window found by its title. The static game
 * and its current world carry over from test to test.
 */
package com.caldavel.carbox2d;

import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.badlogic.gdx.graphics.GL10;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.utils.BufferUtils;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start, windows, controls, keys, drawing and resizing through MyGame in a real window, started as
 * the launcher starts it. Needs a display (Xvfb) and, for held keys and Ctrl + click, xdotool. The
 * tests run in name order, the first on the state the start left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WindowTest {
	/**
	 * Shared by every test; the world Restart replaces is read afresh each time through world()
	 * and stage().
	 */
	static MyGame game;
	
	@BeforeClass
	public static void start() throws Exception {
		LwjglApplicationConfiguration config = Main.config();
		// With forceExit false the application does not call System.exit when it ends, so the test
		// JVM outlives it.
		config.forceExit = false;
		game = new MyGame();
		new LwjglApplication(game, config);
		// Waiting 30 frames lets create and the first renders finish before any test reads state.
		frames(30);
	}
	
	/** Runs the call on the GL thread, between two frames, and returns its result. */
	static <T> T onGl(Callable<T> call) throws Exception {
		// get rethrows a failed call or assertion wrapped in an ExecutionException, and fails
		// after 30 s if the GL thread never runs the task.
		FutureTask<T> task = new FutureTask<T>(call);
		Gdx.app.postRunnable(task);
		return task.get(30, TimeUnit.SECONDS);
	}
	
	static void frames(int count) throws Exception {
		// Each empty task must wait for a later pass of the GL loop, so count calls span about
		// count frames.
		for (int i = 0; i < count; i++) onGl(() -> null);
	}
	
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		// Only fields declared on the owner's own class are found, not inherited ones.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		// The caller's variable type picks T; a mismatch throws ClassCastException there.
		return (T)field.get(owner);
	}
	
	static BoxWorld world() throws Exception {
		return field(game, "boxWorld");
	}
	
	static GuiStage stage() throws Exception {
		return field(game, "guiStage");
	}
	
	static String text(String label) throws Exception {
		return ((Label)field(stage(), label)).getText().toString();
	}
	
	/** The mouse moved to a point of the actor, pressed and released there, as the stage gets it. */
	static void click(Actor actor, float x, float y) throws Exception {
		onGl(() -> {
			// Local point to stage, then to screen coordinates with y growing downward, which is
			// what the stage's input methods take.
			Vector2 point = actor.localToStageCoordinates(new Vector2(x, y));
			actor.getStage().stageToScreenCoordinates(point);
			// A move first, then press and release at the same point with pointer 0 and the left
			// button, all in one GL task.
			actor.getStage().mouseMoved((int)point.x, (int)point.y);
			actor.getStage().touchDown((int)point.x, (int)point.y, 0, 0);
			actor.getStage().touchUp((int)point.x, (int)point.y, 0, 0);
			return null;
		});
	}
	
	static void click(Actor actor) throws Exception {
		click(actor, actor.getWidth() / 2, actor.getHeight() / 2);
	}
	
	static Button button(String caption) throws Exception {
		// Only direct children of the control and help windows are searched; a button matches when
		// its first child is a Label whose text, with spaces trimmed, equals the caption.
		for (Window window : new Window[] {stage().controlWindow, stage().helpWindow}) {
			for (Actor child : window.getChildren()) {
				if (child instanceof Button && ((Button)child).getChildren().get(0) instanceof Label
						&& ((Label)((Button)child).getChildren().get(0)).getText().toString().trim().equals(caption)) return (Button)child;
			}
		}
		// Fails the test, naming the caption, when no button matches.
		throw new AssertionError("no button " + caption);
	}
	
	static void xdotool(String... args) throws Exception {
		java.util.List<String> command = new java.util.ArrayList<String>(java.util.Arrays.asList(args));
		command.add(0, "xdotool");
		// The exit code must be 0; inheritIO passes xdotool's output to the test's console, and
		// waitFor blocks until it exits.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}
	
	@Test
	public void j01StartsWithTrackCarAndWindows() throws Exception {
		// The window opens at the virtual size Main.config sets.
		assertEquals(Cfg.VIRTUAL_WIDTH, (int)onGl(() -> Gdx.graphics.getWidth()));
		assertEquals(Cfg.VIRTUAL_HEIGHT, (int)onGl(() -> Gdx.graphics.getHeight()));
		GuiStage stage = stage();
		assertTrue(stage.generationWindow.isVisible() && stage.infoWindow.isVisible() && stage.controlWindow.isVisible());
		assertFalse(stage.statsWindow.isVisible() || stage.debugWindow.isVisible() || stage.helpWindow.isVisible());
		BoxWorld boxWorld = world();
		assertFalse(boxWorld.ground.groundVertices.isEmpty());
		// cpy, because getPosition returns a vector that later steps overwrite.
		Vector2 at = onGl(() -> boxWorld.car.parts[0].getPosition().cpy());
		float timeLeft = boxWorld.timeLimit;
		frames(20);
		assertNotEquals(at, onGl(() -> boxWorld.car.parts[0].getPosition().cpy()));
		// Either the time limit counted down or the round already ended and the pool moved on.
		assertTrue(boxWorld.timeLimit < timeLeft || boxWorld.generation.current > 0);
	}
	
	@Test
	public void j04GenerationWindowListsTheCarsAndTheRunningDistance() throws Exception {
		// Shows the window and starts a fresh round in one GL task, so the labels checked belong
		// to this round.
		onGl(() -> { stage().generationWindow.setVisible(true); game.nextCar(); return null; });
		BoxWorld boxWorld = world();
		Label[] names = field(stage(), "generationCarNamesLabels");
		Label[] distances = field(stage(), "generationCarTopDistanceLabels");
		assertEquals("Generation: " + boxWorld.generation.generation, stage().generationWindow.getTitle());
		// Every name label is its genome's name followed by a colon.
		for (int i = 0; i < Cfg.GENERATION_CARS_COUNT; i++) assertEquals(boxWorld.generation.genesPool[i].name + ":", names[i].getText().toString());
		int running = boxWorld.generation.current;
		// A finished car shows its topDistance to one decimal; the car after the running one shows
		// a dash.
		if (running > 0) assertEquals(String.format("%.1f", boxWorld.generation.carsPool[running - 1].topDistance), distances[running - 1].getText().toString());
		if (running < Cfg.GENERATION_CARS_COUNT - 1) assertEquals("-", distances[running + 1].getText().toString());
		// The next frame shows the distance the running car had when it began.
		String before = onGl(() -> String.format("%.1f", boxWorld.car.topDistance));
		assertEquals(before, onGl(() -> distances[running].getText().toString()));
	}
	
	@Test
	public void j05InformationWindowShowsTheRunningCar() throws Exception {
		onGl(() -> { stage().infoWindow.setVisible(true); game.nextCar(); return null; });
		BoxWorld boxWorld = world();
		// All values are read in one GL task, so they come from the same frame; the labels, read
		// in a later task, must show them to one decimal, with the window title as the car's name.
		String expected = onGl(() -> boxWorld.car.genes.name + String.format(" %.1f ", boxWorld.timeLimit) + boxWorld.car.genes.generation
				+ String.format(" %.1f %.1f %.1f %.1f", boxWorld.car.parts[0].getLinearVelocity().x, boxWorld.car.averageSpeed, 
						boxWorld.car.parts[0].getPosition().x, boxWorld.car.getMass()));
		assertEquals(expected, onGl(() -> stage().infoWindow.getTitle() + " " + text("timeLabel") + " " + text("carGenerationLabel") + " "
				+ text("speedLabel") + " " + text("averageSpeedLabel") + " " + text("distanceLabel") + " " + text("massLabel")));
	}
	
	@Test
	public void j06StatisticsChartShowsThePickedSeriesOncePerGeneration() throws Exception {
		// Restart gives fresh stats, so the chart starts with no points.
		click(button("Restart"));
		onGl(() -> { stage().statsWindow.setVisible(true); return null; });
		ChartControl chart = field(stage(), "chart");
		Stats stats = world().stats;
		// The chart holds the stats series itself, not a copy, so new points reach it directly.
		assertSame(stats.averageTopDistance, chart.data);
		assertTrue(chart.data.isEmpty());
		
		// Open the select box and pick Mass from its list.
		SelectBox statsBox = field(stage(), "statsBox");
		// Clicking opens the select box's list, which the stage root gets as its last child inside
		// a ScrollPane; two frames let it appear.
		click(statsBox);
		frames(2);
		List list = onGl(() -> (List)((ScrollPane)stage().getRoot().getChildren().peek()).getWidget());
		// Rows count from the top while y grows upward, so row k's centre is at height - (k + 0.5)
		// * itemHeight; k = 3 gives 3.5 and picks entry 3, Mass.
		click(list, list.getWidth() / 2, list.getHeight() - 3.5f * list.getItemHeight());
		assertEquals(3, statsBox.getSelectionIndex());
		assertSame(stats.averageMass, chart.data);
		
		onGl(() -> {
			// Ten nextCar calls end one generation, adding one point to the picked series.
			for (int i = 0; i < Cfg.GENERATION_CARS_COUNT; i++) game.nextCar();
			return null;
		});
		assertEquals(1, chart.data.size());
		frames(1);
		// Drawing the chart in the next frame clears changed.
		assertFalse("the chart is redrawn once", stats.changed);
	}
	
	@Test
	public void j07DebugWindowShowsFramesPerSecond() throws Exception {
		onGl(() -> { stage().debugWindow.setVisible(true); return null; });
		// Frames per second is counted over a whole second, so 90 frames, 1.5 s at 60, give it a
		// nonzero value.
		frames(90);
		String fps = onGl(() -> "" + Gdx.graphics.getFramesPerSecond());
		assertTrue(fps, Integer.parseInt(fps) > 0);
		assertEquals(fps, text("fpsLabel"));
	}
	
	@Test
	public void j08ControlsRestartToggleWindowsDebugViewAndRounds() throws Exception {
		BoxWorld old = world();
		click(button("Restart"));
		// Restart builds a new BoxWorld at generation 1, round 0, on a new track, and the stage
		// stays the input processor.
		assertNotSame(old, world());
		assertEquals(1, world().generation.generation);
		assertEquals(0, world().generation.current);
		assertNotEquals(old.ground.groundVertices, world().ground.groundVertices);
		assertSame(stage(), Gdx.input.getInputProcessor());
		
		String[][] boxes = {{"generationCheckBox", "generationWindow"}, {"infoCheckBox", "infoWindow"}, {"statsCheckBox", "statsWindow"}, {"debugCheckBox", "debugWindow"}};
		// Each check box mirrors its window's visibility and toggles it on each click.
		for (String[] box : boxes) {
			CheckBox checkBox = field(stage(), box[0]);
			Window window = field(stage(), box[1]);
			boolean shown = checkBox.isChecked();
			assertEquals(box[1], shown, window.isVisible());
			click(checkBox);
			assertEquals(box[1], !shown, window.isVisible());
			click(checkBox);
			assertEquals(box[1], shown, window.isVisible());
		}
		
		boolean debugView = field(game, "debugView");
		click((CheckBox)field(stage(), "debugViewCheckBox"));
		assertEquals(!debugView, field(game, "debugView"));
		// The width after the toggle: 10 when debugView is now on, 1000 when off, the normal
		// camera that j10 finds at 100 times the car's x.
		assertEquals(debugView ? 1000 : 10, ((OrthographicCamera)field(game, "camera")).viewportWidth, 0);
		click((CheckBox)field(stage(), "debugViewCheckBox"));
		assertEquals(debugView, field(game, "debugView"));
		
		Car running = world().car;
		click(button("Next Car"));
		assertNotSame(running, world().car);
		// The ended car is stored in carsPool just before the new current index.
		assertSame(running, world().generation.carsPool[world().generation.current - 1]);
		
		click(button("Show Help"));
		assertTrue(stage().helpWindow.isVisible());
		click(button("Close"));
		assertFalse(stage().helpWindow.isVisible());
	}
	
	@Test
	public void j09KeysToggleWindowsViewsAndEndTheRound() throws Exception {
		String[][] keys = {{"i", "infoWindow"}, {"d", "debugWindow"}, {"s", "statsWindow"}};
		for (String[] key : keys) {
			Window window = field(stage(), key[1]);
			boolean shown = window.isVisible();
			// keyTyped goes to the stage on the GL thread; each of i, d and s toggles its window.
			onGl(() -> stage().keyTyped(key[0].charAt(0)));
			assertEquals(key[0], !shown, window.isVisible());
			onGl(() -> stage().keyTyped(key[0].charAt(0)));
			assertEquals(key[0], shown, window.isVisible());
		}
		
		// Focuses the window found by its title and puts the mouse at (500, 560) inside it, so
		// held keys and clicks reach the game.
		xdotool("search", "--sync", "--name", Main.config().title, "windowfocus", "--sync", "mousemove", "--window", "%1", "500", "560");
		// A held q turns debugView on and a held w turns it off; five frames give the game time to
		// see each key down.
		xdotool("keydown", "q");
		frames(5);
		assertTrue(field(game, "debugView"));
		xdotool("keyup", "q", "keydown", "w");
		frames(5);
		assertFalse(field(game, "debugView"));
		xdotool("keyup", "w");
		
		// A fresh round cannot stall yet: only a click with left Ctrl held ends it.
		onGl(() -> { game.nextCar(); return null; });
		Car running = world().car;
		xdotool("click", "1");
		frames(5);
		assertSame(running, world().car);
		xdotool("keydown", "ctrl", "click", "1", "keyup", "ctrl");
		frames(5);
		assertNotSame(running, world().car);
	}
	
	/** Whether some pixel is within 12 of the colour in each channel. */
	static boolean shows(ByteBuffer pixels, int red, int green, int blue) {
		// Four bytes per pixel in RGBA order; & 0xff reads each byte as 0 to 255.
		for (int i = 0; i < pixels.capacity(); i += 4) {
			if (Math.abs((pixels.get(i) & 0xff) - red) <= 12 && Math.abs((pixels.get(i + 1) & 0xff) - green) <= 12
					&& Math.abs((pixels.get(i + 2) & 0xff) - blue) <= 12) return true;
		}
		return false;
	}
	
	@Test
	public void j10DrawsTrackObstaclesAndTheCarFollowed() throws Exception {
		BoxWorld boxWorld = world();
		onGl(() -> {
			for (Window window : new Window[] {stage().generationWindow, stage().infoWindow, stage().controlWindow}) window.setVisible(false);
			// Skips up to 100 rounds until a car has a tool and at least two wheels, so tool and
			// both wheel colours can show.
			for (int i = 0; i < 100 && (boxWorld.car.tool == null || boxWorld.car.genes.wheelsCount < 2); i++) game.nextCar();
			return null;
		});
		// Half a second for the new car's wheels and tool to reach their vertices.
		frames(30);
		ByteBuffer pixels = onGl(() -> {
			// Only part 0 and wheel 0 drawn as changed from the parent, and the first obstacle brought into view.
			java.util.Arrays.fill(boxWorld.car.genes.diffParts, false);
			java.util.Arrays.fill(boxWorld.car.genes.diffWheels, false);
			boxWorld.car.genes.diffParts[0] = true;
			boxWorld.car.genes.diffWheels[0] = true;
			Vector2 car = boxWorld.car.parts[0].getPosition().cpy();
			// The first obstacle is put 2 units right of part 0, inside the followed view.
			boxWorld.ground.obstaclesBodies.get(0).setTransform(car.x + 2, car.y, 0);
			// render and glReadPixels run in the same GL task, so the read sees this frame's
			// drawing.
			game.render();
			ByteBuffer buffer = BufferUtils.newByteBuffer(Cfg.VIRTUAL_WIDTH * Cfg.VIRTUAL_HEIGHT * 4);
			Gdx.gl.glReadPixels(0, 0, Cfg.VIRTUAL_WIDTH, Cfg.VIRTUAL_HEIGHT, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
			// The camera is centred on part 0, at 100 times its x.
			assertEquals(car.x * 100, ((OrthographicCamera)field(game, "camera")).position.x, 1e-3f);
			return buffer;
		});
		// Each colour is its Cfg or WorldRenderer tint, times the placeholder texture, blended over the white background.
		assertTrue("ground", shows(pixels, 90, 70, 40));
		assertTrue("part", shows(pixels, 148, 209, 148));
		assertTrue("changed part", shows(pixels, 239, 148, 118));
		assertTrue("wheel", shows(pixels, 151, 163, 186));
		assertTrue("changed wheel", shows(pixels, 180, 145, 175));
		assertTrue("obstacle", shows(pixels, 189, 175, 91));
		assertTrue("tool", shows(pixels, 198, 151, 115));
	}
	
	@Test
	public void j11ResizingKeepsTheViewLetterboxed() throws Exception {
		// Each row holds window width and height, then the expected viewport x, y, width and
		// height. Worked: 1280 x 600 scales the 1000:600 view by min(1.28, 1) = 1, leaving 280
		// spare, 140 each side; 1000 x 800 leaves 200 in height, 100 above and below; 500 x 600
		// scales by 0.5 to 500 x 300, offset (600 - 300) / 2 = 150.
		int[][] sizes = {{1280, 600, 140, 0, 1000, 600}, {1000, 800, 0, 100, 1000, 600}, {500, 600, 0, 150, 500, 300}};
		for (int[] size : sizes) {
			// --sync waits until the window has its new size; three frames let the resize reach
			// the game.
			xdotool("search", "--name", Main.config().title, "windowsize", "--sync", "" + size[0], "" + size[1]);
			frames(3);
			IntBuffer viewport = onGl(() -> {
				IntBuffer buffer = BufferUtils.newIntBuffer(16);
				// GL_VIEWPORT fills the first four integers with x, y, width and height.
				Gdx.gl10.glGetIntegerv(GL20.GL_VIEWPORT, buffer);
				return buffer;
			});
			assertArrayEquals(new int[] {size[2], size[3], size[4], size[5]}, new int[] {viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3)});
			
			// A real click where the letterbox draws Next Car, its place in the 1000:600 view scaled and offset, ends a fresh
			// round; at the first size on a stage that Restart built in the resized window.
			Button next = button("Next Car");
			// The button's centre in the 1000-wide stage, scaled by viewport width / 1000.
			Vector2 place = next.localToStageCoordinates(new Vector2(next.getWidth() / 2, next.getHeight() / 2)).scl(size[4] / 1000f);
			Car running = onGl(() -> {
				if (size == sizes[0]) game.restart();
				stage().controlWindow.setVisible(true);
				game.nextCar();
				return world().car;
			});
			// xdotool's y counts from the window's top, so y = window height - bottom offset -
			// scaled y, and x adds the left offset; at 500 x 600 a stage point (x, y) lands at (x
			// / 2, 450 - y / 2).
			xdotool("search", "--name", Main.config().title, "mousemove", "--window", "%1", "" + (int)(size[2] + place.x), "" + (int)(size[1] - size[3] - place.y), "click", "1");
			frames(5);
			// The click hit Next Car, so a new car runs.
			assertNotSame(running, world().car);
		}
	}
}
