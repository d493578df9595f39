package app.audio;

public class AngleMath {
    // Adds two angles and wraps the sum once into the 0..360 range
    public static double addDegrees(double angle, double delta) {
        double sum = angle + delta;
        if (sum < 0.0d) {
            return sum + 360.0d;
        }
        return sum > 360.0d ? sum - 360.0d : sum;
    }
}
