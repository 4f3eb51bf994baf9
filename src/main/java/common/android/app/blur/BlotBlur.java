/*
 * Returns a new copy of the source masked to an oval that fills its bounds. The oval is opaque in
 * the middle and fades to transparent over a rim EDGE_DP wide, scaled by screen density. The
 * source bitmap itself is never drawn on.
 */
package common.android.app.blur;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;

/**
 * A blot: the picture inside an oval whose edge fades out softly, EDGE_DP wide.
 */
public class BlotBlur {
    private static final float EDGE_DP = 24f;

    private Bitmap source;
    private Resources resources;

    public BlotBlur(Bitmap source, Resources resources) {
        this.source = source;
        this.resources = resources;
    }

    public Bitmap apply() {
        int w = source.getWidth();
        int h = source.getHeight();
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, 0, 0, null);

        // A unit circle stretched over the picture; opaque inside, transparent at the oval's rim.
        float edge = EDGE_DP * resources.getDisplayMetrics().density;
        // This is the solid share of the radius: a 48 px edge on a 480 px short side gives 1 -
        // 96/480 = 0.8, and an edge wider than half that side clamps to 0.
        float inner = Math.max(0f, 1f - 2f * edge / Math.min(w, h));
        RadialGradient gradient = new RadialGradient(0, 0, 1,
                new int[] {Color.BLACK, Color.BLACK, Color.TRANSPARENT},
                new float[] {0f, inner, 1f}, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setScale(w / 2f, h / 2f);
        matrix.postTranslate(w / 2f, h / 2f);
        gradient.setLocalMatrix(matrix);

        Paint mask = new Paint(Paint.ANTI_ALIAS_FLAG);
        mask.setShader(gradient);
        // DST_IN keeps the picture already drawn, weighted by the gradient's alpha, so everything
        // outside the oval becomes transparent.
        mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, 0, w, h, mask);
        return result;
    }
}
