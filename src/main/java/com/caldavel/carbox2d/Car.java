/*
 * Holds one car's genome, its Box2D part and wheel bodies and joints in arrays sized from the
 * genome's counts, plus driving statistics gathered per tick. BoxWorld.createCar fills the arrays,
 * BoxWorld.tick feeds positions into tick, and compareTo ranks cars by farthest distance.
 */
package com.caldavel.carbox2d;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Joint;

public class Car implements Comparable<Car> {
	public Genome genes;							// Geny samochodu
	public Body[] wheels;							// Koła
	public Body[] parts;							// Części
	public Joint[] wheelJoints;						// Połączenia z kołami
	public Joint[] partJoints;						// Połączenia między częściami
	public Body tool = null;						// Narzędzie
	public Joint toolJoint = null;					// Połączenie z narzędziem
	/**
	 * Cached total mass; 0 means not computed yet, so getMass sums only on its first call.
	 */
	private float mass = 0;							// Całkowita masa
	
													// Statystyki
	private int ticks = 0;							// Liczba updatów
	private float totalSpeed = 0;					// Całkowita szybkość z każdej aktualizacji
	public float topDistance = 0;					// Największa odległość
	public float topSpeed = 0;						// Największa szybkość
	public float averageSpeed = 0;					// Średnia szybkość
	
	
	public Car(Genome genes) {
		this.genes = genes;
		wheels = new Body[genes.wheelsCount];
		wheelJoints = new Joint[genes.wheelsCount];
		parts = new Body[genes.partsCount];
		partJoints = new Joint[genes.partsCount];
	}
	
	/**
	 * Converts a polar gene (length, angle in radians) to a point, e.g. length 1 at angle 0 gives
	 * (1, 0).
	 */
	public Vector2 getPartVector(int id) {
		return new Vector2((float)(genes.partLength[id] * Math.cos(genes.partAngle[id])), (float)(genes.partLength[id] * Math.sin(genes.partAngle[id])));
	}
	
	public float getMass() {
		// Later calls return the cache, which lets the value be read after the bodies are
		// destroyed, as long as one call happened while they existed.
		if (mass > 0) return mass;
		for (int i = 0; i < genes.partsCount; i++) {
			mass += parts[i].getMass();
		}
		for (int i = 0; i < genes.wheelsCount; i++) {
			mass += wheels[i].getMass();
		}
		if (tool != null) mass += tool.getMass();
		return mass;
	}
	
	public void tick(float distance, float speed) {
		ticks++;
		if (distance > topDistance) topDistance = distance;
		if (speed > topSpeed) topSpeed = speed;
		totalSpeed += speed;
		// Running mean over all ticks, e.g. speeds 2 then 4 give 6 / 2 = 3.
		averageSpeed = totalSpeed / ticks;
	}

	@Override
	public int compareTo(Car o) {
		// Reversed order puts the largest topDistance first, so Arrays.sort yields best-first.
		if (topDistance < o.topDistance) return 1;		// Sortowanie malejąco
		else if (topDistance > o.topDistance) return -1;
		else return 0;
	}

}
