/*
 * Character usage and limit; a key is passed over once character_count exceeds character_limit
 * minus 1000.
 */
package com.galravia.voice;

public class AiVoiceIUserInfoResponse {
    public long character_count;
    public long character_limit;
}
