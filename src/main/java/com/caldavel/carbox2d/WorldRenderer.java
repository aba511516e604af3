/*
 * Draws cars, ground segments, obstacles and tools, scaling every physics coordinate by
 * Cfg.TO_WORLD. Car body parts are drawn as textured triangles through one reused three-vertex
 * mesh on the GL10 pipeline. Wheels, ground, obstacles and tools are drawn through a SpriteBatch
 * as rotated quads. prepare sets the depth, blend and texture state that these draws rely on. The
 * instance owns the mesh and the four textures, which dispose frees.
 */
package com.caldavel.carbox2d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL10;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;

public class WorldRenderer {
	/**
	 * Each vertex is six floats (x, y, z, one packed color float, u, v), which matches the rows
	 * that renderTriangle builds.
	 */
	private Mesh mesh = new Mesh(false, 3, 3, 
			new VertexAttribute(Usage.Position, 3, "partPos"),
			new VertexAttribute(Usage.ColorPacked, 4, "partColor"),
			new VertexAttribute(Usage.TextureCoordinates, 2, "partCoords"));			
	/**
	 * The textures load when the object is constructed, so a GL context must already exist.
	 */
	private Texture circleTexture = new Texture("circle.png");
	private Texture triangleTexture = new Texture("triangle.png");
	private Texture groundTexture = new Texture("ground.png");
	private Texture toolsSquareTexture = new Texture("tools/square.png");

	public WorldRenderer() {
	}	
	
	public void dispose() {
		mesh.dispose();
		circleTexture.dispose();
		triangleTexture.dispose();
		groundTexture.dispose();
		toolsSquareTexture.dispose();
	}

	public void prepare() {
		
		Gdx.graphics.getGL10().glEnable(GL10.GL_DEPTH_TEST);
		Gdx.graphics.getGL10().glClearDepthf(1f);
		// With a clear depth of 1 and LEQUAL, shapes drawn later at the same z of 0 still pass the
		// depth test instead of being rejected.
		Gdx.graphics.getGL10().glDepthFunc(GL10.GL_LEQUAL);
		// Standard alpha blending lets the translucent tints set in drawGround and drawTool show
		// what lies beneath.
		Gdx.graphics.getGL10().glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		Gdx.graphics.getGL10().glEnable(GL10.GL_BLEND);
		Gdx.graphics.getGL10().glEnable(GL10.GL_TEXTURE_2D);
	}
	
	private void renderTriangle(float x1, float y1, float x2, float y2, float x3, float y3, float color) {
		// The UVs (0,0), (1,0) and (0,1) map the first vertex to the texture's corner and the
		// other two along its edges.
		float[] vertices = {
			x1*Cfg.TO_WORLD, y1*Cfg.TO_WORLD, 0,  color, 0, 0,
			x2*Cfg.TO_WORLD, y2*Cfg.TO_WORLD, 0,  color, 1, 0,
			x3*Cfg.TO_WORLD, y3*Cfg.TO_WORLD, 0,  color, 0, 1
		};	
		// The same buffer is overwritten on each call, so every triangle is its own draw call, and
		// the caller must bind the texture first.
		mesh.setVertices(vertices);
		
		mesh.render(GL10.GL_TRIANGLES, 0, 3);		
	}
	
	private void renderCircle(SpriteBatch batch, float x, float y, float radius, float angle) {
		// An origin of radius from the corner is the wheel's center, so the sprite, sized
		// 2*radius, spins about its center by angle in degrees.
		batch.draw(circleTexture, 
					(x-radius)*Cfg.TO_WORLD, (y-radius)*Cfg.TO_WORLD, 
					radius*Cfg.TO_WORLD, radius*Cfg.TO_WORLD, 
					radius*Cfg.TO_WORLD*2, radius*Cfg.TO_WORLD*2, 
					1, 1, angle, 0, 0, circleTexture.getWidth(), circleTexture.getHeight(), false, false);	
	}
	
	private void renderGround(SpriteBatch batch, float x1, float y1, float x2, float y2) {
		
		Vector2 v = new Vector2(x2,y2);
		v = v.sub(new Vector2(x1,y1));
		// angle() is in degrees from the x axis. For example, a segment from (0,0) to (3,4) gives
		// a length of 5 and about 53.13 degrees.
		float angle = v.angle();
		float length = v.len();
		// The strip hangs GFX_GROUND_HEIGHT below y1 and rotates about its own bottom-left corner,
		// because the origin is (0,0).
		batch.draw(groundTexture, 
				x1*Cfg.TO_WORLD, (y1-Cfg.GFX_GROUND_HEIGHT)*Cfg.TO_WORLD, 
				0, 0, 
				length*Cfg.TO_WORLD, Cfg.GFX_GROUND_HEIGHT*Cfg.TO_WORLD, 
				1, 1, angle, 0, 0, groundTexture.getWidth(), groundTexture.getHeight(), false, false);	
	}	
	
	public void drawCar(Car car, SpriteBatch batch) {
		triangleTexture.bind();
		for(int i=0; i<car.genes.partsCount; i++) {
			int indx;
			// Each part is the triangle formed by the body position, vertex vector i and the
			// previous vertex; for i=0 it wraps to the last, so with 4 parts the first triangle
			// uses vectors 0 and 3.
			if(i==0) 
				indx = car.genes.partsCount-1;
			else
				indx = i-1;
			float offX = car.parts[i].getPosition().x;
			float offY = car.parts[i].getPosition().y;
			float angle = car.parts[i].getAngle();
			// Body angles are in radians, while Vector2.rotate takes degrees.
			Vector2 rot1 = car.getPartVector(i).rotate(angle*MathUtils.radiansToDegrees);
			Vector2 rot2 = car.getPartVector(indx).rotate(angle*MathUtils.radiansToDegrees);
			
			float x1 = 0 + offX;
			float y1 = 0 + offY;
			float x2 = rot1.x + offX;
			float y2 = rot1.y + offY;
			float x3 = rot2.x + offX;
			float y3 = rot2.y + offY;
			renderTriangle(x1, y1, x2, y2, x3, y3, car.genes.diffParts[i]?Cfg.GFX_PART_DIFF_COLOR:Cfg.GFX_PART_COLOR);
		}	
		
		circleTexture.bind();		
		for(int i=0; i<car.genes.wheelsCount; i++) {
			// The batch color tints the wheel sprite and stays set for every later batch draw
			// until it is changed.
			batch.setColor(car.genes.diffWheels[i]?Cfg.GFX_WHEEL_DIFF_COLOR:Cfg.GFX_WHEEL_COLOR);
			renderCircle(batch, car.wheels[i].getPosition().x, car.wheels[i].getPosition().y, car.genes.wheelSize[i], car.wheels[i].getAngle()*MathUtils.radiansToDegrees);
		}
		
		// The tool is drawn after the wheels, using its own tint.
		drawTool(car, batch);
	}
	
	public void drawGround(Ground ground, SpriteBatch batch) {
		batch.setColor(1, 1, 1, 1);
		// Starting at 1 pairs each vertex with the one before it, so fewer than two vertices draws
		// nothing.
		for(int i=1; i<ground.groundVertices.size(); i++) {
			renderGround(batch, ground.groundVertices.get(i-1).x, ground.groundVertices.get(i-1).y, ground.groundVertices.get(i).x, ground.groundVertices.get(i).y);
		}		
		batch.setColor(0.8f, 0.7f, 0.1f, 0.7f);
		for(int i=0; i<ground.obstaclesInfo.size(); i++) {
			
			// A y below 0.5 selects the square texture, otherwise the circle. The quad is x wide,
			// centered on the body and rotated about its center.
			if(ground.obstaclesInfo.get(i).y < 0.5f) 
				batch.draw(toolsSquareTexture, 
						(ground.obstaclesBodies.get(i).getPosition().x - ground.obstaclesInfo.get(i).x/2f)*Cfg.TO_WORLD, (ground.obstaclesBodies.get(i).getPosition().y - ground.obstaclesInfo.get(i).x/2f)*Cfg.TO_WORLD, 
						ground.obstaclesInfo.get(i).x*Cfg.TO_WORLD/2f, ground.obstaclesInfo.get(i).x*Cfg.TO_WORLD/2f, 
						ground.obstaclesInfo.get(i).x*Cfg.TO_WORLD, ground.obstaclesInfo.get(i).x*Cfg.TO_WORLD, 
						1, 1, ground.obstaclesBodies.get(i).getAngle()*MathUtils.radiansToDegrees, 0, 0, toolsSquareTexture.getWidth(), toolsSquareTexture.getHeight(), false, false);	
			else
				batch.draw(circleTexture, 
						(ground.obstaclesBodies.get(i).getPosition().x - ground.obstaclesInfo.get(i).x/2f)*Cfg.TO_WORLD, (ground.obstaclesBodies.get(i).getPosition().y - ground.obstaclesInfo.get(i).x/2f)*Cfg.TO_WORLD, 
						ground.obstaclesInfo.get(i).x*Cfg.TO_WORLD/2f, ground.obstaclesInfo.get(i).x*Cfg.TO_WORLD/2f, 
						ground.obstaclesInfo.get(i).x*Cfg.TO_WORLD, ground.obstaclesInfo.get(i).x*Cfg.TO_WORLD, 
						1, 1, ground.obstaclesBodies.get(i).getAngle()*MathUtils.radiansToDegrees, 0, 0, circleTexture.getWidth(), circleTexture.getHeight(), false, false);			
		}
	}
		
	public void drawTool(Car car, SpriteBatch batch) {
		// Without a tool, car.tool is not drawn.
		if(car.genes.tool == Tools.TOOL_NONE) return;
		
		// Both tools use the square texture. The rectangle only doubles the width, and an unknown
		// id keeps the TOOL_SIZE square.
		Texture texture = toolsSquareTexture;
		float width = Cfg.TOOL_SIZE;
		float height = Cfg.TOOL_SIZE;
		switch(car.genes.tool) {
		case Tools.TOOL_SQUARE:
			texture = toolsSquareTexture;
			break;
		case Tools.TOOL_RECTANGLE:
			texture = toolsSquareTexture;
			width *= 2;
			break;
		}
		batch.setColor(0.8f, 0.4f, 0.1f, 0.6f);
		// Offsetting by half the size and using that half as the origin centers the sprite on the
		// body and rotates it about that center.
		batch.draw(texture, 
				(car.tool.getPosition().x - width/2f)*Cfg.TO_WORLD, (car.tool.getPosition().y - height/2f)*Cfg.TO_WORLD, 
				width*Cfg.TO_WORLD/2f, height*Cfg.TO_WORLD/2f, 
				width*Cfg.TO_WORLD, height*Cfg.TO_WORLD, 
				1, 1, car.tool.getAngle()*MathUtils.radiansToDegrees, 0, 0, texture.getWidth(), texture.getHeight(), false, false);	
	}
}
