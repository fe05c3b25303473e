/*
 * One recognized plate result, whose public fields the native processing call fills.
 */
package com.baidu.vis.ocrgve.plate;

public class OcrgvesdkResponsePlate {
    public String name;
    public float[] coords;
    public float detScore;
    public String color;
    public float colorScore;
    public String mystring;
    public float[] recgProb;
}
