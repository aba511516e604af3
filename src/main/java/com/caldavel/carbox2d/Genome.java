/*
 * Holds one car's genes (body part angles and lengths, wheel attachment vertices and sizes, and an
 * optional tool) and builds them either at random or as a mutated copy of a parent. The copy
 * constructor runs mutate, then calculateDifferences, then setName, so differences are measured
 * against the finished child. The static genomeId counter is shared by all instances and supplies
 * the numeric suffix of each child's name. Wheel and tool vertices come from
 * getRandomFreeVertexId, which scans the current wheelVertex array, so unfilled slots must hold -1
 * before any vertex is picked.
 */
package com.caldavel.carbox2d;

import java.util.Arrays;

public class Genome
{
	/**
	 * Advanced once per child by setName, so name suffixes keep rising across all genomes; the
	 * first child gets 1.
	 */
	private static int			genomeId     = 1;
	
	public String				name         = "Car";
	public int					generation   = 1;
	
	/**
	 * Set only by the copy constructor; a flag marks a part whose own or preceding part's shape
	 * differs from the parent. Sized by CAR_PARTS_COUNT, so partsCount must not exceed it.
	 */
	public boolean []			diffParts    = new boolean[Cfg.CAR_PARTS_COUNT];									// Отличие этого генома от генома-предка
	/**
	 * One flag per wheel index, set for changed or newly added wheels.
	 */
	public boolean []			diffWheels   = new boolean[Cfg.CAR_PARTS_COUNT];
	
	// части тела
	public int					partsCount;	 																		// количество частей тела
	public float []				partAngle;																			// углы частей тела
	public float []				partLength;																			// длины частей тела
	
	// колеса
	public int					wheelsCount; 																		// количество колёс
	public int []				wheelVertex; 																		// номера узлов для крепления колёс
	public float []				wheelSize;																			// размеры колёс
	public float				wheelSpeed;
	public float				wheelTorque;
	
	// инструмент
	public int					tool;		 																		// код инструмента
	public int					toolVertex;  																		// номер узла для крепления инструмента
	public float				toolSpeed;
	public float				toolTorque;
	
	public Genome (int partsCount, int wheelsCount)
	{
		createRandomGenes (partsCount, wheelsCount);
	}
	
	public Genome (Genome orig)
	{
		mutate (orig);
		
		generation = orig.generation + 1;
		
		calculateDifferences (orig);
		
		setName (orig);
	}
	
	/**
	 * Вычисление отличий конструкции этой машинки от предка
	 */
	private void calculateDifferences (Genome orig)
	{
		// A changed angle or length of part i also marks part i+1, wrapping from the last part to
		// part 0; angle changes up to 0.001 and length changes up to 0.01 are not counted.
		for (int i = 0; i < partsCount; i++)
		{
			float diffAngle  = Math.abs (orig.partAngle[i]  - partAngle[i]);
			float diffLength = Math.abs (orig.partLength[i] - partLength[i]);
			
			if (diffAngle > 0.001f || diffLength > 0.01f)
			{
				diffParts[i] = true;
				diffParts[(i + 1) % partsCount] = true;
			}
		}
		
		// Wheels are compared by index; a wheel beyond the parent's count is new and always
		// marked, while wheels the child lost leave no flag.
		for (int j = 0; j < wheelsCount; j++)
		{
			if (j < orig.wheelsCount)
			{
				if (wheelVertex[j] != orig.wheelVertex[j] ||
					wheelSize[j] != orig.wheelSize[j])
				{
					diffWheels[j] = true;
				}
			}
			else
			{
				diffWheels[j] = true;
			}
		}
	}
	
	/**
	 * Создание случайного генотипа
	 */
	private void createRandomGenes (int partsCount, int wheelsCount)
	{	
		this.partsCount = partsCount;
		this.wheelsCount = wheelsCount;
		
		// длина и углы частей тела
		do
		{
			// Redraws the whole set until every wrapped gap between neighbouring sorted angles
			// lies within CAR_PARTS_MIN_ANGLE..CAR_PARTS_MAX_ANGLE.
			partAngle = generateRandomAngles ();
		}
		while (!isRandomAnglesValid (partAngle));
		
		partLength = new float[partsCount];
		
		for (int i = 0; i < partsCount; i++)
		{
			partLength[i] = Common.randomRange (Cfg.CAR_PARTS_MIN_LENGTH, Cfg.CAR_PARTS_MAX_LENGTH);
		}
		
		// колёса
		wheelVertex = new int[wheelsCount];
		
		for (int i = 0; i < wheelsCount; i++)
		{
			// Every slot starts at -1 so the default 0 is not taken as an occupied vertex while
			// the slots are picked one by one below.
			wheelVertex[i] = -1;
		}
		
		for (int i = 0; i < wheelsCount; i++)
		{
			wheelVertex[i] = getRandomFreeVertexId ();
		}
		
		wheelSize = new float[wheelsCount];
		
		for (int i = 0; i < wheelsCount; i++)
		{
			wheelSize[i] = Common.randomRange (Cfg.CAR_WHEEL_MIN_SIZE, Cfg.CAR_WHEEL_MAX_SIZE);
		}
		
		// Each wheel multiplies the speed by FIXTURE_WHEEL_PENALTY: with a penalty of 0.9 and
		// three wheels the result is 0.729 of FIXTURE_WHEEL_SPEED, and zero wheels keep the full
		// speed.
		wheelSpeed = Cfg.FIXTURE_WHEEL_SPEED * (float)Math.pow (Cfg.FIXTURE_WHEEL_PENALTY, wheelsCount);
		wheelTorque = Cfg.FIXTURE_WHEEL_TORQUE;
		
		// инструмент
		tool = (int)(Math.random () * 3.0);
		
		// The tool code is 0, 1 or 2 with equal odds; a vertex is drawn only when a tool exists,
		// and it avoids every wheel vertex.
		if (tool != Tools.TOOL_NONE)
		{
			toolVertex = getRandomFreeVertexId ();
			// Direction is a coin flip between minus and plus FIXTURE_TOOL_SPEED.
			toolSpeed = (Math.random () < 0.5 ? -1 : 1) * Cfg.FIXTURE_TOOL_SPEED;
			toolTorque = Cfg.FIXTURE_TOOL_TORQUE;
		}
	}
	
	private void mutate (Genome orig)
	{
		// само мутирование генома
		
		partsCount = orig.partsCount;
		wheelsCount = orig.wheelsCount;
		
		// With probability MUTATE_WHEELS_COUNT times MUTATIONS the count moves by one either way,
		// then is clamped to 0..CAR_PARTS_COUNT-1.
		if (Math.random () < Cfg.MUTATE_WHEELS_COUNT * Cfg.MUTATIONS)
		{
			if (Math.random () < 0.5)
			{
				wheelsCount ++;
			}
			else
			{
				wheelsCount --;
			}
		}
		
		if (wheelsCount < 0)
		{
			wheelsCount = 0;
		}
		
		if (wheelsCount > Cfg.CAR_PARTS_COUNT - 1)
		{
			wheelsCount = Cfg.CAR_PARTS_COUNT - 1;
		}
		
		// Starts as the parent's angles, so each new angle is checked against whole neighbours.
		partAngle = Arrays.copyOf (orig.partAngle, partsCount);
		
		for (int i = 0; i < partsCount; i++)
		{
			if (Math.random () < Cfg.MUTATE_ANGLES * Cfg.MUTATIONS)
			{
				// новый угол выбирается между углами соседних частей
				float incAngle = orig.partAngle[i == partsCount - 1 ? 0 : i + 1];
				float decAngle = orig.partAngle[i == 0 ? partsCount - 1 : i - 1];
				
				// The range runs forward from the previous neighbour to the next, wrapping past
				// 2π: with decAngle 6.0 and incAngle 0.5 the limit is 0.5 - 6.0 + 2π ≈ 0.78, so
				// the new angle lands in 6.0..6.78 and is folded back below 2π.
				float localRangeLimit = incAngle - decAngle;
				if (localRangeLimit < 0) localRangeLimit += (float)(2 * Math.PI);
				
				partAngle[i] = Common.randomRange (decAngle, decAngle + localRangeLimit);
				
				if (partAngle[i] > (float)(2 * Math.PI)) partAngle[i] -= (float)(2 * Math.PI);
				
				// A result that breaks the gap limits is reverted to the parent angle, so the
				// array stays valid after each step.
				if (!isRandomAnglesValid (partAngle)) partAngle[i] = orig.partAngle[i];
			}
			else
			{
				partAngle[i] = orig.partAngle[i];
			}
		}
		
		partLength = new float[partsCount];
		
		for (int i = 0; i < partsCount; i++)
		{
			// A mutated length is redrawn over the whole allowed range, not nudged from the parent
			// value.
			if (Math.random () < Cfg.MUTATE_LENGTHS * Cfg.MUTATIONS)
			{
				partLength[i] = Common.randomRange (Cfg.CAR_PARTS_MIN_LENGTH, Cfg.CAR_PARTS_MAX_LENGTH);
			}
			else
			{
				partLength[i] = orig.partLength[i];
			}
		}
		
		wheelVertex = new int[wheelsCount];
		// -1 in the unfilled slots, so their default 0 does not count as an occupied vertex.
		Arrays.fill (wheelVertex, -1);
		
		for (int i = 0; i < wheelsCount; i++)
		{
			// Inherited wheels keep the parent's vertex by index; only slots added by a grown
			// count pick a free vertex, which avoids the slots already copied.
			if (i < orig.wheelsCount)
			{
				wheelVertex[i] = orig.wheelVertex[i];
			}
			else
			{
				wheelVertex[i] = getRandomFreeVertexId ();
			}
		}
		
		wheelSize = new float[wheelsCount];
		
		for (int i = 0; i < wheelsCount; i++)
		{
			if (i < orig.wheelsCount)
			{
				// Only inherited wheels can mutate their size; added wheels always get a fresh
				// random size.
				if (Math.random () < Cfg.MUTATE_WHEEL * Cfg.MUTATIONS)
				{
					wheelSize[i] = Common.randomRange (Cfg.CAR_WHEEL_MIN_SIZE, Cfg.CAR_WHEEL_MAX_SIZE);
				}
				else
				{
					wheelSize[i] = orig.wheelSize[i];
				}
			}
			else
			{
				wheelSize[i] = Common.randomRange (Cfg.CAR_WHEEL_MIN_SIZE, Cfg.CAR_WHEEL_MAX_SIZE);
			}
		}
		
		// Recomputed because the wheel count may have changed above.
		wheelSpeed = Cfg.FIXTURE_WHEEL_SPEED * (float)Math.pow (Cfg.FIXTURE_WHEEL_PENALTY, wheelsCount);
		wheelTorque = Cfg.FIXTURE_WHEEL_TORQUE;
		
		// A tool mutation toggles: a parent without a tool draws a fresh code in 0..2 with a new
		// vertex and direction, while a parent with a tool loses it and toolVertex, toolSpeed and
		// toolTorque stay at zero.
		if (Math.random () < Cfg.MUTATE_TOOL * Cfg.MUTATIONS)
		{
			if (orig.tool == Tools.TOOL_NONE)
			{
				tool = (int)(Math.random () * 3.0);
				toolVertex = getRandomFreeVertexId ();
				toolSpeed = (Math.random () < 0.5 ? -1 : 1) * Cfg.FIXTURE_TOOL_SPEED;
				toolTorque = Cfg.FIXTURE_TOOL_TORQUE;
			}
			else
			{
				tool = Tools.TOOL_NONE;
			}
		}
		else
		{
			tool = orig.tool;
			toolVertex = orig.toolVertex;
			toolSpeed = orig.toolSpeed;
			toolTorque = orig.toolTorque;
		}
	}
	
	private void setName (Genome orig)
	{
		// Keeps only the text before the first dash: with genomeId 7, parent "Car" and parent
		// "Car-3" both give "Car-7".
		if (!orig.name.contains ("-"))
			name = orig.name + "-" + genomeId;
		else
			name = orig.name.substring (0, orig.name.indexOf ("-")) + "-" + genomeId;
		
		genomeId++;
	}
	
	private float [] generateRandomAngles ()
	{
		float [] angles = new float[partsCount];
		
		for (int i = 0; i < partsCount; i++)
		{
			angles[i] = (float)((float)(2 * Math.PI) * Math.random ());
		}
		
		// Sorting puts neighbouring parts in increasing angle order, which the gap check in
		// isRandomAnglesValid depends on.
		Arrays.sort (angles);
		
		return angles;
	}
	
	private boolean isRandomAnglesValid (float[] angles)
	{
		for (int i = 0; i < partsCount; i++)
		{
			// Gap to the previous angle; for i = 0 it wraps to the last one and adds 2π, so angles
			// 0.2 and 5.9 give a gap of about 0.58.
			int indx = i == 0 ? partsCount - 1 : i - 1;
			
			float angle = angles[i] - angles[indx];
			if (angle < 0) angle += (float)(2 * Math.PI);
			
			if (angle > Cfg.CAR_PARTS_MAX_ANGLE || angle < Cfg.CAR_PARTS_MIN_ANGLE)
			{
				return false;
			}
		}
		
		return true;
	}
	
	private int getRandomFreeVertexId ()
	{
		int result = 0;
		
		while (true)
		{
			// Draws a vertex in 0..partsCount-1 and redraws while any wheel slot already holds it;
			// -1 slots match nothing.
			result = (int)Math.floor (Math.random () * partsCount);
			
			boolean badVertex = false;
			
			for (int j = 0; j < wheelsCount; j++)
			{
				if (wheelVertex[j] == result)
				{
					badVertex = true;
					break;
				}
			}
			
			if (!badVertex)
			{
				break;
			}
		}
		
		return result;
	}
}
