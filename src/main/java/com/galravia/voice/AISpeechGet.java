/*
 * Carries three strings, input, model and voice_id, with no behaviour of its own.
 */
package com.galravia.voice;

public class AISpeechGet {
    public String input;
    public String model;
    public String voice_id;
}
