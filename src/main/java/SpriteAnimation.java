/*
 * Steps and draws a sprite animation from lookup tables given to setTables. frameData holds five
 * shorts per frame (x offset, y offset, a tick length read only from the first frame, flip,
 * part-set index), and frameCounts gives each animation's frame count and an extra flip. Each part
 * set in partRecords lists six-byte parts naming an image, a source rectangle in partRects and an
 * offset inside a box whose part count, width and height come from partTable. update and setFrame
 * move the frame counters, and draw renders every part of the current frame through
 * GameCanvas.drawImageRegion.
 */
import com.nokia.mid.ui.DirectGraphics;

public final class SpriteAnimation {
    private short[][] frameData;
    private short[][] frameCounts;
    public short frame;
    public short nextFrame;
    private byte[][] partRecords;
    private short[][] partTable;
    private short[][] partRects;
    public int animIndex;
    public int lastAnimIndex;
    private boolean advancing;
    private int tickCount;
    public int originX;
    public int originY;
    public boolean visible;

    /**
     * The tables stay null until setTables, so update, setFrame, isLastFrame and draw need it
     * called first.
     */
    public SpriteAnimation() {
        init(0, 0, true);
    }

    public final void setTables(short[][] fd, short[][] fc, byte[][] bt, short[][] pt, short[][] pr) {
        this.frameData = fd;
        this.frameCounts = fc;
        this.partRecords = bt;
        this.partTable = pt;
        this.partRects = pr;
    }

    private void init(int x, int y, boolean visible) {
        advancing = true;
        animIndex = 0;
        lastAnimIndex = 0;
        this.visible = visible;
        setOrigin(x, y);
        resetFrame();
    }

    public final void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public final boolean isLastFrame(int anim) {
        // True only on the last tick of the last frame: with 4 frames and a tick length of 3, when
        // frame is 3 and tickCount is 2.
        if (frame == frameCounts[anim][0] - 1 && tickCount == frameData[anim][2] - 1) {
            return true;
        }
        return false;
    }

    private void resetFrame() {
        frame = 0;
        nextFrame = 0;
        tickCount = 0;
    }

    private void advance(int anim, boolean loop) {
        // frame takes the value from before this tick's advance, so it lags nextFrame by one step.
        frame = nextFrame;
        // With loop false, frame only catches up with nextFrame and no ticks are counted.
        if (loop && ++tickCount >= frameData[anim][2]) {
            tickCount = 0;
            // The post-increment compares the old value. With 4 frames, nextFrame 3 wraps to 0 and
            // nextFrame 1 becomes 2.
            nextFrame = nextFrame++ >= frameCounts[anim][0] - 1 ? (short) 0 : nextFrame;
        }
    }

    public final void update(int anim, boolean loop) {
        step(originX, originY, anim, loop);
    }

    private void step(int x, int y, int anim, boolean loop) {
        advancing = loop;
        animIndex = anim;
        // Switching to another animation restarts it at frame 0 with no ticks counted.
        if (lastAnimIndex != animIndex) {
            resetFrame();
            lastAnimIndex = animIndex;
        }
        setOrigin(x, y);
        advance(animIndex, advancing);
    }

    public final void draw(int camX, int camY) {
        if (!visible) return;
        short f = frame;
        short dx = frameData[animIndex][(f * 5) + 0];
        short dy = frameData[animIndex][(f * 5) + 1];
        short pi = frameData[animIndex][(f * 5) + 4];
        // The frame's flip is OR-ed with the animation's flip; 1, 2 and 3 mirror each part across
        // the part set's width bw, its height bh, or both.
        int flip = frameData[animIndex][(f * 5) + 3] | frameCounts[animIndex][1];

        byte[] parts = partRecords[pi];
        short[] pt = partTable[pi];
        short partCount = pt[0], bw = pt[1], bh = pt[2];
        // the transform carries over to the next part when no case matches
        int drawX, drawY, trans = 0;

        int part = 0;
        while (part < partCount) {
            byte imageIndex = parts[(part * 6) + 1];
            byte rectIndex = parts[(part * 6) + 2];
            byte partFlip = parts[(part * 6) + 3];
            byte partX = parts[(part * 6) + 4];
            byte partY = parts[(part * 6) + 5];
            short sx = partRects[rectIndex][0], sy = partRects[rectIndex][1], sw = partRects[rectIndex][2], sh = partRects[rectIndex][3];
            int ox = partX, oy = partY;
            switch (flip) {
                case 1:
                    // Example: with bw 32, partX 4 and sw 8 the part is drawn from x 20, so it
                    // stays inside the box.
                    ox = bw - partX - sw;
                    break;
                case 2:
                    oy = bh - partY - sh;
                    break;
                case 3:
                    ox = bw - partX - sw;
                    oy = bh - partY - sh;
                    break;
            }
            drawX = ox + (originX - camX + dx);
            drawY = oy + (originY - camY + dy);
            // Parts lying wholly outside the 128 by 128 area from 0, 0 are skipped.
            if (drawX < 128 && drawY < 128 && drawX + sw > 0 && drawY + sh > 0) {
                // Equal flips cancel to 0, and when one side is 0 the sum gives the other, e.g.
                // frame flip 1 with part flip 0 gives 1.
                int ti = flip == partFlip ? 0 : flip != 0 && partFlip != 0 ? partFlip : flip + partFlip;
                switch (ti) {
                    case 0:
                        trans = 0;
                        break;
                    case 1:
                        trans = DirectGraphics.FLIP_HORIZONTAL;
                        break;
                    case 2:
                        trans = DirectGraphics.FLIP_VERTICAL;
                        break;
                    case 3:
                        trans = DirectGraphics.ROTATE_180;
                        break;
                }
                GameCanvas.drawImageRegion(GameCanvas.sprites[imageIndex], sx, sy, sw, sh, drawX, drawY, trans);
            }
            part++;
        }
    }

    public final void setOriginVisible(int x, int y, boolean visible) {
        originX = x;
        originY = y;
        this.visible = visible;
    }

    public final void setFrame(int x, int y, int anim, int frame, int nextFrame, boolean loop) {
        advancing = loop;
        animIndex = anim;
        // advance() overwrites frame with nextFrame at once. lastAnimIndex is left unchanged, so a
        // later update() resets the frame if anim differs from it.
        this.frame = (short) frame;
        this.nextFrame = (short) nextFrame;
        setOrigin(x, y);
        advance(animIndex, advancing);
    }
}
