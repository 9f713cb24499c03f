/*
 * Wraps the voices list that VoiceActionNovelNextActivity parses from the voice list reply.
 */
package com.galravia.voice;

import java.util.List;

public class AiVoiceDataResponse {
    public List<AiVoiceItemResponse> voices;
}
