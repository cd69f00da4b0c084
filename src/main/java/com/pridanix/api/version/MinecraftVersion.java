/*
 * A version triple; getVersionString joins it with dots, so (1, 20, 4) gives 1.20.4.
 */
package com.pridanix.api.version;

public record MinecraftVersion(int major, int minor, int patch)
{
    public String getVersionString()
    {
        return major + "." + minor + "." + patch;
    }
}
