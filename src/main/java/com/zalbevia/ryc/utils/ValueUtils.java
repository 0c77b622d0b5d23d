package com.zalbevia.ryc.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

/**
 * 接口返回值的类型转换。Gson gives numbers as Double, objects as maps and arrays as lists.
 */
public class ValueUtils {

    /**
     * A map is copied into a given map and a list into a given list, since Gson's own classes are
     * not the ones the callers name; anything else leaves the default as it is.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getValue(Object value, T defaultValue) {
        if (value instanceof Map && defaultValue instanceof Map) {
            ((Map<Object, Object>) defaultValue).putAll((Map<Object, Object>) value);
        } else if (value instanceof List && defaultValue instanceof List) {
            ((List<Object>) defaultValue).addAll((List<Object>) value);
        }
        return defaultValue;
    }

    public static double getDouble(Object value) {
        return getDouble(value, 0d);
    }

    public static double getDouble(Object value, double defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value != null) {
            try {
                return Double.parseDouble(value.toString().trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /** 取整，小数部分舍去 */
    public static int getInt(Object value) {
        return (int) getDouble(value);
    }

    public static String getString(Object value) {
        return value == null ? "" : value.toString();
    }

    public static boolean getBoolean(Object value) {
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(getString(value));
    }

    /** 保留 places 位小数，四舍五入 */
    public static String toDecimal(Object value, int places) {
        return BigDecimal.valueOf(getDouble(value)).setScale(places, RoundingMode.HALF_UP).toPlainString();
    }

    public static String getPrice(Object value, String unit) {
        return toDecimal(value, 2) + unit;
    }
}
