package com.galravia.voice;

import java.io.Serializable;

public class AiVoiceNovelItem implements Serializable {
    // The chapter text and its length as text.
    public String name;
    public String count;
}
