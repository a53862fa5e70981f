/**
 * One piece of road between two track points.
 */
public class Segment {
    public float headingRange;
    public float bend;
    public float[] leftEdge = new float[2];
    public float[] rightEdge = new float[2];

    public float heightAt(float x, float z) {
        return 0.0F;
    }

    public float pitchAt(TrackCar car) {
        return 0.0F;
    }

    public float rollAt(TrackCar car) {
        return 0.0F;
    }

    public float headingAt(TrackCar car) {
        return 0.0F;
    }

    public void fillPoint(int code, float[] out) {
    }

    public void fillEdge(int code, float[] out) {
    }

    public float posX() {
        return 0.0F;
    }

    public float posZ() {
        return 0.0F;
    }

    public int clipMove(TrackCar car, float[] pos, float[][] corners, float[] push) {
        return 0;
    }

    public int clipPoint(float[] p, float[] from, float[] out) {
        return 0;
    }

    public void getPointAlong(float[] out, int skill) {
    }
}
