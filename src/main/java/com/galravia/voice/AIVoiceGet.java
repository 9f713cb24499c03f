/*
 * A speech request of text, model_id and optional voice_settings; VoiceActionNovelNextActivity
 * sends it without settings.
 */
package com.galravia.voice;

public class AIVoiceGet {
    public String text;
    public String model_id;
    public AIVoiceSetGet voice_settings;
}
