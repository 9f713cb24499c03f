/*
 * Plain data holders: a text with its bounding polygon, the polygon as a list of vertices, each an
 * integer x,y point.
 */
package com.galravia.voice;

import java.util.List;

public class ImageTranslateResponse {
    public static class TransTextAn {
        public String description;
        public BoundingPoly boundingPoly;
    }

    public static class BoundingPoly {
        public List<VerticeInfo> vertices;
    }

    public static class VerticeInfo {
        public int x;
        public int y;
    }
}
