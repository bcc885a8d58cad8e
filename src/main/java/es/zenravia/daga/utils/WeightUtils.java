package es.zenravia.daga.utils;

/**
 * Weight unit conversions (see AppConstants.WEIGHT_UNIT_*: a jin is 0.5 kg, a stone is 14 lb)
 * and the status of body values, used for their text colour: 1 in range, 2 somewhat out of range,
 * 3 far out of range, 0 no value.
 */
public class WeightUtils {

    private static final double KG_PER_LB = 0.45359237;

    public static double kgToLb(double kg) {
        return kg / KG_PER_LB;
    }

    public static double lbToKg(double lb) {
        return lb * KG_PER_LB;
    }

    public static double jinToKg(double jin) {
        return jin * 0.5;
    }

    /**
     * The value is in stones (14 lb each).
     */
    public static double stLbToKg(double stones) {
        return lbToKg(stones * 14);
    }

    /**
     * Body mass index: 18.5 to 25 in range, under 18.5 or up to 30 somewhat out, 30 and over far.
     */
    public static int getColorForImc(double imc) {
        if (imc <= 0) return 0;
        if (imc < 18.5) return 2;
        if (imc < 25) return 1;
        return imc < 30 ? 2 : 3;
    }

    /**
     * Body fat percentage: 12 to 25 in range (the goal picker offers 12 to 29), under 12 or up to
     * 30 somewhat out, 30 and over far.
     */
    public static int getColorForFatPercent(double fat) {
        if (fat <= 0) return 0;
        if (fat < 12) return 2;
        if (fat < 25) return 1;
        return fat < 30 ? 2 : 3;
    }

    /**
     * Body water percentage: 50 to 65 in range, 45 to 50 or over 65 somewhat out, under 45 far.
     */
    public static int getColorForBodyWater(double water) {
        if (water <= 0) return 0;
        if (water < 45) return 3;
        if (water < 50) return 2;
        return water <= 65 ? 1 : 2;
    }
}
