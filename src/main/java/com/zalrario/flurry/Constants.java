package com.zalrario.flurry;

/**
 * Static configuration for the Flurry bridge; it holds no state.
 */
public class Constants {
	
	// -------------------------------------------------
	// TODO: set your Flurry api key here
	public static final String API_KEY = "YOUR_FLURRY_API_KEY";
	// -------------------------------------------------
}
