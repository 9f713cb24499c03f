package com.galravia.voice;

import java.io.Serializable;

public class AiVoiceItemResponse implements Serializable {
    public String voice_id;
    public String name;
    public String category;
    public String preview_url;
    // Set by the app: the sample's path, the spoken text, the language and the creation time in ms.
    public String voiceUrl;
    public String content;
    public String language;
    public long time;
}
