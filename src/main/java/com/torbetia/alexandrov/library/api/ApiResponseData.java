package com.torbetia.alexandrov.library.api;

/**
 * Base of the response bodies that ApiCall parses.
 */
public class ApiResponseData {
}
