// Stand-in for Fabric Loader's Version; not the loader.
package net.fabricmc.loader.api;

public record Version(String getFriendlyString) {
}
