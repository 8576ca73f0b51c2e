/*
 * Maps an integer weather condition code, grouped by hundreds in the OpenWeather style, to a
 * different integer code through one chain of range tests, and returns 3200 when no range matches.
 */
package com.peltera.watchface.blackmetal.weather.OpenWeather;

@SuppressWarnings("WeakerAccess")
public class ConvertCondition {

    public static int ConvertConditionResult(int conditionCode) {
        // 3200 is the fallback for every code outside the listed ranges, such as 250, 505, 0 or
        // any negative number.
        int result = 3200;
        
        // No two ranges overlap, so the order of the tests changes no result, and several groups
        // share an output: 501 gives 11 like 520, and 503 gives 12 like 525.
        if (conditionCode>=200 && conditionCode<=232){
            result = 4;
        }else if (conditionCode>=300 && conditionCode<=321){
            result = 9;
        }else if (conditionCode>=500 && conditionCode<=501){
            result = 11;
        }else if (conditionCode>=502 && conditionCode<=504){
            result = 12;
        }else if (conditionCode==511){
            result = 10;
        }else if (conditionCode>=520 && conditionCode<=521){
            result = 11;
        }else if(conditionCode>=522 && conditionCode<=531){
            result = 12;
        }else if (conditionCode==600){
            result = 14;
        }else if(conditionCode==601){
            result = 16;
        }else if(conditionCode==602){
            result = 41;
        }else if (conditionCode>=611 && conditionCode<=612){
            result = 8;
        }else if(conditionCode>=615 && conditionCode<=620){
            result = 5;
        }else if (conditionCode>=621 && conditionCode<=622){
            result = 10;
        }else if(conditionCode>=701 && conditionCode<=771){
            result = 15;
        }else if (conditionCode==781){
            result = 2;
        }else if (conditionCode==800){
            result = 32;
        }else if (conditionCode>=801 && conditionCode<=804){
            result = 44;
        }else if (conditionCode>=900 && conditionCode<=902){
            result = 2;
        }else if (conditionCode==903){
            result = 25;
        }else if (conditionCode==904){
            result = 36;
        }else if (conditionCode==905){
            result = 24;
        }else if (conditionCode==906){
            result = 17;
        }else if (conditionCode==951){
            result = 44;
        }else if (conditionCode>=952 && conditionCode<=955){
            result = 20;
        }else if (conditionCode==956){
            result = 24;
        }else if (conditionCode>=957 && conditionCode<=959){
            result = 24;
        }else if (conditionCode==960){
            result = 37;
        }else if (conditionCode==961 || conditionCode==962){
            result = 2;
        }

        return result;
    }
}
