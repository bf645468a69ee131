/**
 * The guild side game's tables, read by Util's guild screens. Nine members, one per level: a
 * member's id, portrait frames and base power; the experience a member needs for each of its five
 * levels; and for each of the four areas its stages, as name text ids and as seven shorts per
 * stage (required power, experience reward, two reward type and chance pairs, unused).
 * stageThresholds is both the number of members each finished level adds and, ascending, the power
 * thresholds that countLevels counts.
 */
interface StageTable {
    int[] stageOffsets = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
    int[] stageWidths = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
    int[] stageHeights = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
    int[] stageSpacings = { 10, 12, 14, 16, 18, 20, 22, 24, 26 };
    int[] stageLimits = { 100, 250, 500, 1000, 2000 };
    int[] stageThresholds = { 1, 1, 1, 1, 1, 1, 1, 1, 1 };
    short[][] stageRows = {
        { 400, 401, 402 },
        { 403, 404, 405 },
        { 406, 407, 408 },
        { 409, 410, 411 },
    };
    short[][] stageLayouts = {
        { 20, 50, 0, 50, 1, 20, 0, 30, 70, 0, 50, 1, 25, 0, 40, 90, 1, 50, 2, 20, 0 },
        { 50, 110, 1, 50, 2, 25, 0, 60, 140, 1, 50, 2, 30, 0, 70, 170, 2, 50, 3, 20, 0 },
        { 80, 200, 2, 50, 3, 25, 0, 90, 240, 2, 50, 3, 30, 0, 100, 280, 3, 50, 4, 20, 0 },
        { 110, 320, 3, 50, 4, 25, 0, 120, 360, 3, 50, 4, 30, 0, 130, 400, 4, 50, 0, 30, 0 },
    };
}
