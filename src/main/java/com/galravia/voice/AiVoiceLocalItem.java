package com.galravia.voice;

public class AiVoiceLocalItem {
    public String name;
    public String url;
    // Duration as formatted text.
    public String time;
}
