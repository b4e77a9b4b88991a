package com.obbetix.common.util;

/**
 * FileUtils under the name its cache and storage callers use: one behaviour, one code.
 */
public class FileUtils2 extends FileUtils {
}
