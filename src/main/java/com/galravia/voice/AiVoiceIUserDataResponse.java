/*
 * Wraps the subscription quota that VoiceActionNovelNextActivity reads from the user reply.
 */
package com.galravia.voice;

public class AiVoiceIUserDataResponse {
    public AiVoiceIUserInfoResponse subscription;
}
