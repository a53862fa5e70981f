/**
 * Drives one car around a looped track of points, taking its buttons either from live key state or
 * from computeControls, which reads the road ahead. Each frame, update clears the per-frame events
 * and collisionFlags and then runs four steps. updatePhysics turns the buttons into steering and
 * speed and moves the car. advanceSegment steps past track points and blends heading and road
 * height. constrainToRoad computes laneOffset and pushes the car back inside the road edges.
 * updateSpeed applies gravity against roadHeight. Hits from other cars arrive through
 * applyImpulse, which bends the motion vector and can start steering mode.
 */
public class AiCar extends Car {

    public int[] gearRatios;
    /**
     * Divisor of the speed-squared drag term, chosen so that this drag about equals accelRate at
     * maxSpeed.
     */
    public int inertia;
    public int accelRate;
    public int maxSpeed;
    public int brakeDrag;
    public int tireGrip;
    public int steerStep;
    public int steerMax;
    /**
     * Forward speed, kept at zero or above; each frame the car moves by speed times sinDeg or
     * cosDeg of its drive angle, shifted right by 10.
     */
    public int speed;
    public int verticalSpeed;
    /**
     * Degrees added to heading when moving, so the direction of travel can differ from the track
     * direction.
     */
    public int headingError;
    /**
     * In steering mode this ramps by steerRate up to plus or minus steerMax; otherwise it is read
     * from steerTable.
     */
    public int steerAngle;
    /**
     * Normal-steering step from -2 to 2; it picks the steerTable entry and scales headingError.
     */
    public int steerCounter;
    /**
     * Speed lost in updatePhysics: constrainToRoad resets it each frame and adds wall drag, and
     * braking adds brakeDrag on top.
     */
    public int drag;
    public boolean steering;
    public int steerRate;
    public AnimatedSprite contact;
    /**
     * Per-frame hit bits, 1 for a light hit and 2 for a hard one, cleared at the start of update.
     */
    public int collisionFlags;
    public boolean airborne;
    public int lapCount = 0;
    public int rank;
    /**
     * Frame count of each finished lap, stored at index lapCount - 1.
     */
    public int[] lapTimes;
    public int lapTimer;
    public int targetSegment;
    /**
     * Direction of the previous segment, shifted by 360 when needed so that trackAngle - prevAngle
     * stays between -180 and 180.
     */
    public int prevAngle;
    public int trackAngle;
    public int roadHeight;
    public int prevRoadHeight;
    public int trackWidthTarget;
    public int prevSlope;
    /**
     * 90 when both ends of the segment have equal height, otherwise an angle from the height
     * change over a run of 32.
     */
    public int slope;
    public int prevHeight;
    /**
     * Per-frame sound or effect bits: 1 and 2 for the two road edges, 64 and 128 for light and
     * hard car hits, 2048 for starting from rest, 4096 for braking while moving.
     */
    public int events;
    public boolean frozen;
    /**
     * Indexed by 2 + steerCounter, so the counter range -2..2 maps to -15..15.
     */
    public static byte[] steerTable = {-15, -5, 0, 5, 15};
    public int prevInput;
    /**
     * Holds laneOffset from the last computeControls call, used there to measure sideways drift.
     */
    public int prevSpeed;
    public int lastX;
    public int lastZ;

    public AiCar(AnimatedSprite sprite, int carIdx) {
        super(sprite);
        if (carIdx >= CareerData.carNameIds.length) {
            return;
        }
        super.mass = 1;
        // The five stats come from CareerData tables indexed by carIdx; three of them read the
        // same table.
        int topSpeed       = CareerData.carLevel[carIdx];
        int accel          = CareerData.carGrade[carIdx];
        int turnControl    = CareerData.carSpeed[carIdx];
        int stability      = CareerData.carSpeed[carIdx];
        int brakePower     = CareerData.carSpeed[carIdx];
        this.gearRatios     = CareerData.carSpeedRank[carIdx];
        // For example topSpeed 100 gives 100*128*96/200 = 6144.
        this.maxSpeed      = topSpeed * 128 * 96 / 200;
        // With accel 5 and topSpeed 100 this is 5*6144/100/10 = 30.
        this.accelRate     = accel * this.maxSpeed / topSpeed / 10;
        // Continuing the example, 6144*6144/30 >> 10 = 1228, and at speed 6144 the drag term in
        // updatePhysics is 6144*6144/1228 >> 10 = 30, which cancels accelRate, so speed levels off
        // near maxSpeed.
        this.inertia       = this.maxSpeed * this.maxSpeed / this.accelRate >> 10;
        this.brakeDrag     = 512 * brakePower / 10;
        this.tireGrip      = 10 * stability / 10 + 10;
        // With a control stat of 5, steerStep is 8 and steerMax is 7 + 45 = 52.
        this.steerStep     = 8 * turnControl / 10 + 4;
        this.steerMax      = 15 * turnControl / 10 + 45;
        if (sprite != null) {
            // Sprite width 32 gives 32*36 << 10 = 1179648, then /128 = 9216, then /2 = 4608; this
            // replaces the two-thirds scale set by Car.
            super.size = sprite.getWidth() * 36 << 10;
            super.size /= 128;
            super.size /= 2;
        } else {
            super.size = 128 * 64;
        }
    }

    @Override
    public void resetState() {
        super.resetState();
        // lapTimes is only allocated when the lap limit is positive.
        if (Car.math.lapLimit > 0) {
            this.lapTimes = new int[Car.math.lapLimit];
        }
        this.collisionFlags = 0;
        this.lapTimer = 0;
        this.lapCount = 0;
        this.rank = 1;
        this.speed = 0;
        this.verticalSpeed = 0;
        this.headingError = 0;
        this.steerAngle = 0;
        this.steerCounter = 0;
        this.drag = 0;
        this.steering = false;
        this.steerRate = 0;
        this.contact = null;
    }

    /**
     * Returns a button mask using bit 4 and bit 8, which updatePhysics reads as the two steering
     * directions, and bit 2 for brake; no other bit is ever set.
     */
    public int computeControls() {
        int pressedButtons = 0;
        int difficultyBias;
        // The player car is only driven here once the race is over, and then it always uses the
        // strongest settings.
        if (this == Car.math.player) {
            difficultyBias = 4;
        } else {
            // The bias rises with the difficulty and with how far this car trails the player in
            // rank, and falls by a quarter of its segment lead over the player; it is then clamped
            // to 0..4.
            difficultyBias = RaceScreen.difficulty + (this.rank - Car.math.player.rank) - compareRank(this, Car.math.player) / 4;
            if (difficultyBias < 0) difficultyBias = 0;
            if (difficultyBias >= 5) difficultyBias = 4;
        }

        // At bias 0 this gives lookahead 2, curveThreshold 24, brakeBoost 2 and straightLimit 0;
        // at bias 4 it gives 10, 4, 6 and 30.
        int lookahead     = 2 + (8 * difficultyBias >> 2);
        int curveThreshold = 24 - (20 * difficultyBias >> 2);
        int brakeBoost    = 2 + difficultyBias;
        int straightLimit = 30 * difficultyBias >> 2;

        // minWidth becomes the narrowest width over the straight run ahead.
        short minWidth     = Car.math.trackWidths[super.segment];
        int current        = super.segment;
        int look1          = nextSegment(current);
        int look2          = nextSegment(look1);
        int baseAngle      = RaceScreen.angleOf(
                                 Car.math.trackPoints[super.segment][0],
                                 Car.math.trackPoints[super.segment][1],
                                 Car.math.trackPoints[look1][0],
                                 Car.math.trackPoints[look1][1]);

        boolean straightAhead = true;
        // current always advances lookahead segments, but widths are only taken while each segment
        // runs within 4 degrees of the first one; the first bend ends the width scan.
        for (int i = 0; i < lookahead; i++) {
            int prev = current;
            current = nextSegment(current);
            if (straightAhead) {
                int delta = RaceScreen.angleOf(
                                Car.math.trackPoints[prev][0],
                                Car.math.trackPoints[prev][1],
                                Car.math.trackPoints[current][0],
                                Car.math.trackPoints[current][1]);
                if (Math.abs(wrapAngle(delta, baseAngle)) <= 4) {
                    short c = Car.math.trackWidths[current];
                    if (c < minWidth) minWidth = c;
                } else {
                    straightAhead = false;
                }
            }
        }

        // The road width in fixed point, matching trackWidthTarget in constrainToRoad.
        int roadWidth    = minWidth << 10;
        // At bias 0 this is -roadWidth/4 and at bias 4 it is +roadWidth/4; it is the lane offset
        // past which a hard correction also brakes.
        int laneMargin   = -(roadWidth >> 2) + ((roadWidth >> 1) * difficultyBias >> 2);
        // The car aims at the last point reached by the lookahead loop.
        int aimAngle     = RaceScreen.angleOf(super.posX, super.posZ,
                                              Car.math.trackPoints[current][0],
                                              Car.math.trackPoints[current][1]);
        int nextAngle    = RaceScreen.angleOf(
                                Car.math.trackPoints[look1][0],
                                Car.math.trackPoints[look1][1],
                                Car.math.trackPoints[look2][0],
                                Car.math.trackPoints[look2][1]);
        // Positive when that aim point lies clockwise of the car's heading; the next branches
        // steer against it.
        int headingToTrack   = wrapAngle(aimAngle, super.heading);
        int nextSegmentAngle = wrapAngle(nextAngle, baseAngle);

        // While in steering mode only the sign of a large steerAngle matters, and the same
        // direction bit keeps being pressed.
        if (this.steering) {
            if (this.steerAngle > 15) {
                pressedButtons |= 4;
            } else if (this.steerAngle < -15) {
                pressedButtons |= 8;
            }
        } else if (super.laneOffset > (roadWidth >> 1) - super.size * 2 / 3) {
            pressedButtons |= 4;
        } else if (super.laneOffset < (-roadWidth >> 1) + super.size * 2 / 3) {
            pressedButtons |= 8;
        } else if (headingToTrack > curveThreshold) {
            // The change in lane offset since the last call.
            int laneDelta = super.laneOffset - this.prevSpeed;
            // On a gentle next segment with little drift, the car only turns when it is not
            // already near the far edge; otherwise it turns and may also brake.
            if (nextSegmentAngle < 10 && laneDelta > -2048) {
                if (super.laneOffset < (roadWidth >> 1) - super.size * 4 / 3) {
                    pressedButtons |= 8;
                }
            } else {
                pressedButtons |= 8;
                // Braking needs a sharp heading error or a lane position past laneMargin, the same
                // button held last call, and drift of at least brakeBoost << 10 since then.
                if ((headingToTrack > straightLimit || super.laneOffset < -laneMargin)
                        && (this.prevInput & 8) != 0
                        && laneDelta <= -(brakeBoost << 10)) {
                    pressedButtons |= 2;
                }
            }
        } else if (headingToTrack < -curveThreshold) {
            int laneDelta = super.laneOffset - this.prevSpeed;
            if (nextSegmentAngle > -10 && laneDelta < 2048) {
                if (super.laneOffset > (-roadWidth >> 1) + super.size * 4 / 3) {
                    pressedButtons |= 4;
                }
            } else {
                pressedButtons |= 4;
                if ((headingToTrack < -straightLimit || super.laneOffset > laneMargin)
                        && (this.prevInput & 4) != 0
                        && laneDelta >= brakeBoost << 10) {
                    pressedButtons |= 2;
                }
            }
        }

        // Both values must be saved here because the next call compares against them.
        this.prevInput = pressedButtons;
        this.prevSpeed = super.laneOffset;
        return pressedButtons;
    }

    /**
     * Returns a - b folded once into the range -179..179; for example 350 and 10 give 340, which
     * becomes -20.
     */
    public int wrapAngle(int a, int b) {
        int diff = a - b;
        if (diff >= 180) {
            diff -= 360;
        } else if (diff <= -180) {
            diff = 360 + diff;
        }
        return diff;
    }

    /**
     * Positive when a is ahead: a lap gap counts as trackPoints.length - 1 segments; for example
     * with 51 points, a on lap 2 segment 5 against b on lap 1 segment 40 gives 55 - 40 = 15.
     */
    public int compareRank(AiCar a, AiCar b) {
        if (a.lapCount == b.lapCount) {
            return a.segment - b.segment;
        }
        int as, bs;
        if (b.lapCount > a.lapCount) {
            as = a.segment;
            bs = b.segment + (b.lapCount - a.lapCount) * (Car.math.trackPoints.length - 1);
        } else {
            as = a.segment + (a.lapCount - b.lapCount) * (Car.math.trackPoints.length - 1);
            bs = b.segment;
        }
        return as - bs;
    }

    /**
     * Grip falls linearly with speed: tireGrip + 40 at rest, and tireGrip at maxSpeed.
     */
    public int getLateralForce() {
        int excess = this.maxSpeed - this.speed;
        int normalized = excess * 40 / this.maxSpeed;
        return this.tireGrip + normalized;
    }

    public void updatePhysics() {
        int inputs;
        // AI cars and the finished player use computeControls; only the racing player reads keys.
        if (this != Car.math.player || Car.math.raceOver) {
            inputs = computeControls();
        } else {
            inputs = Config.keyState;
        }

        // Bits 4, 1024 and 256 all count as one direction, and 8, 2048 and 512 as the other.
        boolean pressingLeft  = (inputs & 4)  != 0 || (inputs & 1024) != 0 || (inputs & 256) != 0;
        boolean pressingRight = (inputs & 8)  != 0 || (inputs & 2048) != 0 || (inputs & 512)  != 0;

        if (this.frozen || this.airborne) {
            // no steering input while frozen or airborne
        } else if (pressingLeft) {
            if (this.steering) {
                if (this.steerRate > -this.steerStep) {
                    this.steerRate = -this.steerStep;
                }
            } else if (this.speed >= 128 * 40 && (inputs & 4) == 0) {
                this.steerRate = -this.steerStep;
                this.steering = true;
            } else if (this.steerCounter > -2) {
                this.steerCounter--;
            }
        } else if (pressingRight) {
            if (this.steering) {
                if (this.steerRate < this.steerStep) {
                    this.steerRate = this.steerStep;
                }
            } else if (this.speed >= 128 * 40 && (inputs & 8) == 0) {
                this.steerRate = this.steerStep;
                this.steering = true;
            } else if (this.steerCounter < 2) {
                this.steerCounter++;
            }
        } else {
            if (this.steering) {
                // With no input, steerRate shrinks by 2 per frame but stops at plus or minus 2, so
                // steering mode keeps turning; for example 7, 5, 3, then 2.
                if (this.steerRate > 2) {
                    this.steerRate -= 2;
                    if (this.steerRate < 2) this.steerRate = 2;
                } else if (this.steerRate < -2) {
                    this.steerRate += 2;
                    if (this.steerRate > -2) this.steerRate = -2;
                }
            } else if (!this.steering) {
                // Outside steering mode the counter returns one step per frame toward zero.
                if (this.steerCounter > 0) {
                    this.steerCounter--;
                } else if (this.steerCounter < 0) {
                    this.steerCounter++;
                }
            }
        }

        if (!(this.frozen || this.airborne)) {
            if (!this.steering) {
                // For example grip 55 at rest and counter 2 give a headingError of 55, while grip
                // 15 at top speed gives 15.
                this.headingError = getLateralForce() * this.steerCounter / 2;
                this.steerAngle   = steerTable[(steerTable.length >> 1) + this.steerCounter];
            }
        }

        int oldSpeed     = this.speed;
        // Computed from the speed before this frame's acceleration is added.
        int inertialDrag = this.speed * this.speed / this.inertia >> 10;
        boolean braking  = (inputs & 2) != 0;

        // drag also still holds last frame's wall drag here, because constrainToRoad runs after
        // this method.
        if (this.frozen || braking) {
            if (this.speed > 0) {
                this.events |= 4096;
            }
            this.drag += this.brakeDrag;
        } else {
            // Thrust is scaled by the cosine of the steer angle, so a turned car gains less speed.
            int offset = Math.abs(this.steerAngle);
            if (this.steering) {
                this.speed += this.accelRate * RaceScreen.cosDeg(offset) >> 10;
            } else {
                this.speed += this.accelRate * RaceScreen.cosDeg(offset) >> 10;
            }
        }

        // Speed is clamped at zero, so braking never reverses the car.
        this.speed += -inertialDrag - this.drag;
        if (this.speed < 0) this.speed = 0;

        if (oldSpeed == 0 && this.speed > 0) {
            this.events |= 2048;
        }

        if (this.speed > 0) {
            // Subtracting the curve change since the previous segment keeps the car on its line
            // while heading swings through a bend.
            int curveAdjust = this.trackAngle - this.prevAngle;
            int driveAngle  = this.heading - curveAdjust + this.headingError;
            // Heading 0 moves toward negative Z and heading 90 toward positive X.
            int stepZ       = -this.speed * RaceScreen.cosDeg(driveAngle);
            this.posZ += stepZ >> 10;
            int stepX = this.speed * RaceScreen.sinDeg(driveAngle);
            super.posX += stepX >> 10;
        }

        if (this.steering && !this.airborne) {
            // Steering mode ends once the angles and the rate are all small, or once speed drops
            // below 5120, and headingError takes over steerAngle so the direction carries on
            // without a jump.
            if ((Math.abs(this.steerAngle) <= 15
                    && Math.abs(this.headingError) <= 15
                    && Math.abs(this.steerRate) < this.steerStep)
                    || this.speed < 128 * 40) {
                this.steering = false;
                this.headingError = this.steerAngle;
            } else {
                this.steerAngle += this.steerRate;
                if (this.steerAngle > this.steerMax) {
                    this.steerAngle = this.steerMax;
                } else if (this.steerAngle < -this.steerMax) {
                    this.steerAngle = -this.steerMax;
                }
                // speedBlend runs from 0 at speed 5120 to 4 at maxSpeed, so headingError follows
                // steerAngle faster at low speed.
                int speedBlend = (this.speed - 128 * 40) * 4 / (this.maxSpeed - 128 * 40);
                int speedStep  = 4 - speedBlend;
                if (speedStep == 0) speedStep = 1;
                // Large gaps catch up faster: at top speed the step is 1, and a gap of 60 adds
                // 60*4/120 = 2, giving 3.
                int angleDelta = Math.abs(this.steerAngle - this.headingError);
                speedStep += angleDelta * 4 / 120;
                if (this.steerAngle > this.headingError) {
                    this.headingError += speedStep;
                } else if (this.steerAngle < this.headingError) {
                    this.headingError -= speedStep;
                }
            }
        }
    }

    public void constrainToRoad() {
        // Drag is rebuilt from scratch each frame from the wall contacts found below.
        this.drag = 0;

        // Both ends of the segment are projected onto the car's forward direction, (sin, -cos) of
        // heading, to get the segment's length along that direction.
        int xFar  = (Car.math.trackPoints[this.targetSegment][0] * RaceScreen.sinDeg(this.heading))
                  - (Car.math.trackPoints[this.targetSegment][1] * RaceScreen.cosDeg(this.heading));
        int xNear = (Car.math.trackPoints[super.segment][0] * RaceScreen.sinDeg(this.heading))
                  - (Car.math.trackPoints[super.segment][1] * RaceScreen.cosDeg(this.heading));
        int segmentLength = (xFar - xNear) >> 10;
        // Forward distance still left to the target point.
        int distToTarget  = forwardDistance(
                               Car.math.trackPoints[this.targetSegment][0],
                               Car.math.trackPoints[this.targetSegment][1],
                               this.heading);

        int roadFarX  = Car.math.trackPoints[this.targetSegment][0] - super.posX;
        int roadFarZ  = this.posZ - Car.math.trackPoints[this.targetSegment][1];
        // Sideways offset of the car from the target point along (cos, sin), the same axis that
        // Car.place uses to set lane offsets.
        int farSide   = -(roadFarX * RaceScreen.cosDeg(this.heading)
                        - roadFarZ * RaceScreen.sinDeg(this.heading)) >> 10;

        int roadNearX = Car.math.trackPoints[super.segment][0] - super.posX;
        int roadNearZ = this.posZ - Car.math.trackPoints[super.segment][1];
        int nearSide  = -(roadNearX * RaceScreen.cosDeg(this.heading)
                        - roadNearZ * RaceScreen.sinDeg(this.heading)) >> 10;

        // The offsets from the two ends are blended by the share of the segment already covered;
        // with length 100 and 25 left, the result is three quarters of the way toward farSide.
        super.laneOffset = nearSide + ((farSide - nearSide) * (segmentLength - distToTarget)) / segmentLength;
        this.trackWidthTarget = Car.math.trackWidths[super.segment] << 10;
        int targetWidth = Car.math.trackWidths[this.targetSegment] << 10;

        int halfRoadWidth;
        // Road width is blended the same way, from the current segment's width at the start to the
        // target's width at the target.
        if (trackWidthTarget == targetWidth) {
            halfRoadWidth = trackWidthTarget >> 1;
        } else {
            trackWidthTarget = targetWidth + (((trackWidthTarget - targetWidth) * distToTarget) / segmentLength);
            halfRoadWidth = trackWidthTarget >> 1;
        }

        int leftEdge  = -halfRoadWidth;
        int rightEdge = halfRoadWidth;

        int sideShift;
        int carLeftEdge  = super.laneOffset - (super.size >> 1);
        int carRightEdge = super.laneOffset + (super.size >> 1);

        // The inner check repeats the outer one, since leftEdge equals -halfRoadWidth.
        if (carLeftEdge < -halfRoadWidth) {
            if (carLeftEdge < leftEdge) {
                // The shift puts the car's edge exactly on the road edge, giving a new laneOffset
                // of leftEdge + size/2, and the car is moved back along the lateral axis.
                sideShift = -(super.laneOffset + (-leftEdge - (super.size >> 1)));
                super.posX += sideShift * RaceScreen.cosDeg(this.heading) >> 10;
                this.posZ  += sideShift * RaceScreen.sinDeg(this.heading) >> 10;
                // Impact grows with speed and with how far the car crossed the edge; 1024 or more
                // counts as a hard hit.
                int impactForce = this.speed * (leftEdge - carLeftEdge) / this.maxSpeed;
                if (impactForce >= 1024) {
                    this.collisionFlags |= 2;
                } else {
                    this.collisionFlags |= 1;
                }
            }
            // Touching an edge while moving on the ground adds drag of up to 512 at maxSpeed and
            // cancels steering mode.
            if (this.speed != 0 && !this.airborne) {
                this.events |= 1;
                this.drag   += 512 * this.speed / this.maxSpeed;
                this.steering = false;
            }
        }

        // Mirror of the left-edge check, ending with laneOffset at rightEdge - size/2.
        if (carRightEdge > halfRoadWidth) {
            if (carRightEdge > rightEdge) {
                sideShift = -(super.laneOffset - (rightEdge - (super.size >> 1)));
                super.posX += sideShift * RaceScreen.cosDeg(this.heading) >> 10;
                this.posZ  += sideShift * RaceScreen.sinDeg(this.heading) >> 10;
                int impactForce = this.speed * (carRightEdge - rightEdge) / this.maxSpeed;
                if (impactForce >= 1024) {
                    this.collisionFlags |= 2;
                } else {
                    this.collisionFlags |= 1;
                }
            }
            if (this.speed != 0 && !this.airborne) {
                this.events  |= 2;
                this.drag    += 512 * this.speed / this.maxSpeed;
                this.steering = false;
            }
        }
    }

    public void advanceSegment() {
        // Forward distance to the target along the segment direction; zero or less means the car
        // has passed it.
        this.distToNext = forwardDistance(
            Car.math.trackPoints[this.targetSegment][0],
            Car.math.trackPoints[this.targetSegment][1],
            this.trackAngle);

        // A loop so that a fast car can pass more than one point in a single frame.
        while (this.distToNext <= 0) {
            super.segment = this.targetSegment;

            // Reaching segment 0 ends a lap; the first crossing takes lapCount from 0 to 1, so it
            // records no time and starts the timer.
            if (super.segment == 0) {
                if (this.lapCount >= 1 && this.lapCount <= Car.math.lapLimit) {
                    this.lapTimes[this.lapCount - 1] = this.lapTimer;
                }
                this.lapTimer = 0;
                this.lapCount++;
            }

            this.targetSegment = nextSegment(super.segment);
            // prevAngle gets the old direction so that heading can blend from it to the new one.
            this.prevAngle      = this.trackAngle;
            this.trackAngle     = RaceScreen.angleOf(
                                      Car.math.trackPoints[super.segment][0],
                                      Car.math.trackPoints[super.segment][1],
                                      Car.math.trackPoints[this.targetSegment][0],
                                      Car.math.trackPoints[this.targetSegment][1]);

            // Unwrapping keeps the blend short: 350 to 10 becomes -10 to 10 rather than a 340
            // degree swing.
            int angleDiff = this.trackAngle - this.prevAngle;
            if (angleDiff >= 180) {
                this.prevAngle += 360;
            } else if (angleDiff <= -180) {
                this.prevAngle -= 360;
            }
            this.heading = this.prevAngle;

            this.prevSlope = this.slope;
            short heightS  = Car.math.trackHeights[super.segment];
            short heightT  = Car.math.trackHeights[this.targetSegment];
            if (heightS == heightT) {
                this.slope = 90;
            } else {
                this.slope = RaceScreen.angleOf(0, heightT, 32, heightS);
            }
            // On the ground, a rise in slope value sets verticalSpeed from half the speed times
            // cosDeg of the previous slope.
            if (super.height <= this.roadHeight && this.slope > this.prevSlope) {
                int vz       = this.speed * RaceScreen.cosDeg(this.prevSlope);
                vz           = vz >> 10;
                this.verticalSpeed = vz >> 1;
            }

            this.distToNext = forwardDistance(
                                  Car.math.trackPoints[this.targetSegment][0],
                                  Car.math.trackPoints[this.targetSegment][1],
                                  this.trackAngle);
        }

        // Sideways offset of the car from the target point relative to the segment direction.
        int dx    = Car.math.trackPoints[this.targetSegment][0] - super.posX;
        int dz    = this.posZ - Car.math.trackPoints[this.targetSegment][1];
        int cross = dx * RaceScreen.cosDeg(this.trackAngle);
        cross    -= dz * RaceScreen.sinDeg(this.trackAngle);
        cross     = cross >> 10;

        int angleRange = this.trackAngle - this.prevAngle;
        int cosVal     = RaceScreen.cosDeg(angleRange);
        if (cosVal == 0) cosVal = 1;

        // The offset times the tangent of the turn angle is added to a base span of 32768, so the
        // blend span depends on the car's lane; a zero cosine is replaced by 1 to avoid dividing
        // by zero.
        int sinVal = RaceScreen.sinDeg(angleRange);
        cross     = cross * sinVal / cosVal;
        cross     = 128 * 256 + cross;

        // Before the last cross units heading stays at prevAngle, and it reaches trackAngle at the
        // point itself.
        if (this.distToNext > cross) {
            this.distToNext = cross;
        }
        // For example a turn of 20 with cross 32768 and distToNext 8192 gives prevAngle +
        // 20*24576/32768 = prevAngle + 15.
        this.heading = this.prevAngle
                     + (angleRange * (cross - this.distToNext)) / cross;

        this.prevRoadHeight = this.roadHeight;
        int offsetS     = Car.math.trackHeights[super.segment]     << 10;
        int offsetT     = Car.math.trackHeights[this.targetSegment] << 10;

        if (offsetS == offsetT) {
            this.roadHeight = offsetS;
        } else {
            // Road height is blended over the same span as the heading.
            int offsetRange = offsetT - offsetS;
            this.roadHeight = offsetS
                              + (offsetRange * (cross - this.distToNext)) / cross;
        }
    }

    public void updateSpeed() {
        this.prevHeight = super.height;
        // When the car was on the road last frame and not rising, a large downward step keeps it
        // pressed onto descending road; otherwise normal gravity of 256 per frame applies.
        if (this.verticalSpeed == 0 && this.prevHeight == this.prevRoadHeight) {
            this.verticalSpeed -= 4096;
        } else {
            this.verticalSpeed -= 256;
        }
        super.height += this.verticalSpeed;

        // Landing clamps height to the road and stops any downward motion but keeps upward speed.
        if (super.height <= this.roadHeight) {
            super.height = this.roadHeight;
            if (this.verticalSpeed <= 0) {
                this.verticalSpeed = 0;
            }
            this.airborne = false;
        } else {
            // Steering is centred while airborne, and updatePhysics ignores steering input while
            // airborne.
            this.steerAngle = 0;
            this.airborne   = true;
        }
    }

    @Override
    public void update() {
        // Events and hit flags only describe the current frame.
        this.events        = 0;
        this.collisionFlags = 0;

        // The lap timer only runs after the first start-line crossing.
        if (!this.frozen && this.lapCount > 0) {
            this.lapTimer++;
        }

        updatePhysics();

        // The target is reset from the current segment before advanceSegment, which may move both
        // forward.
        this.targetSegment = nextSegment(super.segment);
        advanceSegment();
        constrainToRoad();
        updateSpeed();
    }

    /**
     * Positive when (tx, tz) lies ahead of the car along angle, using the same forward axis as the
     * movement code.
     */
    public int forwardDistance(int tx, int tz, int angle) {
        int dx = tx - super.posX;
        int dz = this.posZ - tz;
        int fwd     = dx * RaceScreen.sinDeg(angle);
        fwd        += dz * RaceScreen.cosDeg(angle);
        return fwd >> 10;
    }

    @Override
    public void place(int segment, int offset) {
        super.place(segment, offset);
        // roadHeight must match height here, otherwise updateSpeed would treat the car as airborne
        // or sinking on the first frame.
        this.roadHeight = super.height;

        int prev = prevSegment(super.segment);
        int next = nextSegment(super.segment);
        this.trackAngle = RaceScreen.angleOf(
                              Car.math.trackPoints[super.segment][0],
                              Car.math.trackPoints[super.segment][1],
                              Car.math.trackPoints[next][0],
                              Car.math.trackPoints[next][1]);
        // Heading from Car.place is the incoming segment direction; it becomes prevAngle,
        // unwrapped against the new trackAngle.
        this.prevAngle = this.heading;

        int angleDiff = this.trackAngle - this.prevAngle;
        if (angleDiff >= 180) {
            this.prevAngle += 360;
        } else if (angleDiff <= -180) {
            this.prevAngle -= 360;
        }
        this.heading = this.prevAngle;

        // slope and prevSlope are set as advanceSegment would have left them, so the first
        // crossing compares real values.
        short heightS  = Car.math.trackHeights[segment];
        short heightT  = Car.math.trackHeights[next];
        if (heightS == heightT) {
            this.slope = 90;
        } else {
            this.slope = RaceScreen.angleOf(0, heightT, 32, heightS);
        }

        short heightA  = Car.math.trackHeights[prev];
        short heightB  = Car.math.trackHeights[super.segment];
        if (heightA == heightB) {
            this.prevSlope = 90;
        } else {
            this.prevSlope = RaceScreen.angleOf(0, heightB, 32, heightA);
        }
    }

    @Override
    public void applyImpulse(int ox, int oz, int dx, int dz) {
        // The contact point is stored; only the displacement changes motion.
        this.lastX = ox;
        this.lastZ = oz;
        // A zero displacement is counted as a hard hit but leaves position and motion unchanged.
        if (dx == 0 && dz == 0) {
            this.events |= 128;
            this.collisionFlags |= 2;
            return;
        } else if (Math.abs(dx) + Math.abs(dz) >= 1024) {
            this.events |= 128;
            this.collisionFlags |= 2;
        } else {
            this.events |= 64;
            this.collisionFlags |= 1;
        }

        super.posX += dx;
        this.posZ  += dz;

        // The current motion vector is built from heading plus headingError, the same direction
        // used in updatePhysics.
        int velocityX = this.speed * RaceScreen.sinDeg(this.heading + this.headingError);
        velocityX    = velocityX >> 10;
        int velocityZ = -this.speed * RaceScreen.cosDeg(this.heading + this.headingError);
        velocityZ    = velocityZ >> 10;

        velocityX += dx;
        velocityZ += dz;

        // The push is added to the motion vector, and the new direction becomes a headingError
        // relative to heading, folded into -179..179.
        this.headingError = RaceScreen.angleOf(0, 0, velocityX, velocityZ);
        this.headingError -= this.heading;

        if (this.headingError >= 180) {
            this.headingError -= 360;
        } else if (this.headingError <= -180) {
            this.headingError += 360;
        }

        // Speed becomes the length of the combined vector.
        this.speed = RaceScreen.fixedSqrt((velocityX * velocityX + velocityZ * velocityZ) >> 10);

        // A heading change from a hit starts steering mode, with rate 4 toward the new direction
        // unless a rate is already set.
        if (this.steerAngle != this.headingError) {
            this.steering = true;
            if (this.steerRate == 0) {
                if (this.headingError > this.steerAngle) {
                    this.steerRate = 4;
                } else if (this.headingError < this.steerAngle) {
                    this.steerRate = -4;
                }
            }
        }
    }
}
