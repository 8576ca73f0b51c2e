package com.peltera.watchface.blackmetal;

import static org.junit.Assert.assertEquals;

import com.peltera.watchface.blackmetal.weather.OpenWeather.ConvertCondition;
import com.peltera.watchface.blackmetal.weather.OpenWeather.StringFormater;

import org.junit.Test;

public class OpenWeatherHelpersTest {

    @Test
    public void conditionIdsMapToAppCodes() {
        assertEquals(4, ConvertCondition.ConvertConditionResult(232));
        assertEquals(11, ConvertCondition.ConvertConditionResult(501));
        assertEquals(12, ConvertCondition.ConvertConditionResult(502));
        assertEquals(10, ConvertCondition.ConvertConditionResult(511));
        assertEquals(32, ConvertCondition.ConvertConditionResult(800));
        assertEquals(44, ConvertCondition.ConvertConditionResult(804));
        assertEquals(3200, ConvertCondition.ConvertConditionResult(610));
    }

    @Test
    public void capitalizeEachWord() {
        assertEquals("Light Rain", StringFormater.capitalize("light RAIN"));
        assertEquals("", StringFormater.capitalize(""));
    }
}
