/*
 * Holds one shared Random and float helpers: randomRange scales nextFloat from [0, 1) into [min,
 * max); clamp bounds a value.
 */
package com.caldavel.carbox2d;

import java.util.Random;

public class Common
{
	public static Random		rand         = new Random ();
	
	/**
	 * A uniform float between min and max.
	 */
	public static float randomRange (float min, float max)
	{
		return min + rand.nextFloat () * (max - min);
	}
	
	public static float clamp (float value, float min, float max)
	{
		return Math.max (min, Math.min (max, value));
	}
}
