import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Holds the player's career state: track configurations, event progress,
 * car statistics, and the active event parameters for the current race.
 *
 * Data is loaded from the "c.dat" resource with the following binary layout:
 *
 *   c.dat format:
 *     ubyte  trackCount
 *     ubyte  startEvents (events unranked at start, spread over the first tracks)
 *     per track (trackCount entries):
 *       ubyte  (stored only)
 *       ubyte  themeIndex
 *       ubyte  carType
 *       5 ints reward per difficulty
 *       ubyte  eventCount
 *       per event (eventCount entries):
 *         ubyte  eventType
 *         type-dependent parameter groups of 5 ubytes each
 *
 *   after the tracks:
 *     int    initial value of stats[0]
 *     ubyte  carCount
 *     per car:
 *       6 ubytes  level, tier, grade, speed, handling, acceleration
 *       ubyte     rank count, followed by that many ubytes (stored doubled)
 *       int       cost
 *       4 ints    bonus values A-D
 *
 * c.dat is loaded once and kept in memory for the session.
 */
public class CareerData implements KeyHandler, Displayable {

    // ---- Track configuration ----
    /** Per-track config, 8 ints each: [0] as read, [1] theme index, [2] car type, [3..7] reward per difficulty */
    private static int[] trackInfo;
    /** Total number of tracks */
    public static int trackCount;
    /** Total event slots across all tracks */
    private static int slotTotal;

    // ---- Per-event parameter data ----
    /**
     * Per-track, per-event parameter groups.
     * Index by [track][event][paramGroup][paramIndex]; [0][0] holds the event type.
     */
    public static int[][][][] eventData;

    /**
     * Per-track, per-event result codes (-2 = locked, -1 = not yet won, otherwise the best difficulty won).
     */
    public static int[][] eventStates;

    /**
     * Per-track, per-event score earned.
     */
    public static int[][] eventScores;

    // ---- Career stats ----
    /** Career stats array, indices: 0=reward total (compared against car costs), 1=ranked events, 2=raceCount, 3=maxSpeed, 4=avgSpeed, 5=totalSpeedValue, 6=totalDistance, 7=wins, 8=losses, 9=losses in type 5 events, 10=completion%, 11=totalTime, 12..14=most used entries (set by updateStats), 15=topSpeed, 16=new best count, 17=totalScore, 18=bestScoreRace, 19-34=per-type (score,count) pairs for 8 types */
    public static int[] stats;
    /** Usage counters indexed by the race's car id */
    public static int[] carCounts;
    /** Usage counters indexed by theme */
    public static int[] themeCounts;
    /** Times each track was used */
    public static int[] trackCounts;

    /** Formatted display strings for the stats list (filled by formatStats()). */
    public static String[] statValues;

    // ---- Selected event for the next race ----
    /** Selected track config index */
    public static int currentTrack;
    /** Selected event index within that track */
    public static int currentEvent;
    /** Selected car id for the current event */
    public static int currentCar;
    /** Selected difficulty of the current event */
    public static int currentDifficulty;
    /** Location shown by the time trial track list, first index of Tracks.trackIndex */
    public static byte currentLocation;

    // ---- Car database ----
    public static int[] carLevel;
    public static int[] carGrade;
    public static int[] carSpeed;
    public static int[] carHandling;
    public static int[] carAccel;
    /** Car level rated 0-10 */
    public static int[] carLevelRating;
    /** Rank values per car, stored doubled */
    public static int[][] carSpeedRank;
    /** Car grade rated 0-10 */
    public static int[] carGradeRating;
    public static int[] carTier;
    public static int[] carBonusA;
    public static int[] carBonusB;
    public static int[] carBonusC;
    public static int[] carBonusD;
    /** Car purchase cost [carCount] */
    public static int[] carCost;

    /** Bitfield of unlocked cars (bit N = car N unlocked) */
    public static int unlockedMask;
    public static int selectedIndex;

    public static String lastMessage = "";

    /** Stored records; column 1 holds the value used by startRace */
    public static int[][] timeRecords;
    /** Place of each stored record, one per row of timeRecords */
    public static int[] placements;

    public static String[] textLabels;

    public static int[] aiCounts;
    public static int[] pendingCounts;
    /** Best time in ms per track id, -1 when none, and the car that set it */
    public static int[] bestTimes;
    public static int[] bestTimeCars;

    public static byte bytePrimary = 0;
    public static byte byteSecondary = 0;

    public static String pendingText = "";
    public static boolean pendingFlag;
    public static byte pendingIndex = -1;

    /** Record data passed to the race when racing with the primary record */
    public static byte[] primaryBuffer;
    /** Track id that primaryBuffer was recorded on, -1 when none */
    public static int recordTrack = -1;
    /** True if the last result beat the stored record or there was none */
    public static boolean recordBroken = false;
    /** Record data passed to the race when racing with the secondary record */
    public static byte[] secondaryBuffer;
    /** Record value for the active race, -1 when none */
    public static int bestValue = -1;

    /** True once data has been loaded from c.dat for this session. */
    private static boolean dataLoaded;

    /** Theme display name text ids */
    public static final int[] themeNameIds = {10, 11, 12, 13, 14};

    /** Event type display names */
    public static final String[] modeNames = {
        "STREETRACE", "CONE", "KUDOS", "DRIFT", "ONE ON ONE",
        "TIMED RUN", "HOT LAP", "OVERTAKE", "TIME TRIAL"
    };

    /** Event type display name text ids, indexed by event type */
    public static final int[] eventTypeIds = {55, 56, 57, 58, 59, 60, 61, 62};

    /** Display name text ids for the carCounts entries */
    public static final int[] carNameIds = {67, 68, 64, 63, 65, 66, 69, 70};

    // ---- Init ----

    /**
     * Loads track and car data from the c.dat resource.
     * Called once per session — no-op if data has already been loaded.
     */
    public static void loadData() {
        // Returns early on later calls, so progress, stats and car unlocks from earlier in the
        // session are kept rather than reset to their loaded values.
        if (dataLoaded) return;
        try {
            DataInputStream din = ResourceLoader.openStream("c.dat");
            int eventDataOffset = 0;

            // Load track configurations
            trackCount = din.readUnsignedByte();
            int startEvents = din.readUnsignedByte();
            // Demo builds open only a single event at start, whatever count the data file holds.
            if (Config.isDemo()) {
                startEvents = 1;
            }

            trackInfo = new int[trackCount * 8];
            eventData = new int[trackCount][][][];
            eventStates = new int[trackCount][];
            eventScores = new int[trackCount][];

            slotTotal = 0;

            for (int track = 0; track < trackCount; track++) {
                int base = track * 8;
                // Stored as read; nothing in this class reads slot 0 of a track entry again.
                trackInfo[base + 0] = din.readUnsignedByte();
                trackInfo[base + 1] = din.readUnsignedByte();
                trackInfo[base + 2] = din.readUnsignedByte();
                for (int i = 0; i < 5; i++) {
                    // The five rewards land in slots 3 to 7, which getTrackValue and recordResult
                    // read as 3 plus the difficulty index.
                    trackInfo[base + 3 + i] = din.readInt();
                }
                int eventCount = din.readUnsignedByte();
                // slotTotal is the denominator of the completion percentage in recordResult, so a
                // file with no events would make that division fail.
                slotTotal += eventCount;
                eventData[track] = new int[eventCount][][];
                eventStates[track] = new int[eventCount];
                eventScores[track] = new int[eventCount];

                for (int evt = 0; evt < eventCount; evt++) {
                    // This byte is the event type, and the switch picks which parameter groups
                    // follow in the stream for that type.
                    int eventType = din.readUnsignedByte();
                    int timeCount = 1;
                    eventData[track][evt] = new int[4][];
                    // Group 0 holds the event type in element 0; its second element is never
                    // written here.
                    eventData[track][evt][0] = new int[2];
                    eventData[track][evt][0][0] = eventType;
                    // Types 4 and 8, and any other value, read no parameter groups, so their slots
                    // 1 to 3 stay null. A group read for a type that does not use it would
                    // misalign every later byte of the file.
                    switch (eventType) {
                        case 0:
                            eventDataOffset = readEventParams(din, eventDataOffset, track, evt, 1, 1);
                            break;
                        case 1:
                            // Group 3 values are stored as bytes and multiplied by 1000, so a byte
                            // of 45 becomes 45000 race time ticks.
                            eventDataOffset = readEventParams(din, eventDataOffset, track, evt, 3, 1000);
                            eventDataOffset = readEventParams(din, eventDataOffset, track, evt, 2, 100);
                            break;
                        case 2:
                            eventDataOffset = readEventParams(din, eventDataOffset, track, evt, 3, 1000);
                            break;
                        case 3:
                            eventDataOffset = readEventParams(din, eventDataOffset, track, evt, 3, 1000);
                            eventDataOffset = readEventParams(din, eventDataOffset, track, evt, 2, 100);
                            break;
                        case 5:
                            eventDataOffset = readEventParams(din, eventDataOffset, track, evt, 3, 1000);
                            break;
                        case 6:
                            eventDataOffset = readEventParams(din, eventDataOffset, track, evt, 3, 1000);
                            break;
                        case 7:
                            eventDataOffset = readEventParams(din, eventDataOffset, track, evt, 1, 1);
                            eventDataOffset = readEventParams(din, eventDataOffset, track, evt, 3, 1000);
                            break;
                        default:
                            break;
                    }
                    // Every event starts locked; the loop below then opens the start events.
                    eventStates[track][evt] = -2;
                }
                // startEvents is used up across tracks, so the unranked events spread over the first tracks
                for (int ui = 0; ui < startEvents; startEvents--, ui++) {
                    // If startEvents is larger than this track's event count, this index runs past
                    // the array. The exception is swallowed by the catch below, and dataLoaded
                    // stays false.
                    eventStates[track][ui] = -1;
                }
            }

            bestTimes = new int[Track.trackNameIds.length];
            bestTimeCars = new int[Track.trackNameIds.length];
            for (int i = 0; i < bestTimes.length; i++) bestTimes[i] = -1;

            // Career stats; slot 0 starts with the value stored in c.dat
            stats = new int[35];
            // Slot 0 is the reward total that is later compared against car costs in
            // getCarUnlocked.
            stats[0] = din.readInt();

            // Load car data: stats (6 ubytes) + rank list + cost + bonusA..bonusD (5 ints)
            int carCount = din.readUnsignedByte();
            int gradeMax = 0, levelMax = 0;
            // carCounts is indexed by RaceScreen.playerCarId in recordResult, so car ids must stay
            // below carNameIds.length, which is 8.
            carCounts = new int[carNameIds.length];
            themeCounts = new int[themeNameIds.length];
            trackCounts = new int[Track.trackNameIds.length];
            carLevel = new int[carCount];
            carGrade = new int[carCount];
            carSpeed = new int[carCount];
            carHandling = new int[carCount];
            carAccel = new int[carCount];
            carLevelRating = new int[carCount];
            carSpeedRank = new int[carCount][];
            carTier = new int[carCount];
            carGradeRating = new int[carCount];
            carBonusA = new int[carCount];
            carBonusB = new int[carCount];
            carBonusC = new int[carCount];
            carBonusD = new int[carCount];
            carCost = new int[carCount];
            unlockedMask = 0x00;

            for (int car = 0; car < carCount; car++) {
                carLevel[car] = din.readUnsignedByte();
                carTier[car] = din.readUnsignedByte();
                carGrade[car] = din.readUnsignedByte();
                carSpeed[car] = din.readUnsignedByte();
                carHandling[car] = din.readUnsignedByte();
                carAccel[car] = din.readUnsignedByte();
                int rankCount = din.readUnsignedByte();
                carSpeedRank[car] = new int[rankCount];
                for (int r = 0; r < rankCount; r++) {
                    // The stored byte is halved, so doubling it gives back the full value: a byte
                    // of 60 is read as 120.
                    carSpeedRank[car][r] = din.readUnsignedByte() * 2;
                }
                // The largest grade and the largest level become the top of the 0-10 rating scales
                // computed below.
                gradeMax = Math.max(gradeMax, carGrade[car]);
                levelMax = Math.max(levelMax, carLevel[car]);
                carCost[car] = din.readInt();
                carBonusA[car] = din.readInt();
                carBonusB[car] = din.readInt();
                carBonusC[car] = din.readInt();
                carBonusD[car] = din.readInt();
            }

            din.close();

            // Scale grade and level (above 150) to rounded 0-10 ratings
            int levelRange = levelMax - 150;
            for (int car = 0; car < carCount; car++) {
                // Adding half the divisor rounds to the nearest value. For example, with grade 7
                // and gradeMax 9, (70 + 4) / 9 = 8. A gradeMax of 0 throws here.
                carGradeRating[car] = (10 * carGrade[car] + (gradeMax >> 1)) / gradeMax;
                carLevelRating[car] = (10 * (carLevel[car] - 150) + (levelRange >> 1)) / levelRange;
            }

            selectedIndex = 0;
            lastMessage = "";
            bytePrimary = 0;
            byteSecondary = 0;
            MenuScreen.savedPositions[14] = -1;
            pendingText = "";
            pendingFlag = false;
            pendingIndex = -1;
            primaryBuffer = null;
            secondaryBuffer = null;

            // Set only after a complete, successful parse, so a failed load is retried on the next
            // call.
            dataLoaded = true;
        } catch (Exception e) { }
    }

    /**
     * Reads 5 params for an event group.
     * @param din       stream to read from
     * @param offset    passed through unchanged
     * @param track     track index
     * @param evt       event index within track
     * @param group     param group number (1-3)
     * @param multiplier  scale factor for each param
     * @return the offset as given
     */
    private static int readEventParams(DataInputStream din, int offset, int track, int evt, int group, int multiplier) throws Exception {
        // The offset parameter is never changed here; the callers simply thread it through.
        eventData[track][evt][group] = new int[5];
        for (int p = 0; p < 5; p++) {
            int val = din.readUnsignedByte() * multiplier;
            eventData[track][evt][group][p] = val;
        }
        return offset;
    }

    // ---- CareerData query methods ----

    /**
     * Resets all event states to unranked and unlocks all cars.
     */
    public static void resetEventStates() {
        for (int track = 0; track < eventStates.length; track++) {
            for (int evt = 0; evt < eventStates[track].length; evt++) {
                eventStates[track][evt] = -1;
            }
        }

        // All 32 bits are set, so every car tests as unlocked in the bitmask checks.
        unlockedMask = -1;
    }

    /**
     * Counts the events of a track that have not been won yet.
     * @param track track config index
     * @return number of events with state < 0
     */
    public static int countOpenEvents(int track) {
        int count = 0;
        int len = eventData[track].length;
        for (int evt = 0; evt < len; evt++) {
            // Both locked (-2) and not yet won (-1) count as open.
            if (eventStates[track][evt] < 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the event type code for an event slot.
     * @param track track config index
     * @param event event index within track
     * @return event type code
     */
    public static int getEventType(int track, int event) {
        return eventData[track][event][0][0];
    }

    /**
     * Returns the reward of a track for a difficulty.
     * @param track track config index
     * @param difficulty difficulty index
     * @return reward value
     */
    public static int getTrackValue(int track, int difficulty) {
        return trackInfo[track * 8 + 3 + difficulty];
    }

    /**
     * Counts how many events over all tracks have a given state.
     * @param state event state value
     * @return count
     */
    public static int countEventsWithStars(int state) {
        int count = 0;
        for (int t = 0; t < eventData.length; t++) {
            for (int e = 0; e < eventData[t].length; e++) {
                if (eventStates[t][e] == state) count++;
            }
        }
        return count;
    }

    /**
     * Returns the total number of events won at any of the 5 difficulties.
     * @return number of ranked events
     */
    public static int countTotalStars() {
        int total = 0;
        for (int i = 0; i < 5; i++) {
            // Only states 0 to 4 (the difficulties won) are counted; -1 and -2 are excluded.
            total += countEventsWithStars(i);
        }
        return total;
    }

    /**
     * Finds the index of the largest value in the array.
     * @param arr input array
     * @return index of maximum, or -1 if the maximum is 0
     */
    public static int indexOfMax(int[] arr) {
        // Ties keep the lowest index, and an all-zero array returns -1. An empty array throws on
        // arr[0].
        int best = 0;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] > arr[best]) best = i;
        }
        if (arr[best] == 0) best = -1;
        return best;
    }

    /**
     * Returns the human-readable description for an event slot's target.
     * @param track track config index
     * @param evt   event index within track
     * @param value    target value to describe
     * @return description string, or null for unknown event types
     */
    public static String getEventDescription(int track, int evt, int value) {
        int type = eventData[track][evt][0][0];
        switch (type) {
            case 2: case 5:
                // Time with no-limit handling
                if (value == -1) return Config.texts[83];
                return RaceScreen.formatTime(value, true, false);
            case 6: case 8:
                return RaceScreen.formatTime(value, true, false);
            case 1: case 3:
                return MenuScreen.formatThousands(value) + Config.texts[191];
            case 0: case 4:
                return MenuScreen.formatPlace(value);
            case 7:
                return value + " " + Config.texts[192];
            default:
                return null;
        }
    }

    /**
     * Returns the target value of an event slot for a difficulty.
     * @param track track config index
     * @param evt   event index within track
     * @param difficulty difficulty index
     * @return target value, or -1 for unknown event types
     */
    public static int getEventValue(int track, int evt, int difficulty) {
        int type = getEventType(track, evt);
        switch (type) {
            case 0: case 7:
                                // Types 0 and 7 read group 1, but type 0's group 1 is read with a
                                // multiplier of 1, so its targets stay as raw counts.
                                return eventData[track][evt][1][difficulty];
            case 1: case 3:
                                return eventData[track][evt][2][difficulty];
            case 2: case 5: case 6:
                return eventData[track][evt][3][difficulty];
            // Type 4 always has a target of 1, which meetsTarget compares as "at most 1", that is,
            // finishing first.
            case 4: return 1;
            default:
                return -1;
        }
    }

    /**
     * Returns the race result that is compared against the event's target.
     * @param track track config index
     * @param evt   event index within track
     * @param difficulty difficulty index
     * @return result value, or -1 for unknown event types
     */
    public static int getEventResult(int track, int evt, int difficulty) {
        int type = getEventType(track, evt);
        switch (type) {
            case 0: case 4:
                // Result and target must use the same units, pairing here with the groups chosen
                // in getEventValue.
                return RaceScreen.resultFinishPos;
            case 1: case 3:
                return RaceScreen.resultScore;
            case 2: case 5: case 6:
                return RaceScreen.resultTimeMs;
            case 7:
                return RaceScreen.resultOvertakeCount;
            default:
                return -1;
        }
    }

    // ---- Race lifecycle ----

    /**
     * Selects an event and loads all its parameters into the race globals.
     * @param track    track config index
     * @param evt      event index within track
     * @param difficulty difficulty index
     * @param car      car id of the race
     */
    public static void selectEvent(int track, int evt, int difficulty, int car) {
        currentTrack = track;
        currentEvent = evt;
        currentCar = car;
        currentDifficulty = difficulty;
        int trackBase = track * 8;
        RaceScreen.trackId = trackInfo[trackBase + 2];
        RaceScreen.themeId = trackInfo[trackBase + 1];
        RaceScreen.playerCarId = car;

        int type = eventData[track][evt][0][0];
        RaceScreen.gameMode = type;
        RaceScreen.difficulty = difficulty;

        int targetValue = getEventValue(track, evt, difficulty);

        if(type == 0 || type == 4) RaceScreen.targetPlace = targetValue;
        if(type == 7)
        {
            RaceScreen.opponentLimit = targetValue;
            RaceScreen.targetPlace = 1;
        }
        if(type == 1 || type == 3) RaceScreen.targetScore = targetValue;
        // These types carry group 3 in the data file; loading a type without it would throw on the
        // null group.
        if(type == 1 || type == 3 || type == 5 || type == 6 || type == 7 || type == 2) RaceScreen.timeLimitMs = eventData[track][evt][3][difficulty];
        if(type == 2)  RaceScreen.accuracyMode = true;
    }

    /**
     * Sets up a record race for a specific car and theme.
     * @param car     car id of the race
     * @param theme    theme
     * @param trackIndex     car type index
     * @param usePrimary      true to race with primaryBuffer
     * @param useSecondary      true to race with secondaryBuffer
     */
    public static void startRace(int car, int theme, int trackIndex, boolean usePrimary, boolean useSecondary) {
        RaceScreen.trackId = trackIndex;
        RaceScreen.themeId = theme;
        RaceScreen.recordMs = -1;
        bestValue = -1;
        if (usePrimary) {
            RaceScreen.setRecordBytes(primaryBuffer);
            // A best time of -1 means no stored value; it stays -1, which getResultDisplay reads as none.
            bestValue = bestTimes[trackIndex];
            RaceScreen.bestTimeMs = bestValue;
        } else if (useSecondary) {
            RaceScreen.setRecordBytes(secondaryBuffer);
            // savedPositions[17] must be a valid row index of timeRecords.
            int slot = MenuScreen.savedPositions[17];
            bestValue = timeRecords[slot][1];
            RaceScreen.bestTimeMs = bestValue;
        } else {
            RaceScreen.setRecordBytes(null);
            RaceScreen.bestTimeMs = 0;
        }
        RaceScreen.playerCarId = car;
        currentCar = car;
        RaceScreen.gameMode = 8;
        // Mode 8 marks a record race. currentEvent is set to 8 as well, so event lookups made with
        // it refer to index 8 of the current track.
        currentEvent = 8;
    }

    /**
     * Checks whether the player meets the current event's target.
     * @return true if the target is met
     */
    public static boolean isEventWon() {
        return meetsTarget(getEventResult(currentTrack, currentEvent, currentDifficulty),
                           getEventValue(currentTrack, currentEvent, currentDifficulty));
    }

    /**
     * Compares a race result against a target: types 1, 3 and 7 need at least
     * the target, types 0, 2, 4, 5 and 6 at most the target.
     * @return true if the target is met and RaceScreen.wonFlag is not set
     */
    private static boolean meetsTarget(int achieved, int target) {
        int type = eventData[currentTrack][currentEvent][0][0];
        int met = 0;
        switch (type) {
            case 1:  case 3: case 7:
                     if (achieved >= target) met = 1;
                     break;
            case 0: case 2: case 4: case 5:
            case 6:
                     if (achieved <= target) met = 1;
                     break;
        }
        // When RaceScreen.wonFlag is set, the race counts as not met even if the target was
        // reached.
        return met != 0 && !RaceScreen.wonFlag;
    }

    /**
     * Records a race result: updates ranks, rewards, and career stats.
     * @param score  earned score (used for tie-breaking rank upgrades)
     */
    public static void recordResult(int score) {
        if (isEventWon()) {
            // "Win": update rank if improved, and collect the reward
            boolean higherStar = eventStates[currentTrack][currentEvent] < currentDifficulty;
            boolean sameStarBetterScore = currentDifficulty == eventStates[currentTrack][currentEvent] && score > eventScores[currentTrack][currentEvent];
            if (higherStar || sameStarBetterScore) {
                eventStates[currentTrack][currentEvent] = currentDifficulty;
                eventScores[currentTrack][currentEvent] = score;
            }
            // Add the reward for this difficulty
            int trackBase = currentTrack * 8;
            // The reward is paid on every win, including repeat wins at the same difficulty.
            stats[0] += trackInfo[trackBase + 3 + currentDifficulty];
            // Unlock next event in track (if it exists and was locked)
            if (currentEvent < eventStates[currentTrack].length - 1
                    && eventStates[currentTrack][currentEvent + 1] == -2) {
                eventStates[currentTrack][currentEvent + 1] = -1; // UNRANKED
            }
            // Count tracks whose events are all ranked
            int completedTracks = 0;
            for (int t = eventStates.length - 1; t >= 0; t--) {
                boolean allDone = true;
                for (int e = 0; e < eventStates[t].length; e++) {
                    if (eventStates[t][e] < 0) { allDone = false; break; }
                }
                if (allDone) completedTracks++;
            }
            // Unlock first events of tracks reached by the completed count
            for (int t = eventStates.length - 1; t >= 0; t--) {
                // Track t opens once the number of completed tracks reaches t - 1, so tracks 0 and
                // 1 open on any win. The count is not tied to which tracks were completed.
                if (eventStates[t][0] == -2 && completedTracks >= t - 1) {
                    eventStates[t][0] = -1; // UNRANKED
                }
            }
            stats[7]++; // wins
        } else {
            stats[8]++; // losses
            if (eventData[currentTrack][currentEvent][0][0] == 5) {
                stats[9]++;
            }
        }
        stats[2]++; // races run
        if (RaceScreen.maxSpeed > stats[3]) stats[3] = RaceScreen.maxSpeed; // max speed
        stats[5] += RaceScreen.resultAverageSpeed;
        // The average is recomputed as total over count rather than updated incrementally, so it
        // stays an exact integer mean. stats[2] was just incremented, so the division is never by
        // zero.
        stats[4] = stats[5] / stats[2]; // average speed (recomputed sum/count)
        stats[6] += RaceScreen.resultDistance; // total distance
        // Integer division truncates the percentage: 7 ranked events out of 30 slots give 23.
        stats[10] = 100 * countTotalStars() / slotTotal; // completion percentage
        stats[11] += RaceScreen.resultTimeMs; // total time
        // These indexes must lie within the counter arrays; a car id of 8 or more, or a theme of 5
        // or more, throws.
        carCounts[RaceScreen.playerCarId]++;
        themeCounts[RaceScreen.themeId]++;
        trackCounts[RaceScreen.trackId]++;
        if (RaceScreen.resultBestDrift > stats[15]) stats[15] = RaceScreen.resultBestDrift; // top speed
        if (RaceScreen.resultNewBest) stats[16]++;
        stats[17] += RaceScreen.resultScore;
        stats[1] = countTotalStars();
        if (RaceScreen.resultScore > stats[18]) stats[18] = RaceScreen.resultScore; // best per-race score

        // Per-type pairs in 19-34
        for (int i = 0; i < 8; i++) {
            // Each type takes two adjacent slots: type 0 uses 19 and 20, and type 7 uses 33 and
            // 34.
            int slot = 19 + (i << 1);
            stats[slot] += RaceScreen.scoreAwards[i];
            stats[slot + 1] += RaceScreen.awardCounts[i];
        }
    }

    /**
     * Builds the track summary data for the story mode track list.
     * Each entry: {Track.trackIconIds[i], unranked event count, theme, theme + 10}
     * @return array of track info arrays
     */
    public static int[][] getTrackSummaries() {
        int[][] result = new int[trackCount][4];
        for (int i = 0; i < trackCount; i++) {
            int theme  = trackInfo[i * 8 + 1];
            result[i][0] = Track.trackIconIds[i];
            result[i][1] = countOpenEvents(i);
            result[i][2] = theme;
            // Entry 3 is the theme index offset by 10, which matches the start of the
            // themeNameIds text range.
            result[i][3] = 10 + theme;
        }
        return result;
    }

    public static boolean[] getTrackUnlocked() {
        boolean[] result = new boolean[eventStates.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = (eventStates[i][0] != -2); // LOCKED check
        }
        return result;
    }

    /**
     * Builds the event summary data for the story mode event list.
     * Each entry (6 ints): {eventTypeId, 47 + eventType, state, score, eventType, 0}
     * @return array of event info arrays
     */
    public static int[][] getEventSummaries(int track) {
        int[][] result = new int[eventData[track].length][6];
        for (int j = 0; j < eventData[track].length; j++) {
            int type  = eventData[track][j][0][0];
            int stars = eventStates[track][j];
            int score = eventScores[track][j];
            // eventTypeIds has 8 entries, so an event of type 8 would throw here.
            result[j][0] = eventTypeIds[type];
            result[j][1] = 47 + type;
            // State -2 (locked) and -1 (not yet won) are passed through unchanged.
            result[j][2] = stars;
            result[j][3] = score;
            result[j][4] = type;
        }
        return result;
    }

    /**
     * Returns the event type name text id for the currently selected event.
     * @return text id for the current event type
     */
    public static final int getCurrentEventId() {
        return eventTypeIds[eventData[currentTrack][currentEvent][0][0]];
    }

    public static boolean[] getEventUnlocked(int track) {
        boolean[] result = new boolean[eventStates[track].length];
        for (int i = 0; i < result.length; i++) {
            result[i] = (eventStates[track][i] != -2); // LOCKED check
        }
        return result;
    }

    public static int[][] getCarSummaries() {
        int[][] result = new int[carCost.length][];
        for (int i = 0; i < carCost.length; i++) {
            result[i] = new int[] {
                i,                                              // car index
                carGradeRating[i],                              // grade rating
                carLevelRating[i],                              // level rating
                carSpeed[i],
                carHandling[i],
                carBonusA[i],
                carTier[i],                                     // tier
                carBonusB[i],
                carBonusC[i],
                carSpeedRank[i].length,                         // rank count
                carBonusD[i],
                i,                                              // car index again
                ((unlockedMask & (1 << i)) == 0) ? carCost[i] : -1  // cost or -1 if unlocked
            };
        }
        return result;
    }

    public static boolean[] getCarUnlocked() {
        boolean[] result = new boolean[carCost.length];
        for (int i = 0; i < result.length; i++) {
            // A car counts as available once it is unlocked or affordable with the current reward
            // total; nothing is deducted here.
            result[i] = (unlockedMask & (1 << i)) != 0 || carCost[i] <= stats[0];
        }
        return result;
    }

    /**
     * Builds the 4-element display array for the race result screen.
     * @param recordRace true for a record race, false for event results
     * @return int[4] = {target, achieved value, first text id, second text id or -1}
     */
    public static int[] getResultDisplay(boolean recordRace) {
        int[] result = new int[4];
        if (!recordRace) {
            int target = getEventValue(currentTrack, currentEvent, currentDifficulty);
            int achieved = getEventResult(currentTrack, currentEvent, currentDifficulty);
            result[0] = target;
            result[1] = achieved;
            if (meetsTarget(achieved, target)) {
                result[2] = 193;
                result[3] = 194;
            } else {
                result[2] = 196;
                result[3] = 197;
                if (getEventType(currentTrack, currentEvent) == 5 || getEventType(currentTrack, currentEvent) == 2)
                    result[1] = -1;
            }
        } else {
            int prev = bestValue;
            result[0] = prev;
            result[1] = RaceScreen.recordMs;
            recordBroken = false;
            // A recordMs of -1 means the race produced no record value.
            if (RaceScreen.recordMs == -1) {
                result[2] = 198;
                result[3] = -1;
            } else if (prev == -1) {
                result[2] = 195;
                result[3] = -1;
                recordBroken = true;
            } else if (RaceScreen.recordMs < prev) {
                result[2] = 193;
                result[3] = 195;
                recordBroken = true;
            } else {
                result[2] = 196;
                result[3] = 198;
            }
        }
        return result;
    }

    /**
     * Converts a stats array into a string array of values, then builds display rows
     * for all stat entries.
     * @param stats raw stats array
     * @return int[statCount][1] rows holding text ids 76, 77, ...
     */
    public static int[][] buildLabelRows(int[] stats) {
        statValues = formatStats(stats);
        int[][] rows = new int[statValues.length][1];
        for (int i = 0; i < rows.length; i++) {
            // Row text ids run in parallel with statValues, so the value order must match the
            // 76-based text ids.
            rows[i][0] = 76 + i;
        }
        return rows;
    }

    /**
     * Converts a raw stats int array into human-readable display strings.
     * @param stats raw stats array, laid out as {@link #stats}
     * @return String[] of formatted stat strings
     */
    public static String[] formatStats(int[] stats) {
        return new String[] {
            new StringBuffer().append("").append(stats[1]).toString(),   // ranked events
            new StringBuffer().append("").append(stats[2]).toString(),   // race count
            new StringBuffer().append(stats[3]).append(" ").append(Config.texts[130]).toString(),  // max speed
            new StringBuffer().append(stats[4]).append(" ").append(Config.texts[130]).toString(),  // avg speed
            new StringBuffer().append(RaceScreen.formatFixed(stats[6])).append(" ").append(Config.texts[102]).toString(),  // distance
            new StringBuffer().append("").append(stats[7]).toString(),   // wins
            new StringBuffer().append("").append(stats[8]).toString(),   // losses
            new StringBuffer().append("").append(stats[9]).toString(),
            new StringBuffer().append(stats[10]).append("%").toString(), // total completion
            RaceScreen.formatTime(stats[11], true, true),  // total time
            (stats[12] == -1) ? "-" : Config.texts[carNameIds[stats[12]]],
            (stats[13] == -1) ? "-" : Config.texts[themeNameIds[stats[13]]],
            (stats[14] == -1) ? "-" : Config.texts[Track.trackNameIds[stats[14]]],  // favorite track
            new StringBuffer().append(RaceScreen.formatFixed(stats[15])).append(" ").append(Config.texts[103]).toString(), // top speed
            new StringBuffer().append("").append(stats[16]).toString(),
            new StringBuffer().append(stats[17]).append("$").toString(),  // total score
            new StringBuffer().append(stats[18]).append("$").toString(),  // best score race
            // Per-type score and count
            new StringBuffer().append(stats[19]).append("$\n(").append(Config.formatText(101, new StringBuffer().append("").append(stats[20]).toString())).append(")").toString(),
            new StringBuffer().append(stats[21]).append("$\n(").append(Config.formatText(101, new StringBuffer().append("").append(stats[22]).toString())).append(")").toString(),
            new StringBuffer().append(stats[23]).append("$\n(").append(Config.formatText(101, new StringBuffer().append("").append(stats[24]).toString())).append(")").toString(),
            new StringBuffer().append(stats[25]).append("$\n(").append(Config.formatText(101, new StringBuffer().append("").append(stats[26]).toString())).append(")").toString(),
            new StringBuffer().append(stats[27]).append("$\n(").append(Config.formatText(101, new StringBuffer().append("").append(stats[28]).toString())).append(")").toString(),
            new StringBuffer().append(stats[29]).append("$\n(").append(Config.formatText(101, new StringBuffer().append("").append(stats[30]).toString())).append(")").toString(),
            new StringBuffer().append(stats[31]).append("$\n(").append(Config.formatText(101, new StringBuffer().append("").append(stats[32]).toString())).append(")").toString(),
            new StringBuffer().append(stats[33]).append("$\n(").append(Config.formatText(101, new StringBuffer().append("").append(stats[34]).toString())).append(")").toString(),
        };
    }

    /**
     * Updates the stats array with computed most-used values.
     * @return the stats array
     */
    public static int[] updateStats() {
        // The most-used entries are refreshed before stats are displayed or saved.
        stats[12] = indexOfMax(carCounts);
        stats[13] = indexOfMax(themeCounts);
        stats[14] = indexOfMax(trackCounts);
        return stats;
    }

    /** The record store that keeps the career between starts, in its record 1. */
    private static final String STORE_NAME = "career";

    /**
     * Keeps the career for the next start. The record holds, as DataOutputStream writes them:
     * the stats (serializeStats), the int arrays of saveArrays, unlockedMask, recordTrack, the
     * ghost primaryBuffer (int length, -1 when none, then its bytes), sound, vibration and the
     * player's name ("" when none).
     */
    public static void save() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.write(serializeStats());
            saveArrays(out, null);
            out.writeInt(unlockedMask);
            out.writeInt(recordTrack);
            out.writeInt(primaryBuffer == null ? -1 : primaryBuffer.length);
            if (primaryBuffer != null) out.write(primaryBuffer);
            out.writeBoolean(Config.soundEnabled);
            out.writeBoolean(Config.vibrationOn);
            out.writeUTF(Config.playerName == null ? "" : Config.playerName);
            byte[] data = baos.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORE_NAME, true);
            if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
            else rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) { }
    }

    /** Reads back what save kept, over what loadData made; with no record store nothing changes. */
    public static void load() {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE_NAME, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            rs.closeRecordStore();
            byte[] statBytes = new byte[stats.length * 4];
            in.readFully(statBytes);
            stats = parseStats(statBytes);
            saveArrays(null, in);
            unlockedMask = in.readInt();
            recordTrack = in.readInt();
            int ghostLength = in.readInt();
            primaryBuffer = ghostLength < 0 ? null : new byte[ghostLength];
            if (primaryBuffer != null) in.readFully(primaryBuffer);
            Config.soundEnabled = in.readBoolean();
            Config.vibrationOn = in.readBoolean();
            String name = in.readUTF();
            Config.playerName = name.length() == 0 ? null : name;
        } catch (Exception e) { }
    }

    /**
     * Writes, or when out is null reads back, the event states and scores of every track, the
     * usage counters and the best time and its car per track, each as its ints.
     */
    private static void saveArrays(DataOutputStream out, DataInputStream in) throws Exception {
        int[][][] groups = {eventStates, eventScores, {carCounts, themeCounts, trackCounts, bestTimes, bestTimeCars}};
        for (int g = 0; g < groups.length; g++) {
            for (int a = 0; a < groups[g].length; a++) {
                for (int i = 0; i < groups[g][a].length; i++) {
                    if (out != null) out.writeInt(groups[g][a][i]);
                    else groups[g][a][i] = in.readInt();
                }
            }
        }
    }

    /**
     * Serializes the updated stats array to bytes.
     * @return serialized byte array, or null on failure
     */
    public static byte[] serializeStats() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            int[] data = updateStats();
            for (int i = 0; i < data.length; i++) {
                dos.writeInt(data[i]);
            }
            // The output is 35 ints of 4 bytes each, 140 bytes in total.
            byte[] result = baos.toByteArray();
            dos.close();
            return result;
        } catch (Exception e) { }
        return null;
    }
    /**
     * Parses a byte array back into a stats int array.
     * Each int occupies 4 bytes, big-endian.
     * @param data byte array from serializeStats()
     * @return int[data.length/4] with parsed values
     */
    public static int[] parseStats(byte[] data) {
        // Trailing bytes that do not make up a whole int are ignored. A read failure leaves the
        // remaining entries at 0.
        int[] result = new int[data.length / 4];
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            for (int i = 0; i < result.length; i++) {
                result[i] = dis.readInt();
            }
        } catch (Exception e) {
        }
        return result;
    }
}
