/**
 * One piece of road between two track points. Its corners are kept as x, y, z triples at the
 * offsets the corner codes name: 0 end-left, 3 end-right, 6 start-right, 9 start-left. The left
 * wall runs 9 to 0 and the right wall 6 to 3.
 */
public class Segment {
    /** Direction of the segment as a yaw in radians, in [0, 2pi). */
    public float yaw;
    /** Slope in degrees, positive when the road climbs in the direction of travel. */
    public float slopeDegrees;
    /** Unit (x, z) directions of the left and right walls. */
    public float[] leftEdge = new float[2];
    public float[] rightEdge = new float[2];
    public float[] corners;
    public float leftLength;
    public float rightLength;
    public float startX;
    public float startZ;
    public float startY;
    public float rise;
    public float dirX;
    public float dirZ;
    public float length;
    public float lineX;
    public float lineZ;

    /**
     * centre is the start and end centre points (x, y, z, x, y, z); lineX, lineZ the racing line
     * point at the end.
     */
    public Segment(float[] corners, float[] centre, float lineX, float lineZ) {
        this.corners = corners;
        startX = centre[0];
        startY = centre[1];
        startZ = centre[2];
        // rise is the end centre height minus the start centre height.
        rise = centre[4] - startY;
        dirX = centre[3] - startX;
        dirZ = centre[5] - startZ;
        length = MathUtil.sqrt(dirX * dirX + dirZ * dirZ);
        // After this, dirX and dirZ form a unit vector along the centre line.
        dirX /= length;
        dirZ /= length;
        this.lineX = lineX;
        this.lineZ = lineZ;
        // Negating z makes +x yaw 0 and -z yaw pi/2. Example: dirX = 0 and dirZ = -1 give atan2(1,
        // 0) = pi/2.
        yaw = MathUtil.atan2(-dirZ, dirX);
        float slope = MathUtil.atan2(rise, length);
        // Since length is positive, a drop comes back near 2pi and is folded to a negative angle.
        // Example: rise -1 over length 1 gives 7pi/4, then -pi/4, which is -45 degrees.
        slopeDegrees = (slope > 3.1415927F ? slope - 6.2831855F : slope) * 57.29578F;
        leftLength = edge(9, 0, leftEdge);
        rightLength = edge(6, 3, rightEdge);
    }

    private float edge(int from, int to, float[] out) {
        float dx = corners[to] - corners[from];
        float dz = corners[to + 2] - corners[from + 2];
        float len = MathUtil.sqrt(dx * dx + dz * dz);
        out[0] = dx / len;
        out[1] = dz / len;
        return len;
    }

    public float heightAt(float x, float z) {
        // t is the projection onto the centre line as a fraction of length. Clamping it gives
        // points before the start or past the end the start or end height.
        float t = ((x - startX) * dirX + (z - startZ) * dirZ) / length;
        return startY + rise * MathUtil.max(0.0F, MathUtil.min(1.0F, t));
    }

    /** The car's pitch from the slope; negated by the caller, so a climb lifts the nose. */
    public float pitchAt(TrackCar car) {
        // At heading 0 along the segment, pitch takes the whole slope and roll takes none. At pi/2
        // it is the reverse.
        return -slopeDegrees * MathUtil.cos(headingAt(car));
    }

    public float rollAt(TrackCar car) {
        return slopeDegrees * MathUtil.sin(headingAt(car));
    }

    /** The car's heading relative to the segment, in [0, 2pi). */
    public float headingAt(TrackCar car) {
        return MathUtil.wrap(car.heading2 - yaw, 0.0F, 6.2831855F);
    }

    public void fillPoint(int code, float[] out) {
        out[0] = corners[code];
        out[1] = corners[code + 1];
        out[2] = corners[code + 2];
    }

    public void fillEdge(int code, float[] out) {
        out[0] = corners[code];
        out[1] = corners[code + 2];
    }

    public float posX() {
        return (corners[0] + corners[3] + corners[6] + corners[9]) / 4.0F;
    }

    public float posZ() {
        return (corners[2] + corners[5] + corners[8] + corners[11]) / 4.0F;
    }

    /**
     * Returns 1 or 2 when a corner of the car's box at pos lies beyond the left or right wall,
     * with push set to move it back; 0 when the box is clear.
     */
    public int clipMove(TrackCar car, float[] pos, float[][] box, float[] push) {
        int hit = 0;
        float depth = 0.0F;
        for (int side = 1; side <= 2; side++) {
            int from = side == 1 ? 9 : 6;
            float[] dir = side == 1 ? leftEdge : rightEdge;
            float len = side == 1 ? leftLength : rightLength;
            // The outward normal: left of the wall direction for the left wall, right for the right.
            float nx = side == 1 ? dir[1] : -dir[1];
            float nz = side == 1 ? -dir[0] : dir[0];
            for (int i = 0; i < 4; i++) {
                // Each box[i] is an (x, z) corner. dx and dz are measured from the wall's start
                // corner.
                float dx = box[i][0] - corners[from];
                float dz = box[i][1] - corners[from + 2];
                float along = dx * dir[0] + dz * dir[1];
                float out = dx * nx + dz * nz;
                // A corner counts only where its projection falls within the wall's length. depth
                // starts at 0, so corners on or inside the wall never count. The deepest corner
                // across both walls sets hit and push.
                if (along >= 0.0F && along <= len && out > depth) {
                    depth = out;
                    hit = side;
                    // push points back inward by exactly the penetration depth.
                    push[0] = -nx * out;
                    push[1] = -nz * out;
                }
            }
        }
        return hit;
    }

    /**
     * Returns 4 when the move from -> p leaves through the end line, 8 through the start line, 0
     * otherwise. out, when given, gets the crossing point.
     */
    public int clipPoint(float[] p, float[] from, float[] out) {
        // Lines 0 -> 3 (end) and 6 -> 9 (start): the inside of the segment is on their positive side.
        for (int code = 0; code <= 6; code += 6) {
            float ax = corners[code];
            float az = corners[code + 2];
            float bx = corners[code + 3] - ax;
            float bz = corners[code + 5] - az;
            // sf and sp are cross products, and their sign gives the side of the line. A crossing
            // needs from on or inside the line and p strictly outside it.
            float sf = bx * (from[1] - az) - bz * (from[0] - ax);
            float sp = bx * (p[1] - az) - bz * (p[0] - ax);
            if (sf >= 0.0F && sp < 0.0F) {
                if (out != null) {
                    // sf >= 0 > sp keeps the divisor positive and t in (0, 1]. Example: sf = 3 and
                    // sp = -1 give t = 0.75.
                    float t = sf / (sf - sp);
                    out[0] = from[0] + (p[0] - from[0]) * t;
                    out[1] = from[1] + (p[1] - from[1]) * t;
                }
                // The end line is tested first, so a move crossing both lines reports 4.
                return code == 0 ? 4 : 8;
            }
        }
        return 0;
    }

    /** The racing line at the segment's end: skill 0 keeps to the centre, 4 takes the full line. */
    public void getPointAlong(float[] out, int skill) {
        // startX + dirX * length is the end centre. Example: skill 2 lands half way between that
        // centre and the line point.
        out[0] = startX + dirX * length + (lineX - startX - dirX * length) * skill / 4.0F;
        out[1] = startZ + dirZ * length + (lineZ - startZ - dirZ * length) * skill / 4.0F;
    }
}
