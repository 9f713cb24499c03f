package com.galravia.voice;

public class AiVoicePeopleItemResponse {
    public String name;
    // The API key whose account holds this person's voices.
    public String key;
}
