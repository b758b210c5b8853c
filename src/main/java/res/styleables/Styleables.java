/*
 * Groups attribute resource ids into int arrays, one per styleable. Within every array the values
 * run in ascending order, so each attribute's index is fixed by its position.
 */
package res.styleables;

/**
 * styleableA holds three ids at indexes 0 to 2; its first value also opens styleableG.
 */
public abstract class Styleables {
    // Attribute resource ids, grouped per styleable.
    public static final int[] styleableA = { 16843173,
                                             16843551,
                                             2130837504 };
    /**
     * Two ids, at indexes 0 and 1.
     */
    public static final int[] styleableB = { 2130837526,
                                             2130837540 };
    /**
     * Seven ids; the six after the first are consecutive values at indexes 1 to 6.
     */
    public static final int[] styleableC = { 16842931,
                                             2130837528,
                                             2130837529,
                                             2130837530,
                                             2130837531,
                                             2130837532,
                                             2130837533 };
    /**
     * Six consecutive values, at indexes 0 to 5.
     */
    public static final int[] styleableD = { 2130837514,
                                             2130837515,
                                             2130837516,
                                             2130837517,
                                             2130837518,
                                             2130837519 };
    /**
     * Ten ids at indexes 0 to 9, made up of several short runs of consecutive values.
     */
    public static final int[] styleableE = { 16844082,
                                             16844083,
                                             16844095,
                                             16844143,
                                             16844144,
                                             2130837513,
                                             2130837520,
                                             2130837521,
                                             2130837522,
                                             2130837543 };
    /**
     * Twelve ids at indexes 0 to 11; the last four are consecutive.
     */
    public static final int[] styleableF = { 16843165,
                                             16843166,
                                             16843169,
                                             16843170,
                                             16843171,
                                             16843172,
                                             16843265,
                                             16843275,
                                             16844048,
                                             16844049,
                                             16844050,
                                             16844051 };
    /**
     * Two ids; index 0 repeats the first value of styleableA.
     */
    public static final int[] styleableG = { 16843173,
                                             16844052 };
    /**
     * Three consecutive values, at indexes 0 to 2.
     */
    public static final int[] styleableH = { 2130837537,
                                             2130837538,
                                             2130837539 };
    /**
     * Seven ids at indexes 0 to 6; the first two are consecutive, and so are the last two.
     */
    public static final int[] styleableI = { 2130837505,
                                             2130837506,
                                             2130837523,
                                             2130837524,
                                             2130837525,
                                             2130837541,
                                             2130837542 };
    /**
     * Eleven ids at indexes 0 to 10; indexes 2 to 6 hold five consecutive values.
     */
    public static final int[] styleableJ = { 16842948,
                                             16842993,
                                             2130837508,
                                             2130837509,
                                             2130837510,
                                             2130837511,
                                             2130837512,
                                             2130837527,
                                             2130837534,
                                             2130837535,
                                             2130837536 };
}
