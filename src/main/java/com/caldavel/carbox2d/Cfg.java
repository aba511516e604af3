package com.caldavel.carbox2d;

import com.badlogic.gdx.graphics.Color;

/**	Stałe gry. Wszystkie personalizowane ustawienia gry.
 * BOX_* - iteracje i krok symulacji Box2D
 * TO_WORLD i TO_BOX -  do przekształceń współrzędnych i rozmiarów
 * VIRTUAL_WIDTH i VIRTUAL_HEIGHT - szerokośc i wysokość okna symulacji
 */
public class Cfg {
	static final int BOX_VELOCITY_ITERATIONS = 10;
	static final int BOX_POSITION_ITERATIONS = 6;
	static final float BOX_STEP = 1 / 60f;
	public static final float TO_WORLD = 100f;
	/**
	 * TO_BOX is 0.01, so 100 screen units make 1 Box2D unit, and 250 becomes 2.5.
	 */
	public static final float TO_BOX = 1 / TO_WORLD;
	public static final int VIRTUAL_WIDTH = 1000;
	public static final int VIRTUAL_HEIGHT = 600; 
	public static final float ASPECT_RATIO = (float)VIRTUAL_WIDTH/(float)VIRTUAL_HEIGHT;
											// Fizyka Box2D
	public static float WORLD_GRAVITY = -9.8f;			// Grawitacja
	public static float FIXTURE_PART_DENSITY = 1f;		// Cechy części 
	public static float FIXTURE_PART_FRICTION = 0.6f;
	public static float FIXTURE_PART_RESTITUTION = 0.11f;
	public static float FIXTURE_GROUND_DENSITY = 1f;	// Podłoże
	public static float FIXTURE_GROUND_FRICTION = 0.95f;
	public static float FIXTURE_GROUND_RESTITUTION = 0.05f;
	public static float FIXTURE_TOOL_DENSITY = 0.5f;	// Narzędzie
	public static float FIXTURE_TOOL_FRICTION = 0.5f;
	public static float FIXTURE_TOOL_RESTITUTION = 0.13f;
	public static float FIXTURE_TOOL_SPEED = 4.5f;
	public static float FIXTURE_TOOL_TORQUE = 7;
	public static float FIXTURE_WHEEL_DENSITY = 0.93f;	// Koła
	public static float FIXTURE_WHEEL_FRICTION = 0.983f;
	public static float FIXTURE_WHEEL_RESTITUTION = 0.1f;
	public static float FIXTURE_WHEEL_SPEED = 11.5f;
	public static float FIXTURE_WHEEL_TORQUE = 4.72f;
	public static float FIXTURE_WHEEL_PENALTY = 0.954f;
	public static float FIXTURE_OBSTACLE_DENSITY = 0.25f;	// Przeszkody
	public static float FIXTURE_OBSTACLE_FRICTION = 0.55f;
	public static float FIXTURE_OBSTACLE_RESTITUTION = 0.25f;
	public static float CAR_WHEEL_DELTA = 2.5f;				// Consty
	public static float CAR_WHEEL_TARGET = 0.1f;
	public static int CAR_PARTS_COUNT = 8;					// Liczba części samochodu
	public static int CAR_WHEELS_COUNT = 2;					// Liczba kół
	/**
	 * Radians: about 12° and 170°.
	 */
	public static float CAR_PARTS_MIN_ANGLE = 0.20943952f;	// Najmniejszy kąt części
	public static float CAR_PARTS_MAX_ANGLE = 2.9670596f;	// Największy kąt części
	public static float CAR_PARTS_MIN_LENGTH = 0.39f;		// Najmniejsza długość części
	public static float CAR_PARTS_MAX_LENGTH = 1.55f;		// Największa długość części
	public static float CAR_WHEEL_MIN_SIZE = 0.23f;			// Najmniejsza promień koła
	public static float CAR_WHEEL_MAX_SIZE = 0.51f;			// Największy promień koła
	public static float TOOL_SIZE = 0.3f;					// Rozmiar narzędzia
	public static float ROUND_TIME_LIMIT = 30f;				// Limit czasu symulacji (rundy) w sekundach
	/**
	 * The first check happens at twice this value.
	 */
	public static float ROUND_STALL_LIMIT = 2.6f;			// Czas po którym symulacja(runda) sprawdza czy samochód nie zatrzymał się 
	public static float ROUND_STALL_DISTANCE = 0.5f;		// Dystans w jakim samochód musi przejechać by nie zostać zatrzymanym
	public static float ROUND_FINISH = 90f;					// Miejsce meta
	public static float GROUND_LIMIT = -3;					// Ground
	public static float GROUND_TOP = 1;
	public static float GROUND_BOT = -2.6f;
	public static float GROUND_CHAIN_LENGTH = 1;
	public static float GROUND_CHAIN_CHANGE = 0.24f;
	public static float GROUND_HILL_LENGTH = 1;
	public static float GROUND_HILL_CHANGE = 0.58f;
	public static int GROUND_WALL_MIN = 2;
	public static int GROUND_WALL_MAX = 10;
	public static float GROUND_WALL_SIZE_MIN = 0.095f;
	public static float GROUND_WALL_SIZE_MAX = 0.17f;
	public static int GROUND_RANDOM_MIN = 0;		// Przeszkody losowe
	public static int GROUND_RANDOM_MAX = 4;
	public static float GROUND_RANDOM_SIZE_MIN = 0.1f;
	public static float GROUND_RANDOM_SIZE_MAX = 0.2f;
	public static float GROUND_RANDOM_POS_MIN = 10;
	/**
	 * This is fixed once at class init, to 80. Changing ROUND_FINISH later does not update it.
	 */
	public static float GROUND_RANDOM_POS_MAX = ROUND_FINISH - 10;
	public static float MUTATIONS = 1;		// mutacje
	public static float MUTATE_WHEELS_COUNT = 0.09f;
	public static float MUTATE_WHEEL = 0.12f;
	public static float MUTATE_ANGLES = 0.22f;
	public static float MUTATE_LENGTHS = 0.22f;
	public static float MUTATE_TOOL = 0.15f;
	/**
	 * Rules: BEST_COUNT * BEST_MULTIPLIER + CARRY must not exceed CARS_COUNT, and neither may
	 * BEST_COUNT + CARRY. Here 3*2+3 = 9, which leaves one new random genome per generation.
	 */
	public static int GENERATION_CARS_COUNT = 10;		// Generacja
	public static int GENERATION_BEST_COUNT = 3;	// best will move to next round
	public static int GENERATION_BEST_MULTIPLIER = 2;	// each will produce ...
	public static int GENERATION_CARRY = 3;
	
	public static float GFX_GROUND_HEIGHT = 0.02f;
	public static float GFX_PART_COLOR = Color.toFloatBits(0.3f, 0.7f, 0.3f, 0.6f);
	public static float GFX_PART_DIFF_COLOR = Color.toFloatBits(0.9f, 0.3f, 0.1f, 0.6f);
	public static float GFX_WHEEL_COLOR = Color.toFloatBits(0.4f, 0.5f, 0.7f, 0.6f);
	public static float GFX_WHEEL_DIFF_COLOR = Color.toFloatBits(0.65f, 0.35f, 0.6f, 0.6f);

}
