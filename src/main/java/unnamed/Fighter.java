/*
 * Runs one fighter's per-tick state machine. updateLogic first turns keys, a script queue of input
 * masks, or the AI's spacing checks and dice rolls into inputBits, then by mode either sets the
 * fighter up or calls updateMovement. updateMovement applies root motion or velocity, resolves
 * collisions, and matches inputBits against the current action's transition rows, passing the
 * matched packed command to executeCommand. Commands end in changeAction, which fires the old
 * action's end event, copies the new action's animation, finish command, transitions and flags
 * from the static tables in loadAction, and fires the start event. The static player, opponent and
 * gripTimer are shared by every instance, and the player's health lives in World stat 1 rather
 * than in health; loadTables has to run before any loadAction, since it alone fills the per-kind
 * box and offset tables.
 */
package unnamed;

/**
 * A fighter, either the player or an opponent. Action numbers follow the order of the name list in
 * the static block, and 83 means no action. inputSource picks where input comes from: 1 reads keys, 2 reads a
 * script queue, 3 runs the AI, and 0 gives no input.
 */
public final class Fighter extends Actor
{
    /**
     * Input bits for the current tick only. updateLogic zeroes them and refills them from the
     * input source, and updateMovement matches them against the action's transition masks.
     * Keyboard bits are filtered through lockFlags before use.
     */
    private int inputBits;
    /**
     * Bits removed from keyboard input each tick. Integer.MAX_VALUE is the fully locked value that
     * isFullyLocked tests; on level 13 clearLock cannot remove bit 0x10000.
     */
    private int lockFlags;
    /**
     * Packed edge tile chosen by the last jump or grab plan, with the column in the low half and
     * the row in the high half as packPair builds it, or -1 when there is none.
     */
    int targetIndex;
    /**
     * Holds each seekTarget result the plans store, even when targetIndex is later reset to -1.
     * The player's edge hint effect in updateLogic reads it.
     */
    private int lastTarget;
    /**
     * Edge of the last jumpToTarget or grab action. The fall events compare new finds against it
     * so the same edge is not grabbed twice in a row. Idle start and the end of StartFall for
     * Actor.kind 0 reset it to -1.
     */
    private int previousTarget;
    boolean fromJumpOrFall;
    /**
     * Fighter kind that indexes animIdTable, deathFrames and the per-kind box tables: 0 for modes
     * 0 and 4, and 1 to 3 in mode 3. It hides the Actor field of the same name, which the code
     * reaches as super.kind or through a cast to Actor.
     */
    int kind;
    /**
     * Row of guardStats used by this fighter's dice rolls, reach and score, read from extra 1 at
     * setup.
     */
    private int guardType;
    /**
     * Countdown for a kind 3 fighter left in combat with no engageable player; -1 means not armed.
     */
    private int idleTimer;
    /**
     * Attack variant from 0 to 2. Attacks play action 57 + 4 × style, a block against it plays 69
     * + style, and it indexes World.hitOffsets and World.dodgeOffsets for the spark positions.
     */
    private int attackStyle;
    /**
     * Set by the AI when its dice say it will parry the strike it was warned about; op 31 of the
     * striker reads it and clears it.
     */
    private boolean pendingAttack;
    /**
     * Parry cooldown in AI ticks, set to 36 after a parry decision. While it is above 0 the parry
     * roll uses guardStats column 6 instead of column 5.
     */
    private short cooldown;
    /**
     * Selects the next attack in beginAttack: 1 plays the counter variant, 2 the runner's attack,
     * 3 style 2. op 31 sets it to -1 once a strike resolves, and op 33 writes it directly.
     */
    private int actionPhase;
    /**
     * Static, so one grip countdown serves every fighter; updateMovement arms it and counts it
     * down.
     */
    private static int gripTimer;
    /**
     * The fighter that mode 0 set up most recently. Its health, max health and several other
     * values go through World stats instead of fields.
     */
    public static Fighter player;
    public int strikeMode;
    /**
     * Changed through setInputSource so that flag 0x100 tracks scripted control.
     */
    private int inputSource = 0;
    /**
     * Script walk target x in pixels. updateLogic only steers toward it while it is above 0, and
     * -1 marks no target.
     */
    private int approachX = -1;
    /**
     * Ring buffer of input masks, not actions. updateLogic feeds the head entry into inputBits
     * each tick until advanceQueue pops it. ensureQueue allocates it on first use.
     */
    private int[] actionQueue;
    private int queueHead;
    private int queueTail;
    /**
     * Shadow offset and light radius. Each tick of a mode 0 fighter recomputes them, and draw
     * reads them for every Actor.kind 0 fighter.
     */
    private static int viewOffsetX;
    private static int viewOffsetY;
    private static int viewRadius;
    /**
     * One row per guardType. Column 0 is strike reach in pixels (72 in every row), and columns 11
     * and 12 are the kill score and bonus. Other columns are thresholds that rollChance compares a
     * random roll against, so a larger value makes that choice likelier.
     */
    private static short[][] guardStats;
    /**
     * The AI fighter currently engaged with the player. The AI claims it in updateLogic, and a
     * mode 3 fighter releases it in teardown.
     */
    static Fighter opponent;
    /**
     * The AI's view of the player from 0 to 4, rebuilt every AI tick. 0 means a different World
     * cell. Above 1 attacks are allowed, 4 draws the weapon, and op 31 takes an opponent at 1 down
     * by its whole maxHealth in one strike.
     */
    private int spacingState;
    /**
     * Follow-up action that ops 4, 5 and 15 prefer over their own action byte; 83 means none.
     * Entering Idle clears it, and setQueuedAction refuses 47 without a target.
     */
    private int queuedAction = 83;
    /**
     * Jump plan read by op 11: 0 plans a jump, 1 or 2 a grab jump, 3 a backflip, and 4 or 5 a jump
     * after a blocked path or an approach already made; -1 when idle.
     */
    private int subState = -1;
    /**
     * Action taken after a landing or on the pseudo action 81; 83 means none.
     */
    private int nextAction;
    /**
     * Animation sequence per kind and action. Row 0 is indexed by the action itself and the other
     * rows by action minus 49, so kinds 1 to 3 only cover actions from 49 on. A -1 entry keeps the
     * current sequence.
     */
    private static int[][] animIdTable;
    /**
     * Death sequence per kind (rows) and damage source (columns 0 to 3). takeDamage picks the
     * column by source, and fatal landings use column 3.
     */
    static int[][] deathFrames;
    /**
     * This table and the four after it are indexed by action number: a replacement action, flag
     * words, the command run when the animation ends (-1 for none), and rows of mask/command pairs
     * for held and for absent input.
     */
    private static int[] nextStateTable;
    private static int[] animFlagsTable;
    private static int[] animInputTable;
    private static int[][] inputTransitionsTable;
    private static int[][] noInputTransitionsTable;
    /**
     * Sequence shown for the current action after any pendingFrame override.
     */
    private int animId;
    /**
     * Packed command run once the root animation finishes. It takes priority over the transition
     * rows on that tick.
     */
    private int pendingCommand;
    private int[] inputTransitions;
    private int[] noInputTransitions;
    /**
     * Per-instance copy of the action's flag word. changeAction and several ops change its bits
     * for this fighter's current action only, unlike the edits to the shared animFlagsTable entry
     * for action 34.
     */
    private int animFlags;
    public int currentAction;
    private int actionTicks;
    private int stepTicks;
    /**
     * 1 or -1. updateMirror flips the root sprite from it, and for World.player each flip is
     * copied to World.facing.
     */
    public int facing;
    /**
     * Y where the current fall began. On landing, updateMovement measures the fall height as posY
     * minus this value.
     */
    public int fallStartY;
    /**
     * Velocities in 1/256 pixel units per tick. They replace root motion when the action's flag
     * 128 (x) or 4194304 (y) is set.
     */
    private int velocityX;
    private int velocityY;
    /**
     * Facing in which a wall was last hit, or 99 for none; isTurnPending compares it with facing.
     */
    private int turnDirection;
    /**
     * Sequence override for the next loadAction: -1 none, -33 keep the current sequence and jump
     * to its last frame, any other value a sequence to play.
     */
    private int pendingFrame = -1;
    /**
     * Health of non-player fighters; the player's health is World stat 1.
     */
    private int health;
    private int maxHealth;
    /**
     * Per-kind tables from loadTables. A box table holds three values per frame entry (x shift, y
     * shift, size index), and an offset table holds width/height pairs.
     */
    private static short[][] animBoxTable;
    private static short[][] animOffsetTable;
    /**
     * x,y pairs for the potion effect, read from the pair at frame + 2; the pair 127,127 hides the
     * effect.
     */
    static short[] effectOffsets;
    /**
     * Rows of animBoxTable and animOffsetTable for this fighter's kind, set by loadAction.
     */
    private short[] boxes;
    private short[] offsets;
    /**
     * Animation position at the end of the last tick (sequence, frame, tick within the frame),
     * which the next tick's root motion starts from.
     */
    private int lastFrameId;
    private int lastFrameIndex;
    private int lastFrameX;

    static {
        final String[] combatActions = { "Attack", "CounterAttack", "DrawWeapon", "SheathWeapon", "SwapDirection", "Walk", "Count" };
        Fighter.guardStats = new short[][] { { 72, 130, 200, 0, 100, 100, 50, 0, 0, 255, 0, 12, 10 }, { 72, 200, 200, 0, 100, 100, 100, 15, 55, 200, 0, 18, 12 }, { 72, 255, 200, 0, 100, 150, 100, 150, 55, 125, 0, 20, 12 }, { 72, 255, 200, 0, 100, 125, 150, 125, 75, 100, 0, 25, 15 }, { 72, 255, 255, 0, 150, 150, 125, 150, 75, 80, 0, 10, 10 }, { 72, 130, 65, 0, 150, 175, 175, 100, 0, -1, 0, 50, 20 }, { 72, 255, 75, 0, 100, 100, 75, 75, 75, -1, 0, 0, 0 }, { 72, 255, 50, 0, 150, 175, 175, 150, 75, 50, 0, 30, 15 }, { 72, 255, 200, 0, 100, 125, 100, 15, 255, 25, 0, 50, 20 }, { 72, 175, 175, 125, 125, 150, 100, 200, 200, -1, 0, 50, 20 }, { 72, 0, 0, 125, 125, 125, 125, 200, 100, -1, 0, 50, 20 }, { 72, 225, 50, 0, 150, 255, 1, 150, 75, -1, 0, 15, 15 } };
        Fighter.animIdTable = new int[][] { { 88, 8, 92, 7, 76, 78, 43, 47, 87, 93, 12, 89, 48, 45, 91, 59, 83, 69, 56, 70, 95, 10, 5, 16, 11, 50, 2, 6, 77, 72, 81, 82, 68, 1, 46, 63, 4, 55, 58, 9, 57, 85, 79, 80, 33, 51, 94, 73, 35, 96, 84, 67, 66, 90, 65, 75, -1, 44, 20, 41, 42, 71, 40, 54, 39, -1, -1, -1, -1, 25, 24, 24, 14, 13, 31, 49, 26, 3, 23, 53, 17 }, { 24, 8, 15, 24, 20, 19, -1, 18, 5, 23, 3, 4, 1, 22, 2, 6, -1, -1, -1, -1, 12, 11, -1, -1, -1, 16, 7, 13, 0, 10, 9, 17 }, { 2, 17, 18, 2, 17, 17, 1, -1, 5, 14, 3, 4, 20, -1, 13, 13, 19, -1, 12, 12, 8, 8, -1, -1, -1, 16, 17, 9, 15, 7, 6, -1 }, { 14, 14, 4, 14, 5, 10, -1, -1, 9, 9, 7, 8, 13, 13, 12, 11, -1, -1, -1, -1, 2, 18, -1, -1, -1, 15, 19, 17, 16, 0, 3, 6 } };
        Fighter.deathFrames = new int[][] { { 29, 62, 38, 60 }, { 15, 15, 15, 15 }, { 11, 11, 11, 11 }, { 4, 4, 4, 4 } };
        // Every entry is 83, so as written changeAction never replaces the requested action.
        Fighter.nextStateTable = new int[] { 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83 };
        Fighter.animFlagsTable = new int[] { -1073739328, -1073477312, -536606400, -536860344, 267, 4719040, 4456896, 11, -1878785792, 262473, 262473, 262592, 262592, 259, 33645673, 20553, 65627, 33571931, 4456896, 33571915, 33636457, 65, 11, 11, 11, 11, 17483, 16459, 2113883, 134217801, 75, 11, 1033, 73, 90217, 82009, -1878785792, -2146959104, -1073477312, -1073733312, 590168, -2147221248, -1073471424, -2147221248, -1878785792, 262336, 262216, 1074004032, 16457, 152043531, 267, 75, 9, 67174861, 67437037, 24651, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 4171, 4171, 4171, 4171, 4171, 134217739, 16777227, 25235531, 11, 86091, 16459, 20683 };
        Fighter.animInputTable = new int[] { 100728833, 252182536, 84082691, 3211313, -1, 252182536, 252182536, 3211313, -1, 5308497, 5308497, 252248073, 252248073, 184549376, 5308497, 218103808, 2031647, -1, 254083109, 1769499, 5308497, 3211313, 436207616, 452984832, 452984832, 486539264, 252772369, 3211313, 70320177, 3211313, 262148, 254869553, 254869553, 253362202, 5308497, 5308497, -1, 254345257, 2555943, 254869553, 5308497, 254017572, 3211313, 254541868, -1, 254738479, 5308497, 254476331, 184549376, -1, 70320177, 137625652, 402653184, 3538998, -1, -1, 587202560, 523960380, 523960380, 587202560, 587202560, 524222528, 524222528, 587202560, 587202560, 524484676, 524484676, 587202560, 587202560, 587202560, 587202560, 587202560, 4784201, -1, 4915275, -1, 587202560, 3211313, 587202560, 4915275, 3473461 };
        // Row layout is mask then command, repeated. updateMovement runs the first pair whose mask
        // shares a bit with inputBits. For example, the row for action 5 fires its command on
        // input bit 32 or 256.
        Fighter.inputTransitionsTable = new int[][] { null, null, { 12582912, 269156363 }, null, { 33554432, 2031647, 4, 2031647, 2, 1048592, 1, 1048592, 16, 119472178, 64, 119472178, 32, 119472178 }, { 288, 336199690 }, { 258, 336199690 }, null, { 512, 369229826, 2129920, 369229826, 256, 589833 }, null, null, null, null, { 8388608, 285278209, 4, 285474820, 2, 285474820, 64, 285409283, 32, 285409283 }, { 2, 319881233 }, null, null, null, null, { 12582916, 234881024, 2129920, 536870912, 48, 35389468, 1, 2293795, 256, 2293795, 2, 269549585 }, null, null, null, null, null, null, { 2, 269549585 }, null, { 32, 270139418, 16, 272039991 }, null, null, null, null, { 2, 269549585 }, { 32, 320929825 }, { 2, 320929825 }, { 512, 369229826, 2129920, 369229826, 256, 589833 }, { 256, 271056936, 1, 271056936, 2, 271056936, 4, 371589158, 512, 371589158, 2129920, 371589158 }, null, { 2, 270598177 }, null, null, null, null, { 256, 589833, 512, 371851306, 2129920, 371851306, 4, 371851306, 64, 3014702, 32, 3014702 }, { 96, 271450158 }, null, { 512, 271188010 }, { 32, 271450158, 64, 271450158 }, { 16, 36831282, 1, 154599479, 8388608, 302055437, 4194304, 167772160, 32, 36831282, 2, 152698906, 64, 302186509, 4, 302252045, 256, 352321536, 2129920, 536870912, 16777216, 469762048 }, null, null, null, { 32, 385875968, 2, 320929825 }, { 32, 385875968, 2, 320929825, 1, 320929825 }, null, null, null, null, null, null, null, null, null, null, null, null, null, null, { 16384, 553713665 }, { 16384, 553713665 }, { 16384, 553713665 }, null, null, null, { 8208, 4718664, 3, 156172367, 32, 156106830, 16384, 503316480, 65536, 570425344 }, null, null, null, null, null };
        // Same layout, but a pair fires when none of its mask bits is set. The row for action 27
        // has mask 0, so it fires on every tick it is checked.
        Fighter.noInputTransitionsTable = new int[][] { null, null, { 12582912, 268632067 }, null, null, null, null, null, null, null, null, null, null, null, { 2, 321978417 }, null, null, { 2, 1245203 }, null, { 2, 271646769 }, null, null, null, null, null, null, { 2, 271646769 }, { 0, 271646769 }, null, null, null, null, null, null, { 32, 320864288 }, null, null, null, null, { 2, 271646769 }, null, null, null, null, null, { 96, 271515695 }, null, { 512, 271253547 }, null, null, null, null, null, { 2, 320864288 }, { 2, 320864288 }, { 1, 19988529 }, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, { 8208, 587202560 }, { 8208, 587202560 }, null, null, null, null, null, null, null };
        final String[] actionNames = { "ClimbDownBegin", "ClimbDownEnd", "ClimbUpBegin", "ClimbUpEnd", "CrouchIdle", "FallToGrab", "FallToLedge", "HurtLooseTile", "Grab", "GrabFall", "GrabDropBack", "GrabJump", "GrabJumpReverse", "JumpPrepare", "LongJump", "OneBackStep", "Roll", "RunLoop", "RunToLedge", "RunTunnel", "ShortJump", "Unlalanced", "PrePickup", "PickupItem", "PickupSword", "DrinkBonusPotion", "RunStart", "RunStop", "RunToTurn", "WallStop", "Crouch", "Stand", "Land", "LandToRun", "Backflip", "RunToDive", "GrabLedgeIdle", "LedgeToSwing", "SwingToClimbBegin", "SwingToClimbEnd", "SwingToDrop", "SwingToGrab", "WallClimb", "WallGrab", "WallIdle", "Jumpwall", "JumpwallToBounce", "JumpwallToGrab", "RunToStepwall", "Idle", "IdleToTurn", "Die", "Dead", "StartFall", "Falling", "Walking", "Combat_ATK_1_REFRACT", "Combat_ATK_1", "Combat_C_ATK_1", "Combat_ATK_1_S", "Combat_ATK_1_F", "Combat_ATK_2", "Combat_C_ATK_2", "Combat_ATK_2_S", "Combat_ATK_2_F", "Combat_ATK_3", "Combat_C_ATK_3", "Combat_ATK_3_S", "Combat_ATK_3_F", "Combat_Blk1", "Combat_Blk2", "Combat_Blk3", "Combat_Blocking", "Combat_Blk_Idle", "Combat_DrawWeapon", "Combat_Idle", "Combat_Hurt", "Combat_SheathWeapon", "Combat_StepBack", "Combat_Walk", "Combat_Unbalanced" };
    }

    public Fighter()
    {
        // With 83 as the starting action, the first changeAction fires no end event and loads the
        // new action's tables.
        this.currentAction = 83;
        this.facing = 1;
        this.neutral = false;
        this.fromJumpOrFall = false;
        this.nextAction = 83;
        this.spacingState = 0;
        this.attackStyle = 0;
        this.pendingAttack = false;
        this.guardType = 0;
        this.cooldown = 0;
    }

    final void writeSnapshot(final short[] array, final int n) {
        // Attribute 1 gives the record format. Format 1 saves only fighters with flag 0x8, and
        // format 2 also stores health and facing.
        switch (this.readAttr(1)) {
            case 1: {
                if ((this.flags & 0x8) == 0) {
                    return;
                }
                Actor.writeRecord6(array, n, this.posX, this.posY, this.rootPart.seq, this.currentAction);
                return;
            }
            case 2: {
                Actor.writeRecord8(array, n, this.posX, this.posY, this.rootPart.seq, this.currentAction, this.health, this.facing);
                break;
            }
            default:
                break;
        }
    }

    final void readSnapshot(final short[] array, final int n) {
        switch (this.readAttr(1)) {
            case 1: {
                // Format 1 restores a body: the stored sequence is shown at its last frame,
                // control is dropped and health is 0. The packed word holds the sequence in its
                // low 10 bits and the action in the next 6, so 0x0C05 gives sequence 5 and action
                // 3.
                final short x = array[n];
                final short y = array[n + 1];
                final short packed = array[n + 2];
                final int anim = packed & 0x3FF;
                final int action = packed >> 10 & 0x3F;
                this.rootPart.setSeq(anim);
                this.pendingFrame = -33;
                this.flags &= 0xFEFFFFFF;
                this.setInputSource(0);
                this.health = 0;
                // Positions are stored in whole pixels and shifted into setPosition's 8-bit
                // fractional form.
                this.setPosition(x << 8, y << 8);
                this.changeAction(action);
                return;
            }
            case 2: {
                final short x = array[n];
                final short y = array[n + 1];
                final short packed = array[n + 2];
                // Format 2 packs the sequence in 8 bits and the action in the next 7. The second
                // word holds health in its low byte and facing above it, where 1 means right and
                // any other value left.
                final int anim = packed & 0xFF;
                final int action = packed >> 8 & 0x7F;
                final short packed2 = array[n + 3];
                final int savedHealth = packed2 & 0xFF;
                final int savedFacing = packed2 >> 8 & 0x7F;
                this.health = savedHealth;
                this.facing = savedFacing == 1 ? 1 : -1;
                this.updateMirror();
                // A saved fighter with 0 health comes back as a body in its last frame, and a
                // living one resumes under AI control.
                if (this.health == 0) {
                    this.rootPart.setSeq(anim);
                    this.pendingFrame = -33;
                    this.flags &= 0xFEFFFFFF;
                    this.setInputSource(0);
                }
                else {
                    this.setInputSource(3);
                }
                this.setPosition(x << 8, y << 8);
                this.changeAction(action);
                break;
            }
            default:
                break;
        }
    }

    public final void saveState(final short[] array) {
        // Slot layout: x, standing y (ground-aligned y minus 16), facing, input source, then four
        // World stats (1, 2, 6, 0) for the player or health and max health for others. loadState
        // reads the same slots.
        array[0] = (short)this.posX;
        array[1] = (short)(Actor.alignY(this.posY) - 16);
        array[2] = (short)this.facing;
        array[3] = (short)this.inputSource;
        if (this == Fighter.player) {
            array[4] = (short)World.getStat(1);
            array[5] = (short)World.getStat(2);
            array[6] = (short)World.getStat(6);
            array[7] = (short)World.getStat(0);
            return;
        }
        array[4] = (short)this.health;
        array[5] = (short)this.maxHealth;
    }

    public final void loadState(final short[] array) {
        // Clears flag 0x04000000 (the combat mark that changeAction sets), flag 0x08000000 and
        // flag 0x80000000 (which draw uses for the highlight rectangles).
        this.flags &= 0xFBFFFFFF;
        this.flags &= 0xF7FFFFFF;
        this.flags &= 0x7FFFFFFF;
        this.setPosition(array[0] << 8, array[1] << 8);
        this.facing = array[2];
        if (this == World.player) {
            World.facing = this.facing;
        }
        // Forgets any wall hit so that a turn left over from before does not block the restored
        // fighter.
        this.turnDirection = 99;
        this.updateMirror();
        this.setInputSource(array[3]);
        if (this == Fighter.player) {
            this.pendingFrame = -1;
            // changeAction skips loadAction when the action is unchanged, so a player already in
            // Idle is reloaded directly to apply the reset pendingFrame.
            if (this.currentAction == 49) {
                this.loadAction(49);
            }
            else {
                this.changeAction(49);
            }
            // Drops every key lock. Stat 5 and the cutscene timer are zeroed, and the target is
            // forgotten.
            this.clearLock(Integer.MAX_VALUE);
            World.setStat(2, array[5]);
            World.setStat(1, array[4]);
            World.setStat(6, array[6]);
            World.setStat(5, 0);
            World.setStat(0, array[7]);
            World.cutsceneTimer = 0;
            this.target = null;
        }
        else {
            this.maxHealth = array[5];
            this.health = array[4];
        }
        this.clearActionFlags();
    }

    public static void teleportPlayer(final int x, final int y) {
        // Also recenters the camera. Only the player moves; its action and velocity stay as they
        // were.
        Fighter.player.setPosition(x << 8, y << 8);
        World.resetCamera();
    }

    public final boolean isDead() {
        // The player is judged by World stat 1 and others by health, so writing health on the
        // player does not change this result.
        return (this == Fighter.player && World.getStat(1) <= 0) || (this != Fighter.player && this.health <= 0);
    }

    public final boolean isIdle() {
        // Idle for the script runner means Idle or Combat_Idle with an empty queue and no approach
        // target.
        if (this.currentAction == 49 || this.currentAction == 75) {
            if (this.queueHead == this.queueTail && this.approachX < 0) {
                return true;
            }
        }
        return false;
    }

    public final int getHealth() {
        if (this == Fighter.player) {
            return World.getStat(1);
        }
        return this.health;
    }

    public final int getMaxHealth() {
        if (this == Fighter.player) {
            return World.getStat(2);
        }
        return this.maxHealth;
    }

    final void takeDamage(final int damage, final int source) {
        // dirtyFlags bit 2 marks a non-player's health as changed, and bit 1 the player's.
        if (this != Fighter.player) {
            World.dirtyFlags |= 2;
        }
        // Example: an opponent with 3 health hit for 1 keeps 2; the same hit at 1 health takes the
        // death branch.
        final int current = this == Fighter.player ? World.getStat(1) : this.health;
        int remaining = current - damage;
        if (remaining <= 0) {
            // An Actor.kind 22 fighter is tied to the player: its death kills the player. The player's
            // death kills an active Actor.kind 22 opponent.
            if (super.kind == 22) {
                Fighter.player.die(Fighter.deathFrames[Fighter.player.kind][source]);
            }
            if (this == Fighter.player && Fighter.opponent != null && ((Actor) Fighter.opponent).kind == 22 && (Fighter.opponent.flags & 6) != 0) {
                Fighter.opponent.die(Fighter.deathFrames[this.kind][source]);
            }
            // The deathFrames row is the victim's kind and the column is the damage source: 0 for
            // strikes, 3 for falls.
            this.die(Fighter.deathFrames[this.kind][source]);
            short extra;
            int slot;
            // An Actor.kind 33 fighter activates the actor slot named by its extra 3 when it dies.
            if (super.kind == 33 && (extra = this.getExtra(3)) != -1 && (slot = World.findActorSlot(extra)) != -1) {
                World.setSlotActive(slot, true);
            }
            if (this == Fighter.player) {
                World.startEffect(77, 125, 5, 1);
                World.playSfx(11);
            }
            else if (super.kind != 22 && this.kind != 3) {
                World.playSfx(10);
            }
        }
        else {
            // Source 0 is a strike. Flag 131072 makes the victim play Combat_Hurt on its next
            // update, whether AI or player.
            if (source == 0) {
                this.addFlag(131072);
            }
            if (this == Fighter.player) {
                World.setStat(1, remaining);
                World.startEffect(77, 125, 5, 1);
                World.playSfx(8);
            }
            else if (super.kind == 22) {
                // Non-lethal hits on Actor.kind 22 also cost the player one point of stat 1. At 0,
                // both die.
                World.setStat(1, World.getStat(1) - 1);
                if (World.getStat(1) == 0) {
                    Fighter.player.die(Fighter.deathFrames[Fighter.player.kind][source]);
                    this.die(Fighter.deathFrames[Fighter.player.kind][source]);
                    remaining = 0;
                }
            }
            else if (this.isSpecialReady()) {
                // A kind 2 fighter with guardType 9 answers a non-lethal hit by queueing World
                // action 268435456 and arming actionPhase 3 for a style 2 attack.
                World.queueAction(this, -1, 268435456);
                this.actionPhase = 3;
            }
            else if (this.isRunner() && remaining == 3) {
                short extra;
                int slot;
                if ((extra = this.getExtra(4)) != -1 && (slot = World.findActorSlot(extra)) != -1) {
                    World.setSlotActive(slot, true);
                }
            }
            else if (this.kind != 3) {
                World.playSfx(7);
            }
            // Stored for every fighter. For the player, the value that counts is the stat set
            // above.
            this.health = remaining;
        }
        Fighter attacker;
        // On a strike, a spark spawns on the victim at the attacker's style offset, mirrored by
        // the victim's facing. Kind 3 victims get none.
        if (source == 0 && (attacker = Fighter.player == this ? Fighter.opponent : Fighter.player) != null && this.kind != 3) {
            World.spawnEffect(12 + attacker.attackStyle, this.posX + World.hitOffsets[attacker.attackStyle][0] * this.facing, this.posY - World.hitOffsets[attacker.attackStyle][1], 15, this.facing != 1);
        }
        if (this == Fighter.player) {
            World.dirtyFlags |= 1;
            return;
        }
        World.dirtyFlags |= 2;
    }

    final void die(int frame) {
        // Only a fighter that still had health marks its display dirty.
        if (this.getHealth() > 0) {
            if (this == Fighter.player) {
                World.dirtyFlags |= 1;
            }
            else {
                World.dirtyFlags |= 2;
            }
        }
        // Scoring, drops and the wall search run only for fighters under keys or AI that are not
        // already dead, so a second die call skips them.
        if ((this.inputSource == 3 || this.inputSource == 1) && !this.isDead()) {
            if (this == Fighter.player) {
                World.setStat(1, 0);
                World.setStat(5, 0);
                // A player killed with floor farther below falls first. startFall then counts the
                // fall as already 176 px high, so the landing is fatal.
                if (Actor.scanDown(this.posX, this.posY, 6) > this.posY) {
                    this.startFall();
                    return;
                }
                // Walks left from the player's column to a tile with flag 0x2000000 (or to column
                // 0), then checks up to five columns rightward for flag 0x4000000. A match
                // switches to death sequence column 1.
                int column = this.posX / 16;
                final int row = (this.posY - 8) / 16;
                for (; column > 0 && (Actor.tileFlags(column, row) & 0x2000000) == 0; column--) {}
                boolean found = false;
                for (int step = 0; step < 5; step++) {
                    if ((Actor.tileFlags(column, row) & 0x4000000) != 0) {
                        found = true;
                        break;
                    }
                    column++;
                }
                if (found) {
                    frame = Fighter.deathFrames[this.kind][1];
                }
            }
            else {
                // The kill score from guardStats column 11 always counts. The bonus from column 12
                // counts only without flag 0x40 and only if positive, and it is shown multiplied
                // by the level multiplier. Example: guardType 0 adds 12 and 10.
                World.scoreTotals[0] += Fighter.guardStats[this.guardType][11];
                if ((this.flags & 0x40) == 0) {
                    final short bonus = Fighter.guardStats[this.guardType][12];
                    if (bonus > 0) {
                        // levelMultipliers holds four entries per level and this reads the second
                        // one, e.g. index 9 on level 2.
                        final short multiplier = World.levelMultipliers[1 + (World.level << 2)];
                        World.scoreTotals[1] += bonus;
                        World.showPoints(bonus * multiplier, 42, 5);
                    }
                }
                World.dirtyFlags |= 2;
                short extra;
                Actor drop;
                // In game mode 1, a kind 1 fighter drops the actor named by its extra 2, placed 32
                // px above it and marked with flag 0x2000.
                if (World.gameMode == 1 && this.kind == 1 && (extra = this.getExtra(2)) > 0 && (drop = World.findActor(extra, true)) != null) {
                    drop.flags |= 0x2000;
                    drop.teleportTo(this.posX, this.posY - 32);
                }
            }
        }
        // health is cleared even for the player. Flag 0x1000000 is dropped, and Die (51) starts
        // with the given sequence.
        this.health = 0;
        this.flags &= 0xFEFFFFFF;
        this.pendingFrame = frame;
        this.changeAction(51);
    }

    private boolean isLowered(final int n) {
        // Tests flag 0x400 of the current action's flags; the argument plays no part.
        return (this.animFlags & 0x400) != 0;
    }

    private void updateMirror() {
        // Facing -1 flips the sprite.
        this.setFlip(this.facing == -1);
    }

    final void setInputSource(final int inputSource) {
        this.inputSource = inputSource;
        if (this.isScripted()) {
            this.flags |= 0x100;
            return;
        }
        this.flags &= ~0x100;
    }

    private void advanceQueue() {
        // Only a scripted fighter that is World.leader pops entries on a transition match; others
        // keep feeding the same head mask.
        if (World.leader == this && this.inputSource == 2) {
            if (this.hasQueuedActions()) {
                this.queueHead = World.wrapIndex(this.queueHead + 1, 0, 11);
            }
        }
    }

    final boolean isFullyLocked() {
        return this.lockFlags == Integer.MAX_VALUE;
    }

    final void addLock(final int n) {
        this.lockFlags |= n;
    }

    final void clearLock(int n) {
        // On level 13, bit 0x10000 survives every clear, so that key input stays locked once set.
        if (World.level == 13) {
            n &= ~0x10000;
        }
        this.lockFlags &= ~n;
    }

    private void addInput(final int n) {
        this.inputBits |= n;
    }

    private boolean hasInput(final int n) {
        return (this.inputBits & n) != 0;
    }

    public final void clearInput() {
        this.inputBits = 0;
    }

    private void ensureQueue() {
        if (this.actionQueue == null) {
            // 12 slots, with one kept empty so that head equal to tail means empty, which leaves
            // room for 11 masks.
            this.actionQueue = new int[12];
            this.queueHead = 0;
            this.queueTail = 0;
        }
    }

    private boolean hasQueuedActions() {
        return this.queueHead != this.queueTail;
    }

    private boolean isScripted() {
        return this.inputSource == 2;
    }

    final boolean isWaitingForTarget() {
        return this.inputSource == 2 && this.approachX == -1;
    }

    final void enqueueAction(final int n) {
        this.ensureQueue();
        // When the tail would meet the head, the new mask is dropped rather than overwriting the
        // oldest one.
        final int next = World.wrapIndex(this.queueTail + 1, 0, 11);
        if (next != this.queueHead) {
            this.actionQueue[this.queueTail] = n;
            this.queueTail = next;
        }
    }

    final void setApproachX(final int approachX) {
        // A target behind the fighter gets input 32 queued first, the same mask a held 4112 key
        // gives, before the walk starts.
        if (!this.isAhead(approachX)) {
            this.enqueueAction(32);
        }
        this.approachX = approachX;
    }

    final void setStrikeMode(final int strikeMode) {
        this.strikeMode = strikeMode;
    }

    // Scans the tiles around the fighter for a grabbable edge and returns it packed, or -1.
    private int seekTarget(final int ahead, final int behind, final int above, final int below, final boolean directional) {
        // Window: columns from posX minus behind×facing to posX plus ahead×facing, rows from posY
        // minus above to posY plus below. A negative below ends the rows above posY. Columns run
        // from the back end toward the front and rows run top down, and the first edge tile found
        // is returned. Example: facing 1 at x 100 with ahead 32 and behind 8 scans columns 5 to 8.
        final int front = ahead * this.facing;
        final int back = behind * this.facing;
        final int fromColumn = (this.posX - back) / 16;
        final int toColumn = (this.posX + front) / 16;
        final int fromRow = (this.posY - above) / 16;
        final int toRow = (this.posY + below) / 16;
        // When both ends share a column, only that column is scanned.
        if (fromColumn != toColumn) {
            if (fromColumn < toColumn) {
                for (int i = fromColumn; i <= toColumn; ++i) {
                    for (int j = fromRow; j <= toRow; ++j) {
                        final int tile = World.tileAt(i, j);
                        // Tile bits 0xA18 mark edges usable when facing left and 0x518 when facing
                        // right, and bits 0x18 are in both. With directional false, either kind
                        // matches. Java masks the shift count, so a tile of -1 tests bit 31, which
                        // neither mask contains.
                        if ((1 << tile & 0xA18) != 0 && (this.facing == -1 || !directional)) {
                            return i != -1 ? Actor.packPair(i, j) : -1;
                        }
                        if ((1 << tile & 0x518) != 0 && (this.facing == 1 || !directional)) {
                            return i != -1 ? Actor.packPair(i, j) : -1;
                        }
                    }
                }
            }
            else {
                for (int i = fromColumn; i >= toColumn; --i) {
                    for (int j = fromRow; j <= toRow; ++j) {
                        final int tile = World.tileAt(i, j);
                        if ((1 << tile & 0xA18) != 0 && (this.facing == -1 || !directional)) {
                            return i != -1 ? Actor.packPair(i, j) : -1;
                        }
                        if ((1 << tile & 0x518) != 0 && (this.facing == 1 || !directional)) {
                            return i != -1 ? Actor.packPair(i, j) : -1;
                        }
                    }
                }
            }
        }
        else {
            for (int j = fromRow; j <= toRow; ++j) {
                final int tile = World.tileAt(fromColumn, j);
                if ((1 << tile & 0xA18) != 0 && (this.facing == -1 || !directional)) {
                    return fromColumn != -1 ? Actor.packPair(fromColumn, j) : -1;
                }
                if ((1 << tile & 0x518) != 0 && (this.facing == 1 || !directional)) {
                    return fromColumn != -1 ? Actor.packPair(fromColumn, j) : -1;
                }
            }
        }
        return -1;
    }

    private int findLedge(final int n) {
        final int x = this.posX;
        // Scans the row just below getHeadRow along the facing from posX to posX plus n, returning
        // the first column with a wall face (0xA40 facing left, 0x580 facing right). A negative n
        // scans behind. If both ends fall in one column, nothing is scanned and -1 is returned.
        final int distance = n * this.facing;
        final int fromColumn = x / 16;
        final int toColumn = (x + distance) / 16;
        final int row = this.getHeadRow() + 1;
        if (fromColumn != toColumn) {
            if (fromColumn < toColumn) {
                for (int i = fromColumn; i <= toColumn; ++i) {
                    final int tile = World.tileAt(i, row);
                    if ((1 << tile & 0xA40) != 0 && this.facing == -1) {
                        return i;
                    }
                    if ((1 << tile & 0x580) != 0 && this.facing == 1) {
                        return i;
                    }
                }
            }
            else {
                for (int i = fromColumn; i >= toColumn; --i) {
                    final int tile = World.tileAt(i, row);
                    if ((1 << tile & 0xA40) != 0 && this.facing == -1) {
                        return i;
                    }
                    if ((1 << tile & 0x580) != 0 && this.facing == 1) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    private static boolean isPathBlocked(final int x, final int y, final int length, final int direction, final int mask) {
        // Checks one row, y/16, across the span from x to x plus length×direction in either order.
        // The Integer.MIN_VALUE mask used by planJump matches only tiles that shift to bit 31,
        // such as -1.
        final int distance = length * direction;
        int fromColumn = x / 16;
        int toColumn = (x + distance) / 16;
        final int row = y / 16;
        if (fromColumn > toColumn) {
            fromColumn = (x + distance) / 16;
            toColumn = x / 16;
        }
        for (int i = fromColumn; i <= toColumn; ++i) {
            if ((1 << World.tileAt(i, row) & mask) != 0) {
                return true;
            }
        }
        return false;
    }

    private boolean isFacingAway() {
        // True when the target column is behind the front edge's column: left of it when facing
        // right, right of it when facing left.
        final int column = this.getFrontX() / 16;
        return (Actor.lowHalf(this.targetIndex) < column && this.facing == 1) || (Actor.lowHalf(this.targetIndex) > column && this.facing == -1);
    }

    final void updateLogic() {
        // Per-tick order: hit box, this tick's input, mode work (setup or movement), flushPending,
        // the player's edge hint and clip, then maskActionFlags. Input has to be built before
        // updateMovement reads it.
        this.updateHitBox();
        this.inputBits = 0;
        switch (this.inputSource) {
            case 1: {
                // Held-direction mask that matches the facing, later combined with 0x4004 for
                // input 512. It follows Fighter.player's facing even when another keyboard fighter
                // runs this.
                int walkKeys = 8256;
                if (Fighter.player.facing == -1) {
                    walkKeys = 4112;
                }
                // During JumpPrepare (13), holding the 4112 mask with 16388 while facing right, or
                // 8256 with 16388 while facing left, skips all key input for the tick.
                if (this.currentAction == 13 && ((World.isHeld(4112) && World.isHeld(16388) && this.facing == 1) || (World.isHeld(8256) && World.isHeld(16388) && this.facing == -1))) {
                    break;
                }
                if (World.isHeld(4112)) {
                    this.addInput(32);
                }
                if (World.isHeld(8256)) {
                    this.addInput(2);
                }
                if (World.isHeld(4)) {
                    this.addInput(8388608);
                }
                if (World.isHeld(16384)) {
                    this.addInput(4194304);
                }
                if (World.isHeld(33024)) {
                    this.addInput(256);
                }
                if (World.isHeld(0x4004 | walkKeys)) {
                    this.addInput(512);
                }
                if (World.isHeld(16388)) {
                    this.addInput(33554432);
                }
                if (World.isHeld(128)) {
                    this.addInput(16);
                }
                if (World.isHeld(512)) {
                    this.addInput(1);
                }
                if (World.isHeld(2)) {
                    this.addInput(64);
                }
                if (World.isHeld(8)) {
                    this.addInput(4);
                }
                // Input 16384 marks both the press and the release of 65568, while 2129920 marks
                // only the press.
                if (World.wasPressed(65568) || World.wasReleased(65568)) {
                    this.addInput(16384);
                }
                if (World.wasPressed(65568)) {
                    this.addInput(2129920);
                }
                if (World.wasPressed(1)) {
                    this.addInput(65536);
                }
                if (World.wasPressed(1024)) {
                    this.addInput(16777216);
                }
                // Input 8208 shares bits with the 8240 mask that op 31 checks, so holding 49412 in
                // combat lets the player parry the opponent's strikes.
                if (Fighter.player.isInCombat() && World.isHeld(49412)) {
                    this.addInput(8208);
                }
                // Locks remove bits after every key has been read, so a fully locked fighter gets
                // no key input.
                this.inputBits &= ~this.lockFlags;
                break;
            }
            case 2: {
                this.ensureQueue();
                // The head mask is fed again on every tick until advanceQueue pops it, so one
                // entry can drive several transitions.
                if (this.hasQueuedActions()) {
                    this.addInput(this.actionQueue[this.queueHead]);
                    break;
                }
                // While the approach target is still ahead and no wall turn is pending, strikeMode
                // 0 feeds input 1 from Idle, Walking, Combat_Idle or Combat_Walk, and strikeMode 1
                // feeds input 2 in any action.
                if (this.approachX > 0 && this.approachX != this.posX && this.isAhead(this.approachX) && !this.isTurnPending()) {
                    if (this.strikeMode == 0 && (this.currentAction == 49 || this.currentAction == 55 || this.currentAction == 75 || this.currentAction == 79)) {
                        this.addInput(1);
                        break;
                    }
                    if (this.strikeMode == 1) {
                        this.addInput(2);
                    }
                    break;
                }
                // The approach ends once the target is behind, except during RunToTurn (28) or
                // IdleToTurn (50), where the fighter is already turning. It also ends when a wall
                // turn is pending.
                if ((this.approachX > 0 && !this.isAhead(this.approachX) && this.currentAction != 28 && this.currentAction != 50) || this.isTurnPending()) {
                    this.strikeMode = -1;
                    this.approachX = -1;
                }
                break;
            }
            case 3: {
                // Read before anything changes, so every roll below uses this tick's guardType.
                final int guard = this.guardType;
                this.inputBits = 0;
                // A dead fighter other than kind 3 queues World action 8 and gives up input, so
                // the AI no longer runs for it on later ticks. A kind 3 fighter in Dead (52) gets
                // up instead with Idle, spacing 3, 2 health and flag 0x1000000.
                if (this.isDead()) {
                    if (this.kind != 3) {
                        World.queueAction(this, -1, 8);
                        this.setInputSource(0);
                        break;
                    }
                    if (this.currentAction == 52) {
                        this.changeAction(49);
                        this.spacingState = 3;
                        this.health = 2;
                        this.flags |= 0x1000000;
                    }
                }
                final int groundY = Actor.alignY(this.posY);
                final int playerGroundY = Actor.alignY(Fighter.player.posY);
                final int playerColumn = World.columnOf(Fighter.player.posX);
                final int column = World.columnOf(this.posX);
                final int playerRow = World.rowOf(Fighter.player.posY);
                final int row = World.rowOf(this.posY);
                int spacing;
                // Spacing is judged only inside the player's World cell (same World.columnOf and
                // World.rowOf); anywhere else it is 0.
                if (column == playerColumn && playerRow == row) {
                    // A revived kind 3 fighter stays at 3 until the player is within 72 px on the
                    // same ground, and then gets 4.
                    if (this.kind == 3 && this.spacingState == 3) {
                        spacing = (Math.abs(this.posX - Fighter.player.posX) < 72 && playerGroundY == groundY) ? 4 : 3;
                    }
                    else {
                        final int step = this.facing;
                        int tileX = this.posX / 16;
                        int tileY = this.posY / 16;
                        // Walks along the facing while the tile is in 0xF1D, then tests the tile 6
                        // rows (96 px) lower. floorAhead is whether that tile is in the mask too.
                        for (int tile = World.tileAt(tileX, tileY); (1 << tile & 0xF1D) != 0; tile = World.tileAt(tileX += step, tileY)) {}
                        tileY += 6;
                        final boolean floorAhead = (1 << World.tileAt(tileX, tileY) & 0xF1D) != 0;
                        // Two clear-line results for the span to the player, with the last
                        // argument true and false.
                        final boolean clearLine = World.hasClearLine(this.posX / 16, Fighter.player.posX / 16, this.posY / 16, 4061, true);
                        final boolean clearLine2 = World.hasClearLine(this.posX / 16, Fighter.player.posX / 16, this.posY / 16, 4061, false);
                        // Player on lower ground within 96 px, or falling, while this fighter was
                        // already at 3 or more: 3 only with floorAhead and the true-flag clear
                        // line, otherwise 1.
                        if (this.spacingState >= 3 && ((playerGroundY > groundY && groundY + 96 >= playerGroundY) || Fighter.player.isFalling())) {
                            if (!floorAhead) {
                                spacing = 1;
                            }
                            else if (clearLine) {
                                spacing = 3;
                            }
                            else {
                                spacing = 1;
                            }
                        }
                        else if (playerGroundY == groundY) {
                            if ((this.spacingState == 3 || this.spacingState == 4) && this.isFalling()) {
                                spacing = 3;
                            }
                            else if (this.kind == 3) {
                                spacing = 4;
                            }
                            else if (this.isFacingTarget(Fighter.player) || Fighter.player.isLowered(1024) || this.spacingState >= 3) {
                                if (clearLine2) {
                                    spacing = 4;
                                }
                                else if (Fighter.player.isInCombat() && clearLine && floorAhead) {
                                    spacing = 4;
                                }
                                else {
                                    spacing = 1;
                                }
                            }
                            else {
                                spacing = 1;
                            }
                        }
                        else if (playerGroundY != groundY && Fighter.player.isLowered(1024)) {
                            spacing = 2;
                        }
                        else {
                            spacing = 1;
                        }
                    }
                }
                else {
                    spacing = 0;
                }
                this.spacingState = spacing;
                // Flag 0x10000, set when a kind 1 fighter lands, lifts spacing 1 to 2 once and is
                // then cleared.
                if ((this.flags & 0x10000) != 0) {
                    if (this.spacingState > 0 && this.spacingState <= 1) {
                        this.spacingState = 2;
                    }
                    this.flags &= ~0x10000;
                }
                if (this.spacingState > 0) {
                    // An Actor.kind 33 fighter activates its extra-2 slot once, on first reaching
                    // spacing 4. Flag 0x20000000 keeps this to once, and the rest of the AI is
                    // skipped when a slot is found.
                    if (super.kind == 33 && this.spacingState == 4 && (this.flags & 0x20000000) == 0) {
                        this.flags |= 0x20000000;
                        short extra;
                        int slot;
                        if ((extra = this.getExtra(2)) != -1 && (slot = World.findActorSlot(extra)) != -1) {
                            World.setSlotActive(slot, true);
                            break;
                        }
                    }
                    // Any AI fighter with positive spacing takes the opponent slot, so with
                    // several of them the last one updated this tick holds it.
                    if (Fighter.opponent == null) {
                        Fighter.opponent = this;
                    }
                    else if (this.spacingState >= 1) {
                        Fighter.opponent = this;
                    }
                    // Facing away while engaged (out of combat, or at spacing 2): from Idle, input
                    // 16 is fed and Combat_Idle is queued. At spacing 4, a player out of combat
                    // gets flag 65536, which its mode 0 update uses to draw.
                    if (!this.isFacingTarget(Fighter.player) && this.spacingState > 1 && (!this.isInCombat() || this.spacingState == 2) && this.kind != 3) {
                        this.tryTransition(4);
                        if (!Fighter.player.isInCombat() && this.spacingState == 4) {
                            Fighter.player.addFlag(65536);
                        }
                        break;
                    }
                    // Spacing 0 or 1 while in combat leads back toward Idle: kind 3 waits out
                    // idleTimer, and others feed the sheath input 65536 from Combat_Idle.
                    if (this.spacingState <= 1) {
                        if (this.isInCombat()) {
                            if (this.kind == 3) {
                                // From -1 the timer is set to 120 and counted down once per tick.
                                // The sheath (77) fires on the tick it reads 0, 121 ticks after
                                // arming, and the timer then rests at -1 so it can re-arm.
                                if (this.idleTimer < 0) {
                                    this.idleTimer = 120;
                                }
                                else if (this.idleTimer == 0) {
                                    this.changeAction(77);
                                }
                                this.idleTimer--;
                            }
                            else {
                                this.tryTransition(3);
                            }
                        }
                    }
                    else if (this.spacingState == 4) {
                        if (!this.isInCombat() && !this.isFalling()) {
                            if (this.kind == 3) {
                                World.shakeScreen(1);
                            }
                            if (this.isFacingTarget(Fighter.player)) {
                                Fighter.player.addFlag(65536);
                                this.tryTransition(2);
                                break;
                            }
                            if (this.kind == 3) {
                                Fighter.player.addFlag(65536);
                                this.turnAround(74);
                                break;
                            }
                        }
                        else if (!this.isFacingTarget(Fighter.player)) {
                            this.setQueuedAction(75);
                            this.turnAround(50);
                            break;
                        }
                    }
                    // From here on spacing is 2 to 4, and dice decide parries, counters and
                    // attacks. roll comes from World.randomInt(255), and each rollChance succeeds
                    // when roll is at most the guardStats value.
                    if (this.spacingState > 1) {
                        final boolean inReach = this.canStrike();
                        final int roll = World.randomInt(255);
                        if (this.cooldown > 0) {
                            this.cooldown--;
                        }
                        if (!this.pendingAttack) {
                            // Flag 262144 is set by the other fighter's beginAttack. On that
                            // warning, a roll on column 5 (column 6 during cooldown) in
                            // Combat_Idle or Combat_Walk sets pendingAttack, which op 31 turns
                            // into a block.
                            if (this.consumeFlag(262144)) {
                                this.pendingAttack = false;
                                if (this.rollChance(guard, this.cooldown == 0 ? 5 : 6, roll) && this.spacingState != 0 && (this.currentAction == 75 || this.currentAction == 79)) {
                                    this.pendingAttack = true;
                                    this.cooldown = 36;
                                    break;
                                }
                            }
                            // A landed strike (flag 131072) in reach plays Combat_Hurt and drops
                            // any warning.
                            if (this.consumeFlag(131072) && inReach) {
                                this.consumeFlag(262144);
                                this.changeAction(76);
                                break;
                            }
                            this.consumeFlag(262144);
                            // Decisions below are taken only from Combat_Idle. Elsewhere timer is
                            // held at 0, so the first tick back in Combat_Idle acts at once unless
                            // op 35 set a delay on the way in.
                            if (this.currentAction != 75) {
                                this.timer = 0;
                                break;
                            }
                            // Phase 1 (a won parry roll) and phase 3 (a special hit) attack at
                            // once through input 16384.
                            if (this.actionPhase == 1) {
                                this.tryTransition(1);
                                break;
                            }
                            if (this.actionPhase == 3) {
                                this.tryTransition(1);
                                break;
                            }
                            this.timer--;
                            if (this.timer <= 0) {
                                // timer is reset to 2 after each decision, so without interruption
                                // a decision is taken every second tick.
                                this.timer = 2;
                                if (this.spacingState == 3) {
                                    if (this.kind != 3) {
                                        this.tryTransition(5);
                                    }
                                    break;
                                }
                                // Out of reach on the same ground, a runner may charge (column 3,
                                // phase 2) and others step in on column 1 with input 3. Out of
                                // reach on different ground falls through to the spacing 4 roll.
                                if (!inReach) {
                                    if (Actor.alignY(this.posY) == Actor.alignY(Fighter.player.posY)) {
                                        if (this.isRunner() && this.rollChance(guard, 3, roll)) {
                                            this.actionPhase = 2;
                                            this.tryTransition(0);
                                            break;
                                        }
                                        if (this.rollChance(guard, 1, roll)) {
                                            this.tryTransition(5);
                                        }
                                        break;
                                    }
                                }
                                // At spacing 4, column 4 starts a normal attack in phase 0.
                                if (this.spacingState == 4 && this.rollChance(guard, 4, roll)) {
                                    this.actionPhase = 0;
                                    this.tryTransition(0);
                                }
                            }
                        }
                    }
                    break;
                }
                // Spacing 0: sheathe if still in combat.
                if (this.isInCombat()) {
                    this.tryTransition(3);
                }
                break;
            }
            default:
                break;
        }
        // Mode 0 is the player, mode 3 an AI fighter, and mode 4 an AI fighter that uses kind 0
        // animations.
        switch (this.mode) {
            case 0: {
                // Setup on state 0 makes this fighter the player, adds a kind 18 part showing
                // animation 3, and starts Idle with no input source. Its size comes from the root
                // animation's frame box.
                if (this.state == 0) {
                    Fighter.player = this;
                    this.kind = 0;
                    World.facing = this.facing = this.getExtra(0);
                    this.updateMirror();
                    final Sprite part = this.addPart();
                    part.kind = 18;
                    part.addFlag(19);
                    part.anim = World.getAnimation(3);
                    this.hideEffect();
                    this.showEffect(this.posX, this.posY - 50, 1);
                    this.setInputSource(0);
                    this.changeAction(49);
                    this.setState(4);
                    World.getSpriteBox(this.rootPart.anim, -1);
                    this.setSize(World.frameBox[2], World.frameBox[3]);
                    break;
                }
                // Flag 0x8 resets held-key state on each tick.
                if ((this.flags & 0x8) != 0) {
                    World.resetHold();
                }
                final Actor light = World.findActor(this, 17);
                // 1000 stands for no light: it makes the radius formula give 0 and selects the
                // default light.
                final int dx = (light != null) ? (light.posX - this.posX) : 1000;
                final int dy = (light != null) ? (light.posY - this.posY) : 1000;
                // The light radius is 64 minus half the distance to the Actor.kind 17 actor, and the
                // shadow offset is a quarter of that distance away from it. Example: dx 40 and dy
                // 30 give a distance of 50, a radius of 39 and offsets of -10 and -7. With no
                // light, or one 128 or more away, radius 43 and offset 7,7 are used.
                Fighter.viewRadius = Math.max(64 - (int)Math.sqrt(dx * dx + dy * dy) / 2, 0);
                Fighter.viewOffsetX = -dx / 4;
                Fighter.viewOffsetY = -dy / 4;
                if (Fighter.viewRadius == 0) {
                    Fighter.viewRadius = 43;
                    Fighter.viewOffsetX = 7;
                    Fighter.viewOffsetY = 7;
                }
                // Flag 0x2000 draws a copy of the box shifted by the shadow offset.
                if ((this.flags & 0x2000) != 0) {
                    final short[] box = this.renderBox != null ? this.renderBox : this.box;
                    Actor.setBox(Actor.scratchBox, box[0] + Fighter.viewOffsetX, box[1] + Fighter.viewOffsetY, box[2] + Fighter.viewOffsetX, box[3] + Fighter.viewOffsetY);
                    World.drawBox(Actor.scratchBox);
                }
                if (this.timer > 0 && !World.isPaused()) {
                    this.timer--;
                }
                // Automatic draw and sheathe for the key-driven player while World stat 0 is
                // nonzero.
                if (!this.isDead() && this.inputSource == 1) {
                    checkCombat: {
                        if (World.getStat(0) != 0) {
                            // Draws when warned (flag 65536), the action lacks flag 0x100, and the
                            // opponent at spacing 4 is faced within 144 px. All keys lock, and
                            // input 32768 is fed, the same input the AI uses to draw.
                            if (!this.isInCombat() && this.hasFlag(65536) && (this.animFlags & 0x100) == 0 && Fighter.opponent != null && this.isFacingTarget(Fighter.opponent) && Fighter.opponent.spacingState == 4 && Math.abs(Fighter.opponent.posX - this.posX) < 144) {
                                this.addLock(Integer.MAX_VALUE);
                                this.inputBits = 0;
                                this.addInput(32768);
                                World.playSfx(9);
                            }
                            else if (this.isInCombat()) {
                                if (this.isFullyLocked() && !this.isScripted()) {
                                    this.clearLock(Integer.MAX_VALUE);
                                }
                                this.consumeFlag(65536);
                                if (Fighter.opponent != null && !Fighter.opponent.isDead() && Fighter.opponent.spacingState >= 1) {
                                    if (Actor.alignY(this.posY) >= Actor.alignY(Fighter.opponent.posY)) {
                                        break checkCombat;
                                    }
                                }
                                if (!this.isScripted()) {
                                    this.turnDirection = 99;
                                    this.addLock(Integer.MAX_VALUE);
                                    this.addInput(65536);
                                }
                            }
                        }
                    }
                    // Hurt (flag 131072) plays Combat_Hurt, turning first if needed. Against a
                    // ready finisher the hurt also slides back 84 px over the animation: facing 1
                    // with a duration of 40 gives (-84 << 8) / 40 = -537 per tick.
                    if (this.consumeFlag(131072)) {
                        this.consumeFlag(262144);
                        if (!this.isFacingTarget(Fighter.opponent)) {
                            this.turnAround(76);
                        }
                        else {
                            this.changeAction(76);
                        }
                        if (Fighter.opponent.isFinisherReady()) {
                            this.animFlags |= 0x80;
                            this.setVelocityX((84 * -this.facing << 8) / this.getAnimFrames(76));
                        }
                    }
                }
                // With no input source the player neither moves nor advances actions.
                if (this.inputSource != 0) {
                    this.updateMovement();
                }
                // Once the drawn action carries flag 0x100 outside combat, the draw lock is
                // released.
                if (!this.isInCombat() && this.hasFlag(65536) && (this.animFlags & 0x100) != 0 && !this.isScripted()) {
                    this.clearLock(Integer.MAX_VALUE);
                }
                break;
            }
            case 3: {
                // The kind defaults to 1 with the level's start health. Actor.kind 33 becomes kind 2
                // with 6 health, and Actor.kind 36 becomes kind 3 with 2 health. guardType is read
                // from extra 1 and indexes guardStats.
                if (this.state == 0) {
                    this.kind = 1;
                    this.maxHealth = this.health = World.startHealth[World.level];
                    if (super.kind == 33) {
                        this.kind = 2;
                        this.health = 6;
                        this.maxHealth = 6;
                    }
                    else if (super.kind == 36) {
                        this.kind = 3;
                        this.health = 2;
                        this.maxHealth = 2;
                        this.idleTimer = -1;
                    }
                    this.facing = this.getExtra(0);
                    this.guardType = this.getExtra(1);
                    this.updateMirror();
                    this.changeAction(49);
                    this.setState(4);
                    this.setInputSource(3);
                    break;
                }
                // In teardown (state 1), a mode 3 fighter holding the opponent slot releases it.
                if (this.state == 1 && Fighter.opponent == this) {
                    Fighter.opponent = null;
                }
                this.updateMovement();
                break;
            }
            // Mode 4 uses the kind 0 animations under AI control, with 4 health.
            case 4: {
                if (this.state == 0) {
                    this.kind = 0;
                    this.facing = this.getExtra(0);
                    this.guardType = this.getExtra(1);
                    this.updateMirror();
                    this.changeAction(49);
                    this.setState(4);
                    this.setInputSource(3);
                    this.health = 4;
                    this.maxHealth = 4;
                    break;
                }
                this.updateMovement();
                break;
            }
            default:
                break;
        }
        this.flushPending();
        // Edge hint for the player: the last seekTarget tile gets effect 0 or 1, or 2 or 3 when
        // World.sideFlags is set for the level, chosen by action flags 0x40000 and 0x80000. It is
        // skipped when actor flag 0x40000 is set or the tile is not in 0x518.
        if (this.mode == 0) {
            final int tile = this.lastTarget;
            final int currentFlags = this.animFlags;
            if (this == Fighter.player) {
                this.hideEffect();
                if (tile != -1 && (this.flags & 0x40000) == 0) {
                    int effect = -1;
                    if ((currentFlags & 0x40000) != 0) {
                        effect = (World.sideFlags[World.level] == 0) ? 0 : 2;
                    }
                    if ((currentFlags & 0x80000) != 0) {
                        effect = (World.sideFlags[World.level] == 0) ? 1 : 3;
                    }
                    if (effect != -1) {
                        final int tileX = Actor.lowHalf(tile);
                        final int tileY = Actor.highHalf(tile);
                        if ((1 << World.tileAt(tileX, tileY) & 0x518) != 0) {
                            this.showEffect(tileX << 4, tileY << 4, effect);
                        }
                    }
                }
            }
            // computeClip with mask 135 clips the root sprite each tick; draw sets a separate clip
            // for the shadow.
            final short[] clip = this.computeClip(0, 0, 135);
            this.rootPart.setFlags(64, 112);
            this.rootPart.setBox(clip[0], clip[1], clip[2], clip[3]);
        }
        this.maskActionFlags();
    }

    final void draw() {
        // Nothing is drawn while drawDelay is positive or flag 0x4 is clear.
        if (this.drawDelay <= 0 && (this.flags & 0x4) != 0) {
            if (this.rootPart.anim == null) {
                return;
            }
            if ((this.flags & 0x2000) != 0) {
                World.drawBox((super.renderBox != null) ? super.renderBox : super.box);
            }
            int x = this.posX;
            int y = this.posY;
            // World to screen: the view point maps to (120, 144), plus 16 px on y. Example: posX
            // 500 with view x 450 draws at x 170. Flag 0x400 means the position is already in
            // screen space.
            if ((this.flags & 0x400) == 0) {
                final int scrollX = World.getViewX();
                final int scrollY = World.getViewY();
                x -= scrollX - 120;
                y = y - (scrollY - 144) + 16;
            }
            // Attribute 6 sets the palette when it is not negative, and the player uses palette 2
            // while World stat 0 is 0.
            final int palette = this.readAttr(6);
            if (palette >= 0) {
                this.rootPart.setPalette(palette);
            }
            if (this == Fighter.player && World.getStat(0) == 0) {
                Fighter.player.rootPart.setPalette(2);
            }
            boolean drawn = false;
            if (super.kind == 0) {
                // Flag 0x80000000 draws three white rectangles behind the sprite, each inset 5 px
                // more on both sides and shifted down.
                if ((this.flags & 0x80000000) != 0) {
                    GameCore.fillRect(GameCore.screenGraphics, x - 30, y - 80 + 5, 60, 80, 16777215, 51);
                    GameCore.fillRect(GameCore.screenGraphics, x - 30 + 5, y - 80 + 2 + 5, 50, 80, 16777215, 51);
                    GameCore.fillRect(GameCore.screenGraphics, x - 30 + 10, y - 80 + 4 + 5, 40, 80, 16777215, 51);
                }
                // Actor.kind 0 is lit by viewRadius and gets a shadow at the light offset. The shadow
                // is cut 20 px above the ground when a tile sits just under it. With a HUD index
                // set, a raw copy replaces the normal draw.
                World.applyLight(this.rootPart, Fighter.viewRadius);
                this.rootPart.applyClip(GameCore.screenGraphics);
                final short[] clip = this.computeClip(Fighter.viewOffsetX, Fighter.viewOffsetY, 3999);
                if (scanRow(super.box[0] + Fighter.viewOffsetX, super.box[2] + Fighter.viewOffsetX, super.box[3] + Fighter.viewOffsetY + 1, 3869) != -1) {
                    clip[3] = (short)(Actor.alignY(this.posY) - 20 - clip[1]);
                }
                Sprite.setClipFromBox(GameCore.screenGraphics, clip);
                World.drawSprite(GameCore.screenGraphics, x + Fighter.viewOffsetX, y + Fighter.viewOffsetY);
                if (World.hudIndex != -1) {
                    this.rootPart.applyClip(GameCore.screenGraphics);
                    World.drawRawSprite(GameCore.screenGraphics, x, y);
                    drawn = true;
                }
            }
            // Fighters of other kinds, and kind 0 fighters without a HUD index, get the ordinary
            // paint.
            if (!drawn) {
                if ((this.flags & 0x80000000) != 0) {
                    GameCore.fillRect(GameCore.screenGraphics, x - 30, y - 80 + 5, 60, 80, 16777215, 51);
                    GameCore.fillRect(GameCore.screenGraphics, x - 30 + 5, y - 80 + 2 + 5, 50, 80, 16777215, 51);
                    GameCore.fillRect(GameCore.screenGraphics, x - 30 + 10, y - 80 + 4 + 5, 40, 80, 16777215, 51);
                }
                this.rootPart.paint(GameCore.screenGraphics, x, y, false);
            }
        }
    }

    // Computes the visible clip rectangle around the fighter, shrunk by nearby walls and ceilings.
    private short[] computeClip(final int offsetX, final int offsetY, final int mask) {
        // topHit scans the row 104 px above the ground across the box. sideHit scans at mid-height
        // from posX to the render box's right edge for tile bit 128.
        final int topHit = scanRow(super.box[0] + offsetX, super.box[2] + offsetX, Actor.alignY(this.posY) - 96 - 8 + offsetY, mask);
        World.getFrameBox(this.rootPart.anim, this.rootPart.seq, this.rootPart.frame);
        final int sideHit = scanRow(this.posX + offsetX, this.renderBox[2] + offsetX, this.box[1] + (this.box[3] - this.box[1] >> 1) + offsetY, 128);
        // The clip starts as the 240×288 view around the camera.
        int top = GameCore.cameraY - 144;
        int bottom = top + 288;
        final int left = GameCore.cameraX - 120;
        int right = left + 240;
        final int groundY = Actor.alignY(this.posY) - 16;
        // A standing fighter (posY equal to ground minus 16) without flag 0x20000000 is cut at its
        // frame's bottom, kept between the ground line and the view bottom.
        if (this.posY == groundY && !this.hasAnimFlag(536870912)) {
            World.getFrameBox(this.rootPart.anim, this.rootPart.seq, this.rootPart.frame);
            int extent;
            if ((extent = World.frameBox[1] + World.frameBox[3]) < 0) {
                extent = 0;
            }
            if ((bottom = this.posY + extent) < groundY) {
                bottom = groundY;
            }
            if (bottom > 288 + (GameCore.cameraY - 144)) {
                bottom = 288 + (GameCore.cameraY - 144);
            }
        }
        // A ceiling moves the top down to 96 px above the ground, unless a wall was hit and the
        // tile above the right edge at that height has bit 0x80.
        if (topHit != -1) {
            boolean raise = false;
            final int headY = Actor.alignY(this.posY) - 96;
            if (sideHit == -1) {
                raise = true;
            }
            else if ((1 << World.tileAt(super.box[2] / 16, (headY - 8) / 16) & 0x80) == 0) {
                raise = true;
            }
            if (raise) {
                top = headY;
            }
        }
        // A wall cuts the right side at the left pixel of its column.
        if (sideHit != -1) {
            right = Actor.lowHalf(sideHit) << 4;
        }
        // Animations 36 and 86 clip to the first Actor.kind 35 actor instead.
        if (this.rootPart.seq == 36 || this.rootPart.seq == 86) {
            for (int i = 0; i < World.actorCount; ++i) {
                if (World.actors[i].kind == 35) {
                    top = World.actors[i].box[1];
                    right = World.actors[i].box[2];
                    break;
                }
            }
        }
        // The result is Actor.scratchBox, which is shared and overwritten by the next setBox on
        // it, so callers use it at once.
        Actor.setBox(Actor.scratchBox, left, top, right - left, bottom - top);
        return Actor.scratchBox;
    }

    private boolean tryTransition(final int n) {
        // Each case feeds an input only from the one action it expects and reports whether it
        // fired; callers here ignore the result.
        boolean fired = false;
        switch (n) {
            case 0: {
                // Cases 0 and 1 both feed 16384 from Combat_Idle; callers set actionPhase first to
                // choose the attack.
                if (this.currentAction == 75) {
                    this.addInput(16384);
                    fired = true;
                }
                break;
            }
            case 1: {
                if (this.currentAction == 75) {
                    this.addInput(16384);
                    fired = true;
                }
                break;
            }
            // Case 2 feeds 32768 from Idle (draw). Case 3 feeds 65536 from Combat_Idle and queues
            // Idle. Case 4 feeds 16 from Idle and queues Combat_Idle. Case 5 feeds 3 from
            // Combat_Idle.
            case 2: {
                if (this.currentAction == 49) {
                    this.addInput(32768);
                    fired = true;
                }
                break;
            }
            case 3: {
                if (this.currentAction == 75) {
                    this.addInput(65536);
                    this.setQueuedAction(49);
                    fired = true;
                }
                break;
            }
            case 4: {
                if (this.currentAction == 49) {
                    this.addInput(16);
                    this.setQueuedAction(75);
                    fired = true;
                }
                break;
            }
            case 5: {
                if (this.currentAction == 75) {
                    this.addInput(3);
                    fired = true;
                }
                break;
            }
            default:
                break;
        }
        return fired;
    }

    final boolean isInCombat() {
        // Actions 56 to 81 except Combat_SheathWeapon (77); 81 is the pseudo action that
        // changeAction resolves.
        return this.currentAction >= 56 && this.currentAction <= 81 && this.currentAction != 77;
    }

    public boolean isFalling() {
        // StartFall (53) or Falling (54).
        return this.currentAction == 53 || this.currentAction == 54;
    }

    private boolean rollChance(final int guard, final int column, final int roll) {
        // Example: with guardType 0, column 5 is 100, so a roll of 100 or less succeeds.
        return roll <= Fighter.guardStats[guard][column];
    }

    private boolean canStrike() {
        // AI reach: in phase 3, or phase 2 for kind 2, only the ground must match. Otherwise the
        // player must also be within guardStats column 0 (72 px).
        if (this != Fighter.player) {
            if ((this.kind == 2 && this.actionPhase == 2) || this.actionPhase == 3) {
                return this.isInRange(Fighter.player);
            }
            final short reach = Fighter.guardStats[this.guardType][0];
            if (Math.abs(Fighter.player.posX - this.posX) <= reach) {
                if (Actor.alignY(Fighter.player.posY) == Actor.alignY(this.posY)) {
                    return true;
                }
            }
            return false;
        }
        // Player reach: a living opponent that the player faces, within 72 px, on the same ground.
        if (Fighter.opponent != null && !Fighter.opponent.isDead() && this.isFacingTarget(Fighter.opponent)) {
            return Math.abs(this.posX - Fighter.opponent.posX) <= 72 && this.isInRange(Fighter.opponent);
        }
        return false;
    }

    private boolean isFacingTarget(final Actor actor) {
        // An equal x counts as facing only when facing right.
        return (this.facing == 1 && this.posX <= actor.posX) || (this.facing == -1 && this.posX > actor.posX);
    }

    private boolean isInRange(final Fighter fighter) {
        // Compares only the ground row after alignY; horizontal distance is not checked.
        return Actor.alignY(fighter.posY) == Actor.alignY(this.posY);
    }

    private boolean isAhead(final int n) {
        // Strictly ahead, so an x equal to posX is not ahead.
        return (this.facing == 1 && this.posX < n) || (this.facing == -1 && this.posX > n);
    }

    private boolean isRunner() {
        return this.kind == 2;
    }

    private boolean isSpecialReady() {
        return this.kind == 2 && this.guardType == 9;
    }

    private boolean isFinisherReady() {
        return this.kind == 2 && this.attackStyle == 2;
    }

    public final void handleTrigger(final int x, final int mode, final int leftCommand, final int rightCommand) {
        // Mode 0 clears World stat 5. It then turns toward x (IdleToTurn) and queues leftCommand
        // when x is behind, or queues rightCommand otherwise. Other modes choose by facing alone.
        if (mode == 0) {
            World.setStat(5, 0);
            if ((this.posX < x && this.facing == -1) || (this.posX > x && this.facing == 1)) {
                World.queueCommand(this, leftCommand);
                this.turnAround(50);
                return;
            }
            World.queueCommand(this, rightCommand);
            return;
        }
        if (this.facing == -1) {
            World.queueCommand(this, leftCommand);
            return;
        }
        World.queueCommand(this, rightCommand);
    }

    private void hideEffect() {
        // Flag 16777216 hides a part, and showEffect clears it again.
        this.parts[1].addFlag(16777216);
    }

    private void showEffect(final int x, final int y, final int anim) {
        final Sprite effect = this.parts[1];
        effect.clearFlags(16777216);
        effect.setSeq(anim);
        effect.setPos(x, y);
        // When the fighter has a render box, the effect is clipped to it.
        if (super.renderBox != null) {
            effect.setFlags(64, 112);
            effect.setBox(super.renderBox[0], super.renderBox[1], super.renderBox[2] - super.renderBox[0], super.renderBox[3] - super.renderBox[1]);
        }
    }

    private boolean tryPickup() {
        // Actor flag 4 turns the request into PrePickup (22). Ops 21 and 32 try this before
        // climbing or jumping.
        if (this.hasFlag(4)) {
            this.changeAction(22);
            return true;
        }
        return false;
    }

    private boolean chooseJump() {
        // Every branch enters JumpPrepare (13), and subState picks the later plan in op 11: 1 a
        // grab jump, 4 a jump over a blocked path. An edge just ahead or very near, or an
        // actor-backed tile in the head row within 64 px on either side, picks 1.
        if (this.seekTarget(32, 8, 96, -1, true) != -1) {
            return this.setSubStateAndAction(1, 13);
        }
        if (this.seekTarget(16, 24, 96, -96, false) != -1) {
            return this.setSubStateAndAction(1, 13);
        }
        final int fromColumn = (this.posX - 64) / 16;
        final int toColumn = (this.posX + 64) / 16;
        final int headRow = this.getHeadRow();
        boolean occupied = false;
        for (int i = fromColumn; i <= toColumn; ++i) {
            final int value = World.tileValueAt(i, headRow);
            // A tile value with bit 0 set, other than 255, refers to an actor slot, which
            // tryInteract reads the same way.
            if ((value & 0x1) != 0 && value != 255) {
                occupied = true;
                break;
            }
        }
        if (occupied) {
            return this.setSubStateAndAction(1, 13);
        }
        final int ledge;
        // Plan 4 is chosen when a blocking edge lies within 112 px ahead, or when the 32 px beyond
        // 144 px ahead are blocked.
        if (((ledge = this.seekTarget(112, 0, 96, -96, true)) != -1 && Actor.isBlockingTile(ledge)) || isPathBlocked(this.posX + this.facing * 144, this.posY, 32, this.facing, 3869)) {
            return this.setSubStateAndAction(4, 13);
        }
        return this.setSubStateAndAction(1, 13);
    }

    private boolean tryInteract(final int n) {
        // For an actor-backed edge, a mode 5 actor must be active, and a mode 16 actor with flags
        // 0x6 or any mode 8 actor refuses. Plain tiles go on to tryAction.
        final int value = World.tileValueAt(Actor.lowHalf(this.targetIndex), Actor.highHalf(this.targetIndex));
        if ((value & 0x1) != 0 && value != 255) {
            final Actor actor = World.findActorBySlot(Actor.slotValue(value, 1));
            if (actor.mode == 5) {
                if (actor.isActive()) {
                    return this.changeAction(n);
                }
                return false;
            }
            if (actor.mode == 16 && (actor.flags & 0x6) != 0) {
                return false;
            }
            if (actor.mode == 8) {
                return false;
            }
        }
        return this.tryAction(n);
    }

    private boolean isTurnPending() {
        // Actions with flag 0x1000 move backward, so for them the wall counts when it lies behind.
        // Example: facing 1, turnDirection 1 is pending in a forward action and turnDirection -1
        // in a backward one.
        if (this.hasAnimFlag(4096)) {
            return this.turnDirection == -this.facing;
        }
        return this.turnDirection == this.facing;
    }

    final void updateTurnFlag() {
        // Checks the front edge column at the box's top row. A wall there records the current
        // facing, otherwise 99.
        final int column = this.getFrontX() / 16;
        final int row = super.box[1] / 16;
        this.turnDirection = 99;
        if (this.isWallAt(column, row, false)) {
            this.turnDirection = this.facing;
        }
    }

    private boolean isWallAt(final int column, final int row, final boolean backwards) {
        // Uses the same wall-face masks as findLedge; backwards tests the face for the opposite
        // direction.
        final int tile = World.tileAt(column, row);
        final int direction = backwards ? -this.facing : this.facing;
        return ((1 << tile & 0xA40) != 0 && direction == -1) || ((1 << tile & 0x580) != 0 && direction == 1);
    }

    private boolean hasTarget() {
        return this.target != null;
    }

    final void turnAround(final int n) {
        this.stepTicks = 0;
        // Facing flips unless the new action has flag 0x200000, which op 4 can flip later. Passing
        // 83 flips without changing the action.
        if ((n != 83 && (Fighter.animFlagsTable[n] & 0x200000) == 0) || n == 83) {
            this.facing = -this.facing;
            this.updateMirror();
            if (this == World.player) {
                World.facing = this.facing;
            }
        }
        if (n != 83) {
            this.changeAction(n);
        }
    }

    private boolean checkUnbalanced() {
        // Only for the player, and not when already Unbalanced (21). Standing on a 0x518 tile
        // facing left or a 0xA18 tile facing right switches to 21.
        if (this == Fighter.player && this.currentAction != 21) {
            final int tile = World.tileAt(this.posX / 16, this.posY / 16);
            if (((1 << tile & 0x518) != 0 && this.facing == -1) || ((1 << tile & 0xA18) != 0 && this.facing == 1)) {
                return this.changeAction(21);
            }
            return false;
        }
        return false;
    }

    private boolean tryAction(final int n) {
        // Facing right at a blocking edge, actions 2 and 1 use sequences 19 and 18 instead of
        // their table entries.
        if (this.facing == 1 && Actor.isBlockingTile(this.targetIndex)) {
            if (n == 2) {
                this.pendingFrame = 19;
            }
            else if (n == 1) {
                this.pendingFrame = 18;
            }
        }
        return this.changeAction(n);
    }

    private void setQueuedAction(final int n) {
        // JumpwallToGrab (47) needs a target, so it is not queued without one.
        if (n == 47 && this.targetIndex == -1) {
            return;
        }
        this.queuedAction = n;
    }

    private boolean jumpToTarget(final int action, final int followUp, final int offsetY, final boolean backwards) {
        // Velocities are set so that the chosen box edge reaches the target column's inset point
        // and the body reaches row×16 + 79 over the action's full duration. Example: column 10
        // facing 1, forward: destX is 164, and a front edge at 150 with a duration of 20 gives (14
        // << 8) / 20 = 179 per tick.
        if (this.targetIndex != -1) {
            this.previousTarget = this.targetIndex;
            final int column = Actor.lowHalf(this.targetIndex);
            final int edgeX;
            final int inset;
            // The inset is 12 or 4 px into the column, depending on which box edge leads and the
            // facing.
            if (backwards) {
                edgeX = this.getBackX();
                inset = (this.facing == 1) ? 12 : 4;
            }
            else {
                edgeX = this.getFrontX();
                inset = (this.facing == -1) ? 12 : 4;
            }
            final int destX = (column << 4) + inset;
            final int destY = (Actor.highHalf(this.targetIndex) << 4) + 8 + 71;
            this.setVelocityX((destX - edgeX << 8) / this.getAnimFrames(action));
            final int stepY = (destY - this.posY << 8) / this.getAnimFrames(action);
            this.velocityY = stepY * 24 / 24;
            // The follow-up is queued before the action change so that the action's finish command
            // can run it.
            this.setQueuedAction(followUp);
            return this.changeAction(action);
        }
        return false;
    }

    private boolean planJump() {
        // Targets an edge up to 112 px ahead, and drops it when a wall face lies in front of it.
        this.targetIndex = -1;
        this.targetIndex = this.lastTarget = this.seekTarget(112, 0, 96, -96, true);
        if (this.targetIndex != -1 && this.findLedge(Math.abs((Actor.lowHalf(this.targetIndex) << 4) - this.posX) - 16) != -1) {
            this.targetIndex = -1;
        }
        if (this.targetIndex == -1) {
            this.velocityX = 0;
            this.velocityY = 0;
            // With no edge, a wall face within 96 px that can be reached (open floor before it, or
            // a matching tile above) is approached through approachTile. Otherwise the fighter
            // jumps: LongJump (14) from plans 0 to 3, or ShortJump (20) landing into Land for
            // plans 4 and 5.
            if (this.subState != 4 && this.subState != 5) {
                final int ledge = this.findLedge(96);
                if (ledge != -1 && (!isPathBlocked((ledge << 4) + 96 * -this.facing, this.posY, 64, -this.facing, Integer.MIN_VALUE) || isPathBlocked(ledge - this.facing << 4, this.posY - 96, 96, -this.facing, (this.facing == -1) ? 1304 : 2584))) {
                    return this.approachTile(ledge);
                }
                this.subState = -1;
                return this.changeAction(14);
            }
            final int ledge = this.findLedge(96);
            if (ledge != -1 && (!isPathBlocked((ledge << 4) + 96 * -this.facing, this.posY, 64, -this.facing, Integer.MIN_VALUE) || isPathBlocked(ledge - this.facing << 4, this.posY - 96, 96, -this.facing, (this.facing == -1) ? 1304 : 2584))) {
                return this.approachTile(ledge);
            }
            this.subState = -1;
            this.nextAction = 32;
            return this.changeAction(20);
        }
        // A blocking edge more than 48 px away is first approached with RunToStepwall (48),
        // setting subState 5 so that the next plan jumps. When close enough, Jumpwall (45) carries
        // the front edge to the tile with JumpwallToGrab queued.
        if (Actor.isBlockingTile(this.targetIndex)) {
            final int tileX = Actor.lowHalf(this.targetIndex) << 4;
            final int frontX = this.getFrontX();
            if (Math.abs(tileX - frontX) > 48 && this.subState != 5) {
                this.subState = 5;
                return this.changeAction(48);
            }
            this.subState = -1;
            final int inset = (this.facing == -1) ? 16 : 0;
            this.setVelocityX((tileX + inset - frontX << 8) / this.getAnimFrames(45));
            this.setQueuedAction(47);
            this.subState = -1;
            return this.changeAction(45);
        }
        // A reachable plain edge is jumped to with RunToLedge (18) and then LedgeToSwing (37);
        // plan 4 jumps short instead.
        if (this.subState != 4) {
            return this.jumpToTarget(18, 37, -71, false);
        }
        this.subState = -1;
        this.nextAction = 32;
        return this.changeAction(20);
    }

    private boolean approachTile(final int n) {
        // Two-stage approach as for blocking edges: first RunToStepwall if farther than 48 px,
        // unless already approached or a turn is pending, then Jumpwall with JumpwallToBounce
        // queued and Idle afterwards.
        if (Math.abs((n << 4) - this.getFrontX()) > 48 && this.subState != 5 && !this.isTurnPending()) {
            this.subState = 5;
            return this.changeAction(48);
        }
        final int inset = (this.facing == -1) ? 16 : 0;
        final int frontX = this.getFrontX();
        this.setVelocityX(((Actor.lowHalf(n) << 4) + inset - frontX << 8) / this.getAnimFrames(45));
        this.setQueuedAction(46);
        this.subState = -1;
        this.nextAction = 49;
        return this.changeAction(45);
    }

    private boolean planGrabJump() {
        this.targetIndex = -1;
        // Grab jump: looks for an edge within 56 px ahead or 24 px behind and discards it when a
        // wall face lies between. When the fighter faces away from it, the distance is counted
        // behind.
        this.targetIndex = this.lastTarget = this.seekTarget(56, 24, 96, -96, true);
        if (this.targetIndex != -1) {
            final int distance = Math.abs((Actor.lowHalf(this.targetIndex) << 4) - this.posX);
            if (this.findLedge((this.isFacingAway() ? -distance : distance) - 16) != -1) {
                this.targetIndex = -1;
            }
        }
        if (this.targetIndex == -1) {
            // Fallback to a very close edge in either direction. If it faces the other way, the
            // fighter turns in place and grab-jumps backward with GrabJumpReverse (12).
            this.targetIndex = this.lastTarget = this.seekTarget(16, 24, 96, -96, false);
            if (this.targetIndex != -1) {
                final int tile = World.tileAt(Actor.lowHalf(this.targetIndex), Actor.highHalf(this.targetIndex));
                if (((1 << tile & 0x518) != 0 && this.facing == -1) || ((1 << tile & 0xA18) != 0 && this.facing == 1)) {
                    this.turnAround(83);
                    this.subState = -1;
                    if (!Actor.isBlockingTile(this.targetIndex)) {
                        return this.jumpToTarget(12, 36, -71, false);
                    }
                    return this.jumpToTarget(12, 8, -71, false);
                }
            }
            // With no edge at all, a plain GrabJump (11) falls into GrabFall (9) and then Idle;
            // plan 2 shows sequence 15.
            if (this.subState == 2) {
                this.pendingFrame = 15;
            }
            this.velocityX = 0;
            this.velocityY = 0;
            this.setQueuedAction(9);
            this.subState = -1;
            this.nextAction = 49;
            this.targetIndex = -1;
            return this.changeAction(11);
        }
        final int frontX = this.getFrontX();
        final int edgeX = (Actor.lowHalf(this.targetIndex) << 4) + ((this.facing == 1) ? 16 : 0);
        // An edge behind by more than 8 px is reached with OneBackStep (15), or given up when a
        // wall face is in the way.
        if (this.isFacingAway() && Math.abs(frontX - edgeX) > 8) {
            final int distance = Math.abs((Actor.lowHalf(this.targetIndex) << 4) - this.posX);
            if (this.findLedge((this.isFacingAway() ? -distance : distance) - 16) != -1) {
                this.targetIndex = -1;
                return this.changeAction(11);
            }
            return this.changeAction(15);
        }
        if (this.subState == 2) {
            this.pendingFrame = 15;
        }
        this.subState = -1;
        // The follow-up after the grab is GrabLedgeIdle (36) for an ordinary edge and Grab (8) for
        // a blocking one.
        if (!Actor.isBlockingTile(this.targetIndex)) {
            return this.jumpToTarget(11, 36, -71, false);
        }
        return this.jumpToTarget(11, 8, -71, false);
    }

    private boolean setSubStateAndAction(final int subState, final int n) {
        this.subState = subState;
        return this.changeAction(n);
    }

    private boolean beginAttack() {
        // Flag 262144 warns the other fighter so that its AI can roll a parry.
        final Fighter other = (Fighter.player == this) ? Fighter.opponent : Fighter.player;
        // The player's phase resets to 0 unless it is 1, which marks a counter.
        if (this == Fighter.player && this.actionPhase != 1) {
            this.actionPhase = 0;
        }
        if (other != null && !other.isDead()) {
            other.addFlag(262144);
            if (this.actionPhase == 2) {
                // Phase 2 uses style 1, or style 2 for a special-ready fighter with flag
                // 0x10000000 on a roll of 50 or less. Styles map to actions 57, 61 and 65, and the
                // counter variant is one higher.
                if (this.isSpecialReady() && (this.flags & 0x10000000) != 0 && World.randomInt(255) <= 50) {
                    this.attackStyle = 2;
                }
                else {
                    this.attackStyle = 1;
                }
                this.changeAction(57 + (this.attackStyle << 2));
            }
            else if (this.actionPhase == 3) {
                this.attackStyle = 2;
                this.changeAction(57 + (this.attackStyle << 2));
            }
            else {
                // Actor.kind 33 always uses style 0.
                this.attackStyle = (super.kind == 33) ? 0 : World.randomInt(2);
                // Example: style 1 in phase 1 plays action 62 (Combat_C_ATK_2).
                if (this.actionPhase == 1) {
                    this.changeAction(57 + (this.attackStyle << 2) + 1);
                }
                else {
                    this.changeAction(57 + (this.attackStyle << 2));
                }
            }
        }
        else if (this.isScripted()) {
            this.attackStyle = World.randomInt(2);
            this.changeAction(57 + (this.attackStyle << 2));
        }
        else {
            this.changeAction(77);
        }
        return true;
    }

    // A command packs the opcode in the top byte, an action in the next byte and an argument in the low 16 bits.
    private boolean executeCommand(final int n) {
        // Example: 0x06010001 has opcode 6, action 1 and argument 1, so it runs tryAction(1). Most
        // ops return whether an action started; setter ops report false, so the tick still runs
        // the current action's per-tick event.
        final int arg = n & 0xFFFF;
        final int action = n >> 16 & 0xFF;
        final int op = n >>> 24;
        boolean handled = false;
        switch (op) {
            case 0: {
                handled = this.changeAction(action);
                break;
            }
            case 1: {
                // Op 1 waits for the animation to end.
                handled = this.rootPart.isFinished() && this.changeAction(action);
                break;
            }
            case 2: {
                this.turnAround(action);
                break;
            }
            case 3: {
                handled = this.checkUnbalanced();
                break;
            }
            // Op 4 makes the flip that turnAround held back for flag 0x200000 actions, then plays
            // the queued action if there is one.
            case 4: {
                if ((this.animFlags & 0x200000) != 0) {
                    this.facing = -this.facing;
                    this.updateMirror();
                    if (this == World.player) {
                        World.facing = this.facing;
                    }
                }
                handled = (this.queuedAction != 83) ? this.changeAction(this.queuedAction) : this.changeAction(action);
                break;
            }
            // Op 5 routes a queued GrabJump through planGrabJump with plan 2 so that it targets an
            // edge.
            case 5: {
                if (this.queuedAction != 83) {
                    if (this.queuedAction == 11) {
                        this.subState = 2;
                        handled = this.planGrabJump();
                    }
                    else {
                        handled = this.changeAction(this.queuedAction);
                    }
                }
                else {
                    handled = this.changeAction(action);
                }
                break;
            }
            case 6: {
                handled = this.tryAction(action);
                break;
            }
            case 7: {
                this.setQueuedAction(arg);
                handled = this.changeAction(action);
                break;
            }
            case 8: {
                // Op 8 freezes into Dead (52) on the last frame of the current sequence.
                this.pendingFrame = -33;
                this.changeAction(52);
                if (Fighter.player == this) {
                    World.resetHold();
                }
                handled = true;
                break;
            }
            // Op 9 gates a move by probing 20 px beyond the leading edge, which is the back edge
            // for flag 0x1000 actions.
            case 9: {
                boolean backwards = false;
                int probeX;
                if ((Fighter.animFlagsTable[action] & 0x1000) != 0) {
                    probeX = this.getBackX() + 20 * -this.facing;
                    backwards = true;
                }
                else {
                    probeX = this.getFrontX() + 20 * this.facing;
                }
                boolean result;
                check: {
                    // The target can override: a mode 5 target at floor with height 35 or more is
                    // deactivated and Roll (16) plays. In combat, backing away from a mode 5
                    // target is refused. A special-mode target ahead, or a mode 12 target with
                    // collision bit 0x10 ahead or behind a backward move, also refuses.
                    if (this.hasTarget()) {
                        if (this.target.mode == 5) {
                            if (this.target.isAtFloor() && this.target.heightAboveFloor() >= 35) {
                                this.target.setActive(false);
                                result = this.changeAction(16);
                                break check;
                            }
                            if (this.isInCombat() && backwards && !this.isFacingTarget(this.target)) {
                                result = false;
                                break check;
                            }
                        }
                        if (Actor.isSpecialMode(this.target.mode) && (Fighter.animFlagsTable[action] & 0x1000) == 0 && this.isFacingTarget(this.target)) {
                            result = false;
                            break check;
                        }
                        if (this.target.mode == 12 && (this.target.collisionFlags & 0x10) != 0 && (this.isFacingTarget(this.target) || (Fighter.animFlagsTable[action] & 0x1000) != 0)) {
                            result = false;
                            break check;
                        }
                    }
                    // Otherwise the move needs no wall at the probe and no pending turn.
                    result = !this.isWallAt(probeX / 16, super.box[1] / 16, backwards) && !this.isTurnPending() && this.changeAction(action);
                }
                handled = result;
                break;
            }
            case 10: {
                handled = this.chooseJump();
                break;
            }
            case 11: {
                // Op 11 resumes the plan chosen in chooseJump; plan 3 is a backflip.
                if (this.subState == 0) {
                    handled = this.planJump();
                }
                else if (this.subState != 1 && this.subState != 2) {
                    if (this.subState == 3) {
                        // Clearing 0x4000 edits the shared table entry for action 34, so it
                        // affects every fighter until the per-tick event of action 34 sets it
                        // again.
                        if (this.isTurnPending()) {
                            Fighter.animFlagsTable[34] &= ~0x4000;
                        }
                        this.subState = -1;
                        handled = this.changeAction(34);
                    }
                    else {
                        handled = (this.subState == 4 || this.subState == 5) && this.planJump();
                    }
                }
                else {
                    handled = this.planGrabJump();
                }
                break;
            }
            case 12: {
                handled = this.approachTile(action);
                break;
            }
            case 13: {
                handled = this.planGrabJump();
                break;
            }
            case 14: {
                handled = this.planJump();
                break;
            }
            case 15: {
                // Op 15 consumes the queued action. WallGrab (42) goes through tryInteract and
                // falls back to the action byte when refused.
                boolean result = false;
                if (this.queuedAction != 83) {
                    if (this.queuedAction == 42) {
                        if (!(result = this.tryInteract(this.queuedAction))) {
                            this.changeAction(action);
                        }
                    }
                    else {
                        result = this.changeAction(this.queuedAction);
                    }
                }
                else if (action != 83) {
                    result = this.changeAction(action);
                }
                this.queuedAction = 83;
                handled = result;
                break;
            }
            case 16: {
                this.setQueuedAction(action);
                break;
            }
            case 17: {
                this.subState = action;
                break;
            }
            case 18: {
                // Op 18 takes subState from the action byte and starts the action held in the
                // argument.
                handled = this.setSubStateAndAction(action, arg);
                break;
            }
            case 19: {
                this.nextAction = action;
                break;
            }
            // Op 20 queues only for edges that are not blocking.
            case 20: {
                if (!Actor.isBlockingTile(this.targetIndex)) {
                    this.setQueuedAction(action);
                }
                break;
            }
            case 21: {
                boolean result;
                // Op 21 picks up if possible. Otherwise it climbs down over an edge at the feet
                // within 32 px on either side; with no edge, or an actor that refuses, it plays
                // Crouch (30).
                if (this.tryPickup()) {
                    result = true;
                }
                else {
                    this.targetIndex = this.lastTarget = this.seekTarget(32, 32, 0, 1, false);
                    if (this.targetIndex != -1) {
                        final int column = Actor.lowHalf(this.targetIndex);
                        final int row = Actor.highHalf(this.targetIndex);
                        final int tile = World.tileAt(column, row);
                        final int value;
                        Actor actor;
                        // The edge is usable when its tile has no actor, an active mode 5 actor,
                        // or any actor other than mode 16 with flags 0x6.
                        if (((value = World.tileValueAt(column, row)) & 0x1) == 0 || value == 255 || ((actor = World.findActorBySlot(Actor.slotValue(value, 1))).mode == 5 ? actor.isActive() : (actor.mode != 16 || (actor.flags & 0x6) == 0))) {
                            if (((1 << tile & 0x518) != 0 && this.facing == -1) || ((1 << tile & 0xA18) != 0 && this.facing == 1)) {
                                this.turnAround(83);
                            }
                            final int inset;
                            if (this.facing == -1) {
                                inset = 12;
                            }
                            else {
                                inset = 4;
                            }
                            // ClimbDownBegin (0) slides the front edge to the inset point over its
                            // duration, followed by GrabLedgeIdle or Grab.
                            this.setVelocityX(((column << 4) + inset - this.getFrontX() << 8) / this.getAnimFrames(0));
                            if (!Actor.isBlockingTile(this.targetIndex)) {
                                this.setQueuedAction(36);
                            }
                            else {
                                this.setQueuedAction(8);
                            }
                            result = this.changeAction(0);
                        }
                        else {
                            result = this.changeAction(30);
                        }
                    }
                    else {
                        result = this.changeAction(30);
                    }
                }
                handled = result;
                break;
            }
            case 22: {
                handled = this.tryInteract(action);
                break;
            }
            case 23: {
                boolean result;
                check: {
                    // Op 23 grabs an edge while falling. It only works without flag 0x200 and
                    // within 272 px of the fall start. Edges whose tile faces the wrong way are
                    // ignored, and a mode 8 actor in state 14 or 15 blocks the grab.
                    if ((this.animFlags & 0x200) == 0 && this.posY - this.fallStartY <= 272) {
                        this.targetIndex = -1;
                        this.targetIndex = this.lastTarget = this.seekTarget(0, 24, 64, 1, false);
                        if (this.targetIndex != -1) {
                            this.velocityX = 0;
                            this.velocityY = 0;
                            final int value = World.tileValueAt(Actor.lowHalf(this.targetIndex), Actor.highHalf(this.targetIndex));
                            int tile;
                            if ((value & 0x1) != 0 && value != 255) {
                                final Actor actor = World.findActorBySlot(Actor.slotValue(value, 1));
                                if (actor.mode == 8 && (actor.state == 14 || actor.state == 15)) {
                                    result = false;
                                    break check;
                                }
                                tile = Actor.slotValue(value, 2);
                            }
                            else {
                                // A plain tile's type sits in bits 1 to 16 of its value, and
                                // actor-backed tiles give it through slotValue.
                                tile = (value >> 1 & 0xFFFF);
                            }
                            // The edge must face opposite to the fighter, the reverse of
                            // seekTarget's test, and the grab is FallToLedge (6) toward the back
                            // edge.
                            result = (((1 << tile & 0xA18) != 0 && this.facing == -1) || ((1 << tile & 0x518) != 0 && this.facing == 1)) ? false : (!Actor.isBlockingTile(this.targetIndex) ? this.jumpToTarget(6, 37, -71, true) : this.jumpToTarget(6, 8, -71, true));
                        }
                        else {
                            result = false;
                        }
                    }
                    else {
                        result = false;
                    }
                }
                handled = result;
                break;
            }
            case 24: {
                if (Fighter.player == this) {
                    World.resetHold();
                }
                break;
            }
            case 25: {
                handled = this.tryPickup();
                break;
            }
            case 26: {
                // Op 26 needs Actor.grabber to be non-null. Actor.kind 38 or 50 takes the item, and 50
                // also forces animation 52. Any other grabber is attached and the fighter plays
                // 23.
                if (Actor.grabber.kind == 38) {
                    Actor.grabber.acceptItem(super.kind);
                    this.changeAction(24);
                    break;
                }
                if (Actor.grabber.kind == 50) {
                    Actor.grabber.acceptItem(super.kind);
                    this.pendingFrame = 52;
                    this.changeAction(24);
                    break;
                }
                Actor.grabber.attachTo(this);
                this.changeAction(23);
                break;
            }
            case 27: {
                // Op 27 stays put when the grabber takes the item, and goes to Idle otherwise.
                if (Actor.grabber != null && Actor.grabber.acceptItem(super.kind)) {
                    break;
                }
                this.changeAction(49);
                break;
            }
            // Op 28 drinks only while World stat 6 is nonzero, and op 29 then moves one point from
            // stat 6 to player health. Example: 2 and 3 become 1 and 4.
            case 28: {
                handled = World.getStat(6) != 0 && this.changeAction(25);
                break;
            }
            case 29: {
                World.playSfx(14);
                World.setStat(6, World.getStat(6) - 1);
                World.setStat(1, World.getStat(1) + 1);
                World.dirtyFlags |= 0x1;
                handled = this.changeAction(49);
                break;
            }
            case 30: {
                handled = this.beginAttack();
                break;
            }
            // Op 31 resolves a strike. The action byte is the action after a hit, and the argument
            // the action after a parry or with no other fighter.
            case 31: {
                final int missAction = arg;
                final int hitAction = action;
                final Fighter other = (Fighter.player == this) ? Fighter.opponent : Fighter.player;
                if (this.kind == 2 && this.attackStyle == 1) {
                    World.spawnEffect(15, this.posX + 40 * this.facing, this.posY - 60, 13, this.facing != 1);
                }
                else if (this.isFinisherReady()) {
                    World.playSound(5);
                }
                boolean result;
                done: {
                    resolved: {
                        if (other != null) {
                            boolean parried;
                            // Parry: the defender holds an input in mask 8240 or won its parry
                            // roll, is in combat, and the striker is in reach. The defender then
                            // blocks with 69 + style, and an AI defender may win column 7 to
                            // counter.
                            if (other.hasInput(8240) || other.pendingAttack) {
                                final Fighter attacker = (Fighter.player == other) ? Fighter.opponent : Fighter.player;
                                if (other.isInCombat() && attacker.canStrike()) {
                                    other.pendingAttack = false;
                                    if (other != Fighter.player && other.rollChance(other.guardType, 7, World.randomInt(255))) {
                                        other.actionPhase = 1;
                                    }
                                    other.changeAction(69 + attacker.attackStyle);
                                    // A finisher pushes the blocker back 36 px over the block; any
                                    // other block shows a spark and plays one of two sounds.
                                    if (attacker.isFinisherReady()) {
                                        other.animFlags |= 0x80;
                                        other.setVelocityX((36 * -other.facing << 8) / other.getAnimFrames(69 + attacker.attackStyle));
                                    }
                                    else {
                                        World.spawnEffect(9 + attacker.attackStyle, other.posX + World.dodgeOffsets[attacker.attackStyle][0] * other.facing, other.posY - World.dodgeOffsets[attacker.attackStyle][1], 15, other.facing != 1);
                                        if (World.randomInt(2) == 0) {
                                            World.playSfx(5);
                                        }
                                        else {
                                            World.playSfx(6);
                                        }
                                    }
                                    parried = true;
                                }
                                else {
                                    other.pendingAttack = false;
                                    parried = false;
                                }
                            }
                            else {
                                other.pendingAttack = false;
                                parried = false;
                            }
                            // An unparried strike hits when in reach, unless the striker is
                            // scripted or the target is a scripted player. An opponent at spacing
                            // 1 loses its whole maxHealth and others lose 1; the player is spared
                            // while its action has flag 2048. Each hit queues World action 64.
                            if (!parried) {
                                if (!this.isScripted() && (other != Fighter.player || !other.isScripted())) {
                                    if (other == Fighter.opponent && other.spacingState == 1 && this.canStrike()) {
                                        this.changeAction(hitAction);
                                        other.takeDamage(other.maxHealth, 0);
                                        World.queueAction(this, -1, 64);
                                        break resolved;
                                    }
                                    if (other == Fighter.opponent && this.canStrike()) {
                                        this.changeAction(hitAction);
                                        other.takeDamage(1, 0);
                                        World.queueAction(this, -1, 64);
                                        break resolved;
                                    }
                                    if (other == Fighter.player && this.canStrike() && !Fighter.player.hasAnimFlag(2048)) {
                                        this.changeAction(hitAction);
                                        other.takeDamage(1, 0);
                                        World.queueAction(this, -1, 64);
                                        break resolved;
                                    }
                                    this.changeAction(hitAction);
                                    break resolved;
                                }
                                this.changeAction(hitAction);
                                break resolved;
                            }
                        }
                        // A parried strike, or one with no other fighter, ends here. A kind 1
                        // fighter in ATK_1 may switch to 56 on a column 9 roll; otherwise the
                        // argument's action plays.
                        if (this.kind == 1) {
                            final int roll = World.randomInt(255);
                            if (this.rollChance(this.guardType, 9, roll) && this.currentAction == 57) {
                                result = this.changeAction(56);
                                break done;
                            }
                        }
                        this.changeAction(missAction);
                    }
                    // Resolved strikes reset actionPhase, but the switch to 56 leaves it as it
                    // was.
                    this.actionPhase = -1;
                    result = true;
                }
                handled = result;
                break;
            }
            case 32: {
                boolean result;
                // Op 32 with World stat 0 at 0 picks up or jumps, and from RunTunnel (19) it uses
                // planJump.
                if (this == Fighter.player) {
                    if (World.getStat(0) == 0) {
                        result = this.tryPickup() || (this.currentAction == 19 ? this.planJump() : this.chooseJump());
                    }
                    else if (this.canStrike() && !Fighter.opponent.isFacingTarget(this) && Fighter.opponent.spacingState == 1) {
                        // Sneak strike: ATK_1 plays when in reach of an opponent at spacing 1 that
                        // does not face the player.
                        result = this.changeAction(57);
                    }
                    else if (!this.isScripted()) {
                        // When warned, the player draws (turning first if needed) if the opponent
                        // is in range, alive, facing the player and engaged; otherwise the warning
                        // is dropped and the player jumps.
                        if (this.hasFlag(65536)) {
                            if (Fighter.opponent != null && this.isInRange(Fighter.opponent) && !Fighter.opponent.isDead() && Fighter.opponent.isFacingTarget(Fighter.player) && Fighter.opponent.spacingState > 1) {
                                if (!this.isFacingTarget(Fighter.opponent)) {
                                    this.turnAround(74);
                                    result = true;
                                }
                                else {
                                    result = this.changeAction(74);
                                }
                            }
                            else {
                                this.consumeFlag(65536);
                                result = this.tryPickup() || (this.currentAction == 19 ? this.planJump() : this.chooseJump());
                            }
                        }
                        else if (Fighter.opponent != null && this.isFacingTarget(Fighter.opponent) && this.isInRange(Fighter.opponent) && !Fighter.opponent.isDead() && Fighter.opponent.isFacingTarget(Fighter.player) && Fighter.opponent.spacingState > 1) {
                            // An Actor.kind 22 opponent switches to AI control when the player draws on
                            // it.
                            if (((Actor) Fighter.opponent).kind == 22) {
                                Fighter.opponent.setInputSource(3);
                            }
                            result = this.changeAction(74);
                        }
                        else {
                            result = this.tryPickup() || (this.currentAction == 19 ? this.planJump() : this.chooseJump());
                        }
                    }
                    else {
                        result = this.changeAction(74);
                    }
                }
                else if (super.kind == 22 && this.isScripted()) {
                    result = this.tryPickup();
                }
                else {
                    result = this.changeAction(74);
                }
                handled = result;
                break;
            }
            case 33: {
                // Op 33 sets actionPhase from the action byte.
                this.actionPhase = action;
                break;
            }
            case 34: {
                // Op 34 sheathes. It also drops an Actor.kind 22 opponent out of combat and AI control,
                // and unlocks every key.
                if (Fighter.opponent != null && ((Actor) Fighter.opponent).kind == 22 && (Fighter.opponent.currentAction == 79 || Fighter.opponent.currentAction == 75)) {
                    Fighter.opponent.changeAction(77);
                    Fighter.opponent.setInputSource(0);
                }
                this.clearLock(Integer.MAX_VALUE);
                handled = this.changeAction(77);
                break;
            }
            case 35: {
                boolean result;
                // Op 35 settles after a combat move: Idle when stat 0 is 0, and Combat_Idle when
                // there is no other fighter.
                if (World.getStat(0) == 0) {
                    result = this.changeAction(49);
                }
                else {
                    final Fighter other = (Fighter.player == this) ? Fighter.opponent : Fighter.player;
                    if (other == null) {
                        result = this.changeAction(75);
                    }
                    else {
                        // An edge just behind (within 12 or 4 px) in an action with flag 65536
                        // slides the fighter to 4 px short of it in Combat_Unbalanced (80).
                        final int tile = this.seekTarget(0, (this.facing == 1) ? 12 : 4, 0, 1, true);
                        if (tile != -1 && this.hasAnimFlag(65536)) {
                            final int tileX = Actor.lowHalf(tile) << 4;
                            this.setVelocityX((tileX + (4 * -this.facing + ((this.facing == -1) ? 16 : 0)) - this.posX << 8) / this.getAnimFrames(80));
                            result = this.changeAction(80);
                        }
                        else if (this.isFacingTarget(other)) {
                            // Facing the other fighter, a player in phase 1 counterattacks at
                            // once. An AI gets timer 10 after an attack (57 to 68) or 24 after
                            // Combat_Hurt, which delays its next decision.
                            if (this == Fighter.player && this.actionPhase == 1) {
                                result = this.beginAttack();
                            }
                            else {
                                if (this != Fighter.player) {
                                    if (this.currentAction >= 57 && this.currentAction < 69) {
                                        this.timer = 10;
                                    }
                                    else if (this.currentAction == 76) {
                                        this.timer = 24;
                                    }
                                }
                                result = this.changeAction(75);
                            }
                        }
                        else {
                            // Facing away: turn and draw.
                            this.turnAround(74);
                            result = true;
                        }
                    }
                }
                handled = result;
                break;
            }
            default:
                break;
        }
        return handled;
    }

    public final void startFall() {
        this.fallStartY = this.posY;
        // A dead player's fall counts from 176 px higher, so the landing is fatal.
        if (this == Fighter.player && World.getStat(1) <= 0) {
            this.fallStartY = this.posY - 176;
        }
        // A player near a wall face within 48 px keeps a third of its last horizontal motion. Kind
        // 1 drifts 1 px per tick, backward for flag 0x1000 actions. Others keep their full last
        // motion.
        if (this.findLedge(48) != -1 && this == Fighter.player) {
            this.velocityX = this.motion[2] / 3;
        }
        else if (this.kind == 1) {
            if (this.hasAnimFlag(4096)) {
                this.setVelocityX(-this.facing << 8);
            }
            else {
                this.setVelocityX(this.facing << 8);
            }
        }
        else {
            this.velocityX = this.motion[2];
        }
        this.changeAction(53);
    }

    private int getFrontX() {
        // box[0] is the left edge and box[2] the right edge.
        if (this.facing == -1) {
            return super.box[0];
        }
        return super.box[2];
    }

    private int getBackX() {
        if (this.facing == -1) {
            return super.box[2];
        }
        return super.box[0];
    }

    final int getGroundY() {
        return Actor.alignY(this.posY);
    }

    private static int scanRow(final int fromX, final int toX, final int y, final int mask) {
        // Swaps the ends so the scan runs left to right, and returns the first packed tile whose
        // bit is in mask.
        if (toX < fromX) {
            return scanRow(toX, fromX, y, mask);
        }
        int column = fromX / 16;
        final int lastColumn = toX / 16;
        final int row = y / 16;
        for (; column <= lastColumn; column++) {
            if ((1 << World.tileAt(column, row) & mask) != 0) {
                return Actor.packPair(column, row);
            }
        }
        return -1;
    }

    private int getHeadY() {
        return Actor.alignY(this.posY) - 96;
    }

    final boolean hasAnimFlag(final int n) {
        return (this.animFlags & n) != 0;
    }

    private int getHeadRow() {
        // Six tiles (96 px) above the box bottom, so box[3] of 200 gives row 6.
        return super.box[3] / 16 - 6;
    }

    // Called for the current action with phase 0 each tick, 1 when it starts and 2 when it ends.
    private void handleAnimEvent(final int action, final int phase) {
        switch (action) {
            // FallToLedge ends facing the other way.
            case 6: {
                if (phase == 2) {
                    this.facing = -this.facing;
                    if (this == World.player) {
                        World.facing = this.facing;
                    }
                    this.updateMirror();
                }
                return;
            }
            case 9:
            case 10: {
                // Grab actions record their edge on each call and mark the tile row when they end.
                this.previousTarget = this.targetIndex;
                if (phase == 2) {
                    World.markTile(this.posY / 16, 1);
                }
                return;
            }
            case 11: {
                // A GrabJump that ends without an edge marks the tile row above the head.
                if (phase == 2 && this.targetIndex == -1) {
                    final int row = (this.getHeadY() - 8) / 16;
                    if (World.tileAt(this.posX / 16, row) != -1) {
                        World.markTile(row, 2);
                    }
                }
                return;
            }
            case 14: {
                if (phase == 2) {
                    World.markTile(this.posY / 16, 1);
                }
                return;
            }
            case 25: {
                // Potion effect on parts[2]. Each tick places it from the effectOffsets pair at
                // frame + 2, so frame 0 reads entries 4 and 5, mirrored when facing left.
                Sprite effect = this.parts[2];
                if (phase == 0) {
                    final int index = this.rootPart.frame + 2 << 1;
                    int offsetX = Fighter.effectOffsets[index];
                    final short offsetY = Fighter.effectOffsets[index + 1];
                    if (offsetX == 127 && offsetY == 127) {
                        effect.addFlag(16777216);
                        break;
                    }
                    effect.clearFlags(16777216);
                    if (this.facing == -1) {
                        offsetX = -offsetX;
                    }
                    effect.setPos(offsetX + this.posX, offsetY + this.posY);
                    if (this.facing == -1) {
                        effect.drawFlags |= 1;
                        break;
                    }
                    effect.drawFlags &= ~1;
                    break;
                }
                if (phase == 1) {
                    // On start, the effect part is created once from animation 18 if it exists,
                    // and its sequence is restarted by setting -1 and then the old value.
                    if (effect == null) {
                        if (World.getAnimation(18) != null) {
                            final Sprite part = this.addPart();
                            part.kind = 18;
                            part.addFlag(16777235);
                            if (this.rootPart.hasFlag(64)) {
                                part.setFlags(64, 112);
                                final short[] box = this.rootPart.clipBox;
                                part.setBox(box[0], box[1], box[2], box[3]);
                            }
                            part.anim = World.getAnimation(18);
                            part.setSeq(2);
                            part.setPalette(1);
                        }
                        effect = this.parts[2];
                    }
                    final int anim = effect.seq;
                    effect.setSeq(-1);
                    effect.setSeq(anim);
                    break;
                }
                // On end, the effect spawns at its position and the last part is released.
                if (phase == 2) {
                    World.spawnAt(effect.x, 2, effect.y);
                    World.releaseSlot(this.parts[--this.partCount].id);
                    this.parts[this.partCount] = null;
                }
                return;
            }
            case 31: {
                // Stand ending with IdleToTurn queued turns instead.
                if (phase == 2 && this.queuedAction == 50) {
                    this.queuedAction = 83;
                    this.turnAround(50);
                }
                return;
            }
            case 34: {
                // Backflip sets 0x4000 in the shared table on each tick, undoing op 11's clear,
                // and ends with a flip and a fresh wall check.
                if (phase == 0) {
                    Fighter.animFlagsTable[34] |= 0x4000;
                }
                if (phase == 2) {
                    this.facing = -this.facing;
                    if (this == World.player) {
                        World.facing = this.facing;
                    }
                    this.updateMirror();
                    this.updateTurnFlag();
                }
                return;
            }
            case 46: {
                // JumpwallToBounce looks for an edge behind on each tick. It grabs the edge with
                // FallToGrab (5), moving the back edge, when the edge faces the right way and is
                // not the edge just left.
                if (phase == 0) {
                    this.targetIndex = -1;
                    this.targetIndex = this.lastTarget = this.seekTarget(0, 32, 64, -1, false);
                    if (this.targetIndex != -1 && this.targetIndex != this.previousTarget) {
                        final int tile = World.tileAt(Actor.lowHalf(this.targetIndex), Actor.highHalf(this.targetIndex));
                        if (((1 << tile & 0x518) != 0 && this.facing == -1) || ((1 << tile & 0xA18) != 0 && this.facing == 1)) {
                            if (!Actor.isBlockingTile(this.targetIndex)) {
                                this.jumpToTarget(5, 37, -71, true);
                                break;
                            }
                            this.jumpToTarget(5, 8, -71, true);
                            break;
                        }
                    }
                }
                else if (phase == 1) {
                    // Start marks the tile row above the head, and end flips facing.
                    final int row = (this.getHeadY() - 8) / 16;
                    if (World.tileAt(this.posX / 16, row) != -1) {
                        World.markTile(row, 2);
                        break;
                    }
                }
                else if (phase == 2) {
                    this.facing = -this.facing;
                    if (this == World.player) {
                        World.facing = this.facing;
                    }
                    this.updateMirror();
                }
                return;
            }
            case 49: {
                // Idle clears the last-grabbed edge, so any edge can be grabbed again.
                if (phase == 1) {
                    this.previousTarget = -1;
                }
                return;
            }
            case 51: {
                // Die keeps the render box at least 8 px right of scanLeft's result. Example: a
                // scan result of 100 and a left edge at 104 move the body 4 px right.
                if (phase == 0) {
                    final int top = Actor.scanLeft(this.posX, this.posY - 8, 33554432);
                    final int overlap;
                    if ((overlap = this.renderBox[0] - (top + 8)) < 0) {
                        this.setPosition(this.posX - overlap << 8, this.posY << 8);
                    }
                }
                return;
            }
            case 53: {
                // StartFall for a living Actor.kind 0 without flag 0x200 grabs a new edge ahead
                // (16 px, rows 64 to 48 px above posY) with FallToGrab. Start records a wider
                // lookup in lastTarget for the hint, and end clears previousTarget.
                if (phase == 0 && super.kind == 0 && (this.animFlags & 0x200) == 0 && World.getStat(1) > 0) {
                    this.targetIndex = -1;
                    this.targetIndex = this.lastTarget = this.seekTarget(16, 0, 64, -48, true);
                    if (this.targetIndex != -1 && this.targetIndex != this.previousTarget) {
                        if (!Actor.isBlockingTile(this.targetIndex)) {
                            this.jumpToTarget(5, 37, -71, false);
                            break;
                        }
                        this.jumpToTarget(5, 8, -71, false);
                        break;
                    }
                }
                else {
                    if (phase == 1) {
                        this.lastTarget = this.seekTarget(79, 0, 64, 64, true);
                        break;
                    }
                    if (phase == 2 && super.kind == 0) {
                        this.previousTarget = -1;
                    }
                }
                return;
            }
            case 54: {
                // Falling grabs the same way, but only within 272 px of the fall start.
                if (phase == 0 && super.kind == 0 && (this.animFlags & 0x200) == 0 && World.getStat(1) > 0 && this.posY - this.fallStartY <= 272) {
                    this.targetIndex = -1;
                    this.targetIndex = this.lastTarget = this.seekTarget(16, 0, 64, -48, true);
                    if (this.targetIndex != -1 && this.targetIndex != this.previousTarget) {
                        if (!Actor.isBlockingTile(this.targetIndex)) {
                            this.jumpToTarget(5, 37, -71, false);
                            return;
                        }
                        this.jumpToTarget(5, 8, -71, false);
                        return;
                    }
                    // Landing on someone pushes them 8 px (2048 in 1/256 units) aside. An AI
                    // pushes the player when the player's action has flag 0x100000, and the player
                    // pushes a living opponent.
                    if (this.mode == 3) {
                        if ((Fighter.player.animFlags & 0x100000) != 0 && Math.abs(this.posX - Fighter.player.posX) < 36) {
                            if (Actor.alignY(this.posY) == Actor.alignY(Fighter.player.posY)) {
                                final int push = (this.posX < Fighter.player.posX) ? 2048 : -2048;
                                Fighter.player.moveBy(push, 0);
                                return;
                            }
                        }
                        break;
                    }
                    if (this == Fighter.player && Fighter.opponent != null && Math.abs(this.posX - Fighter.opponent.posX) < 36) {
                        if (Actor.alignY(this.posY) == Actor.alignY(Fighter.opponent.posY) && !Fighter.opponent.isDead()) {
                            final int push = (this.posX < Fighter.opponent.posX) ? 2048 : -2048;
                            Fighter.opponent.moveBy(push, 0);
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private void setVelocityX(final int n) {
        this.velocityX = n * 24 / 24;
    }

    private int lookupAnimId(final int n) {
        int index = n;
        // Kind 0 indexes by action and other kinds by action minus 49, so action 57 for kind 1
        // reads animIdTable[1][8]. An action below 49 for kinds 1 to 3 gives a negative index and
        // throws.
        if (this.kind != 0) {
            index = n - 49;
        }
        return Fighter.animIdTable[this.kind][index];
    }

    private void loadAction(final int n) {
        final int kindIndex = this.kind;
        this.boxes = Fighter.animBoxTable[kindIndex];
        this.offsets = Fighter.animOffsetTable[kindIndex];
        this.animId = this.lookupAnimId(n);
        // All per-action state is reloaded together, so command, transitions and flags match the
        // action being entered.
        this.pendingCommand = Fighter.animInputTable[n];
        this.inputTransitions = Fighter.inputTransitionsTable[n];
        this.noInputTransitions = Fighter.noInputTransitionsTable[n];
        this.animFlags = Fighter.animFlagsTable[n];
        // pendingFrame is used once: -33 keeps the current sequence and any other value replaces
        // the table sequence. A negative result leaves the sprite's sequence as it is.
        if (this.pendingFrame != -1) {
            this.animId = (this.pendingFrame == -33) ? this.rootPart.seq : this.pendingFrame;
        }
        if (this.animId >= 0) {
            this.rootPart.clearFlags(28672);
            this.rootPart.setSeq(this.animId);
            // -33 jumps to the final frame and sets 8192 on the root part. readSnapshot and op 8 use
            // this to restore a body in its last pose.
            if (this.pendingFrame == -33) {
                this.rootPart.frame = this.rootPart.anim.frameCount(this.rootPart.seq) - 1;
                this.rootPart.addFlag(8192);
            }
        }
        this.pendingFrame = -1;
        this.updatePartSlots();
    }

    public final boolean changeAction(int action) {
        // 81 is resolved rather than entered: fall when there is no ground, else nextAction
        // (Combat_Idle for mode 3), else Unbalanced or Idle. It reports true in each case.
        if (action == 81) {
            if (Actor.noGroundBelow()) {
                this.startFall();
            }
            else if (this.nextAction != 83 && this.nextAction != 49) {
                if (this.mode == 3) {
                    this.changeAction(75);
                }
                else {
                    this.changeAction(this.nextAction);
                    this.nextAction = 83;
                }
            }
            else {
                if (this.checkUnbalanced()) {
                    return true;
                }
                this.changeAction(49);
            }
            return true;
        }
        // Entering Idle drops any queued follow-up and may become Unbalanced instead.
        if (action == 49) {
            this.queuedAction = 83;
        }
        if (action == 49 && this.checkUnbalanced()) {
            return true;
        }
        if (this.currentAction != 83) {
            // Leaving an action with flag 0x10000000 resets the shared gripTimer.
            if ((this.animFlags & 0x10000000) != 0) {
                Fighter.gripTimer = 0;
            }
            this.fromJumpOrFall = false;
            // fromJumpOrFall follows flag 0x20 (jumps and Falling) of the action being left.
            if ((this.animFlags & 0x20) != 0) {
                this.fromJumpOrFall = true;
            }
            this.handleAnimEvent(this.currentAction, 2);
        }
        // nextStateTable can redirect the requested action.
        if (Fighter.nextStateTable[action] != 83) {
            action = Fighter.nextStateTable[action];
        }
        boolean keepLanding = false;
        // StartFall entered in combat, or Falling entered from an action with 0x200, carries flag
        // 0x200. That flag stops the fall events and op 23 from grabbing edges.
        if ((action == 53 && this.isInCombat()) || (action == 54 && (this.animFlags & 0x200) != 0)) {
            keepLanding = true;
        }
        // Re-entering the same action keeps its tables and any per-instance flag edits, but
        // restarts actionTicks and fires the start event again.
        if (this.currentAction != action) {
            this.loadAction(action);
        }
        if (keepLanding) {
            this.animFlags |= 0x200;
        }
        this.currentAction = action;
        this.actionTicks = 0;
        // The player's combat mark 0x4000000 is copied to an opponent that is also in combat, and
        // is cleared on both when the player leaves combat.
        if (this == Fighter.player) {
            if (this.isInCombat()) {
                this.flags |= 0x4000000;
                if (Fighter.opponent != null && Fighter.opponent.isInCombat()) {
                    if (Fighter.opponent.isInCombat()) {
                        Fighter.opponent.flags |= 0x4000000;
                    }
                    else {
                        Fighter.opponent.flags &= 0xFBFFFFFF;
                    }
                }
            }
            else {
                this.flags &= 0xFBFFFFFF;
                if (Fighter.opponent != null) {
                    Fighter.opponent.flags &= 0xFBFFFFFF;
                }
            }
            // A player GrabJump without an edge uses root motion on both axes (clearing 0x80 and
            // 0x400000) unless a wall or pending turn is ahead. It also gets flag 8 (collision
            // bits 0x1000002).
            if (this.currentAction == 11 && this.targetIndex == -1) {
                if (!this.isWallAt((this.getFrontX() + 20 * this.facing) / 16, super.box[1] / 16, false) && !this.isTurnPending()) {
                    this.animFlags &= ~0x80;
                    this.animFlags &= ~0x400000;
                }
                this.animFlags |= 8;
            }
            // GrabFall over an edge that is not blocking stops horizontal motion.
            if (this.currentAction == 9 && !Actor.isBlockingTile(this.targetIndex)) {
                this.animFlags |= 0x80;
                this.setVelocityX(0);
            }
        }
        else if (!this.isInCombat() && !this.isFalling()) {
            // setInputSource also writes bit 0x100 for scripted fighters. For non-players, every action
            // change overwrites that bit here or in the next branch.
            this.flags &= ~0x100;
        }
        else {
            // A falling non-player clears the opponent's combat mark.
            if (this.isFalling() && Fighter.opponent != null) {
                Fighter.opponent.flags &= 0xFBFFFFFF;
            }
            this.flags |= 0x100;
        }
        this.handleAnimEvent(this.currentAction, 1);
        return true;
    }

    private void updateMovement() {
        // motion[2] and motion[3] are this tick's x and y steps in 1/256 px, rebuilt from zero on
        // each tick.
        this.motion[2] = 0;
        this.motion[3] = 0;
        if (this.hasAnimFlag(67108864)) {
            if (this.isTurnPending()) {
                this.velocityX = 0;
            }
            // Flag 67108864 decays velocity by 248/256 per tick, so 512 becomes 496; a pending
            // turn zeroes it first.
            this.velocityX = this.velocityX * 248 >> 8;
        }
        final Animation anim = this.rootPart.anim;
        final int frame = this.rootPart.frame;
        // Each frame's box entry is three values: x shift, y shift, and an index into the
        // width/height pairs used for the size.
        final int boxIndex = anim.boxIndex(this.rootPart.seq, frame) * 3;
        if (!this.rootPart.isFinished()) {
            final short offsetX = this.offsets[this.getBoxValue(boxIndex, 2) << 1];
            this.setSize(offsetX, this.offsets[(this.getBoxValue(boxIndex, 2) << 1) + 1]);
        }
        this.rootPart.drawFlags |= 0x20;
        // Root motion (flag 64) moves by the animation's own frame offsets on each axis, unless
        // velocity takes over that axis.
        if (this.hasAnimFlag(64)) {
            final boolean moveX = !this.hasAnimFlag(128);
            final boolean moveY = !this.hasAnimFlag(4194304);
            if (moveX || moveY) {
                final Animation current = this.rootPart.anim;
                final int animIndex = this.rootPart.seq;
                final int currentFrame = this.rootPart.frame;
                final int frameTime = this.rootPart.frameTick;
                int stepX = 0;
                int boxDeltaX = 0;
                int boxDeltaY = 0;
                int stepY = 0;
                int totalX = 0;
                int totalY = 0;
                // Requires the same sequence as last tick, so the first tick after a sequence
                // change adds no root motion.
                if (this.lastFrameId == animIndex) {
                    boolean wrapped = false;
                    final int firstFrame;
                    int lastFrame;
                    // If the frame index went backward, the animation looped: sum from the old
                    // frame to the end, then from 0 to the current frame.
                    if (currentFrame < this.lastFrameIndex) {
                        firstFrame = this.lastFrameIndex;
                        lastFrame = current.frameCount(animIndex) - 1;
                        wrapped = true;
                    }
                    else {
                        firstFrame = this.lastFrameIndex;
                        lastFrame = currentFrame;
                    }
                    // Sums the root motion of every frame passed since the last tick, wrapping at the end of the animation.
                    for (int i = firstFrame; i <= lastFrame; i++) {
                        // Each frame adds the part of its offset change that matches the ticks
                        // spent in it. Example: a 4-tick frame that moves 8 px, with 2 ticks
                        // passed, adds (8 << 8) × 2 / 4 = 1024, which is 4 px.
                        final int duration = (current.frameDelay(animIndex, i) * 24 << 8) / 24 >> 8;
                        int elapsed = duration;
                        final int thisFrame = i;
                        final int previousFrame = (i == 0) ? i : (i - 1);
                        if (currentFrame == this.lastFrameIndex) {
                            elapsed = frameTime - this.lastFrameX;
                        }
                        else if (i == currentFrame) {
                            elapsed = frameTime;
                        }
                        else if (i == this.lastFrameIndex) {
                            elapsed = duration - this.lastFrameX;
                        }
                        final int thisBox = current.boxIndex(animIndex, thisFrame) * 3;
                        final int previousBox = current.boxIndex(animIndex, previousFrame) * 3;
                        if (moveX) {
                            final int base = (i == 0) ? 0 : current.frameOffsetX(animIndex, previousFrame);
                            stepX = current.frameOffsetX(animIndex, thisFrame) - base;
                            boxDeltaX = this.getBoxValue(thisBox, 0) - this.getBoxValue(previousBox, 0);
                        }
                        if (moveY) {
                            final int base = (i == 0) ? 0 : current.frameOffsetY(animIndex, previousFrame);
                            stepY = current.frameOffsetY(animIndex, thisFrame) - base;
                            boxDeltaY = this.getBoxValue(thisBox, 1) - this.getBoxValue(previousBox, 1);
                        }
                        final int fixedX = stepX + boxDeltaX << 8;
                        final int fixedY = stepY + boxDeltaY << 8;
                        stepX = fixedX * elapsed / duration;
                        // Flag 1073741824 applies a frame's y change in full on entering the frame
                        // instead of spreading it over the frame's ticks.
                        if (this.hasAnimFlag(1073741824)) {
                            stepY = (i != this.lastFrameIndex) ? fixedY : 0;
                        }
                        else {
                            stepY = fixedY * elapsed / duration;
                        }
                        totalX += stepX;
                        totalY += stepY;
                        if (wrapped && i + 1 > lastFrame) {
                            i = 0;
                            lastFrame = currentFrame;
                            wrapped = false;
                        }
                    }
                    // x follows facing; y does not.
                    this.motion[2] = totalX * this.facing;
                    this.motion[3] = totalY;
                }
            }
            if (this.hasAnimFlag(128)) {
                this.motion[2] = this.velocityX;
            }
            if (this.hasAnimFlag(4194304)) {
                this.motion[3] = this.velocityY;
            }
        }
        // While World stat 4 is positive, the player's fall slows: x to two thirds and y to a
        // quarter, so 768 and 1024 become 512 and 256.
        if (this == Fighter.player && World.getStat(4) > 0 && (this.currentAction == 53 || this.currentAction == 54)) {
            this.motion[2] = (this.motion[2] << 1) / 3;
            this.motion[3] = this.motion[3] / 4;
        }
        // Collision flags are rebuilt from the action flags on each tick, starting from 512 for
        // the player and 768 for others.
        this.collisionFlags = (Fighter.player == this) ? 512 : 768;
        if (this.hasAnimFlag(8388608)) {
            this.collisionFlags &= ~0x100;
        }
        if (this.hasAnimFlag(16777216)) {
            this.collisionFlags |= 0x100000;
        }
        if ((this.flags & 0x1000000) != 0) {
            this.collisionFlags |= 0x10;
        }
        if (this.hasAnimFlag(8)) {
            this.collisionFlags |= 0x1000002;
        }
        if (this.hasAnimFlag(1)) {
            this.collisionFlags |= 0x1000005;
        }
        if (!this.hasAnimFlag(2)) {
            this.collisionFlags |= 0x20;
        }
        if (this.hasMotion()) {
            Actor.hitFlags = 0;
            this.resolveMovement();
            // When resolveMovement pushes (0x1000000 without 0x40), Actor.pushX and pushY replace
            // the step, and both are cleared for the next actor.
            final boolean pushed = (this.collisionFlags & 0x1000000) != 0 && (this.collisionFlags & 0x40) == 0;
            final int dx = pushed ? Actor.pushX : this.motion[2];
            final int dy = pushed ? Actor.pushY : this.motion[3];
            Actor.pushY = 0;
            Actor.pushX = 0;
            this.moveBy(dx, dy);
            if (dx != 0) {
                this.turnDirection = 99;
                // A horizontal move stopped by a wall (hit bit 4 without 0x10) records the blocked
                // direction for isTurnPending.
                if ((Actor.hitFlags & 4) != 0 && (Actor.hitFlags & 0x10) == 0) {
                    if (this.hasAnimFlag(4096)) {
                        this.turnDirection = -this.facing;
                    }
                    else {
                        this.turnDirection = this.facing;
                    }
                }
            }
        }
        // gripTimer is static, so one countdown is shared by all fighters. The first tick arms
        // it at 60, and action 9 starts after 60 more unpaused ticks with Idle queued after it.
        // Leaving any action with flag 0x10000000 resets it to 0.
        if ((this.animFlags & 0x10000000) != 0) {
            if (Fighter.gripTimer == 0) {
                Fighter.gripTimer = 60;
            }
            else if (!World.isPaused() && --Fighter.gripTimer == 0) {
                this.nextAction = 49;
                this.changeAction(9);
            }
        }
        boolean changed;
        decide: {
            // Decision order: loss of ground, normal handling, then the fallbacks for a blocked
            // turn. Each branch records whether the action changed.
            if ((this.animFlags & 2) != 0 && Actor.noGroundBelow() && !this.isDead()) {
                this.startFall();
                changed = true;
            }
            else if ((!this.isTurnPending() && (!this.hasTarget() || this.target.mode != 12 || !this.target.isLocked())) || !this.hasAnimFlag(16384)) {
                if (this.hasTarget()) {
                    if (this.target.mode == 5) {
                        // A mode 5 target below 35 px is deactivated, and the turn flag is set if
                        // it lies ahead.
                        if (this.target.heightAboveFloor() < 35) {
                            this.target.setActive(false);
                            if ((this.target.posX < this.posX && this.facing == -1) || (this.target.posX > this.posX && this.facing == 1)) {
                                this.turnDirection = this.facing;
                            }
                            else {
                                this.turnDirection = 99;
                            }
                        }
                        else if (!this.target.isAtFloor()) {
                            // A mode 5 target not at floor: an AI not in mode 4 leaves combat to
                            // Idle. The player or a mode 4 fighter goes to Combat_Idle in combat,
                            // or to WallStop (reactivating the target) without flag 8192, or to
                            // Walking from Idle or IdleToTurn.
                            if (this != Fighter.player && this.mode != 4) {
                                if (this.isInCombat()) {
                                    this.changeAction(49);
                                }
                            }
                            else if (this.currentAction != 49 && this.currentAction != 50) {
                                if (this.isInCombat()) {
                                    this.changeAction(75);
                                }
                                else if (!this.hasAnimFlag(8192)) {
                                    this.target.setActive(true);
                                    this.changeAction(29);
                                }
                            }
                            else {
                                this.changeAction(55);
                            }
                        }
                    }
                    else if (Actor.isSpecialMode(this.target.mode) && Fighter.opponent == this.target) {
                        // An engaged opponent as target: an inert Actor.kind 22 opponent activates
                        // its extra 2 slot once. Otherwise the fighter stops against it, or turns
                        // or draws when World stat 0 is nonzero.
                        if (!this.isDead() && !this.isInCombat()) {
                            if (((Actor) Fighter.opponent).kind == 22) {
                                short extra;
                                if (Fighter.opponent.inputSource == 0 && (extra = Fighter.opponent.getExtra(2)) != -1 && (Fighter.opponent.flags & 0x20000000) == 0) {
                                    Fighter.opponent.flags |= 0x20000000;
                                    final int slot;
                                    if ((slot = World.findActorSlot(extra)) != -1) {
                                        World.setSlotActive(slot, true);
                                    }
                                }
                            }
                            else if (this.isFacingTarget(Fighter.opponent) && (this.animFlags & 0x10000) != 0) {
                                this.animFlags |= 0x80;
                                this.setVelocityX(0);
                            }
                            else if (!this.isFacingTarget(Fighter.opponent) && World.getStat(0) != 0 && !this.isScripted()) {
                                this.turnAround(74);
                            }
                            else if (World.getStat(0) != 0 && !this.isScripted() && !this.hasAnimFlag(256)) {
                                this.changeAction(74);
                            }
                        }
                    }
                    else if (this.target.mode == 16 && this.hasAnimFlag(16384) && this.isFacingTarget(this.target)) {
                        // A mode 16 target ahead during a flag 16384 action stops the fighter with
                        // WallStop.
                        this.turnDirection = this.facing;
                        changed = this.changeAction(29);
                        break decide;
                    }
                }
                boolean handled = false;
                if (this.facing == -1 && this.inputSource == 1) {
                    // Swaps the left and right input nibbles when facing left.
                    final int high = this.inputBits >> 4 & 0xF;
                    final int low = this.inputBits & 0xF;
                    this.inputBits = (this.inputBits & ~0xF0 & ~0xF) | high | low << 4;
                }
                // A finished animation's command takes priority, so transitions are read only
                // while the animation plays or when it has no command.
                if (this.pendingCommand != -1 && this.rootPart.isFinished()) {
                    handled = this.executeCommand(this.pendingCommand);
                }
                else {
                    if ((this.animFlags & 4) != 0 && !Actor.noGroundBelow()) {
                        // Landing (flag 4 with ground below). Example: a player falling 200 px
                        // loses 1 health, an AI falling 200 px dies, and a 272 px fall kills
                        // anyone. World stat 4 makes the player's fall count as 0.
                        int fallHeight = this.posY - this.fallStartY;
                        if (this == Fighter.player) {
                            if (World.getStat(4) != 0) {
                                fallHeight = 0;
                            }
                            if (fallHeight >= 176) {
                                World.playSound(10);
                            }
                        }
                        else if (this.kind == 1) {
                            this.flags |= 0x10000;
                        }
                        World.markTile(this.posY / 16, 1);
                        if (fallHeight < 272 && (this == Fighter.player || fallHeight < 176)) {
                            this.updateTurnFlag();
                            // Mode 3 lands into Combat_Idle if facing the player, else Idle. It
                            // only gets here under 176 px, so it takes no fall damage.
                            if (this.mode == 3) {
                                if (this.isFacingTarget(Fighter.player)) {
                                    this.changeAction(75);
                                }
                                else {
                                    this.changeAction(49);
                                }
                            }
                            else {
                                if (fallHeight >= 176) {
                                    this.takeDamage(1, 3);
                                    if (this == Fighter.player) {
                                        World.playSfx(19);
                                    }
                                }
                                else if (this == Fighter.player) {
                                    World.playSfx(20);
                                }
                                // Survivors continue with nextAction if set, else Land (32).
                                if (!this.isDead()) {
                                    if (!this.isTurnPending() && this.queuedAction != 83) {
                                        if (this.nextAction != 83) {
                                            this.changeAction(this.nextAction);
                                            this.nextAction = 83;
                                        }
                                        else {
                                            this.changeAction(32);
                                        }
                                    }
                                    else if (this.nextAction != 83) {
                                        this.changeAction(this.nextAction);
                                        this.nextAction = 83;
                                    }
                                    else {
                                        this.changeAction(32);
                                    }
                                }
                            }
                        }
                        else {
                            this.die(Fighter.deathFrames[this.kind][3]);
                            // A kind 3 fighter killed by a fall queues World effect 6, and World
                            // action 6 for its extra 2.
                            if (this.kind == 3) {
                                World.queueEffect(this, -1, 6);
                                final short extra;
                                if ((extra = this.getExtra(2)) > 0) {
                                    World.queueAction(null, extra, 6);
                                }
                            }
                            else if (this == Fighter.player) {
                                World.playSfx(19);
                            }
                        }
                    }
                    if (this.inputTransitions != null) {
                        final int length = this.inputTransitions.length;
                        for (int i = 0; i < length; i += 2) {
                            final int mask = this.inputTransitions[i];
                            final int command = this.inputTransitions[i + 1];
                            // The first pair whose mask shares a bit with the input runs, and the
                            // queue is popped before its command.
                            if (this.hasInput(mask)) {
                                this.advanceQueue();
                                handled = this.executeCommand(command);
                                break;
                            }
                        }
                    }
                    if (this.noInputTransitions != null) {
                        final int length = this.noInputTransitions.length;
                        for (int i = 0; i < length; i += 2) {
                            final int mask = this.noInputTransitions[i];
                            final int command = this.noInputTransitions[i + 1];
                            // Fires when none of the mask bits is set, so a mask of 0 always
                            // matches. These rows are tried after the input rows in the same tick,
                            // and a match here replaces their result.
                            if ((~this.inputBits & mask) == mask) {
                                handled = this.executeCommand(command);
                                break;
                            }
                        }
                    }
                    // A scripted fighter in Idle with no matching row pops the head, so the queue
                    // does not stall.
                    if (!handled && this.inputSource == 2 && this.currentAction == 49 && this.hasQueuedActions()) {
                        this.advanceQueue();
                    }
                }
                changed = handled;
            }
            else if (Actor.noGroundBelow()) {
                this.startFall();
                changed = true;
            }
            else if (!this.isInCombat() && (this == Fighter.player || this.mode == 4)) {
                if (this.hasTarget() && this.target.mode == 12 && !this.isFacingTarget(this.target)) {
                    changed = false;
                }
                else {
                    this.changeAction(29);
                    changed = true;
                }
            }
            else {
                this.changeAction(75);
                changed = true;
            }
        }
        // After an action change, the per-tick event and the frame record are skipped, and
        // lastFrameId keeps the old sequence.
        if (changed) {
            return;
        }
        this.handleAnimEvent(this.currentAction, 0);
        this.actionTicks++;
        this.stepTicks++;
        this.lastFrameId = this.rootPart.seq;
        this.lastFrameIndex = this.rootPart.frame;
        this.lastFrameX = this.rootPart.frameTick;
    }

    private int getAnimFrames(final int n) {
        // Total duration of the action's sequence for this kind, used as the divisor that spreads
        // a velocity over the action. A zero duration throws ArithmeticException in those
        // divisions.
        final int id = this.lookupAnimId(n);
        return this.rootPart.anim.totalDuration(id);
    }

    public static void loadTables(final int n) {
        // Reads assets 0 to 7 as box/offset pairs for kinds 0 to 3 and asset 8 as effectOffsets.
        // Any exception stops loading silently, leaving the tables of later kinds null.
        Fighter.animBoxTable = new short[4][];
        Fighter.animOffsetTable = new short[4][];
        int i = 0;
        try {
            for (; i < 8; i += 2) {
                final int kindIndex = i >> 1;
                final byte[] boxData = World.readAsset(i);
                int pos = 2;
                // Each table starts with a 2-byte little-endian count; a box table holds count×3
                // shorts and an offset table count×2. Example: count bytes 2, 0 give 6 box shorts.
                final short boxCount = (short)((boxData[0] & 0xFF) | (boxData[1] & 0xFF) << 8);
                final int boxLength = boxCount * 3;
                final short[] boxTable = new short[boxLength];
                for (int j = 0; j < boxLength; j++) {
                    boxTable[j] = (short)((boxData[pos++] & 0xFF) | (boxData[pos++] & 0xFF) << 8);
                }
                Fighter.animBoxTable[kindIndex] = boxTable;
                final byte[] offsetData = World.readAsset(i + 1);
                int offsetPos = 2;
                final short offsetCount = (short)((offsetData[0] & 0xFF) | (offsetData[1] & 0xFF) << 8);
                final int offsetLength = offsetCount << 1;
                final short[] offsetTable = new short[offsetLength];
                for (int j = 0; j < offsetLength; j++) {
                    offsetTable[j] = (short)((offsetData[offsetPos++] & 0xFF) | (offsetData[offsetPos++] & 0xFF) << 8);
                }
                Fighter.animOffsetTable[kindIndex] = offsetTable;
            }
            final byte[] data = World.readAsset(8);
            int pos = 0;
            final int length = data.length;
            // Asset 8 has no count, so its whole length is read as little-endian shorts.
            final short[] table = new short[length >> 1];
            int index = 0;
            while (pos < length) {
                table[index] = (short)((data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8);
                index++;
            }
            Fighter.effectOffsets = table;
        }
        catch (Exception ex) {
        }
    }

    private int getBoxValue(final int index, final int column) {
        // index is the start of a box entry (entry × 3), and column 0 to 2 picks a value within
        // it.
        return this.boxes[index + column];
    }
}
