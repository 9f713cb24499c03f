/*
 * A person's name and key together with that person's list of voices.
 */
package com.galravia.voice;

import java.util.List;

public class AiVoicePeopleIDataResponse {
    public String name;
    public String key;
    public List<AiVoiceItemResponse> list;
}
