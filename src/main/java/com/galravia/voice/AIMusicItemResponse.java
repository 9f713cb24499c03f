/*
 * Holds one music item's status and audio strings; AIMusicResponse lists these under data.
 */
package com.galravia.voice;

public class AIMusicItemResponse {
    public String status;
    public String audio;
}
