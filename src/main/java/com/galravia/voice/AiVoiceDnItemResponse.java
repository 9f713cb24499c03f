package com.galravia.voice;

public class AiVoiceDnItemResponse {
    // A blocked device's ANDROID_ID.
    public String name;
}
