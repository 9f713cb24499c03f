/*
 * A Serializable style choice made of a tip text, a style name and a resource id.
 */
package com.galravia.voice;

import java.io.Serializable;

public class SuImageInfo implements Serializable {
    public String tip;
    public String style;
    public int resId;
}
