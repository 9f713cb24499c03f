/*
 * Holds only an id string, with no other fields or logic.
 */
package com.galravia.voice;

public class AIVoiceGetSpeechResult {
    public String id;
}
