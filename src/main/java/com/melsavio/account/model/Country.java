package com.melsavio.account.model;

/**
 * A country of the dialling-code picker. countryCode is the dialling code ("86"), isoCode the
 * ISO 3166 code ("CN").
 */
public class Country {
    public String countryName;
    public String isoCode;
    public String countryCode;

    public Country() {
    }

    public Country(String countryName, String isoCode, String countryCode) {
        this.countryName = countryName;
        this.isoCode = isoCode;
        this.countryCode = countryCode;
    }
}
