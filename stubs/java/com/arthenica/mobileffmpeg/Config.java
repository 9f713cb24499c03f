// Stand-in for mobile-ffmpeg's Config: the statistics callback registration.
package com.arthenica.mobileffmpeg;

public class Config {
    static StatisticsCallback statisticsCallback;

    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }
}
