package midatia.util;

public class MathUtil {
  /**
   * perc01 of 0 gives valueA and 1 gives valueB, and values outside 0-1 extrapolate. For example,
   * lerp(0.25, 10, 20) = 12.5.
   */
  public static float lerp( float perc01, float valueA, float valueB ) {
   return valueA + (valueB - valueA) * perc01;
  }

  /**
   * Maps a given value across an input range to a proportional value within an output range.
   * @return a value within the output range the proportional equivalent of the input value
   */
  public static float map( float value, float leftMin, float leftMax, float rightMin, float rightMax ) {
    // For example, map(5, 0, 10, 100, 200) = 150. Results are not clamped to the output range.
    return lerp(normalize(value, leftMin, leftMax), rightMin, rightMax);
  }

  /**
   * Linearly re-maps the given value from the input range to the 0-1 range.
   * @return a float, between 0.0 and 1.0 for values within the input range
   */
  public static float normalize( float value, float minTarget, float maxTarget ) {
    // Not clamped. If min equals max, this divides by zero and gives infinity or NaN.
    return (value - minTarget) / (maxTarget - minTarget);
  }

  // returns in range -180 to 180
  public static float getAngleDegrees( float x, float y ) {
    float ret;
    // The angle is undefined at the origin, so callers must check the result with Float.isNaN.
    if (x == 0 && y == 0) {
      ret = Float.NaN;
    } else {
      float originY = 0;
      float originX = 0;
      float len1 = (x - originX);
      // y is negated so that up on screen gives a positive angle. For example, (0,-1) gives 90 and
      // (-1,0) gives 180.
      float len2 = ((-1) * (y - originY));

      // android coords: up is negative y
      ret = (float) (Math.atan2(len2, len1) / Math.PI * 180.0); // radians to degrees
    }
    return ret;
  }
}
