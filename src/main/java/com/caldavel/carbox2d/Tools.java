/*
 * Builds the Box2D body for a car's tool and pins it to a car part with a motorized revolute
 * joint. createTool maps an integer tool id to a builder and returns null for TOOL_NONE or any
 * unrecognized id. A non-null body can then be passed to createJoint. Both builders make a dynamic
 * box that shares the same density, friction, restitution and collision group.
 */
package com.caldavel.carbox2d;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;

public class Tools {
	public static final int TOOL_NONE = 0;
	public static final int TOOL_SQUARE = 1;
	public static final int TOOL_RECTANGLE = 2;
	
	/**
	 * Equals the number of ids other than TOOL_NONE, which are 1 and 2.
	 */
	public static final int TOOLS_COUNT = 2;	
	
	public static Joint createJoint(World world, Body part, Body tool, Vector2 v, float speed, float torque) {
		RevoluteJointDef jointD = new RevoluteJointDef();
		jointD.bodyA = part;
		jointD.bodyB = tool;
		// The part and the tool never collide with each other, so the motor can spin the tool
		// freely against the part.
		jointD.collideConnected = false;
		jointD.localAnchorA.set(v);
		// The box is centered on the tool body's origin, so the tool turns about its own center,
		// held at point v in the part's local frame.
		jointD.localAnchorB.set(0,0);
		jointD.enableMotor = true;
		jointD.maxMotorTorque = torque;
		jointD.motorSpeed = speed;
		
		return world.createJoint(jointD);
	}
	
	public static Body createTool(World world, int tool) {
		Body body = null;
		
		switch(tool) {
		// An unknown id falls through to TOOL_NONE, so the method returns null rather than
		// failing.
		default:
		case TOOL_NONE:
			break;
		case TOOL_SQUARE:
			body = toolSquare(world);
			break;
		case TOOL_RECTANGLE:
			body = toolRectangle(world);
			break;
		}
		
		return body;
	}	
	
	private static Body toolSquare(World world) {
		PolygonShape toolS = new PolygonShape();
		// setAsBox takes half-extents, so this gives a TOOL_SIZE by TOOL_SIZE square.
		toolS.setAsBox(Cfg.TOOL_SIZE/2f, Cfg.TOOL_SIZE/2f);
		BodyDef toolB = new BodyDef();
		toolB.type = BodyType.DynamicBody;
		FixtureDef toolF = new FixtureDef();
		toolF.density = Cfg.FIXTURE_TOOL_DENSITY;
		toolF.friction = Cfg.FIXTURE_TOOL_FRICTION;
		toolF.restitution = Cfg.FIXTURE_TOOL_RESTITUTION;
		toolF.shape = toolS;
		// Fixtures that share the same negative group index never collide, so tools do not hit
		// other fixtures in group -1.
		toolF.filter.groupIndex = -1;
		Body tool = world.createBody(toolB); 
		tool.createFixture(toolF);	
		// Box2D copies the shape into the fixture, so the native shape can be freed once
		// createFixture returns.
		toolS.dispose();
		
		return tool;
	}
	
	private static Body toolRectangle(World world) {
		PolygonShape toolS = new PolygonShape();
		// A half-width of TOOL_SIZE makes the box 2*TOOL_SIZE wide and TOOL_SIZE tall; drawTool
		// doubles the width to match.
		toolS.setAsBox(Cfg.TOOL_SIZE, Cfg.TOOL_SIZE/2f);
		BodyDef toolB = new BodyDef();
		toolB.type = BodyType.DynamicBody;
		FixtureDef toolF = new FixtureDef();
		toolF.density = Cfg.FIXTURE_TOOL_DENSITY;
		toolF.friction = Cfg.FIXTURE_TOOL_FRICTION;
		toolF.restitution = Cfg.FIXTURE_TOOL_RESTITUTION;
		toolF.shape = toolS;
		toolF.filter.groupIndex = -1;
		Body tool = world.createBody(toolB); 
		tool.createFixture(toolF);				
		toolS.dispose();
		
		return tool;
	}
}
