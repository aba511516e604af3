/*
 * Runs BoxWorld without a window. Natives and a Gdx.graphics proxy are set once per class, and
 * each test builds its own world. Helpers start a world in MyGame's order, run frames in render
 * order and build a fixed drivable genome. The tests check car building, round limits, breeding,
 * genome bounds, ground teardown and stat averages through these helpers. One 1/60 s frame is both
 * the delta time isEnd reads and the physics step, so counted time and motion advance together.
 */
package com.caldavel.carbox2d;

import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJoint;
import com.badlogic.gdx.utils.GdxNativesLoader;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** A car's round, evolution and the rules under them, through BoxWorld as MyGame drives it, without a window. */
public class SimulationTest {
	/**
	 * At this rate 60 frames make one simulated second, which the tests use to turn time limits
	 * into frame counts.
	 */
	static final float FRAME = 1 / 60f;
	
	@BeforeClass
	public static void natives() {
		// Box2D's natives must load before any World exists; the proxy set next answers null to
		// every Graphics method but getDeltaTime, so a call to one returning a primitive would
		// throw NullPointerException on unboxing.
		GdxNativesLoader.load();
		// BoxWorld.isEnd reads the frame time; every frame here lasts 1/60 s.
		Gdx.graphics = (Graphics)Proxy.newProxyInstance(Graphics.class.getClassLoader(), new Class[] {Graphics.class},
				(proxy, method, args) -> method.getName().equals("getDeltaTime") ? FRAME : null);
	}
	
	/** A world started as MyGame.create starts it: ground, first generation, first car. */
	private static BoxWorld startedWorld() {
		BoxWorld boxWorld = new BoxWorld();
		// The ground needs the world, and nextRound needs the genes firstGeneration makes, so
		// these steps keep this order.
		boxWorld.createWorld();
		boxWorld.createGround();
		boxWorld.generation.firstGeneration();
		boxWorld.nextRound();
		return boxWorld;
	}
	
	/** One frame in the order of MyGame.render; true when the round ended in it. */
	private static boolean frame(BoxWorld boxWorld) {
		// isEnd runs before tick, so an ended car is replaced first and the new car gets this
		// frame's tick and step.
		boolean end = boxWorld.isEnd();
		if (end) {
			boxWorld.endOfRound();
			boxWorld.nextRound();
		}
		boxWorld.tick();
		// 10 velocity and 6 position iterations per step.
		boxWorld.world.step(FRAME, 10, 6);
		return end;
	}
	
	private static float bodiesMass(Car car) {
		// Sums the tool, parts and wheels straight from Box2D, giving a mass Stats did not compute
		// to check it against; car.tool is null when the genome has no tool.
		float mass = car.tool == null ? 0 : car.tool.getMass();
		for (Body body : car.parts) mass += body.getMass();
		for (Body body : car.wheels) mass += body.getMass();
		return mass;
	}
	
	/** A car that can drive: a regular octagon on two wheels at its lower vertices. */
	private static Genome drivingGenome(int tool) {
		// Every gene a car reads is set below, so this car is the same on each run whatever the
		// constructor put there.
		Genome genes = new Genome(8, 2);
		for (int i = 0; i < 8; i++) {
			// Angles step by pi/4 (0, 45, ..., 315 degrees), so every gap is 45 degrees and every
			// part is 1.2 long.
			genes.partAngle[i] = i * (float)(Math.PI / 4);
			genes.partLength[i] = 1.2f;
		}
		// Vertices 5 and 7 sit at 225 and 315 degrees, below the centre on either side of vertex 6
		// at 270; the tool's vertex 2 is at 90, the top.
		genes.wheelVertex = new int[] {5, 7};
		genes.wheelSize = new float[] {0.4f, 0.4f};
		genes.tool = tool;
		genes.toolVertex = 2;
		genes.toolSpeed = Cfg.FIXTURE_TOOL_SPEED;
		genes.toolTorque = Cfg.FIXTURE_TOOL_TORQUE;
		return genes;
	}
	
	@Test
	public void carIsBuiltFromItsGenomeAndDrivesItsRound() {
		BoxWorld boxWorld = new BoxWorld();
		boxWorld.createWorld();
		boxWorld.createGround();
		boxWorld.generation.firstGeneration();
		// Slot n gets tool n for n from 0 to TOOLS_COUNT, so the first three rounds run with no
		// tool, the square and the rectangle, as asserted below.
		for (int tool = 0; tool <= Tools.TOOLS_COUNT; tool++) boxWorld.generation.genesPool[tool] = drivingGenome(tool);
		boxWorld.nextRound();
		Car car = boxWorld.car;
		// A copy, so the check after the round compares against the bodies held now.
		ArrayList<Body> track = new ArrayList<Body>(boxWorld.ground.groundBodies);
		
		assertEquals(8, car.parts.length);
		// Each of the 8 parts is a three-vertex polygon.
		for (Body part : car.parts) assertEquals(3, ((PolygonShape)part.getFixtureList().get(0).getShape()).getVertexCount());
		assertEquals(2, car.wheels.length);
		assertTrue(((RevoluteJoint)car.wheelJoints[0]).isMotorEnabled());
		assertNull(car.tool);
		
		int frames = 0;
		// Only isEnd, tick and step run here, so frames counts the whole round; endOfRound and
		// nextRound follow once it ends.
		for (; !boxWorld.isEnd(); frames++) {
			boxWorld.tick();
			boxWorld.world.step(FRAME, 10, 6);
		}
		boxWorld.endOfRound();
		boxWorld.nextRound();
		// 30 s at 60 frames per second is 1800 frames; one more is allowed for float rounding in
		// the countdown.
		assertTrue("round within 30 s, took " + frames, frames <= Cfg.ROUND_TIME_LIMIT * 60 + 1);
		assertTrue("drove right: " + car.topDistance, car.topDistance > 3);
		
		// The next car, with a square tool, on the same track with the obstacles back in place.
		assertNotSame(car, boxWorld.car);
		assertEquals(1, boxWorld.generation.current);
		// The same ground body list after a round: within a generation the track is reused.
		assertEquals(track, boxWorld.ground.groundBodies);
		assertNotNull(boxWorld.car.tool);
		assertNotNull(boxWorld.car.toolJoint);
		for (int i = 0; i < boxWorld.ground.obstaclesBodies.size(); i++) {
			// Each obstacle is back at its stored start position and at rest.
			assertEquals(boxWorld.ground.obstaclesVertices.get(i), boxWorld.ground.obstaclesBodies.get(i).getPosition());
			assertEquals(0, boxWorld.ground.obstaclesBodies.get(i).getLinearVelocity().len(), 0);
		}
		boxWorld.endOfRound();
		boxWorld.nextRound();
		// The rectangle tool is twice as wide as it is high.
		Vector2 corner = new Vector2();
		((PolygonShape)boxWorld.car.tool.getFixtureList().get(0).getShape()).getVertex(0, corner);
		// For vertex 0, |x| is TOOL_SIZE and |y| half of it, so the half-extents stand 2:1.
		assertEquals(Cfg.TOOL_SIZE, Math.abs(corner.x), 1e-4f);
		assertEquals(Cfg.TOOL_SIZE / 2, Math.abs(corner.y), 1e-4f);
	}
	
	@Test
	public void generationEndsInStatsBreedingAndANewTrack() {
		BoxWorld boxWorld = startedWorld();
		// A copy, since the vertex list is cleared and refilled when the ground is rebuilt, as the
		// teardown test shows.
		ArrayList<Vector2> firstTrack = new ArrayList<Vector2>(boxWorld.ground.groundVertices);
		int trackBodies = boxWorld.ground.groundBodies.size();
		float realMass = 0;
		// Ten cars, each ended after a second as Next Car ends it; none has its mass asked while it runs.
		Car[] ran = new Car[Cfg.GENERATION_CARS_COUNT];
		// The tenth nextRound closes generation 1, so stats, breeding and the new track are
		// checked after the loop; frame would itself swap the car if a limit were hit within the
		// 60 frames.
		for (int car = 0; car < Cfg.GENERATION_CARS_COUNT; car++) {
			ran[car] = boxWorld.car;
			realMass += bodiesMass(boxWorld.car);
			for (int i = 0; i < 60; i++) frame(boxWorld);
			boxWorld.endOfRound();
			boxWorld.nextRound();
		}
		
		// One generation finished, so each stats series holds exactly one point.
		assertEquals(1, boxWorld.stats.averageTopDistance.size());
		assertEquals(realMass / Cfg.GENERATION_CARS_COUNT, boxWorld.stats.averageMass.get(0), 1e-3f);
		assertEquals(2, boxWorld.generation.generation);
		assertEquals(0, boxWorld.generation.current);
		// Different vertices but the same body count: the new track is built to the same size.
		assertNotEquals(firstTrack, boxWorld.ground.groundVertices);
		assertEquals(trackBodies, boxWorld.ground.groundBodies.size());
		
		// Sorted by top distance: the best 3 bred twice, the next 3 once, then new random genomes.
		Car[] sorted = boxWorld.generation.carsPool;
		// carsPool holds the same ten cars, reordered by descending topDistance.
		assertTrue(Arrays.asList(sorted).containsAll(Arrays.asList(ran)));
		for (int i = 1; i < sorted.length; i++) assertTrue(sorted[i - 1].topDistance >= sorted[i].topDistance);
		// Parent index in the sorted pool for child i: cars 0, 1 and 2 each give two children,
		// cars 3, 4 and 5 one each; a child's name is its parent's plus a dash and digits, and its
		// generation is 2.
		int[] parents = {0, 0, 1, 1, 2, 2, 3, 4, 5};
		for (int i = 0; i < parents.length; i++) {
			Genome child = boxWorld.generation.genesPool[i];
			assertTrue(child.name + " of " + sorted[parents[i]].genes.name, child.name.matches(sorted[parents[i]].genes.name + "-\\d+"));
			assertEquals(2, child.generation);
		}
		// Slot 9 holds a new genome of generation 1 rather than a child.
		assertEquals("Car11", boxWorld.generation.genesPool[9].name);
		assertEquals(1, boxWorld.generation.genesPool[9].generation);
		// Generation 2 opens with the top child from slot 0.
		assertSame(boxWorld.generation.genesPool[0], boxWorld.car.genes);
	}
	
	/** Calls isEnd for frames until it ends the round; returns the frames that took, or -1. */
	private static int framesToEnd(BoxWorld boxWorld, int frames) {
		// Calls isEnd alone, with no tick or step, so each call only adds FRAME to the round's
		// time while the car stays where place put it; the returned count starts at 1.
		for (int i = 1; i <= frames; i++) if (boxWorld.isEnd()) return i;
		return -1;
	}
	
	private static void place(BoxWorld boxWorld, float x, float y) {
		// Only part 0 is moved, at angle 0 and with no velocity; the checks below rely on isEnd
		// reacting to this body.
		boxWorld.car.parts[0].setTransform(x, y, 0);
		boxWorld.car.parts[0].setLinearVelocity(0, 0);
	}
	
	@Test
	public void roundEndsOnEachLimitAndNotBefore() {
		BoxWorld boxWorld = startedWorld();
		// At (0.6, 0) at rest nothing ends the round; each later step pushes one value past a
		// limit: y 6.1, y -4.1, x past ROUND_FINISH, then x speed 12.1.
		place(boxWorld, 0.6f, 0);
		assertFalse(boxWorld.isEnd());
		place(boxWorld, 0.6f, 6.1f);
		assertTrue(boxWorld.isEnd());
		place(boxWorld, 0.6f, -4.1f);
		assertTrue(boxWorld.isEnd());
		place(boxWorld, Cfg.ROUND_FINISH + 0.1f, 0);
		assertTrue(boxWorld.isEnd());
		place(boxWorld, 0.6f, 0);
		boxWorld.car.parts[0].setLinearVelocity(12.1f, 0);
		assertTrue(boxWorld.isEnd());
		
		// The time limit, then a full new round.
		boxWorld.timeLimit = 0.01f;
		// With 0.01 s left, under one 1/60 s frame, this isEnd runs the clock out and resets
		// timeLimit to ROUND_TIME_LIMIT.
		assertTrue(boxWorld.isEnd());
		assertEquals(Cfg.ROUND_TIME_LIMIT, boxWorld.timeLimit, 0);
		boxWorld.endOfRound();
		boxWorld.nextRound();
		
		// Stall: first checked at 5.2 s against x = 0, then every 2.6 s against the x of the last check.
		place(boxWorld, 0.4f, 0);
		int frames = framesToEnd(boxWorld, 400);
		assertTrue("stalled at frame " + frames, frames >= 311 && frames <= 313);
		boxWorld.endOfRound();
		boxWorld.nextRound();
		// At x = 1 the car passes the check at frame 312, so 330 calls end nothing; that check
		// stores x = 1.
		place(boxWorld, 1, 0);
		assertEquals(-1, framesToEnd(boxWorld, 330));
		// Moved 0.6 to 1.6, the car passes the 7.8 s check, frame 468, within calls 331 to 486;
		// the 10.4 s check, frame 624, finds it still at 1.6, 138 frames after 486, inside the 130
		// to 160 allowed.
		place(boxWorld, 1.6f, 0);
		assertEquals(-1, framesToEnd(boxWorld, 156));
		frames = framesToEnd(boxWorld, 200);
		assertTrue("stalled after " + frames, frames > 130 && frames <= 160);
	}
	
	private static boolean anglesValid(Genome genes) {
		for (int i = 0; i < genes.partsCount; i++) {
			// Part 0 is compared with the last part; a negative gap wraps by 2 pi, so angles 5.5
			// then 0 give about 0.78.
			float gap = genes.partAngle[i] - genes.partAngle[i == 0 ? genes.partsCount - 1 : i - 1];
			if (gap < 0) gap += (float)(2 * Math.PI);
			if (gap < Cfg.CAR_PARTS_MIN_ANGLE || gap > Cfg.CAR_PARTS_MAX_ANGLE) return false;
		}
		return true;
	}
	
	private static void assertGenomeBounds(Genome genes) {
		assertTrue(Arrays.toString(genes.partAngle), anglesValid(genes));
		assertTrue(genes.wheelsCount >= 0 && genes.wheelsCount < Cfg.CAR_PARTS_COUNT);
		for (float length : genes.partLength) assertTrue(length >= Cfg.CAR_PARTS_MIN_LENGTH && length <= Cfg.CAR_PARTS_MAX_LENGTH);
		// add returns false on a repeat, so two wheels on one vertex fail.
		HashSet<Integer> vertices = new HashSet<Integer>();
		for (int i = 0; i < genes.wheelsCount; i++) {
			assertTrue(genes.wheelSize[i] >= Cfg.CAR_WHEEL_MIN_SIZE && genes.wheelSize[i] <= Cfg.CAR_WHEEL_MAX_SIZE);
			assertTrue(genes.wheelVertex[i] >= 0 && genes.wheelVertex[i] < genes.partsCount);
			assertTrue("wheels share a vertex", vertices.add(genes.wheelVertex[i]));
		}
		assertTrue(genes.tool >= 0 && genes.tool <= Tools.TOOLS_COUNT);
		// toolVertex is only checked when there is a tool.
		if (genes.tool != Tools.TOOL_NONE) assertTrue(genes.toolVertex >= 0 && genes.toolVertex < genes.partsCount);
	}
	
	@Test
	public void genomesKeepTheirRulesThroughMutation() {
		int[] anglesChanged = new int[Cfg.CAR_PARTS_COUNT];
		for (int n = 0; n < 2000; n++) {
			Genome parent = new Genome(Cfg.CAR_PARTS_COUNT, Cfg.CAR_WHEELS_COUNT);
			assertGenomeBounds(parent);
			// A parent's tool never sits on the vertex of any of its wheels.
			if (parent.tool != Tools.TOOL_NONE) {
				for (int vertex : parent.wheelVertex) assertNotEquals("tool on a wheel's vertex", vertex, parent.toolVertex);
			}
			// The first copy is generation 2 and this one 3: each copy adds one to its parent's
			// generation.
			Genome child = new Genome(new Genome(parent));
			assertGenomeBounds(child);
			assertEquals(3, child.generation);
			for (int i = 0; i < Cfg.CAR_PARTS_COUNT; i++) {
				if (child.partAngle[i] != parent.partAngle[i]) anglesChanged[i]++;
			}
		}
		// Every part's angle mutates now and then, not only the last ones.
		for (int changed : anglesChanged) assertTrue(Arrays.toString(anglesChanged), changed > 0);
		
		// A part changed past the tolerance flags itself and the next one, wrapping round; a wheel beyond the
		// parent's count is new.
		Genome parent = new Genome(Cfg.CAR_PARTS_COUNT, 1);
		Genome child;
		// Draws children until one has two wheels, part 7's length moved by more than 0.01 and
		// parts 6 and 7 otherwise unchanged, so part 7's length is enough to set diffParts[7] and,
		// wrapping, diffParts[0].
		do child = new Genome(parent);
		while (child.wheelsCount != 2 || Math.abs(child.partLength[7] - parent.partLength[7]) <= 0.01f || child.partLength[6] != parent.partLength[6]
				|| child.partAngle[6] != parent.partAngle[6] || child.partAngle[7] != parent.partAngle[7]);
		assertTrue(child.diffParts[7] && child.diffParts[0]);
		assertTrue(child.diffWheels[1]);
		assertTrue(child.name.matches("Car-\\d+"));
	}
	
	@Test
	public void destroyedGroundLeavesNoBodiesAndIsBuiltAgain() {
		BoxWorld boxWorld = new BoxWorld();
		boxWorld.createWorld();
		boxWorld.createGround();
		assertTrue(boxWorld.ground.obstaclesBodies.size() >= 3 * (Cfg.GROUND_WALL_MIN + 1) + Cfg.GROUND_RANDOM_MIN + 1);
		// No car has been made, so the world's bodies are ground and obstacles only.
		assertEquals(boxWorld.ground.groundBodies.size() + boxWorld.ground.obstaclesBodies.size(), boxWorld.world.getBodyCount());
		boxWorld.ground.destroyGround();
		// destroyGround removes every body and empties the vertex and obstacle lists.
		assertEquals(0, boxWorld.world.getBodyCount());
		assertTrue(boxWorld.ground.groundVertices.isEmpty() && boxWorld.ground.obstaclesInfo.isEmpty() && boxWorld.ground.obstaclesVertices.isEmpty());
		boxWorld.ground.createGround();
		// After rebuilding, info, vertices and bodies line up one per obstacle.
		assertEquals(boxWorld.ground.obstaclesBodies.size(), boxWorld.ground.obstaclesInfo.size());
		assertEquals(boxWorld.ground.obstaclesBodies.size(), boxWorld.ground.obstaclesVertices.size());
		assertEquals(boxWorld.ground.groundBodies.size() + boxWorld.ground.obstaclesBodies.size(), boxWorld.world.getBodyCount());
	}
	
	@Test
	public void statsAverageEachGeneration() {
		BoxWorld boxWorld = new BoxWorld();
		boxWorld.createWorld();
		Genome twoWheels = drivingGenome(Tools.TOOL_NONE);
		Genome oneWheel = drivingGenome(Tools.TOOL_RECTANGLE);
		oneWheel.wheelsCount = 1;
		oneWheel.wheelSize = new float[] {0.25f};
		// No ground is made; createCar alone is enough for these stats.
		boxWorld.createCar(twoWheels);
		Car first = boxWorld.car;
		// tick's first argument acts as a distance and its second as a speed, as the averages
		// below show.
		first.tick(10, -2);
		boxWorld.createCar(oneWheel);
		Car second = boxWorld.car;
		second.tick(20, 6);
		second.tick(30, 2);
		
		boxWorld.stats.calculateStats(new Car[] {first, second});
		// Worked: top distances 10 and 30 average 20; average speeds 0 (from -2) and 4 average 2;
		// top speeds 0 and 6 average 3; wheels 2 and 1 give 1.5; one tool in two cars gives 0.5.
		assertEquals(20, boxWorld.stats.averageTopDistance.get(0), 1e-5f);
		// A negative average speed counts as 0.
		assertEquals(2, boxWorld.stats.averageSpeed.get(0), 1e-5f);
		assertEquals(3, boxWorld.stats.averageTopSpeed.get(0), 1e-5f);
		assertEquals((bodiesMass(first) + bodiesMass(second)) / 2, boxWorld.stats.averageMass.get(0), 1e-5f);
		assertEquals(1.5f, boxWorld.stats.averageWheelsCount.get(0), 1e-5f);
		// Averaged over all wheels, not over cars.
		assertEquals((0.4f + 0.4f + 0.25f) / 3, boxWorld.stats.averageWheelsSize.get(0), 1e-5f);
		assertEquals(0.5f, boxWorld.stats.averageToolsCount.get(0), 1e-5f);
		// changed is what the window test sees cleared once the chart has redrawn.
		assertTrue(boxWorld.stats.changed);
	}
}
