package com.miderio.debtplanner;

import androidx.core.content.FileProvider;

import com.miderio.debtplanner.database.MySQLiteHelper;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The process keeps one database helper and FileProvider's cached storage roots, while each test
 * gets new app directories: every test starts with both cleared, so no test sees another's rows
 * or paths.
 */
public final class TestState {
    private TestState() {
    }

    public static void reset() {
        try {
            Field field = MySQLiteHelper.class.getDeclaredField("mInstance");
            field.setAccessible(true);
            MySQLiteHelper helper = (MySQLiteHelper) field.get(null);
            if (helper != null) {
                helper.close();
            }
            field.set(null, null);
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
