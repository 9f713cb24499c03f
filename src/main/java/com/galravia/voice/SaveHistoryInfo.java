/*
 * Holds one chat's messages as a list of strings.
 */
package com.galravia.voice;

import java.util.ArrayList;

public class SaveHistoryInfo {
    public ArrayList<String> chatGptMessageArrayList;
}
