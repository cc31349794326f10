/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.miderio.debtplanner.utilities;

public class DatePickerFragment {
}
