package com.prinevia.location;

/**
 * The place a position lies in, as the geocoder names it; empty when none is known.
 */
public class Address2 {
	public final String country;
	public final String adminArea;
	public final String locality;

	public Address2() {
		this(null, null, null);
	}

	public Address2(String country, String adminArea, String locality) {
		this.country = country;
		this.adminArea = adminArea;
		this.locality = locality;
	}
}
