package com.caldavel.carbox2d;

import java.util.ArrayList;

/**
 * Every list gains exactly one entry per calculateStats call, so the same index refers to the same
 * call in all lists.
 */
public class Stats {
	public ArrayList<Float> averageTopDistance;
	public ArrayList<Float> averageSpeed;
	public ArrayList<Float> averageTopSpeed;
	public ArrayList<Float> averageMass;
	public ArrayList<Float> averageWheelsCount;
	public ArrayList<Float> averageWheelsSize;
	public ArrayList<Float> averageToolsCount;
	
	public boolean changed = false;
	
	public Stats() {
		averageTopDistance = new ArrayList<Float>();
		averageSpeed = new ArrayList<Float>();
		averageTopSpeed = new ArrayList<Float>();
		averageMass = new ArrayList<Float>();
		averageWheelsCount = new ArrayList<Float>();
		averageWheelsSize = new ArrayList<Float>();
		averageToolsCount = new ArrayList<Float>();
	}
	
	/**
	 * cars must be non-empty: with zero cars every float division here gives NaN.
	 */
	public void calculateStats(Car[] cars) {
		float avgValue = 0;
				
		// Calculate the average top distance of the generation
		for (int i=0; i<cars.length; i++) {
			avgValue += cars[i].topDistance;
		}
		averageTopDistance.add(avgValue/cars.length);
		
		// Calculate the average speed of the generation (negative speeds count as 0)
		avgValue = 0;
		for (int i=0; i<cars.length; i++) {
			avgValue += (cars[i].averageSpeed < 0) ? 0 : cars[i].averageSpeed;
		}
		averageSpeed.add(avgValue/cars.length);
		
		// Calculate the average top speed of the generation
		avgValue = 0;
		for (int i=0; i<cars.length; i++) {
			avgValue += cars[i].topSpeed;
		}
		averageTopSpeed.add(avgValue/cars.length);

		// Calculate the average mass of the generation
		avgValue = 0;
		for (int i=0; i<cars.length; i++) {
			avgValue += cars[i].getMass();
		}
		averageMass.add(avgValue/cars.length);
		
		// Calculate wheels count
		avgValue = 0;
		for (int i=0; i<cars.length; i++) {
			avgValue += cars[i].genes.wheelsCount;
		}
		averageWheelsCount.add(avgValue/cars.length);

		// Calculate wheels size
		int wheelsCount = 0;
		avgValue = 0;
		for (int i=0; i<cars.length; i++) {
			for (int j=0; j<cars[i].genes.wheelsCount; j++) {
				avgValue += cars[i].genes.wheelSize[j];
				wheelsCount++;
			}
		}
		averageWheelsSize.add(avgValue/wheelsCount);
		
		// Calculate tools count
		avgValue = 0;
		for (int i=0; i<cars.length; i++) {
			// Tool 0 counts as none, so the value is the share of cars with a tool; for example, 3
			// of 10 gives 0.3.
			avgValue += cars[i].genes.tool == Tools.TOOL_NONE ? 0 : 1;
		}
		averageToolsCount.add(avgValue/cars.length);
		
		// GuiStage.act reads and clears this flag to rebuild the chart.
		changed = true;
	}
}
