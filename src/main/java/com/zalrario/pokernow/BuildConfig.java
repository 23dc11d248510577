package com.zalrario.pokernow;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
