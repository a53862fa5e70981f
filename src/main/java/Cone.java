/**
 * An object that stands on a track segment and tips over when a car drives into it. setPosition or
 * placeOnTrack fixes its position and segment, and collideWith tests its point against a
 * TrackCar's rectangle and starts the tip. update animates the tilt each tick, and render draws
 * world.coneModel with the transform that updateTransform builds. Every instance shares the static
 * world, which each constructor sets from RaceScreen.track.
 */
public class Cone extends Car {
    public static Track world;
    public boolean tipping;
    /**
     * Tilt in radians, from 0 when upright to a quarter turn when lying flat.
     */
    public float tiltAngle;
    public TransformHolder transform;
    public int trackIndex;
    public float worldX;
    public float posY;
    public float worldZ;
    public float[] position;
    /**
     * World heading the object falls toward; collideWith sets it on first contact.
     */
    public float tiltHeading;
    /**
     * offset, direction and corners are scratch buffers that every collideWith call reuses.
     */
    public float[] offset;
    public float[] direction;
    public float[][] corners;

    public Cone() {
        super(null);
        direction = new float[2];
        offset = new float[2];
        corners = new float[4][2];
        transform = TransformHolder.create();
        position = new float[3];
        world = RaceScreen.track;
    }

    /**
     * At 30 degrees a tick, the fall takes three ticks to reach a quarter turn, and once tipping
     * clears it rises back in another three. The transform is rebuilt only on ticks where the
     * angle changes.
     */
    public void update() {
        // tilt by 30 degrees per tick, up to a quarter turn, then back down
        if (tipping) {
            tiltAngle += 0.5235988F;
            if (tiltAngle >= 1.5707964F) {
                tiltAngle = 1.5707964F;
                tipping = false;
            }
            updateTransform();
        } else if (tiltAngle > 0.0F) {
            tiltAngle -= 0.5235988F;
            if (tiltAngle < 0.0F) {
                tiltAngle = 0.0F;
            }
            updateTransform();
        }
    }

    public void updateScreen() {
    }

    public void placeOnTrack(float x, float z, int segIdx) {
        // The height comes from the segment's surface at x, z, so the object sits on sloped
        // ground.
        setPosition(x, world.segments[segIdx].heightAt(x, z), z, segIdx);
    }

    public void setPosition(float x, float y, float z, int segIdx) {
        trackIndex = segIdx;
        worldX = position[0] = x;
        posY = position[1] = y;
        worldZ = position[2] = z;
        // Car coordinates are fixed point at 256 per world unit and truncated; for example, x =
        // 1.5 gives posX 384.
        posX = (int) (x * 256.0F);
        posZ = (int) (z * 256.0F);
        segment = segIdx;
        updateTransform();
    }

    /**
     * Order matters: translate to the position, turn by the segment's yaw and the segment's roll,
     * then tilt by tiltAngle about a horizontal axis set by tiltHeading relative to the segment.
     */
    public void updateTransform() {
        TransformHolder.resetIdentity(transform);
        TransformHolder.translate(transform, worldX, posY, worldZ);
        Segment seg = world.segments[trackIndex];
        // Segment yaw is in radians and is converted here to whole degrees; slopeDegrees is passed
        // unchanged.
        TransformHolder.rotate(transform, (int) (seg.yaw * 57.29578F), 0, 1, 0);
        TransformHolder.rotate(transform, seg.slopeDegrees, 0, 0, 1);
        TransformHolder.rotate(transform, tiltAngle * 57.29578F,
                -MathUtil.cos(tiltHeading - seg.yaw), 0.0F,
                -MathUtil.sin(tiltHeading - seg.yaw));
    }

    public void render() {
        if (world.isValidIndex(trackIndex)) {
            world.coneModel.renderResource(transform, null);
        }
    }

    public boolean collideWith(Car other) {
        int segDiff = segment - other.segment;
        // Only cars within one segment are tested, counting wrap-around: with 100 segments,
        // segments 0 and 99 differ by 99, which is not below 99, so the test goes on.
        if (Math.abs(segDiff) > 1 && Math.abs(segDiff) < world.segmentCount - 1) {
            return false;
        }
        TrackCar tc = (TrackCar) other;
        direction[0] = tc.posX2;
        direction[1] = tc.posZ2;
        // corners receives the car's rectangle, built around its posX2, posZ2.
        tc.buildScaledCorners(direction, corners);
        // the point lies inside when it is on the inner side of all four edges
        direction[0] = corners[2][0] - corners[1][0];
        direction[1] = corners[2][1] - corners[1][1];
        offset[0] = worldX - corners[1][0];
        offset[1] = worldZ - corners[1][1];
        if (VectorMath.dot(offset, direction) > 0.0F) {
            direction[0] = corners[3][0] - corners[2][0];
            direction[1] = corners[3][1] - corners[2][1];
            offset[0] = worldX - corners[2][0];
            offset[1] = worldZ - corners[2][1];
            if (VectorMath.dot(offset, direction) > 0.0F) {
                direction[0] = corners[0][0] - corners[3][0];
                direction[1] = corners[0][1] - corners[3][1];
                offset[0] = worldX - corners[3][0];
                offset[1] = worldZ - corners[3][1];
                if (VectorMath.dot(offset, direction) > 0.0F) {
                    direction[0] = corners[1][0] - corners[0][0];
                    direction[1] = corners[1][1] - corners[0][1];
                    offset[0] = worldX - corners[0][0];
                    offset[1] = worldZ - corners[0][1];
                    if (VectorMath.dot(offset, direction) > 0.0F) {
                        // Once fully tipped, the object no longer pushes the car.
                        if (tiltAngle < 1.5707964F) {
                            tc.applyImpulse(worldX, worldZ, worldX, worldZ, 0.0F);
                        }
                        // The fall direction follows the car's heading, turned half a turn when
                        // the car reverses, and is taken only while the object is upright.
                        if (tiltAngle == 0.0F && tc.speed2 != 0.0F) {
                            tiltHeading = tc.yaw;
                            if (tc.speed2 < 0.0F) {
                                tiltHeading += 3.1415927F;
                            }
                        }
                        tipping = true;
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
