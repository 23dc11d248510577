/*
 * Exposes the app's declared custom permission name as a string constant.
 */
package com.zalrario.pokernow;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.zalrario.pokernow.permission.JPUSH_MESSAGE";
    }
}
