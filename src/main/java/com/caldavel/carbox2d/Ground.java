/*
 * Builds the track as a row of static Box2D chain bodies, each section starting where the previous
 * one ended, and places dynamic box and circle obstacles on it. Each section array runs from a
 * point at GROUND_LIMIT up through the surface points and back down to GROUND_LIMIT, so
 * tmp[tmp.length - 2] is the last surface point and seeds the next section. Surface points also
 * collect in groundVertices, and each obstacle's body, size-and-type pair and spawn position go
 * into three parallel lists at the same index, which resetObstacles reads and destroyGround
 * empties.
 */
package com.caldavel.carbox2d;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.ChainShape;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.physics.box2d.World;

import java.util.ArrayList;

public class Ground
{
	private World world;
	
	public ArrayList<Body>      groundBodies     = new ArrayList<Body> ();
	/**
	 * Surface points of all sections in build order, without the GROUND_LIMIT closing points.
	 */
	public ArrayList<Vector2>   groundVertices   = new ArrayList<Vector2> ();
	
	public ArrayList<Body>      obstaclesBodies    = new ArrayList<Body> ();
	/**
	 * x is the full width or diameter, 2 * size, and y the type code passed to createObstacle.
	 */
	public ArrayList<Vector2>   obstaclesInfo      = new ArrayList<Vector2> ();
	/**
	 * Spawn positions, used by resetObstacles to put each obstacle back.
	 */
	public ArrayList<Vector2>   obstaclesVertices  = new ArrayList<Vector2> ();
	
	public Ground (World world)
	{
		this.world = world;
	}
	
	public void createGround ()
	{
		Vector2[] tmp;
		
		// The first section is flat, starts at (-6, -2.5) and runs 8 units.
		tmp = createFlat (new Vector2 (-6, -2.5f), 8);
		groundBodies.add (createBody (tmp));
		// A copy is passed because createChain and createHill move begin in place, which would
		// otherwise alter the previous section's array.
		tmp = createChain (new Vector2 (tmp[tmp.length - 2]), 6);
		groundBodies.add (createBody (tmp));
		tmp = createHill  (new Vector2 (tmp[tmp.length - 2]), 8);
		groundBodies.add (createBody (tmp));
		tmp = createFlat (new Vector2  (tmp[tmp.length - 2]), 10);
		groundBodies.add (createBody (tmp));
		
		if (Cfg.GROUND_WALL_MAX > 0)
		{
			// The count lies in GROUND_WALL_MIN+1..GROUND_WALL_MAX: with 2 and 5, nextInt(3) gives
			// 0..2, so 3..5 boxes; MAX must exceed MIN or nextInt throws.
			int WallsCount = Common.rand.nextInt (Cfg.GROUND_WALL_MAX - Cfg.GROUND_WALL_MIN) + Cfg.GROUND_WALL_MIN + 1;
			
			float WallSize = Common.randomRange (Cfg.GROUND_WALL_SIZE_MIN, Cfg.GROUND_WALL_SIZE_MAX);
			
			for (int i = 0; i < WallsCount; i++)
			{
				// Boxes form a column at x = 24 with centres at i * (size + 0.5) - 1: with size
				// 0.5 they sit at -1, 0, 1 and so on.
				createObstacle (0, 24, i * (WallSize + 0.5f) - 1, WallSize);
			}
		}
		
		tmp = createChain (new Vector2  (tmp[tmp.length - 2]), 8);
		groundBodies.add (createBody (tmp));
		tmp = createHill  (new Vector2  (tmp[tmp.length - 2]), 4);
		groundBodies.add (createBody (tmp));
		tmp = createChain (new Vector2  (tmp[tmp.length - 2]), 8);
		groundBodies.add (createBody (tmp));
		tmp = createHill  (new Vector2  (tmp[tmp.length - 2]), 8);
		groundBodies.add (createBody (tmp));
		tmp = createHill  (new Vector2  (tmp[tmp.length - 2]), 6);
		groundBodies.add (createBody (tmp));
		tmp = createChain (new Vector2  (tmp[tmp.length - 2]), 8);
		groundBodies.add (createBody (tmp));
		tmp = createFlat (new Vector2  (tmp[tmp.length - 2]), 8);
		groundBodies.add (createBody (tmp));
		
		if (Cfg.GROUND_WALL_MAX > 0)
		{
			int WallsCount = Common.rand.nextInt (Cfg.GROUND_WALL_MAX - Cfg.GROUND_WALL_MIN) + Cfg.GROUND_WALL_MIN + 1;
			
			float WallSize = Common.randomRange (Cfg.GROUND_WALL_SIZE_MIN, Cfg.GROUND_WALL_SIZE_MAX);
			
			for (int i = 0; i < WallsCount; i++)
			{
				// Second wall column, at x = 72.
				createObstacle (0, 72, i * (WallSize + 0.5f) - 1, WallSize);
			}
		}
		
		tmp = createChain (new Vector2  (tmp[tmp.length - 2]), 20);
		groundBodies.add (createBody (tmp));
		
		if (Cfg.GROUND_WALL_MAX > 0)
		{
			// Third wall column at a random x drawn from the GROUND_RANDOM_POS range.
			float WallsPos = Common.randomRange (Cfg.GROUND_RANDOM_POS_MIN, Cfg.GROUND_RANDOM_POS_MAX);
			
			int WallsCount = Common.rand.nextInt (Cfg.GROUND_WALL_MAX - Cfg.GROUND_WALL_MIN) + Cfg.GROUND_WALL_MIN + 1;
			
			float WallSize = Common.randomRange (Cfg.GROUND_WALL_SIZE_MIN, Cfg.GROUND_WALL_SIZE_MAX);
			
			for (int i = 0; i < WallsCount; i++)
			{
				createObstacle (0, WallsPos, i * (WallSize + 0.5f) - 1, WallSize);
			}
		}
		
		if (Cfg.GROUND_RANDOM_MAX > 0)
		{
			int obj = Common.rand.nextInt (Cfg.GROUND_RANDOM_MAX - Cfg.GROUND_RANDOM_MIN) + Cfg.GROUND_RANDOM_MIN + 1;
			
			for (int i = 0; i < obj; i++)
			{
				// Type 1 gives circles, placed at height 1 with random x and radius.
				createObstacle (
								1,
								Common.randomRange (Cfg.GROUND_RANDOM_POS_MIN, Cfg.GROUND_RANDOM_POS_MAX),
								1,
								Common.randomRange (Cfg.GROUND_RANDOM_SIZE_MIN, Cfg.GROUND_RANDOM_SIZE_MAX)
								);
			}
		}
	}
	
	public void destroyGround ()
	{
		for (Body body : groundBodies)
		{
			world.destroyBody (body);
		}
		
		for (Body obs : obstaclesBodies)
		{
			world.destroyBody (obs);
		}
		
		// Lists are emptied after the bodies are destroyed so resetObstacles and a later
		// createGround never reach freed bodies.
		groundBodies.clear ();
		groundVertices.clear ();
		obstaclesBodies.clear ();
		obstaclesInfo.clear ();
		obstaclesVertices.clear ();
	}
	
	public void createObstacle (float type, float x, float y, float size)
	{
		Shape shape;
		
		// A type below 0.5 makes a box and anything else a circle; setAsBox takes half extents, so
		// both shapes span 2 * size.
		if (type < 0.5f)
		{
			shape = new PolygonShape ();
			((PolygonShape)shape).setAsBox (size, size);
		}
		else
		{
			shape = new CircleShape ();
			((CircleShape)shape).setRadius (size);
		}
		
		BodyDef obsB = new BodyDef ();
		obsB.position.set (x, y);
		obsB.type = BodyDef.BodyType.DynamicBody;
		
		FixtureDef obsF = new FixtureDef ();
		obsF.density =  Cfg.FIXTURE_OBSTACLE_DENSITY;
		obsF.friction = Cfg.FIXTURE_OBSTACLE_FRICTION;
		obsF.restitution = Cfg.FIXTURE_OBSTACLE_RESTITUTION;
		obsF.shape = shape;
		
		Body obs = world.createBody (obsB);
		obs.createFixture (obsF);
		// The fixture holds its own copy of the shape, so the native shape can be freed at once.
		shape.dispose ();
		
		obstaclesBodies.add (obs);
		// Added at the same index as the body so resetObstacles can pair them.
		obstaclesInfo.add (new Vector2 (2 * size, type));
		obstaclesVertices.add (new Vector2 (x, y));
	}
	
	public void resetObstacles ()
	{
		// Returns each obstacle to its spawn position with zero rotation and no motion, and
		// reactivates and wakes it.
		for (int i = 0; i < obstaclesVertices.size (); i++)
		{
			obstaclesBodies.get (i).setTransform (obstaclesVertices.get (i), 0);
			obstaclesBodies.get (i).setLinearVelocity (Vector2.Zero.cpy ());
			obstaclesBodies.get (i).setAngularVelocity (0);
			obstaclesBodies.get (i).setActive (true);
			obstaclesBodies.get (i).setAwake (true);
		}
	}
	
	public Body createBody (Vector2[] vertices)
	{
		ChainShape chainS = new ChainShape ();
		chainS.createChain (vertices);
		
		BodyDef chainB = new BodyDef ();
		// Placed at the origin, so the chain vertices are world coordinates.
		chainB.position.set (0.0f, 0.0f);
		chainB.type = BodyDef.BodyType.StaticBody;
		
		FixtureDef chainF = new FixtureDef ();
		chainF.density = Cfg.FIXTURE_GROUND_DENSITY;
		chainF.friction = Cfg.FIXTURE_GROUND_FRICTION;
		chainF.restitution = Cfg.FIXTURE_GROUND_RESTITUTION;
		chainF.shape = chainS;
		
		Body floor = world.createBody (chainB);
		floor.createFixture (chainF);
		chainS.dispose ();
		
		return floor;
	}
	
	public Vector2[] createChain (Vector2 begin, float length)
	{
		ArrayList<Vector2> vertices = new ArrayList<Vector2> ();
		// The section opens and closes at GROUND_LIMIT, giving vertical edges at both ends.
		vertices.add (new Vector2 (begin.x, Cfg.GROUND_LIMIT));
		vertices.add (new Vector2 (begin.x, begin.y));
		
		for (int i = 0; i < length; i++)
		{
			// Each step moves right by GROUND_CHAIN_LENGTH and shifts the height by a uniform
			// amount in -CHANGE..+CHANGE, clamped to GROUND_BOT..GROUND_TOP; length counts steps,
			// so 6 adds six points.
			begin.x += Cfg.GROUND_CHAIN_LENGTH;
			begin.y = Common.clamp ((float)(begin.y + (2 * Math.random () * Cfg.GROUND_CHAIN_CHANGE - Cfg.GROUND_CHAIN_CHANGE)),
											 Cfg.GROUND_BOT, Cfg.GROUND_TOP);
			vertices.add (begin.cpy ());
			groundVertices.add (begin.cpy ());
		}
		
		vertices.add (new Vector2 (begin.x, Cfg.GROUND_LIMIT));
		
		return vertices.toArray (new Vector2[vertices.size ()]);
	}
	
	public Vector2[] createHill (Vector2 begin, float length)
	{
		ArrayList<Vector2> vertices = new ArrayList<Vector2> ();
		vertices.add (new Vector2 (begin.x, Cfg.GROUND_LIMIT));
		vertices.add (new Vector2 (begin.x, begin.y));
		
		for (int i = 0; i < length; i++)
		{
			begin.x += Cfg.GROUND_HILL_LENGTH;
			
			// The first half of the steps rises and the rest falls: for length 8, steps 0..3 climb
			// and 4..7 drop, each by up to GROUND_HILL_CHANGE before clamping.
			if (i < length / 2)
			{
				begin.y = Common.clamp ((float)(begin.y + Math.random () * Cfg.GROUND_HILL_CHANGE),
												 Cfg.GROUND_BOT, Cfg.GROUND_TOP);
			}
			else
			{
				begin.y = Common.clamp ((float)(begin.y - Math.random () * Cfg.GROUND_HILL_CHANGE),
												 Cfg.GROUND_BOT, Cfg.GROUND_TOP);
			}
			
			vertices.add (begin.cpy ());
			groundVertices.add (begin.cpy ());
		}
		
		vertices.add (new Vector2 (begin.x, Cfg.GROUND_LIMIT));
		
		return vertices.toArray (new Vector2[vertices.size ()]);
	}
	
	public Vector2[] createFlat (Vector2 begin, float length)
	{
		ArrayList<Vector2> vertices = new ArrayList<Vector2> ();
		vertices.add (new Vector2 (begin.x, Cfg.GROUND_LIMIT));
		vertices.add (new Vector2 (begin.x, begin.y));
		// Unlike chains and hills, the start point is recorded here too, and length is a distance
		// rather than a count of steps.
		groundVertices.add (new Vector2  (begin.x, begin.y));
		vertices.add (new Vector2 (begin.x + length, begin.y));
		groundVertices.add (new Vector2 (begin.x + length, begin.y));
		vertices.add (new Vector2 (begin.x + length, Cfg.GROUND_LIMIT));
		
		return vertices.toArray (new Vector2[vertices.size ()]);
	}
}
