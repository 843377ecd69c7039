/**
 * Tracks a player's motion, hits, lives, score and animation frame with a bitmask of numbered
 * flags and a numbered state machine. Flag 4 allows walking, flags 5 and 6 drive the two jump
 * arcs, flag 8 a fall, and flag 24 a hit that costs a life or handleInput(3); modeFlag remembers
 * which of these was set last so it can be cleared first. update() turns input codes into moves
 * and states, updateAll() steps jump, fall and blink, updateDisplayFrame() picks animFrame and
 * counts stateTimer down, and updateIdle() ends a state once that timer is 0. state, lastState,
 * stateTimer and blinkTimer are static, so every instance shares them.
 */
public final class Player {

    public int stateFlags;
    /**
     * 2 faces left and 3 faces right; dive and updateDisplayFrame act only on these two values.
     */
    public int direction;
    public boolean blinkOn = true;
    public int animFrame;
    public boolean canAct;
    public int health;
    public int lives;
    public int score;
    public int[] position = new int[2];
    /**
     * Holds position from before the latest step, since move, updateJump and updateFall each call
     * snapshotPosition before changing position.
     */
    public int[] savedPosition = new int[2];
    public int actionStartY;
    public boolean pendingEvent = false;
    /**
     * Last flag passed to setFlag other than 0, 9, 10 and 20, so clearFlag(modeFlag) removes the
     * current mode before a new one is set.
     */
    public byte modeFlag;
    /**
     * Counts 24 down to 0, one step per updateBlink call while flag 20 is on; being static, it is
     * shared by all instances.
     */
    private static int blinkTimer = 24;
    public static byte state;
    public static byte lastState;
    public static byte stateTimer;
    public boolean pendingSpecial = false;
    public boolean restarted = false;
    public boolean diving = false;
    /**
     * Next vertical step of updateJump; it starts at 14, and dive and handleInput(1) put it back
     * to 14, while handleAction does not.
     */
    private int jumpStep = 14;
    private int fallStep = 0;
    private int horizontalDir = 0;

    public final void resetCounters() {
        score = 0;
        health = 3;
        lives = 3;
    }

    /**
     * Puts the player into a standing, right-facing start with only flags 20 and 4 on; animFrame 9
     * is the frame updateDisplayFrame gives state 1 facing right, and canAct stays false until the
     * next updateDisplayFrame.
     */
    public final void reset() {
        stateFlags = 0;
        // Flag 20 starts a blink period, and takeHit() is blocked until updateBlink clears it.
        setFlag((byte) 20);
        setFlag((byte) 4);
        setState((byte) 1);
        snapshotPosition();
        direction = 3;
        animFrame = 9;
        canAct = false;
    }

    /**
     * Types 1 and 2 add 500 and 2000 points, 3 refills health to 3 and 4 adds a life; any other
     * type changes nothing.
     */
    public final void applyPickup(int type) {
        switch (type) {
            case 1:
                score += 500;
                break;
            case 2:
                score += 2000;
                break;
            case 3:
                health = 3;
                break;
            case 4:
                lives++;
                break;
        }
    }

    public final void takeHit() {
        if (hasFlag((byte) 20) || state == 9) return;
        // Starting from 3, the first two hits enter state 9 and leave 2, then 1. The third hit
        // enters state 12 and uses up a life.
        if (health == 1) {
            // The current mode must be cleared before setFlag, because setFlag replaces
            // modeFlag.
            clearFlag(modeFlag);
            setFlag((byte) 24);
            setState((byte) 12);
            lives--;
        } else {
            // Flag 20 lasts 25 updateBlink calls, during which further hits are ignored.
            setFlag((byte) 20);
            // Flag 20 never becomes modeFlag, so this line only sets the current mode bit again.
            setFlag(modeFlag);
            setState((byte) 9);
        }
        health--;
    }

    /**
     * Toggles blinkOn once per call for 24 calls; the 25th clears flag 20, leaves the sprite shown
     * and rearms the timer for the next blink.
     */
    private void updateBlink() {
        if (!hasFlag((byte) 20)) return;
        if (blinkTimer > 0) {
            blinkTimer--;
            blinkOn = !blinkOn;
        } else {
            clearFlag((byte) 20);
            blinkOn = true;
            blinkTimer = 24;
        }
    }

    /**
     * Applies one direction code: 0 for none, 16 left, 64 right. State 13 ignores every code, and
     * states 9 and 12 ignore 16 and 64.
     */
    private void move(int direction) {
        if (state == 13) return;
        if (direction == 0) {
            // With no input in flag 4 the player drops back to state 1, unless a timed state is
            // still running; updateIdle ends those.
            if (hasFlag((byte) 4) && state != 5 && state != 6 && state != 10
                    && state != 11 && state != 9 && state != 3 && state != 4 && state != 12) {
                // every 48th frame pick one of two idle variations
                if (GameCanvas.frameCounter % 48 != 0 || GameCanvas.frameCounter == 0) {
                    setState((byte) 1);
                    return;
                }
                // Example: at frameCounter 96 state 3 or 4 is picked, and since both are in the
                // list above, later frames leave it alone until updateIdle ends it.
                int idleAnimNum = GameCanvas.abs(GameCanvas.random.nextInt()) % 2;
                if (idleAnimNum == 0) {
                    setState((byte) 3);
                }
                if (idleAnimNum == 1) {
                    setState((byte) 4);
                }
            }
        } else if (state == 9 || state == 12) return;
        else if (hasFlag((byte) 4) || hasFlag((byte) 5) || hasFlag((byte) 6) || hasFlag((byte) 8)) {
            switch (direction) {
                case 16: // move left
                    snapshotPosition();
                    if (hasFlag((byte) 4)) {
                        position[0] -= 4;
                        setState((byte) 2);
                    }
                    // Flag 5 moves 4 px either way, but flag 8 moves only toward the current
                    // facing, so a fall cannot turn around; flag 6 adds 1 px of steering.
                    if (hasFlag((byte) 5) || (hasFlag((byte) 8) && this.direction == 2)) {
                        position[0] -= 4;
                        setState((byte) 8);
                    }
                    if (hasFlag((byte) 6)) {
                        position[0] -= 1;
                    }
                    this.direction = hasFlag((byte) 4) ? 2 : this.direction;
                    break;
                case 64: // move right
                    snapshotPosition();
                    if (hasFlag((byte) 4)) {
                        position[0] += 4;
                        setState((byte) 2);
                    }
                    if (hasFlag((byte) 5) || (hasFlag((byte) 8) && this.direction == 3)) {
                        position[0] += 4;
                        setState((byte) 8);
                    }
                    if (hasFlag((byte) 6)) {
                        position[0] += 1;
                    }
                    this.direction = hasFlag((byte) 4) ? 3 : this.direction;
                    break;
                case 256:
                    break;
            }
        }
    }

    /**
     * Turns one action code into a jump (2 to the left, 4 straight up, 8 to the right, only in
     * flag 4), state 6 for code 32 or state 5 for code 512. The jump arc starts from jumpStep's
     * current value, which is not reset here.
     */
    private void handleAction(int actionCode) {
        if (state == 13) return;
        if (hasFlag((byte) 4)) {
            switch (actionCode) {
                case 2:
                    horizontalDir = -1;
                    direction = 2;
                    clearFlag(modeFlag);
                    setFlag((byte) 6);
                    actionStartY = position[1];
                    if (diving) diving = false;
                    setState((byte) 7);
                    break;
                case 4:
                    horizontalDir = 0;
                    clearFlag(modeFlag);
                    setFlag((byte) 5);
                    actionStartY = position[1];
                    setState((byte) 7);
                    break;
                case 8:
                    horizontalDir = 1;
                    direction = 3;
                    clearFlag(modeFlag);
                    setFlag((byte) 6);
                    actionStartY = position[1];
                    if (diving) diving = false;
                    setState((byte) 7);
                    break;
            }
        }
        if ((hasFlag((byte) 4) || hasFlag((byte) 5) || hasFlag((byte) 6)) && actionCode == 32) {
            // Flags 9 and 10 leave modeFlag alone, so setFlag(modeFlag) keeps the current mode
            // bit set.
            setFlag((byte) 9);
            setFlag(modeFlag);
            setState((byte) 6);
        }
        if ((hasFlag((byte) 4) || hasFlag((byte) 5) || hasFlag((byte) 6) || hasFlag((byte) 8)) && actionCode == 512) {
            setFlag((byte) 10);
            setFlag(modeFlag);
            setState((byte) 5);
        }
    }

    /**
     * Starts a sideways jump toward the current facing with jumpStep 14 and diving set; with a
     * facing other than 2 or 3 it returns without any change.
     */
    public final void dive() {
        switch (direction) {
            case 2:
                horizontalDir = -1;
                break;
            case 3:
                horizontalDir = 1;
                break;
            default:
                return;
        }
        jumpStep = 14;
        clearFlag(modeFlag);
        setFlag((byte) 6);
        actionStartY = position[1];
        diving = true;
        setState((byte) 7);
    }

    /**
     * Each call moves position[1] by jumpStep, then lowers the step by 2: position[1] drops by 14,
     * 12, 10, 8, 6, 4 and 2 (56 in all), then grows by 2, 4, 6 and onward, with 5 px of
     * horizontalDir per call. It stops only once flags 5 and 6 are cleared.
     */
    private void updateJump() {
        if (hasFlag((byte) 5) || hasFlag((byte) 6)) {
            snapshotPosition();
            position[1] -= jumpStep;
            jumpStep -= 2;
            if (horizontalDir != 0) {
                position[0] += horizontalDir * 5;
            }
            // skip the zero step
            jumpStep = jumpStep == 0 ? jumpStep - 2 : jumpStep;
        }
    }

    private void updateFall() {
        if (!hasFlag((byte) 8)) return;
        snapshotPosition();
        // fallStep starts at 0, so the first call leaves position[1] unchanged. Later calls raise
        // it by 2, 4, 6 and so on.
        position[1] -= fallStep;
        fallStep -= 2;
    }

    /**
     * Code 1 ends a jump (state 10 from flag 5, 11 from flag 6) or a fall (11 if pendingSpecial
     * was set, else 10) and returns to flag 4 with jumpStep 14. Code 2 starts a fall in flag 8 and
     * state 8, code 3 switches to flag 24 and raises pendingEvent, and any other code does
     * nothing.
     */
    public final void handleInput(int inputType) {
        switch (inputType) {
            case 1:
                if (hasFlag((byte) 5) || hasFlag((byte) 6)) {
                    jumpStep = 14;
                    if (hasFlag((byte) 5)) {
                        setState((byte) 10);
                    } else if (hasFlag((byte) 6)) {
                        setState((byte) 11);
                    }
                    // This must run before setFlag(4), which replaces modeFlag.
                    clearFlag(modeFlag);
                    setFlag((byte) 4);
                    return;
                }
                if (hasFlag((byte) 8)) {
                    // fallStep goes back to 0 so the next fall again starts with a zero step.
                    fallStep = 0;
                    jumpStep = 14;
                    if (pendingSpecial) {
                        setState((byte) 11);
                        pendingSpecial = false;
                    } else setState((byte) 10);
                    clearFlag(modeFlag);
                    setFlag((byte) 4);
                }
                break;
            case 2:
                clearFlag(modeFlag);
                setFlag((byte) 8);
                setState((byte) 8);
                break;
            case 3:
                clearFlag(modeFlag);
                setFlag((byte) 24);
                pendingEvent = true;
                break;
        }
    }

    private void snapshotPosition() {
        for (int i = 0; i < 2; i++) {
            if (savedPosition[i] != position[i]) savedPosition[i] = position[i];
        }
    }

    /**
     * Maps state and facing to animFrame: states 1 to 9 give 0 to 8 facing left and 9 to 17 facing
     * right, 10 and 11 give 18/19 or 20/21, 12 gives 22/23, and 13 gives 24 or 11. Other facings
     * or states leave animFrame unchanged.
     */
    public final void updateDisplayFrame() {
        switch (state) {
            case 1:
                switch (direction) {
                    case 2: // left
                        animFrame = 0;
                        break;
                    case 3: // right
                        animFrame = 9;
                        break;
                }
                break;
            case 2:
                switch (direction) {
                    case 2: // left
                        animFrame = 1;
                        break;
                    case 3: // right
                        animFrame = 10;
                        break;
                }
                break;
            case 3:
                switch (direction) {
                    case 2: // left
                        animFrame = 2;
                        break;
                    case 3: // right
                        animFrame = 11;
                        break;
                }
                break;
            case 4:
                switch (direction) {
                    case 2: // left
                        animFrame = 3;
                        break;
                    case 3: // right
                        animFrame = 12;
                        break;
                }
                break;
            case 5:
                switch (direction) {
                    case 2: // left
                        animFrame = 4;
                        break;
                    case 3: // right
                        animFrame = 13;
                        break;
                }
                break;
            case 6:
                switch (direction) {
                    case 2: // left
                        animFrame = 5;
                        break;
                    case 3: // right
                        animFrame = 14;
                        break;
                }
                break;
            case 7:
                switch (direction) {
                    case 2: // left
                        animFrame = 6;
                        break;
                    case 3: // right
                        animFrame = 15;
                        break;
                }
                break;
            case 8:
                switch (direction) {
                    case 2: // left
                        animFrame = 7;
                        break;
                    case 3: // right
                        animFrame = 16;
                        break;
                }
                break;
            case 9:
                switch (direction) {
                    case 2: // left
                        animFrame = 8;
                        break;
                    case 3: // right
                        animFrame = 17;
                        break;
                }
                break;
            case 10:
                switch (direction) {
                    case 2: // left
                        animFrame = 18;
                        break;
                    case 3: // right
                        animFrame = 20;
                        break;
                }
                break;
            case 11:
                switch (direction) {
                    case 2: // left
                        animFrame = 19;
                        break;
                    case 3: // right
                        animFrame = 21;
                        break;
                }
                break;
            case 12:
                switch (direction) {
                    case 2: // left
                        animFrame = 22;
                        break;
                    case 3: // right
                        animFrame = 23;
                        break;
                }
                break;
            case 13:
                switch (direction) {
                    case 2: // left
                        animFrame = 24;
                        break;
                    case 3: // right
                        animFrame = 11;
                        break;
                }
                break;
        }
        canAct = true;
        if (state == 8) {
            canAct = false;
        }
        // stateTimer drops once per call and stops at 0; a state set with 6, such as 3, lasts six
        // calls before updateIdle may end it.
        stateTimer = stateTimer > 0 ? (byte) (stateTimer - 1) : (byte) 0;
    }


    /**
     * Acts only once stateTimer is 0: states 3, 4, 10 and 11 go back to 1, 7 moves on to 8, 5, 6
     * and 9 return to lastState, and 12 is handled below; states 1, 2, 8 and 13 stay as they are.
     */
    public final void updateIdle() {
        if (stateTimer > 0) return;
        switch (state) {
            case 3:
            case 4:
                setState((byte) 1);
                break;
            case 5:
            case 6:
            case 9:
                // Example: walking in state 2, a hit sets state 9 with a timer of 2, and two
                // counts later the player is back in state 2.
                setState(lastState);
                break;
            case 10:
            case 11:
                setState((byte) 1);
                break;
            case 7:
                setState((byte) 8);
                break;
            case 12:
                // takeHit() has already taken a life. With lives left, the player restarts
                // facing right with a new blink and a health of 3. Otherwise flag 28 is set.
                if (lives > 0) {
                    setFlag((byte) 20);
                    setFlag((byte) 4);
                    direction = 3;
                    health = 3;
                    restarted = true;
                    setState((byte) 1);
                } else setFlag((byte) 28);
                break;
        }
    }

    /**
     * move runs first, so an action's setState overrides the state move chose in the same call,
     * such as walking state 2 replaced by jump state 7.
     */
    public final void update(int direction, int actionCode) {
        move(direction);
        handleAction(actionCode);
    }

    public final void updateAll() {
        updateJump();
        updateFall();
        updateBlink();
    }

    /**
     * Builds a mask of every bit except flag, the same as ~(1 << flag) for flags 0 to 31; a flag
     * outside that range clears nothing.
     */
    public final void clearFlag(byte flag) {
        int mask = 0;
        for (int i = 0; i < 32; i++) {
            if (i != flag) mask |= (1 << i);
        }
        stateFlags &= mask;
    }

    public final void setFlag(byte flag) {
        // Setting a flag never clears another, so callers clear modeFlag first when they switch
        // modes.
        stateFlags |= (1 << flag);
        // Flags 0, 9, 10 and 20 are set without becoming modeFlag, so modeFlag keeps naming
        // the mode flag that clearFlag must remove.
        if (flag == 0 || flag == 20 || flag == 10 || flag == 9) return;
        this.modeFlag = flag;
    }

    public final boolean hasFlag(byte flag) {
        return (stateFlags & (1 << flag)) != 0;
    }

    /**
     * Static, so it changes the state shared by all instances. Each call restarts stateTimer: 6
     * for states 3 and 4, 3 for 5, 2 for 6, 7, 9 and 12, 1 for 10 and 11, and 0 for the rest.
     */
    public static void setState(byte state) {
        Player.state = state;
        // lastState skips 5, 6 and 9 so updateIdle can return to the state that ran before them.
        if (state != 5 && state != 6 && state != 9) lastState = Player.state;
        stateTimer = 0;
        switch (state) {
            case 3:
            case 4:
                stateTimer = 6;
                break;
            case 5:
                stateTimer = 3;
                break;
            case 6:
                stateTimer = 2;
                break;
            case 7:
                stateTimer = 2;
                break;
            case 9:
                stateTimer = 2;
                break;
            case 10:
            case 11:
                stateTimer = 1;
                break;
            case 12:
                stateTimer = 2;
                break;
        }
    }
}
