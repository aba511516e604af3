package com.caldavel.carbox2d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;
import com.badlogic.gdx.physics.box2d.joints.WeldJointDef;

/** Klasa reprezentująca obszar Box2D. Zawiera wszystkie informacje o fizyce gry
 * Zawiera 1 samochód, 1 listę samochodów do populacji i 1 podłoże.
 */
public class BoxWorld {
	/** Obszar gry	 */
	public World world;			
	/** Obecnie tworzony samochód	 */
	public Car car;				
	/** Obecne podłoże	 */
	public Ground ground;		
	/** Limit czasowy rundy	 */
	public float timeLimit = Cfg.ROUND_TIME_LIMIT;
	/** Czas pozostały do sprawdzenia zatrzymania samochodu	 */
	private float endTime = Cfg.ROUND_STALL_LIMIT * 2;	// Czas do sprawdzenia stoczenia się samochodu
	/** Odległość kontrolowana przy zatrzymaniu	 */
	private float endDistance = 0;	// Odległość do sprawdzenia stoczenia się samochodu
	/** Obiekt generacji samochodów	 */
	public Generation generation = new Generation();	// Generacje
	/** Obiekt statystyk generacji  */
	public Stats stats = new Stats();		// Statystyki
	
	/** Tworzy świat Box2D  */
	public void createWorld () {
		// The true flag lets bodies at rest go to sleep; gravity acts only along y.
		world = new World(new Vector2(0, Cfg.WORLD_GRAVITY), true);	// Świat z pionową grawitacją i usypianiem
	}
	
	/** Tworzy podłoże.  */
	public void createGround() {
		ground = new Ground(world);		// Nowe podłoże
		ground.createGround();
	}
	
	/** Tworzy samochód.
	 * @param 	genes	genom tworzonego samochodu
	 */
	public void createCar(Genome genes) {
		car = new Car(genes);		// Nowe auto
		int indx;
		for (int i = 0; i < car.genes.partsCount; i++) {		// Nowe części
			// Each part is a triangle from the shared origin to its own vertex and the previous
			// one. Part 0 wraps to the last vertex, so the parts form a closed fan around (0,0).
			if (i == 0) indx = car.genes.partsCount - 1;
			else indx = i - 1;
			car.parts[i] = createPartBody(new Vector2(0, 0), car.getPartVector(i), car.getPartVector(indx));
		}
		int i1;
		for (int i = 0; i < car.genes.partsCount; i++) {		// Łączenie każdej z części z poprzednią
			if (i == 0) i1 = car.genes.partsCount - 1;
			else i1 = i - 1;
			// All bodies are created at the world origin, so the same local anchor names the same
			// point on both parts. Part 0 is welded to the last part, which closes the ring.
			car.partJoints[i] = createWeldJoint(car.parts[i], car.parts[i1], car.getPartVector(i));
		}
		for (int i = 0; i < car.genes.wheelsCount; i++) {		// Nowe koła
			car.wheels[i] = createWheelBody(car.genes.wheelSize[i]);
			// wheelVertex values index into parts and must be below partsCount. The wheel starts
			// at the origin and the joint pulls it onto that vertex.
			car.wheelJoints[i] = createWheelJoint(car.parts[car.genes.wheelVertex[i]], car.wheels[i], car.getPartVector(car.genes.wheelVertex[i]), car.genes.wheelSpeed, car.genes.wheelTorque);
		}
		// Narzędzie
		if (car.genes.tool != Tools.TOOL_NONE) {
			// A tool value of 0 means no tool, and destroyCar follows the same rule.
			car.tool = Tools.createTool(world, car.genes.tool);
			car.toolJoint = Tools.createJoint(world, car.parts[car.genes.toolVertex], car.tool, car.getPartVector(car.genes.toolVertex), car.genes.toolSpeed, car.genes.toolTorque);
		}
	}
	
	/** Przestawia kolejność wierzchołków trójkąta tak, że są one ułożone przeciwnie do ruchu wskazówek zegara.
	 * @param 	vertices	tablica wierzchołków
	 * @return				tablica wierzchołków ułożona przeciwnie do ruchu wskazówek zegara
	 */
	private Vector2[] reorderVertices(Vector2[] vertices) {
		// A negative cross product means the vertices run clockwise. Swapping 1 and 2 gives the
		// counter-clockwise order Box2D polygons expect. The swap changes the given vectors in
		// place.
		Vector2 v1 = vertices[1].cpy().sub(vertices[0]);
		Vector2 v2 = vertices[2].cpy().sub(vertices[0]);
		if (v1.crs(v2) < 0) {
			Vector2 tmp = vertices[1].cpy();	// Zamiana 1 i 2
			vertices[1].set(vertices[2]);
			vertices[2].set(tmp);
		}
		return vertices;
	}

	/** Tworzy ciało części
	 * @param 	v1					wierchołek 1
	 * @param 	v2					wierchołek 2
	 * @param 	v3					wierchołek 3
	 * @return						stworzone ciało
	 */
	private Body createPartBody(Vector2 v1, Vector2 v2, Vector2 v3) {	// Tworzy ciało trójkąta
		Vector2[] vertices = new Vector2[3];
		// Copies keep the in-place swap in reorderVertices off the caller's vectors.
		vertices[0] = v1.cpy();
		vertices[1] = v2.cpy();
		vertices[2] = v3.cpy();
				
	    vertices = reorderVertices(vertices);
	    
		PolygonShape partS = new PolygonShape();	// Tworzenie kształtu
		partS.set(vertices);

		BodyDef partB = new BodyDef();
		partB.type = BodyType.DynamicBody;

		FixtureDef partF = new FixtureDef();		// Właściwości
		partF.density = Cfg.FIXTURE_PART_DENSITY;
		partF.friction = Cfg.FIXTURE_PART_FRICTION;
		partF.restitution = Cfg.FIXTURE_PART_RESTITUTION;
		partF.shape = partS;
		// Fixtures that share a negative group index never collide, so parts and wheels of one car
		// pass through each other.
		partF.filter.groupIndex = -1;

		Body part = world.createBody(partB);		// Stowrzenie
		part.createFixture(partF);
		partS.dispose();
		
		return part;
	}
	
	/** Tworzy złączenie części
	 * @param 	part1				pierwsza część
	 * @param 	part2				druga część
	 * @param 	v					punkt zaczepienia
	 * @return						stworzone złącznie
	 */
	private Joint createWeldJoint(Body part1, Body part2, Vector2 v) {		// Tworzenie połączenia 2 części
		WeldJointDef jointD = new WeldJointDef();
		jointD.bodyA = part1;
		jointD.bodyB = part2;
		jointD.collideConnected = false;
		jointD.localAnchorA.set(v);
		jointD.localAnchorB.set(v);

		return world.createJoint(jointD);
	}

	/** Tworzy ciało koła
	 * @param 	size					rozmiar koła
	 * @return						stworzony koło
	 */
	private Body createWheelBody(float size) {
		CircleShape wheelS = new CircleShape();
		wheelS.setRadius(size);
		
		BodyDef wheelB = new BodyDef();
		wheelB.type = BodyType.DynamicBody;
		
		FixtureDef wheelF = new FixtureDef();
		wheelF.density = Cfg.FIXTURE_WHEEL_DENSITY;
		wheelF.friction = Cfg.FIXTURE_WHEEL_FRICTION;
		wheelF.restitution = Cfg.FIXTURE_WHEEL_RESTITUTION;
		wheelF.shape = wheelS;
		wheelF.filter.groupIndex = -1;
		
		Body wheel = world.createBody(wheelB);
		wheel.createFixture(wheelF);
		wheelS.dispose();
		
		return wheel;
	}
	
	/** Tworzy połączenie obrotowe koła z częścią
	 * @param 	part					część
	 * @param 	wheel					koło
	 * @param 	v						punkt zaczepienia na części
	 * @param 	speed					prędkość silnika
	 * @param 	torque					moment obrotowy silnika
	 * @return						stworzone połączenie
	 */
	private Joint createWheelJoint(Body part, Body wheel, Vector2 v, float speed, float torque) {	// Tworzenie połączenia koła
		RevoluteJointDef jointD = new RevoluteJointDef();
		jointD.bodyA = part;
		jointD.bodyB = wheel;
		jointD.collideConnected = false;
		jointD.localAnchorA.set(v);
		jointD.localAnchorB.set(0, 0);
		jointD.enableMotor = true;
		// This needs the wheel's mass, so the fixture must exist first. Lighter wheels get more
		// boost. At density 0.93, radius 0.23 gives mass 0.155 and a factor of 1.34, while radius
		// 0.51 gives mass 0.76 and a factor of 1.006.
		float delta = (float)Math.pow(Cfg.CAR_WHEEL_TARGET / wheel.getMass(), Cfg.CAR_WHEEL_DELTA);
		jointD.maxMotorTorque = torque * (1 + delta);
		// A negative motor speed turns the wheel clockwise, which rolls it toward +x.
		jointD.motorSpeed = -speed * (1 + delta);

		return world.createJoint(jointD);
	}
	
	/** Sprawdza czy runda się skończyła  */
	public boolean isEnd() {
		// Timers use frame time, not BOX_STEP, so round length follows real time.
		timeLimit -= Gdx.graphics.getDeltaTime();
		if (timeLimit < 0) {
			timeLimit = Cfg.ROUND_TIME_LIMIT;		// Koniec czasu
			return true;
		}
		// The first stall check comes at twice ROUND_STALL_LIMIT (5.2 s), then every 2.6 s. By
		// each check, parts[0] must have gained at least ROUND_STALL_DISTANCE in x.
		endTime -= Gdx.graphics.getDeltaTime();	// Sprawdzenie czasu do zatrzymania
		if (endTime < 0) {
			if ((car.parts[0].getPosition().x - endDistance) < Cfg.ROUND_STALL_DISTANCE) return true;
			endTime = Cfg.ROUND_STALL_LIMIT;
			endDistance = car.parts[0].getPosition().x;	// Reset
		}
		// The round also ends when x speed is above 12, when y leaves the band (-4, 6), or at the
		// finish x. Only parts[0] stands for the car's position.
		if (car.parts[0].getLinearVelocity().x > 12 || car.parts[0].getPosition().y > 6 || car.parts[0].getPosition().y < -4 || car.parts[0].getPosition().x > Cfg.ROUND_FINISH) return true;
		return false;
	}
	
	/** Destroys car  */
	public void destroyCar() {
		// Destroying a body also destroys its joints, so joints are not destroyed separately.
		// After this the Car's Body and Joint references must not be used.
		for (int i = 0; i < car.genes.partsCount; i++) world.destroyBody(car.parts[i]);
		for (int i = 0; i < car.genes.wheelsCount; i++) world.destroyBody(car.wheels[i]);
		if (car.genes.tool != Tools.TOOL_NONE) world.destroyBody(car.tool);
	}
	
	/** Koniec rundy  */
	public void endOfRound() {
		// The Car is stored before its bodies are destroyed, and its mass is summed while they
		// exist. Only its plain stat fields, cached mass and genes are read later.
		car.getMass();
		generation.endRound(car);
		destroyCar();
	}
	
	/** startuje nową rundę  */
	public void nextRound() {
		endTime = Cfg.ROUND_STALL_LIMIT * 2;
		endDistance = 0;
		timeLimit = Cfg.ROUND_TIME_LIMIT;
		// current reaches the pool size after the last car's endRound. A new generation gets a new
		// ground, while cars within one generation reuse the same ground with reset obstacles.
		if (generation.current >= Cfg.GENERATION_CARS_COUNT) {
			stats.calculateStats(generation.carsPool);
			generation.nextGeneration();	// Nowa generacja
			ground.destroyGround();
			ground.createGround();
		} else ground.resetObstacles();		// Następne auto
		createCar(generation.getGenes());	// Nowe auto
	}
	
	/** Updates statystyki  */
	public void tick() {
		// Distance is the x of parts[0], the body holding the fan's shared origin.
		car.tick(car.parts[0].getPosition().x, car.parts[0].getLinearVelocity().x);	// Updateowanie statystyk samochodu
	}
}
