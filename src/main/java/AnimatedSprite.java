/*
 * Loads a sprite's frames from a PNG image plus an optional binary ".sprite" description, and runs
 * them in one of two modes. In animation mode, sequences hold lists of frame indices: setSequence
 * picks one, advanceFrame steps through it once per tick and moves the position by dx, dy, and
 * draw or drawAt paints the current frame. In particle mode, set up by the five-argument
 * constructor, each tick slows a set of streaks and drawParticles paints them as short lines. Both
 * modes use the finished flag, which turns true when a sequence ends or every particle has
 * stopped.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class AnimatedSprite {
    public static final int MODE_PARTICLE = 1;
    public static final int MODE_ANIMATION = 0;
    public static final int PARTICLE_SPREAD = 2;
    public static final int PARTICLE_RIGHT = 1;
    public static final int PARTICLE_LEFT = 0;

    private boolean visible = true;
    public int x;
    public int y;

    public int frameIndex;
    public boolean finished;
    public int sequenceIndex;
    /**
     * Zero loops the sequence forever, a value above one is the number of plays left, and one or
     * below plays to the last frame and stops there.
     */
    public int repeatCount = 1;
    public boolean active;
    public byte[][] sequences;
    public int speed = 1;
    public int mode;
    public int dx;
    public int dy;
    public Sprite[] sprites;
    public byte[][] frameData;
    /**
     * One entry per particle, holding position as x,y and velocity as x,y; these arrays are used
     * only in particle mode.
     */
    public short[][] particlePos;
    public byte[][] particleVel;

    public AnimatedSprite(String path) throws Exception {
        sprites = loadSprites(path, this, 0);
        if (sprites == null) {
            // loadSprites returns null on any read or decode error, so a bad description makes
            // this constructor fail.
            throw new Exception();
        }
        mode = MODE_ANIMATION;
    }

    /**
     * Fields are copied by assignment, so the sprites, sequences and frameData arrays are shared
     * with src; frame position, sequence choice and repeat count start from their defaults, not
     * from src's values.
     */
    public AnimatedSprite(AnimatedSprite src) {
        mode = src.mode;
        speed = src.speed;
        sprites = src.sprites;
        sequences = src.sequences;
        active = src.active;
        x = src.x;
        y = src.y;
        visible = src.visible;
        frameData = src.frameData;
    }

    public static Sprite[] loadSprites(String path) {
        return loadSprites(path, null, 0);
    }

    /**
     * Each value is read as one unsigned byte, in this order: sprite count, frame width and
     * height, then an atlas frame and a transform for each sprite, and, when anim is given, the
     * sequences and the per-sprite data bytes. Any exception, including a negative size from an
     * early end of stream, makes the whole call return null. The stream is closed in every case.
     */
    public static Sprite[] loadSprites(String path, AnimatedSprite anim, int numColors) {
        InputStream is = null;
        try {
            try {
                is = ResourceLoader.openStream(path + ".sprite");
            } catch (Exception ignored) {
            }

            // without a .sprite description the whole image is a single frame
            if (is == null) {
                if (anim != null) {
                    anim.sequences = new byte[][]{{0}};
                }
                return new Sprite[]{new Sprite(path + ".png", numColors)};
            }

            int numSprites = is.read();
            int frameW = is.read();
            int frameH = is.read();
            Sprite[] sprites = new Sprite[numSprites];

            Sprite atlas = null;
            try {
                atlas = new Sprite(path + ".png", numColors);
                // A single sprite always takes the whole image, whatever frame size the
                // description gives.
                if (numSprites == 1) {
                    if (frameW != atlas.width) frameW = atlas.width;
                    if (frameH != atlas.height) frameH = atlas.height;
                }
            } catch (Exception ignored) {
            }

            Sprite[] frames = null;
            try {
                // Frames are cut row by row: a 64x32 image with 16x16 frames gives 4 columns and 2
                // rows, so frame 5 is column 1 of row 1.
                int cols = atlas.width / frameW;
                int rows = atlas.height / frameH;
                frames = new Sprite[cols * rows];
                int idx = 0;
                for (int r = 0; r < rows; r++) {
                    for (int c = 0; c < cols; c++) {
                        frames[idx++] = new Sprite(atlas, c * frameW, r * frameH, frameW, frameH);
                    }
                }
            } catch (Exception e1) {
                // fall back to one image file per frame
                try {
                    // This path is taken when the image failed to load or the frame size is zero;
                    // the files are named path_0.png through path_(numSprites-1).png.
                    frames = new Sprite[numSprites];
                    for (int i = 0; i < numSprites; i++) {
                        frames[i] = new Sprite(path + "_" + i + ".png", numColors);
                    }
                } catch (Exception ignored) {
                }
            }

            for (int si = 0; si < numSprites; si++) {
                int atlasIdx = is.read();
                int transform = is.read();
                // Each sprite is an atlas frame plus a transform code, so several sprites can
                // share one frame.
                sprites[si] = new Sprite(frames[atlasIdx], transform);
            }

            if (anim != null) {
                int numSequences = is.read();
                // A count of zero produces one default sequence that plays every sprite in order;
                // for example, three sprites give {0, 1, 2}.
                if (numSequences > 0) {
                    anim.sequences = new byte[numSequences][];
                    for (int si = 0; si < numSequences; si++) {
                        int len = is.read();
                        anim.sequences[si] = new byte[len];
                        for (int i = 0; i < len; i++) {
                            anim.sequences[si][i] = (byte) is.read();
                        }
                    }
                } else {
                    anim.sequences = new byte[1][sprites.length];
                    for (byte i = 0; i < sprites.length; i++) {
                        anim.sequences[0][i] = i;
                    }
                }

                // A length of zero leaves frameData null, so getFrameData then returns null for
                // every index.
                int dataLen = is.read();
                if (dataLen > 0) {
                    anim.frameData = new byte[numSprites][dataLen];
                    for (int si = 0; si < numSprites; si++) {
                        for (int i = 0; i < dataLen; i++) {
                            anim.frameData[si][i] = (byte) is.read();
                        }
                    }
                }
            }

            return sprites;
        } catch (Exception e) {
            return null;
        } finally {
            ResourceLoader.close(is);
        }
    }

    public byte[] getFrameData(int idx) {
        if (frameData == null) return null;
        return frameData[idx];
    }

    public int getWidth() {
        return sprites[0].width;
    }

    public int getHeight() {
        return sprites[0].height;
    }

    public void setSequence(int seq, int repeat) {
        frameIndex = 0;
        sequenceIndex = seq;
        repeatCount = repeat;
        finished = false;
    }

    public void advanceFrame() {
        if (mode == MODE_PARTICLE) {
            updateParticles();
        } else {
            frameIndex++;
            // Example with a three-frame sequence and repeat 2: the frames go 0,1,2,0,1,2, then
            // frameIndex stays at 2 and finished becomes true.
            if (frameIndex >= sequences[sequenceIndex].length) {
                if (repeatCount > 1) {
                    frameIndex = 0;
                    repeatCount--;
                } else if (repeatCount == 0) {
                    frameIndex = 0;
                } else {
                    frameIndex = sequences[sequenceIndex].length - 1;
                    finished = true;
                }
            }
            // The position keeps drifting by dx, dy on every tick, even after the sequence has
            // finished.
            x += dx;
            y += dy;
        }
    }

    /**
     * Draws sprite number frameNum directly, bypassing the sequences, at the position plus the
     * offset, aligned by anchor.
     */
    public void drawFrame(Graphics g, int frameNum, int offsetX, int offsetY, int anchor) {
        if (visible) {
            int drawX = x + offsetX;
            int drawY = y + offsetY;
            sprites[frameNum].drawAnchored(g, drawX, drawY, anchor);
        }
    }

    public void drawAt(Graphics g, int ox, int oy) {
        if (visible) {
            sprites[sequences[sequenceIndex][frameIndex]].draw(g, x + ox, y + oy);
        }
    }

    public void draw(Graphics g) {
        if (visible) {
            if (mode == MODE_PARTICLE) {
                drawParticles(g);
            } else {
                sprites[sequences[sequenceIndex][frameIndex]].draw(g, x, y);
            }
        }
    }

    /**
     * Starts count particles around cx, cy. The horizontal speed depends on orient: PARTICLE_LEFT
     * gives -3 less Config.randomBelow(6), PARTICLE_RIGHT gives 3 plus it, PARTICLE_SPREAD gives
     * Config.randomRange(9), and any other value leaves it at zero. Each particle starts one
     * velocity step from the centre, with extra vertical jitter scaled by noise.
     */
    public AnimatedSprite(int cx, int cy, int count, int orient, int noise) {
        mode = MODE_PARTICLE;
        particlePos = new short[count][2];
        particleVel = new byte[count][2];

        for (int i = 0; i < count; i++) {
            if (orient == PARTICLE_LEFT) {
                particleVel[i][0] = (byte) (-3 - Config.randomBelow(6));
            } else if (orient == PARTICLE_RIGHT) {
                particleVel[i][0] = (byte) (3 + Config.randomBelow(6));
            } else if (orient == PARTICLE_SPREAD) {
                particleVel[i][0] = (byte) Config.randomRange(9);
            }
            particleVel[i][1] = (byte) (-Config.randomBelow(6));
            particlePos[i][0] = (short) (cx + particleVel[i][0]);
            particlePos[i][1] = (short) (cy + particleVel[i][1] + (Config.randomRange(3) - 1 - Config.randomBelow(noise)));
        }
    }

    /**
     * Each velocity component first moves one unit toward zero, then the particle moves by the new
     * velocity if any is left. A particle starting at x speed 5 moves 4, 3, 2 and 1 pixels, ten in
     * all, and stops on the fifth tick. finished stays true only when no particle moved.
     */
    public void updateParticles() {
        finished = true;
        for (int i = 0; i < particlePos.length; i++) {
            if (particleVel[i][0] > 0) {
                particleVel[i][0] = (byte) (particleVel[i][0] - 1);
            } else if (particleVel[i][0] < 0) {
                particleVel[i][0] = (byte) (particleVel[i][0] + 1);
            }
            if (particleVel[i][1] > 0) {
                particleVel[i][1] = (byte) (particleVel[i][1] - 1);
            } else if (particleVel[i][1] < 0) {
                particleVel[i][1] = (byte) (particleVel[i][1] + 1);
            }
            if (particleVel[i][0] != 0 || particleVel[i][1] != 0) {
                particlePos[i][0] = (short) (particlePos[i][0] + particleVel[i][0]);
                particlePos[i][1] = (short) (particlePos[i][1] + particleVel[i][1]);
                finished = false;
            }
        }
    }

    /**
     * Stopped particles are skipped. A moving particle is drawn as two lines from its position
     * back along its velocity, the second starting one pixel lower.
     */
    public void drawParticles(Graphics g) {
        for (int i = 0; i < particlePos.length; i++) {
            if (particleVel[i][0] != 0 || particleVel[i][1] != 0) {
                g.setColor(16777215);
                g.drawLine(particlePos[i][0], particlePos[i][1],
                        particlePos[i][0] - particleVel[i][0], particlePos[i][1] - particleVel[i][1]);
                g.setColor(16764006);
                g.drawLine(particlePos[i][0], particlePos[i][1] + 1,
                        particlePos[i][0] - particleVel[i][0], particlePos[i][1] - particleVel[i][1]);
            }
        }
    }
}
