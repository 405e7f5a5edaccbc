/*
 * Declares an empty class with no fields, methods or declared supertype.
 */
package com.lorbelix.lorbelix_android.views;

public class HistoryListItemView {

}
