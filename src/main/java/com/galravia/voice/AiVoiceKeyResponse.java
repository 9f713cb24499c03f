package com.galravia.voice;

public class AiVoiceKeyResponse {
    // The API key itself.
    public String keyList;
}
