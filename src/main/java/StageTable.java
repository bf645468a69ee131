/**
 * The guild side game's tables, read by Util's guild screens. Nine members, one per level: a
 * member's id, portrait frame, resting portrait frame (GUI sprite 2; 8 and 65 are the empty
 * frames) and base power; the experience a member needs for each of its five levels; and for
 * each of the three areas (Util.menuChoices, itemPrices) its eight stages, as name text ids (the
 * area map's sub-list shows four at a time and scrolls to four) and as seven shorts per stage
 * (required power, experience reward, two reward type and chance pairs: 1 an item, 2 a token;
 * unused).
 * stageThresholds is both the number of members each finished level adds and, ascending, the power
 * thresholds that countLevels counts.
 */
interface StageTable {
    int[] stageOffsets = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
    int[] stageWidths = { 10, 11, 12, 13, 14, 15, 16, 17, 18 };
    int[] stageHeights = { 20, 21, 22, 23, 24, 25, 26, 27, 28 };
    int[] stageSpacings = { 10, 12, 14, 16, 18, 20, 22, 24, 26 };
    int[] stageLimits = { 100, 250, 500, 1000, 2000 };
    int[] stageThresholds = { 1, 1, 1, 1, 1, 1, 1, 1, 1 };
    short[][] stageRows = {
        { 400, 401, 402, 403, 404, 405, 406, 407 },
        { 408, 409, 410, 411, 412, 413, 414, 415 },
        { 416, 417, 418, 419, 420, 421, 422, 423 },
    };
    short[][] stageLayouts = {
        {
            20, 40, 1, 50, 2, 30, 0,
            32, 55, 1, 52, 2, 32, 0,
            44, 70, 1, 54, 2, 34, 0,
            56, 85, 1, 56, 2, 36, 0,
            68, 100, 1, 58, 2, 38, 0,
            80, 115, 1, 60, 2, 40, 0,
            92, 130, 1, 62, 2, 42, 0,
            104, 145, 1, 64, 2, 44, 0,
        },
        {
            80, 100, 1, 50, 2, 30, 0,
            92, 115, 1, 52, 2, 32, 0,
            104, 130, 1, 54, 2, 34, 0,
            116, 145, 1, 56, 2, 36, 0,
            128, 160, 1, 58, 2, 38, 0,
            140, 175, 1, 60, 2, 40, 0,
            152, 190, 1, 62, 2, 42, 0,
            164, 205, 1, 64, 2, 44, 0,
        },
        {
            140, 160, 1, 50, 2, 30, 0,
            152, 175, 1, 52, 2, 32, 0,
            164, 190, 1, 54, 2, 34, 0,
            176, 205, 1, 56, 2, 36, 0,
            188, 220, 1, 58, 2, 38, 0,
            200, 235, 1, 60, 2, 40, 0,
            212, 250, 1, 62, 2, 42, 0,
            224, 265, 1, 64, 2, 44, 0,
        },
    };
}
