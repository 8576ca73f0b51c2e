/*
 * Checks two pure helpers of the OpenWeather code without Android: the mapping from OpenWeather
 * condition ids to the app's codes, and word capitalisation.
 */
package com.peltera.watchface.blackmetal;

import static org.junit.Assert.assertEquals;

import com.peltera.watchface.blackmetal.weather.OpenWeather.ConvertCondition;
import com.peltera.watchface.blackmetal.weather.OpenWeather.StringFormater;

import org.junit.Test;

public class OpenWeatherHelpersTest {

    @Test
    public void conditionIdsMapToAppCodes() {
        // Ids outside the mapped groups give 3200: 199 and 233 on either side of the 200s, 963
        // just past 962, and 3200 itself.
        assertEquals(3200, ConvertCondition.ConvertConditionResult(199));
        assertEquals(4, ConvertCondition.ConvertConditionResult(200));
        assertEquals(3200, ConvertCondition.ConvertConditionResult(233));
        assertEquals(9, ConvertCondition.ConvertConditionResult(321));
        assertEquals(12, ConvertCondition.ConvertConditionResult(531));
        assertEquals(8, ConvertCondition.ConvertConditionResult(612));
        assertEquals(15, ConvertCondition.ConvertConditionResult(771));
        assertEquals(2, ConvertCondition.ConvertConditionResult(962));
        assertEquals(3200, ConvertCondition.ConvertConditionResult(963));
        assertEquals(3200, ConvertCondition.ConvertConditionResult(3200));
        assertEquals(4, ConvertCondition.ConvertConditionResult(232));
        assertEquals(11, ConvertCondition.ConvertConditionResult(501));
        assertEquals(12, ConvertCondition.ConvertConditionResult(502));
        assertEquals(10, ConvertCondition.ConvertConditionResult(511));
        assertEquals(32, ConvertCondition.ConvertConditionResult(800));
        assertEquals(44, ConvertCondition.ConvertConditionResult(804));
        // 610 is not mapped although 612 gives 8, so the snow ids are not all covered by one
        // range.
        assertEquals(3200, ConvertCondition.ConvertConditionResult(610));
    }

    @Test
    public void capitalizeEachWord() {
        // Each word gets an upper-case first letter and a lower-case rest; an empty string comes
        // back empty.
        assertEquals("Light Rain", StringFormater.capitalize("light RAIN"));
        assertEquals("", StringFormater.capitalize(""));
    }
}
