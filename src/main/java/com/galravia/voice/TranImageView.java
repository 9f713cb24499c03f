/*
 * ImageView that paints a white rectangle over each listed text region after the image itself is
 * drawn. setRounds stores the annotation list and triggers a redraw. onDraw then reduces each
 * annotation's polygon vertices to an axis-aligned bounding box and paints it.
 */
package com.galravia.voice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.List;

public class TranImageView extends AppCompatImageView {
    /**
     * A new Paint uses the FILL style, so each rectangle is solid white and covers what lies
     * beneath.
     */
    public Paint paint;
    public List<ImageTranslateResponse.TransTextAn> textAnnotations;

    public TranImageView(Context context) {
        super(context);
        initPaint();
    }

    public TranImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public TranImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    public final void initPaint() {
        paint = new Paint();
        paint.setColor(Color.WHITE);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 在这里绘制方框
        if (textAnnotations != null) {
            // Drawing starts at index 1, so the entry at index 0 is never painted.
            for (int i = 1; i < textAnnotations.size(); i++) {
                String text = textAnnotations.get(i).description;
                List<ImageTranslateResponse.VerticeInfo> vertices = textAnnotations.get(i).boundingPoly.vertices;
                // Seeding all four edges with the first vertex lets the loop widen the box. For
                // example, vertices (10,5), (40,5), (40,20) and (10,20) give left 10, top 5, right
                // 40 and bottom 20.
                int left = vertices.get(0).x;
                int right = vertices.get(0).x;
                int up = vertices.get(0).y;
                int down = vertices.get(0).y;
                for (int j = 0; j < vertices.size(); j++) {
                    if (vertices.get(j).x > right) {
                        right = vertices.get(j).x;
                    }
                    if (vertices.get(j).x < left) {
                        left = vertices.get(j).x;
                    }
                    if (vertices.get(j).y > down) {
                        down = vertices.get(j).y;
                    }
                    if (vertices.get(j).y < up) {
                        up = vertices.get(j).y;
                    }

                }
                Rect rounds = new Rect();
                rounds.left = left;
                rounds.top = up;
                rounds.right = right;
                rounds.bottom = down;
                // Vertex values are drawn unchanged in the view's canvas coordinates, without any
                // mapping through the image matrix.
                canvas.drawRect(rounds, paint);
            }
        }
    }

    /**
     * Passing null clears the rectangles. invalidate schedules onDraw with the new list.
     */
    public void setRounds(List<ImageTranslateResponse.TransTextAn> textAnnotations) {
        this.textAnnotations = textAnnotations;
        invalidate();
    }
}
