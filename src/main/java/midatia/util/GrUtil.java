package midatia.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.DisplayMetrics;

public class GrUtil
{
	/**
	 * Returns a vertically flipped copy of the image
	 */
	public static Bitmap flip(Bitmap source) {
		
		// Flip vertically
		Matrix flip = new Matrix();
		// Scaling y by -1 mirrors the rows top to bottom, and createBitmap applies the matrix to
		// the whole source.
		flip.preScale(1.0f, -1.0f);

		Bitmap bm2 = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), flip, false);
		// The copy gets the default density whatever the source's density was.
		bm2.setDensity(DisplayMetrics.DENSITY_DEFAULT);
		return bm2;
	}

}
