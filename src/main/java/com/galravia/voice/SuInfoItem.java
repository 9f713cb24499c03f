package com.galravia.voice;

public class SuInfoItem {
    public SuInfo topInfo;
    public SuInfo bottomInfo;
    // Whether the top style of the pair is the chosen one.
    public boolean top;
}
