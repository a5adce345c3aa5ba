/*
 * Stand-in for the one class of an outside library that the app names: a class a with a static
 * field a of its own type. Nothing else of it is called.
 */
package com.squareup.a;

public class a {
    public static final a a = new a();
}
