/*
 * Keeps the genomes and finished cars of one generation. firstGeneration fills the pool with new
 * random genomes; BoxWorld takes getGenes for each round and returns the car through endRound,
 * which advances current. When all slots are filled, nextGeneration ranks the cars and builds the
 * next pool.
 */
package com.caldavel.carbox2d;

import java.util.Arrays;

public class Generation {
	
	public Genome[] genesPool = new Genome[Cfg.GENERATION_CARS_COUNT];		// Tworzy geny
	public Car[] carsPool = new Car[Cfg.GENERATION_CARS_COUNT];				// Tablica samochodów z każdej rundy
	public int generation = 0;							// Numeruje generacje
	/**
	 * -1 until prepareGeneration first sets it to 0.
	 */
	public int current = -1;							// Obecny punkt w tablicy samochodów w każdej rundzie 
	public int totalCars = 0;							// Liczy samochody
	
	
	public void firstGeneration() {
		for (int i = 0; i < Cfg.GENERATION_CARS_COUNT; i++) {
			totalCars++;
			genesPool[i] = new Genome(Cfg.CAR_PARTS_COUNT, Cfg.CAR_WHEELS_COUNT);
			carsPool[i] = null;
			genesPool[i].name = "Car" + totalCars;
		}
		prepareGeneration();
	}
	
	public void nextGeneration() {
		// Needs every slot filled; BoxWorld calls this only once current reaches
		// GENERATION_CARS_COUNT.
		Arrays.sort(carsPool);
		for (int i = 0; i < Cfg.GENERATION_BEST_MULTIPLIER * Cfg.GENERATION_BEST_COUNT; i++) {
			// i / multiplier maps slots 0,1 to car 0, 2,3 to car 1 and 4,5 to car 2 with the
			// default settings.
			genesPool[i] = new Genome(carsPool[i / Cfg.GENERATION_BEST_MULTIPLIER].genes);
		}
		
		for (int i = 0; i < Cfg.GENERATION_CARRY; i++) {
			// Cars ranked 3 to 5 each get one slot, 6 to 8 by default.
			genesPool[(Cfg.GENERATION_BEST_COUNT * Cfg.GENERATION_BEST_MULTIPLIER) + i] = new Genome(carsPool[Cfg.GENERATION_BEST_COUNT + i].genes);
		}
		
		// The remaining slots, only slot 9 by default, get new random genomes with fresh names.
		for (int i = Cfg.GENERATION_BEST_COUNT * Cfg.GENERATION_BEST_MULTIPLIER + Cfg.GENERATION_CARRY; i < Cfg.GENERATION_CARS_COUNT; i++) {
			totalCars++;
			genesPool[i] = new Genome(Cfg.CAR_PARTS_COUNT, Cfg.CAR_WHEELS_COUNT);
			genesPool[i].name = "Car" + totalCars;
		}
		prepareGeneration();
	}
	
	private void prepareGeneration() {
		current = 0;
		generation++;
	}
	
	public Genome getGenes() {
		return genesPool[current];
	}
	
	public void endRound(Car car) {
		carsPool[current] = car;
		current++;
	}

	
}
