/**
 * The sound ids that load step 28 makes resident for a level (all below 38, the sound slot count):
 * standard is the default, stage4 is used on level 4, special when the special stage is ready and
 * alternate for the alternate menu sequence. Ids 0 to 5 are music and 6 to 37 effects.
 */
interface LoadLists {
    byte[] standard = { 1, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27 };
    byte[] stage4 = { 2, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29 };
    byte[] special = { 3, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 30, 31 };
    byte[] alternate = { 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 32, 33 };
}
