package com.syrorio.utils;

/**
 * The base of the classes that read what a process printed and tell whether it failed.
 */
public class ProcessOutputParser {
}
