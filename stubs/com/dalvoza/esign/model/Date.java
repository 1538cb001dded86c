// Replacement for the eSign REST client (not available here), model Date: a date tab; the SDK only checks whether such tabs exist.
// Written from the SDK's calls; only the members the SDK uses. JSON names are the field names.
package com.dalvoza.esign.model;

public class Date {
}
