/*
 * The parsed image reply, which CreatingActivity hands to ResultActivity as "result_data".
 */
package com.galravia.voice;

import java.io.Serializable;

public class ArtImgStatusItemResponse2 implements Serializable {
    public String text;
    public String resultUrl;
}
