/*
 * Plain JUnit checks of the static temperature and fuel converters, with no Android runtime. The
 * int argument names the unit of the input, and when that is already the target unit the value
 * passes through exactly, checked with delta 0. Computed results are checked with small deltas
 * because they are floats.
 */
package units;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import units.fuel.FuelConverter;
import units.temperature.TemperatureConverter;

public class ConvertersTest {

    @Test
    public void temperaturePassesItsOwnUnitThroughAndConvertsTheOther() {
        // 212 with unit 1 gives 100 Celsius, while 21 with unit 0 comes back unchanged, so 0 means
        // Celsius and 1 means Fahrenheit for these two methods.
        assertEquals(100f, TemperatureConverter.toCelsius(212f, 1), 0.001f);
        assertEquals(21f, TemperatureConverter.toCelsius(21f, 0), 0);
        assertEquals(212f, TemperatureConverter.toFahrenheit(100f, 0), 0.001f);
        assertEquals(70f, TemperatureConverter.toFahrenheit(70f, 1), 0);
    }

    @Test
    public void fuelVolumeAndDistanceByUnit() {
        assertEquals(100f, FuelConverter.convertVolumeForward(100f, 0), 0);
        // With unit 0, 100 passes through the volume conversion, and with unit 1 it becomes 18.2.
        // The inverse of 1 with unit 1 is 18200, and of 2 with unit 0 is 200000.
        assertEquals(18.2f, FuelConverter.convertVolumeForward(100f, 1), 0.001f);
        assertEquals(200000f, FuelConverter.convertVolumeInverse(2f, 0), 0);
        assertEquals(18200f, FuelConverter.convertVolumeInverse(1f, 1), 0.01f);
        assertEquals(2000f, FuelConverter.convertDistanceInverse(2f, 1), 0);
        // The distance pair mirrors this: 18.2 forward with unit 0 gives 100, and inverse gives
        // 100000, while unit 1 passes 5 through forward and turns 2 into 2000 inverse.
        assertEquals(100000f, FuelConverter.convertDistanceInverse(18.2f, 0), 0.1f);
        assertEquals(5f, FuelConverter.convertDistanceForward(5f, 1), 0);
        assertEquals(100f, FuelConverter.convertDistanceForward(18.2f, 0), 0.001f);
    }
}
