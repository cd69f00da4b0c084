/*
 * Outcome of loading one module: a success flag, the module id and an error message.
 */
package com.pridanix.api.loader;

public record LoadResult(boolean success, String moduleId, String error) {}
