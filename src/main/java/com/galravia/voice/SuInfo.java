/*
 * A display name paired with a resource id.
 */
package com.galravia.voice;

public class SuInfo {
    public String showName;
    public int resId;
}
