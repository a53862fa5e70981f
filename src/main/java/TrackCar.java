/**
 * Simulates and draws one car on a segmented track. Each tick, update first fills inputMask,
 * either from computeControls' racing-line logic or from the configured player input.
 * updatePhysics(int) then turns that mask into speed and heading for the current controlState, and
 * moveForward/moveAlong walks the car through segments, clipping it against walls and handling
 * jumps. setPosition copies the float position into the inherited fixed-point fields and rebuilds
 * the wheel and body matrices that render draws; collideWith and applyImpulse push overlapping
 * cars apart, and afterMove turns the tick's event bits into sparks, skid marks and popups for the
 * player. Cars of type 8 skip stats, physics, matrices and drawing, and a collision never pushes
 * them.
 */
public class TrackCar extends AiCar {
   /**
    * Default per-tick cap on steerVel, 2.5 degrees in radians. The constructor replaces it for
    * every car whose type is not 8.
    */
   public float maxSteer = 0.04363323F;
   public float dragCoeff;
   public float topSpeed;
   public float throttleAccel;
   public float brakeStrength;
   public float halfWidth;
   public float halfLength;
   /**
    * Sum of halfWidth squared and 15 squared. updateMatrices subtracts it from the squared wall
    * distance to get the clearance that drives wall banking.
    */
   public float boundRadiusSq;
   /**
    * Per-tick change of speed while reversing (mode 1). With no input it also brings a negative
    * speed back towards zero.
    */
   public float accel = 0.4F;
   /**
    * Vertical velocity. moveAlong subtracts 0.8 from it each call as gravity and adds it to posY.
    */
   public float lean;
   /**
    * Road height under the car after the last move. isAirborne compares posY with it, so any
    * height above the road counts as airborne there.
    */
   public float surfaceY;
   public float prevSurfaceY;
   public float maxWheelTurn;
   public float steerSpin;
   /**
    * Signed speed in world units per tick along yaw. It is negative while reversing, where it is
    * clamped at -8, and setPosition copies it times 1024 into the inherited speed field.
    */
   public float speed2 = 0.0F;
   public float throttle = 0.0F;
   /**
    * Random spin amount of 10 to 20 degrees, in radians, chosen when the car enters controlState
    * 3.
    */
   public float targetSteer;
   /**
    * Yaw added per tick in controlState 3, signed by the direction passed to setControlState.
    */
   public float spinRate;
   /**
    * Speed at the end of the previous move. updateMatrices compares it with speed2 to pitch the
    * body under hard acceleration or braking.
    */
   public float lastSpeed;
   public TransformHolder bodyMatrix;
   public TransformHolder wheelMatrix;
   /**
    * Direction the body points, in radians. It equals yaw when the car grips and differs from it
    * while steering (sliding), when yaw is the direction of travel.
    */
   public float heading2;
   /**
    * Direction of travel in radians, used by moveForward with direction (cos, -sin). addYaw keeps
    * it in [0, 2pi).
    */
   public float yaw;
   public float savedYaw;
   /**
    * Drive mode inside controlState 1: 4 drives forward, 1 reverses, and 0 applies no longitudinal
    * force.
    */
   public int mode;
   public float pitch;
   public float roll;
   public float smoothedPitch;
   public float smoothedRoll;
   public float relAngle;
   /**
    * Set by updateMatrices from relAngle. updateLap copies its inverse into facingWrongWay.
    */
   public boolean facingForward;
   /**
    * Segment recorded by updateLap on every fourth segment. A lap counts only when the car reaches
    * segment 0 while this is in the last four segments.
    */
   public int lastSegment;
   /**
    * Bit 1 is set at half a lap and at placement, and it must be set for the next crossing of
    * segment 0 to count as a lap. Counting a lap clears every bit.
    */
   public int stateFlags = 0;
   public boolean facingWrongWay;
   /**
    * Float world position. setPosition also writes it into position and, scaled by 256, into the
    * inherited integer posX and posZ.
    */
   public float posX2;
   public float posY;
   public float posZ2;
   /**
    * Position before the latest moveAlong. afterMove uses it to give sparks the car's drift and to
    * detect a landing.
    */
   public float prevPosX;
   public float prevPosY;
   public float prevPosZ;
   public float[] position;
   public int segment2;
   /**
    * Progress inside the current segment. setPosition sets it to (distance from the segment point
    * / segment length * 32) shifted left by 10.
    */
   public int lapProgress;
   public float[] matrixData = new float[16];
   /**
    * Selects the branch of updatePhysics(int): 1 drives, 3 slides backwards while spinning, 4 is
    * stopped and waits for input; any other value leaves the car still.
    */
   public int controlState;
   /**
    * Shared by all cars and taken from RaceScreen.track in every constructor, so all cars drive
    * the track loaded last.
    */
   public static Track track;
   /**
    * Input bits for this tick. Bit 1 drives forward or eases reversing, bit 2 brakes or reverses,
    * bits 4, 256 and 1024 steer one way, and 8, 512 and 2048 the other.
    */
   public int inputMask;
   /**
    * Yaw change per tick while gripping. It builds by 1 degree per tick up to maxSteer while a
    * steer bit is held and eases back by half a degree per tick when released.
    */
   public float steerVel;
   public int type;
   public Object bodyModel;
   public Object shadowModel;
   /**
    * Last compositing tag applied to each car type's body model. render reapplies it only when the
    * tag it wants differs.
    */
   public static int[] modelTags;
   /**
    * Scratch 2D (x, z) vectors reused by moveAlong, distanceToEdge and computeControls to avoid
    * allocation each tick. Their contents mean nothing between calls, and the methods share some
    * of them, so none may hold a value across another of these calls.
    */
   public float[] tmpDir = new float[2];
   public float[] tmpPosB = new float[2];
   public float[] tmpPos = new float[2];
   public float[] segCenter = new float[2];
   public float[] tmpSeg = new float[2];
   public float[] tmpSegEnd = new float[2];
   public float[] tmpNormal = new float[2];
   public float[] tmpAxis = new float[2];
   public float[][] corners = new float[4][2];
   public float[] tmpA = new float[2];
   public float[] tmpB = new float[2];
   public float[] tmpDelta = new float[2];
   public float[] edgeDir = new float[2];
   /**
    * Current skid-mark strip of the left rear corner: two (x, y, z) points as shorts. The right
    * array and the two prev arrays follow the same layout.
    */
   private short[] leftMark = new short[6];
   private short[] rightMark = new short[6];
   private short[] prevLeftMark = new short[6];
   private short[] prevRightMark = new short[6];
   /**
    * Four 3D corners filled by buildBodyCorners or buildWheelCorners inside afterMove.
    */
   private float[][] corners3d = new float[4][3];
   /**
    * Four vertices (12 shorts) of one skid-mark quad, handed to RenderQueue.enqueue.
    */
   private short[] triangleBuf = new short[12];
   private float[] screenPosA = new float[4];
   private float[] screenPosB = new float[4];
   /**
    * True when the prev mark arrays hold last tick's strips, so this tick can join them into a
    * quad. Leaving the ground or stopping skidding clears it, which breaks the trail.
    */
   private boolean skidFlag = false;
   /**
    * Transform passed with skid-mark quads, whose vertices are already in world coordinates.
    */
   public TransformHolder identity = TransformHolder.create();
   /**
    * Scratch state for collideWith: relative positions, each car's width and length axes, half
    * extents, corners and per-axis projection ranges.
    */
   public float[] relPos = new float[2];
   public float[] relPosInv = new float[2];
   public float[][] axes = new float[2][2];
   public float[][] axesOther = new float[2][2];
   public float[] halfExtents = new float[2];
   public float[] otherExtents = new float[2];
   public float[][] cornerProj = new float[4][2];
   public float[][] otherCorners = new float[4][2];
   public float[] projMin = new float[2];
   public float[] projMax = new float[2];
   public float[] otherProjMin = new float[2];
   public float[] otherProjMax = new float[2];
   public float[] sideOffset3d = new float[3];
   public float[] lengthOffset3d = new float[3];
   public float[] sideOffset = new float[2];
   public float[] lengthOffset = new float[2];
   /**
    * Four times the default maxSteer, which is 10 degrees. computeControls steers only when the
    * aim direction is further off yaw than this.
    */
   public static final float maxSteerSpan = 0.04363323F * 4.0F;
   /**
    * World point computeControls last aimed at, either the racing line or a gap beside a blocking
    * car.
    */
   public float aimX;
   public float aimZ;
   public float[] edgeA = new float[2];
   public float[] edgeB = new float[2];
   public float[] probe = new float[2];
   public float[] prevProbe = new float[2];
   public float[] toTarget = new float[2];
   public float[] probeL = new float[2];
   public float[] probeR = new float[2];
   public float[] tmpAim = new float[2];

   /**
    * Gives every career car type a tag of 0. render compares each type's wanted tag (0, or 5 for
    * the ghost) against this array, so it must run before render.
    */
   public static void clearModelTags() {
      modelTags = new int[CareerData.carLevel.length];

      for(int index = 0; index < modelTags.length; ++index) {
         modelTags[index] = 0;
      }

   }

   public TrackCar(AnimatedSprite sprite, int type) {
      // Stores type and takes the shared track. Type 8 gets only its size and position array, with
      // no stats, matrices or models.
      super(sprite, type);
      track = RaceScreen.track;
      this.type = type;
      // Track.carSizes holds half width then half length for each type in 1/1024 units. For
      // example, 10240 gives 10.
      this.halfWidth = Track.carSizes[type << 1] / 1024.0F;
      this.halfLength = Track.carSizes[(type << 1) + 1] / 1024.0F;
      this.position = new float[3];
      if (type != 8) {
         float level = CareerData.carLevel[type];
         float grade = CareerData.carGrade[type];
         int turnStat = CareerData.carSpeed[type];
         int steerStat = CareerData.carSpeed[type];
         int brakeStat = CareerData.carSpeed[type];
         this.gearRatios = CareerData.carSpeedRank[type];
         this.boundRadiusSq = this.halfWidth * this.halfWidth + 225.0F;
         // Derived stats, worked for level 200 and grade 10: topSpeed 36, throttleAccel
         // 36 * 10 / 200 / 10 = 0.18, dragCoeff 36 * 36 / 0.18 = 7200. Drag speed^2 / 7200 then
         // equals throttleAccel at speed 36, so topSpeed is the top speed on flat ground under
         // throttle. A level of 0 would make throttleAccel divide by zero.
         this.topSpeed = level * 36.0F / 200.0F;
         this.throttleAccel = this.topSpeed * grade / level / 10.0F;
         this.dragCoeff = this.topSpeed * this.topSpeed / this.throttleAccel;
         // Brake deceleration per tick: a stat of 10 gives 1.2.
         this.brakeStrength = 1.2F * brakeStat / 10.0F;
         // Each car has its own maxSteer. maxSteerSpan stays at four times the default maxSteer.
         this.maxSteer = 0.017453294F * steerStat / 10.0F + 0.034906585F;
         // Cap on steerSpin while sliding: 6 degrees plus stat/10 degrees, so a stat of 20 gives 8
         // degrees. maxSteer above is likewise 2 degrees plus stat/10.
         this.maxWheelTurn = 0.01745329F * turnStat / 10.0F + 0.10471976F;
         this.bodyMatrix = TransformHolder.create();
         this.wheelMatrix = TransformHolder.create();
         // With car meshes enabled, the body and shadow are child nodes 1 and 2 of the type's
         // track model. Otherwise both stay null and render draws from the model bank.
         if (GameConfig.carMeshesEnabled) {
            this.bodyModel = track.models[type].findChild(1);
            this.shadowModel = track.models[type].findChild(2);
         }

         CachedAsset.setCompositing(this.bodyModel, 0, GameConfig.carCompositingMode);
         CachedAsset.setCompositing(this.shadowModel, 0, GameConfig.carCompositingMode);
      }
   }

   public int getTopSpeed() {
      // Top speed in the same 1/1024 fixed point that setPosition uses for the inherited speed.
      // For example, 36 becomes 36864.
      return (int)(this.topSpeed * 1024.0F);
   }

   public void resetSpeed() {
      // Sets both speeds to one under top speed, so updateMatrices sees no speed change and adds
      // no pitch.
      this.lastSpeed = this.topSpeed - 1.0F;
      this.speed2 = this.topSpeed - 1.0F;
   }

   public void update() {
      // Event and collision bits are cleared first, so after the tick they describe only this
      // tick's move. Input is chosen before physics reads it.
      if (this.type != 8) {
         this.events = 0;
         this.collisionFlags = 0;
         this.savedYaw = this.yaw;
         this.updatePhysics();
         this.updatePhysics(1);
      }
   }

   public void updatePhysics() {
      // In default state 5, every car, the player included, drives by computeControls. Otherwise
      // the player takes Config.defaultInput until the race is over, and every other car, or the
      // player after the finish, uses computeControls.
      if (StateConstants.defaultState == 5) {
         this.inputMask = this.computeControls();
      } else if (this == Track.playerCar && !math.raceOver) {
         this.inputMask = Config.defaultInput;
      } else {
         this.inputMask = this.computeControls();
      }
   }

   public void constrainToRoad() {
   }

   public void placeOnTrack() {
      // Puts the car on the start grid of its current segment with pitch, roll and heading taken
      // from that segment. Nothing happens for type 8.
      if (this.type != 8) {
         this.segment2 = this.segment;
         this.lapProgress = track.lapProgressOf(this.segment2);
         Segment current = track.segments[this.segment2];
         // The smoothed values are seeded with the targets, so the body does not ease in from an
         // old tilt.
         this.pitch = this.smoothedPitch = current.pitchAt(this);
         this.roll = this.smoothedRoll = current.rollAt(this);
         // The heading is picked from the segment's yaw, kept in [0, 2pi).
         this.yaw = this.heading2 = MathUtil.wrap(current.yaw, 0.0F, 6.2831855F);
         this.lastSegment = this.segment2;
         // Bit 1 lets the first crossing of segment 0 count as a lap without first passing half
         // way.
         this.stateFlags |= 1;
         this.facingWrongWay = false;
         this.inputMask = 0;
         // In phase 2 the car starts rolling at one under top speed. Otherwise it starts at rest.
         if (RaceScreen.instance.phase == 2) {
            this.lastSpeed = this.topSpeed - 1.0F;
            this.speed2 = this.topSpeed - 1.0F;
         } else {
            this.lastSpeed = 0.0F;
            this.speed2 = 0.0F;
         }

         float[] start = new float[3];
         // With several cars, outside game mode 7, even segments use point 9 and odd segments
         // point 6, so grid places alternate sides. A lone car, or mode 7, starts midway between
         // the two.
         if (RaceScreen.instance.cars.length != 1 && RaceScreen.gameMode != 7) {
            if ((this.segment & 1) == 0) {
               track.segments[this.segment2].fillPoint(9, start);
            } else {
               track.segments[this.segment2].fillPoint(6, start);
            }
         } else {
            float[] left = new float[3];
            track.segments[this.segment2].fillPoint(9, left);
            float[] right = new float[3];
            track.segments[this.segment2].fillPoint(6, right);
            start[0] = (left[0] + right[0]) / 2.0F;
            start[2] = (left[2] + right[2]) / 2.0F;
         }

         // The chosen point is then moved halfway towards the segment's own position.
         start[0] = start[0] + (track.segments[this.segment2].posX() - start[0]) / 2.0F;
         start[2] = start[2] + (track.segments[this.segment2].posZ() - start[2]) / 2.0F;
         this.placeAt(start[0], start[2], this.segment2);
         // Previous position and both surface heights equal the new position, so the first tick
         // sees no jump or landing and the car counts as grounded.
         this.prevPosX = this.posX2;
         this.prevPosY = this.posY;
         this.prevPosZ = this.posZ2;
         this.prevSurfaceY = this.surfaceY = this.posY;
      }
   }

   public void addYaw(float delta) {
      // Subtracts delta and wraps the result into [0, 2pi). The loops handle changes of more than
      // a full turn. For example, yaw 0.1 minus 0.3 gives -0.2, which wraps to about 6.083.
      for(this.yaw -= delta; this.yaw < 0.0F; this.yaw += 6.2831855F) {
      }

      while(this.yaw >= 6.2831855F) {
         this.yaw -= 6.2831855F;
      }

   }

   public void setControlState(int state, int direction) {
      // State 1 always sets mode 4. Callers that want reverse set mode 1 afterwards, as the
      // stopped state does.
      switch(state) {
      case 0:
         this.mode = 0;
         break;
      case 1:
         this.mode = 4;
         break;
      case 2:
      default:
         break;
      case 3:
         this.mode = 0;
         // A spin-out caps speed at 5 and turns targetSteer into a per-tick spin over five ticks.
         // For example, 15 degrees and direction 1 give 3 degrees per tick.
         this.speed2 = this.speed2 > 5.0F ? 5.0F : this.speed2;
         this.targetSteer = RandomUtil.randomRange(10, 20) * 0.017453292F;
         this.spinRate = this.targetSteer / 5.0F * direction;
         break;
      case 4:
         // Stopping halts channels 1 and 2, zeroes speed and ends any slide.
         Config.stopChannel(1);
         Config.stopChannel(2);
         this.speed2 = 0.0F;
         this.steering = false;
      }

      // The state is stored for every value, including 2, which changes nothing else.
      this.controlState = state;
   }

   public void moveForward(float distance) {
      // Moves along yaw. updatePhysics passes -speed2 to slide backwards during a spin-out.
      this.moveInDirection(this.yaw, distance);
   }

   public void moveInDirection(float angle, float distance) {
      // Direction is (cos, -sin), the same sign convention as computeControls and applyImpulse.
      // The scratch tmpDir is passed on, and moveAlong may overwrite it.
      this.tmpDir[0] = MathUtil.cos(angle);
      this.tmpDir[1] = -MathUtil.sin(angle);
      this.moveAlong(this.tmpDir, distance);
   }

   public void moveAlong(float[] dir, float distance) {
      // Moves the car by distance along dir in up to 16 sub-steps. Each step tries the whole
      // remaining distance, clips the car's corners against the road, and either stops, slides
      // along a wall, or steps into the next or previous segment. It then applies vertical motion
      // and commits with setPosition. dir is changed in place.
      this.prevPosX = this.posX2;
      this.prevPosY = this.posY;
      this.prevPosZ = this.posZ2;
      this.tmpPos[0] = this.posX2;
      this.tmpPos[1] = this.posZ2;
      float remaining = distance;
      int steppedForward = 0;
      int steppedBack = 0;
      int seg = this.segment2;
      int startSeg = seg;
      // A negative distance reverses dir in the caller's array, and the loop then works with a
      // positive length.
      if (remaining < 0.0F) {
         remaining = -remaining;
         VectorMath.negate(dir);
      }

      int steps = 0;

      // The 16-step cap ends the walk even when clipping keeps leaving distance. Anything under
      // 0.01 is dropped.
      while(remaining > 0.01F && steps < 16) {
         ++steps;
         // tmpSeg holds where this step starts. remaining is later reduced by the distance from
         // it.
         VectorMath.copy(this.tmpPos, this.tmpSeg);
         this.segCenter[0] = track.segments[seg].posX();
         this.segCenter[1] = track.segments[seg].posZ();
         this.tmpPos[0] += remaining * dir[0];
         this.tmpPos[1] += remaining * dir[1];
         // Corners are built at the tentative end point, using heading2 rather than yaw, so a
         // sliding car is tested with its body orientation.
         this.buildSlimCorners(this.tmpPos, this.corners);
         VectorMath.copy(this.tmpPos, this.tmpSegEnd);
         // Corners are tested against segment2, the car's segment when the call began, not the
         // walked seg. When this finds nothing, the next or previous segment is tried by the sign
         // of speed. A nonzero result means tmpAxis is added to push the point back.
         int hit = track.segments[this.segment2].clipMove(this, this.tmpPos, this.corners, this.tmpAxis);
         if (hit == 0) {
            if (this.speed2 >= 0.0F) {
               hit = track.segments[track.nextIndex(this.segment2)].clipMove(this, this.tmpPos, this.corners, this.tmpAxis);
            } else {
               hit = track.segments[track.prevIndex(this.segment2)].clipMove(this, this.tmpPos, this.corners, this.tmpAxis);
            }

            if (hit != 0) {
               VectorMath.add(this.tmpPos, this.tmpAxis);
            }
         } else {
            VectorMath.add(this.tmpPos, this.tmpAxis);
         }

         // A point hit on seg's edges overrides the corner result. A second call with the step's
         // start and end then leaves, in tmpSegEnd, the point that cases 4 and 8 move to.
         int edgeHit = track.segments[seg].clipPoint(this.tmpPos, this.segCenter, null);
         if (edgeHit != 0) {
            hit = edgeHit;
            track.segments[seg].clipPoint(this.tmpPos, this.tmpSeg, this.tmpSegEnd);
         }

         // 0 means the move ended inside the road, 1 and 2 mean a left or right wall, 4 means the
         // point left through the segment's far end and 8 through its near end.
         switch(hit) {
         case 0:
            remaining = 0.0F;
            break;
         case 1:
         case 2:
            int side = 1;
            if (hit == 2) {
               side = -1;
            }

            if (side == 1) {
               VectorMath.copy(track.segments[seg].leftEdge, this.tmpNormal);
            } else {
               VectorMath.copy(track.segments[seg].rightEdge, this.tmpNormal);
            }

            // angleDeg is the angle between the wall direction and travel. Above 90 degrees the
            // car moves against the wall's stored direction, so facing becomes -1 and the normal
            // is flipped to point along travel.
            float dot = VectorMath.dot(this.tmpNormal, dir);
            float angleDeg = 57.29578F * MathUtil.acos(dot);
            int facing = angleDeg > 90.0F ? -1 : 1;
            if (facing == -1) {
               VectorMath.negate(this.tmpNormal);
            }

            // Distance already covered up to the contact point is used up. What is left can slide
            // along the wall.
            remaining -= VectorMath.distance(this.tmpSeg, this.tmpPos);
            // Bit 1 and bit 2 record which side of the car touched. afterMove shows a popup on
            // corners 0 and 1 for bit 1 and on corners 3 and 2 for bit 2.
            if (side * facing == 1) {
               this.events |= 1;
            } else {
               this.events |= 2;
            }

            // At least 0.8 of the move left after contact marks the hit as hard in collisionFlags.
            if (remaining >= 0.8F) {
               this.collisionFlags |= 2;
            }

            // deflect the heading depending on the impact angle with the wall
            if (angleDeg < 90.0F) {
               // Up to 70 degrees the heading turns by 0 to 10 degrees; from 70 to 85 it turns the
               // other way, from 10 back to 0. Beyond 85 degrees, nearly head-on, it turns by the
               // excess and the car stops. The branch for angles over 90 mirrors this with 95 and
               // 110.
               if (angleDeg <= 70.0F) {
                  this.yaw -= facing * side * MathUtil.mapRange(angleDeg, 0.0F, 70.0F, 0.0F, 10.0F) * 0.017453292F;
               } else if (angleDeg <= 85.0F) {
                  this.yaw += facing * side * MathUtil.mapRange(angleDeg, 90.0F, 70.0F, 0.0F, 10.0F) * 0.017453292F;
               } else {
                  this.yaw += facing * side * (angleDeg - 85.0F) * 0.017453292F;
                  this.speed2 = 0.0F;
               }
            } else if (angleDeg > 90.0F) {
               if (angleDeg >= 110.0F) {
                  this.yaw += facing * side * MathUtil.mapRange(angleDeg, 110.0F, 180.0F, -10.0F, 0.0F) * 0.017453292F;
               } else if (angleDeg >= 95.0F) {
                  this.yaw -= facing * side * MathUtil.mapRange(angleDeg, 110.0F, 90.0F, -10.0F, 0.0F) * 0.017453292F;
               } else {
                  this.yaw -= facing * side * (95.0F - angleDeg) * 0.017453292F;
                  this.speed2 = 0.0F;
               }
            }

            // Speed keeps the cosine of the impact angle, less 2 percent. For example, a 60 degree
            // hit keeps 0.5 * 0.98 = 0.49 of the speed, and a square hit keeps almost none.
            this.speed2 = this.speed2 * MathUtil.abs(dot) * 0.98F;
            // dir is rebuilt from the deflected yaw. The caller's array therefore ends up holding
            // the new direction.
            dir[0] = MathUtil.cos(this.yaw);
            dir[1] = -MathUtil.sin(this.yaw);
            VectorMath.copy(this.tmpPos, this.tmpSeg);
            // The leftover slides along the wall towards its end ahead of travel: the start point
            // (9 or 6) when moving against the wall, otherwise the end point (0 or 3).
            if (remaining > 0.01F) {
               if (facing == -1) {
                  track.segments[seg].fillEdge(side == 1 ? 9 : 6, this.tmpSegEnd);
               } else {
                  track.segments[seg].fillEdge(side == 1 ? 0 : 3, this.tmpSegEnd);
               }

               float toEnd = VectorMath.distance(this.tmpPos, this.tmpSegEnd);
               // When the slide would pass the wall's end, the car goes to the end, moves one
               // segment along and deflects again against that segment's wall. It then slides the
               // overflow along it, so one call can cross at most one wall end.
               if (remaining > toEnd) {
                  float overflow = remaining - toEnd;
                  VectorMath.copy(this.tmpSegEnd, this.tmpPos);
                  if (facing == -1) {
                     seg = track.prevIndex(seg);
                  } else {
                     seg = track.nextIndex(seg);
                  }

                  if (side == 1) {
                     VectorMath.copy(track.segments[seg].leftEdge, this.tmpNormal);
                  } else {
                     VectorMath.copy(track.segments[seg].rightEdge, this.tmpNormal);
                  }

                  if (facing == -1) {
                     VectorMath.negate(this.tmpNormal);
                  }

                  float nextAngleDeg = 57.29578F * MathUtil.acos(VectorMath.dot(this.tmpNormal, dir));
                  // The normal was negated only to measure the angle. It is flipped back to the
                  // stored wall direction, and the overflow is scaled by facing, so the slide
                  // follows the direction of travel.
                  if (facing == -1) {
                     VectorMath.negate(this.tmpNormal);
                  }

                  if (nextAngleDeg < 90.0F) {
                     if (nextAngleDeg <= 70.0F) {
                        this.yaw -= facing * side * MathUtil.mapRange(nextAngleDeg, 0.0F, 70.0F, 0.0F, 10.0F) * 0.017453292F;
                     } else if (nextAngleDeg <= 85.0F) {
                        this.yaw += facing * side * MathUtil.mapRange(nextAngleDeg, 90.0F, 70.0F, 0.0F, 10.0F) * 0.017453292F;
                     } else {
                        this.yaw += facing * side * (nextAngleDeg - 85.0F) * 0.017453292F;
                        this.speed2 = 0.0F;
                     }
                  } else if (nextAngleDeg > 90.0F) {
                     if (nextAngleDeg >= 110.0F) {
                        this.yaw += facing * side * MathUtil.mapRange(nextAngleDeg, 110.0F, 180.0F, -10.0F, 0.0F) * 0.017453292F;
                     } else if (nextAngleDeg >= 95.0F) {
                        this.yaw -= facing * side * MathUtil.mapRange(nextAngleDeg, 110.0F, 90.0F, -10.0F, 0.0F) * 0.017453292F;
                     } else {
                        this.yaw -= facing * side * (95.0F - nextAngleDeg) * 0.017453292F;
                        this.speed2 = 0.0F;
                     }
                  }

                  VectorMath.scale(this.tmpNormal, overflow * facing);
                  VectorMath.add(this.tmpPos, this.tmpNormal);
                  remaining = 0.0F;
               } else {
                  // The whole leftover is slid along the wall direction. Either way remaining
                  // becomes 0 and the walk ends after this step.
                  VectorMath.scale(this.tmpNormal, remaining);
                  VectorMath.add(this.tmpPos, this.tmpNormal);
                  remaining = 0.0F;
               }
            }

            // A car that is not sliding keeps its body lined up with the deflected travel
            // direction.
            if (!this.steering) {
               this.heading2 = this.yaw;
            }

            // A wall hit that leaves no speed puts the car into the stopped state.
            if (MathUtil.abs(this.speed2) == 0.0F) {
               this.setControlState(4, 0);
            }
            break;
         case 4:
            // The step is taken only if this call has not already gone back a segment. This keeps
            // the walk from swinging between two segments; case 8 mirrors it.
            if (steppedBack == 0) {
               VectorMath.copy(this.tmpSegEnd, this.tmpPos);
               seg = track.nextIndex(seg);
               remaining -= VectorMath.distance(this.tmpSeg, this.tmpPos);
               steppedForward = 1;
            }
            break;
         case 8:
            if (steppedForward == 0) {
               VectorMath.copy(this.tmpSegEnd, this.tmpPos);
               seg = track.prevIndex(seg);
               remaining -= VectorMath.distance(this.tmpSeg, this.tmpPos);
               steppedBack = 1;
            }
         }
      }

      // Vertical motion. The car reads the new road height and tests grounding by exact equality
      // of posY with the previous surface height.
      this.prevSurfaceY = this.surfaceY;
      this.surfaceY = track.segments[seg].heightAt(this.tmpPos[0], this.tmpPos[1]);
      boolean launched = false;
      // Crossing to another segment while on the ground compares the two slopes. Signs flip when
      // moving backwards, including wrapping from 0 to the last segment, but not wrapping from the
      // last segment forward to 0.
      if (startSeg != seg) {
         if (this.prevSurfaceY == this.posY) {
            float newBend = track.segments[seg].slopeDegrees;
            float oldBend = track.segments[startSeg].slopeDegrees;
            if (startSeg > seg && seg != 0 || startSeg < seg && startSeg == 0) {
               oldBend = -oldBend;
               newBend = -newBend;
            }

            // Leaving a climb for a flatter segment launches the car. For example, speed 20 off a
            // 10 degree slope gives lean 20 * sin(10 degrees) + 0.8, about 4.27, and the 0.8
            // cancels this call's gravity.
            if (oldBend > 0.0F) {
               if (newBend < oldBend) {
                  this.lean = this.speed2 * MathUtil.sin(oldBend * 0.017453292F) + 0.8F;
                  launched = true;
               }
            } else if (oldBend < 0.0F) {
               // Off a downhill segment, lean gets the slope's negative vertical speed, so the car
               // follows the drop instead of floating.
               this.lean = this.speed2 * MathUtil.sin(oldBend * 0.017453292F);
            }
         }
      } else if (this.prevSurfaceY == this.posY && this.surfaceY < this.prevSurfaceY) {
         // On the same segment with the road dropping, lean follows the slope. The slope is
         // reversed when yaw is more than 90 degrees from the segment's direction.
         float bend = track.segments[seg].slopeDegrees;
         if (this.angleDiff(this.yaw, track.segments[seg].yaw) > 1.5707964F) {
            bend = -bend;
         }

         this.lean = this.speed2 * MathUtil.sin(bend * 0.017453292F);
      }

      // Gravity of 0.8 per tick.
      this.lean -= 0.8F;
      float newY = this.posY + this.lean;
      // Below the road the car is clamped to it. Landing from the air bounces a third of the fall
      // speed back, and bounces under 1 are dropped: lean -6 gives 2, lean -2 gives about 0.67 and
      // then 0.
      if (newY < this.surfaceY) {
         newY = this.surfaceY;
         if (this.prevSurfaceY < this.posY) {
            if (this == math.player) {
               track.cameraBounce[1] = this.lean / 2.0F;
            }

            this.lean = -this.lean / 3.0F;
            if (this.lean < 1.0F) {
               this.lean = 0.0F;
            }

            // Landing with body and travel out of line starts a slide.
            if (this.heading2 != this.yaw) {
               this.steering = true;
            }
         } else if (!launched) {
            this.lean = 0.0F;
         }

         this.airborne = false;
      } else if (newY - this.surfaceY >= 0.5D) {
         this.airborne = true;
      }

      this.setPosition(this.tmpPos[0], newY, this.tmpPos[1], seg);
      // lastSpeed holds the speed after all wall losses, which updateMatrices uses to tell
      // whether the car sped up or slowed down.
      this.lastSpeed = this.speed2;
   }

   public float angleDiff(float first, float second) {
      // Absolute gap between two angles folded into [0, pi], for inputs in [0, 2pi). For example,
      // 0.1 and 6.2 give 6.1, which folds to about 0.18.
      float diff = Math.abs(first - second);
      if (diff > 3.1415927F) {
         diff = 6.2831855F - diff;
      }

      return diff;
   }

   public void placeAt(float x, float z, int seg) {
      // Sets the height from the segment's road at (x, z).
      this.setPosition(x, track.segments[seg].heightAt(x, z), z, seg);
   }

   public void setPosition(float x, float y, float z, int seg) {
      // Stores the float position and fills the inherited fixed-point fields: position times 256,
      // speed times 1024, and heading as a track heading index of yaw in degrees. targetSegment is
      // always the next segment.
      this.segment2 = seg;
      this.posX2 = this.position[0] = x;
      this.posY = this.position[1] = y;
      this.posZ2 = this.position[2] = z;
      this.posX = (int)(x * 256.0F);
      this.posZ = (int)(z * 256.0F);
      this.segment = seg;
      this.targetSegment = track.nextIndex(seg);
      this.speed = (int)(this.speed2 * 1024.0F);
      this.heading = track.headingIndex((int)(this.yaw * 57.29578F));
      this.distToNext = this.forwardDistance(math.trackPoints[this.targetSegment][0], math.trackPoints[this.targetSegment][1], this.heading);
      // RaceScreen.sinDeg and cosDeg give integers that the shifts by 10 below scale back, so the
      // products are in 1/1024 units.
      int sin = RaceScreen.sinDeg(this.heading);
      int cos = RaceScreen.cosDeg(this.heading);
      int fromX = math.trackPoints[this.segment][0];
      int fromZ = math.trackPoints[this.segment][1];
      int toX = math.trackPoints[this.targetSegment][0];
      int toZ = math.trackPoints[this.targetSegment][1];
      // span is the distance between the two segment points measured across the heading. The
      // lateral offset, laneOffset, is interpolated along it. When span is 0, it is left as it was.
      int span = toX * sin - toZ * cos - (fromX * sin - fromZ * cos) >> 10;
      int dist = this.distToNext;
      // Signed offsets of the car from the target and current points, measured across the heading.
      int toOffset = -((toX - this.posX) * cos - (this.posZ - toZ) * sin) >> 10;
      int fromOffset = -((fromX - this.posX) * cos - (this.posZ - fromZ) * sin) >> 10;
      if (span != 0) {
         // For example, span 100, distToNext 25, fromOffset 0 and toOffset 40 give 0 + 40 * 75 /
         // 100 = 30.
         this.laneOffset = fromOffset + (toOffset - fromOffset) * (span - dist) / span;
      }

      // Lap progress divides the distance to the segment point by the shorter of this segment and
      // the previous one. For example, 50 of 100 gives 16, which becomes 16384. pointX and pointZ
      // are read at seg + 1, so they need an entry past the last segment.
      int prev = track.prevIndex(seg);
      float along = MathUtil.distance2d(x, z, track.pointX[seg], track.pointZ[seg]);
      float segLength = MathUtil.distance2d(track.pointX[seg], track.pointZ[seg], track.pointX[seg + 1], track.pointZ[seg + 1]);
      float prevLength = MathUtil.distance2d(track.pointX[seg], track.pointZ[seg], track.pointX[prev], track.pointZ[prev]);
      if (prevLength < segLength) {
         segLength = prevLength;
      }

      this.lapProgress = (int)(along * 32.0F / segLength);
      this.lapProgress <<= 10;
      // Type 8 cars have no matrices, so they skip updateMatrices.
      if (this.type != 8) {
         this.updateMatrices();
      }

   }

   public float distanceToEdge(int side, float[] point) {
      // Returns the squared perpendicular distance from point's x and z to the left wall (side 1)
      // or right wall (any other side) of the current segment. It returns -1 when the point lies
      // before the wall's start and -2 when it lies past its end.
      Segment current = track.segments[this.segment2];
      if (side == 1) {
         current.fillEdge(9, this.tmpA);
         current.fillEdge(0, this.tmpB);
         this.edgeDir[0] = current.leftEdge[0];
         this.edgeDir[1] = current.leftEdge[1];
      } else {
         current.fillEdge(6, this.tmpA);
         current.fillEdge(3, this.tmpB);
         this.edgeDir[0] = current.rightEdge[0];
         this.edgeDir[1] = current.rightEdge[1];
      }

      this.tmpDelta[0] = point[0] - this.tmpA[0];
      this.tmpDelta[1] = point[2] - this.tmpA[1];
      float along = VectorMath.dot(this.tmpDelta, this.edgeDir);
      if (along < 0.0F) {
         return -1.0F;
      } else {
         // along is a length, so its square is compared with the squared length of the edge.
         if (along * along < (this.tmpB[0] - this.tmpA[0]) * (this.tmpB[0] - this.tmpA[0]) + (this.tmpB[1] - this.tmpA[1]) * (this.tmpB[1] - this.tmpA[1])) {
            float dx = point[0] - (this.tmpA[0] + this.edgeDir[0] * along);
            float dz = point[2] - (this.tmpA[1] + this.edgeDir[1] * along);
            return dx * dx + dz * dz;
         } else {
            return -2.0F;
         }
      }
   }

   public void updateMatrices() {
      // The wheel matrix sits 2 above the road, turns by heading2 in whole degrees, then takes the
      // smoothed roll and pitch. The body matrix copies it when on the ground.
      TransformHolder.resetIdentity(this.wheelMatrix);
      TransformHolder.translate(this.wheelMatrix, this.position[0], this.surfaceY + 2.0F, this.position[2]);
      TransformHolder.rotate(this.wheelMatrix, (int)(this.heading2 * 57.29578F), 0, 1, 0);
      Segment current = track.segments[this.segment2];
      // Targets start as the negated slope of the segment at the car.
      float pitchTarget = -current.pitchAt(this);
      float rollTarget = -current.rollAt(this);
      this.relAngle = current.headingAt(this);
      // facingForward is true when the car's heading relative to the segment lies within 90 degrees
      // of zero.
      this.facingForward = this.relAngle < 1.5707964F || this.relAngle > 4.712389F;
      if (track.hasWall(this.segment2)) {
         for(int side = -1; side <= 1; side += 2) {
            float edge = this.distanceToEdge(side, this.position);
            // Clearance is squared wall distance minus boundRadiusSq.
            float clearance = edge - this.boundRadiusSq;
            // Within 49 (squared) of a wall, the car banks against it. Tilt goes from 10 when
            // touching the wall down to 3.33 at the limit, split between roll and pitch by the
            // car's angle to the segment. The -1 and -2 of a point beside no wall are skipped.
            if (edge >= 0.0F && clearance < 49.0F) {
               float tilt = MathUtil.mapRange(clearance, 0.0F, 49.0F, 10.0F, 3.3333333F);
               if (this.relAngle < 3.1415927F) {
                  rollTarget += side * MathUtil.mapRange(this.relAngle, 0.0F, 3.1415927F, tilt, -tilt);
                  pitchTarget += MathUtil.mapRange(this.relAngle, 0.0F, 3.1415927F, 0.0F, tilt, 0.0F);
               } else {
                  rollTarget += side * MathUtil.mapRange(this.relAngle, 3.1415927F, 6.2831855F, -tilt, tilt);
                  pitchTarget += MathUtil.mapRange(this.relAngle, 3.1415927F, 6.2831855F, 0.0F, -tilt, 0.0F);
               }
            }
         }
      }

      // Jumping forward by more than 2 in one tick lifts the target pitch by 12, and dropping by
      // more than 1.5 lowers it by 8. For example, 10 to 12.5 adds 12.
      float speedChange = this.speed2 - this.lastSpeed;
      if (speedChange > 2.0F) {
         pitchTarget += 12.0F;
      }

      if (speedChange < -1.5F) {
         pitchTarget -= 8.0F;
      }

      // Eases towards the targets with a step of 2, so tilt changes spread over several ticks.
      this.smoothedPitch = MathUtil.approach(this.smoothedPitch, pitchTarget, 2.0F);
      this.smoothedRoll = MathUtil.approach(this.smoothedRoll, rollTarget, 2.0F);
      TransformHolder.rotate(this.wheelMatrix, this.smoothedRoll, 1, 0, 0);
      TransformHolder.rotate(this.wheelMatrix, this.smoothedPitch, 0, 0, 1);
      // On the ground, the body is the wheel matrix raised by the car's height above the road, and
      // pitch and roll follow the smoothed values.
      if (!this.isAirborne()) {
         TransformHolder.copy(this.bodyMatrix, this.wheelMatrix);
         TransformHolder.addTranslation(this.bodyMatrix, 0.0F, this.position[1] - this.surfaceY, 0.0F);
         this.pitch = this.smoothedPitch;
         this.roll = this.smoothedRoll;
      } else {
         // In the air, roll is frozen and pitch drops 0.8 per update, so the nose tips down during
         // a jump. The body is built from the car's own height and heading.
         this.pitch = (float)(this.pitch - 0.8D);
         TransformHolder.resetIdentity(this.bodyMatrix);
         TransformHolder.translate(this.bodyMatrix, this.position[0], this.position[1] + 2.0F, this.position[2]);
         TransformHolder.rotate(this.bodyMatrix, (int)(this.heading2 * 57.29578F), 0, 1, 0);
         TransformHolder.rotate(this.bodyMatrix, this.roll, 1, 0, 0);
         TransformHolder.rotate(this.bodyMatrix, this.pitch, 0, 0, 1);
      }

   }

   public void updateLap() {
      int seg = this.segment2;
      // Reaching the middle segment arms the lap bit.
      if (seg == track.segmentCount / 2) {
         this.stateFlags |= 1;
      }

      // The lap check reads lastSegment before it can be overwritten with 0 below. The last four
      // segments always contain an index divisible by 4, so lastSegment can meet the check.
      if (seg == 0 && this.lastSegment >= track.segmentCount - 4 && (this.stateFlags & 1) == 1) {
         ++this.lapCount;
         this.stateFlags = 0;
      }

      // Every fourth segment the wrong-way flag and lastSegment are refreshed.
      if ((this.segment2 & 3) == 0) {
         this.facingWrongWay = !this.facingForward;
         this.lastSegment = seg;
      }

   }

   public void updatePhysics(int step) {
      // The step argument is not read. Behaviour depends only on controlState and mode.
      switch(this.controlState) {
      case 1:
         float lateral = 0.0F;
         switch(this.mode) {
         case 1:
         case 4:
            // Drag grows with the square of speed. Throttle adds throttleAccel, and brakes subtract
            // brakeStrength on top of drag.
            float drag = this.speed2 * this.speed2 / this.dragCoeff;
            float startSpeed = this.speed2;
            float braking = 0.0F;
            if (this.mode == 4) {
               // Sliding forward on the ground: steerAngle gets the slip between travel and body,
               // wrapped into [-180, 180] and clamped to plus or minus 60 degrees. computeControls
               // reads it to counter-steer.
               if (!this.isAirborne() && this.steering) {
                  float slip = this.yaw - this.heading2;
                  this.steerAngle = (int)(slip * 57.29578F);
                  if (this.steerAngle > 180) {
                     this.steerAngle -= 360;
                  } else if (this.steerAngle < -180) {
                     this.steerAngle = 360 + this.steerAngle;
                  }

                  if (this.steerAngle < -60) {
                     this.steerAngle = -60;
                  }

                  if (this.steerAngle > 60) {
                     this.steerAngle = 60;
                  }

                  // Velocity is split into a part along the body, which keeps throttle minus drag
                  // even when braking, and a sideways part cut by 1.5 per tick towards zero. For
                  // example, speed 20 at 30 degrees slip has lateral 10, cut to 8.5.
                  float forward = this.speed2 * MathUtil.cos(slip) + (this.throttleAccel - drag);
                  lateral = this.speed2 * MathUtil.sin(slip);
                  float sideAngle = this.heading2 + 1.5707964F;
                  float friction = 1.5F;
                  if (lateral < 0.0F) {
                     friction = -friction;
                  }

                  // lateral slide decays towards zero
                  if (lateral > 0.0F) {
                     lateral = MathUtil.max(lateral - friction, 0.0F);
                  } else if (lateral < 0.0F) {
                     lateral = MathUtil.min(lateral - friction, 0.0F);
                  }

                  float sideX = lateral * MathUtil.cos(sideAngle);
                  float sideZ = lateral * MathUtil.sin(sideAngle);
                  float forwardX = forward * MathUtil.cos(this.heading2);
                  float forwardZ = forward * MathUtil.sin(this.heading2);
                  float velX = forwardX + sideX;
                  float velZ = forwardZ + sideZ;
                  // New travel direction and speed come from the recombined velocity. yaw and
                  // speed2 are replaced, and the braking code below is skipped.
                  this.yaw = MathUtil.atan2(velZ, velX);
                  this.speed2 = MathUtil.sqrt(velX * velX + velZ * velZ);
                  break;
               }

               if (!this.isAirborne()) {
                  // On the ground the brake applies when the car is frozen or bit 2 is held, and
                  // throttle applies otherwise. Event 4096, which afterMove turns into sparks and
                  // skid marks, is raised only if the car was moving. In the air there is neither
                  // throttle nor brake, only drag.
                  if (this.frozen || (this.inputMask & 2) != 0) {
                     if (startSpeed > 0.0F) {
                        this.events |= 4096;
                     }

                     braking += this.brakeStrength;
                  } else {
                     this.speed2 += this.throttleAccel;
                  }
               }

               // Drag applies every tick. For example, with dragCoeff 7200, speed 36 loses 0.18.
               // Reaching zero or below stops the car.
               this.speed2 += -drag - braking;
               if (this.speed2 <= 0.0F) {
                  this.speed2 = 0.0F;
                  this.setControlState(4, 0);
               }
               break;
            }

            if (this.mode == 1) {
               // Reversing: bit 2 speeds up backwards by accel, bit 1 brakes towards zero by
               // brakeStrength, and no input coasts towards zero by accel.
               if ((this.inputMask & 2) != 0) {
                  this.speed2 -= this.accel;
               } else if ((this.inputMask & 1) != 0) {
                  this.speed2 += this.brakeStrength;
               } else {
                  this.speed2 += this.accel;
               }

               // Reaching zero or above ends reversing in the stopped state. This break leaves the
               // mode switch only, so steering and movement below still run.
               if (this.speed2 >= 0.0F) {
                  this.speed2 = 0.0F;
                  this.setControlState(4, 0);
                  break;
               }

               if (this.speed2 <= -8.0F) {
                  this.speed2 = -8.0F;
               }
            }
            break;
         default:
            break;
         }

         // In the air the steering rate only decays, by a factor of 1.2 per tick, while still
         // turning the body; yaw does not change.
         if (this.isAirborne()) {
            if (this.steering) {
               this.steerSpin /= 1.2F;
               this.heading2 -= this.steerSpin;
            } else {
               this.steerVel /= 1.2F;
               this.heading2 -= this.steerVel;
            }

            while(this.heading2 < 0.0F) {
               this.heading2 += 6.2831855F;
            }

            while(this.heading2 >= 6.2831855F) {
               this.heading2 -= 6.2831855F;
            }
         } else {
            boolean turning = false;
            // Grounded steering. Without any steer bit, the slide spin eases by 1 degree per tick,
            // or steerVel eases by half a degree and keeps turning yaw.
            if ((this.inputMask & 4) == 0 && (this.inputMask & 256) == 0 && (this.inputMask & 1024) == 0) {
               if ((this.inputMask & 8) == 0 && (this.inputMask & 512) == 0 && (this.inputMask & 2048) == 0) {
                  if (this.steering) {
                     if (this.steerSpin > 0.0F) {
                        this.steerSpin -= 0.017453292F;
                        if (this.steerSpin < 0.0F) {
                           this.steerSpin = 0.0F;
                        }
                     } else if (this.steerSpin < 0.0F) {
                        this.steerSpin += 0.017453292F;
                        if (this.steerSpin > 0.0F) {
                           this.steerSpin = 0.0F;
                        }
                     }
                  } else {
                     if (this.steerVel > 0.0F) {
                        this.steerVel -= 0.008726646F;
                        if (this.steerVel < 0.0F) {
                           this.steerVel = 0.0F;
                        }
                     } else if (this.steerVel < 0.0F) {
                        this.steerVel += 0.008726646F;
                        if (this.steerVel > 0.0F) {
                           this.steerVel = 0.0F;
                        }
                     }

                     if (this.steerVel != 0.0F) {
                        // In reverse, yaw turns the other way for the same steerVel.
                        if (this.mode == 4) {
                           this.addYaw(this.steerVel);
                        } else {
                           this.addYaw(-this.steerVel);
                        }
                     }
                  }
               } else {
                  if (this.steering) {
                     // While sliding, holding the steer bits widens the spin by 1 degree per tick
                     // up to maxWheelTurn.
                     if (this.steerSpin < this.maxWheelTurn) {
                        this.steerSpin += 0.017453292F;
                        if (this.steerSpin > this.maxWheelTurn) {
                           this.steerSpin = this.maxWheelTurn;
                        }
                     }
                  } else if ((this.inputMask & 8) == 0 && !(this.speed2 < 15.0F)) {
                     this.steering = true;
                     this.steerSpin = 0.017453292F;
                  } else {
                     this.steerVel += 0.017453292F;
                     if (this.steerVel > maxSteer) {
                        this.steerVel = maxSteer;
                     }

                     if (this.mode == 4) {
                        this.addYaw(this.steerVel);
                     } else {
                        this.addYaw(-this.steerVel);
                     }
                  }

                  turning = true;
               }
            } else {
               if (this.steering) {
                  // Mirror of the other steering branch. Bits 256 and 1024 without bit 4 start a
                  // slide the other way.
                  if (this.steerSpin > -this.maxWheelTurn) {
                     this.steerSpin -= 0.017453292F;
                     if (this.steerSpin < -this.maxWheelTurn) {
                        this.steerSpin = -this.maxWheelTurn;
                     }
                  }
               } else if ((this.inputMask & 4) == 0 && !(this.speed2 < 15.0F)) {
                  this.steering = true;
                  this.steerSpin = -0.017453292F;
               } else {
                  this.steerVel -= 0.017453292F;
                  if (this.steerVel < -maxSteer) {
                     this.steerVel = -maxSteer;
                  }

                  if (this.mode == 4) {
                     this.addYaw(this.steerVel);
                  } else {
                     this.addYaw(-this.steerVel);
                  }
               }

               turning = true;
            }

            if (this.steering) {
               float snapAngle = 0.08726646F;
               // The slide ends, with travel snapped to the body, when the car is slow and within
               // 5 degrees, or when there is no steering, no sideways speed, a gap within 5
               // degrees and spin below its cap. Otherwise spin keeps turning the body.
               if (this.speed2 < 15.0F && this.angleDiff(this.yaw, this.heading2) <= snapAngle || !turning && lateral == 0.0F && this.angleDiff(this.yaw, this.heading2) <= snapAngle && MathUtil.abs(this.steerSpin) < this.maxWheelTurn) {
                  this.steering = false;
                  this.yaw = this.heading2;
               } else {
                  this.heading2 -= this.steerSpin;
                  while(this.heading2 < 0.0F) {
                     this.heading2 += 6.2831855F;
                  }

                  while(this.heading2 >= 6.2831855F) {
                     this.heading2 -= 6.2831855F;
                  }
               }
            } else {
               // When gripping, body direction always follows travel.
               this.heading2 = this.yaw;
            }
         }

         // Only the driving state updates laps.
         this.moveForward(this.speed2);
         this.updateLap();
         break;
      case 2:
      default:
         break;
      case 3:
         // Spinning out: a held steer bit turns half a degree per tick and cancels the random
         // spin. The car slides backwards, losing 0.6 speed per tick. From speed 5 it moves eight
         // times, and on the ninth tick speed goes below 0 and it stops.
         if ((this.inputMask & 4) != 0) {
            this.addYaw(-0.008726646F);
            this.spinRate = 0.0F;
         } else if ((this.inputMask & 8) != 0) {
            this.addYaw(0.008726646F);
            this.spinRate = 0.0F;
         } else {
            this.addYaw(this.spinRate);
         }

         this.speed2 -= 0.6F;
         if (this.speed2 > 0.0F) {
            this.moveForward(-this.speed2);
         } else {
            this.speed2 = 0.0F;
            this.setControlState(4, 0);
            // No move happens on the stopping tick, so the matrices are rebuilt directly.
            this.updateMatrices();
         }
         break;
      case 4:
         // While stopped, a held steer bit sets steerVel straight to its cap.
         if ((this.inputMask & 4) != 0) {
            this.steerVel = -maxSteer;
         } else if ((this.inputMask & 8) != 0) {
            this.steerVel = maxSteer;
         }

         // Bit 2 or leftover negative speed starts reversing, and bit 1 or positive speed starts
         // driving. setControlState sets mode 4 first, so reverse overrides it afterwards.
         if ((this.inputMask & 2) != 0 || this.speed2 < 0.0F) {
            this.setControlState(1, 0);
            this.mode = 1;
         } else if ((this.inputMask & 1) != 0 || this.speed2 > 0.0F) {
            this.setControlState(1, 0);
            this.mode = 4;
         }

         // The move runs even at zero speed, which refreshes position, segment data and matrices.
         this.moveForward(this.speed2);
      }

   }

   public void render() {
      // The ghost car's body uses compositing tag 5 and other cars tag 0. Models are shared per
      // type, so the tag is re-set only when it changes.
      if (this.type != 8) {
         int tag = this == RaceScreen.instance.ghostCar ? 5 : 0;
         if (modelTags[this.type] != tag) {
            CachedAsset.setCompositing(this.bodyModel, 0, tag);
            modelTags[this.type] = tag;
         }

         // Drawing is skipped when the car's segment is out of view range, or for the player car
         // while raceState is 2.
         if (track.isVisible(this.segment2, GameConfig.carViewRange) && (this != Track.playerCar || track.raceState != 2)) {
            if (GameConfig.carMeshesEnabled) {
               // The shadow is drawn at the wheel matrix, on the road, only with render mask bit
               // 8, without Renderer3D and when cars do not come from the model bank.
               if ((StateConstants.renderMask & 8) == 8 && !Renderer3D.isEnabled() && !GameConfig.carsFromModelBank) {
                  CachedAsset.renderNode(this.shadowModel, this.wheelMatrix, null);
               }

               if (Track.modelBank.models[this.type] != null && (StateConstants.renderMask & 64) == 64) {
                  if (GameConfig.carsFromModelBank) {
                     Track.modelBank.models[this.type].renderResource(this.bodyMatrix, null);
                  } else {
                     CachedAsset.renderNode(this.bodyModel, this.bodyMatrix, null);
                  }
               }

               if (ProfilingHooks.enabled) {
                  ProfilingHooks.profileObject(this.bodyModel, this.bodyMatrix, "carmesh");
                  ProfilingHooks.profileObject(this.shadowModel, this.bodyMatrix, "shadow");
               }
            } else {
               // Without car meshes, the player's model gets hiresScale 127 and others get -1.
               // Level of detail is then picked from the wheel matrix before the body is drawn.
               if (this == Track.playerCar) {
                  Track.modelBank.models[this.type].setParameter("hiresScale", 127.0F);
               } else {
                  Track.modelBank.models[this.type].setParameter("hiresScale", -1.0F);
               }

               Track.modelBank.selectLod(this.wheelMatrix);
               RenderQueue.finishRender();
               Track.modelBank.models[this.type].renderResource(this.bodyMatrix, null);
            }

         }
      }
   }

   public boolean isAirborne() {
      // Any height above the road counts, unlike the 0.5 threshold for the airborne flag in
      // moveAlong.
      return this.surfaceY < this.posY;
   }

   public void afterMove() {
      // Effects are produced only for the player car.
      if (this != math.player) {
         return;
      }

      // Sparks and skid marks appear while sliding or when events 2048 or 4096 were raised this
      // tick, except while raceState is 2.
      if (!this.steering && (this.events & 2048) == 0 && (this.events & 4096) == 0 || track.raceState == 2) {
         this.skidFlag = false;
      } else {
         this.buildBodyCorners(this.position, this.corners3d);
         // Sparks at the two rear corners (0 and 3) inherit four fifths of the last move plus
         // random scatter.
         float driftX = (this.posX2 - this.prevPosX) * 4.0F / 5.0F;
         float driftZ = (this.posZ2 - this.prevPosZ) * 4.0F / 5.0F;
         track.spawnSpark(this.corners3d[0][0], this.corners3d[0][1] + 5.0F, this.corners3d[0][2], RandomUtil.randomSigned(2) + driftX, RandomUtil.randomRange(0, 1), RandomUtil.randomSigned(2) + driftZ, Track.sparkTexture);
         track.spawnSpark(this.corners3d[3][0], this.corners3d[3][1] + 5.0F, this.corners3d[3][2], RandomUtil.randomSigned(2) + driftX, RandomUtil.randomRange(0, 1), RandomUtil.randomSigned(2) + driftZ, Track.sparkTexture);
         if (!this.isAirborne()) {
            // Each skid strip spans 4 units across the body at a rear corner. Its height is
            // corrected for the road's pitch and roll and raised by 2 to sit above the surface.
            float offX = -MathUtil.sin(this.yaw) * 2.0F;
            float offZ = -MathUtil.cos(this.yaw) * 2.0F;
            Segment current = track.segments[this.segment2];
            float pitchRad = -current.pitchAt(this) * 0.017453292F;
            float rollRad = -current.rollAt(this) * 0.017453292F;
            float pitchDrop = (this.halfLength - 6.0F) * MathUtil.sin(pitchRad);
            float rollDrop = (this.halfWidth - 1.0F) * MathUtil.sin(rollRad);
            float leftY = this.corners3d[0][1] - pitchDrop + rollDrop + 2.0F;
            float rightY = this.corners3d[3][1] - pitchDrop - rollDrop + 2.0F;
            this.leftMark[0] = (short)((int)(this.corners3d[0][0] + offX));
            this.leftMark[1] = (short)((int)leftY);
            this.leftMark[2] = (short)((int)(this.corners3d[0][2] + offZ));
            this.leftMark[3] = (short)((int)(this.corners3d[0][0] - offX));
            this.leftMark[4] = (short)((int)leftY);
            this.leftMark[5] = (short)((int)(this.corners3d[0][2] - offZ));
            this.rightMark[0] = (short)((int)(this.corners3d[3][0] + offX));
            this.rightMark[1] = (short)((int)rightY);
            this.rightMark[2] = (short)((int)(this.corners3d[3][2] + offZ));
            this.rightMark[3] = (short)((int)(this.corners3d[3][0] - offX));
            this.rightMark[4] = (short)((int)rightY);
            this.rightMark[5] = (short)((int)(this.corners3d[3][2] - offZ));
            // With last tick's strip stored, the previous and current strips form a quad for each
            // side. The first tick only stores the strips.
            if (this.skidFlag) {
               this.triangleBuf[0] = this.prevLeftMark[0];
               this.triangleBuf[1] = this.prevLeftMark[1];
               this.triangleBuf[2] = this.prevLeftMark[2];
               this.triangleBuf[3] = this.leftMark[0];
               this.triangleBuf[4] = this.leftMark[1];
               this.triangleBuf[5] = this.leftMark[2];
               this.triangleBuf[6] = this.leftMark[3];
               this.triangleBuf[7] = this.leftMark[4];
               this.triangleBuf[8] = this.leftMark[5];
               this.triangleBuf[9] = this.prevLeftMark[3];
               this.triangleBuf[10] = this.prevLeftMark[4];
               this.triangleBuf[11] = this.prevLeftMark[5];
               RenderQueue.enqueue(track.trackAsset, 6, this.triangleBuf, this.identity, track.trackAppearance, this.segment2, 0);
               this.triangleBuf[0] = this.prevRightMark[0];
               this.triangleBuf[1] = this.prevRightMark[1];
               this.triangleBuf[2] = this.prevRightMark[2];
               this.triangleBuf[3] = this.rightMark[0];
               this.triangleBuf[4] = this.rightMark[1];
               this.triangleBuf[5] = this.rightMark[2];
               this.triangleBuf[6] = this.rightMark[3];
               this.triangleBuf[7] = this.rightMark[4];
               this.triangleBuf[8] = this.rightMark[5];
               this.triangleBuf[9] = this.prevRightMark[3];
               this.triangleBuf[10] = this.prevRightMark[4];
               this.triangleBuf[11] = this.prevRightMark[5];
               RenderQueue.enqueue(track.trackAsset, 6, this.triangleBuf, this.identity, track.trackAppearance, this.segment2, 0);
            } else {
               this.skidFlag = true;
            }

            System.arraycopy(this.leftMark, 0, this.prevLeftMark, 0, 6);
            System.arraycopy(this.rightMark, 0, this.prevRightMark, 0, 6);
         } else {
            this.skidFlag = false;
         }
      }

      // Car-to-car hits from applyImpulse show a popup at the recorded hit point and vibrate.
      if ((this.events & 128) != 0 || (this.events & 64) != 0) {
         if (track.raceState != 2) {
            this.screenPosA[0] = this.lastX;
            this.screenPosA[1] = this.posY;
            this.screenPosA[2] = this.lastZ;
            this.screenPosA[3] = 1.0F;
            Track.projector.worldToScreen(this.screenPosA);
            AnimatedSprite popup = new AnimatedSprite((int)this.screenPosA[0], (int)this.screenPosA[1], 3, AnimatedSprite.PARTICLE_SPREAD, 12);
            popup.active = true;
            math.addToast(popup);
         }

         GameScreen.vibrate(500);
      }

      // Wheel corners use the full length. Wall contact on side bit 1 uses corners 0 and 1, and
      // bit 2 uses corners 3 and 2, with popup size from their screen height difference.
      this.buildWheelCorners(this.position, this.corners3d);
      if ((this.events & 1) != 0) {
         if (track.raceState != 2) {
            this.screenPosA[0] = this.corners3d[0][0];
            this.screenPosA[1] = this.corners3d[0][1];
            this.screenPosA[2] = this.corners3d[0][2];
            this.screenPosA[3] = 1.0F;
            this.screenPosB[0] = this.corners3d[1][0];
            this.screenPosB[1] = this.corners3d[1][1];
            this.screenPosB[2] = this.corners3d[1][2];
            this.screenPosB[3] = 1.0F;
            Track.projector.worldToScreen(this.screenPosA);
            Track.projector.worldToScreen(this.screenPosB);
            AnimatedSprite popup = new AnimatedSprite((int)this.screenPosA[0], (int)this.screenPosA[1], 3, AnimatedSprite.PARTICLE_LEFT, (int)(this.screenPosA[1] - this.screenPosB[1]));
            popup.active = true;
            math.addToast(popup);
         }

         GameScreen.vibrate(500);
      }

      if ((this.events & 2) != 0) {
         if (track.raceState != 2) {
            this.screenPosA[0] = this.corners3d[3][0];
            this.screenPosA[1] = this.corners3d[3][1];
            this.screenPosA[2] = this.corners3d[3][2];
            this.screenPosA[3] = 1.0F;
            this.screenPosB[0] = this.corners3d[2][0];
            this.screenPosB[1] = this.corners3d[2][1];
            this.screenPosB[2] = this.corners3d[2][2];
            this.screenPosB[3] = 1.0F;
            Track.projector.worldToScreen(this.screenPosA);
            Track.projector.worldToScreen(this.screenPosB);
            AnimatedSprite popup = new AnimatedSprite((int)this.screenPosA[0], (int)this.screenPosA[1], 3, AnimatedSprite.PARTICLE_RIGHT, (int)(this.screenPosA[1] - this.screenPosB[1]));
            popup.active = true;
            math.addToast(popup);
         }

         GameScreen.vibrate(500);
      }

      // landing after a jump
      if (this.surfaceY >= this.posY && this.prevPosY > this.prevSurfaceY) {
         if (track.raceState != 2) {
            this.screenPosA[0] = this.corners3d[0][0];
            this.screenPosA[1] = this.corners3d[0][1] + 2.0F;
            this.screenPosA[2] = this.corners3d[0][2];
            this.screenPosA[3] = 1.0F;
            this.screenPosB[0] = this.corners3d[3][0];
            this.screenPosB[1] = this.corners3d[3][1] + 2.0F;
            this.screenPosB[2] = this.corners3d[3][2];
            this.screenPosB[3] = 1.0F;
            Track.projector.worldToScreen(this.screenPosA);
            Track.projector.worldToScreen(this.screenPosB);
            AnimatedSprite centerPopup = new AnimatedSprite((int)((this.screenPosB[0] + this.screenPosA[0]) / 2.0F), (int)this.screenPosA[1], 3, AnimatedSprite.PARTICLE_SPREAD, 1);
            centerPopup.active = true;
            math.addToast(centerPopup);
            AnimatedSprite leftPopup = new AnimatedSprite((int)this.screenPosA[0], (int)this.screenPosA[1], 3, AnimatedSprite.PARTICLE_LEFT, 1);
            leftPopup.active = true;
            math.addToast(leftPopup);
            AnimatedSprite rightPopup = new AnimatedSprite((int)this.screenPosB[0], (int)this.screenPosB[1], 3, AnimatedSprite.PARTICLE_RIGHT, 1);
            rightPopup.active = true;
            math.addToast(rightPopup);
         }

         GameScreen.vibrate(500);
      } else if (this.height > this.roadHeight) {
      }

   }

   public boolean collideWith(Car other) {
      // A type 8 car never starts a collision but can be hit. Only cars on the same or adjacent
      // segments are tested, including across the wrap: with 50 segments, 0 and 49 differ by 49
      // and are tested.
      if (this.type == 8) {
         return false;
      }

      int gap = Math.abs(this.segment - other.segment);
      if (gap > 1 && gap < track.segmentCount - 1) {
         return false;
      }

      // other must be a TrackCar.
      TrackCar car = (TrackCar)other;
      float sinA = MathUtil.sin(this.heading2);
      float cosA = MathUtil.cos(this.heading2);
      float sinB = MathUtil.sin(car.heading2);
      float cosB = MathUtil.cos(car.heading2);
      this.relPos[0] = car.posX2 - this.posX2;
      this.relPos[1] = car.posZ2 - this.posZ2;
      this.relPosInv[0] = this.posX2 - car.posX2;
      this.relPosInv[1] = this.posZ2 - car.posZ2;
      // Axis 0 is the width direction and axis 1 the length direction, matching the side and
      // length offsets in buildSlimCorners.
      this.axes[0][0] = -sinA;
      this.axes[0][1] = -cosA;
      this.axes[1][0] = cosA;
      this.axes[1][1] = -sinA;
      this.axesOther[0][0] = -sinB;
      this.axesOther[0][1] = -cosB;
      this.axesOther[1][0] = cosB;
      this.axesOther[1][1] = -sinB;
      this.halfExtents[0] = this.halfWidth;
      this.halfExtents[1] = this.halfLength;
      this.otherExtents[0] = car.halfWidth;
      this.otherExtents[1] = car.halfLength;
      // The other car's corners, relative to this car's centre, are projected on this car's axes.
      // A projection range clear of plus or minus the half extent on either axis separates the
      // cars. The inner loop starts from corner 0 and covers corners 3, 2 and 1.
      car.buildSlimCorners(this.relPos, this.otherCorners);
      // separating axis test against this car's axes
      int axis = 2;
      while(--axis >= 0) {
         float first = VectorMath.dot(this.otherCorners[0], this.axes[axis]);
         float max = first;
         float min = first;
         int corner = 4;
         while(--corner > 0) {
            float proj = VectorMath.dot(this.otherCorners[corner], this.axes[axis]);
            min = MathUtil.min(proj, min);
            max = MathUtil.max(proj, max);
         }

         if (min > this.halfExtents[axis] || max < -this.halfExtents[axis]) {
            return false;
         }

         this.projMin[axis] = min;
         this.projMax[axis] = max;
      }

      // The same test runs in the other car's frame with this car's corners.
      this.buildSlimCorners(this.relPosInv, this.cornerProj);
      // separating axis test against the other car's axes
      int otherAxis = 2;
      while(--otherAxis >= 0) {
         float first = VectorMath.dot(this.cornerProj[0], this.axesOther[otherAxis]);
         float max = first;
         float min = first;
         int corner = 4;
         while(--corner > 0) {
            float proj = VectorMath.dot(this.cornerProj[corner], this.axesOther[otherAxis]);
            min = MathUtil.min(proj, min);
            max = MathUtil.max(proj, max);
         }

         if (min > this.otherExtents[otherAxis] || max < -this.otherExtents[otherAxis]) {
            return false;
         }

         this.otherProjMin[otherAxis] = min;
         this.otherProjMax[otherAxis] = max;
      }

      // Called with null it only refreshes sideOffset and lengthOffset, and the corners are left
      // unchanged.
      this.buildSlimCorners(null, this.cornerProj);
      float penWidth;
      // For each axis, overlap is measured from whichever face the projected range passes. It is
      // positive when the range passes the positive face and negative otherwise.
      if (this.projMax[0] > this.halfWidth) {
         penWidth = this.halfWidth - this.projMin[0];
      } else {
         penWidth = -this.halfWidth - this.projMax[0];
      }

      float penLength;
      if (this.projMax[1] > this.halfLength) {
         penLength = this.halfLength - this.projMin[1];
      } else {
         penLength = -this.halfLength - this.projMax[1];
      }

      float otherPenWidth;
      if (this.otherProjMax[0] > car.halfWidth) {
         otherPenWidth = car.halfWidth - this.otherProjMin[0];
      } else {
         otherPenWidth = -car.halfWidth - this.otherProjMax[0];
      }

      float otherPenLength;
      if (this.otherProjMax[1] > car.halfLength) {
         otherPenLength = car.halfLength - this.otherProjMin[1];
      } else {
         otherPenLength = -car.halfLength - this.otherProjMax[1];
      }

      float midX = (this.posX2 + car.posX2) / 2.0F;
      float midZ = (this.posZ2 + car.posZ2) / 2.0F;
      float absWidth = Math.abs(penWidth);
      float absLength = Math.abs(penLength);
      float absOtherWidth = Math.abs(otherPenWidth);
      float absOtherLength = Math.abs(otherPenLength);
      float pushX;
      float pushZ;
      // push apart along the axis of least penetration
      if (absWidth < absLength) {
         if (absOtherWidth < absOtherLength) {
            if (absWidth < absOtherWidth) {
               float half = penWidth / 2.0F;
               pushX = -sinA * half;
               pushZ = -cosA * half;
            } else {
               float half = otherPenWidth / -2.0F;
               pushX = -sinB * half;
               pushZ = -cosB * half;
            }
         } else if (absWidth < absOtherLength) {
            float half = penWidth / 2.0F;
            pushX = -sinA * half;
            pushZ = -cosA * half;
         } else {
            float half = otherPenLength / -2.0F;
            pushX = cosB * half;
            pushZ = -sinB * half;
         }
      } else if (absOtherLength < absOtherWidth) {
         if (absLength < absOtherLength) {
            float half = penLength / 2.0F;
            pushX = cosA * half;
            pushZ = -sinA * half;
         } else {
            float half = otherPenLength / -2.0F;
            pushX = cosB * half;
            pushZ = -sinB * half;
         }
      } else if (absLength < absOtherWidth) {
         float half = penLength / 2.0F;
         pushX = cosA * half;
         pushZ = -sinA * half;
      } else {
         float half = otherPenWidth / -2.0F;
         pushX = -sinB * half;
         pushZ = -cosB * half;
      }

      // The two cars get opposite pushes, each reduced by 4 percent. A type 8 car does not move,
      // so this car takes the whole push, doubled.
      float strength = MathUtil.sqrt(pushX * pushX + pushZ * pushZ);
      if (car.type == 8) {
         this.applyImpulse(midX, midZ, -pushX * 2.0F, -pushZ * 2.0F, strength * 2.0F * 0.96F);
      } else {
         car.applyImpulse(midX, midZ, pushX, pushZ, strength * 0.96F);
         this.applyImpulse(midX, midZ, -pushX, -pushZ, strength * 0.96F);
      }

      return true;
   }

   public void applyImpulse(float hitX, float hitZ, float pushX, float pushZ, float strength) {
      // The hit point is stored as integers for afterMove's popup.
      this.lastX = (int)hitX;
      this.lastZ = (int)hitZ;
      // A push of zero length only raises the hard-hit bits and moves nothing, which also avoids
      // dividing by zero below.
      if (strength == 0.0F) {
         this.events |= 128;
         this.collisionFlags |= 2;
      } else {
         // A push of 3 or more counts as hard (event 128); smaller ones raise event 64.
         if (strength >= 3.0F) {
            this.events |= 128;
            this.collisionFlags |= 2;
         } else {
            this.events |= 64;
            this.collisionFlags |= 1;
         }

         // The push is added to the velocity, but only the speed changes; yaw stays the same.
         float velX = this.speed2 * MathUtil.cos(this.yaw) + pushX;
         float velZ = -this.speed2 * MathUtil.sin(this.yaw) + pushZ;
         this.speed2 = MathUtil.sqrt(velX * velX + velZ * velZ);
         // The unit push direction is moved along with full wall clipping, so a push cannot place
         // the car through a wall.
         this.tmpDir[0] = pushX / strength;
         this.tmpDir[1] = pushZ / strength;
         this.moveAlong(this.tmpDir, strength);
      }

   }

   public void buildBodyCorners(float[] center, float[][] out) {
      // Fills out with 3D corners around center: the length is inset by 6 and y is unchanged.
      // Corner 0 is rear on the positive side, 1 front positive, 2 front negative and 3 rear
      // negative. A null center skips the copy and the offsets are applied to what out already
      // holds.
      float sin = MathUtil.sin(this.heading2);
      float cos = MathUtil.cos(this.heading2);
      this.sideOffset3d[0] = -sin * this.halfWidth;
      this.sideOffset3d[1] = 0.0F;
      this.sideOffset3d[2] = -cos * this.halfWidth;
      this.lengthOffset3d[0] = cos * (this.halfLength - 6.0F);
      this.lengthOffset3d[1] = 0.0F;
      this.lengthOffset3d[2] = -sin * (this.halfLength - 6.0F);
      if (center != null) {
         int index = 4;
         while(--index >= 0) {
            VecMath.copy(center, out[index]);
         }
      }

      VecMath.add(out[0], this.sideOffset3d);
      VecMath.subtract(out[0], this.lengthOffset3d);
      VecMath.add(out[1], this.sideOffset3d);
      VecMath.add(out[1], this.lengthOffset3d);
      VecMath.subtract(out[2], this.sideOffset3d);
      VecMath.add(out[2], this.lengthOffset3d);
      VecMath.subtract(out[3], this.sideOffset3d);
      VecMath.subtract(out[3], this.lengthOffset3d);
   }

   public void buildWheelCorners(float[] center, float[][] out) {
      // Same corner order as buildBodyCorners, but with the full half length.
      float sin = MathUtil.sin(this.heading2);
      float cos = MathUtil.cos(this.heading2);
      this.sideOffset3d[0] = -sin * this.halfWidth;
      this.sideOffset3d[1] = 0.0F;
      this.sideOffset3d[2] = -cos * this.halfWidth;
      this.lengthOffset3d[0] = cos * this.halfLength;
      this.lengthOffset3d[1] = 0.0F;
      this.lengthOffset3d[2] = -sin * this.halfLength;
      if (center != null) {
         int index = 4;
         while(--index >= 0) {
            VecMath.copy(center, out[index]);
         }
      }

      VecMath.add(out[0], this.sideOffset3d);
      VecMath.subtract(out[0], this.lengthOffset3d);
      VecMath.add(out[1], this.sideOffset3d);
      VecMath.add(out[1], this.lengthOffset3d);
      VecMath.subtract(out[2], this.sideOffset3d);
      VecMath.add(out[2], this.lengthOffset3d);
      VecMath.subtract(out[3], this.sideOffset3d);
      VecMath.subtract(out[3], this.lengthOffset3d);
   }

   public void buildSlimCorners(float[] center, float[][] out) {
      // 2D (x, z) version of the corner build used by moveAlong and collideWith. It also refreshes
      // sideOffset and lengthOffset. With a null center the offsets are still added to and
      // subtracted from the points already in out.
      float sin = MathUtil.sin(this.heading2);
      float cos = MathUtil.cos(this.heading2);
      this.sideOffset[0] = -sin * this.halfWidth;
      this.sideOffset[1] = -cos * this.halfWidth;
      this.lengthOffset[0] = cos * this.halfLength;
      this.lengthOffset[1] = -sin * this.halfLength;
      if (center != null) {
         int index = 4;
         while(--index >= 0) {
            VectorMath.copy(center, out[index]);
         }
      }

      VectorMath.add(out[0], this.sideOffset);
      VectorMath.subtract(out[0], this.lengthOffset);
      VectorMath.add(out[1], this.sideOffset);
      VectorMath.add(out[1], this.lengthOffset);
      VectorMath.subtract(out[2], this.sideOffset);
      VectorMath.add(out[2], this.lengthOffset);
      VectorMath.subtract(out[3], this.sideOffset);
      VectorMath.subtract(out[3], this.lengthOffset);
   }

   public void buildScaledCorners(float[] center, float[][] out) {
      // Corners at 4/3 of the car's size. center must not be null here.
      float sin = MathUtil.sin(this.heading2);
      float cos = MathUtil.cos(this.heading2);
      this.sideOffset[0] = -sin * this.halfWidth * 4.0F / 3.0F;
      this.sideOffset[1] = -cos * this.halfWidth * 4.0F / 3.0F;
      this.lengthOffset[0] = cos * this.halfLength * 4.0F / 3.0F;
      this.lengthOffset[1] = -sin * this.halfLength * 4.0F / 3.0F;
      int index = 4;
      while(--index >= 0) {
         VectorMath.copy(center, out[index]);
      }

      VectorMath.add(out[0], this.sideOffset);
      VectorMath.subtract(out[0], this.lengthOffset);
      VectorMath.add(out[1], this.sideOffset);
      VectorMath.add(out[1], this.lengthOffset);
      VectorMath.subtract(out[2], this.sideOffset);
      VectorMath.add(out[2], this.lengthOffset);
      VectorMath.subtract(out[3], this.sideOffset);
      VectorMath.subtract(out[3], this.lengthOffset);
   }

   public int computeControls() {
      // The player runs at skill 4. Other cars use difficulty plus their rank gap to the player,
      // less compareRank / 4, clamped to 0 through 4. For example, difficulty 2, rank 5 against
      // rank 3 and compareRank 4 give 3.
      int controls = 0;
      int skill;
      if (this == math.player) {
         skill = 4;
      } else {
         skill = RaceScreen.difficulty + (this.rank - math.player.rank) - this.compareRank(this, math.player) / 4;
         if (skill < 0) {
            skill = 0;
         }

         if (skill >= 5) {
            skill = 4;
         }
      }

      // Aiming runs only while gripping. While sliding, the only control is to counter-steer once
      // steerAngle passes 15 degrees either way.
      if (!this.steering) {
         this.tmpPos[0] = this.posX2;
         this.tmpPos[1] = this.posZ2;
         float dirX = MathUtil.cos(this.yaw);
         float dirZ = -MathUtil.sin(this.yaw);
         float lookAhead = 150.0F;
         int seg = this.segment2;
         // The car is projected onto the line from the previous segment's racing-line point to the
         // current one. probe becomes the point on that line nearest the car.
         track.segments[track.prevIndex(seg)].getPointAlong(this.prevProbe, skill);
         track.segments[seg].getPointAlong(this.probe, skill);
         VectorMath.subtract(this.probe, this.prevProbe);
         VectorMath.difference(this.toTarget, this.tmpPos, this.prevProbe);
         float projection = VectorMath.dot(this.toTarget, this.probe);
         float lengthSq = VectorMath.lengthSquared(this.probe);
         VectorMath.scale(this.probe, projection / lengthSq);
         VectorMath.add(this.probe, this.prevProbe);
         float stepLength = 0.0F;

         // walk along the racing line until the look-ahead distance is used up
         Segment ahead;
         // Steps forward point by point until 150 units of look-ahead are used, then interpolates
         // back into the last step. For example, 40 left of a 100-long step gives factor 0.6. seg
         // ends one past the segment that was read.
         do {
            VectorMath.copy(this.probe, this.prevProbe);
            lookAhead -= stepLength;
            ahead = track.segments[seg];
            ahead.getPointAlong(this.probe, skill);
            stepLength = VectorMath.distance(this.prevProbe, this.probe);
            seg = track.nextIndex(seg);
         } while(lookAhead > stepLength);

         ahead.fillEdge(0, this.edgeA);
         ahead.fillEdge(3, this.edgeB);
         VectorMath.lerpInPlace(this.probe, this.prevProbe, 1.0F - lookAhead / stepLength);
         float aimDX = this.probe[0] - this.posX2;
         float aimDZ = this.probe[1] - this.posZ2;
         float aimDist = MathUtil.sqrt(aimDX * aimDX + aimDZ * aimDZ);
         // The aim ray is scaled to exactly 150 units and starts half a car length behind the
         // centre.
         float reach = 150.0F / aimDist;
         this.tmpSegEnd[0] = this.posX2 + aimDX * reach;
         this.tmpSegEnd[1] = this.posZ2 + aimDZ * reach;
         boolean avoiding = false;
         boolean playerBehind = false;
         this.tmpPos[0] -= dirX * this.halfLength;
         this.tmpPos[1] -= dirZ * this.halfLength;
         int index = math.cars.length;

         while(--index >= 0) {
            TrackCar other = math.cars[index];
            if (other == this) {
               continue;
            }

            float reachSum = this.halfWidth + other.halfWidth;
            float reachSq = reachSum * reachSum;
            this.tmpPosB[0] = other.posX2;
            this.tmpPosB[1] = other.posZ2;
            // The returned gap is compared with squared widths, so it is a squared distance. A
            // negative result for the player car marks the player as behind.
            float gap = VectorMath.distanceToSegmentXZ(this.tmpPos, this.tmpSegEnd, this.tmpPosB, true);
            if (gap < 0.0F && other == Track.playerCar) {
               playerBehind = true;
            }

            if (!(gap >= 0.0F) || !(gap < reachSq)) {
               continue;
            }

            // a car blocks the line: steer towards the freer side
            VectorMath.copy(this.probe, this.probeL);
            VectorMath.add(this.probeL, this.edgeA);
            VectorMath.divide(this.probeL, 2.0F);
            VectorMath.copy(this.probe, this.probeR);
            VectorMath.add(this.probeR, this.edgeB);
            VectorMath.divide(this.probeR, 2.0F);
            float leftGap = VectorMath.distanceToSegmentXZ(this.tmpPos, this.probeL, this.tmpPosB, true);
            float rightGap = VectorMath.distanceToSegmentXZ(this.tmpPos, this.probeR, this.tmpPosB, true);
            if (leftGap < 0.0F) {
               leftGap = reachSq;
            }

            if (rightGap < 0.0F) {
               rightGap = reachSq;
            }

            if (leftGap > rightGap) {
               aimDX = this.probeL[0] - this.posX2;
               aimDZ = this.probeL[1] - this.posZ2;
            } else {
               aimDX = this.probeR[0] - this.posX2;
               aimDZ = this.probeR[1] - this.posZ2;
            }

            aimDist = MathUtil.sqrt(aimDX * aimDX + aimDZ * aimDZ);
            avoiding = true;
            break;
         }

         this.aimX = aimDX + this.posX2;
         this.aimZ = aimDZ + this.posZ2;
         float perpX = -aimDZ;
         float perpZ = aimDX;
         float forwardDot = aimDX * dirX + aimDZ * dirZ;
         float sideDot = perpX * dirX + perpZ * dirZ;
         float aimAngle = MathUtil.acos(forwardDot / aimDist);
         if (aimAngle < 0.0F) {
            int turn;
            if (sideDot > 0.0F) {
               turn = controls | 4;
            } else {
               turn = controls | 8;
            }

            controls = turn | 2;
         } else if (aimAngle > maxSteerSpan) {
            if (sideDot > 0.0F) {
               controls |= 4;
            } else {
               controls |= 8;
            }
         } else if (!avoiding && playerBehind && skill >= 2 && VecMath.squaredDistance(this.position, Track.playerCar.position) < 22500.0F) {
            // try to block the player following behind
            this.tmpPosB[0] = Track.playerCar.posX2 - this.edgeA[0];
            this.tmpPosB[1] = Track.playerCar.posZ2 - this.edgeA[1];
            VectorMath.difference(this.tmpAim, this.edgeB, this.edgeA);
            float blockT = VectorMath.dot(this.tmpPosB, this.tmpAim) / VectorMath.lengthSquared(this.tmpAim);
            if (blockT < 0.0F) {
               blockT = 0.0F;
            } else if (blockT > 1.0F) {
               blockT = 1.0F;
            }

            float blockX = this.edgeA[0] + blockT * (this.edgeB[0] - this.edgeA[0]) - this.posX2;
            float blockZ = this.edgeA[1] + blockT * (this.edgeB[1] - this.edgeA[1]) - this.posZ2;
            float blockDist = MathUtil.sqrt(blockX * blockX + blockZ * blockZ);
            float blockPerpX = -blockZ;
            float blockPerpZ = blockX;
            float blockForward = blockX * dirX + blockZ * dirZ;
            float blockSide = blockPerpX * dirX + blockPerpZ * dirZ;
            float blockAngle = MathUtil.acos(blockForward / blockDist);
            if (blockAngle < 0.0F || blockAngle > maxSteerSpan) {
               if (blockSide > 0.0F) {
                  controls |= 4;
               } else {
                  controls |= 8;
               }
            }
         }

         // brake if upcoming track points lie inside the current turning circles
         float leftRadius = this.speed2 / (2.0F * MathUtil.sin(Math.max(-this.steerVel + 0.017453292F, maxSteer) / 2.0F));
         // A car moving speed per tick while turning angle a per tick follows a circle of radius
         // speed / (2 sin(a / 2)). For example, 20 at 2.5 degrees gives about 458. The turn uses
         // the larger of maxSteer and steerVel plus 1 degree.
         float rightRadius = this.speed2 / (2.0F * MathUtil.sin(Math.max(this.steerVel + 0.017453292F, maxSteer) / 2.0F));
         // speed / 4 racing-line points are checked, walking back from that many segments past the
         // look-ahead point. A point inside the turning circle on its side means the car cannot
         // turn tightly enough, so it brakes.
         int checkCount = (int)(this.speed2 / 4.0F);
         int checkSeg = seg + checkCount;
         if (checkSeg >= track.segments.length) {
            checkSeg -= track.segments.length;
         }

         float leftCenterX = leftRadius * dirZ;
         float leftCenterZ = -leftRadius * dirX;
         float rightCenterX = -rightRadius * dirZ;
         float rightCenterZ = rightRadius * dirX;
         float leftRadiusSq = leftRadius * leftRadius;
         float rightRadiusSq = rightRadius * rightRadius;
         int remaining = checkCount;

         while(--remaining >= 0) {
            track.segments[checkSeg].getPointAlong(this.probe, skill);
            float pointX = this.probe[0] - this.posX2;
            float pointZ = this.probe[1] - this.posZ2;
            float centerX;
            float centerZ;
            float radiusSq;
            if (-pointZ * dirX + pointX * dirZ > 0.0F) {
               centerX = leftCenterX;
               centerZ = leftCenterZ;
               radiusSq = leftRadiusSq;
            } else {
               centerX = rightCenterX;
               centerZ = rightCenterZ;
               radiusSq = rightRadiusSq;
            }

            float offX = pointX - centerX;
            float offZ = pointZ - centerZ;
            if (offX * offX + offZ * offZ < radiusSq) {
               controls |= 2;
               break;
            }

            checkSeg = track.prevIndex(checkSeg);
         }

         // A car at rest asks for throttle.
         if (this.speed2 < 0.01F) {
            controls |= 1;
         }
      } else if (this.steerAngle > 15) {
         controls |= 4;
      } else if (this.steerAngle < -15) {
         controls |= 8;
      }

      // The chosen bits and the current fixed-point speed are kept in the inherited prevInput and
      // prevSpeed.
      this.prevInput = controls;
      this.prevSpeed = this.speed;
      return controls;
   }

   public void updateScreen() {
      // Screen effects for this car come from afterMove, which returns at once for any car but the
      // player.
      this.afterMove();
   }
}
