/**
 * Plays scripted sequences stored in Util.frameData, where each script is a set of byte tracks
 * that move the camera or entities and run timed commands frame by frame. load, and then reset,
 * must both run before a runner does any work, because load leaves frame at -1; updateAll drives
 * whichever runner is in the static current. Each tick advances a frame clock, reads the next
 * record of every unfinished track, runs the commands whose frame has come, and interpolates
 * camera or entity positions toward move targets. Commands can also queue entries in the shared
 * static pendingEntries table, which are checked after the tracks. When one entry resolves, the
 * runner stops and loads the chained script in place of the current one. When aborted is set,
 * updateAll ticks the runner repeatedly until the script is done.
 */
public final class ScriptRunner
{
    /**
     * Set by pause or by command 37 with argument 22, and cleared in this class only by resume.
     * While it is true and aborted is false, tick does nothing at all, not even the skip check.
     */
    public boolean paused;
    /**
     * Fast-forward flag, set by the skip check in tick or from outside. While it is set, every
     * tick advances one frame, menus are not opened and command 109 plays no sample. reset and
     * stop clear it, and updateAll sets it again before each forced tick.
     */
    public boolean aborted;
    /**
     * Frame clock in units of 62 per frame. Each tick adds clockStep, and a frame is run only once
     * the clock reaches 62, so a clockStep of 31 runs a frame every second tick.
     */
    private int tickTime;
    /**
     * Per-script movement switches set by command 38. Bit 1 stops X interpolation, bit 2 stops Y
     * or altitude interpolation, and bit 4 keeps an entity track's attribute values 1 and 2 at
     * frame 0. load clears all of them.
     */
    private int cond;
    /**
     * -1 after load (loaded but not running); 0 and up while running, where it names the frame the
     * next advancing tick will run; -2 after stop.
     */
    private short frame;
    /**
     * Byte offset of the next unconsumed record in each track, parallel to
     * Util.frameData[scriptIndex]. A track is finished once its offset reaches its length minus 2,
     * because the last two bytes hold the start offset rather than a record.
     */
    private int[] trackPositions;
    /**
     * Index into Util.frameData of the loaded script, or -1 before any load. stop keeps it, so
     * isDone relies on frame being -2 instead.
     */
    private int scriptIndex = -1;
    
    /**
     * The single runner that updateAll drives and stopCurrent stops.
     */
    public static ScriptRunner current;
    /**
     * Camera position at cameraKeyFrame, used as the start point of the current camera
     * interpolation. It is taken from Actor.cameraX and cameraY at frame 0 of a camera track, and
     * again each time a camera target frame is reached.
     */
    private static int cameraX, cameraY;
    /**
     * Frame at which cameraX and cameraY were recorded. It is -1 at frame 0, so the first segment
     * is spread over targetFrame + 1 frames.
     */
    private static int cameraKeyFrame = -1;
   
    // pending entries: [0] next script id, [1] type, [2] frame / trigger bit, [3] duration,
    // [4] mode, [5] x offset, [6] y offset, [7] alternate script id, [8] start time,
    // [9] owner script index, [10] state flags, [11] last trigger time
    private static int[][] pendingEntries;
    
    /**
     * scriptIndex of the last script that queued an entry with duration -1. While it is above 0,
     * clearPendingFor clears nothing.
     */
    private static int lastingScript = -1;
    
    /**
     * frameData index to load at the end of the current tick, or -1 for none. It is set only when
     * a pending entry resolves.
     */
    private static int chainedScript = -1;
    
    /**
     * Cleared at the start of every updateAll and set again only while a runner is current and
     * freezeWorld is true, so it holds for one update at a time.
     */
    static boolean holdActive;
    /**
     * Set from flag bit 1 of the trigger that starts the script (Entity). While a runner is
     * current, updateAll copies it into holdActive, and entities without attribute 0x80 skip
     * their update.
     */
    static boolean freezeWorld;
    /**
     * When true, load and updateAll request screens through Util.setPendingScreens, and tick lets
     * flag 65536 abort the script. Nothing in this class changes it after the static initializer.
     */
    static boolean skippable;
    /**
     * Set from flag bit 4 of the starting trigger; entity animations stand still while it is set.
     * stop clears it when the script ends.
     */
    static boolean scriptEnded = false;
    /**
     * Set from flag bit 2 of the starting trigger (world B calls it hideHud). While a runner is
     * current, updateAll copies it into stopping, which hides the HUD's action icon.
     */
    static boolean pauseInput;
    /**
     * Recomputed on every updateAll like holdActive: it is false unless a runner is current and
     * pauseInput is set.
     */
    static boolean stopping;
    
    // operand byte count of each command from 100 up
    private static int[] ops;
    
    /**
     * Only loads. The runner stays idle at frame -1 until reset is called.
     */
    public final void start(int n) 
    {
        load(n);
    }
    
    /**
     * Prepares script n for playing. It restarts the clock and cond, points each track at its
     * start offset, and resets player and global flags. It leaves frame at -1, so reset must
     * follow before tick does any work.
     */
    private void load(int n) 
    {
        // 62 equals one full frame, so the first tick after reset advances at once instead of
        // waiting.
        tickTime = 62; 
        frame = -1;
        cond = 0;
        byte[][] tracks = Util.frameData[n];
        trackPositions = new int[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            byte[] track = tracks[i];
            // The start offset is the track's last two bytes, little-endian: last bytes 10 and 1
            // give 10 + (1 << 8) = 266.
            trackPositions[i] = (track[track.length - 2] & 0xFF) + ((track[track.length - 1] & 0xFF) << 8);
        }
        scriptIndex = n;
        Player2.current.setBlockedFlag(false);
        Player2.current.clearAttribute(67108864);
        Util.clearAllFlags();
        // With skippable set, a screen change is requested here at load. updateAll makes the
        // matching request, setPendingScreens(-3, -2, false), when the script is released.
        if (skippable) Util.setPendingScreens(5, -2, false);
    }
    
    /**
     * Starts playback at frame 0 and clears aborted. It keeps trackPositions, so after a stop,
     * which nulls them, load must run before reset.
     */
    public final void reset() 
    {
        aborted = false;
        frame = 0;
    }
    
    /**
     * Ends playback. frame -2 makes isDone true, entries owned by this script are dropped unless a
     * lasting script is recorded, and controls are enabled again. scriptIndex stays set.
     */
    private void stop() 
    {
        aborted = false;
        
        scriptEnded = false;
        
        frame = -2;
        
        clearPendingFor(scriptIndex);
        // isRunning is false at frame -2, so updateAll no longer ticks a stopped runner that has
        // no positions.
        trackPositions = null;
        
        Util.enableControls();
        Actor.active = false;
    }
    
    public final void pause() 
    {
        paused = true;
    }
    
    public final void resume() 
    {
        paused = false;
    }
    
    /**
     * Finds the position of a script id in Util.frameOffsets, or -1 if it is absent. The result is
     * what load expects.
     */
    public static int indexOfScript(int scriptId) 
    {
        // Linear scan, so when an id appears twice the first position wins.
        for (int i = 0; i < (Util.frameOffsets).length; i++) {
            if ((Util.frameOffsets)[i] == scriptId) return i;
        }
        return -1;
    }
    
    public final boolean isRunning() 
    {
        // False both before reset (frame -1) and after stop (frame -2).
        return (scriptIndex >= 0 && frame >= 0);
    }
    
    public final boolean isDone() 
    {
        // A freshly loaded runner at frame -1 is neither running nor done.
        return (scriptIndex < 0 || frame == -2);
    }
    
    /**
     * Runs one update in this order: a skip check, the frame clock, one record per unfinished
     * track, interpolation of moves, at most one pending resolution, and then ending or chaining.
     * A record for a later frame stays in place, so it is read again on every tick and its move
     * target keeps driving the interpolation.
     */
    private void tick() 
    {
        if (!paused || aborted) { // not paused, or being skipped
            int clockStep = 62;
            // Util.clearEffect scales the step as a percentage when Util.soundOn is set. For
            // example, a clearEffect of 50 gives 31, so frames advance every second tick.
            if (Util.soundOn) clockStep = (62 * Util.clearEffect / 100);
            
            // The skip check runs before the frame work, so the abort already applies to this
            // tick. It also closes any open menu and dialog text and plays sound 17.
            if (skippable && Util.hasFlag(65536)) {
                aborted = true;
                if ((MenuSection.current != null)) {
                    MenuSection.current.reset();
                    MenuSection.current.releaseSprites();
                    MenuSection.current = null;
                }
                Util.clearDialogText();
                Util.playSound(17);
            }
            if (scriptIndex >= 0 && frame >= 0) {
                int done = 1;
                final byte tracks[][] = Util.frameData[scriptIndex];
                // now is the frame being run. frame is incremented below, so the first tick after
                // reset runs frame 0.
                final short now = frame;
                // advancing becomes 0 on ticks that do not advance a frame. On those ticks only the
                // movement interpolation below runs, and commands are neither run nor consumed.
                int advancing = 1;
                // An aborted script skips the wait and advances on every tick. When Util.soundOn
                // is false, an in-between tick returns at once, with no interpolation and no
                // pending checks.
                if (!aborted && tickTime < 62) {
                    tickTime += clockStep;
                    if (!Util.soundOn) return;
                    advancing = 0;
                } else {
                    // Subtracting 62 instead of zeroing keeps the remainder: tickTime 70 with a
                    // clockStep of 40 becomes 48.
                    tickTime -= 62;
                    tickTime += clockStep;
                    frame++;
                }
                for (int trackIndex = 0; trackIndex < tracks.length; trackIndex++) {
                    Entity trackEntity = null;
                    final byte[] track = tracks[trackIndex];
                    // Finished tracks skip all work and leave done unchanged.
                    if (trackPositions[trackIndex] < (track.length) - 2) { 
                        byte trackKind;
                        switch ((trackKind = track[0])) {
                            default: break;
                            
                            case 1: // camera track
                                // Frame 0 of a camera track captures the current camera as the
                                // start of the interpolation.
                                if (now == 0) {
                                    cameraKeyFrame = -1;
                                    cameraX = Actor.cameraX;
                                    cameraY = Actor.cameraY;
                                } 
                            break;
                            
                            case 2: // entity track
                            // Entity tracks name their entity by the short at offset 2. A missing
                            // entity leaves trackEntity null.
                            trackEntity = Entity.findById(Util.readShortAt(track, 2));
                            // At frame 0, an entity track clears attribute values 1 and 2 of its
                            // entity unless cond bit 4 is set.
                            if (now == 0 && trackEntity != null && (cond & 4) == 0) {
                                trackEntity.attributes &= ~3;
                            }
                            break;
                            
                            case 3: 
                                // Type 3 ids combine the track's short with the script and track
                                // index: short 5, scriptIndex 2 and track 1 give (5 << 16) + (2 <<
                                // 8) + 1 = 328193.
                                trackEntity = Entity.findById((Util.readShortAt(track, 2) << 16) + (scriptIndex << 8) + trackIndex);
                             break;
                        }
                        // readPos is a local cursor. It is written back to trackPositions only
                        // when the record's frame has been reached on an advancing tick.
                        int readPos = trackPositions[trackIndex];
                        // These hold the record's move target. targetFrame stays -1 when the
                        // record has no move command or its frame has passed, which turns off
                        // interpolation for this track on this tick.
                        int cameraTargetX = 0x0;
                        int cameraTargetY = 0x0;
                        short targetFrame = -1;
                        // recordFrame is the frame of this record. The record can be read many times
                        // before that frame arrives.
                        short recordFrame = Util.readShortAt(track, readPos);
                        readPos += 2;
                        byte commandCount = track[readPos++];
                        for (int indx = 0; indx < commandCount; indx++) {
                            byte command;
                            // command is a signed byte, so codes 100 to 127 take the table path.
                            // All other codes, negative ones included, go to the switch below.
                            if ((command = track[readPos++]) >= 100) {
                                // operandsStart lets the cursor skip exactly the table length
                                // afterwards, whether or not the command ran and however many
                                // bytes its case read.
                                int operandsStart = readPos;
                                int operandPos = readPos;
                                int operandCount = operandLength(command);
                                boolean playSample = false;
                                // Table commands run only on an advancing tick exactly at their
                                // record frame. A record consumed after its frame skips them.
                                if (advancing != 0 && now == recordFrame) {
                                    switch (command) {
                                    case 100:
                                        {
                                            short objectID = Util.readShortAt(track, operandPos);
                                            operandPos += 2;
                                            // Needs a track kind that sets trackEntity. The commands
                                            // that use trackEntity directly do not check it for null.
                                            trackEntity.sendTo(objectID, Util.readShortAt(track, operandPos), trackEntity);
                                            break;
                                        }
                                        
                                    case 101: // queue a pending entry
                                        {
                                            short nextScript = Util.readShortAt(track, operandPos);
                                            operandPos += 2;
                                            short type = Util.readShortAt(track, operandPos);
                                            operandPos += 2;
                                            short frameBit = Util.readShortAt(track, operandPos);
                                            operandPos += 2;
                                            short duration = Util.readShortAt(track, operandPos);
                                            operandPos += 2;
                                            short mode = Util.readShortAt(track, operandPos);
                                            operandPos += 2;
                                            short offsetX = Util.readShortAt(track, operandPos);
                                            operandPos += 2;
                                            short offsetY = Util.readShortAt(track, operandPos);
                                            operandPos += 2;
                                            short altScript = Util.readShortAt(track, operandPos);
                                            
                                            // Uses the first slot whose script id is -1. When all
                                            // 20 slots are in use, the entry is dropped without
                                            // notice.
                                            int slot = 0;
                                            while (slot < 20) {
                                                if (pendingEntries[slot][0] == -1) {
                                                    pendingEntries[slot][0] = nextScript;
                                                    pendingEntries[slot][1] = type;
                                                    pendingEntries[slot][2] = frameBit;
                                                    pendingEntries[slot][3] = duration;
                                                    pendingEntries[slot][4] = mode;
                                                    // Offsets are scaled by 2560, so an offset of 3 is
                                                    // stored as 7680 and later added directly to the
                                                    // player's posX or posY.
                                                    pendingEntries[slot][5] = offsetX * 2560;
                                                    pendingEntries[slot][6] = offsetY * 2560;
                                                    pendingEntries[slot][7] = altScript;
                                                    // The start time and the last trigger time both
                                                    // begin at the current Util.frameCounter. The
                                                    // pending check below treats a start time equal to
                                                    // frameCounter as the entry's first check.
                                                    pendingEntries[slot][8] = Util.frameCounter;
                                                    pendingEntries[slot][9] = scriptIndex;
                                                    pendingEntries[slot][10] = 0;
                                                    pendingEntries[slot][11] = Util.frameCounter;
                                                    
                                                    // A duration of -1 never expires by time, and it
                                                    // marks this script as lasting, which stops
                                                    // clearPendingFor from clearing anything.
                                                    if (duration == -1) lastingScript = scriptIndex;
                                                    break;
                                                }
                                                slot++;
                                            }
                                            break;
                                        }
                                        
                                    case 102: // open menu
                                        {
                                            short actorID = Util.readShortAt(track, operandPos);
                                            operandPos += 2;
                                            short page = Util.readShortAt(track, operandPos);
                                            operandPos += 2;
                                            short lastPage = Util.readShortAt(track, operandPos);
                                            operandPos += 2;
                                            short delay = Util.readShortAt(track, operandPos);
                                            operandPos += 2;
                                            short menuMode = Util.readShortAt(track, operandPos);
                                            
                                            Entity em = Entity.findById(actorID);
                                            
                                            int entityMenuMode;
                                            // Menu mode 1 maps to 1, mode 2 maps to 4, and any
                                            // other value maps to 16416.
                                            if (menuMode == 1) entityMenuMode = 1;
                                            else 
                                                if (menuMode == 2) entityMenuMode = 4;
                                                else entityMenuMode = 16416;
                                            
                                            // Any open menu is closed first, even when aborted,
                                            // and a new one is opened only when the script is not
                                            // being skipped.
                                            if ((MenuSection.current != null)) {
                                                MenuSection.current.reset();
                                                MenuSection.current.releaseSprites();
                                                MenuSection.current = null;
                                            }
                                            if (!aborted) {
                                                MenuSection.current = new MenuSection();
                                                
                                                MenuSection.current.open(em, Util.digitSprites[55], page, lastPage, delay, entityMenuMode);
                                            }
                                            break;
                                        }
                                        
                                    case 103:
                                        {
                                            short targetId = Util.readShortAt(track, operandPos);
                                            operandPos += 2;
                                            short selection = Util.readShortAt(track, operandPos);
                                            operandPos += 2;
                                            short optionNum = Util.readShortAt(track, operandPos);
                                            Entity target = Entity.findById(targetId);
                                            // A target id with no entity is ignored.
                                            if (target != null) applyCommand(target, selection, optionNum);
                                            break;
                                        }
                                        
                                    case 104:
                                        {
                                            short globalVar = Util.readShortAt(track, operandPos);
                                            operandPos += 2;
                                            short param = Util.readShortAt(track, operandPos);
                                            // The variable is selected first, so setVariable
                                            // writes to the selection made here.
                                            Util.selectVariable(globalVar);
                                            Util.setVariable(param);
                                            break;
                                        }
                                        
                                    case 105: // place X relative to another entity
                                        {
                                            short placedId = Util.readShortAt(track, operandPos);
                                            operandPos += 2;
                                            short otherId = Util.readShortAt(track, operandPos);
                                            operandPos += 2;
                                            // The offset is shifted into the 8-bit fixed-point
                                            // position scale and divided by 20: 40 gives (40 << 8)
                                            // / 20 = 512, two whole units.
                                            int dx = (Util.readShortAt(track, operandPos) << 8) / 20;
                                            Entity.findById(placedId).setPosX((Entity.findById(otherId)).posX + dx);
                                            break;
                                        }
                                        
                                    case 106: // place Y relative to another entity
                                        {
                                            short placedId = Util.readShortAt(track, operandPos);
                                            operandPos += 2;
                                            short otherId = Util.readShortAt(track, operandPos);
                                            operandPos += 2;
                                            // Uses the same scaling as command 105, applied to
                                            // posY.
                                            int dy = (Util.readShortAt(track, operandPos) << 8) / 20;
                                            (Entity.findById(placedId)).setPosY((Entity.findById(otherId)).posY + dy);
                                            break;
                                        }
                                        
                                    case 107:
                                        trackEntity.setDirection(Util.readShortAt(track, operandPos));
                                        break;
                                        
                                    case 108: // stage change
                                        {
                                            short levelId = Util.readShortAt(track, operandPos);
                                            // The level index comes from Util.levelBase + 1
                                            // together with the level id. The three spawn fields
                                            // follow in the next operands.
                                            Util.nextLevel = Util.levelIndex(1 + Util.levelBase, levelId);
                                            operandPos += 2;
                                            Util.spawnX = Util.readShortAt(track, operandPos);
                                            operandPos += 2;
                                            Util.spawnY = Util.readShortAt(track, operandPos);
                                            operandPos += 2;
                                            Util.spawnDir = Util.readShortAt(track, operandPos);
                                            Util.transitionTimer = 0;
                                            break;
                                        }
                                        
                                    case 109:
                                        // Command 109 is muted during a skip, while 115 plays even
                                        // then. Both use the shared sample code after the switch.
                                        if (!aborted) playSample = true;
                                        break;
                                        
                                    case 110:
                                        {
                                            short fade = Util.readShortAt(track, operandPos);
                                            // Fade 0 starts a fade-in, and fade 2 starts a
                                            // fade-out with a cleared screen. Fade 1 and any other
                                            // value do nothing.
                                            if (fade == 0) Util.beginFadeIn();
                                            else 
                                                if (fade == 1) 
                                                    {
                                                
                                            } else if (fade == 2) {
                                                Util.beginFadeOut();
                                                Player.clearScreen();
                                            }
                                            break;
                                        }
                                        
                                    case 111:
                                        {
                                            short targetId = Util.readShortAt(track, operandPos);
                                            operandPos += 2;
                                            short depth = Util.readShortAt(track, operandPos);
                                            // setDepth receives the short as read, negative values
                                            // included.
                                            Entity.findById(targetId).setDepth(depth);
                                            break;
                                        }
                                        
                                    case 112:
                                        {
                                            short burst = Util.readShortAt(track, operandPos);
                                            operandPos += 2;
                                            Actor.spawnBurst(burst, Entity.findById(Util.readShortAt(track, operandPos)));
                                            break;
                                        }
                                        
                                    case 113:
                                        {
                                            short actorX = Util.readShortAt(track, operandPos);
                                            operandPos += 2;
                                            short actorY = Util.readShortAt(track, operandPos);
                                            operandPos += 2;
                                            // All three coordinates are shifted into the 8-bit
                                            // fixed-point scale, and the third is passed as the
                                            // altitude argument.
                                            trackEntity.setPosAndAlt(actorX << 8, actorY << 8, Util.readShortAt(track, operandPos) << 8);
                                            break;
                                        }
                                        
                                    case 114:
                                        {
                                            short memberId = Util.readShortAt(track, operandPos);
                                            // Appends without a bounds check, so rosterIds must
                                            // have room for every member id queued in a level.
                                            Util.rosterIds[Util.cursorPos++] = memberId;
                                            Player2.current.updateWalk();
                                            break;
                                        }
                                        
                                    case 115:
                                        playSample = true;
                                        break;
                                        
                                    default:
                                        break;
                                    }
                                    // The first operand is the sample selection, and the second
                                    // short is read and ignored. Selections 0, 4, 5 and negatives
                                    // play nothing; 6 and up play directly; 1 to 3 play nothing
                                    // while any of channels 1 to 3 is busy.
                                    if (playSample) 
                                    {
                                        short selection = Util.readShortAt(track, operandPos);
                                        operandPos += 2;
                                        Util.readShortAt(track, operandPos);
                                        if (selection < 6) {
                                            // 1 to 3 play a random sample, never the same one twice in a row
                                            if ((selection == 1 || selection == 2 || selection == 3) &&
                                             !Util.isPlayingSound(1) && !Util.isPlayingSound(2) && 
                                             !Util.isPlayingSound(3)) 
                                            {
                                                int newSelection = Util.randomRange(1, 4);
                                                // Util.lastResult holds the previous pick. A value
                                                // of -1 means there is no pick yet, so the first
                                                // draw is accepted as is.
                                                if ((Util.lastResult != -1)) 
                                                {
                                                    while (Util.lastResult == newSelection) newSelection = Util.randomRange(1, 4);    
                                                }
                                                Util.lastResult = newSelection;
                                                Util.playSoundOnChannel(newSelection);
                                            }
                                        }
                                        else Util.playSound(selection);
                                    }
                                }
                                readPos = operandsStart + operandCount;
                            } else {
                                // Commands below 100 read their own operands and advance readPos
                                // even when they do not act, which keeps the cursor aligned with
                                // the record.
                                boolean hasArguments = false;
                                switch (command) {
                                    // An unknown code below 100 reads no operands, so the next
                                    // byte is taken as the next command.
                                    default: 
                                        break;
                                        
                                    case 11:
                                    case 12:
                                    case 21:
                                    case 31:
                                    case 41: // move target
                                        {
                                            short targetX = Util.readShortAt(track, readPos);
                                            readPos += 2;
                                            short targetY = Util.readShortAt(track, readPos);
                                            readPos += 2;
                                            // The target is kept only while the record's frame is
                                            // now or still ahead. Once that frame has passed, the
                                            // move is over.
                                            if (now <= recordFrame) {
                                                cameraTargetX = targetX;
                                                cameraTargetY = targetY;
                                                // Command 12's target is lowered before clamping:
                                                // 300 and 400 become 180 and 240.
                                                if (command == 12) {
                                                    cameraTargetX -= 120;
                                                    cameraTargetY -= 160;
                                                }
                                                // Commands 11 and 12 are clamped to the camera
                                                // limits keyMap[7] to [10].
                                                if (command == 11 || command == 12) {
                                                    cameraTargetX = Util.clamp(cameraTargetX, Util.keyMap[7], Util.keyMap[8]);
                                                    cameraTargetY = Util.clamp(cameraTargetY, Util.keyMap[9], Util.keyMap[10]);
                                                }
                                                // Setting targetFrame turns on interpolation for
                                                // this track further down.
                                                targetFrame = recordFrame;
                                            }
                                            break;
                                        }
                                        
                                    case 22:
                                    case 32:
                                    case 42: // animation
                                        // On in-between ticks (advancing == 0) this command's operands are
                                        // only skipped. The position is never stored in that case,
                                        // because the store at the end also requires advancing.
                                        {
                                            if (advancing != 0 && recordFrame <= now) {
                                                short animCode = Util.readShortAt(track, readPos);
                                                short reverse = Util.readShortAt(track, readPos + 2);
                                                if (trackEntity != null) {
                                                    // A reverse operand of 1 passes -1 as the direction;
                                                    // any other value passes 1.
                                                    trackEntity.setAnimation(animCode, reverse == 1 ? -1 : 1);
                                                    trackEntity.time = 62;
                                                }
                                            }
                                            readPos += 4;
                                        }
                                        break;
                                        
                                    case 23:
                                    case 43: // set attribute bits
                                        {
                                            if (advancing != 0 && recordFrame <= now) {
                                                // The mask is a four-byte int read with
                                                // Util.readIntAt, which is why the cursor moves by
                                                // 4.
                                                int bits = Util.readIntAt(track, readPos);
                                                if (trackEntity != null) {
                                                    trackEntity.attributes |= bits;
                                                    // After the OR, facing bit 1 is made to follow
                                                    // attribute bit 1, whether or not the mask contained
                                                    // that bit.
                                                    if ((trackEntity.attributes & 1) != 0) {
                                                        trackEntity.facing |= 1;
                                                    } else {
                                                        trackEntity.facing &= ~1;
                                                    }
                                                }
                                            }
                                            readPos += 4;
                                        }
                                        break;
                                        
                                    case 24:
                                    case 44: // clear attribute bits
                                        {
                                            if (advancing != 0 && recordFrame <= now) {
                                                int bits = Util.readIntAt(track, readPos);
                                                if (trackEntity != null) {
                                                    trackEntity.attributes &= ~bits;
                                                }
                                            }
                                            readPos += 4;
                                        }
                                        break;
                                        
                                    case 25:
                                        // Operands are always skipped, and the command runs only
                                        // at this exact frame. Earlier frames leave the position
                                        // unstored, so the record is read again.
                                        {
                                            short selection = Util.readShortAt(track, readPos);
                                            readPos += 2;
                                            short optionNum = Util.readShortAt(track, readPos);
                                            readPos += 2;
                                            if (advancing != 0 && recordFrame == now && trackEntity != null) {
                                                applyCommand(trackEntity, selection, optionNum);
                                            }
                                        }
                                        break;
                                        
                                    case 34:
                                    case 35:
                                    case 36:
                                        // An entity id, which no command uses.
                                        readPos += 2;
                                        hasArguments = true;
                                        break;
                                        
                                    case 37:
                                    case 38:
                                    case 39:
                                        hasArguments = true;
                                        break;
                                }
                                if (hasArguments) {
                                    // 34/37 carry one argument, 35/38 two, 36/39 three
                                    int argc = (command - 34) % 3 + 1;
                                    short arg2 = -1;
                                    short arg1 = -1;
                                    // argc is 1 to 3 here, so arg1 is always read. A third
                                    // argument is read and dropped.
                                    if (argc > 0) {
                                        arg1 = Util.readShortAt(track, readPos);
                                        readPos += 2;
                                    }
                                    if (argc >= 2) {
                                        arg2 = Util.readShortAt(track, readPos);
                                        readPos += 2;
                                    }
                                    if (argc >= 3) {
                                        Util.readShortAt(track, readPos);
                                        readPos += 2;
                                    }
                                    // Commands 34 to 36 run no action. Only commands 37 to 39 act, and
                                    // only at their exact frame.
                                    if (command >= 37 && advancing != 0 && recordFrame == now) {
                                        // Command 37 picks an action by arg1, and codes 24, 29, 30
                                        // and anything above 34 do nothing. Command 39, with three
                                        // arguments, matches neither branch and does nothing.
                                        if (argc == 1) {
                                            switch (arg1) {
                                                case 0:
                                                    Player2.current.resetPose();
                                                    break;
                                                case 1:
                                                    Util.beginScrollIn();
                                                    break;
                                                case 2:
                                                    Util.beginScrollOut();
                                                    break;
                                                case 3:
                                                    Util.disableControls();
                                                    break;
                                                case 4:
                                                    Util.enableControls();
                                                    break;
                                                case 5:
                                                    Util.startPulse();
                                                    break;
                                                case 6:
                                                    Util.stopPulse();
                                                    break;
                                                case 7:
                                                    Player2.current.setAttribute(2097152);
                                                    break;
                                                case 8:
                                                    Player2.current.clearAttribute(2097152);
                                                    break;
                                                case 9:
                                                    Actor.resetCamera();
                                                    break;
                                                case 10:
                                                    Util.stopFlash();
                                                    break;
                                                case 11:
                                                    Util.beginFadeHold();
                                                    break;
                                                case 12:
                                                    Util.startFlash();
                                                    break;
                                                case 13:
                                                    Player2.current.offsetY &= ~0x1000;
                                                    break;
                                                case 14:
                                                    Player2.current.resetState3();
                                                    break;
                                                case 15:
                                                    Actor.active = true;
                                                    break;
                                                case 16:
                                                    Entity.removeByType(3);
                                                    Entity.removeByType(26);
                                                    Entity.removeByType(30);
                                                    break;
                                                case 17:
                                                    Util.sceneComplete = true;
                                                    break;
                                                case 18:
                                                    Actor.followCamera = true;
                                                    break;
                                                case 19:
                                                    Actor.followCamera = false;
                                                    break;
                                                case 20:
                                                    Util.resetTimer();
                                                    break;
                                                case 21:
                                                    Actor.focus.activate();
                                                    break;
                                                case 22:
                                                    // Code 22 pauses this runner from inside its own
                                                    // script. From the next tick nothing runs until
                                                    // resume is called or aborted is set.
                                                    paused = true;
                                                    break;
                                                case 23:
                                                    Player2.current.params[48] = 64;
                                                    break;
                                                case 25:
                                                    Entity.startMarker.sendTo(5007, -1, null);
                                                    break;
                                                case 26:
                                                    Entity.startMarker.sendTo(5008, -1, null);
                                                    break;
                                                case 27:
                                                    Player2.current.hidden = true;
                                                    break;
                                                case 28:
                                                    Player2.current.hidden = false;
                                                    break;
                                                case 31:
                                                    Player2.current.restoreHealth();
                                                    break;
                                                case 32:
                                                    Util.skipScripts = true;
                                                    break;
                                                case 33:
                                                    Util.skipScripts = false;
                                                    break;
                                                case 34:
                                                    Player2.current.keyMask &= ~0x1090;
                                                    Player2.current.keyMaskHeld &= ~0x1090;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } else if (argc == 2) {
                                            // Command 38 with arg1 0, 1 or 4 sets or clears cond
                                            // bit 1, 2 or 4; an arg2 of 1 sets the bit and any
                                            // other value clears it. The other codes act on the
                                            // player, Actor stats or the start marker.
                                            switch (arg1) {
                                                case 0:
                                                    if (arg2 == 1) cond |= 1;
                                                    else cond &= ~1;
                                                    break;
                                                case 1:
                                                    if (arg2 == 1) cond |= 2;
                                                    else cond &= ~2;
                                                    break;
                                                case 2:
                                                    Actor.setStat(2, 4, arg2);
                                                    break;
                                                case 4:
                                                    if (arg2 == 1) cond |= 4;
                                                    else cond &= ~4;
                                                    break;
                                                case 6:
                                                    Player2.current.selectWeapon(arg2, false);
                                                    break;
                                                case 7:
                                                    // An arg2 of 0 clears attribute 1048576 and unblocks
                                                    // the player. Any other value only sets the
                                                    // attribute.
                                                    if (arg2 == 0) {
                                                        Player2.current.clearAttribute(1048576);
                                                        Player2.current.setBlockedFlag(false);
                                                    } else Player2.current.setAttribute(1048576);
                                                    break;
                                                case 8:
                                                    // arg2 values 0, 1 and 2 select start marker
                                                    // parameters 3, 2 and 4. Other values change
                                                    // nothing.
                                                    if (arg2 == 0) Entity.startMarker.setParamD(3);
                                                    else if (arg2 == 1) Entity.startMarker.setParamD(2);
                                                    else if (arg2 == 2) Entity.startMarker.setParamD(4);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                }
                            } 
                        }
                        
                        if (advancing != 0) {
                            // Each track consumes at most one record per advancing tick. Two
                            // records for the same frame therefore run on successive ticks, and
                            // the second sees now above its frame, so its exact-frame commands do
                            // not run.
                            if (recordFrame <= now) trackPositions[trackIndex] = readPos;
                        }
                        // done stays 1 only if every track is finished after this tick, including
                        // the tracks that were skipped as finished.
                        if (trackPositions[trackIndex] < (track.length) - 2) done = 0;
                        if (targetFrame >= 0) {
                            int percent = 100;
                            
                            // With Util.soundOn set, percent shrinks every interpolation step to
                            // Util.clearEffect percent.
                            if (Util.soundOn) percent = Util.clearEffect;
                            if (trackKind == 1) {  
                                // Once the camera reaches targetFrame, cameraKeyFrame equals it,
                                // and the camera is no longer moved toward that target.
                                if (cameraKeyFrame != targetFrame) {
                                    int oldX = Actor.cameraX;
                                    int oldY = Actor.cameraY;
                                    // This is linear interpolation from the key point: start 0 at
                                    // key -1, target 100 at frame 9 and now 4 give 0 + 5 * 100 /
                                    // 10 = 50.
                                    Actor.cameraX = cameraX + (now - cameraKeyFrame) * (cameraTargetX - cameraX) / (targetFrame - cameraKeyFrame);
                                    Actor.cameraY = cameraY + (now - cameraKeyFrame) * (cameraTargetY - cameraY) / (targetFrame - cameraKeyFrame);
                                    if (Util.soundOn) {
                                        // With Util.soundOn set, only percent of the step from the
                                        // current camera is taken: old 40, new 50 and percent 50
                                        // give 45.
                                        Actor.cameraX = oldX + (Actor.cameraX - oldX) * percent / 100;
                                        Actor.cameraY = oldY + (Actor.cameraY - oldY) * percent / 100;
                                    }
                                    
                                    Actor.setTarget(Actor.cameraX, Actor.cameraY, 0, 3);
                                    // Reaching the target frame makes it the new key point for the
                                    // next camera segment.
                                    if (now == targetFrame) {
                                        cameraX = Actor.cameraX;
                                        cameraY = Actor.cameraY;
                                        cameraKeyFrame = targetFrame;
                                    }
                                }
                            } else if (trackEntity != null) {
                                // The remaining distance in whole units is divided by the frames
                                // left, this one included. Target 100, posX 40 (after >> 8),
                                // targetFrame 9 and now 6 give 60 / 4 = 15 units, which percent
                                // then scales. At now equal to targetFrame the divisor is 1, so
                                // the whole remainder is covered.
                                int moveX = (cameraTargetX - (trackEntity.posX >> 8)) / (targetFrame - now + 1) * percent / 100;
                                int moveY = (cameraTargetY - (trackEntity.posY >> 8)) / (targetFrame - now + 1) * percent / 100;
                                
                                // When Util.isSpecialReady is true, the Y move targets altitude
                                // instead of posY, both here and in the update below.
                                if (Util.isSpecialReady()) {
                                    moveY = (cameraTargetY - (trackEntity.altitude >> 8)) / (targetFrame - now + 1) * percent / 100;
                                }
                                if ((cond & 0x1) == 0) {
                                    // The step is shifted back to fixed point before it is added.
                                    trackEntity.posX += moveX << 8;
                                }
                                if ((cond & 0x2) == 0) {
                                    if (Util.isSpecialReady()) {
                                        trackEntity.altitude += moveY << 8;
                                    } else {
                                        trackEntity.posY += moveY << 8;
                                    }
                                } 
                            }
                        }
                    } 
                }
            
            // Pending entries are checked on every tick that gets past the clock check, in-between
            // ones included. Only entries owned by this script index are considered.
            int owner = scriptIndex;
            boolean finished = done != 0;
            boolean resolved = false;
            int entryIndex = 0;
            
            // Only entries owned by this script are checked. The first entry that finishes (resolved)
            // ends the scan, so at most one entry is resolved per tick.
            while (entryIndex < 20) {
                if (pendingEntries[entryIndex][9] == owner && pendingEntries[entryIndex][0] != -1) {
                    // Duration is counted in Util.frameCounter units from the start time: start
                    // 100 with duration 30 stays within until frameCounter 129.
                    boolean withinDuration = Util.frameCounter - pendingEntries[entryIndex][8] < pendingEntries[entryIndex][3];
                    boolean live = pendingEntries[entryIndex][3] == -1 || withinDuration;
                    // Once all its tracks are finished, every entry of the script counts as
                    // expired, whatever its duration.
                    live = live && !finished;
                    int entryMode = pendingEntries[entryIndex][4];
                    int entryType = pendingEntries[entryIndex][1];
                    // Only type 1 uses the trigger bit to stop listening for input; type 0
                    // resolves on its trigger instead.
                    boolean triggered = entryType == 1 && (pendingEntries[entryIndex][10] & 0x1) != 0;
                    
                    Player2 entityRyu;
                    switch (entryType) {
                        // Types 0 and 1 attach a child to the player. Type 0 resolves as soon as
                        // its input arrives, while type 1 keeps running after the trigger until it
                        // expires.
                        case 0:
                        case 1:
                            entityRyu = Player2.current;
                            if (live) {
                                // A start time equal to Util.frameCounter means the counter has
                                // not moved since the entry was queued. Only then is the child
                                // created, and modes 1 and 2 place it at the player's position
                                // plus the scaled offsets.
                                if (pendingEntries[entryIndex][8] == Util.frameCounter) {
                                    int childDuration = pendingEntries[entryIndex][3];
                                    
                                    if (entryMode == 0 || 1 == entryMode || 2 == entryMode) {
                                        int childFrame = (pendingEntries[entryIndex][2]);
                                        
                                        Entity child = entityRyu.createChild(childFrame, childDuration); 
                                        entityRyu.setLinked(child);
                                        if (1 == entryMode || 2 == entryMode) 
                                        {
                                            int positionX = (entityRyu.posX + pendingEntries[entryIndex][5]);
                                            int positionY = (entityRyu.posY + pendingEntries[entryIndex][6]);
                                            entityRyu.getLinked().setPos(positionX, positionY);
                                        }
                                    } else entityRyu.setLinked(null);
                                } else if (!triggered) {
                                    // On later checks the linked child is refreshed. In mode 1 it
                                    // keeps following the player with the same offsets, while mode
                                    // 2 places it only once.
                                    if (entityRyu.getLinked() != null) ((Actor) entityRyu.getLinked()).refresh();
                                    if (1 == entryMode) 
                                    {
                                        int positionX = (entityRyu.posX + pendingEntries[entryIndex][5]);
                                        int positionY = (entityRyu.posY + pendingEntries[entryIndex][6]);
                                        
                                        entityRyu.getLinked().setPos(positionX, positionY);
                                    }
                                }
                                if (!triggered) {
                                    // The input tested is bit [2] of the entry: a frameBit of 3
                                    // tests mask 8.
                                    if (Entity.consumeInput(1 << pendingEntries[entryIndex][2])) {
                                        if (entryType != 1) {
                                            resolved = true;
                                            Util.clearAllFlags();
                                        }
                                        // State bit 1 records the trigger, and it later selects
                                        // the main next script over the alternate one.
                                        pendingEntries[entryIndex][10] |= 1;
                                        
                                        if (entityRyu.getLinked() != null) entityRyu.dismissChild();
                                    }
                                }
                            } else if (entryType == 1) {
                                // An expired type 1 entry resolves and finishes its child whether
                                // or not it was triggered.
                                entityRyu.finishChild();
                                resolved = true;
                            } else {
                                // An expired type 0 entry resolves only while the player still has
                                // a linked child; otherwise it stays in the table.
                                if (entityRyu.getLinked() != null) {
                                    resolved = true;
                                    entityRyu.finishChild();
                                } 
                            }
                            break;
                            
                        case 2:
                            // Type 2 is a plain timer. It resolves when it expires or the script
                            // finishes, never by input, so it never sets the trigger bit and takes
                            // its alternate script when one is set.
                            if (!live) resolved = true;
                            break;
                            
                        case 3:
                            if (live) {
                                // Type 3 lasts while triggers keep coming at least every 16
                                // game ticks.
                                if (Util.frameCounter - pendingEntries[entryIndex][11] < 16) {
                                    // On the first check a marker is placed, offset by [5] and [6]
                                    // for modes 1 and 2. On later checks mode 1 moves it with the
                                    // player.
                                    if (pendingEntries[entryIndex][8] == Util.frameCounter) {
                                        if (1 == entryMode || 2 == entryMode) Player2.current.placeMarker(Player2.current.posX + pendingEntries[entryIndex][5], Player2.current.posY + pendingEntries[entryIndex][6], 9);
                                        else Player2.current.placeMarker(Player2.current.posX, Player2.current.posY, 9);
                                    } else if (1 == entryMode) Actor.moveMarker(Player2.current.posX + pendingEntries[entryIndex][5], Player2.current.posY + pendingEntries[entryIndex][6]);
                                    // Each consumed input moves the last trigger time forward.
                                    // Since [11] starts equal to the start time, the first input
                                    // must come within 16 ticks of queuing.
                                    if (Entity.consumeInput(1 << pendingEntries[entryIndex][2])) pendingEntries[entryIndex][11] = Util.frameCounter;
                                } else {
                                    // A gap of 16 ticks or more ends the entry without setting the
                                    // trigger bit, so the alternate script applies if one is set.
                                    Player2.current.clearMarkerLink();
                                    resolved = true;
                                } 
                            } else {
                                // Expiry by duration or by script end sets the trigger bit, so the
                                // main next script is used.
                                pendingEntries[entryIndex][10] |= 1;
                                Player2.current.clearMarkerLink();
                                resolved = true;
                            } 
                            break;
                            
                        default: 
                            break;
                    } 
                }
                if (resolved) break;
                entryIndex++;
            }
            if (resolved) {
                // The alternate id [7] replaces the main id only when it is above 0 and the entry
                // was never triggered. For example, with main 40 and alternate 41, an untriggered
                // type 2 timer chains to 41.
                int nextScriptId = pendingEntries[entryIndex][0];
                if (pendingEntries[entryIndex][7] > 0 && (pendingEntries[entryIndex][10] & 0x1) == 0) {
                    nextScriptId = pendingEntries[entryIndex][7];
                }
                // A next script id not found in frameOffsets chains to nothing.
                if ((chainedScript = indexOfScript(nextScriptId)) < 0) chainedScript = -1;
                clearPendingFor(pendingEntries[entryIndex][9]);
                if (lastingScript > 0) {
                    lastingScript = -1;
                }
            }
            // When all tracks are finished, stop sets frame -2, and updateAll releases the runner
            // once no menu is open.
            if (done != 0) stop(); // end of script
            
            // Chaining restarts this same runner on the new script within the tick: stop drops the
            // old state, and load and reset start the new one at frame 0, which runs on the next
            // tick.
            if (chainedScript != -1) 
            {
                stop();
                load(chainedScript);
                reset();
                chainedScript = -1;
            }
        }
        }
    }
    
    /**
     * Returns the operand byte count of table commands 100 to 115, taken from the 16-entry ops
     * table.
     */
    static int operandLength(int command) 
    {
        return ops[command - 100];
    }
    
    /**
     * Applies one entity action chosen by selection, with optionNum as its argument. Command 103
     * uses it for any entity id, and command 25 uses it for the track's own entity. Unknown
     * selections and options do nothing.
     */
    private static void applyCommand(Entity entity, short selection, short optionNum) 
    { 
       switch (selection) {
            default: 
                break;
                  
            case 0: 
                // Negative depths are ignored.
                if (optionNum >= 0) {
                    entity.setDepth(optionNum);
                    break;
                }
            break;
                 
            case 1: 
                // Options 0, 1 and 3 toggle attributes 128, 16 and 64. Option 2 enables the entity
                // if attribute 32 is set and disables it otherwise.
                switch (optionNum) {
                    case 0: 
                        if (entity.hasAttribute(128)) entity.clearAttribute(128);
                        else entity.setAttribute(128);
                        break;
                            
                    case 1:
                        if ((entity.hasAttribute(16))) entity.clearAttribute(16);
                        else entity.setAttribute(16);
                        break;
                        
                     case 2:
                        if ((entity.hasAttribute(32))) entity.enable();
                        else entity.disable();
                        break;
                        
                     case 3:
                        if ((entity.hasAttribute(64))) entity.clearAttribute(64);
                        else entity.setAttribute(64);
                        break;
                  
                    case 4:
                        entity.enable();
                        // Option 4 enables the entity and then sets attribute values 4 and 8
                        // together, as mask 12.
                        entity.setAttribute(12);
                        break;
                       
                   case 5:
                       entity.freeze();
                       break;
                    
                   case 6:
                       entity.unfreeze();
                       break;
                       
                }
                break;
             
            case 2:
                entity.resetState();
                break;
             
            case 3: // restart the current animation
                // tileCol is read before the reset to -1, so the same code can be applied again
                // afterwards.
                int anim = entity.tileCol;
                entity.setAnimation(-1, 1);
                entity.setAnimation(anim, 1);
                break;
                  
            case 4: 
           // Selections 4 and 9 use inverted sense: an optionNum of 0 sets the attribute, and any
           // other value clears it.
           if (optionNum == 0) entity.setAttribute(67108864);
           else entity.clearAttribute(67108864);
           break;
           
            case 5:
                // Clears bit optionNum of params[0]. For example, 2 clears mask 4.
                entity.params[0] &= (~(1 << optionNum));
                break;
                  
            case 6: 
            // The value is stored in fixed point, so an optionNum of 3 gives 768. For the player,
            // the same value also goes to Actor.spawnCount.
            entity.spareE = (optionNum << 8);
            if (entity == Player2.current) Actor.spawnCount = entity.spareE;
            break;
            
            case 7:
                entity.spareF = (optionNum << 8);
                break;
                 
            case 8: 
              entity.params[10] = optionNum;
              break;
              
           case 9:
            if (optionNum == 0) entity.setAttribute(2097152);
            else entity.clearAttribute(2097152);
            break;
       } 
    }
    
    public static void clearPending() 
    {
        lastingScript = -1;
        int i = 0;
        
        while (i < 20) {
            pendingEntries[i][0] = -1;
            pendingEntries[i][9] = -1;
            i++;
        }
    }
    
    /**
     * Empties the entries owned by script index i. If a lasting script above 0 is recorded, it
     * clears nothing.
     */
    private static void clearPendingFor(int i) 
    {
        if (lastingScript > 0) return;
        int j = 0;
        
        while (j < 20) {
            if (pendingEntries[j][9] == i) {
                pendingEntries[j][0] = -1;
                pendingEntries[j][9] = -1;
            }
            j++;
        }
    }
    
    /**
     * Drives current once per call. holdActive and stopping are recomputed on every call, so they
     * drop back to false as soon as no runner is current.
     */
    static void updateAll() 
    {
        holdActive = false; 
        stopping = false;
        if (current != null) {
            if (current.isRunning()) current.tick();
            
            if ((freezeWorld)) holdActive = true;
            if (pauseInput) stopping = true;
            // A finished runner is released only once MenuSection.current is null. Release clears
            // flag bits 16416, 32768 and 65536.
            if (current.isDone() && MenuSection.current == null) {
                current = null;
                Util.clearFlagBits(16416);
                Util.clearFlagBits(32768);
                Util.clearFlagBits(65536);
                if (skippable) {
                    Util.setPendingScreens(-3, -2, false);
                    return;
                }
            } else {
                // A skip fast-forwards the rest of the script in one call. Each forced tick
                // advances one frame and runs its commands, except that menus stay closed and
                // command 109 samples are skipped, until frame reaches -2.
                if (current.aborted) {
                    while (!current.isDone()) {
                        // aborted is set again before each tick because stop and reset clear it,
                        // which matters when a chained script starts during the loop.
                        current.aborted = true;
                        current.tick();
                    }
                    
                    current = null;
                    Util.clearFlagBits(16416);
                    Util.clearFlagBits(32768);
                    Util.clearFlagBits(65536);
                    if (skippable) Util.setPendingScreens(-3, -2, false);
                }
            }
        }
    }
    
    /**
     * Stops and drops current without the flag clearing and screen request that updateAll makes on
     * release.
     */
    static void stopCurrent() 
    {
        if ((current != null)) current.stop();
        current = null;
    }
    
    static {
        // Twenty slots of twelve fields each, matching the limit of 20 used by every scan of the
        // table.
        pendingEntries = new int[20][12];
        freezeWorld = false;
        skippable = false;
        
        // The index is command - 100: command 100 takes 4 bytes, 101 takes 16 (eight shorts) and
        // 102 takes 10 (five shorts).
        ops = new int[] { 4, 16, 10, 6, 4, 6, 6, 2, 8, 4, 2, 4, 4, 6, 2, 4 };
    }
}
