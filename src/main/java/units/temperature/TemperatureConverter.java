/*
 * Converts temperatures between Celsius and Fahrenheit, with an int code naming the input scale.
 */
package units.temperature;

public abstract class TemperatureConverter {

    /**
     * Any unit but 0 counts as Fahrenheit: 212 gives 100.
     */
    public static float toCelsius(float temperature, int unit){

        float newTemperature;
        if(unit != 0){
            newTemperature = (temperature - 32.0f) / 1.8f;
        } else {
            newTemperature = temperature;
        }

        return newTemperature;

    }

    /**
     * Any unit but 1 counts as Celsius: 100 gives 212.
     */
    public static float toFahrenheit(float temperature, int unit){

        float newTemperature;
        if(unit != 1){
            newTemperature = (temperature * 1.8f) + 32.0f;
        } else {
            newTemperature = temperature;
        }

        return newTemperature;

    }

}
