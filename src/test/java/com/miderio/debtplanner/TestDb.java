package com.miderio.debtplanner;

import com.miderio.debtplanner.database.MySQLiteHelper;

import java.lang.reflect.Field;

/**
 * The app keeps one database helper for the process; each test gets a fresh one so no test sees
 * another's rows.
 */
public final class TestDb {
    private TestDb() {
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
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
