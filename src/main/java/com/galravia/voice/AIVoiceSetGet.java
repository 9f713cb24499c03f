/*
 * Two double settings, similarity_boost and stability, nested in AIVoiceGet as voice_settings.
 */
package com.galravia.voice;

public class AIVoiceSetGet {
    public double similarity_boost;
    public double stability;
}
