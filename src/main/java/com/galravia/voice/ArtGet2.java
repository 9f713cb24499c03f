/*
 * The image request CreatingActivity receives as "create_data" and posts as JSON: prompt, style
 * and size.
 */
package com.galravia.voice;

import java.io.Serializable;

public class ArtGet2 implements Serializable {
    public String prompt;
    public String style;
    public int width;
    public int height;
}
