/*
 * A music reply wrapper: a numeric status, a message and the list of AIMusicItemResponse items.
 */
package com.galravia.voice;

import java.util.List;

public class AIMusicResponse {
    public int status;
    public String message;
    public List<AIMusicItemResponse> data;
}
