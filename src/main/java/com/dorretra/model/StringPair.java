/*
 * Plain holder of two public strings, first and second, each starting empty.
 */
package com.dorretra.model;

public class StringPair {
    public String first = "";
    public String second = "";
}
