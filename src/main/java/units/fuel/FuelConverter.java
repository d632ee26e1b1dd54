/*
 * Static float conversions of fuel volume and distance, where an int unit code picks the formula.
 */
package units.fuel;

public abstract class FuelConverter {

    /**
     * Unit 0 returns the input; any other unit scales by 18.2/100, so 100 becomes 18.2.
     */
    public static float convertVolumeForward(float volumeUS, int unit) {
        float volume;

        if(unit == 0)
            volume = volumeUS;
        else
            volume = ((volumeUS * 18.2f) / 100.0f);

        return volume;
    }

    /**
     * Unit 0 multiplies by 100000 and any other unit by 18200, so 2 becomes 200000 or 36400.
     */
    public static float convertVolumeInverse(float volume, int unit) {
        float volumeUS;

        if(unit == 0)
            volumeUS = (volume * 100000.0f);
        else
            volumeUS = ((volume * 18.2f) * 1000.0f);

        return volumeUS;

    }

    public static float convertDistanceInverse(float distance, int unit){
        float distanceUS;
        if(unit == 1){
            distanceUS = distance * 1000;
        } else {
            distanceUS = ( distance * 100000 ) / 18.2f ;
        }
        return distanceUS;
    }

    /**
     * Here unit 1 passes through; any other unit gives value*100/18.2, so 18.2 becomes 100.
     */
    public static float convertDistanceForward(float distanceUS, int unit){
        float distance;
        if(unit == 1){
            distance = distanceUS ;
        } else {
            distance = (distanceUS * 100) / 18.2f;
        }
        return distance;
    }


}
