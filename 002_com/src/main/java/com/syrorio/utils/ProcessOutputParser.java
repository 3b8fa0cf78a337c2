package com.syrorio.utils;

/**
 * Has no fields or methods.
 */
public class ProcessOutputParser {
}
