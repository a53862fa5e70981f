/**
 * Base track object holding position, heading, lane offset, segment and screen placement, with
 * track data read through the shared static RaceScreen. place puts the object on a track point,
 * updateScreen projects it against the camera and queues it for drawing by depth, and collideWith
 * resolves overlaps between two objects by calling applyImpulse on both. nextSegment and
 * prevSegment wrap indices around the loop. update, afterMove and applyImpulse are hooks; this
 * base class only switches the sprite on a hit.
 */
public class Car {

    public static RaceScreen math;

    public int mass = 0;
    public boolean active = true;
    public int posX;
    public int posZ;
    public int height;
    public int heading;
    /**
     * Width used for collisions; this class sets it to two thirds of the scaled sprite width.
     */
    public int size;
    public int laneOffset;
    public int distToNext;
    public int segment;
    public int viewDepth;
    public int screenX;
    public int screenY;

    public AnimatedSprite sprite;

    public Car(AnimatedSprite sprite) {
        if (sprite != null) {
            this.sprite = new AnimatedSprite(sprite);
            this.size = sprite.getWidth() * 36 << 10;
            this.size /= 128;
            this.size *= 2;
            this.size /= 3;
        }
        resetState();
    }

    public void resetState() {
        if (this.sprite == null) return;
        this.sprite.setSequence(0, 1);
        this.active = true;
    }

    public void update() {}

    public void updateScreen() {
        // Only objects from the camera's segment to 10 segments ahead are drawn, counting across
        // the lap wrap.
        if (((this.segment + (Car.math.trackPoints.length - 1)) - Car.math.segmentIndex) < 10
                || (this.segment < Car.math.segmentIndex + 10 && this.segment >= Car.math.segmentIndex)) {

            int cos = RaceScreen.cosDeg(Car.math.cameraHeading);
            int sin = RaceScreen.sinDeg(Car.math.cameraHeading);
            int relX = this.posX - Car.math.bgScrollBase;
            int relZ = Car.math.pitchOffset - this.posZ;
            int projX = relX * cos - relZ * sin;
            projX >>= 10;

            // The player is drawn at a fixed depth of 131072*9/32 = 36864; other objects use their
            // forward distance, floored at 1024 so the division stays bounded.
            if (this == Car.math.player) {
                viewDepth = 131072 * 9 / 32;
            } else {
                int forward = relZ * cos + relX * sin;
                this.viewDepth = forward >> 10;
                if (this.viewDepth < 1024) this.viewDepth = 1024;
            }

            int verticalOffset = Car.math.bgScroll - this.height;
            // Perspective divide: lateral and vertical offsets scaled by 128 over depth, then
            // centred on the screen.
            this.screenX = 128 * projX / this.viewDepth + RaceScreen.halfScreenWidth;
            this.screenY = 128 * verticalOffset / this.viewDepth + RaceScreen.hudTop;

            // Sort key is segments ahead of the camera minus one, floored at zero, so the camera
            // segment and the next one share key 0.
            int depth = this.segment - Car.math.segmentIndex;
            if (depth < 0) {
                depth += Car.math.trackPoints.length - 1;
            }
            depth--;
            if (depth < 0) {
                depth = 0;
            }
            Car.math.insertSorted(this, depth);
            afterMove();
        }
    }

    public void afterMove() {}

    public void place(int segment, int offset) {
        this.segment = segment;
        this.laneOffset = offset << 10;
        this.height = Car.math.trackHeights[this.segment] << 10;
        // Heading is the direction from the previous point to this one.
        int prev = prevSegment(this.segment);
        this.heading = RaceScreen.angleOf(Car.math.trackPoints[prev][0], Car.math.trackPoints[prev][1],
                Car.math.trackPoints[this.segment][0], Car.math.trackPoints[this.segment][1]);
        this.posX = Car.math.trackPoints[this.segment][0] + offset * RaceScreen.cosDeg(this.heading);
        this.posZ = Car.math.trackPoints[this.segment][1] + offset * RaceScreen.sinDeg(this.heading);
    }

    public int prevSegment(int index) {
        // The last entry of trackPoints is never used as an index; with 51 points, prevSegment(0)
        // is 49 and nextSegment(49) is 0.
        return (index - 1 >= 0) ? index - 1 : Car.math.trackPoints.length - 2;
    }

    public int nextSegment(int index) {
        return (index + 1 < Car.math.trackPoints.length - 1) ? index + 1 : 0;
    }

    public boolean collideWith(Car other) {
        int dist = Math.abs(this.segment - other.segment);
        // Only objects on the same or adjacent segments are tested, including the pair across the
        // wrap.
        if (dist <= 1 || dist >= Car.math.trackPoints.length - 2) {
            // Each test point sits size units ahead of the object's position along its heading.
            int ax = this.posX + (this.size * RaceScreen.sinDeg(this.heading) >> 10);
            int az = this.posZ - (this.size * RaceScreen.cosDeg(this.heading) >> 10);
            int bx = other.posX + (other.size * RaceScreen.sinDeg(other.heading) >> 10);
            int bz = other.posZ - (other.size * RaceScreen.cosDeg(other.heading) >> 10);
            int angle = RaceScreen.angleOf(ax, az, bx, bz);

            int distCenter;
            // Distance is found by dividing by whichever of sine or cosine is larger for this
            // angle, to avoid dividing by a value near zero.
            if ((angle >= 45 && angle < 135) || (angle >= 225 && angle < 315)) {
                distCenter = ((bx - ax) << 10) / RaceScreen.sinDeg(angle);
            } else {
                distCenter = ((az - bz) << 10) / RaceScreen.cosDeg(angle);
            }

            // overlap of zero or less means the two circles touch; push points from other back
            // toward this one.
            int overlap = distCenter - ((this.size >> 1) + (other.size >> 1));
            if (overlap <= 0) {
                int contactX = ax + ((distCenter / 2) * RaceScreen.sinDeg(angle) >> 10);
                int contactZ = az - ((distCenter / 2) * RaceScreen.cosDeg(angle) >> 10);
                int pushX = (overlap * RaceScreen.sinDeg(angle)) >> 10;
                int pushZ = (-overlap * RaceScreen.cosDeg(angle)) >> 10;
                // The push is split by mass: two objects of mass 1 each move half of it apart.
                int dispX = pushX * other.mass / (this.mass + other.mass);
                int dispZ = pushZ * other.mass / (this.mass + other.mass);
                applyImpulse(contactX, contactZ, dispX, dispZ);
                other.applyImpulse(contactX, contactZ, -(pushX - dispX), -(pushZ - dispZ));
                return true;
            }
        }
        return false;
    }

    public void applyImpulse(int ox, int oz, int dx, int dz) {
        // The base reaction shows the second sprite sequence and clears active.
        this.sprite.setSequence(1, 1);
        this.active = false;
    }
}
